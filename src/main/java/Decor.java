/*
 * Draws decorative effects from a shared sine table: rays that fade from white toward black with
 * age, a minutes-and-seconds clock built from sprite frames, a sprite revealed through a centered
 * clip band, six particles on sine-driven paths, and up to four sprites shifted by a camera
 * offset. sinTable must be assigned before drawRays or drawParticles run. The layout table,
 * reshuffled by initLayout, controls the spacing and angles of the rays. The blink and blinkCount
 * fields keep the clock's flashing going from one drawClock call to the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Decor {

    /**
     * Row i steers pass i of drawRays: column 0 is how far the angle index steps back, and column
     * 1 divides size * scale to give the next radius. initLayout changes only column 0, so column
     * 1 keeps its nonzero divisors.
     */
    public int[][] layout = new int[][]{
        {1, 1},
        {4, 2},
        {6, 2},
        {20, 4},
        {20, 4},
        {20, 4},
        {6, 6},
        {6, 6},
        {6, 6},
        {6, 6}
    };

    /**
     * Signed entries read at indexes 0 to 255. A radius shifted left by 7, multiplied by an entry
     * and shifted right by 14 works out to radius * entry / 128, so an entry of 127 gives almost
     * the full radius.
     */
    public byte[] sinTable;
    /**
     * Shared by both clock modes, so a horizontal and a vertical clock drawn in the same frame
     * both advance one flashing sequence.
     */
    public boolean blink;
    public byte blinkCount;

    public Decor() {
    }

    /**
     * Rows 0 to 2 are reset to fixed steps, and rows 3 to 9 get random amounts added to bases of
     * 18, 17, 16 and 4, so each call changes the angular spread of later rays.
     */
    public final void initLayout() {
        layout[0][0] = 1;
        layout[1][0] = 4;
        layout[2][0] = 6;
        layout[3][0] = GameClient.randomInt(4) + 18;
        layout[4][0] = GameClient.randomInt(5) + 17;
        layout[5][0] = GameClient.randomInt(6) + 16;
        layout[6][0] = GameClient.randomInt(4) + 4;
        layout[7][0] = GameClient.randomInt(6) + 4;
        layout[8][0] = GameClient.randomInt(8) + 4;
        layout[9][0] = GameClient.randomInt(10) + 4;
    }

    /**
     * fade is age held between 2 and 17, and the grey level is 255 - (fade - 2) * 16. Age 0 or 1
     * draws white (255), age 5 draws 207, and age 17 or more draws 15.
     */
    public final void drawRays(Graphics graphics, int x, int y, int size, int scale, int angleOffset, int age) {
        int fade = age < 2 ? 2 : age;
        if(fade > 17) fade = 17;
        graphics.setColor(255 - (fade - 2) * 16, 255 - (fade - 2) * 16, 255 - (fade - 2) * 16);
        int innerRadius = size * scale;
        int rayLength = size * scale / 4;
        // Radii carry the 7-bit left shift so they match the >> 14 in the lookups below.
        int innerFixed = innerRadius << 7;
        // + binds tighter than <<, so this is (innerRadius + rayLength) << 7.
        int outerFixed = innerRadius + rayLength << 7;
        int angleIndex = angleOffset;
        // fixed-point lookup: index + 191 gives the cosine
        for (int i = 0; i < 9; i++) {
            // Each pass draws one ray and its mirror through (x, y). The sine index is not masked,
            // so angleOffset must stay within 0 to 255.
            int x1 = x + (outerFixed * sinTable[angleIndex + 191 & 0xff] >> 14);
            int y1 = y + (outerFixed * sinTable[angleIndex] >> 14);
            int x2 = x + (innerFixed * sinTable[angleIndex + 191 & 0xff] >> 14);
            int y2 = y + (innerFixed * sinTable[angleIndex] >> 14);
            graphics.drawLine(x1, y1, x2, y2);
            x1 = x - (outerFixed * sinTable[angleIndex + 191 & 0xff] >> 14);
            y1 = y - (outerFixed * sinTable[angleIndex] >> 14);
            x2 = x - (innerFixed * sinTable[angleIndex + 191 & 0xff] >> 14);
            y2 = y - (innerFixed * sinTable[angleIndex] >> 14);
            graphics.drawLine(x1, y1, x2, y2);
            // This sets the ray for the next pass. With size 8, scale 2 and fade 2, row {1, 1}
            // gives innerRadius 16 and rayLength 16 / 2 = 8, while row {20, 4} gives 4 and 2.
            innerRadius = size * scale / layout[i][1];
            rayLength = size * scale / (fade * layout[i][1]);
            innerFixed = innerRadius << 7;
            outerFixed = innerRadius + rayLength << 7;
            // Stepping below zero wraps by adding 255, which keeps the index within 0 to 254.
            angleIndex = angleIndex - layout[i][0] < 0 ? 255 + angleIndex - layout[i][0] : angleIndex - layout[i][0];
        }

    }

    public final void drawClock(Graphics graphics, int x, int y, int time, Sprite sprite, int mode) {
        // cell is the sprite width plus 1 for a horizontal clock and the height plus 1 for a vertical
        // one; any other mode draws nothing.
        int cell = mode == 0 ? sprite.getWidth() + 1 : mode == 1 ? sprite.getHeight() + 1 : 0;
        int frameOffset = 0;
        if (mode == 0) {
            int minutes = time / 60;
            int seconds = time % 60;
            int penX = x;
            if (seconds == 0) {
                // Adding 12 selects the alternate frame set. frameOffset is read before the toggle, so the
                // first call at zero seconds draws normal frames; toggling stops after 8 calls and
                // resets once seconds move on.
                frameOffset = blink ? 12 : 0;
                blink = (blinkCount++ < 8 ? !blink : false);
            }
            else {
                blink = false;
                blinkCount = 0;
            }

            // minutes is used directly as one frame index. Time 75 draws frames 1, 10, 1, 5 and
            // 11, and with the alternate set it draws 13, 10, 13, 17 and 11.
            sprite.setFrame(minutes + frameOffset);
            sprite.setPosition(penX, y);
            sprite.paint(graphics);
            // Steps are 4/5 of cell except before the units digit: width 9 gives cell 10 and steps 8, 8,
            // 10, 8.
            penX += 4 * cell / 5;
            sprite.setFrame(10);
            sprite.setPosition(penX, y);
            sprite.paint(graphics);
            penX += 4 * cell / 5;
            sprite.setFrame(seconds / 10 + frameOffset);
            sprite.setPosition(penX, y);
            sprite.paint(graphics);
            penX += cell;
            sprite.setFrame(seconds % 10 + frameOffset);
            sprite.setPosition(penX, y);
            sprite.paint(graphics);
            penX += 4 * cell / 5;
            sprite.setFrame(11);
            sprite.setPosition(penX, y);
            sprite.paint(graphics);
        }

        // Uses the same frames, steps and blink rules as mode 0, stacked downward from y.
        if (mode == 1) {
            int minutes = time / 60;
            int seconds = time % 60;
            int penY = y;
            if (seconds == 0) {
                frameOffset = blink ? 12 : 0;
                blink = (blinkCount++ < 8 ? !blink : false);
            }
            else {
                blink = false;
                blinkCount = 0;
            }
            sprite.setFrame(minutes + frameOffset);
            sprite.setPosition(x, penY);
            sprite.paint(graphics);
            penY += 4 * cell / 5;
            sprite.setFrame(10);
            sprite.setPosition(x, penY);
            sprite.paint(graphics);
            penY += 4 * cell / 5;
            sprite.setFrame(seconds / 10 + frameOffset);
            sprite.setPosition(x, penY);
            sprite.paint(graphics);
            penY += cell;
            sprite.setFrame(seconds % 10 + frameOffset);
            sprite.setPosition(x, penY);
            sprite.paint(graphics);
            penY += 4 * cell / 5;
            sprite.setFrame(11);
            sprite.setPosition(x, penY);
            sprite.paint(graphics);
        }
    }

    /**
     * value sets the share of the sprite shown, as a band centered in it that is value / 6 of its
     * size. With height 24 and value 3, the band starts 12 - 6 = 6 pixels down and is 12 high.
     * Value 6 shows the whole sprite.
     */
    public final void drawClipped(Graphics graphics, int x, int y, int value, Sprite sprite, int mode) {
        if (mode == 0) {
            int height = sprite.getHeight();
            int width = sprite.getWidth();
            int clipTop = height / 2 - height * value / 12;
            int clipHeight = height * value / 6;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeightTotal = graphics.getClipHeight();
            // setClip replaces the current clip instead of narrowing it, so the band can reach
            // outside the caller's clip.
            graphics.setClip(x, y + clipTop, width, clipHeight);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            // Puts back the clip saved above so later drawing is not held to the band.
            graphics.setClip(clipX, clipY, clipWidth, clipHeightTotal);
        }

        if (mode == 1) {
            int height = sprite.getHeight();
            int width = sprite.getWidth();
            int clipLeft = width / 2 - width * value / 12;
            int clipWidthActual = width * value / 6;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeightTotal = graphics.getClipHeight();
            graphics.setClip(x + clipLeft, y, clipWidthActual, height);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            graphics.setClip(clipX, clipY, clipWidth, clipHeightTotal);
        }
    }

    /**
     * Resets both phases of all six particles to 0 and gives each one signed x and y radii that
     * point it a different way. Columns 4 and 5, which drawParticles adds to the phases, are left
     * as they are, so each row needs at least six entries.
     */
    public final void initParticles(byte[][] particles) {
        particles[0][0] = 0;
        particles[0][1] = 0;
        particles[0][2] = (byte) (13 + GameClient.randomInt(6));
        particles[0][3] = (byte) (3 + GameClient.randomInt(2));
        particles[1][0] = 0;
        particles[1][1] = 0;
        particles[1][2] = (byte) (7 + GameClient.randomInt(6));
        particles[1][3] = (byte) (10 + GameClient.randomInt(6));
        particles[2][0] = 0;
        particles[2][1] = 0;
        particles[2][2] = (byte) (7 + GameClient.randomInt(6));
        particles[2][3] = (byte) (-(10 + GameClient.randomInt(6)));
        particles[3][0] = 0;
        particles[3][1] = 0;
        particles[3][2] = (byte) (-(13 + GameClient.randomInt(6)));
        particles[3][3] = (byte) (-(2 + GameClient.randomInt(1)));
        particles[4][0] = 0;
        particles[4][1] = 0;
        particles[4][2] = (byte) (-(7 + GameClient.randomInt(6)));
        particles[4][3] = (byte) (10 + GameClient.randomInt(6));
        particles[5][0] = 0;
        particles[5][1] = 0;
        particles[5][2] = (byte) (-(7 + GameClient.randomInt(6)));
        particles[5][3] = (byte) (-(10 + GameClient.randomInt(6)));
    }

    /**
     * A particle sits at its radius times the table value at its phase. For radius 16 and entry
     * 127, (16 << 7) * 127 >> 14 = 15 pixels.
     */
    public final void drawParticles(Graphics graphics, int x, int y, byte[][] particles, Sprite sprite, int mode) {
        if (mode == 1) {
            sprite.setFrame(0);
            for (int i = 0; i < 6; i++) {
                sprite.setPosition(x + (((int) particles[i][2] << 7) * sinTable[particles[i][0] & 0xff] >> 14),
                        y + (((int) particles[i][3] << 7) * sinTable[particles[i][1] & 0xff] >> 14));
                sprite.paint(graphics);
                // Phases are bytes, so they wrap when they overflow, and & 0xff above turns
                // negative phases into indexes 128 to 255.
                particles[i][0] = (byte) (particles[i][0] + particles[i][4]);
                particles[i][1] = (byte) (particles[i][1] + particles[i][5]);
            }

        }
    }

    /**
     * Reads only the first four rows. x is shifted left by cameraX and y is used as it is.
     */
    public final void drawSprites(Graphics graphics, int[][] positions, Sprite sprite, int cameraX, int mode) {
        if (mode == 1) {
            sprite.setFrame(1);
            for (int i = 0; i < 4; i++) {
                // A third column of 127 marks a row to skip.
                if (positions[i][2] == 127) {
                    continue;
                }
                sprite.setPosition(positions[i][0] - cameraX, positions[i][1]);
                sprite.paint(graphics);
            }
        }
    }

}
