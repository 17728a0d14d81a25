/*
 * Keeps MIDI songs fully in memory, read from resources, and plays one at a time through one
 * static MMAPI Player. play ignores calls while that player is in state 400, Player.STARTED, so a
 * new song starts only after the last has ended or been stopped. stop closes the player only in
 * that state. The loading constructor must run before play, which reads songs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    public static ByteArrayInputStream currentStream;
    public static byte[][] songs;
    public static String[] songNames;
    public static Player player;
    public static int playCount;

    static {
        currentStream = null;
        player = null;
        playCount = 0;
    }

    public MusicPlayer() {
        songNames = null;
        songs = null;
    }

    /**
     * Reads names[i] into a buffer of exactly sizes[i] bytes, so sizes needs at least as many
     * entries as names.
     */
    public MusicPlayer(String[] names, int[] sizes) throws Exception {
        songNames = names;
        songs = new byte[songNames.length][];
        for (byte byte0 = 0; byte0 < songs.length; byte0++) {
            songs[byte0] = readResource(songNames[byte0], sizes[byte0]);
        }
    }

    public static final void play(int song_i) {

        // Counts every call, including the ones ignored below.
        playCount++;

        if (player != null) {
            if (player.getState() == 400) {
                return;
            }
        }

        // Out-of-range indexes are ignored.
        if (song_i < 0 || song_i >= songs.length) {
            return;
        }
        try {

            if (player != null) {

                if (player.getState() == 400) {
                    try {
                        player.stop();
                    } catch (Exception exception1) {
                    }
                }
                player.close();
                player = null;
            }

            // A fresh stream for each play, so every start reads the song from its first byte.
            currentStream = new ByteArrayInputStream(songs[song_i]);
            player = Manager.createPlayer(currentStream, "audio/midi");
            if (song_i == -1) {
                player.setLoopCount(-1);
            }
            player.start();
            currentStream = null;
        } catch (Exception exception) {
            exception.toString();
        }
    }

    public static final void stop() {

        if (null != player) {

            if (400 == player.getState()) {

                player.close();

                player = null;
            }
        }
    }

    public static boolean isPlaying() {
        if (null != player) {
            if (400 == player.getState()) {

                return true;
            } else {

                return false;
            }
        }

        return false;
    }

    /**
     * A resource shorter than size leaves the tail of the buffer zero; a longer one is cut at
     * size.
     */
    private byte[] readResource(String name, int size) throws Exception {
        byte data[] = new byte[size];
        InputStream stream = getClass().getResourceAsStream(name);
        try {
            // A read may return fewer bytes than asked, so it repeats until size or the end.
            int done = 0;
            int got;
            while (done < size && (got = stream.read(data, done, size - done)) > 0) {
                done += got;
            }
        } finally {
            stream.close();
        }
        return data;
    }
}
