/*
 * Keeps two static sets of switches, twenty main flags and five extra ones, plus a limit, and
 * packs the flags into a save buffer at one byte each. resetFlags allocates and seeds the arrays,
 * so it (or the constructor, which calls it) must run before loadFlags, saveFlags or setAllFlags
 * touch them.
 */
package unnamed;

public final class Flags
{
    public Flags() {
        Flags.resetFlags();
    }

    /**
     * Reads 25 bytes starting at index, the twenty main flags first; any nonzero byte becomes
     * true. The layout matches the one saveFlags writes.
     */
    public static void loadFlags(final byte[] array, int index) {
        for (int i = 0; i < 20; ++i) {
            Flags.flags[i] = (array[index] != 0);
            ++index;
        }
        for (int j = 0; j < 5; ++j) {
            Flags.extraFlags[j] = (array[index] != 0);
            ++index;
        }
    }

    public static void saveFlags(final byte[] array, int index) {
        for (int i = 0; i < 20; ++i) {
            if (Flags.flags[i]) {
                array[index] = 1;
            }
            else {
                array[index] = 0;
            }
            ++index;
        }
        for (int j = 0; j < 5; ++j) {
            if (Flags.extraFlags[j]) {
                array[index] = 1;
            }
            else {
                array[index] = 0;
            }
            ++index;
        }
    }

    public static int getLimit() {
        return Flags.limit;
    }

    /**
     * Replaces both arrays, turning on only flags 0 to 3 and extra flag 0, and sets limit to 25;
     * this is the only place limit is assigned.
     */
    public static void resetFlags() {
        Flags.flags = new boolean[20];
        Flags.extraFlags = new boolean[5];
        for (int i = 0; i < 20; ++i) {
            if (i < 4) {
                Flags.flags[i] = true;
            }
            else {
                Flags.flags[i] = false;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (j < 1) {
                Flags.extraFlags[j] = true;
            }
            else {
                Flags.extraFlags[j] = false;
            }
        }
        Flags.limit = 25;
    }

    public static void setAllFlags() {
        for (int i = 0; i < 20; ++i) {
            Flags.flags[i] = true;
        }
        for (int j = 0; j < 5; ++j) {
            Flags.extraFlags[j] = true;
        }
    }
    
    public static boolean[] flags;
    public static boolean[] extraFlags;
    private static int limit;
}
