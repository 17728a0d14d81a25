package unnamed;

/**
 * One ball of the saved frame: whether it is down, and where it lies on the table.
 */
public final class SavedBall {
    public boolean pocketed = false;
    public int x = 0;
    public int y = 0;
}
