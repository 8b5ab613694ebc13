/**
 * One game mode's two routes, filled by ResourceReader.readTrack from block 271 + mode: data holds
 * 7-byte records {prevA, prevB, loop, A, B, C, D}, loop 1 first; A, B are a tile column and row.
 */
public final class Track {
    /**
     * Holds the 7-byte records back to back, so record 2, for example, starts at byte 14.
     */
    public byte[] data;
    public byte firstTag;
    public byte secondTag;
    public byte thirdTag;
    public byte fourthTag;
    public int total;
    public int offset;
}
