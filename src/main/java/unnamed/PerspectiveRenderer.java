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
		int vx, vy, depth;
		int scale, from;
		int i, slot;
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
			depth = 1;
			if( radius > 8 )
			{
				radius = ( radius << 8 ) / -dist;
				z = ( z << 8 ) / -dist;
			}
			// Pre-transformed sprites are appended unsorted at depth 1, centred at screenWidth<<7,
			// which is half the width in fixed point.
			slot = spriteCount;
		}
		else
		{
			scale = transform * screenWidth;
			camera.transform( pos, projected );
			if( projected.z <= 0 )
				return;
			// With screenWidth 176 the centre term is 176*256/2 = 22528, which is pixel 88.
			vx = projected.x * scale / projected.z + screenWidth * 256 / 2;
			vy = projected.y * scale / projected.z + screenHeight * 256 / 2;
			depth = projected.z;
			if( radius > 8 )
			{
				radius = radius * scale / projected.z;
				z = z * scale / projected.z;
			}
				if( vx < -radius || vx > screenWidth * 256 + radius )
				return;
			if( vy < -z || vy > screenHeight * 256 + z )
				return;
			slot = 0;
			// Finds the first entry deeper than depth, then shifts the tail up one slot. More than 23
			// sprites overruns the arrays.
			for( i = spriteCount - 1; i >= 0; i-- )
			{
				if( spriteDepth[slot] > depth )
					break;
				slot++;
			}
			for( i = spriteCount; i > slot; i-- )
			{

				from = i - 1;
				spriteDepth[i] = spriteDepth[from];
				spriteScreenX[i] = spriteScreenX[from];
				spriteScreenY[i] = spriteScreenY[from];
				spriteWidth[i] = spriteWidth[from];
				spriteHeight[i] = spriteHeight[from];
				spriteTint[i] = spriteTint[from];
				spriteType[i] = spriteType[from];
			}

		}
		spriteDepth[slot] = depth;
		spriteScreenX[slot] = vx;
		spriteScreenY[slot] = vy;
		spriteWidth[slot] = (short)radius;
		spriteHeight[slot] = (short)z;
		spriteTint[slot] = color;
		spriteType[slot] = (short)type;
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

		int rowPos = ( y - dy ); 
		// rowPos runs from about +4096 at the top to -4096 at the bottom. With h 1024 (4 px),
		// rowStep is -1024 per row.
		int rowStep  = -1048576 / h;
		rowPos = ( rowPos * -rowStep ) >> 8;

		int rows = ( ( dal - dy ) >> 8 );
		int fullRows = rows;
		int darkRows = 0;

		// Rows above the screen are skipped, and rowPos is advanced to match.
		if( dy < 0 )
		{
			rows += ( dy >> 8 );
			rowPos += rowStep * ( -( dy >> 8 ) );
			dy = 0;
		}
		if( ( dal >> 8 ) > screenHeight ) 
			rows -= ( ( dal >> 8 ) - screenHeight );

		// size/256 of the rows use the full colour and the rest use the darker one. With size 256,
		// all rows use the full colour.
		if( rows > 3 )
		{
			fullRows = ( ( rows ) * size ) >> 8;
			darkRows = rows - fullRows;
			if( fullRows < darkRows )
			{
				darkRows--;
				fullRows++;
			}
		}

		int rowY = dy >> 8;

		// first pass draws fullRows lines in the given color, second pass the rest darker
		rows = fullRows;

		g.setColor( color );

		for (int pass = 2; pass > 0; pass-- )
		{
			while( rows-- > 0 )
			{

				// At rowPos = ±4096 the table index would be 255 - 256 = -1, so those rows are
				// skipped.
				// rowPos = 0 reads index 255.
				if( rowPos > -4096 && rowPos < 4096 )
				{
					int halfWidth = FixedMath.falloff[255 - ( ( rowPos * rowPos ) >> 16 )] * w >> 8;
					int right = ( x + halfWidth ) >> 8;
					int left = ( x - halfWidth ) >> 8;
					g.drawLine( left, rowY, right, rowY );
				}

				rowY++;
				rowPos += rowStep;
			}

			if( pass == 2 )
			{
                                // Each channel becomes half plus a quarter, or 75%, and the masks
                                // keep bits from crossing channels. For example, 0xFF0000 becomes
                                // 0xBE0000.
                                int darker = ( (color & 0xFEFEFE) >> 1 ) + ( ( color & 0xFCFCFC ) >> 2 );
				g.setColor( darker ); 
				rows = darkRows;
			}
		}
	}

	public final void drawSprites( Graphics g, int light, int width, int height )
	{
		int shadowHeight = light;
		// shadowHeight is clamped to at least 48, and shadowDrop is twice (256 - light) capped at
		// 256.
		if( shadowHeight < 48 )
			shadowHeight = 48;


		int shadowDrop = ( 256 - light ) * 2;
		if( shadowDrop > 256 )
			shadowDrop = 256;

		// First pass: shadows in 0x5000, offset down, only for sprites wider than 8. Both passes
		// go from the highest index, so the deepest sprite is drawn first.
		for( int i = spriteCount - 1; i >= 0; i-- )
		{
			if( spriteWidth[i] > 8 )
				drawGlow( g, i,
						spriteScreenX[i],
						spriteScreenY[i] + ( ( shadowDrop * spriteHeight[i] ) >> 8 ),
						spriteDepth[i],
						spriteWidth[i], // w
						( ( spriteHeight[i] * shadowHeight ) >> 8 ), // h
						0x5000,
						256 );
		}

		// Widths of 8 or less are pixel sizes scaled by 128 into fixed point.
		for( int i = spriteCount - 1; i >= 0; i-- )
			if(spriteWidth[i] > 8)
				drawGlow(g, i,
						spriteScreenX[i],
						spriteScreenY[i],
						spriteDepth[i],
						spriteWidth[i], // w
						spriteHeight[i], // h
						spriteTint[i],
						( 256 + light ) / 2 );
			else
				drawGlow( g, i,
						spriteScreenX[i],
						spriteScreenY[i],
						spriteDepth[i],
						( (spriteWidth[i] << 7) ), // w
						( (spriteHeight[i] << 7) ), // h
						spriteTint[i],
                                                256 );
	}
}
