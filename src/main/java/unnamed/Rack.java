package unnamed;

/**
 * Puzzle levels: ball start positions, colors and the links a solution has to match.
 */
public final class Rack {

	/** Maximum number of balls in a level. */
	private static final int MAX_SLOTS = 15;

	/** Size of the link table, six entries per link. */
	private static final int MAX_LINKS = (6 * 4) * 4; // 96


	/**
	 * Every field but slots and links is static, so all instances share it and each constructor
	 * resets it.
	 */
	private Vec3[] slots;
	private static int[] slotColors;
	private int[] links;

	public static int slotCount;
	private static int linkCount;
	public static int movesLeft;

	public static int moveCount, levelIndex;
	private static int placedCount, mode;

		public Rack() {
		linkCount = 0;
		movesLeft = 1;
		slotCount = 0;
		moveCount = levelIndex = 0;
		mode = 1;
		placedCount = 0;

		slotColors = new int[MAX_SLOTS];
		slots = new Vec3[MAX_SLOTS];
		// Sixteen links of six ints each: [0] type, [1] chain marker, [2] and [3] criteria, [4]
		// required marker (-1 means the link must stay unmatched), [5] order of the matching ball,
		// or -1.
		links = new int[MAX_LINKS];
	}

	public Rack(int num) {
		linkCount = 0;
		movesLeft = 1;
		slotCount = moveCount = levelIndex = 0;
		mode = num;
		placedCount = 0;

		slotColors = new int[MAX_SLOTS];
		slots = new Vec3[MAX_SLOTS];
		links = new int[MAX_LINKS];
	}

	/**
	 * Prepares a level for use.
	 *
	 * @param balls
	 *   The balls to use for this level. Position, velocity, direction, radius, color and flags
	 *   are reset.
	 *
	 * @param level
	 *   The index of the level.
	 *
	 * @param group
	 *   The level mode; only mode 1 can be loaded.
	 *
	 * @return True if the mode is valid and the level was loaded.
	 */
	
	public final boolean applyLevel(Puck[] balls, int level, int group) {
		levelIndex = level;
		mode = group;
		moveCount = 0;

		switch (mode) {
			case 1:
				loadLevel(levelIndex);
				// With one move allowed, a level that is not solved after the first evaluateWin
				// fails.
				movesLeft = 1;

				// apply slot info to balls
				for (int i = 0; i < slotCount; i++) {
					balls[i].setBody(slots[i].x, slots[i].y, slots[i].z);
					balls[i].setVelocity(0, 0, 0);
					balls[i].setSpin(0, 0);

					// puzzle specific parameters
					balls[i].radius = 768;
					balls[i].setColor(slotColors[i]);
					balls[i].flags = 0;
				}

				return true;
		}

		// levelIndex, mode and moveCount have already been overwritten at this point.
		return false; // invalid mode
	}

	/**
	 * Restores a level to the state that it was originally loaded with.
	 */
	
	public final void reset(Puck[] balls) {
		placedCount = moveCount = 0;
		// Reloading the level rebuilds the links, which sets every match marker back to -1.
		applyLevel(balls, levelIndex, mode);
	}

