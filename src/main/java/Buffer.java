/**
 * Two lists of (column, row) byte pairs, filled by ResourceReader.readBuffer from block 276 + i:
 * items are the bonus cells of a mode, extraItems its player start.
 */
public final class Buffer {
    /**
     * GameBoard reads only the arrays and their lengths, never count or extraCount.
     */
    public short count;
    public byte[] items;
    public int extraCount;
    public byte[] extraItems;
}
