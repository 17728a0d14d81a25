/*
 * Keeps three on/off settings and packs them into three consecutive bytes at a given offset, in
 * the order sound, vibrate, light. getSize reports that byte count so callers can lay out the
 * buffer, and load reads the bytes back in the same order.
 */
package unnamed;

public final class SaveFlags {
    public boolean soundOn = false;
    public boolean vibrateOn = false;
    public boolean lightOn = false;

    public final void load(byte[] data, int offset) {
        this.soundOn = false;
        this.vibrateOn = true;
        this.lightOn = false;
        int b;
        // Any nonzero byte reads as on, while save writes only 0 or 1.
        if ((b = data[offset++]) != 0) {
            this.soundOn = true;
        }
        if ((b = data[offset++]) == 0) {
            this.vibrateOn = false;
        }
        if ((b = data[offset]) != 0) {
            this.lightOn = true;
        }
    }

    public final void save(byte[] data, int offset) {
        if (this.soundOn) {
            data[offset++] = 1;
        } else {
            data[offset++] = 0;
        }
        if (this.vibrateOn) {
            data[offset++] = 1;
        } else {
            data[offset++] = 0;
        }
        if (this.lightOn) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
    }

    public static int getSize() {
        return 3;
    }

    /**
     * Restores the same defaults that load starts from: vibration on, sound and light off.
     */
    public final void reset() {
        this.vibrateOn = true;
        this.soundOn = false;
        this.lightOn = false;
    }
}
