package unnamed;

/*
 * Stores the names of players at the top of the league
 */

public final class BoardConfig {
	
	// Number of rows and columns in the table
	public static int rowCount = 5;
	/**
	 * All table state is static. rowCount and colCount size the arrays only when reset() runs.
	 */
	public static int colCount = 5;
	
	// Name and score for the player
	public static char [][] grid;
	public static int [] scores;
	public static char [] blankRow;
	
	// Capacity for the rank table
	private static int capacity;
	
	/**
	 * Constructing any instance wipes the shared table back to its defaults.
	 */
	public BoardConfig() {
		reset();
	}

	/**
	 * Layout is colCount bytes of blankRow, then for each row colCount name bytes and one score
	 * byte. With 5x5 that is 5 + 5*6 = 35 bytes, matching sizeBytes().
	 */
	public static void readFrom (byte [] inBuffer, int index) {
		// The player name
		for (int x = 0; x < colCount; x++) {
			blankRow[x] = (char)inBuffer[index++];
		}		
		// Each byte widens with its sign, so a stored score above 127 reads back negative.
		for (int y = 0; y < rowCount; y++) {

			// The player name
			for (int x = 0; x < colCount; x++) {
				grid[y][x] = (char)inBuffer[index++];
			}
			// The player score
			scores[y] = inBuffer[index++];
		}
	}

	public static void writeTo (byte[] inBuffer, int index) {
		// The player name
		for (int x = 0; x < colCount; x++) {
			// The casts keep only the low 8 bits of each char and each score.
			inBuffer[index++] = (byte)blankRow[x];
		}
		for (int y = 0; y < rowCount; y++) {
			// The player name
			for (int x = 0; x < colCount; x++) {
				inBuffer[index++] = (byte)grid[y][x];
			}
			// The player score
			inBuffer[index++] = (byte)scores[y];
		}	
	}		

	// Returns the score for the specified row in the rank table
	public static int getScore (int i) {
		if (i < 0 || i > (rowCount-1)) {
			return -1;
		} else {
			return scores[i];
		}
	}
	
	// Returns the name for the specified row in the rank table
	public static char [] getRow (int i) {
		// The live row array is returned, so writing into it changes the table.
		if (i < 0 || i > (rowCount-1)) {
			return blankRow;
		} else {
			return grid[i];
		}
	}
	
	// Sets the blank row using elements from a player name
	public static void setBlankRow(char[] names) {
		// names must hold at least colCount chars.
		for (int x = colCount-1; x >= 0; x--) {
			blankRow[x] = names[x];
		}
	}
	
	// Inserts a players new score in the rank table
	public static int insertScore (char [] name, int score) {
		// A score equal to the bottom one is accepted and replaces that row.
		if (score < scores[rowCount-1]) {
			return -1;
		}
		int x;
		int brushedScore = 0;
		char [] brushedName;
		
		// Use the blank row when no name is given
		if (name == null) {
			name = blankRow;
		}
				
		// Store and sort the score in the name table
		scores[rowCount-1] = score;
		for (x = (colCount-1); x >= 0; x--) {
			grid[rowCount-1][x] = name[x];
		}
		brushedName = new char [colCount];

		// Swap entries in decreasing order	
		for (int i = rowCount-1; i > 0; i--) {
			if (scores[i] > scores[i-1]) {
				brushedScore = scores[i-1];
				for (int o = (colCount-1); o >= 0; o--) {
					brushedName[o] = grid[i-1][o];
				}
				scores[i-1] = scores[i];
				for (int o = (colCount-1); o >= 0; o--) {
					grid[i-1][o] = grid[i][o];
				}
				scores[i] = brushedScore;
				for (int o = (colCount-1); o >= 0; o--) {
					grid[i][o] = brushedName[o];
				}				
			} else {
				// Returns the row the new entry settled in.
				return i;
			}
		}
		return 0;
	}
	
	// Returns the capacity of the rank table
	public static int sizeBytes() {
		return capacity;
	}
	
	// Resets the rank table using default values 
	public static void reset() {

		grid = new char [rowCount][colCount];
		scores = new int [rowCount];		
		blankRow = new char [colCount];
		int y = 0;
		
		// Clear the blank row
		for (int x = (colCount-1); x >= 0; x--) {
			blankRow[x] = ' ';
		}

		// Default ranking values
		char initials = 'A';
		for (y = 0; y < rowCount; y++) {
		  for (int z = 0; z < colCount; z++) {
            grid[y][z] = initials;
		  }
		  // The defaults are rows AAAAA to EEEEE with scores 5 down to 1.
		  scores[y] = (rowCount-y);
		  initials++;
		}

		// Set the capacity
		capacity = ((colCount+1)*rowCount)+colCount;
	}
}
