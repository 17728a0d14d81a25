package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Collects at most 23 sprites per frame, kept in ascending depth. Screen positions are fixed point
 * at 256 per pixel.
 */
public class PerspectiveRenderer {
	private int spriteCount;
	private int screenWidth;
	private int screenHeight;
	private int[] spriteScreenX;
	private int[] spriteScreenY;
	private int[] spriteDepth = new int[23];
	private short[] spriteWidth;
	private short[] spriteHeight;
	private int[] spriteTint;
	private short[] spriteType;
	private Camera camera;
	private Vec3 projected;

	public PerspectiveRenderer()
	{
		spriteScreenX = new int[23];
		spriteScreenY = new int[23];
		spriteWidth = new short[23];
		spriteHeight = new short[23];
		spriteTint = new int[23];
		spriteType = new short[23];

		camera = new Camera();
		projected = new Vec3();

		spriteCount = 0;
	}

	public final void setCamera( int width, int height, Camera cam )
	{
		screenWidth = width;
		screenHeight = height;
		camera = cam;
		// Empties the list, so this must run before each frame's addSprite calls.
		spriteCount = 0;
	}

	public final void addSprite( int type, Vec3 pos, int radius, int z, int color, int transform, boolean transformed, boolean swap, int dist )
{
		int vx, vy, dh, k1;
		int k, k2;
		int k6, m;
		if( transformed )
		{
			if( swap )
			{
				vx = ( pos.y << 8 ) / dist + ( screenWidth << 7 );
				vy = ( pos.x << 8 ) / dist + ( screenHeight << 7 );
			}
			else
			{
				vx = ( pos.x << 8 ) / dist + ( screenWidth << 7 );
				vy = ( pos.y << 8 ) / dist + ( screenHeight << 7 );
			}
			dh = 1;
			if( radius > 8 )
			{
				radius = ( radius << 8 ) / -dist;
				z = ( z << 8 ) / -dist;
			}
			// Pre-transformed sprites are appended unsorted at depth 1, centred at screenWidth<<7,
			// which is half the width in fixed point.
			m = spriteCount;
		}
		else
		{
			k = transform * screenWidth;
			camera.transform( pos, projected );
			if( projected.z <= 0 )
				return;
			// With screenWidth 176 the centre term is 176*256/2 = 22528, which is pixel 88.
			vx = projected.x * k / projected.z + screenWidth * 256 / 2;
			vy = projected.y * k / projected.z + screenHeight * 256 / 2;
			dh = projected.z;
			if( radius > 8 )
			{
				radius = radius * k / projected.z;
				z = z * k / projected.z;
			}
				if( vx < -radius || vx > screenWidth * 256 + radius )
				return;
			if( vy < -z || vy > screenHeight * 256 + z )
				return;
			m = 0;
			// Finds the first entry deeper than dh, then shifts the tail up one slot. More than 23
			// sprites overruns the arrays.
			for( k6 = spriteCount - 1; k6 >= 0; k6-- )
			{
				if( spriteDepth[m] > dh )
					break;
				m++;
			}
			for( k1 = spriteCount; k1 > m; k1-- )
			{

				k = k1 - 1;
				spriteDepth[k1] = spriteDepth[k];
				spriteScreenX[k1] = spriteScreenX[k];
				spriteScreenY[k1] = spriteScreenY[k];
				spriteWidth[k1] = spriteWidth[k];
				spriteHeight[k1] = spriteHeight[k];
				spriteTint[k1] = spriteTint[k];
				spriteType[k1] = spriteType[k];
			}

		}
		k2 = m;
		spriteDepth[k2] = dh;
		spriteScreenX[k2] = vx;
		spriteScreenY[k2] = vy;
		spriteWidth[k2] = (short)radius;
		spriteHeight[k2] = (short)z;
		spriteTint[k2] = color;
		spriteType[k2] = (short)type;
		spriteCount++;
	}

