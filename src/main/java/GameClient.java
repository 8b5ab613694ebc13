import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds per-instance band state, but the off-screen buffer it draws into is static, so every
 * instance shares one buffer and the last initCanvas call decides its size.
 */
public final class GameClient {

    // --- Fields ---
    public byte[][] tiles = new byte[15][29];
    /**
     * Replaced by each initCanvas call and null until the first one; drawBands draws here, so
     * initCanvas must run before any drawing.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public int frameTick = 0;
    public int errorCount = 0;
    public short canvasHeight;
    public int cursorY = 0;
    public int viewHeight = 0;
    public int anchorX = 0;
    public int fieldX = 0;
    public int count = 0;
    public int maxScroll = 0;
    public int fieldY = 0;
    /**
     * Index into both rows of colors, so it must stay within 0-359.
     */
    public int angle = 100;
    public boolean flagMode = false;
    public int lastScroll = 0;
    public int bonusCount = 0;
    public int offset = 0;
    public int clickCount = 0;
    public int lastIndex = 0;
    public int focusIndex = 0;
    public int frameCount = 0;
    public int minFrames = 1;
    public int accelCount = 0;
    public boolean edgeActive = false;
    public boolean leftEdgeActive = false;
    public boolean autoLoop = false;
    public int leftEdgeX = 0;
    public int baseY = 464;
    /**
     * Two palettes of 360 entries indexed by hue degree: row 0 uses value 121 for the dark bands,
     * row 1 uses value 247 for the bright fill.
     */
    public int[][] colors = new int[2][360];
    public boolean failed = false;
    public int clipOffset = 0;

