import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameClient {
    public byte[][] grid = new byte[15][29];
    public int tick = 0;
    public int cursorY = 0;
    public int fieldY = 0;
    public boolean dirty = false;
    public static BitmapFont font;
    public static BitmapFont altFont;
    public static TextInputPanel panel;
    public static byte difficultyIndex;
    public static byte speedIndex;
    public static byte codec;
    public static byte levelIndex;
    public static int[] difficultyValues;
    public static byte[] cellFlags;
    public static Calendar calendar;
    public static long timestamp;
    public static String[] names;
    public static int[] scores;
    public static int levelCount;
    public static int mapWidth;
    public static int cycleCount;
    public static boolean hasSave;
    public static boolean hasEntries;
    public static String locale;
    public static int selectedIndex;
    public static boolean hasProgress;
    private static Player player;
    public static Vector[] screens;
    public static int errorState;
    private static long period;
    public static boolean flashing = false;
    public static Vector[] menuItems = new Vector[11];
    public static int currentMenu = 0;
    public static Vector infoLines = null;
    public static int contentHeight;
    public static int scrollOffset;
    public static int frameCounter = 0;
    public static int pendingAction = 0;
    public static int pageIndex = 0;
    public static int barSteps = 10;
    public static int barX = 5;
    public static Image barImage;
    public static Sprite animSprite;
    public static Sprite optionSprite;
    public static Sprite arrowSprite2;
    public static Sprite cursorSprite;
    public static byte animOffset;
    /**
     * Frames for the centre credits sprite, stepped by animPhase 0..3.
     */
    public static byte[] animFrames = new byte[]{40, 43, 44, 43};
    /**
     * Two frames per outer credits sprite, chosen by animStep 0/1.
     */
    public static byte[][] animFrameTable = new byte[][]{{0, 1}, {8, 9}, {20, 21}, {26, 27}};
    public static long animTime = 0L;
    public static byte animStep = 0;
    public static byte animPhase = 0;
    public static int pageStart = 0;
    public static int pageSize = 0;
    public static Sprite cellSprite;
    public static Sprite arrowSprite;
    public static byte cursorSlot = 0;
    public static byte difficulty = 0;
    public static byte direction = 0;
    public static long focusKind = -1L;
    /**
     * Fixed element ids 101 to 117. They are compared with == after every range check, so they
     * must not fall inside any button range.
     */
    public static byte paintBackground = 101;
    public static byte paintWhiteScreen = 102;
    public static byte paintWhiteImage = 103;
    public static byte paintCredits = 104;
    public static byte paintTitle = 105;
    public static byte paintText = 106;
    public static byte paintScores = 107;
    public static byte paintGrid = 108;
    public static byte paintList = 109;
    public static byte paintItemInfo = 110;
    public static byte paintHelp = 111;
    public static byte paintMainMenu = 112;
    public static byte paintBlack = 113;
    public static byte paintLeftArrow = 114;
    public static byte paintRightArrow = 115;
    public static byte paintMenuList = 116;
    public static byte paintBlackImage = 117;
    public static boolean hasBackground = false;
    public static int resultCode;
    public static String lastName = null;
    public static String displayName = null;
    public static final int[] spriteIds;
    public static final int letterCount;
    public static final int[] difficultyIcons;
    public static final int[] speedIcons;
    public static final int[] colorIcons;
    public static final int[] levelIcons;
    public static final short[][] positions;
    public static int activeFlag;
    public static int arrowState;
    public static Backdrop backdrop;
    public static final int prevButtonBase;
    public static final int nextButtonBase;
    public static final int mainButtonBase;
    public static final int setupButtonBase;
    public static final int choiceButtonBase;
    public static final int optionButtonBase;
    public static final int labelButtonBase;
    public static final int backButtonBase;
    public static final int listButtonBase;
    public static final int iconBase;
    public static final int cellButtonBase;
    public static final int dialogButtonBase;
    public static final int quickOptionButtonBase;
    public static final int helpButtonBase;
    public static Vector currentScreen;

    /**
     * Draws element id n into the box nX, nY, nW, nH. Each block tests its own id or range and
     * none return early, so an id that falls in several ranges is drawn by each of them in this
     * order. Most button kinds come in pairs of ranges: the first passes true to drawButton, and
     * the second, starting right after it, passes false. For option-style buttons, only the true
     * range reacts to arrowState and records focusKind.
     */
    public static final void paintElement(Graphics g, int n, int nX, int nY, int nW, int nH) {
        // On screens[13] with activeFlag 3, nothing is drawn at all.
        if (currentScreen == screens[13] && activeFlag == 3) {
            return;
        }
        // base - 1 < n < base + 3 means ids base to base + 2 inclusive. The same pattern is used
        // by all range checks below.
        if (n > dialogButtonBase - 1 && n < dialogButtonBase + 3) {
            switch (n - dialogButtonBase) {
                case 0: {
                    drawButton(g, 0, nX, nY, nW, nH, true, 177, false);
                    break;
                }
                case 1: {
                    drawButton(g, 0, nX, nY, nW, nH, true, 228, false);
                    break;
                }
                case 2: {
                    drawButton(g, 0, nX, nY, nW, nH, true, 230, false);
                }
            }
        }
        if (n > dialogButtonBase + 3 - 1 && n < dialogButtonBase + 6) {
            switch (n - dialogButtonBase - 3) {
                case 0: {
                    drawButton(g, 0, nX, nY, nW, nH, false, 177, false);
                    break;
                }
                case 1: {
                    drawButton(g, 0, nX, nY, nW, nH, false, 228, false);
                    break;
                }
                case 2: {
                    drawButton(g, 0, nX, nY, nW, nH, false, 230, false);
                }
            }
        }
        if (n == paintMenuList) {
            // The player is stopped every time this list is painted.
            GameClient.stopPlayer();
            if (GameClient.hasObject(109)) {
                g.drawImage(GameClient.loadImage(109), 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            int itemCount = menuItems[currentMenu].size();
            boolean afterSeparator = false;
            for (int i = 0; i < itemCount; ++i) {
                if (menuItems[currentMenu].elementAt(i).toString().startsWith("#separator#")) {
                    afterSeparator = true;
                    continue;
                }
                // Entries after a "#separator#" move up one row because the separator takes no
                // row. For [A, #separator#, B], A is at y 60 and B at 72. Only one row is taken
                // back, so each further separator still leaves a gap.
                if (afterSeparator) {
                    altFont.drawText(g, menuItems[currentMenu].elementAt(i).toString(), 120, 60 + (i - 1) * 12, 1);
                    continue;
                }
                font.drawText(g, menuItems[currentMenu].elementAt(i).toString(), 120, 60 + i * 12, 1);
            }
        }
        if (n > prevButtonBase - 1 && n < prevButtonBase + 1) {
            // On screens[3] the prev button gets -1 as the last argument instead of 20.
            if (currentScreen == screens[3]) {
                GameClient.drawButton(g, n - prevButtonBase, nX, nY, nW, nH, true, 174, GameClient.canSelect(n - prevButtonBase), -1);
            } else {
                GameClient.drawButton(g, n - prevButtonBase, nX, nY, nW, nH, true, 174, GameClient.canSelect(n - prevButtonBase), 20);
            }
        }
        if (n > prevButtonBase && n < prevButtonBase + 2) {
            if (currentScreen == screens[3]) {
                GameClient.drawButton(g, n - prevButtonBase - 1, nX, nY, nW, nH, false, 174, GameClient.canSelect(n - prevButtonBase - 1), -1);
            } else {
                GameClient.drawButton(g, n - prevButtonBase - 1, nX, nY, nW, nH, false, 174, GameClient.canSelect(n - prevButtonBase - 1), 20);
            }
        }
        if (n > nextButtonBase - 1 && n < nextButtonBase + 1) {
            GameClient.drawButton(g, n - nextButtonBase, nX, nY, nW, nH, true, 175, GameClient.canSelect(n - nextButtonBase), 20);
        }
        if (n > nextButtonBase && n < nextButtonBase + 2) {
            GameClient.drawButton(g, n - nextButtonBase - 1, nX, nY, nW, nH, false, 175, GameClient.canSelect(n - nextButtonBase - 1), 20);
        }
        if (n > mainButtonBase - 1 && n < mainButtonBase + 8) {
            // Without progress, main entry 3 is drawn with label 177 as a non-selectable button.
            if (!GameClient.hasProgress && n - mainButtonBase == 3) {
                GameClient.drawButton(g, 0, nX, nY, nW, nH, true, 177, false);
            } else {
                GameClient.drawButton(g, n - mainButtonBase, nX, nY, nW, nH, true, 136, GameClient.canSelect(n - mainButtonBase));
            }
        }
        if (n > mainButtonBase + 8 - 1 && n < mainButtonBase + 16) {
            if (!GameClient.hasProgress && n - mainButtonBase - 8 == 3) {
                GameClient.drawButton(g, 0, nX, nY, nW, nH, false, 177, false);
            } else {
                GameClient.drawButton(g, n - mainButtonBase - 8, nX, nY, nW, nH, false, 136, GameClient.canSelect(n - mainButtonBase - 8));
            }
        }
        if (n > labelButtonBase - 1 && n < labelButtonBase + letterCount) {
            GameClient.drawButton(g, 0, nX, nY, nW, nH, true, spriteIds[n - labelButtonBase], false);
        }
        // letterCount << 1 is 2 * letterCount, so the false range follows the true range directly.
        if (n > labelButtonBase + letterCount - 1 && n < labelButtonBase + (letterCount << 1)) {
            GameClient.drawButton(g, 0, nX, nY, nW, nH, false, spriteIds[n - labelButtonBase - letterCount], false);
        }
        if (n > choiceButtonBase - 1 && n < choiceButtonBase + 6) {
            GameClient.drawButton(g, n - choiceButtonBase, nX, nY, nW, nH, true, 145, false);
        }
        if (n > choiceButtonBase + 6 - 1 && n < choiceButtonBase + 12) {
            GameClient.drawButton(g, n - choiceButtonBase - 6, nX, nY, nW, nH, false, 145, false);
        }
        // Only the true variant draws the menuItems[6] text, starting at y 74, before the button
        // itself.
        if (n > listButtonBase - 1 && n < listButtonBase + 2) {
            int lineY = 74;
            for (int i = 0; i < menuItems[6].size(); ++i) {
                GameClient.font.drawText(g, menuItems[6].elementAt(i).toString(), 120, lineY, 1);
                lineY += font.lineHeight;
            }
            GameClient.drawButton(g, n - listButtonBase, nX, nY, nW, nH, true, 211, false);
        }
        if (n > listButtonBase + 2 - 1 && n < listButtonBase + 4) {
            GameClient.drawButton(g, n - listButtonBase - 2, nX, nY, nW, nH, false, 211, false);
        }
        if (n > cellButtonBase - 1 && n < cellButtonBase + 8) {
            GameClient.drawButton(g, n - cellButtonBase, nX, nY, nW, nH, true, 178, false);
        }
        if (n > cellButtonBase + 8 - 1 && n < cellButtonBase + 16) {
            GameClient.drawButton(g, n - cellButtonBase - 8, nX, nY, nW, nH, false, 178, false);
        }
        if (n > backButtonBase - 1 && n < backButtonBase + 6) {
            GameClient.drawButton(g, n - backButtonBase, nX, nY, nW, nH, true, 160, false);
        }
        if (n > backButtonBase + 6 - 1 && n < backButtonBase + 12) {
            GameClient.drawButton(g, n - backButtonBase - 6, nX, nY, nW, nH, false, 160, false);
        }
        // Hidden on screens[16] unless hasEntries is set.
        if (n == paintLeftArrow && (currentScreen != screens[16] || hasEntries)) {
            if (arrowState == -6) {
                // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, so the icons hang from y
                // 315 at the screen edges.
                g.drawImage(GameClient.loadImage(iconBase + 3), 0, 315, 36);
            } else {
                g.drawImage(GameClient.loadImage(iconBase), 0, 315, 36);
            }
        }
        // Hidden on screens[0] until selectedIndex is set.
        if (n == paintRightArrow && (currentScreen != screens[0] || selectedIndex != -1)) {
            if (arrowState == -7) {
                g.drawImage(GameClient.loadImage(iconBase + 4), 240, 315, 40);
            } else {
                g.drawImage(GameClient.loadImage(iconBase + 1), 240, 315, 40);
            }
        }
        if (n == paintBlack) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (n == paintWhiteScreen) {
            flashing = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
            if (GameClient.hasObject(49)) {
                // Shift binds looser than -, so this is (240 - width) / 2, which centres the
                // image. For example, a 200 px wide image lands at x = 20.
                g.drawImage(GameClient.loadImage(49), 240 - GameClient.loadImage(49).getWidth() >> 1, 320 - GameClient.loadImage(49).getHeight() >> 1, 0);
            }
        }
        if (n == paintBlackImage) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (GameClient.hasObject(50)) {
                g.drawImage(GameClient.loadImage(50), 240 - GameClient.loadImage(50).getWidth() >> 1, 320 - GameClient.loadImage(50).getHeight() >> 1, 0);
            }
        }
        if (n == paintWhiteImage) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
            if (GameClient.hasObject(51)) {
                g.drawImage(GameClient.loadImage(51), 0, 0, 0);
            }
        }
        if (n > helpButtonBase - 1 && n < helpButtonBase + 2) {
            GameClient.drawButton(g, n - helpButtonBase, nX, nY, nW, nH, true, 211, false);
        }
        if (n > helpButtonBase + 2 - 1 && n < helpButtonBase + 4) {
            GameClient.drawButton(g, n - helpButtonBase - 2, nX, nY, nW, nH, false, 211, false);
        }
        if (n == paintMainMenu) {
            if (backdrop.image != null) {
                g.drawImage(backdrop.image, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            int lineY = 50;
            for (int i = 0; i < menuItems[currentMenu].size(); ++i) {
                GameClient.font.drawText(g, menuItems[currentMenu].elementAt(i).toString(), 120, lineY, 1);
                lineY += font.lineHeight;
            }
            if (arrowState == -6) {
                g.drawImage(GameClient.loadImage(iconBase), 0, 315, 36);
            } else {
                g.drawImage(GameClient.loadImage(iconBase + 3), 0, 315, 36);
            }
        }
        if (n == paintHelp) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            int lineY = 15;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Text is clipped to the viewport y 15..289. The caller's clip is restored afterwards
            // so later elements are not cut.
            g.setClip(0, 15, 240, 275);
            for (int i = 0; i < infoLines.size(); ++i) {
                // "#image:<n>" lines embed picture n instead of text
                if (infoLines.elementAt(i).toString().startsWith("#image:")) {
                    // "#image:" is 7 characters, and the number after it is 1-based. "#image:1"
                    // maps to image resource 88. A non-numeric suffix makes parseInt throw.
                    int imageIndex = Integer.parseInt(infoLines.elementAt(i).toString().substring(7)) - 1;
                    if (lineY + GameClient.loadImage(imageIndex + 88).getHeight() - scrollOffset > 0 && lineY - 15 - scrollOffset < 275) {
                        g.drawImage(GameClient.loadImage(imageIndex + 88), 3, lineY - scrollOffset, 0);
                    }
                    lineY += GameClient.loadImage(imageIndex + 88).getHeight();
                    continue;
                }
                // lineY starts at 15, so lineY - 15 is the content offset. A line is drawn only if
                // part of it falls inside the 275 px viewport.
                if (lineY + 14 - scrollOffset > 0 && lineY - 15 - scrollOffset < 275) {
                    font.drawText(g, infoLines.elementAt(i).toString(), 3, lineY - scrollOffset, 0);
                }
                lineY += 14;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // 255 as an RGB int is pure blue. Blue, white, blue bands of two lines each frame the
            // viewport top and bottom.
            g.setColor(255);
            g.drawLine(0, 5, 240, 5);
            g.drawLine(0, 6, 240, 6);
            g.setColor(0xFFFFFF);
            g.drawLine(0, 7, 240, 7);
            g.drawLine(0, 8, 240, 8);
            g.setColor(255);
            g.drawLine(0, 9, 240, 9);
            g.drawLine(0, 10, 240, 10);
            g.setColor(255);
            g.drawLine(0, 290, 240, 290);
            g.drawLine(0, 291, 240, 291);
            g.setColor(0xFFFFFF);
            g.drawLine(0, 292, 240, 292);
            g.drawLine(0, 293, 240, 293);
            g.setColor(255);
            g.drawLine(0, 294, 240, 294);
            g.drawLine(0, 295, 240, 295);
            // Vertically centres the two stacked cursor frames (up and down) in the icon bar. For
            // example, a 40 px icon and 12 px frames give (40 - 24) / 2 = 8.
            int arrowOffset = GameClient.loadImage(iconBase).getHeight() - (cursorSprite.getHeight() << 1) >> 1;
            if (scrollOffset > 0) {
                if (arrowState == -1) {
                    cursorSprite.setFrame(0);
                } else {
                    cursorSprite.setFrame(1);
                }
                cursorSprite.setPosition(240 - cursorSprite.getWidth() >> 1, 320 - GameClient.loadImage(iconBase).getHeight() + arrowOffset);
                cursorSprite.paint(g);
            }
            // The down arrow disappears only once scrollOffset reaches contentHeight - 275.
            // contentHeight must be the full text height for that to happen.
            if (scrollOffset < contentHeight - 275) {
                if (arrowState == -6) {
                    cursorSprite.setFrame(2);
                } else {
                    cursorSprite.setFrame(3);
                }
                cursorSprite.setPosition(240 - cursorSprite.getWidth() >> 1, 320 - GameClient.loadImage(iconBase).getHeight() + arrowOffset + cursorSprite.getHeight());
                cursorSprite.paint(g);
            }
        }
        if (n > optionButtonBase - 1 && n < optionButtonBase + 6) {
            int option = n - optionButtonBase;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    // difficultyIndex, speedIndex, codec and levelIndex must stay inside their
                    // icon arrays, or painting throws.
                    labelId = difficultyIcons[GameClient.difficultyIndex];
                    hasArrows = true;
                    // Painting the true variant records which option kind it shows. The last one
                    // painted wins: 0 is difficulty, 1 speed, 2 codec, 3 and 4 plain labels, 5
                    // level.
                    focusKind = 0L;
                    break;
                }
                case 1: {
                    labelId = speedIcons[GameClient.speedIndex];
                    hasArrows = true;
                    focusKind = 1L;
                    break;
                }
                case 2: {
                    labelId = colorIcons[GameClient.codec];
                    hasArrows = true;
                    focusKind = 2L;
                    break;
                }
                case 3: {
                    labelId = 170;
                    focusKind = 3L;
                    break;
                }
                case 4: {
                    labelId = 171;
                    focusKind = 4L;
                    break;
                }
                case 5: {
                    labelId = levelIcons[GameClient.levelIndex];
                    hasArrows = true;
                    focusKind = 5L;
                }
            }
            GameClient.drawButton(g, 0, nX, nY, nW, nH, true, labelId, false, -1);
            if (hasArrows) {
                // (nH - arrow height) / 2 centres the arrows vertically in the button. The left
                // arrow uses frame 1 when arrowState is -2, otherwise 3. The right arrow uses
                // frame 0 when arrowState is -5, otherwise 2.
                int arrowY = nH - arrowSprite2.getHeight() >> 1;
                if (arrowState == -2) {
                    arrowSprite2.setFrame(1);
                } else {
                    arrowSprite2.setFrame(3);
                }
                arrowSprite2.setPosition(nX, nY + arrowY);
                arrowSprite2.paint(g);
                if (arrowState == -5) {
                    arrowSprite2.setFrame(0);
                } else {
                    arrowSprite2.setFrame(2);
                }
                arrowSprite2.setPosition(nX + nW - arrowSprite2.getWidth(), nY + arrowY);
                arrowSprite2.paint(g);
            }
        }
        if (n > optionButtonBase + 6 - 1 && n < optionButtonBase + 12) {
            int option = n - optionButtonBase - 6;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = difficultyIcons[GameClient.difficultyIndex];
                    hasArrows = true;
                    break;
                }
                case 1: {
                    labelId = speedIcons[GameClient.speedIndex];
                    hasArrows = true;
                    break;
                }
                case 2: {
                    labelId = colorIcons[GameClient.codec];
                    hasArrows = true;
                    break;
                }
                case 3: {
                    labelId = 170;
                    break;
                }
                case 4: {
                    labelId = 171;
                    break;
                }
                case 5: {
                    labelId = levelIcons[GameClient.levelIndex];
                    hasArrows = true;
                }
            }
            GameClient.drawButton(g, 0, nX, nY, nW, nH, false, labelId, false, -1);
            if (hasArrows) {
                int arrowY = nH - arrowSprite2.getHeight() >> 1;
                // The false variant always uses the unpressed frames 3 and 2.
                arrowSprite2.setFrame(3);
                arrowSprite2.setPosition(nX, nY + arrowY);
                arrowSprite2.paint(g);
                arrowSprite2.setFrame(2);
                arrowSprite2.setPosition(nX + nW - arrowSprite2.getWidth(), nY + arrowY);
                arrowSprite2.paint(g);
            }
        }
        if (n > quickOptionButtonBase - 1 && n < quickOptionButtonBase + 3) {
            int lineY = 74;
            for (int i = 0; i < menuItems[8].size(); ++i) {
                GameClient.font.drawText(g, menuItems[8].elementAt(i).toString(), 120, lineY, 1);
                lineY += font.lineHeight;
            }
            int option = n - quickOptionButtonBase;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = difficultyIcons[GameClient.difficultyIndex];
                    hasArrows = true;
                    focusKind = 0L;
                    break;
                }
                case 1: {
                    labelId = speedIcons[GameClient.speedIndex];
                    hasArrows = true;
                    focusKind = 1L;
                    break;
                }
                case 2: {
                    labelId = 135;
                    // The third quick option has no arrows and records focusKind 4, the same kind
                    // as the plain label option 4.
                    focusKind = 4L;
                    break;
                }
            }
            GameClient.drawButton(g, 0, nX, nY, nW, nH, true, labelId, false, -1);
            if (hasArrows) {
                int arrowY = nH - arrowSprite2.getHeight() >> 1;
                if (arrowState == -2) {
                    arrowSprite2.setFrame(1);
                } else {
                    arrowSprite2.setFrame(3);
                }
                arrowSprite2.setPosition(nX, nY + arrowY);
                arrowSprite2.paint(g);
                if (arrowState == -5) {
                    arrowSprite2.setFrame(0);
                } else {
                    arrowSprite2.setFrame(2);
                }
                arrowSprite2.setPosition(nX + nW - arrowSprite2.getWidth(), nY + arrowY);
                arrowSprite2.paint(g);
            }
        }
        // Ids quickOptionButtonBase + 3 to + 5, the false variant of the three quick options.
        if (n > quickOptionButtonBase + 2 && n < quickOptionButtonBase + 6) {
            int option = n - quickOptionButtonBase - 3;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = difficultyIcons[GameClient.difficultyIndex];
                    hasArrows = true;
                    break;
                }
                case 1: {
                    labelId = speedIcons[GameClient.speedIndex];
                    hasArrows = true;
                    break;
                }
                case 2: {
                    labelId = 135;
                }
            }
            GameClient.drawButton(g, 0, nX, nY, nW, nH, false, labelId, false, -1);
            if (hasArrows) {
                int arrowY = nH - arrowSprite2.getHeight() >> 1;
                arrowSprite2.setFrame(3);
                arrowSprite2.setPosition(nX, nY + arrowY);
                arrowSprite2.paint(g);
                arrowSprite2.setFrame(2);
                arrowSprite2.setPosition(nX + nW - arrowSprite2.getWidth(), nY + arrowY);
                arrowSprite2.paint(g);
            }
        }
        if (n == paintItemInfo) {
            GameClient.font.drawText(g, GameClient.getString(direction + 145), 120, 75, 1);
            // direction selects both the caption string 145 + direction and the difficultyValues
            // entry, so it must be valid for both.
            GameClient.drawSpriteNumber(120 + 3 * optionSprite.getWidth() + 3, 110, GameClient.difficultyValues[direction], 8, optionSprite, 2, false);
        }
        if (n == paintList) {
            int itemCount = menuItems[currentMenu].size();
            // Centres the list on y 160 in 14 px rows. With 5 items, topY is 160 - 2*14 = 132. Odd
            // counts put the extra row below centre.
            int topY = 160 - (itemCount >> 1) * 14;
            for (int i = 0; i < itemCount; ++i) {
                GameClient.font.drawText(g, menuItems[currentMenu].elementAt(i).toString(), 30, topY + i * 14, 0);
            }
        }
        if (n == paintGrid) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameClient.font.drawText(g, GameClient.getString(227), 120, 8, 1);
            int cellX = 40;
            int cellY = 40;
            int column = 1;
            if (cellSprite != null && arrowSprite != null) {
                // 12 cells in 4 columns and 3 rows on a 40 px pitch from (40,40). Cell i sits at
                // (40 + 40*(i%4), 40 + 40*(i/4)), so i = 5 lands at (80,80). cellFlags needs at
                // least 12 entries.
                for (int i = 0; i < 12; ++i) {
                    if (cellFlags[i] != 0) {
                        cellSprite.setFrame(i);
                        cellSprite.setPosition(cellX + 6, cellY + 7);
                        cellSprite.paint(g);
                    } else {
                        arrowSprite.setFrame(2);
                        arrowSprite.setPosition(cellX, cellY);
                        arrowSprite.paint(g);
                    }
                    // The outline is drawn over every cell, filled or empty: frame 0 marks
                    // cursorSlot and frame 1 marks the rest.
                    if (cursorSlot == i) {
                        arrowSprite.setFrame(0);
                    } else {
                        arrowSprite.setFrame(1);
                    }
                    arrowSprite.setPosition(cellX, cellY);
                    arrowSprite.paint(g);
                    cellX += 40;
                    if (column == 4) {
                        column = 1;
                        cellX = 40;
                        cellY += 40;
                        continue;
                    }
                    ++column;
                }
            }
            // The cursor caption string is 215 + cursorSlot. It is drawn even when the grid
            // sprites are missing.
            GameClient.font.drawText(g, GameClient.getString(215 + cursorSlot), 120, 220, 1);
        }
        if (n == paintScores) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // The title string is chosen by difficulty, starting at string 186.
            GameClient.font.drawText(g, GameClient.getString(186 + difficulty), 120, 8, 1);
            if (hasEntries && resultCode != 400 && cycleCount > 0) {
                // Eight rows fit above y = 161. When levelCount is over 50, one row is given up
                // for the separator line and the "50+" row drawn below.
                pageSize = 8;
                if (levelCount > 50) {
                    --pageSize;
                }
                int first = pageStart;
                // The last index is min(pageStart + pageSize, cycleCount). names and scores must
                // hold at least cycleCount entries.
                int last = pageStart + pageSize < cycleCount ? pageStart + pageSize : cycleCount;
                int row = 0;
                for (int i = first; i < last; ++i) {
                    // The entry whose index equals levelCount is drawn in altFont.
                    if (i == levelCount) {
                        altFont.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 12, 63 + 14 * row, 4);
                        altFont.drawTextLimited(g, names[i], 35, 63 + 14 * row, 4, 115);
                        String scoreText = new StringBuffer().append("").append(scores[i]).toString();
                        if (scores[i] > 1000) {
                            // Puts a space before the last three digits, for example 12345 becomes
                            // "12 345". Exactly 1000 is not grouped because the test is strict.
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
                        }
                        if (scores[i] > 1000000) {
                            // This runs on the already spaced string, so the last 7 characters are
                            // "ddd ddd". For example 1234567 becomes "1 234 567". Exactly 1000000
                            // gets only the first space.
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
                        }
                        altFont.drawText(g, scoreText, 228, 63 + 14 * row, 8);
                    } else {
                        GameClient.font.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 12, 63 + 14 * row, 4);
                        GameClient.font.drawTextLimited(g, names[i], 35, 63 + 14 * row, 4, 115);
                        String scoreText = new StringBuffer().append("").append(scores[i]).toString();
                        if (scores[i] > 1000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
                        }
                        if (scores[i] > 1000000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
                        }
                        GameClient.font.drawText(g, scoreText, 228, 63 + 14 * row, 8);
                    }
                    ++row;
                }
                // Below the separator at y 161, a "50+" row shows lastName and mapWidth in
                // altFont.
                if (levelCount > 50) {
                    g.setColor(0xFFFFFF);
                    g.drawLine(15, 161, 225, 161);
                    altFont.drawText(g, "50+", 12, 163, 4);
                    altFont.drawTextLimited(g, lastName, 45, 163, 4, 115);
                    altFont.drawText(g, new StringBuffer().append("").append(mapWidth).toString(), 228, 163, 8);
                }
                int arrowY = GameClient.loadImage(iconBase).getHeight() - arrowSprite2.getHeight() >> 1;
                // Page arrows sit either side of x 120. The left one appears when earlier rows
                // exist, the right one when rows remain past this page.
                if (pageStart > 0) {
                    if (arrowState == -2) {
                        arrowSprite2.setFrame(1);
                    } else {
                        arrowSprite2.setFrame(3);
                    }
                    arrowSprite2.setPosition(120 - arrowSprite2.getWidth(), 320 - GameClient.loadImage(iconBase).getHeight() + arrowY);
                    arrowSprite2.paint(g);
                }
                if (pageStart + pageSize < cycleCount) {
                    if (arrowState == -5) {
                        arrowSprite2.setFrame(0);
                    } else {
                        arrowSprite2.setFrame(2);
                    }
                    arrowSprite2.setPosition(120, 320 - GameClient.loadImage(iconBase).getHeight() + arrowY);
                    arrowSprite2.paint(g);
                }
            } else {
                // No rows to list. This picks a message menu and switches to screens[5] from
                // inside painting.
                boolean shown = false;
                if (hasSave) {
                    if (cycleCount < 1 && hasEntries && resultCode != 402) {
                        shown = true;
                        currentMenu = 9;
                        GameClient.showScreen(screens[5], 4);
                    } else if (resultCode == 402 && hasEntries) {
                        shown = true;
                        currentMenu = 8;
                        GameClient.showScreen(screens[5], 4);
                    }
                }
                // && binds tighter than ||, so resultCode 400 alone selects menu 1 even when menu
                // 8 or 9 was just chosen above. The other conditions only apply while nothing was
                // shown yet.
                if (resultCode == 400 || cycleCount < 1 && hasEntries && !shown) {
                    currentMenu = 1;
                    GameClient.showScreen(screens[5], 4);
                } else if (errorState == 1 && hasEntries && !shown) {
                    currentMenu = 2;
                    GameClient.showScreen(screens[5], 4);
                }
                // menuItems[3] is drawn centred whichever menu was chosen above.
                int itemCount = menuItems[3].size();
                int topY = 160 - (itemCount >> 1) * 14;
                for (int i = 0; i < itemCount; ++i) {
                    GameClient.font.drawText(g, menuItems[3].elementAt(i).toString(), 30, topY + i * 14, 0);
                }
            }
        }
        if (n == paintTitle) {
            if (backdrop.image != null) {
                g.drawImage(backdrop.image, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            if (arrowState == -6) {
                g.drawImage(GameClient.loadImage(iconBase + 3), 0, 315, 36);
            } else {
                g.drawImage(GameClient.loadImage(iconBase), 0, 315, 36);
            }
            GameClient.font.drawText(g, GameClient.getString(153), 120, 60, 1);
        }
        if (n == paintText) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameClient.font.drawText(g, GameClient.getString(178), 120, 8, 1);
            // The name and its caption are shown only for a non-null, non-empty displayName. The
            // text panel is drawn in both cases.
            if (displayName != null && !displayName.equals(new String(""))) {
                GameClient.font.drawText(g, GameClient.getString(193), 120, 40, 1);
                GameClient.font.drawText(g, displayName, 120, 60, 1);
                GameClient.font.drawText(g, GameClient.getString(194), 120, 84, 1);
                panel.draw(g);
            } else {
                GameClient.font.drawText(g, GameClient.getString(194), 120, 84, 1);
                panel.draw(g);
            }
        }
        if (n == paintBackground) {
            if (!hasBackground) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            // Image 46 is centred at the top on every screen except screens[5].
            if (currentScreen != screens[5] && GameClient.hasObject(46)) {
                g.drawImage(GameClient.loadImage(46), 240 - GameClient.loadImage(46).getWidth() >> 1, 0, 0);
            }
        }
        if (n == paintCredits) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (animSprite != null) {
                for (int i = 0; i < 4; ++i) {
                    animSprite.setFrame(animFrameTable[i][animStep] + animOffset);
                    // positions needs at least 5 rows: four for the outer sprites and one for the
                    // centre sprite.
                    animSprite.setPosition(positions[i][0], positions[i][1]);
                    animSprite.paint(g);
                }
                animSprite.setFrame(animFrames[animPhase]);
                animSprite.setPosition(positions[4][0], positions[4][1]);
                animSprite.paint(g);
                // Timing advances only while this element is repainted. animStep alternates 0/1
                // every 500 ms, and animPhase walks 0..3 through animFrames.
                if (System.currentTimeMillis() - animTime > 500L) {
                    animStep = animStep < 1 ? (byte)(animStep + 1) : 0;
                    animPhase = animPhase < 3 ? (byte)(animPhase + 1) : 0;
                    animTime = System.currentTimeMillis();
                }
                // Every 2 s animOffset toggles between 0 and 2. It is added to the animFrameTable
                // frames of the four outer sprites.
                if (System.currentTimeMillis() - period > 2000L) {
                    animOffset = animOffset == 2 ? (byte)0 : 2;
                    period = System.currentTimeMillis();
                }
            }
            GameClient.font.drawText(g, new StringBuffer().append(GameClient.getString(213)).append(GameClient.getString(214)).append(GameClient.getString(214)).append(GameClient.getString(214)).toString(), 220, 300, 8);
            if (GameClient.hasObject(46)) {
                g.drawImage(GameClient.loadImage(46), 240 - GameClient.loadImage(46).getWidth() >> 1, 0, 0);
            }
            // While flashing is set, the bar end is always 240 - barX. Painting paintWhiteScreen
            // clears flashing.
            int barEnd = codec != 0 && !flashing ? 320 - barX : 240 - barX;
            // progress bar length in 10-bit fixed point
            int filledEnd = barX + ((barEnd - barX << 10) / barSteps) * pageIndex >> 10;
            // Tiles step by twice the image width, leaving a one-image gap between tiles. A
            // zero-width barImage would never leave this loop.
            for (int i = barX; i < filledEnd; i += barImage.getWidth() << 1) {
                g.drawImage(barImage, i, 290, 0);
            }
            ++frameCounter;
            // Equality means the pending action starts once, on the fifth credits paint. Later
            // paints only keep counting.
            if (frameCounter == 5) {
                GameClient.startThread(pendingAction);
            }
        }
        if (n > setupButtonBase - 1 && n < setupButtonBase + 7) {
            int option = n - setupButtonBase;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = 154;
                    // focusKind -1 is recorded for setup entries that have no arrows.
                    focusKind = -1L;
                    break;
                }
                case 1: {
                    labelId = 155;
                    focusKind = -1L;
                    break;
                }
                case 2: {
                    labelId = difficultyIcons[GameClient.difficultyIndex];
                    hasArrows = true;
                    focusKind = 0L;
                    break;
                }
                case 3: {
                    labelId = speedIcons[GameClient.speedIndex];
                    hasArrows = true;
                    focusKind = 1L;
                    break;
                }
                case 4: {
                    labelId = levelIcons[GameClient.levelIndex];
                    hasArrows = true;
                    focusKind = 5L;
                    break;
                }
                case 5: {
                    labelId = 156;
                    focusKind = -1L;
                    break;
                }
                case 6: {
                    labelId = 159;
                    focusKind = -1L;
                }
            }
            GameClient.drawButton(g, 0, nX, nY, nW, nH, true, labelId, false, -1);
            if (hasArrows) {
                int arrowY = nH - arrowSprite2.getHeight() >> 1;
                if (arrowState == -2) {
                    arrowSprite2.setFrame(1);
                } else {
                    arrowSprite2.setFrame(3);
                }
                arrowSprite2.setPosition(nX, nY + arrowY);
                arrowSprite2.paint(g);
                if (arrowState == -5) {
                    arrowSprite2.setFrame(0);
                } else {
                    arrowSprite2.setFrame(2);
                }
                arrowSprite2.setPosition(nX + nW - arrowSprite2.getWidth(), nY + arrowY);
                arrowSprite2.paint(g);
            }
        }
        // Ids setupButtonBase + 7 to + 13, the false variant of the seven setup entries.
        if (n > setupButtonBase + 6 && n < setupButtonBase + 14) {
            int option = n - setupButtonBase - 7;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = 154;
                    break;
                }
                case 1: {
                    labelId = 155;
                    break;
                }
                case 2: {
                    labelId = difficultyIcons[GameClient.difficultyIndex];
                    hasArrows = true;
                    break;
                }
                case 3: {
                    labelId = speedIcons[GameClient.speedIndex];
                    hasArrows = true;
                    break;
                }
                case 4: {
                    labelId = levelIcons[GameClient.levelIndex];
                    hasArrows = true;
                    break;
                }
                case 5: {
                    labelId = 156;
                    break;
                }
                case 6: {
                    labelId = 159;
                }
            }
            GameClient.drawButton(g, 0, nX, nY, nW, nH, false, labelId, false, -1);
            if (hasArrows) {
                int arrowY = nH - arrowSprite2.getHeight() >> 1;
                arrowSprite2.setFrame(3);
                arrowSprite2.setPosition(nX, nY + arrowY);
                arrowSprite2.paint(g);
                arrowSprite2.setFrame(2);
                arrowSprite2.setPosition(nX + nW - arrowSprite2.getWidth(), nY + arrowY);
                arrowSprite2.paint(g);
            }
        }
    }
}
