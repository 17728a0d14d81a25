/*
 * Fills one flat-coloured polygon on a MIDP Graphics. Vertices stored with addVertex are
 * transformed by a Camera in draw and given outcodes against a near plane and four side planes.
 * They are then clipped plane by plane between two ping-pong buffers and projected to screen
 * coordinates in 1/256 pixels. The shape is filled by stepping a left and a right edge down from
 * the topmost vertex with fillRect. The frustum fields are set at the start of each draw and read
 * by computeOutcode and clipFraction, so those helpers only give meaningful results during draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClippedPolygon
{
   /**
    * These two point at bufferA and bufferB in turn. During clipping previousBuffer is the input
    * and currentBuffer the output; after clipping, previousBuffer holds the clipped vertices and
    * currentBuffer receives their screen positions.
    */
   private Vec3 currentBuffer[];
   private Vec3 previousBuffer[];
   private int vertexCount;
   public int color;
   /**
    * Model-space vertices, four shorts per vertex, of which only the first three are written.
    */
   private short[] vertexData;
   private Vec3[] bufferA;
   private Vec3[] bufferB;
   /**
    * Frustum slopes set by draw: a point passes the side tests when x*focalScale lies within
    * ±z*perspectiveX and y*focalScale within ±z*perspectiveY.
    */
   private int perspectiveX;
   private int perspectiveY;
   private int focalScale;
   
   public ClippedPolygon(int capacity)
   {
      this.vertexData = new short[capacity * 4];
      // The five spare slots hold vertices added while clipping against the near plane and the
      // four side planes.
      this.bufferA = new Vec3[capacity + 5];
      this.bufferB = new Vec3[capacity + 5];
      this.vertexCount = 0;
      this.color = 0xFFFFFF;
      for(int i = 0; i < capacity + 5; ++i)
      {
         this.bufferA[i] = new Vec3();
         this.bufferB[i] = new Vec3();
      }
   }
   
   /**
    * Coordinates are narrowed to short, so values outside -32768..32767 wrap. More calls than the
    * constructor's capacity run past the end of vertexData.
    */
   public final void addVertex(int x, int y, int z)
   {
      final int offset = this.vertexCount * 4;
      this.vertexData[offset] = (short)x;
      this.vertexData[offset + 1] = (short)y;
      this.vertexData[offset + 2] = (short)z;
      ++this.vertexCount;
   }
   
   // Bit 1: behind the near plane, 2/4: left/right, 8/16: top/bottom.
   private int computeOutcode(final Vec3 vertex)
   {
      int code = 0;
      if(vertex.z < 256)
      {
         code = 1;
      }
      // Comparing x*focalScale with z*perspectiveX tests the slope x/z against the frustum side
      // without a division.
      final int scaledX = vertex.x * this.focalScale;
      final int limitX = vertex.z * this.perspectiveX;
      if(scaledX < -limitX)
      {
         code |= 2;
      }
      else if(scaledX > limitX)
      {
         code |= 4;
      }
      final int scaledY = vertex.y * this.focalScale;
      final int limitY = vertex.z * this.perspectiveY;
      if(scaledY < -limitY)
      {
         code |= 8;
      }
      else if(scaledY > limitY)
      {
         code |= 16;
      }
      return code;
   }
   
   // Returns the position of the intersection with the given clip plane along the edge, in 1/4096 units.
   private int clipFraction(final Vec3 from, final Vec3 to, final int plane)
   {
      long numerator = 0;
      int denominator = 1;
      switch(plane)
      {
         case 0:
         {
            // Near plane example: from.z = 512 and to.z = 0 give (256 << 12) / 512 = 2048, the
            // midpoint of the edge.
            numerator = from.z - 256 << 12;
            denominator = from.z - to.z;
            break;
         }
         
         case 1:
         {
            // A long numerator keeps the 4096 scale without overflowing int, and the whole
            // difference is kept, so distances closer than 256 still divide.
            final int distance = from.x * this.focalScale + from.z * this.perspectiveX;
            denominator = distance - (to.x * this.focalScale + to.z * this.perspectiveX);
            numerator = (long)distance << 12;
            break;
         }
         
         case 2:
         {
            final int distance = from.x * this.focalScale - from.z * this.perspectiveX;
            denominator = distance - (to.x * this.focalScale - to.z * this.perspectiveX);
            numerator = (long)distance << 12;
            break;
         }
         
         case 3:
         {
            final int distance = from.y * this.focalScale + from.z * this.perspectiveY;
            denominator = distance - (to.y * this.focalScale + to.z * this.perspectiveY);
            numerator = (long)distance << 12;
            break;
         }
         
         case 4:
         {
            final int distance = from.y * this.focalScale - from.z * this.perspectiveY;
            denominator = distance - (to.y * this.focalScale - to.z * this.perspectiveY);
            numerator = (long)distance << 12;
            break;
         }
      }
      // The denominator is not zero for draw's calls, which happen only when the endpoints' bits
      // for this plane differ. Each bit is set on a strict inequality, so one endpoint's signed
      // distance is negative and the other's is not.
      return (int)(numerator / denominator);
   }
   
   // Horizontal step per scanline towards the given vertex; 0 if it lies on the current row.
   private int edgeStep(final int index, final int x, final int y)
   {
      final int dy = this.currentBuffer[index].y - y;
      // rows is dy in whole 256-unit scanlines, rounded away from zero. For example, dy = 300
      // gives (300 + 255) >> 8 = 2 rows, so dx = 512 yields a step of 256.
      int rows;
      if(dy < 0)
      {
         rows = -(-dy + 255 >> 8);
      }
      else
      {
         rows = dy + 255 >> 8;
      }
      if(rows == 0)
      {
         return 0;
      }
      int step = (this.currentBuffer[index].x - x) / rows;
      // A real zero step becomes 1 because callers read 0 as "target on this row" and snap x to
      // the vertex instead of stepping.
      if(step == 0)
      {
         step = 1;
      }
      return step;
   }
   
   /**
    * Returns without drawing when the polygon is rejected, is clipped to fewer than three
    * vertices, or still has an outcode bit shared by every clipped vertex.
    */
   public final void draw(final Graphics graphics, final int halfWidth, final int halfHeight, final Camera transform, final int zoom, final int ignored)
   {
      int anyOutcode = 0;
      int allOutcode = Integer.MAX_VALUE;
      final int offsetX = halfWidth << 7;
      final int offsetY = halfHeight << 7;
      final int focal = zoom * halfWidth;
      final int scaledWidth = offsetX >> 6;
      final int scaledHeight = offsetY >> 6;
      // The projected x reaches 0 or 2*offsetX where x*focal/z = ±offsetX, that is x*focalScale =
      // ±z*scaledWidth. limitX widens this by an eighth: halfWidth 120 gives offsetX 15360,
      // scaledWidth 240 and limitX 270.
      final int limitX = scaledWidth + (scaledWidth >> 3);
      final int limitY = scaledHeight + (scaledHeight >> 3);
      this.perspectiveX = limitX;
      this.perspectiveY = limitY;
      this.focalScale = focal >> 6;
      graphics.setColor(this.color);
      final Vec3 point = new Vec3();
      int projectionScale = 0;
      for(int index = this.vertexCount - 1; index >= 0; --index)
      {
         final int offset = index * 4;
         point.x = this.vertexData[offset];
         point.y = this.vertexData[offset + 1];
         point.z = this.vertexData[offset + 2];
         // Camera writes each transformed point into bufferA, the input of the first clip pass,
         // and w keeps its outcode.
         transform.transform(point, this.bufferA[index]);
         this.bufferA[index].w = this.computeOutcode(this.bufferA[index]);
         anyOutcode |= this.bufferA[index].w;
         allOutcode &= this.bufferA[index].w;
      }
      // Every vertex is behind the near plane, so nothing can be visible.
      if((allOutcode & 0x1) != 0x0)
      {
         return;
      }
      // Side bits are used for rejection only when no vertex has z below 256. At z of zero or
      // less, the limits z*perspectiveX and z*perspectiveY change sign and the side tests no
      // longer follow the frustum.
      if((anyOutcode & 0x1) == 0x0 && (allOutcode & 0xFFFE) != 0x0)
      {
         return;
      }
      int count;
      int sourceCount;
      count = (sourceCount = this.vertexCount);
      int minIndex = 0;
      int toggle = 0;
      int planeBit = 1;
      // remaining counts down the five planes while plane and planeBit count up, so plane 0 pairs
      // with bit 1 and plane 4 with bit 16.
      int remaining = 4;
      int plane = 0;
      // Clip the polygon against each plane in turn, swapping the two buffers.
      while(remaining >= 0 && anyOutcode != 0)
      {
         int newOutcode = 0;
         // A plane that no vertex lies outside is skipped without swapping buffers. The loop stops
         // as soon as no outcode bits remain.
         if((anyOutcode & planeBit) != 0x0)
         {
            if(toggle != 0)
            {
               this.currentBuffer = this.bufferA;
               this.previousBuffer = this.bufferB;
            }
            else
            {
               this.previousBuffer = this.bufferA;
               this.currentBuffer = this.bufferB;
            }
            toggle = (toggle == 0) ? 1 : 0;
            count = 0;
            // prevIndex starts at 0 while index starts at the last vertex, so the first edge
            // checked is the closing edge from vertex 0 to the last.
            int prevIndex = 0;
            int prevOutcode = this.previousBuffer[0].w;
            for(int index = sourceCount - 1; index >= 0; --index)
            {
               final int outcode = this.previousBuffer[index].w;
               if(((prevOutcode ^ outcode) & planeBit) != 0x0)
               {
                  // The intersection is interpolated from the previous vertex towards the current
                  // one and gets a fresh outcode, since it may still lie outside later planes.
                  final int fraction = this.clipFraction(this.previousBuffer[prevIndex], this.previousBuffer[index], plane);
                  this.currentBuffer[count].x = this.previousBuffer[prevIndex].x + ((this.previousBuffer[index].x - this.previousBuffer[prevIndex].x) * fraction >> 12);
                  this.currentBuffer[count].y = this.previousBuffer[prevIndex].y + ((this.previousBuffer[index].y - this.previousBuffer[prevIndex].y) * fraction >> 12);
                  this.currentBuffer[count].z = this.previousBuffer[prevIndex].z + ((this.previousBuffer[index].z - this.previousBuffer[prevIndex].z) * fraction >> 12);
                  this.currentBuffer[count].w = this.computeOutcode(this.currentBuffer[count]);
                  newOutcode |= this.currentBuffer[count].w;
                  ++count;
               }
               // A vertex inside this plane is copied after any intersection on its incoming edge.
               // Because input is read from the highest index down, each pass reverses the vertex
               // order.
               if((outcode & planeBit) == 0x0)
               {
                  this.currentBuffer[count].x = this.previousBuffer[index].x;
                  this.currentBuffer[count].y = this.previousBuffer[index].y;
                  this.currentBuffer[count].z = this.previousBuffer[index].z;
                  this.currentBuffer[count].w = this.previousBuffer[index].w;
                  newOutcode |= this.currentBuffer[count].w;
                  ++count;
               }
               prevOutcode = outcode;
               prevIndex = index;
            }
            sourceCount = count;
            // Only outcodes of vertices that survive carry over, so later planes that nothing
            // crosses are skipped.
            anyOutcode = newOutcode;
         }
         planeBit <<= 1;
         --remaining;
         ++plane;
      }
      if(count < 3)
      {
         return;
      }
      // toggle is nonzero after an odd number of passes, when the result sits in bufferB. Either
      // way the clipped vertices end up in previousBuffer, leaving the other buffer free for
      // screen coordinates.
      if(toggle != 0)
      {
         this.currentBuffer = this.bufferA;
         this.previousBuffer = this.bufferB;
      }
      else
      {
         this.previousBuffer = this.bufferA;
         this.currentBuffer = this.bufferB;
      }
      int minY = Integer.MAX_VALUE;
      int maxY = -2147483647;
      projectionScale = (focal << 7);
      int combinedOutcode = 65535;
      // Project to screen coordinates (8.8 fixed point) and find the topmost vertex.
      for(int index = count - 1; index >= 0; --index)
      {
         // depthScale approximates focal*128/z, so screenX is about x*focal/z + offsetX. For
         // example, focal 240, z 512 and x 1024 give depthScale 60 and 480 + offsetX.
         final int depthScale = projectionScale / this.previousBuffer[index].z;
         final int screenX = (this.previousBuffer[index].x * depthScale >> 7) + offsetX;
         final int screenY = (this.previousBuffer[index].y * depthScale >> 7) + offsetY;
         if(screenY < minY)
         {
            minY = screenY;
            minIndex = index;
         }
         if(screenY > maxY)
         {
            maxY = screenY;
         }
         this.currentBuffer[index].x = screenX;
         this.currentBuffer[index].y = screenY;
         combinedOutcode &= this.previousBuffer[index].w;
      }
      // A bit shared by every clipped vertex means the polygon still lies wholly outside that
      // plane.
      if(combinedOutcode != 0)
      {
         return;
      }
      // steps is shared by both flat-top walks and the fill loop, capping their combined
      // iterations at 256.
      int steps = 0;
      int rightIndex = minIndex;
      int leftIndex = minIndex;
      // This extends a flat top: leftIndex walks backwards and rightIndex forwards over neighbours
      // on the same screen y as the topmost vertex.
      do
      {
         final int next = (leftIndex + count - 1) % count;
         if(this.currentBuffer[leftIndex].y != this.currentBuffer[next].y)
         {
            break;
         }
         leftIndex = next;
      }
      while(++steps < 256);
      do
      {
         final int next = (rightIndex + 1) % count;
         if(this.currentBuffer[rightIndex].y != this.currentBuffer[next].y)
         {
            break;
         }
         rightIndex = next;
      }
      while(++steps < 256);
      int winding;
      if(leftIndex == rightIndex)
      {
         final int nextIndex = (minIndex + 1) % count;
         final int prevIndex = (minIndex + count - 1) % count;
         final int dyPrev = this.currentBuffer[prevIndex].y - this.currentBuffer[minIndex].y;
         final int dyNext = this.currentBuffer[nextIndex].y - this.currentBuffer[minIndex].y;
         final int dxPrev = this.currentBuffer[prevIndex].x - this.currentBuffer[minIndex].x;
         final int dxNext = this.currentBuffer[nextIndex].x - this.currentBuffer[minIndex].x;
         // With a single top vertex, the sign of the cross product of its two edges gives the
         // orientation. Values beyond int range are shifted right 30 bits, which keeps the sign.
         final long cross = (long)dxNext * dyPrev - (long)dyNext * dxPrev;
         if(cross > 2147483647L || cross < -2147483647L)
         {
            winding = (int)(cross >> 30);
         }
         else
         {
            winding = (int)cross;
         }
      }
      else
      {
         // On a flat top, the x order of its two ends gives the orientation.
         winding = this.currentBuffer[rightIndex].x - this.currentBuffer[leftIndex].x;
      }
      int leftStep;
      int rightStep;
      // Positive winding means stepping forward in index order follows the right edge, so the left
      // edge steps by count - 1 (one back, modulo count). Otherwise the directions reverse and the
      // two start vertices swap.
      if(winding > 0)
      {
         leftStep = count - 1;
         rightStep = 1;
      }
      else
      {
         leftStep = 1;
         rightStep = count - 1;
         final int swap = leftIndex;
         leftIndex = rightIndex;
         rightIndex = swap;
      }
      int scanY = minY;
      int leftX = this.currentBuffer[leftIndex].x;
      int leftNext = (leftIndex + leftStep) % count;
      int rightX = this.currentBuffer[rightIndex].x;
      int rightNext = (rightIndex + rightStep) % count;
      int leftSlope;
      if((leftSlope = this.edgeStep(leftNext, leftX, scanY)) == 0)
      {
         leftX = this.currentBuffer[leftNext].x;
      }
      int rightSlope;
      if((rightSlope = this.edgeStep(rightNext, rightX, scanY)) == 0)
      {
         rightX = this.currentBuffer[rightNext].x;
      }
      int leftEndY = this.currentBuffer[leftNext].y;
      int rightEndY = this.currentBuffer[rightNext].y;
      // row rounds scanY to the nearest pixel: 640 gives (640 + 128) >> 8 = 3.
      int row = scanY + 128 >> 8;
      // Scanline fill between the left and right edges.
      while(true)
      {
         // Each span starts one pixel left of leftX, is one pixel wider than the edge gap, and is
         // two rows tall from row - 1, so neighbouring spans overlap.
         graphics.fillRect((leftX >> 8) - 1, row - 1, (rightX - leftX >> 8) + 1, 2);
         // Once scanY reaches an edge's end y, that edge moves on to the next vertex. It restarts
         // from that vertex's exact x and recomputes its step from the vertex's y.
         if(scanY >= leftEndY)
         {
            final int reached = leftNext;
            leftNext = (leftNext + leftStep) % count;
            leftSlope = this.edgeStep(leftNext, this.currentBuffer[reached].x, leftEndY);
            leftX = this.currentBuffer[reached].x;
            leftEndY = this.currentBuffer[leftNext].y;
         }
         if(scanY >= rightEndY)
         {
            final int reached = rightNext;
            rightNext = (rightNext + rightStep) % count;
            rightSlope = this.edgeStep(rightNext, this.currentBuffer[reached].x, rightEndY);
            rightX = this.currentBuffer[reached].x;
            rightEndY = this.currentBuffer[rightNext].y;
         }
         leftX += leftSlope;
         rightX += rightSlope;
         scanY += 256;
         ++row;
         // The fill stops after 256 counted steps or when scanY reaches the lowest vertex.
         if(++steps >= 256)
         {
            break;
         }
         if(scanY >= maxY)
         {
            return;
         }
      }
   }
}
