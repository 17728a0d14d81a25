/*
 * Draws one flat-filled polygon in perspective. addVertex stores model points. draw transforms
 * them through a Camera, marks each against a near plane and four side planes, and clips one plane
 * at a time, passing vertices back and forth between two arrays. It then projects them to screen
 * coordinates with 8 fractional bits and fills scanlines between a left edge and a right edge
 * walked down from the topmost vertex. scale, scaleX and scaleY are set by draw and read by
 * outcode and intersectRatio.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PolygonRenderer
{
	private short[] vertices;
	/**
	 * Sized capacity + 5 so each of the five clip passes has room for one extra vertex; inPts and
	 * outPts alias these two arrays in turn.
	 */
	private Vec3[] currPts;
	private Vec3[] prevPts;
	private Vec3[] outPts;
	private Vec3[] inPts;
	private int vertexCount;
	private int color;
	private int capacity;
	/**
	 * Written at the start of draw; outcode and intersectRatio read them, so their results depend
	 * on the last draw call.
	 */
	private int scale;
	private int scaleX;
	private int scaleY;

	public PolygonRenderer(int capacity) {
		super();
		this.capacity = capacity;
		vertices = new short[capacity * 4];
		currPts = new Vec3[capacity + 5];
		prevPts = new Vec3[capacity + 5];
		vertexCount = 0;
		color = 0xFFFFFF;

		for(int n = 0; n < capacity + 5; ++n) {
			currPts[n] = new Vec3();
			prevPts[n] = new Vec3();
		}
	}

	public final void addVertex(int x, int y, int z) {
		int base = vertexCount * 4;
		vertices[base] = (short)x;
		vertices[base + 1] = (short)y;
		vertices[base + 2] = (short)z;
		++vertexCount;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	/**
	 * Bit 1 marks z below 256, bits 2 and 4 the negative and positive x sides of the side planes,
	 * and bits 8 and 16 the same for y; bit 1 << n matches plane n of intersectRatio.
	 */
	public final int outcode(Vec3 point) {
		int code = 0;
		if(point.z < 256) {
			code |= 1;
		}

		int side = point.x * scale;
		int limit = point.z * scaleX;
		if(side < -limit) {
			code |= 2;
		}
		else if(side > limit) {
			code |= 4;
		}

		side = point.y * scale;
		limit = point.z * scaleY;
		if(side < -limit) {
			code |= 8;
		}
		else if(side > limit) {
			code |= 16;
		}

		return code;
	}

	/**
	 * Returns how far from `from` the edge meets the plane, in 1/4096 units. For the near plane,
	 * from.z 512 and to.z 0 give 2048, the midpoint. For side planes, a long numerator keeps the
	 * 12 bits without overflowing int.
	 */
	public final int intersectRatio(Vec3 from, Vec3 to, int plane) {
		long numerator = 0;
		int denominator = 1;
		switch(plane) {
			case 0: {
				numerator = from.z - 256 << 12;
				denominator = from.z - to.z;
				break;
			}
			case 1: {
				int fromSide = from.x * scale + from.z * scaleX;
				denominator = fromSide - (to.x * scale + to.z * scaleX);
				numerator = (long)fromSide << 12;
				break;
			}
			case 2: {
				int fromSide = from.x * scale - from.z * scaleX;
				denominator = fromSide - (to.x * scale - to.z * scaleX);
				numerator = (long)fromSide << 12;
				break;
			}
			case 3: {
				int fromSide = from.y * scale + from.z * scaleY;
				denominator = fromSide - (to.y * scale + to.z * scaleY);
				numerator = (long)fromSide << 12;
				break;
			}
			case 4: {
				int fromSide = from.y * scale - from.z * scaleY;
				denominator = fromSide - (to.y * scale - to.z * scaleY);
				numerator = (long)fromSide << 12;
				break;
			}
		}

		return (int)(numerator / denominator);
	}

	/**
	 * Gives the x change per 256-unit row toward outPts[index], with rows rounded away from zero;
	 * from (0, 0) to x 1024, y 1000 that is 4 rows and a step of 256. A target in the same row
	 * gives 0, and a step that rounds to 0 becomes 1.
	 */
	public final int edgeStep(int index, int startX, int startY) {
		int dy = outPts[index].y - startY;
		int rows;
		if(dy < 0) {
			rows = -(-dy + 255 >> 8);
		}
		else {
			rows = dy + 255 >> 8;
		}

		if(rows == 0) {
			return 0;
		}

		int step = (outPts[index].x - startX) / rows;
		if(step == 0) {
			step = 1;
		}

		return step;
	}

	public final void draw(Graphics graphics, int centerX, int centerY, Camera camera, int focal, int depth) {
		int orFlags = 0;
		int andFlags = Integer.MAX_VALUE;
		// Screen values carry 8 fractional bits, which fillRect removes with >> 8, so centerX << 7
		// puts the origin at centerX / 2 pixels: 176 gives 22528, pixel 88.
		int originX = centerX << 7;
		int originY = centerY << 7;
		int projScale = focal * centerX;
		int clipScale = projScale >> 6;
		int halfX = originX >> 6;
		int halfY = originY >> 6;
		// Adding one eighth places the side planes at 9/8 of the projected screen edge, so clipped
		// edges fall just off screen.
		int limitX = halfX + (halfX >> 3);
		int limitY = halfY + (halfY >> 3);
		scaleX = limitX;
		scaleY = limitY;
		scale = clipScale;
		// Only these two grays are shaded by fogShade(depth) into an equal-channel gray; any other
		// color is drawn as stored.
		if(color == 0xC0C0C0) {
			int level = (FixedMath.fogShade(depth) + 255 >> 2) + 128;
			graphics.setColor(level | level << 8 | level << 16);
		}
		else if(color == 0x808080) {
			int level = (FixedMath.fogShade(depth) + 255 >> 3) + 96;
			graphics.setColor(level | level << 8 | level << 16);
		}
		else {
			graphics.setColor(color);
		}

		Vec3 source = new Vec3();
		int level = 0;
		for(int n = vertexCount - 1; n >= 0; --n) {
			int base = n * 4;
			source.x = vertices[base];
			source.y = vertices[base + 1];
			source.z = vertices[base + 2];
			camera.transform(source, currPts[n]);
			currPts[n].w = outcode(currPts[n]);
			orFlags |= currPts[n].w;
			andFlags &= currPts[n].w;
		}

		// Entirely behind the near plane, or entirely outside one side plane
		if((andFlags & 1) != 0) {
			return;
		}
		// Side-plane rejection needs every vertex in front of the near plane, because the side
		// tests scale by z, whose sign flips behind it.
		if((orFlags & 1) == 0 && (andFlags & 0xfffe) != 0) {
			return;
		}

		int count = vertexCount;
		int inCount = vertexCount;
		int topIndex = 0;
		int planeBit = 1;
		int swapped = 0;
		int plane = 0;
		int remaining = 4;
		// Clip the polygon against each plane in turn
		while(remaining >= 0 && orFlags != 0) {
			int newFlags = 0;
			if((orFlags & planeBit) != 0) {
				if(swapped != 0) {
					outPts = currPts;
					inPts = prevPts;
				}
				else {
					inPts = currPts;
					outPts = prevPts;
				}

				swapped = swapped == 0 ? 1 : 0;
				count = 0;
				int prev = 0;
				int prevFlags = inPts[prev].w;
				// Walks each edge from prev to cur, starting with vertex 0 to the last vertex. It
				// emits the crossing point when the edge crosses the plane, then emits cur if cur
				// is inside.
				for(int cur = inCount - 1; cur >= 0; --cur) {
					int curFlags = inPts[cur].w;
					if(((prevFlags ^ curFlags) & planeBit) != 0) {
						int ratio = intersectRatio(inPts[prev], inPts[cur], plane);
						outPts[count].x = inPts[prev].x + ((inPts[cur].x - inPts[prev].x) * ratio >> 12);
						outPts[count].y = inPts[prev].y + ((inPts[cur].y - inPts[prev].y) * ratio >> 12);
						outPts[count].z = inPts[prev].z + ((inPts[cur].z - inPts[prev].z) * ratio >> 12);
						outPts[count].w = outcode(outPts[count]);
						newFlags |= outPts[count].w;
						++count;
					}

					if((curFlags & planeBit) == 0) {
						outPts[count].x = inPts[cur].x;
						outPts[count].y = inPts[cur].y;
						outPts[count].z = inPts[cur].z;
						outPts[count].w = inPts[cur].w;
						newFlags |= outPts[count].w;
						++count;
					}

					prevFlags = curFlags;
					prev = cur;
				}

				inCount = count;
				orFlags = newFlags;
			}

			planeBit <<= 1;
			--remaining;
			++plane;
		}

		// count starts at vertexCount, so an unclipped polygon keeps its size; with fewer than
		// three vertices left, nothing is drawn.
		if(count >= 3) {
			if(swapped != 0) {
				outPts = currPts;
				inPts = prevPts;
			}
			else {
				inPts = currPts;
				outPts = prevPts;
			}

			int nextSwapped = swapped == 0 ? 1 : 0;
			int minY = Integer.MAX_VALUE;
			int minX = Integer.MAX_VALUE;
			int maxY = -2147483647;
			int maxX = -2147483647;
			int projNumerator = projScale << 7;
			int commonFlags = 65535;
			// Project to screen space and find the topmost vertex
			for(int n = count - 1; n >= 0; --n) {
				// Near clipping leaves z at 256 or more, so this divide never sees zero.
				int factor = projNumerator / inPts[n].z;
				int screenX = (inPts[n].x * factor >> 7) + originX;
				int screenY = (inPts[n].y * factor >> 7) + originY;
				if(screenY < minY) {
					minY = screenY;
					topIndex = n;
				}

				if(screenY > maxY) {
					maxY = screenY;
				}

				outPts[n].x = screenX;
				outPts[n].y = screenY;
				commonFlags &= inPts[n].w;
			}

			if(commonFlags != 0) {
				return;
			}

			// One guard counter is shared by both flat-top walks and the fill loop, capping their
			// combined steps at 256.
			int guard = 0;
			int rightIndex = topIndex;
			int leftIndex = topIndex;
			// Moves left and right from the topmost vertex past neighbours at the same y, so the
			// two indexes span any flat top edge.
			do {
				int next = (leftIndex + count - 1) % count;
				if(outPts[leftIndex].y != outPts[next].y) {
					break;
				}

				leftIndex = next;
			}
			while(++guard < 256);

			do {
				int next = (rightIndex + 1) % count;
				if(outPts[rightIndex].y != outPts[next].y) {
					break;
				}

				rightIndex = next;
			}
			while(++guard < 256);

			int winding;
			// For a pointed top, the sign of the cross product of the two edges leaving it gives
			// the winding; a product outside int range is shifted down by 30 to keep its sign.
			if(leftIndex == rightIndex) {
				int after = (topIndex + 1) % count;
				int before = (topIndex + count - 1) % count;
				int dyBefore = outPts[before].y - outPts[topIndex].y;
				int dyAfter = outPts[after].y - outPts[topIndex].y;
				int dxBefore = outPts[before].x - outPts[topIndex].x;
				long cross = (long)(outPts[after].x - outPts[topIndex].x) * dyBefore - (long)dyAfter * dxBefore;
				if(cross <= 2147483647L && cross >= -2147483647L) {
					winding = (int)cross;
				}
				else {
					winding = (int)(cross >> 30);
				}
			}
			else {
				winding = outPts[rightIndex].x - outPts[leftIndex].x;
			}

			int leftStep;
			int rightStep;
			// A step of count - 1 moves one vertex backward modulo count; with non-positive
			// winding the two ends swap roles and walk the other way.
			if(winding > 0) {
				leftStep = count - 1;
				rightStep = 1;
			}
			else {
				leftStep = 1;
				rightStep = count - 1;
				int swap = leftIndex;
				leftIndex = rightIndex;
				rightIndex = swap;
			}

			int y = minY;
			int leftX = outPts[leftIndex].x;
			int leftNext = (leftIndex + leftStep) % count;
			int rightX = outPts[rightIndex].x;
			int rightNext = (rightIndex + rightStep) % count;
			int leftSlope = edgeStep(leftNext, leftX, y);
			if(leftSlope == 0) {
				leftX = outPts[leftNext].x;
			}

			int rightSlope = edgeStep(rightNext, rightX, y);
			if(rightSlope == 0) {
				rightX = outPts[rightNext].x;
			}

			int leftEndY = outPts[leftNext].y;
			int rightEndY = outPts[rightNext].y;
			int row = y + 128 >> 8;
			// Fill scanlines between the left and right edges
			do {
				graphics.fillRect((leftX >> 8) - 1, row - 1, (rightX - leftX >> 8) + 1, 2);
				// Once y passes an edge's end, the walk moves to the next vertex and restarts the
				// slope from the vertex just reached.
				if(y >= leftEndY) {
					int reached = leftNext;
					leftNext = (leftNext + leftStep) % count;
					leftSlope = edgeStep(leftNext, outPts[reached].x, leftEndY);
					leftX = outPts[reached].x;
					leftEndY = outPts[leftNext].y;
				}

				if(y >= rightEndY) {
					int reached = rightNext;
					rightNext = (rightNext + rightStep) % count;
					rightSlope = edgeStep(rightNext, outPts[reached].x, rightEndY);
					rightX = outPts[reached].x;
					rightEndY = outPts[rightNext].y;
				}

				leftX += leftSlope;
				rightX += rightSlope;
				y += 256;
				++row;
			}
			while(++guard < 256 && y < maxY);
			return;
		}
	}
}