    // --- Static fields ---
    public static App app;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static Display display;
    public static Panel panel;
    public static String gameName;
    public static byte mainState;
    public static byte subState;
    public static byte codec;
    public static byte levelIndex;
    public static int[] timers;
    public static byte[] pending;
    public static byte[] buffer;
    public static boolean busy;
    public static Date startDate;
    public static Calendar calendar;
    public static long startTime;
    public static String[] labels;
    public static int[] scores;
    public static int levelCount;
    public static int mapWidth;
    public static int cycleCount;
    public static int levelIndex2;
    public static int pageIndex2;
    public static boolean musicFlag;
    public static boolean gameOver;
    public static boolean nameConfirmed;
    public static boolean hasSaveFile;
    public static boolean hasEntries;
    public static int entryCount;
    public static String langPackName;
    public static String locale;
    public static int selectedIndex;
    public static String trialHtmlName;
    public static String trialTimeText;
    public static String trialTimeKey;
    public static String hiscoreKey;
    public static int timeLimit;
    public static boolean trialActive;
    public static boolean expired;
    public static boolean showHelp;
    public static String leaderboardKey;
    public static boolean hiscoreEnabled;
    public static String vendorKey;
    public static String vendor;
    public static String vendorInfo;
    public static boolean midiEnabled;
    public static boolean sfxEnabled;
    public static int volume;
    private static Player player;
    private static VolumeControl volumeControl;
    public static int currentTrack;
    public static boolean paused;
    private static Player[] players;
    private static InputStream[] streams;
    public static boolean loopFlag;
    public static Vector[] menuLists;
    private static long startMillis;
    public static int menuCountStatic;
    private static long lastTickStatic;
    public static boolean listsLoaded = false;
    public static Vector[] lists = new Vector[11];
    public static int listIndex = 0;
    public static Vector currentList = null;
    public static int originX;
    public static int originY;
    public static int extentX;
    public static int extentY;
    public static boolean keyHeld = false;
    public static boolean keyRepeat = false;
    public static long keyTime = 0L;
    public static int scrollPos = 0;
    public static int scrollTarget = 0;
    public static int scrollSpeed = 0;
    public static int rowCount = 10;
    public static int columnCount = 5;
    public static Image backgroundImage;
    public static Sprite pacSprite;
    public static Sprite ghostSprite;
    public static Sprite fruitSprite;
    public static Sprite effectSprite;
    public static byte animFrame;
    public static byte[] animFrames = {40, 43, 44, 43};
    public static byte[][] framePairs = {{0, 1}, {8, 9}, {20, 21}, {26, 27}};
    public static long animTime = 0L;
    public static byte animStep = 0;
    public static byte animDir = 0;
    public static int spriteX = 0;
    public static int spriteY = 0;
    public static Sprite arrowSprite;
    public static Sprite cursorSprite;
    public static byte menuRow = 0;
    public static byte menuColumn = 0;
    public static byte menuPage = 0;
    public static long lastKeyTime = 0L;
    public static long pauseTime = -1L;
    public static byte eventId101 = 101;
    public static byte eventId102 = 102;
    public static byte eventId103 = 103;
    public static byte eventId104 = 104;
    public static byte eventId105 = 105;
    public static byte eventId106 = 106;
    public static byte eventId107 = 107;
    public static byte eventId108 = 108;
    public static byte eventId109 = 109;
    public static byte eventId110 = 110;
    public static byte eventId111 = 111;
    public static byte eventId112 = 112;
    public static byte eventId113 = 113;
    public static byte eventId114 = 114;
    public static byte eventId115 = 115;
    public static byte eventId116 = 116;
    public static byte eventId117 = 117;
    public static int pendingEvent = 0;
    public static boolean eventQueued = false;
    public static boolean eventHandled = false;
    public static boolean eventBlocked = false;
    public static boolean eventsEnabled = true;
    public static long eventTime = -1L;
    public static int listSize;
    public static Vector entries;
    public static int entryIndex;
    public static boolean refreshNeeded = false;
    public static boolean redrawNeeded = false;
    private static Object lock;
    private static String statusText;
    public static String messageText;
    private static boolean messageShown;
    private static String titleText;
    public static int messageIndex;
    public static boolean messageVisible;
    public static String firstLine = null;
    public static String secondLine = null;
    public static String thirdLine = null;
    public static String headerText;
    public static String footerText;
    public static String captionText;
    public static final SharedData sharedData = new SharedData();
    private static final int headerMagic;
    private static final int headerVersion;
    private static int resourceCount;
    private static boolean resourcesLoaded;
    private static byte[] resourceData;
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static byte[] resourceFlags;
    private static byte[][] resourceBlocks;
    private static Object[] resourceCache;
    private static int[] resourceSizes;
    private static int resourceIndex;
    private static DataInputStream headerStream;
    private static byte[] headerBytes;
    private static byte[] nameValues;
    private static byte[][] chunkData;
    private static byte[][] chunkNames;
    private static int[] chunkOffsets;
    private static int[] chunkLengths;
    public static final String[] languages;
    public static final int[] langCodes;
    public static final int[] langOffsets;
    public static final int[] codeTable;
    public static final int letterCount;
    public static final int screenWidth;
    public static final int[] difficultyIcons;
    public static final int[] speedIcons;
    public static final int[] colorIcons;
    public static final int[] levelIcons;
    public static final int menuCount;
    public static final int subCountFinal;
    public static final int slotCountFinal;
    public static final byte[] blockTypes;
    public static final short[][] spriteBounds;
    public static byte prevKey;
    public static int stepSize;
    public static Worker worker;
    public static boolean workerRunning;
    public static int workerState;
    public static Thread thread;
    public static volatile int threadState;
    public static boolean running;
    public static boolean started;
    public static boolean stopped;
    public static int displayWidth;
    public static int displayHeight;
    public static int clipX;
    public static int clipY;
    public static boolean inputUp;
    public static boolean inputDown;
    public static boolean inputLeft;
    public static boolean inputRight;
    public static int keyCode;
    public static int keyState;
    public static boolean isActive;
    public static int nextSubState;
    public static int subTimer;
    public static Overlay overlay;
    public static boolean helpShown;
    public static byte currentLevel;
    public static String helpText;
    private static final byte[] pngSignature;
    public static int[] crcTable;
    public static final int alphabetLength;
    public static final int prevButtonBase;
    public static final int nextButtonBase;
    public static final int mainButtonBase;
    public static final int resumeMenuBase;
    public static final int gameTypeBase;
    public static final int optionMenuBase;
    public static final int langMenuBase;
    public static final int backButtonBase;
    public static final int listButtonBase;
    public static final int iconBase;
    public static final int cellButtonBase;
    public static final int leaderboardChoiceBase;
    public static final int soundSetupBase;
    public static final int helpButtonBase;
    public static int randomSeed;
    public static int[] crcTableAlt;
    public static int crcValue;
    private static final int[] nodeSizes;
    public static Vector visibleNodes;
    public static Vector hiddenNodes;
    public static int nodeCount;
    public static int[] nodeValues;
    public static Vector pathNodes;
    public static int pathIndex;
    public static boolean pathFound;
    public static boolean pathBlocked;
    public static boolean pathDone;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static int[] overlayPixels;
    public static int overlayWidth;
    public static int overlayHeight;
    public static byte soundId;
    public static byte musicId;
    public static Vector flaggedNodes;
    public static byte[] windowTable;

