/*
 * Records entries of three ints in one flat array: add stores its arguments as given, and
 * addPosition stores a tag of 4, a caller value and the 0..7 band from classify. Each call writes
 * at count * 3, bumps count, then calls grow so the array has room for the next write. count is
 * static, so it is shared by every instance; clear resets it and the array to 16 entries.
 */
package unnamed;

public class ShotLog
{
	//constructor
	public ShotLog()
	{
		count = 0;
	
		data = new int[entrySize * 16];
	}
	
	public final boolean add(int a, int b, int c)
	{
		data[count * entrySize] = a;
		
		data[(count * entrySize) + 1] = b;
		
		data[(count * entrySize) + 2] = c;
		
		//increment the count
		count++;
		
		grow();
		
		return true;
	}
	
	public final boolean addPosition(int s, Vec3 v)
	{
		data[count * entrySize] = 4;
		
		data[(count * entrySize) + 1] = s;
		
		data[(count * entrySize) + 2] = classify(v);
		
		//increment the count
		count++;
		
		grow();
		
		return true;
	}

	public final void clear()
	{
		data = null;
		
		data = new int[entrySize * 16];
		
		count = 0;
	}

	private final void grow()
	{
		// Runs after every write. With the starting 16 entries, the 16th add makes count * 3 = 48
		// reach the length 48, so the array grows to 51 before the 17th add writes at 48..50.
		int newSize = data.length + entrySize;
		
		if((count * entrySize) >= data.length)
		{
			int[] temp = new int[newSize];
			
			System.arraycopy(data, 0, temp, 0, data.length);
			
			data = null;
			
			data = new int[newSize];
			
			System.arraycopy(temp, 0, data, 0, temp.length);
			
			temp = null;
		}
	}
	
	/**
	 * Returns 0..7: odd when x > 0, even otherwise. y bands split at -12800, 0 and 12800.
	 */
	public final static int classify(Vec3 o)
	{
		if(o.x > 0)
		{
			if(o.y < 0)
			{
				if(o.y < -12800)
				{
					return 1;
				}
				
				return 3;
			}

			if(o.y > 12800)
			{
				return 7;
			}

			return 5;
		}
		else
		{
			if(o.y < 0)
			{
				if(o.y < -12800)
				{
					return 0;
				}
				
				return 2;
			}

			if(o.y > 12800)
			{
				return 6;
			}

			return 4;
		}	
	}

	public int[] data;
	
	public static int count;
	
	//the number of entries in each data item
	public static final int entrySize = 3;
}
