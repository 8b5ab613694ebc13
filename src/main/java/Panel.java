/*
 * Edits a short name with the keypad. A digit key appends the first letter of its group; pressed
 * again within a second, it replaces the last letter with the next one in the group. LEFT or key
 * -8 deletes the last letter. tapKey and tapTime hold the tap in progress, and draw clears tapKey
 * once the second has passed, which also moves the cursor to the next cell. The text never grows
 * beyond maxLength.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The name-entry field: a multi-tap editor over the keypad alphabet. A second press of the same
 * key within a second cycles the last letter; a pause or another key keeps it.
 */
public final class Panel {
    // Each digit ends its key's letters as on a phone keypad ("ABC2" on 2 ... "WXYZ9" on 9);
    // 1 stands alone and 0 also takes the trailing space.
    private static final String ALPHABET = "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ";
    private static final int HEIGHT = 18;

    private StringBuffer text = new StringBuffer();
    private int cellWidth;
    private int maxLength;
    private int color;
    private int x;
    private int y;
    private int tapKey = -1;
    private int tapIndex;
    private long tapTime;

    public Panel() {
    }

    // The hub calls (7, 10, 0xFFFFFF): 7-pixel character cells, 10 characters (fits the 115-pixel
    // name column of the score table), white frame and cursor.
    public void setColor(int cellWidth, int maxLength, int color) {
        this.cellWidth = cellWidth;
        this.maxLength = maxLength;
        this.color = color;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        // There are two pixels of margin on each side, so 7-pixel cells and 10 characters give a
        // field 74 pixels wide.
        return cellWidth * maxLength + 4;
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String s) {
        clear();
        // Text longer than maxLength is cut to fit.
        text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
    }

    public void clear() {
        text.setLength(0);
        tapKey = -1;
    }

    public void handleKey(int keyCode, int gameAction) {
        // Digits are tested first: the canvas also maps 2/4/6/8 to arrows.
        if (keyCode >= 48 && keyCode <= 57) {
            String group = group(keyCode - 48);
            // Pressing 2 three times within a second each gives "C"; a fourth press gives "2" and
            // a fifth goes back to "A".
            if (keyCode == tapKey && System.currentTimeMillis() - tapTime < 1000L) {
                tapIndex = (tapIndex + 1) % group.length();
                text.setCharAt(text.length() - 1, group.charAt(tapIndex));
            } else if (text.length() < maxLength) {
                tapIndex = 0;
                text.append(group.charAt(0));
            } else {
                // A full field drops the key, and setting tapKey to -1 stops the next press of
                // that key from editing the last letter.
                keyCode = -1;
            }
            tapKey = keyCode;
            tapTime = System.currentTimeMillis();
            return;
        }
        // Any other key ends the tap, so the next digit starts a new letter.
        tapKey = -1;
        if ((gameAction == Canvas.LEFT || keyCode == -8) && text.length() > 0) {
            text.setLength(text.length() - 1);
        }
    }

    private static String group(int digit) {
        // group(0) runs from after '9' to the end, giving "0 "; group(1) from the start through
        // '1', giving "1"; group(7) from after '6' through '7', giving "PQRS7".
        int end = digit == 0 ? ALPHABET.length() : ALPHABET.indexOf((char) ('0' + digit)) + 1;
        int start = digit == 1 ? 0 : ALPHABET.indexOf((char) ('0' + (digit == 0 ? 9 : digit - 1))) + 1;
        return ALPHABET.substring(start, end);
    }

    public void draw(Graphics g) {
        if (tapKey != -1 && System.currentTimeMillis() - tapTime >= 1000L) {
            tapKey = -1;
        }
        g.setColor(color);
        g.drawRect(x, y, getWidth() - 1, HEIGHT - 1);
        for (int i = 0; i < text.length(); ++i) {
            // Each character is centred in its cell, because anchor 1 means HCENTER for
            // BitmapFont.
            GameClient.font.drawText(g, String.valueOf(text.charAt(i)), x + 2 + i * cellWidth + (cellWidth >> 1), y + 2, 1);
        }
        // The cursor underlines the letter being tapped, or the next free cell.
        int cell = tapKey != -1 ? text.length() - 1 : text.length();
        // A full field with no tap in progress shows no cursor.
        if (cell < maxLength) {
            g.fillRect(x + 2 + cell * cellWidth, y + HEIGHT - 3, cellWidth - 1, 1);
        }
    }
}