	/**
	 * Draws one horizontal span per pixel row between y-h and y+h, with the span width taken from
	 * the falloff table.
	 */
	public final void drawGlow( Graphics g, int count, int x, int y, int z, int w, int h, int color, int size )
	{
		int dy = y - h;
		int dal   = y + h;

		dy &= -256;
		dal += 255;
		dal &= -256;

		int n = ( y - dy ); 
		// n runs from about +4096 at the top to -4096 at the bottom. With h 1024 (4 px), m is
		// -1024 per row.
		int m  = -1048576 / h;
		n = ( n * -m ) >> 8;

		int k1 = ( ( dal - dy ) >> 8 );
		int l1 = k1;
		int i1 = 0;

		// Rows above the screen are skipped, and n is advanced to match.
		if( dy < 0 )
		{
			k1 += ( dy >> 8 );
			n += m * ( -( dy >> 8 ) );
			dy = 0;
		}
		if( ( dal >> 8 ) > screenHeight ) 
			k1 -= ( ( dal >> 8 ) - screenHeight );

		// size/256 of the rows use the full colour and the rest use the darker one. With size 256,
		// all rows use the full colour.
		if( k1 > 3 )
		{
			l1 = ( ( k1 ) * size ) >> 8;
			i1 = k1 - l1;
			if( l1 < i1 )
			{
				i1--;
				l1++;
			}
		}

		int x1 = dy >> 8;

		// first pass draws l1 lines in the given color, second pass the rest darker
		k1 = l1;
		l1 = i1;

		g.setColor( color );

		for (int pass = 2; pass > 0; pass-- )
		{
			while( k1-- > 0 )
			{

				// At n = ±4096 the table index would be 255 - 256 = -1, so those rows are skipped.
				// n = 0 reads index 255.
				if( n > -4096 && n < 4096 )
				{
					i1 = FixedMath.falloff[255 - ( ( n * n ) >> 16 )] * w >> 8;
					int k2 = ( x + i1 ) >> 8;
					i1 = ( x - i1 ) >> 8;
					g.drawLine( i1, x1, k2, x1 );
				}

				x1++;
				n += m;
			}

			if( pass == 2 )
			{
                                // Each channel becomes half plus a quarter, or 75%, and the masks
                                // keep bits from crossing channels. For example, 0xFF0000 becomes
                                // 0xBE0000.
                                int n6 = ( (color & 0xFEFEFE) >> 1 ) + ( ( color & 0xFCFCFC ) >> 2 );
				g.setColor( n6 ); 
				k1 = l1;
			}
		}
	}

	public final void drawSprites( Graphics g, int light, int width, int height )
	{
		int k3 = light;
		// k3 is clamped to at least 48, and l3 is twice (256 - light) capped at 256.
		if( k3 < 48 )
			k3 = 48;


		int k4 = 256 - light;
		int l3 = k4 + k4;
		if( l3 > 256 )
			l3 = 256;

		// First pass: shadows in 0x5000, offset down, only for sprites wider than 8. Both passes
		// go from the highest index, so the deepest sprite is drawn first.
		for( int l6 = spriteCount - 1; l6 >= 0; l6-- )
		{
			if( spriteWidth[l6] > 8 )
				drawGlow( g, l6,
						spriteScreenX[l6],
						spriteScreenY[l6] + ( ( l3 * spriteHeight[l6] ) >> 8 ),
						spriteDepth[l6],
						spriteWidth[l6], // w
						( ( spriteHeight[l6] * k3 ) >> 8 ) - 0, // h
						0x5000,
						256 );
		}

		// Widths of 8 or less are pixel sizes scaled by 128 into fixed point.
		for( int i7 = spriteCount - 1; i7 >= 0; i7-- )
			if(spriteWidth[i7] > 8)
				drawGlow(g, i7,
						spriteScreenX[i7],
						spriteScreenY[i7],
						spriteDepth[i7],
						spriteWidth[i7], // w
						spriteHeight[i7], // h
						spriteTint[i7],
						( 256 + light ) / 2 );
			else
				drawGlow( g, i7,
						spriteScreenX[i7],
						spriteScreenY[i7],
						spriteDepth[i7],
						( (spriteWidth[i7] << 7) ), // w
						( (spriteHeight[i7] << 7) ), // h
						spriteTint[i7],
                                                256 );
	}
}