    // --- Initialization ---
    static {
        // Finals can only be assigned once, so the header values go into locals first and are
        // copied after the try, whatever path it takes.
        int magic;
        int version;
        // Read the resource header: two ints, then a length-prefixed byte table
        try {
            // When the resource is missing, getResourceAsStream returns null and the first readInt
            // throws; the catch below then sets magic and version to 0.
            headerStream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            magic = headerStream.readInt();
            version = headerStream.readInt();
            // The first unsigned byte gives the table length (0-255); nameValues is sized to
            // match.
            headerBytes = new byte[headerStream.readUnsignedByte()];
            nameValues = new byte[headerBytes.length];
            // Starts at -1 so the pre-increment reads exactly headerBytes.length bytes, indices 0
            // to length-1.
            for (int j = -1; ++j < headerBytes.length; ) {
                headerBytes[j] = (byte) headerStream.readUnsignedByte();
            }
        } catch (Exception e) {
            // On failure headerBytes may be null or only partly filled, so later readers cannot
            // rely on it.
            version = 0;
            magic = 0;
        }
        headerMagic = magic;
        headerVersion = version;
        // languages, langCodes and langOffsets are parallel arrays and must keep the same length
        // and order.
        languages = new String[]{"en", "fr", "it", "de", "es", "pt", "nl"};
        langCodes = new int[]{113, 115, 117, 114, 116, 118, 119};
        langOffsets = new int[]{57, 60, 63, 66, 69, 72, 75};
        codeTable = new int[]{2, 6};
        letterCount = langCodes.length;
        // With 7 entries: 130 - (7 >> 1) * 14 = 130 - 42 = 88.
        screenWidth = 130 - (letterCount >> 1) * 14;
        difficultyIcons = new int[]{132, 131};
        speedIcons = new int[]{134, 133};
        colorIcons = new int[]{167, 166};
        levelIcons = new int[]{169, 168};
        // These counts come from the lengths of the paired icon arrays (2 each), so they follow
        // any change to those arrays.
        menuCount = difficultyIcons.length;
        subCountFinal = speedIcons.length;
        slotCountFinal = levelIcons.length;
        blockTypes = new byte[]{7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3, 8, 1, 0, 0, 0, -1};
        spriteBounds = new short[][]{{188, 218}, {182, 186}, {110, 104}, {47, 248}, {94, 217}};
        prevKey = -1;
        stepSize = 1;
        isActive = false;
        nextSubState = 0;
        helpShown = false;
        currentLevel = 0;
        pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // CRC-32 lookup table (reflected polynomial 0xEDB88320)
        crcTable = new int[256];
        // Each entry is computed on its own, so counting down gives the same table as counting up.
        // -306674912 is 0xEDB88320 as a signed int.
        for (int k = 256; --k >= 0; ) {
            int b = k;
            for (int j2 = 8; --j2 >= 0; b = (b & 1) != 0 ? -306674912 ^ (b >>> 1) : b >>> 1) {
            }
            crcTable[k] = b;
        }
        // The minus one leaves the trailing space out of the count: 37 characters give 36.
        alphabetLength = "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".length() - 1;
        panel = new Panel();
        gameName = "PacmanCEJ2ME";
        mainState = 0;
        subState = 0;
        codec = 0;
        levelIndex = 0;
        timers = new int[6];
        pending = new byte[12];
        buffer = new byte[12];
        busy = false;
        labels = new String[50];
        scores = new int[50];
        levelCount = 0;
        mapWidth = 0;
        cycleCount = 0;
        levelIndex2 = 0;
        pageIndex2 = 0;
        musicFlag = false;
        gameOver = false;
        nameConfirmed = false;
        hasSaveFile = true;
        hasEntries = false;
        entryCount = 0;
        langPackName = "NAMCO-LANG-PACK";
        locale = "";
        selectedIndex = -1;
        trialHtmlName = "NAMCO-TRIAL-HTML";
        trialTimeText = "";
        trialTimeKey = "TRIAL_TIME_LIMIT";
        hiscoreKey = "NAMCO-HISCORE-HTML";
        timeLimit = 60000;
        trialActive = false;
        expired = false;
        showHelp = true;
        leaderboardKey = "NAMCO-LEADERBOARD";
        hiscoreEnabled = true;
        vendorKey = "NAMCO-VENDOR";
        vendor = "";
        midiEnabled = true;
        sfxEnabled = true;
        volume = 1;
        currentTrack = -1;
        paused = false;
        players = null;
        loopFlag = false;
        prevButtonBase = registerLabel(2, "menu back");
        nextButtonBase = registerLabel(2, "menu ok");
        mainButtonBase = registerLabel(20, "main menu");
        resumeMenuBase = registerLabel(14, "resume menu");
        registerLabel(10, "game type");
        gameTypeBase = registerLabel(20, "game type");
        optionMenuBase = registerLabel(12, "option menu");
        langMenuBase = registerLabel(14, "lang menu");
        backButtonBase = registerLabel(12, "help menu");
        listButtonBase = registerLabel(6, "quit menu");
        iconBase = registerLabel(6, "menu softkeys");
        cellButtonBase = registerLabel(20, "leaderboard");
        leaderboardChoiceBase = registerLabel(6, "leaderboard choice");
        registerLabel(12, "achivements");
        soundSetupBase = registerLabel(6, "snd setup");
        registerLabel(6, "snd setup");
        helpButtonBase = registerLabel(8, "quit game ask");
        registerLabel(8, "quit game header");
        registerLabel(8, "quit app header");
        // "PLTE" chunk tag
        byte[] paletteChunk = new byte[]{0x50, 0x4C, 0x54, 0x45};
        crcTableAlt = new int[256];
        int secs;
        // Reseeds from the clock until elapsedTime() returns a non-negative value; class
        // initialisation does not finish until it does.
        do {
            randomSeed = (int) System.currentTimeMillis();
            secs = elapsedTime();
        } while (secs < 0);
        // Same construction as crcTable, so both tables hold identical values.
        for (int k2 = 256; --k2 >= 0; ) {
            int b2 = k2;
            for (int j2 = 8; --j2 >= 0; b2 = (b2 & 1) != 0 ? -306674912 ^ (b2 >>> 1) : b2 >>> 1) {
            }
            crcTableAlt[k2] = b2;
        }
        crcValue = 0;
        nodeSizes = new int[]{6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};
        soundId = 127;
        musicId = 0;
        flaggedNodes = new Vector();
        windowTable = new byte[23];
    }