	/**
	 * Matches the given balls against the level's links and checks whether the level is solved.
	 *
	 * @param count
	 *   Number of balls in the provided array.
	 *
	 * @param pos
	 *   Array of type-x-y triplets, one per ball.
	 *
	 * @return 2 if solved, 1 if not yet solved and moves are left, 0 if failed.
	 */
	public final int evaluateWin(int count, int[] pos) {
		int winCase = 2;

		// match each ball against a free link
		placedCount = 0;
		for (int i = 0; i < count; i++) {
			// Three ints per ball: ball 2 reads pos[6], pos[7] and pos[8].
			int type = pos[(i * 3) + 0];
			int x = pos[(i * 3) + 1];
			int y = pos[(i * 3) + 2];

			for (int j = 0; j < linkCount; j++) {
				if (matchLink(j, placedCount, type, x, y) == true) {
					placedCount++;
					break;
				}
			}
		}

		// a required link was left unmatched
		for (int i = 0; i < linkCount; i++) {
			int key = i * 6;
			
			int hasItem = links[key + 4];
			int isConnected = links[key + 5];

			if (hasItem != -1 && isConnected == -1) {
				winCase = 1;
				break;
			}
		}
		

		// check chained links and links matched where none was wanted
		for (int i = 0; i < linkCount; i++) {
			int base = i * 6;

			int link1 = links[base + 1];
			int presentOnOther = links[base + 4];
			int otherConnected = links[base + 5];

			int link2 = i < linkCount - 1 ? links[base + 11] : -1;

			// For a chained link, the next link must be matched by a later ball than this one; an
			// unmatched or missing next link (-1) never fails this test.
			if (link1 != -1) {
				// the next link has to be matched by an earlier ball
				if (otherConnected >= link2 && link2 != -1) {
					winCase = 0;
				} else if (presentOnOther == -1 && otherConnected != -1) {
					winCase = 0;
				}
			} else if (presentOnOther == -1 && otherConnected != -1) {
				winCase = 0;
			}
		}

		// move completed
		moveCount++;

		if (winCase == 1) {
			// With movesLeft 1, the first move gives 1 - 1 = 0, so an unsolved level returns 0.
			if (movesLeft - moveCount < 1) return 0;
			return 1;
		}

		return winCase;
	}

	/**
	 * Tests one link against a ball and marks the link as used if it matches.
	 *
	 * @param tag
	 *   Index of the link to test.
	 *
	 * @param place
	 *   Value stored in the link when it matches.
	 *
	 * @param type
	 *   Type of the ball; has to equal the link's type.
	 *
	 * @param x
	 *   First criterion of the ball.
	 *
	 * @param y
	 *   Second criterion of the ball.
	 *
	 * @return True if the link matched and was marked.
	 */
	private boolean matchLink(int tag, int place, int type, int x, int y) {
		// Tags of 16 and above lie outside the link table.
		if (tag >= MAX_LINKS / 6) return false;

		int i = tag * 6;
		int linkType = links[i];
		int x1 = links[i + 2];
		int x2 = links[i + 3];

		// already used by another ball
		int tagStatus = links[i + 5];
		if (tagStatus != -1) return false;

		// the types have to be the same
		if (type != linkType) return false;

		// type 1 links also accept the criteria in reverse order
		if (x != x1) {
			if (linkType != 1) return false;
			if (x2 != -1 && (x != x2 || y != x1)) return false;
		}

		// An x2 of -1 means the second criterion is not checked.
		if (x2 != -1 && y != x2) {
			if (type != 1) return false;
			if (y != x1 || x != x2) return false;
		}

		// mark the link as used
		links[i + 5] = place;
		return true;
	}

	// stores a link at the given slot; its match marker starts unset
	private void setLink(int slot, int type, int a, int b, int c, int inUse) {
		// Slots of 16 and above are dropped.
		if (slot >= MAX_LINKS / 6) return;

		int k = slot * 6;
		links[k] = type;
		links[k + 1] = inUse;

		links[k + 2] = b;
		links[k + 3] = c;

		links[k + 4] = a;

		// no ball matched yet
		links[k + 5] = -1;
	}

