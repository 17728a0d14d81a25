/*
 * Collects records of three ints in a flat array that starts with room for 16 records and grows by
 * one record when full. Each add writes at the current count, increments it, then calls grow, so a
 * free slot always remains for the next add.
 */
package unnamed;

 public final class CommandBuffer
 {
  /**
   * Static, so every instance shares one count; the constructor and clear both reset it to zero.
   */
  public static int count;
  // three ints per record
  public int[]data;
  
  public CommandBuffer()
  {
   count = 0;
   data = new int[3*16];
  }
  
  public final boolean addTriple(int first, int second, int third)
 {
  data[(3*count)+0] = first;
  data[(3*count)+1] = second;
  data[(3*count)+2] = third;
  count++;
  grow();
  return true;
 }
  
  public final boolean addRecord(int ballId, Vec3 velocity) {
  data[(3*count)+0] = 4;
  data[(3*count)+1] = ballId;
  data[(3*count)+2] = classify(velocity);
  count++;
  grow();
  return true;
  }
  
 public final void clear()
 {
  data = null;
  data = new int[3*16];
  count = 0;
 }
 
 private final void grow()
 {
 int length = data.length;
 int length2 = length + 3;
 if ((count*3) >= length)
 {
 int[] oldData = new int[length2];
 System.arraycopy(data, 0, oldData, 0, data.length);
 data = null;
 data = new int[length2];
 System.arraycopy(oldData, 0, data, 0, oldData.length);
 }
 }
  
  // maps the direction of the vector to one of eight classes
  private static int classify(Vec3 velocity)
  {
   // The sign of x picks odd classes (x > 0) or even ones, and y splits at ±12800: x = 5, y =
   // -20000 gives 1; x = 0, y = 100 gives 4.
   if (velocity.x > 0) {
   if (velocity.y < 0) {
   return (velocity.y < (int)-12800 ? 1 : 3); }
   return (velocity.y > (int)12800 ? 7 : 5);
   }
   if (velocity.y < 0) {
   return (velocity.y < (int)-12800 ? 0 : 2); }
   return (velocity.y > (int)12800 ? 6 : 4);
  }
 
 }
