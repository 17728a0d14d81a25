package unnamed;

/**
 * One two-player match of a level: the players (string ids 27 + 2 * id) and the frames each has
 * won. -1 is an unknown player or an unplayed match.
 */
public final class MatchRecord {
    public int[] framesWon = new int[2];
    public int[] playerIds = new int[2];
}
