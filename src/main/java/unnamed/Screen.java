package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	
	public static int level = 0;
	public static int param = 0;

	/**
	 * Every new screen clears the shared level and param, so callers must set them after
	 * construction.
	 */
	public Screen() {
		level = 0;
		param = 0;
	}

	public abstract int paint(Graphics graphics, int i, int j);

	public abstract int onKey(int i);

	public boolean wantsBack() {
		return false;
	}

	public abstract void tick();

	/**
	 * Finds previous enabled item index, skipping disabled items
	 */
	public static int findPrev(int menuType, int startIndex) {
		// Wraps from index 0 to the last item and skips items carrying tagValue or flag 2. If none
		// qualifies, the scan returns startIndex even when it is flagged.
		int idx = startIndex - 1;
		boolean valid = idx >= 0;

		while (true) {
			if (valid) {
				if (idx == startIndex) {
					return idx;
				}

				if (!ScreenTable.hasFlag(ScreenTable.tagValue, menuType, idx)
						&& !ScreenTable.hasFlag(2, menuType, idx)) {
					return idx;
				}

				--idx;
				valid = idx >= 0;
			} else {
				idx = ScreenTable.getGroup(menuType) - 1;
				valid = true;
			}
		}
	}

	/**
	 * Finds next enabled item index, skipping disabled items
	 */
	public static int findNext(int menuType, int startIndex) {
		// Same rule going forward, wrapping from the last item to 0.
		int idx = startIndex + 1;
		boolean valid = idx != ScreenTable.getGroup(menuType);

		while (true) {
			if (valid) {
				if (idx == startIndex) {
					return idx;
				}

				if (!ScreenTable.hasFlag(ScreenTable.tagValue, menuType, idx)
						&& !ScreenTable.hasFlag(2, menuType, idx)) {
					return idx;
				}

				++idx;
				valid = idx < ScreenTable.getGroup(menuType);
			} else {
				idx = 0;
				valid = true;
			}
		}
	}

}
