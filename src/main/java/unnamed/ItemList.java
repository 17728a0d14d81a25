package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A base class for menus with scrolling lists of selectable items.
 */
public abstract class ItemList {

	/* ------------------------------------------------------------------------ properties */

	/** Selected item index */
	public static int selectedIndex = 0;

	/** Place in the item list that we are scrolled to. */
	public static int scrollOffset = 0;

	/**
	 * The fields are static, so creating any list resets the selection and scroll position for all
	 * lists.
	 */
	public ItemList() {
		selectedIndex = 0;
		scrollOffset = 0;
	}

	/* ------------------------------------------------------------------------ toolkit */

	/**
	 * Finds the previous item that has neither of the two skip flags set, wrapping around.
	 *
	 * @param phase State phase to read out.
	 *
	 * @param from Current selection at the time method is called.
	 *
	 * @return Returns the index of the previous valid item, or the current index if there is none.
	 */
	public static int prevIndex(int phase, int from) {

		int i = from - 1;

		// wrap to the last item
		if (i < 0) i = ScreenTable.getGroup(phase) - 1;

		// The search ends back at from, which is then returned even if its own flags are set.
		while (i != from) {
			if (ScreenTable.hasFlag(ScreenTable.tagValue, phase, i) == false
					&& ScreenTable.hasFlag(2, phase, i) == false) {
				return i;
			}

			// check next item
			if (--i < 0) i = ScreenTable.getGroup(phase) - 1;
		}

		// no other valid item
		return i;
	}

	/**
	 * Finds the next item that has neither of the two skip flags set, wrapping around.
	 *
	 * @see #prevIndex(int, int)
	 */
	public static int nextIndex(int phase, int from) {

		int i = from + 1;

		// wrap to the first item
		if (i == ScreenTable.getGroup(phase)) i = 0;

		while (i != from) {

			if (ScreenTable.hasFlag(ScreenTable.tagValue, phase, i) == false
					&& ScreenTable.hasFlag(2, phase, i) == false) {
				return i;
			}

			// check next item
			if (++i >= ScreenTable.getGroup(phase)) i = 0;
		}

		// no other valid item
		return i;
	}

	public abstract int itemHeight(int index);

	public abstract void onSelect();

	/**
	 * Draws an item of the list.
	 *
	 * @param gfx A handle to the graphics context on the canvas.
	 * @param activeIndex The index of the item being drawn.
	 * @param pos Position where the item starts.
	 * @return Position where to draw the next item.
	 */
	public abstract int drawItem(Graphics gfx, int activeIndex, int pos);

	/**
	 * Lists are not selectable unless a subclass overrides this.
	 */
	public boolean isSelectable() {
		return false;
	}
}
