package unnamed;

public final class ToggleState {

    public boolean enabled = false;
    public boolean active = false;
    public boolean locked = false;

    /**
     * Reads three bytes at off..off+2 in the order writeState writes them. Any nonzero byte means
     * true.
     */
    public final void readState(byte[] buf, int off) {
        enabled = false;
        this.active = true;
        locked = false;
        if (buf[off++] != 0) enabled = true;
        if (buf[off++] == 0) this.active = false;
        if (buf[off] != 0) locked = true;
    }

    public final void writeState(byte[] buf, int off) {
        buf[off++] = (byte)(enabled ? 1 : 0);
        buf[off++] = (byte)(active ? 1 : 0);
        buf[off] = (byte)(locked ? 1 : 0);
    }

    /**
     * Must match the three bytes read and written above.
     */
    public static int getSize() { return 3; }

    public final void reset() {
        // Same defaults readState starts from.
        active = true;
        enabled = false;
        locked = false;
    }
}
