package unnamed;

public final class PlayerState {

    public boolean soundEnabled = false;
    public boolean tutorialsEnabled = false;
    public boolean gameInProgress = false;

    /**
     * Reads three bytes at off..off+2 in the order writeTo writes them. Any nonzero byte means
     * true.
     */
    public final void readFrom(byte[] buf, int off) {
        soundEnabled = false;
        this.tutorialsEnabled = true;
        gameInProgress = false;
        if (buf[off++] != 0) soundEnabled = true;
        if (buf[off++] == 0) this.tutorialsEnabled = false;
        if (buf[off] != 0) gameInProgress = true;
    }

    public final void writeTo(byte[] buf, int off) {
        buf[off++] = (byte)(soundEnabled ? 1 : 0);
        buf[off++] = (byte)(tutorialsEnabled ? 1 : 0);
        buf[off] = (byte)(gameInProgress ? 1 : 0);
    }

    /**
     * Must match the three bytes read and written above.
     */
    public final int sizeBytes() { return 3; }

    public final void reset() {
        // Same defaults readFrom starts from.
        tutorialsEnabled = true;
        soundEnabled = false;
        gameInProgress = false;
    }
}