    // --- Public methods ---
    public final void setState(int state) {
        switch (state) {
            case 0:
                edgeActive = false;
                return;
            case 1:
                edgeActive = true;
                leftEdgeActive = true;
                leftEdgeX = anchorX;
                return;
            case 2:
                edgeActive = true;
                autoLoop = true;
                baseY = fieldX;
                return;
            case 3:
                leftEdgeActive = false;
                return;
            case 4:
                autoLoop = false;
                return;
        }
    }

    /**
     * setScroll and setState read these values, so set them first.
     */
    public final void setAnchor(int anchorX, int fieldX) {
        this.anchorX = anchorX;
        this.fieldX = fieldX;
    }

    // Converts hue (degrees), saturation and value (0-255) to a packed 0xRRGGBB colour
    public final int hsvToRgb(int hue, int saturation, int value) {
        int rgb = 0;
        // Zero saturation is grey: all three channels equal value.
        if (saturation == 0) {
            rgb = (value << 16) + (value << 8) + value;
        } else {
            int astro = (hue << 8) / 60;
            int dat = (astro >> 8) << 8;
            int fraction = astro - dat;
            int satFraction = (saturation << 8) * fraction >> 16;
            int satRemainder = (saturation << 8) * (256 - fraction) >> 16;
            int p = value * (255 - saturation) / 255;
            int q2 = value * (255 - satFraction) / 255;
            int t = value * (255 - satRemainder) / 255;
            // Only sectors 0-5 match. With nonzero saturation, a hue of 360 or more, or a negative
            // hue, falls through and returns 0.
            switch (dat >> 8) {
                case 0:
                    rgb = (value << 16) + (t << 8) + p;
                    break;
                case 1:
                    rgb = (q2 << 16) + (value << 8) + p;
                    break;
                case 2:
                    rgb = (p << 16) + (value << 8) + t;
                    break;
                case 3:
                    rgb = (p << 16) + (q2 << 8) + value;
                    break;
                case 4:
                    rgb = (t << 16) + (p << 8) + value;
                    break;
                case 5:
                    rgb = (value << 16) + (p << 8) + q2;
                    break;
            }
        }
        return rgb;
    }