	// fills slots, links and colors for the given level
	private final void loadLevel(int index) {
		// An unknown index changes nothing, so the previous level's slots, links and counts stay.
		switch (index) {
			case 0:
				slotCount = 4;
				linkCount = 6;

				slots[0] = new Vec3(-6400, 20480, -768);
				slots[1] = new Vec3(12032, 24832, -768);
				slots[2] = new Vec3(8192, 24832, -768);
				slots[3] = new Vec3(8192, 22528, -768);

				// Links created with a = -1 and no chain marker must stay unmatched for the level
				// to be solved.
				setLink(0, 2, 0, 0, 0, 1);
				setLink(1, 1, 0, 0, 1, 1);
				setLink(2, 3, 0, 1, 5, 1);
				setLink(3, 3, -1, 0, -1, -1);
				setLink(4, 1, -1, 0, 2, -1);
				setLink(5, 1, -1, 0, 3, -1);

				slotColors[0] = 0xFFFFE0;
				slotColors[1] = 0xFF0000;
				slotColors[2] = 0x00A400;
				slotColors[3] = 0x4040FF;
				
				break;

				case 1:
				slotCount = 4;
				linkCount = 10;

				slots[0] = new Vec3(0, 0, -768);
				slots[1] = new Vec3(-12032, 768, -768);
				slots[2] = new Vec3(10496, -3072, -768);
				slots[3] = new Vec3(6400, -12800, -768);

				setLink(0, 2, 0, 0, 1, 1);
				setLink(1, 2, 0, 0, 0, 1);
				setLink(2, 2, 0, 0, 5, 1);
				setLink(3, 2, 0, 0, 2, 1);
				setLink(4, 2, 0, 0, 3, 1);
				setLink(5, 1, 0, 0, 1, 1);
				setLink(6, 3, 0, 1, 1, 1);
				setLink(7, 3, -1, 0, -1, -1);
				setLink(8, 1, -1, 0, 2, -1);
				setLink(9, 1, -1, 0, 3, -1);

				slotColors[0] = 0xFFFFE0;
				slotColors[1] = 0x000000;
				slotColors[2] = 0xFF0000;
				slotColors[3] = 0xFF0000;
				break;

			case 2:
				slotCount = 4;
				linkCount = 5;

				slots[0] = new Vec3(12032, -17066, -768);
				slots[1] = new Vec3(12032, -2304, -768);
				slots[2] = new Vec3(11264, 0, -768);
				slots[3] = new Vec3(-11264, 24832, -768);

				setLink(0, 1, 0, 0, 1, 1);
				setLink(1, 1, 0, 1, 2, 1);
				setLink(2, 3, 0, 1, 4, 1);
				setLink(3, 3, 0, 3, 2, 1);
				setLink(4, 3, -1, 0, -1, -1);

				slotColors[0] = 0xFFFFE0;
				slotColors[1] = 0xFF0000;
				slotColors[2] = 0x00A400;
				slotColors[3] = 0xFF0000;
				break;

			case 3:
				slotCount = 12;
				linkCount = 3;

				slots[0] = new Vec3(6400, 12800, -768);
				slots[1] = new Vec3(0, -12800, -768);
				slots[2] = new Vec3(0, -4266, -768);
				slots[3] = new Vec3(0, -8533, -768);
				slots[4] = new Vec3(0, 0, -768);
				slots[5] = new Vec3(3200, 0, -768);
				slots[6] = new Vec3(6400, 0, -768);
				slots[7] = new Vec3(9600, 0, -768);
				slots[8] = new Vec3(12032, 0, -768);
				slots[9] = new Vec3(12032, -4266, -768);
				slots[10] = new Vec3(12032, -8533, -768);
				slots[11] = new Vec3(12032, -12800, -768);

				setLink(0, 4, 0, 0, 3, 1);
				setLink(1, 1, -1, 0, -1, -1);
				setLink(2, 3, -1, 0, -1, -1);

				slotColors[0] = 0xFFFFE0;
				slotColors[1] = 0xFF0000;
				slotColors[2] = 0xFF0000;
				slotColors[3] = 0xFF0000;
				slotColors[4] = 0xFF0000;
				slotColors[5] = 0xFF0000;
				slotColors[6] = 0xFF0000;
				slotColors[7] = 0xFF0000;
				slotColors[8] = 0xFF0000;
				slotColors[9] = 0xFF0000;
				slotColors[10] = 0xFF0000;
				slotColors[11] = 0xFF0000;
				break;

			case 4:
				slotCount = 3;
				linkCount = 5;

				slots[0] = new Vec3(0, 24832, -768);
				slots[1] = new Vec3(12032, 24832, -768);
				slots[2] = new Vec3(-12032, 24832, -768);

				setLink(0, 1, 0, 0, 1, 1);
				setLink(1, 3, 0, 1, -1, 1);
				setLink(2, 1, 0, 0, 2, 1);
				setLink(3, 3, 0, 2, -1, 1);
				setLink(4, 3, -1, 0, -1, -1);

				slotColors[0] = 0xFFFFE0;
				slotColors[1] = 0xFF0000;
				slotColors[2] = 0x00A400;
				break;
		}
	}
}