    /**
     * Fills both palettes, then allocates the shared buffer with cursorY as its width and a fixed
     * height of 120. Image.createImage throws if cursorY is zero or negative.
     */
    public final void initCanvas(int cursorY, int viewHeight, int p4, int p5, int p6) {
        this.cursorY = cursorY;
        this.viewHeight = viewHeight;
        for (int i2 = 0; i2 < 360; i2++) {
            if (failed) {
                // When failed is set, hues 181-239 become hue 180 with saturation falling 4 per
                // degree (251 at 181, 19 at 239). Hues 240-299 become hue 300 with saturation
                // rising from 0 to 236, so that range fades through grey.
                if (i2 > 180 && i2 < 240) {
                    colors[0][i2] = hsvToRgb(180, 255 - ((i2 - 180) << 2), 121);
                    colors[1][i2] = hsvToRgb(180, 255 - ((i2 - 180) << 2), 247);
                } else if (i2 >= 240 && i2 < 300) {
                    colors[0][i2] = hsvToRgb(300, (i2 - 240) << 2, 121);
                    colors[1][i2] = hsvToRgb(300, (i2 - 240) << 2, 247);
                } else {
                    colors[0][i2] = hsvToRgb(i2, 255, 121);
                    colors[1][i2] = hsvToRgb(i2, 255, 247);
                }
            } else {
                colors[0][i2] = hsvToRgb(i2, 255, 121);
                colors[1][i2] = hsvToRgb(i2, 255, 247);
            }
        }
        this.canvasHeight = 120;
        bufferImage = Image.createImage(this.cursorY, this.canvasHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * dir true steps right by width from anchorX and keeps leftEdgeX at least count; false steps
     * left from fieldX and keeps baseY at least maxScroll.
     */
    public final void setScroll(boolean dir, int width, int max) {
        // Example: width 32, fieldX 70: 70 % 32 = 6, count = -26 - 120 = -146. Java's % keeps the
        // sign of the dividend, so a negative fieldX gives a different alignment.
        count = -(width - (fieldX % width)) - 120;
        // Rounds up to the next width step past max, measured from anchorX. Example: max 300,
        // anchorX 20, width 32: 280 % 32 = 24, so maxScroll = 300 + 32 - 24 = 308.
        maxScroll = max + width - ((max - anchorX) % width);
        if (dir) {
            leftEdgeX = leftEdgeX < count ? count : leftEdgeX;
            lastScroll = maxScroll;
            bonusCount = width;
            lastIndex = anchorX;
            focusIndex = anchorX;
            offset = lastIndex;
            clickCount = focusIndex;
            accelCount = 0;
            return;
        } else {
            baseY = baseY < maxScroll ? maxScroll : baseY;
            lastScroll = count;
            bonusCount = -width;
            lastIndex = fieldX;
            focusIndex = fieldX;
            offset = lastIndex;
            clickCount = focusIndex;
            accelCount = 0;
            return;
        }
    }

    public final void setFieldY(int value, int unused) {
        fieldY = value;
    }

    /**
     * Draws only when doDraw is set. With accelActive it fills with the bright colour for angle
     * and overlays the dark bands; otherwise it fills black. accel is the scroll shift subtracted
     * from band positions.
     */
    public final void drawBands(Graphics g, boolean accelActive, int accel, int rect, int visibleStart, int visibleEnd, int gateX, int applyX, boolean doDraw) {
        if (doDraw) {
            if (accelActive) {
                bufferGraphics.setColor(colors[1][angle]);
                bufferGraphics.fillRect(4, 0, 232, 320);
                if (leftEdgeActive) {
                    // A band is drawn only when its shifted edge lies strictly between
                    // visibleStart and visibleEnd; an edge exactly on either limit is skipped.
                    if (leftEdgeX - accel > visibleStart && leftEdgeX - accel < visibleEnd) {
                        bufferGraphics.setColor(colors[0][angle]);
                        bufferGraphics.fillRect((-accel) + applyX, 0, leftEdgeX, 320);
                    }
                    if (rect > visibleStart && rect < visibleEnd) {
                        bufferGraphics.setColor(colors[0][angle]);
                        bufferGraphics.fillRect(rect + applyX, 0, leftEdgeX, 320);
                    }
                }
                // The looping band spans from baseY to gateX, so its width is gateX - baseY.
                if (autoLoop) {
                    if (gateX - accel > visibleStart && gateX - accel < visibleEnd) {
                        bufferGraphics.setColor(colors[0][angle]);
                        bufferGraphics.fillRect(baseY + applyX - accel, 0, gateX - baseY, 320);
                    }
                    if (baseY - accel > visibleStart && baseY - accel < visibleEnd) {
                        bufferGraphics.setColor(colors[0][angle]);
                        bufferGraphics.fillRect(baseY - accel + applyX, 0, gateX - baseY, 320);
                    }
                }
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(4, 0, 232, 320);
            }
        }
    }

}
