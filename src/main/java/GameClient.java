import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameClient {

    // --- Fields ---
    public byte[][] tiles = new byte[15][29];
    /**
     * Static, so every instance shares the one off-screen image: each initCanvas call replaces it,
     * drawBackground and drawBands draw into it through bufferGraphics, and release nulls it for
     * all instances at once.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * Running source offsets while drawBackground copies tile rows into tiles: rowOffsetA steps 15
     * bytes per row through leftTiles and rowOffsetB 14 bytes per row through rightTiles, so both
     * source arrays hold 15 rows packed without gaps.
     */
    public int rowOffsetA = 0;
    public int rowOffsetB = 0;
    /**
     * Height of the shared buffer image; initCanvas sets it to 120 just before it creates the
     * image.
     */
    public short bufferHeight;
    public int bufferWidth = 0;
    public int viewHeight = 0;
    /**
     * Set by setAnchor together with fieldX. setScroll uses anchorX as the origin of a rightward
     * sweep and in the alignment of maxScroll, and setState case 1 copies it into minOffset.
     */
    public int anchorX = 0;
    public int fieldX = 0;
    /**
     * Target edge of a leftward sweep, computed by setScroll as one tile-aligned step left of
     * fieldX minus a further 120 columns, and copied into lastScroll.
     */
    public int count = 0;
    /**
     * Target edge of a rightward sweep, computed by setScroll so its distance from anchorX is a
     * whole number of steps; drawBackground compares offset with the copy in lastScroll for exact
     * equality, so the alignment matters.
     */
    public int maxScroll = 0;
    /**
     * Horizontal centre of the view in buffer pixels; drawBackground subtracts half of bufferWidth
     * from it to find the first tile column and the pixel shift of every tile row.
     */
    public int fieldY = 0;
    /**
     * Index into both rows of palette, so it must stay within 0-359.
     */
    public int angle = 100;
    /**
     * True while a colour sweep runs. drawBackground sets it once frameCount reaches minFrames and
     * clears it when offset arrives at lastScroll, restoring offset and clickCount from lastIndex
     * and focusIndex at the same time.
     */
    public boolean scrolling = false;
    /**
     * Value of offset at which the current sweep stops; setScroll sets it to maxScroll for a
     * rightward sweep and to count for a leftward one.
     */
    public int lastScroll = 0;
    /**
     * Signed per-frame step of the sweep, +width to the right and -width to the left. Its sign
     * also decides which edge drawBackground moves first and which band limit the wrapping logic
     * drags along.
     */
    public int bonusCount = 0;
    /**
     * offset and clickCount are the two edges of the swept band in buffer columns. During the
     * first 10 steps of a sweep only the leading edge moves, so the band widens by one step per
     * frame before it starts to travel.
     */
    public int offset = 0;
    public int clickCount = 0;
    /**
     * Edge values restored when a sweep finishes, captured by setScroll from anchorX for a
     * rightward sweep or fieldX for a leftward one.
     */
    public int lastIndex = 0;
    public int focusIndex = 0;
    /**
     * Compared with minFrames before each sweep step; drawBackground resets it to 0 when a sweep
     * ends, so a new sweep waits until it reaches minFrames again.
     */
    public int frameCount = 0;
    public int minFrames = 1;
    /**
     * Counts the first 10 steps of a sweep, during which only one edge moves; reset to 0 by
     * setScroll and again when a sweep ends.
     */
    public int accelCount = 0;
    /**
     * While set, a leftward sweep lowers minOffset and a rightward sweep raises baseY to follow
     * the moving edge. At the end of a sweep it is recomputed as leftEdgeActive or autoLoop.
     */
    public boolean wrapping = false;
    /**
     * Switch the two dark bands drawn by drawBands: the leftEdgeActive band uses minOffset as its
     * width, the autoLoop band spans baseY to gateX. Both are turned on and off through setState.
     */
    public boolean leftEdgeActive = false;
    public boolean autoLoop = false;
    public int minOffset = 0;
    /**
     * Start of the autoLoop band. setState case 2 seeds it from fieldX, setScroll raises it to at
     * least maxScroll for a leftward sweep, and a rightward sweep carries it along with clickCount
     * while wrapping is set.
     */
    public int baseY = 464;
    /**
     * Colours by hue degree 0 to 359: row 0 holds the darker band colours at value 121 and row 1
     * the bright background at value 247, both filled by initCanvas through hsvToRgb.
     */
    public int[][] palette = new int[2][360];
    /**
     * Read only by initCanvas, so it must be set before that call to change the hues 181 to 299.
     */
    public boolean altPalette = false;
    /**
     * Left margin that centres the swept area in the 240-pixel buffer, recomputed from size on
     * every scrolling frame.
     */
    public int clipOffset = 0;

    // --- Static fields ---
    public static App app;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static Display display;
    public static Panel panel;
    public static String gameName;
    /**
     * Index into soundIcons, so it must stay 0 or 1; 0 also mutes playSfx. The option screens step
     * it with LEFT and RIGHT in handleKey, wrapping at both ends.
     */
    public static byte soundFlag;
    public static byte vibrationFlag;
    public static byte colorIndex;
    public static byte levelIndex;
    /**
     * One best score per game mode 0 to 5, indexed by shownMode on the best-score screen and
     * written, read and sent in that order.
     */
    public static int[] bestScores;
    /**
     * Twelve unlock bytes, one per cell of the achievement grid; a non-zero byte draws the icon
     * instead of the empty frame. saveRecords persists them and sendResults sends them as one
     * 12-byte entry.
     */
    public static byte[] achievements;
    public static byte[] extraFlags;
    public static boolean busy;
    public static Date startDate;
    public static Calendar calendar;
    public static long startTime;
    /**
     * Filled row by row by fetchStats, which asks for 50 rows, matching the 50 slots; rankingCount
     * says how many rows are valid.
     */
    public static String[] rankingNames;
    public static int[] rankingScores;
    /**
     * Row index of the player's own entry. fetchStats starts it at 0xFFFFFFF, so when no row is
     * marked it stays above 50 and paintScores gives up one row for the separate 50+ line.
     */
    public static int ownRankIndex;
    public static int ownScore;
    public static int rankingCount;
    /**
     * Set together by the ranking items of menuLists[14]; item 2 is the case that sets statsLimit
     * to 1, every other item sets it to 0.
     */
    public static int statsFilter;
    public static int statsLimit;
    /**
     * Set to true by leaderboard choice 1 and to false by choice 2; paintScores reads it to decide
     * whether the empty-list messages 8 and 9 may be chosen.
     */
    public static boolean musicFlag;
    public static boolean renamePending;
    public static boolean nameConfirmed;
    /**
     * Starts true. The kind-2 message handler with listIndex 0 clears it, after which leaderboard
     * choices 1 and 2 call that handler directly instead of first showing menuLists[5].
     */
    public static boolean hasSaveFile;
    /**
     * Cleared by the kind-2 message handler before it starts app on a new thread. paintScores
     * lists rows only while it is set, and the left soft key on menuLists[16] is hidden while it
     * is clear.
     */
    public static boolean hasEntries;
    public static int entryCount;
    public static String langPackName;
    public static String locale;
    /**
     * Language choice, -1 until one is picked. While -1 the right soft key is hidden on
     * menuLists[0] and backing out of that screen does nothing; once set, initialize and buildMenu
     * apply it as state value 0.
     */
    public static int selectedIndex;
    public static String trialHtmlName;
    public static String trialTimeText;
    public static String trialTimeKey;
    public static String hiscoreKey;
    public static int timeLimit;
    /**
     * While set, game types 1 to 5 open menuLists[20] instead of starting, and main menu cell 6 is
     * visible.
     */
    public static boolean trialActive;
    public static boolean resumeFlag;
    public static boolean moreGamesEnabled;
    public static String leaderboardKey;
    public static boolean hiscoreEnabled;
    public static String vendorKey;
    public static String vendor;
    public static String vendorInfo;
    /**
     * playTrack plays the music ids 0, 21, 23 and 28 only while midiEnabled is set, and every
     * other id only while sfxEnabled is set.
     */
    public static boolean midiEnabled;
    public static boolean sfxEnabled;
    /**
     * Player volume factor: 0 makes playTrack return right after closing the old player, and 1
     * sets the VolumeControl level to 99.
     */
    public static int volume;
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Id of the last track playTrack accepted, or -1 after stopPlayer. A request for track 0 while
     * it is current is skipped, so looping music is not restarted.
     */
    public static int currentTrack;
    public static boolean paused;
    /**
     * One slot per track id 0 to 31. Whether the array exists is what marks initMusic as done;
     * playTrack keeps the player it creates in player, not in this array.
     */
    private static Player[] players;
    /**
     * In-memory track data, one stream per id. playTrack resets the stream before each use, so
     * every play starts from its first byte.
     */
    private static InputStream[] streams;
    public static boolean loopFlag;
    /**
     * The 23 screen trees, indexed by screen number. initialize fills 7, 8 and 22 and buildMenu
     * the rest; findSceneIndex maps the current screen back to its index.
     */
    public static Vector[] menuLists;
    /**
     * Start of the current splash wait in updateTimers; 0 means the wait has not started yet, and
     * it is set back to 0 when the wait ends.
     */
    private static long startMillis;
    /**
     * Set to 1 when a network call fails and to -1 before a new ranking request; paintScores shows
     * message list 2 while it is 1 and nothing else was shown.
     */
    public static int errorState;
    /**
     * Time of the last animFrame toggle on the loading screen, compared against 2000 ms.
     */
    private static long lastTickStatic;
    public static boolean listsLoaded = false;
    /**
     * Wrapped text lines shared by painting and the message screens, indexed by listIndex.
     * enterMenu fills slots as screens open, and several back handlers null them again to free the
     * text.
     */
    public static Vector[] lists = new Vector[11];
    public static int listIndex = 0;
    public static Vector currentList = null;
    /**
     * Total pixel height of the help page: 14 per text line plus the height of each embedded
     * image, summed by buildPage.
     */
    public static int contentHeight;
    /**
     * Help page scroll in pixels, moved 20 at a time by UP and DOWN on menuLists[11] and reset to
     * 0 by buildPage.
     */
    public static int scrollOffset;
    /**
     * Size figures set by enterMenu for the screen being entered; for list screens the height is
     * 14 pixels per visible cell.
     */
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Chooses where the quit dialog menuLists[6] returns, menuLists[13] when set and menuLists[2]
     * when clear; with it set, quit option 1 also calls board.finish. Main menu item 7 clears it
     * after opening the dialog.
     */
    public static boolean keyHeld = false;
    /**
     * Set once by updateTimers after more than 3 seconds have passed since idleSince.
     */
    public static boolean keyRepeat = false;
    public static long idleSince = 0L;
    /**
     * Counts paints of the loading screen since enterMenu reset it; on the fifth paint the worker
     * thread is started with pendingAction.
     */
    public static int creditsOffset = 0;
    /**
     * Value handed to startThread as workerState on the fifth loading-screen paint: 0 from the
     * splash timer, 1 from choosing a game type, 2 from the confirm dialog, startNewGame and
     * continueGame.
     */
    public static int pendingAction = 0;
    /**
     * Loading steps done out of barSteps. buildMenu, openDialog and closeDialog increase it, and
     * enterMenu resets it when the loading screen is entered.
     */
    public static int loadProgress = 0;
    public static int barSteps = 10;
    public static int barX = 5;
    public static Image barImage;
    public static Sprite animSprite;
    public static Sprite digitSprite;
    public static Sprite sideArrowSprite;
    public static Sprite scrollArrowSprite;
    /**
     * Added to the frame of each of the four outer loading sprites; toggles between 0 and 2 every
     * 2 seconds.
     */
    public static byte animFrame;
    /**
     * Frames for the centre credits sprite, stepped by animDir 0..3.
     */
    public static byte[] animFrames = {40, 43, 44, 43};
    /**
     * Two alternative frames per outer loading sprite; animStep picks the column.
     */
    public static byte[][] framePairs = {{0, 1}, {8, 9}, {20, 21}, {26, 27}};
    public static long animTime = 0L;
    public static byte animStep = 0;
    public static byte animDir = 0;
    public static int pageStart = 0;
    public static int pageSize = 0;
    public static Sprite iconSprite;
    public static Sprite cellFrameSprite;
    /**
     * Selected achievement cell 0 to 11, row * 4 + column; moved by the arrow keys and used for
     * the highlight frame and the description string 215 + cursorSlot.
     */
    public static byte cursorSlot = 0;
    /**
     * Offset added to string 186 for the ranking title, set by the menuLists[14] items from 0 to
     * 6.
     */
    public static byte rankingTitle = 0;
    /**
     * Game mode shown on the best-score screen, 0 to 5; it picks caption 145 + shownMode and
     * bestScores[shownMode].
     */
    public static byte shownMode = 0;
    /**
     * Time of the last automatic mode change on menuLists[18]; 0 makes updateTimers restart the
     * 3-second wait from its next call.
     */
    public static long lastTickMillis = 0L;
    /**
     * Kind of option in the selected row, recorded while painting. A cell shows its state-1 label,
     * the true variant that writes this field, while it is selected, so handleKey learns what LEFT
     * and RIGHT should change; enterMenu resets it to -1.
     */
    public static long focusKind = -1L;
    /**
     * Element ids 101 to 117 for addNode. drawNode passes them to paintElement, which tests each
     * of them with == rather than as a range.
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
    /**
     * Number of cells in the group being built. addCell adds it to a label id to find the
     * unselected label, so it must be set before the addCell calls of each group.
     */
    public static int cellCount = 0;
    /**
     * Set by every kind-0 event from menuLists[13], so the back actions of menuLists[3] and [10]
     * return there instead of to menuLists[2].
     */
    public static boolean eventQueued = false;
    /**
     * Set by enterMenu for screens 14, 15 and 17 and cleared by several exits from them.
     */
    public static boolean hasBackground = false;
    /**
     * A delayed command: while blinkEnabled is set, updateTimers waits 400 ms from delayStart,
     * then calls handleCommand with delayedCode, delayedArgs and delayedState. Meanwhile
     * drawCellAt flips blinkState on every paint of a selected cell.
     */
    public static boolean blinkEnabled = false;
    public static boolean blinkState = true;
    public static long delayStart = -1L;
    public static int delayedCode;
    public static Vector delayedArgs;
    public static int delayedState;
    /**
     * redrawNeeded picks the two-part text for menuLists[20] in enterMenu and is cleared there;
     * refreshNeeded is set or cleared by the kind-2 and kind-3 handlers of that screen.
     */
    public static boolean refreshNeeded = false;
    public static boolean redrawNeeded = false;
    /**
     * Root of the current request and reply tree, created by beginRequest and dropped by
     * endRequest. Nodes use the Object[4] layout described at createNode.
     */
    private static Object rootNode;
    private static String appId;
    public static String serverUrl;
    /**
     * True once a reply has been parsed into rootNode. searchChildren sends the request on the
     * first read while it is false, and endRequest sends it if no read happened.
     */
    private static boolean responseReceived;
    private static String requestType;
    /**
     * Result of the last exchange: the X-Status header of a 200 reply, or 400 for any other reply
     * or failure.
     */
    public static int statusCode;
    public static boolean configLoaded;
    /**
     * Sent as X-User-uid when not null. login sets it to the name given, register to the name the
     * server returns or null on failure.
     */
    public static String uid = null;
    public static String playerName = null;
    public static String displayName = null;
    /**
     * These three build the path loadResource reads, either basePath_language.extension or
     * basePath.extension.
     */
    public static String resourceLanguage;
    public static String basePath;
    public static String extension;
    /**
     * Receives main menu item 2 through show(0, null).
     */
    public static final Controller controller = new Controller();
    /**
     * Number of state-switchable resource blocks, the first int of /header; 0 if the header could
     * not be read.
     */
    private static final int blockCount;
    /**
     * Number of loadable pages across all resource files, the second int of /header. Page handles
     * start right after the block handles, at blockCount.
     */
    private static final int pageCount;
    /**
     * Extra cache slots after the pages, reserved by allocateSlot during static initialisation.
     * initResources sizes attributes, resourceCache and indexMap with it, so every allocateSlot
     * call must come before that.
     */
    private static int extraSize;
    private static boolean resourcesLoaded;
    /**
     * Request bits per slot. Bit 0 asks reloadAll to keep the raw bytes and bit 1 the decoded
     * object; bits 2 and 3 ask to release bytes or object unless the matching keep bit is also
     * set.
     */
    private static byte[] attributes;
    /**
     * Resource file names in page order; resourceOffsets holds the cumulative first page of each
     * file plus one entry for the end.
     */
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    /**
     * Decoder choice per block, looked up by storeEntry through ownerIndex.
     */
    private static byte[] entryTypes;
    /**
     * Raw page bytes by page slot, null until a page is loaded with keep-bytes requested.
     */
    private static byte[][] pageBytes;
    /**
     * Decoded images, strings or int arrays per slot, including the extra slots filled with
     * setObject.
     */
    private static Object[] resourceCache;
    /**
     * Maps a handle to its slot. Block handles are remapped by updateIndexMap to the page for the
     * current state values; page and extra handles map to the handle minus blockCount.
     */
    private static int[] indexMap;
    /**
     * Page index the open file stream is positioned at; loadUpTo reads forward from it and
     * closeInput resets it to 0.
     */
    private static int streamPos;
    /**
     * Opened on /header in the static initialiser and left positioned after the radix table so
     * initResources can continue reading from there; loadUpTo later reuses the field for resource
     * files.
     */
    private static DataInputStream headerStream;
    /**
     * How many values each state variable can take, read from /header. stateValues holds the
     * current value of each variable, all 0 at first.
     */
    private static byte[] radix;
    private static byte[] stateValues;
    /**
     * Per-block tables used by computeStart: shapes lists the state variables a block depends on,
     * and chunkData, when present, folds their combinations onto fewer pages.
     */
    private static byte[][] chunkData;
    private static byte[][] shapes;
    /**
     * blockStarts[i] is the first page handle of block i and blockStarts[i + 1] one past its last;
     * ownerIndex maps a page slot back to its block.
     */
    private static int[] blockStarts;
    private static int[] ownerIndex;
    /**
     * Codes searched in the locale string; index i also selects the language label langCodes[i]
     * and is the state value stored by setFlagByte(0, i).
     */
    public static final String[] languages;
    public static final int[] langCodes;
    public static final int[] langOffsets;
    /**
     * hasCode is true for 2 and 6, which makes those main menu cells draw in smallFont.
     */
    public static final int[] codeTable;
    public static final int letterCount;
    /**
     * With seven languages: 130 - 3 * 14 = 88, the first row y of the language list.
     */
    public static final int screenWidth;
    public static final int[] soundIcons;
    public static final int[] vibrationIcons;
    public static final int[] colorIcons;
    public static final int[] levelIcons;
    public static final int soundIconCount;
    public static final int vibrationIconCount;
    public static final int levelIconCount;
    public static final byte[] blockTypes;
    /**
     * Positions of the four outer loading sprites, then of the centre sprite at index 4.
     */
    public static final short[][] spriteBounds;
    public static byte selectedOption;
    public static int boardIndex;
    public static byte paletteOption;
    /**
     * Runnable started by startThread and used as its handshake monitor; the game-type handler
     * writes its settings into it before loading starts.
     */
    public static GameCanvas worker;
    public static boolean polling;
    public static int workerState;
    public static Thread thread;
    public static volatile int paintState;
    public static boolean repaintPending;
    public static boolean notifyNeeded;
    public static boolean stopped;
    public static int pendingKey;
    public static int nextKey;
    public static int pendingRelease;
    public static int nextRelease;
    public static boolean keyPending;
    public static boolean nextKeyPending;
    public static boolean releasePending;
    public static boolean nextReleasePending;
    public static int menuState;
    public static int keyState;
    public static boolean repeating;
    public static int nextSubState;
    /**
     * Tested here only for 3: endGame flags board to stop when the state is 3.
     */
    public static int gameState;
    public static GameBoard board;
    public static boolean boardSeen;
    public static byte currentLevel;
    public static String pendingUrl;
    // PNG signature and IHDR prefix (first 16 bytes), followed by the IEND chunk (12 bytes)
    private static final byte[] pngSignature;
    /**
     * Lookup table for crc32, used for the PNG chunk CRCs.
     */
    public static int[] crcTable;
    public static final int alphabetLength;
    /**
     * Each base packs its first slot handle in the low 16 bits and the slot count minus 1 from bit
     * 16 up. The setters mask handles with 0xFFFF, while paintElement compares ids against the
     * whole packed value.
     */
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
    /**
     * State of the generator in nextRandom, seeded from the clock in the static initialiser.
     */
    public static int randomSeed;
    public static int[] crcTableAlt;
    /**
     * Number of fade steps in a mode-1 transition. With its initial 0, a fade between two
     * different screens takes 2 frames and prepareBackground builds a one-row alpha table.
     */
    public static int fadeLength;
    /**
     * Entries 0 to 5 are the header lengths of node types 0 to 5 and entries 6 to 11 their initial
     * flags, read by createNodeVector. Type 2 cells start with flags 7: visible, selectable and
     * bit 4.
     */
    private static final int[] nodeSizes;
    /**
     * currentScreen is the screen being shown, nextScene the one enterScene requested and activate
     * will switch to.
     */
    public static Vector currentScreen;
    public static Vector nextScene;
    /**
     * 0 for list screens built with createList and 1 for root screens built with createRoot; it
     * selects paintNodes or paintWrappers and how handleKey treats keys.
     */
    public static int screenType;
    public static int[] screenHeader;
    public static Vector nodeList;
    /**
     * Id of the selected cell on a list screen, saved into the screen header when leaving and
     * restored by activate.
     */
    public static int currentId;
    public static boolean cursorVisible;
    /**
     * cursorSettled gates the FIRE key in handleKey; cursorVisible records whether the selected
     * node's bit 4 was set at the last cursor paint.
     */
    public static boolean cursorSettled;
    /**
     * True during the frames of a mode-0 transition; cells then draw their state-0 label and a
     * cursor node is not drawn.
     */
    public static boolean animating;
    /**
     * Snapshot of a whole 240 by 320 screen for the fade, created on first use.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] fadePixels;
    /**
     * Transition style for the next enterScene: 0 short switch, 1 fade through black, 2 and 4
     * immediate, 3 paints nothing.
     */
    public static int enterMode;
    /**
     * Frames left in the current transition; drawScene counts it down and uses -1 to mark that the
     * kind-5 callback already ran.
     */
    public static int frames;
    /**
     * At most windowSize visible cells are shown at once, starting at windowStart; initialize sets
     * windowSize to 127.
     */
    public static byte windowSize;
    public static byte windowStart;
    /**
     * Visible cells recorded by rebuildFlagList as {shown, id} pairs, so flagAll can make them
     * visible again before the screen is left.
     */
    public static Vector flaggedNodes;
    /**
     * Per-screen window start used by rebuildFlagList, indexed like menuLists.
     */
    public static byte[] scrollOffsets;

    // --- Initialization ---
    static {
        // The two header ints become blockCount and pageCount; both become 0 if /header cannot be
        // read, and initResources then builds empty tables.
        int magic;
        int version;
        // Read the resource header: two ints, then a length-prefixed byte table
        try {
            // getClass() on a String literal gives a Class to resolve the absolute /header path
            // against. The stream stays open in headerStream, and initResources continues reading
            // the block table from where this block stops.
            headerStream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            magic = headerStream.readInt();
            version = headerStream.readInt();
            // The first unsigned byte gives the table length (0-255); stateValues is sized to
            // match.
            radix = new byte[headerStream.readUnsignedByte()];
            stateValues = new byte[radix.length];
            // Starts at -1 so the pre-increment reads exactly radix.length bytes, indices 0
            // to length-1.
            for (int j = -1; ++j < radix.length; ) {
                radix[j] = (byte) headerStream.readUnsignedByte();
            }
        } catch (Exception e) {
            // On failure radix may be null or only partly filled, so later readers cannot
            // rely on it.
            version = 0;
            magic = 0;
        }
        blockCount = magic;
        pageCount = version;
        languages = new String[]{"en", "fr", "it", "de", "es", "pt", "nl"};
        langCodes = new int[]{113, 115, 117, 114, 116, 118, 119};
        langOffsets = new int[]{57, 60, 63, 66, 69, 72, 75};
        codeTable = new int[]{2, 6};
        letterCount = langCodes.length;
        screenWidth = 130 - (letterCount >> 1) * 14;
        soundIcons = new int[]{132, 131};
        vibrationIcons = new int[]{134, 133};
        colorIcons = new int[]{167, 166};
        levelIcons = new int[]{169, 168};
        soundIconCount = soundIcons.length;
        vibrationIconCount = vibrationIcons.length;
        levelIconCount = levelIcons.length;
        blockTypes = new byte[]{7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3, 8, 1, 0, 0, 0, -1};
        spriteBounds = new short[][]{{188, 218}, {182, 186}, {110, 104}, {47, 248}, {94, 217}};
        selectedOption = -1;
        boardIndex = 1;
        repeating = false;
        nextSubState = 0;
        boardSeen = false;
        currentLevel = 0;
        pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // CRC-32 lookup table (reflected polynomial 0xEDB88320)
        crcTable = new int[256];
        // Counts k down from 255; the inner loop's update clause does the eight shift-and-xor
        // steps, so its body is empty.
        for (int k = 256; --k >= 0; ) {
            int crc = k;
            for (int bit = 8; --bit >= 0; crc = (crc & 1) != 0 ? -306674912 ^ (crc >>> 1) : crc >>> 1) {
            }
            crcTable[k] = crc;
        }
        // The key-pad alphabet string is 37 characters long, so alphabetLength is 36.
        alphabetLength = "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".length() - 1;
        panel = new Panel();
        gameName = "PacmanCEJ2ME";
        soundFlag = 0;
        vibrationFlag = 0;
        colorIndex = 0;
        levelIndex = 0;
        bestScores = new int[6];
        achievements = new byte[12];
        extraFlags = new byte[12];
        busy = false;
        rankingNames = new String[50];
        rankingScores = new int[50];
        ownRankIndex = 0;
        ownScore = 0;
        rankingCount = 0;
        statsFilter = 0;
        statsLimit = 0;
        musicFlag = false;
        renamePending = false;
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
        resumeFlag = false;
        moreGamesEnabled = true;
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
        // Each call reserves count consecutive slots after all blocks and pages and returns the
        // first handle with count - 1 from bit 16 up. Calls whose result is discarded still
        // reserve slots, so adding, removing or reordering any call moves every later base. With
        // 500 blocks and pages, prevButtonBase is 500 | 1 << 16 and nextButtonBase 502 | 1 << 16.
        prevButtonBase = allocateSlot(2, "menu back");
        nextButtonBase = allocateSlot(2, "menu ok");
        mainButtonBase = allocateSlot(20, "main menu");
        resumeMenuBase = allocateSlot(14, "resume menu");
        allocateSlot(10, "game type");
        gameTypeBase = allocateSlot(20, "game type");
        optionMenuBase = allocateSlot(12, "option menu");
        langMenuBase = allocateSlot(14, "lang menu");
        backButtonBase = allocateSlot(12, "help menu");
        listButtonBase = allocateSlot(6, "quit menu");
        iconBase = allocateSlot(6, "menu softkeys");
        cellButtonBase = allocateSlot(20, "leaderboard");
        leaderboardChoiceBase = allocateSlot(6, "leaderboard choice");
        allocateSlot(12, "achivements");
        soundSetupBase = allocateSlot(6, "snd setup");
        allocateSlot(6, "snd setup");
        helpButtonBase = allocateSlot(8, "quit game ask");
        allocateSlot(8, "quit game header");
        allocateSlot(8, "quit app header");
        // "PLTE" chunk tag
        byte[] paletteChunk = new byte[]{0x50, 0x4C, 0x54, 0x45};
        crcTableAlt = new int[256];
        int random;
        // Reseeds from the clock until nextRandom() returns a non-negative value; class
        // initialisation does not finish until it does.
        do {
            randomSeed = (int) System.currentTimeMillis();
            random = nextRandom();
        } while (random < 0);
        // Built with the same polynomial as crcTable, so both tables hold equal values; crc32Alt
        // uses this one and also accepts a running CRC.
        for (int k = 256; --k >= 0; ) {
            int crc = k;
            for (int bit = 8; --bit >= 0; crc = (crc & 1) != 0 ? -306674912 ^ (crc >>> 1) : crc >>> 1) {
            }
            crcTableAlt[k] = crc;
        }
        fadeLength = 0;
        nodeSizes = new int[]{6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};
        windowSize = 127;
        windowStart = 0;
        flaggedNodes = new Vector();
        // One window start per menuLists index, all 0 here.
        scrollOffsets = new byte[23];
    }

    // --- Public methods ---
    public final void setState(int state) {
        // Switches band and wrap modes: 0 stops wrapping, 1 turns on the left band and seeds
        // minOffset from anchorX, 2 turns on the looping band and seeds baseY from fieldX, 3 and 4
        // turn those bands off. Other values are ignored, and cases 3 and 4 leave wrapping as it
        // is until the next sweep end recomputes it.
        switch (state) {
            case 0:
                wrapping = false;
                return;
            case 1:
                wrapping = true;
                leftEdgeActive = true;
                minOffset = anchorX;
                return;
            case 2:
                wrapping = true;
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
     * Both values feed setScroll and setState, so set them before calling those.
     */
    public final void setAnchor(int anchorX, int fieldX) {
        this.anchorX = anchorX;
        this.fieldX = fieldX;
    }

    // Converts hue (degrees), saturation and value (0-255) to a packed 0xRRGGBB colour
    public final int hsvToRgb(int hue, int saturation, int value) {
        // Hue is turned into 8.8 fixed point per 60-degree sector: hue 90 gives scaledHue 384,
        // sector 1 and fraction 128. With saturation 255 and value 247 that makes p 0 and q 123,
        // so the result is 0x7BF700. A hue of 360 or more lands in a sector with no case and
        // returns 0.
        int rgb = 0;
        // Zero saturation gives grey: all three channels equal value.
        if (saturation == 0) {
            rgb = (value << 16) + (value << 8) + value;
        } else {
            int scaledHue = (hue << 8) / 60;
            int sectorBase = (scaledHue >> 8) << 8;
            int fraction = scaledHue - sectorBase;
            int satFraction = (saturation << 8) * fraction >> 16;
            int satRemainder = (saturation << 8) * (256 - fraction) >> 16;
            int p = value * (255 - saturation) / 255;
            int q = value * (255 - satFraction) / 255;
            int t = value * (255 - satRemainder) / 255;
            // p is the lowest channel, q falls and t rises across the sector, and each case places
            // value, p, q and t into R, G and B for its sector.
            switch (sectorBase >> 8) {
                case 0:
                    rgb = (value << 16) + (t << 8) + p;
                    break;
                case 1:
                    rgb = (q << 16) + (value << 8) + p;
                    break;
                case 2:
                    rgb = (p << 16) + (value << 8) + t;
                    break;
                case 3:
                    rgb = (p << 16) + (q << 8) + value;
                    break;
                case 4:
                    rgb = (t << 16) + (p << 8) + value;
                    break;
                case 5:
                    rgb = (value << 16) + (p << 8) + q;
                    break;
            }
        }
        return rgb;
    }

    /**
     * Fills both palettes, then allocates the shared buffer with bufferWidth as its width and a fixed
     * height of 120. Image.createImage throws if bufferWidth is zero or negative.
     */
    public final void initCanvas(int bufferWidth, int viewHeight, int unused1, int unused2, int unused3) {
        this.bufferWidth = bufferWidth;
        this.viewHeight = viewHeight;
        // Both rows get every hue 0 to 359, the range setAngle allows for angle.
        for (int hue = 0; hue < 360; hue++) {
            if (altPalette) {
                // When altPalette is set, hues 181-239 become hue 180 with saturation falling 4 per
                // degree (251 at 181, 19 at 239). Hues 240-299 become hue 300 with saturation
                // rising from 0 to 236, so that range fades through grey.
                if (hue > 180 && hue < 240) {
                    palette[0][hue] = hsvToRgb(180, 255 - ((hue - 180) << 2), 121);
                    palette[1][hue] = hsvToRgb(180, 255 - ((hue - 180) << 2), 247);
                } else if (hue >= 240 && hue < 300) {
                    palette[0][hue] = hsvToRgb(300, (hue - 240) << 2, 121);
                    palette[1][hue] = hsvToRgb(300, (hue - 240) << 2, 247);
                } else {
                    palette[0][hue] = hsvToRgb(hue, 255, 121);
                    palette[1][hue] = hsvToRgb(hue, 255, 247);
                }
            } else {
                palette[0][hue] = hsvToRgb(hue, 255, 121);
                palette[1][hue] = hsvToRgb(hue, 255, 247);
            }
        }
        // The buffer is 120 pixels high whatever viewHeight is; drawBackground centres it with
        // black bars.
        this.bufferHeight = 120;
        bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * dir true steps right by width from anchorX and keeps minOffset at least count; false steps
     * left from fieldX and keeps baseY at least maxScroll.
     */
    public final void setScroll(boolean dir, int width, int max) {
        count = -(width - (fieldX % width)) - 120;
        maxScroll = max + width - ((max - anchorX) % width);
        if (dir) {
            minOffset = minOffset < count ? count : minOffset;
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

    public final void drawBands(Graphics g, boolean accelActive, int accel, int rect, int visibleStart, int visibleEnd, int gateX, int applyX, boolean doDraw) {
        if (doDraw) {
            if (accelActive) {
                bufferGraphics.setColor(palette[1][angle]);
                bufferGraphics.fillRect(4, 0, 232, 320);
                if (leftEdgeActive) {
                    if (minOffset - accel > visibleStart && minOffset - accel < visibleEnd) {
                        bufferGraphics.setColor(palette[0][angle]);
                        bufferGraphics.fillRect((-accel) + applyX, 0, minOffset, 320);
                    }
                    if (rect > visibleStart && rect < visibleEnd) {
                        bufferGraphics.setColor(palette[0][angle]);
                        bufferGraphics.fillRect(rect + applyX, 0, minOffset, 320);
                    }
                }
                if (autoLoop) {
                    if (gateX - accel > visibleStart && gateX - accel < visibleEnd) {
                        bufferGraphics.setColor(palette[0][angle]);
                        bufferGraphics.fillRect(baseY + applyX - accel, 0, gateX - baseY, 320);
                    }
                    if (baseY - accel > visibleStart && baseY - accel < visibleEnd) {
                        bufferGraphics.setColor(palette[0][angle]);
                        bufferGraphics.fillRect(baseY - accel + applyX, 0, gateX - baseY, 320);
                    }
                }
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(4, 0, 232, 320);
            }
        }
    }

    // Redraws the tile background (and, while scrolling, the colour bands) into the
    // off-screen buffer, then blits the buffer vertically centred with black bars.
    public final void drawBackground(Graphics g, byte[] leftTiles, byte[] rightTiles, byte[] overlayTiles, boolean isHorizontal, int size, int totalSize, boolean update, Sprite tileSprite) {
        int barHeight = (this.viewHeight - totalSize) / 2;
        size *= 2;
        if (update) {
            int y1;
            int x1;
            if (this.scrolling) {
                this.clipOffset = (240 - size) >> 1;
                int x;
                if (this.bonusCount < 0) {
                    x = this.angle - 120 < 0 ? 360 + this.angle - 120 : this.angle - 120;
                    x1 = this.offset < 0 ? 0 : this.offset;
                    y1 = this.offset + 120 < this.clickCount ? this.offset + 120 : this.clickCount;

                    int frame;
                    for (frame = x1; frame < y1; ++frame) {
                        bufferGraphics.setColor(this.palette[1][x]);
                        bufferGraphics.drawLine(frame + this.clipOffset, 0, frame + this.clipOffset, 320);
                        x = x + 1 > 359 ? 361 - x : x + 1;
                    }
                } else {
                    x = this.angle - 120 < 0 ? 360 + this.angle - 120 : this.angle - 120;
                    x1 = this.clickCount > size ? size : this.clickCount;
                    y1 = this.clickCount - 120 > this.offset ? this.clickCount - 120 : this.offset;

                    int frame;
                    for (frame = x1; frame > y1; --frame) {
                        bufferGraphics.setColor(this.palette[1][x]);
                        bufferGraphics.drawLine(frame + this.clipOffset, 0, frame + this.clipOffset, 320);
                        x = x + 1 > 359 ? 361 - x : x + 1;
                    }
                }
            }

            int level;
            if (this.scrolling) {
                if (isHorizontal) {
                    x1 = ((this.clickCount < size ? this.clickCount : size) / 8) - 15;
                    y1 = x1 < 0 ? 0 : x1;
                    this.rowOffsetA = 0;
                    this.rowOffsetB = 0;

                    for (level = 0; level < 15; ++level) {
                        System.arraycopy(leftTiles, this.rowOffsetA, this.tiles[level], 0, 15);
                        System.arraycopy(rightTiles, this.rowOffsetB, this.tiles[level], 15, 14);
                        System.arraycopy(overlayTiles, this.rowOffsetB, this.tiles[level], 15, y1);
                        this.rowOffsetA += 15;
                        this.rowOffsetB += 14;
                    }
                } else {
                    int colOffset = this.offset > 0 ? this.offset : 0;
                    colOffset = 14 - (colOffset / 8);
                    colOffset = colOffset < 0 ? 0 : colOffset;
                    colOffset = 14 - colOffset;
                    this.rowOffsetA = 0;
                    this.rowOffsetB = 0;

                    for (level = 0; level < 15; ++level) {
                        System.arraycopy(leftTiles, this.rowOffsetA, this.tiles[level], 0, 15);
                        System.arraycopy(overlayTiles, this.rowOffsetA + colOffset, this.tiles[level], colOffset, 14 - colOffset);
                        System.arraycopy(rightTiles, this.rowOffsetB, this.tiles[level], 15, 14);
                        this.rowOffsetA += 15;
                        this.rowOffsetB += 14;
                    }
                }
            } else {
                this.rowOffsetA = 0;
                this.rowOffsetB = 0;

                for (level = 0; level < 15; ++level) {
                    System.arraycopy(leftTiles, this.rowOffsetA, this.tiles[level], 0, 15);
                    System.arraycopy(rightTiles, this.rowOffsetB, this.tiles[level], 15, 14);
                    this.rowOffsetA += 15;
                    this.rowOffsetB += 14;
                }
            }

            int xOffset = this.fieldY - (this.bufferWidth >> 1);
            xOffset = xOffset < 0 ? xOffset + size : xOffset;
            byte startCol = (byte) (xOffset / 8);
            int shift = startCol == 0 ? 0 : xOffset % 8 - (28 - startCol + 1) * 8;
            int x = 0 - shift;
            int y = 0;
            byte tY = 0;
            byte col = 0;

            while (tY < 15) {
                for (level = 0; level < 29; ++level) {
                    tileSprite.setFrame(this.tiles[tY][col]);
                    tileSprite.setPosition(x, y);
                    tileSprite.paint(bufferGraphics);
                    col = (byte) ((col < 28 ? col + 1 : 0));
                    x += 8;
                }

                ++tY;
                col = 0;
                x = 0 - shift;
                y += 8;
            }

            if (this.frameCount >= this.minFrames) {
                this.scrolling = true;
                if (this.offset != this.lastScroll) {
                    if (this.bonusCount < 0) {
                        this.offset += this.bonusCount;
                        if (this.accelCount < 10) {
                            ++this.accelCount;
                        } else {
                            this.clickCount += this.bonusCount;
                        }

                        if (this.wrapping && this.minOffset > this.offset) {
                            this.minOffset = this.offset;
                        }
                    } else {
                        this.clickCount += this.bonusCount;
                        if (this.accelCount < 10) {
                            ++this.accelCount;
                        } else {
                            this.offset += this.bonusCount;
                        }

                        if (this.wrapping && this.baseY < this.clickCount) {
                            this.baseY = this.clickCount;
                        }
                    }
                } else {
                    this.scrolling = false;
                    this.offset = this.lastIndex;
                    this.clickCount = this.focusIndex;
                    this.frameCount = 0;
                    this.accelCount = 0;
                    this.wrapping = this.leftEdgeActive || this.autoLoop;
                }
            }
        }

        g.setColor(0);
        g.fillRect(0, 0, this.bufferWidth, barHeight);
        g.fillRect(0, this.viewHeight - barHeight, this.bufferWidth, barHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 4, 320);
        bufferGraphics.fillRect(236, 0, 4, 320);
        g.drawImage(bufferImage, 0, barHeight, 0);
    }

    public final boolean setAngle(int newAngle) {
        boolean result = false;
        if (newAngle > -1 && newAngle < 360) {
            this.angle = newAngle;
            result = true;
        }

        return result;
    }

    public final void release() {
        this.tiles = null;
        bufferImage = null;
        bufferGraphics = null;
        this.palette = null;
    }

    public static final void endGame() {
        if (gameState == 3 && board != null) {
            board.pendingStop = true;
            board.finishing = true;
        }

        stopAllSound();
    }

    public static final void exitApp() {
        saveRecords();
        stopPlayer();
        stopped = true;
        if (app != null) {
            app.notifyDestroyed();
        }

    }

    /**
     * Needs at least 6 bestScores and 12 entries in achievements and extraFlags. The cleared values are
     * written to the store at once.
     */
    public static final void resetScores() {
        bestScores[0] = 0;
        bestScores[1] = 0;
        bestScores[2] = 0;
        bestScores[3] = 0;
        bestScores[4] = 0;
        bestScores[5] = 0;

        for(int i = 0; i < 12; ++i) {
            achievements[i] = 0;
            extraFlags[i] = 0;
        }

        saveRecords();
    }

    public static final void saveRecords() {
        DataOutputStream dos = null;
        RecordStore rs = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            rs = RecordStore.openRecordStore(gameName, true);
            dos.writeUTF(uid != null ? uid : "");
            dos.writeUTF(playerName != null ? playerName : "");
            dos.writeUTF(displayName != null ? displayName : "");
            dos.writeInt(bestScores[0]);
            dos.writeInt(bestScores[1]);
            dos.writeInt(bestScores[2]);
            dos.writeInt(bestScores[3]);
            dos.writeInt(bestScores[4]);
            dos.writeInt(bestScores[5]);
            dos.write(achievements);
            dos.writeBoolean(renamePending);
            dos.writeByte(0);
            dos.writeByte(vibrationFlag);
            dos.writeByte(colorIndex);
            dos.writeByte(levelIndex);
            dos.writeInt(selectedIndex);
            byte[] record = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                rs.closeRecordStore();
                if (dos != null) {
                    dos.close();
                }
            } catch (Throwable e) {
            }

        }
    }

    public static final void loadRecords() throws Exception {
        DataInputStream ds = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(gameName, true);
            rs.getNumRecords();
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            ds = new DataInputStream(bais);
            uid = ds.readUTF();
            playerName = ds.readUTF();
            displayName = ds.readUTF();
            bestScores[0] = ds.readInt();
            bestScores[1] = ds.readInt();
            bestScores[2] = ds.readInt();
            bestScores[3] = ds.readInt();
            bestScores[4] = ds.readInt();
            bestScores[5] = ds.readInt();
            ds.read(achievements);
            renamePending = ds.readBoolean();
            soundFlag = ds.readByte();
            vibrationFlag = ds.readByte();
            colorIndex = ds.readByte();
            levelIndex = ds.readByte();
            selectedIndex = ds.readInt();
        } catch (Exception e) {
            e.printStackTrace();
            if (rs != null) {
                rs.closeRecordStore();
                rs = null;
            }

            return;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }

        }
    }

    public static final void vibrate(int ms) {
        // vibrationFlag indexes vibrationIcons, so it must be a valid index.
        if (vibrationIcons[vibrationFlag] != 134) {
            display.vibrate(ms);
        }

    }

    public static final void initMusic() throws Exception {
        if (players == null) {
            int trackCount = 32;
            players = new Player[trackCount];
            streams = new InputStream[trackCount];
            int i;
            for(i = 0; i < trackCount; ++i) {
                setByte(435 + i, 1);
            }

            reloadAll();

            for(i = -1; ++i < trackCount; setFlagBits(435 + i, 1)) {
                streams[i] = new ByteArrayInputStream(getBytes(435 + i));
            }

            System.currentTimeMillis();
        }

    }

    public static final void stopAllSound() {
        stopPlayer();
    }

    public static final void playTrack(int id) {
        if (!stopped) {
            if (id >= 32) {
                stopPlayer();
            } else {
                try {
                    if (currentTrack != 0 || id != 0) {
                        // These tracks are music and loop; all others are sound effects.
                        boolean isMusic = id == 0 || id == 21 || id == 23 || id == 28;
                        if (isMusic && midiEnabled || !isMusic && sfxEnabled) {
                            currentTrack = id;
                            if (player != null) {
                                player.close();
                                Thread.yield();
                                player = null;
                                Thread.yield();
                            }

                            if (volume == 0) {
                                return;
                            }

                            player = players[id];
                            streams[id].reset();
                            Thread.yield();
                            player = Manager.createPlayer(streams[id], "audio/midi");
                            player.realize();
                            volumeControl = (VolumeControl)player.getControl("VolumeControl");
                            Thread.yield();
                            player.addPlayerListener(app);
                            volumeControl.setLevel(volume * 99 / 1);
                            player.prefetch();
                            if (isMusic) {
                                player.setLoopCount(-1);
                            }

                            player.start();
                        }
                    }
                } catch (Exception e) {
                    stopPlayer();
                }

            }
        }
    }

    public static final boolean isPlaying() {
        boolean result = false;
        if (player != null) {
            result = player.getState() == 300;
        }

        return result;
    }

    public static final void stopPlayer() {
        try {
            if (player != null) {
                player.close();
                Thread.yield();
            }
        } catch (Exception e) {
        }

        player = null;
        Thread.yield();
        currentTrack = -1;
    }

    public static final void initialize(int type) {
        if (!loopFlag) {
            loopFlag = true;
        }

    }

    public static final void playSfx(boolean introSkip) {
        if (soundFlag != 0) {
            playTrack(introSkip ? 14 : 13);
        }

    }

    // Splits text into lines no wider than maxWidth, breaking after spaces, commas and dots.
    public static final Vector wrapText(BitmapFont bf, String text, int maxWidth) {
        int startP = 0;
        int splitP = 0;
        int len = text.length();
        int lineWidth = 0;
        Vector lines = new Vector();
        int currentP = 0;

        char c;
        while(splitP != len && currentP < len) {
            c = text.charAt(currentP);
            if (c != '\r') {
                if (lineWidth + bf.charWidth(c) <= maxWidth) {
                    if (c == ' ' || c == ',' || c == '.') {
                        splitP = currentP + 1;
                    }

                    lineWidth += bf.charWidth(c);
                    if (c == '\n') {
                        lineWidth += maxWidth;
                        splitP = currentP + 1;
                    }

                    ++currentP;
                } else if (startP != splitP) {
                    lines.addElement(text.substring(startP, splitP).replace('\n', ' ').trim());
                    startP = splitP;
                    currentP = splitP;
                    lineWidth = 0;
                } else {
                    lines.addElement(text.substring(startP, currentP).replace('\n', ' ').trim());
                    startP = currentP;
                    splitP = currentP;
                    lineWidth = 0;
                }
            } else {
                ++currentP;
            }
        }

        if (currentP > splitP) {
            splitP = currentP;
        }

        if (startP != splitP) {
            lines.addElement(text.substring(startP, splitP).replace('\n', ' ').trim());
        } else {
            lines.addElement(text.substring(startP, currentP).replace('\n', ' ').trim());
        }

        return lines;
    }

    /**
     * Draws nDigits digits from least significant, moving left for orientation 0 and 2 or up for 1 and 3.
     * Missing high digits show as 0. For example, 42 with 3 digits draws 2, 4, 0.
     */
    public static final void drawDigits(Graphics g, int x, int y, int number, int nDigits, Sprite spr, int orientation, boolean colon) {
        int index;
        int putNumber;
        int step;
        int i;
        if (orientation == 0) {
            step = spr.getWidth() + 1;
            index = 0;
            putNumber = 0;

            for(i = 0; i < nDigits; ++i) {
                putNumber = number % 10;
                number /= 10;
                spr.setPosition(x, y);
                x -= step;
                spr.setFrame(putNumber);
                spr.paint(g);
            }

            x -= step;
            if (colon) {
                spr.setPosition(x, y);
                x -= step;
                spr.setFrame(13);
                spr.paint(g);
                spr.setPosition(x, y);
                spr.setFrame(12);
                spr.paint(g);
            } else {
                spr.setPosition(x, y);
                x -= step;
                spr.setFrame(11);
                spr.paint(g);
                spr.setPosition(x, y);
                x -= step;
                spr.setFrame(10);
                spr.paint(g);
                spr.setPosition(x, y);
                spr.setFrame(1);
                spr.paint(g);
            }
        } else {
            index = 0;
            putNumber = 0;
            if (orientation == 1) {
                step = spr.getHeight() + 1;

                for(i = 0; i < nDigits; ++i) {
                    putNumber = number % 10;
                    number /= 10;
                    spr.setPosition(x, y);
                    y -= step;
                    spr.setFrame(putNumber);
                    spr.paint(g);
                }

                y -= 9;
                if (colon) {
                    spr.setPosition(x, y);
                    y -= step;
                    spr.setFrame(13);
                    spr.paint(g);
                    spr.setPosition(x, y);
                    spr.setFrame(12);
                    spr.paint(g);
                } else {
                    spr.setPosition(x, y);
                    y -= step;
                    spr.setFrame(11);
                    spr.paint(g);
                    spr.setPosition(x, y);
                    y -= step;
                    spr.setFrame(10);
                    spr.paint(g);
                    spr.setPosition(x, y);
                    spr.setFrame(1);
                    spr.paint(g);
                }
            } else if (orientation == 2) {
                step = spr.getWidth() + 1;
                index = 0;

                for(putNumber = 0; putNumber < nDigits; ++putNumber) {
                    index = number % 10;
                    number /= 10;
                    spr.setPosition(x, y);
                    x -= step;
                    spr.setFrame(index);
                    spr.paint(g);
                }
            } else if (orientation == 3) {
                step = spr.getHeight() + 1;
                index = 0;

                for(putNumber = 0; putNumber < nDigits; ++putNumber) {
                    index = number % 10;
                    number /= 10;
                    spr.setPosition(x, y);
                    y -= step;
                    spr.setFrame(index);
                    spr.paint(g);
                }
            }
        }

    }

    public static final void drawScaledNumber(Graphics g, int x, int y, int scale, int number, Sprite font, int orientation) {
        int digitsCount = number > 999 ? 4 : 3;
        int xOrigin;
        int width;
        int height;
        if (orientation == 0) {
            height = font.getHeight();
            width = font.getWidth();
            xOrigin = y + (height / 2 - height * scale / 12);
            g.setClip(x, xOrigin, width * 4, height * scale / 6);
            x += width * 3;
            int digit = 0;

            for(int i = 0; i < digitsCount; ++i) {
                digit = number % 10;
                font.setFrame(digit);
                font.setPosition(x, y);
                font.paint(g);
                x -= width;
                number /= 10;
            }

            g.setClip(0, 0, 240, 320);
        }

        if (orientation == 1) {
            height = font.getHeight();
            width = font.getWidth();
            xOrigin = x + (width / 2 - width * scale / 12);
            g.setClip(xOrigin, y, width * scale / 6, height * 4);
            y += height * 3;
            int digit = 0;

            for(int i = 0; i < digitsCount; ++i) {
                digit = number % 10;
                font.setFrame(digit);
                font.setPosition(x, y);
                font.paint(g);
                y -= height;
                number /= 10;
            }

            g.setClip(0, 0, 240, 320);
        }

    }

	public static final void initialize() throws Exception{
		setCapacity((byte)127);
		
		// A locale under 4 characters picks the last languages entry found inside it, else 0; a
		// locale of 4 or more characters leaves selectedIndex as it was.
		if(locale != null && locale.length() < 4) {
			selectedIndex = 0;
			
			for (int index = 0; index < languages.length; ++index) {
				if (locale.indexOf(languages[index]) != -1) {
					selectedIndex = index;
				}
			}
		} else if(locale == null){
			selectedIndex = 0;
		}
		if(selectedIndex != -1) setFlagByte(0, selectedIndex);
		setAll(new int[]{213,214}, 1);

		setAll(new int[]{110,111}, 1);
		reloadAll();

		setAll(new int[]{49,32}, 2);
		reloadAll();

		
		font = loadFont(getBytes(111), 9, -1, 0, 16777215);
		animSprite = null;
		sideArrowSprite = null;
		barImage = getImage(32);
		setFlagBits(32, 2);
		reloadAll();
		menuLists = new Vector[23];
		
		createNode();
		menuLists[7] = createRoot();
		Vector credits;
		addNode(credits = createNode(), paintCredits, 0, 0, 166, 14, 20);
		addChild(menuLists[7], credits);
		menuLists[8] = createRoot();
		Vector whiteScreen;
		addNode(whiteScreen = createNode(), paintWhiteScreen, 0, 0, 166, 14, 20);
		addChild(menuLists[8], whiteScreen);
		menuLists[22] = createRoot();
		Vector blackImage;
		addNode(blackImage = createNode(), paintBlackImage, 0, 0, 166, 14, 20);
		addChild(menuLists[22], blackImage);
		// Start-up leaves group 8 highlighted, then sets menuState last.
		enterScene(menuLists[8], 1);
		menuState = 1;
	}

	
	public static final void showItem(int groupIndex) throws Exception {
		enterScene(menuLists[groupIndex], 1);
	}

	public static final void buildMenu() throws Exception {
		++loadProgress;
		setAll(new int[]{46, 51, 27, 28}, 2);
		reloadAll();
		sideArrowSprite = new Sprite(getImage(27), 8, 10);
		scrollArrowSprite = new Sprite(getImage(28), 9, 8);
		setFlagBitsAll(new int[]{30,27,2}, 2);
		reloadAll();

		initMusic();
		++loadProgress;
		setFlagBitsAll(new int[]{110,111}, 1);
		++loadProgress;
		smallFont = loadFont(getBytes(111), 9, -1, 0, 16729671);
		++loadProgress;
		if (selectedIndex != -1) {
			setFlagByte(0, selectedIndex);
		}

		applyDefaults();
		++loadProgress;
		panel.setColor(7, 10, 16777215);
		panel.setPosition(240 - panel.getWidth() >> 1, 139);
		setObject(iconBase, getImage(21));
		setObject(iconBase + 1, getImage(22));
		setObject(iconBase + 2, getImage(23));
		setObject(iconBase + 3, getImage(24));
		setObject(iconBase + 4, getImage(25));
		setObject(iconBase + 5, getImage(26));
		++loadProgress;

		Vector leftArrow;
		addNode(leftArrow = createNode(), paintLeftArrow, 5, 315, 40, 40, 180 - 144);
		Vector leftArrowAlt;
		addNode(leftArrowAlt = createNode(), paintLeftArrow, 5, 315, 40, 40, 180 - 144);
		Vector rightArrow;
		addNode(rightArrow = createNode(), paintRightArrow, 235, 315, 40, 40, 260 - 220);
		Vector background;
		addNode(background = createNode(), paintBackground, 0, 0, 166, 14, 20);
		menuLists[2] = createSlot(74, 14, true);
		addChild(menuLists[2], background);
		cellCount = 8;
		int index = -1;
		while(++index < 8) {
			addCell(menuLists[2], index, 8, index, mainButtonBase);
		}
		addChild(menuLists[2], leftArrow);
		addChild(menuLists[2], rightArrow);
		setNodeId(menuLists[2],0);
		setNodeFlag(menuLists[2], 6, trialActive);
		setNodeFlag(menuLists[2], 2, moreGamesEnabled);
		++loadProgress;
		
		menuLists[0] = createRoot();
		menuLists[0] = createSlot(screenWidth, 14, true);
		addChild(menuLists[0], background);
		// State 0 labels of this group sit letterCount entries after langMenuBase.
		cellCount = letterCount;
		index = -1;
		
		while(++index < letterCount) {
			addCell(menuLists[0], index, 8, index, langMenuBase);
		}
		addChild(menuLists[0], leftArrow);
		addChild(menuLists[0], rightArrow);
		flagMissing(menuLists[0], locale);
		selectFirstFlagged(menuLists[0]);
		menuLists[3] = createRoot();
		menuLists[3] = createSlot(88, 14, true);
		addChild(menuLists[3], background);
		cellCount = 6;
		index = -1;
		while(++index < 6) {
			addCell(menuLists[3], index, 8, index, optionMenuBase);
		}
		setNodeFlag(menuLists[3], 5, false);
		addChild(menuLists[3], leftArrow);
		addChild(menuLists[3], rightArrow);
		setNodeFlag(menuLists[3], 2, false);
		selectFirstFlagged(menuLists[3]);
		setNodeFlag(menuLists[3], 3, locale != null && locale.length() >= 4);
		++loadProgress;
		menuLists[10] = createRoot();
		menuLists[10] = createSlot(88, 14, true);
		addChild(menuLists[10], background);
		cellCount = 6;
		index = -1;
		while(++index < 6) {
			addCell(menuLists[10], index, 8, index, backButtonBase);
		}
		addChild(menuLists[10], leftArrow);
		addChild(menuLists[10], rightArrow);
		setNodeId(menuLists[10],0);
		setNodeFlag(menuLists[10], 4, moreGamesEnabled);
		menuLists[6] = createRoot();
		menuLists[6] = createSlot(116, 14, true);
		Vector background6;
		addNode(background6 = createNode(), paintBackground, 0, 0, 166, 14, 20);
		addChild(menuLists[6], background6);
		Vector spacer6 = createNode();
		addChild(menuLists[6], spacer6);
		cellCount = 2;
		index = -1;
		while(++index < 2) {
			addCell(menuLists[6], index, 8, index, listButtonBase);
		}
		addChild(menuLists[6], leftArrow);
		addChild(menuLists[6], rightArrow);
		setNodeId(menuLists[6],0);
		++loadProgress;
		menuLists[4] = createRoot();
		menuLists[4] = createSlot(88, 14, true);
		Vector background4;
		addNode(background4 = createNode(), paintBackground, 0, 0, 166, 14, 20);
		addChild(menuLists[4], background4);
		cellCount = 6;
		index = -1;
		while(++index < 6) {
			addCell(menuLists[4], index, 8, index, gameTypeBase);
		}
		setNodeFlag(menuLists[4], 2, false);
		addChild(menuLists[4], leftArrow);
		addChild(menuLists[4], rightArrow);
		setNodeId(menuLists[4], 0);
		menuLists[14] = createRoot();
		menuLists[14] = createSlot(74, 14, true);
		Vector background14;
		addNode(background14 = createNode(), paintBackground, 0, 0, 166, 14, 20);
		addChild(menuLists[14], background14);
		cellCount = 8;
		index = -1;
		while(++index < 8) {
			addCell(menuLists[14], index, 8, index, cellButtonBase);
		}
		setNodeFlag(menuLists[14], 4, false);
		addChild(menuLists[14], leftArrow);
		addChild(menuLists[14], rightArrow);
		setNodeId(menuLists[14],0);
		if(!hiscoreEnabled) {
			setNodeFlag(menuLists[14], 2, false);
		}

		++loadProgress;
		menuLists[1] = createRoot();
		menuLists[1] = createSlot(116, 14, true);
		Vector background1;
		addNode(background1 = createNode(), paintBackground, 0, 0, 166, 14, 20);
		addChild(menuLists[1], background1);
		cellCount = 3;
		index = -1;
		while(++index < 3) {
			addCell(menuLists[1], index, 8, index, soundSetupBase);
		}
		setNodeId(menuLists[1],2);
		setNodeFlag(menuLists[1],1,false);
		addChild(menuLists[1], leftArrowAlt);
		menuLists[15] = createRoot();
		Vector text15;
		addNode(text15 = createNode(), paintText, 0, 0, 0, 0, 20);
		addChild(menuLists[15], text15);
		addChild(menuLists[15], leftArrow);
		addChild(menuLists[15], rightArrow);
		menuLists[5] = createRoot();
		Vector background5;
		addNode(background5 = createNode(), paintBackground, 0, 0, 166, 14, 20);
		addChild(menuLists[5], background5);
		Vector list5;
		addNode(list5 = createNode(), paintList, 0, 0, 0, 0, 20);
		addChild(menuLists[5], list5);
		addChild(menuLists[5], leftArrow);
		addChild(menuLists[5], rightArrow);
		++loadProgress;
		menuLists[19] = createRoot();
		menuLists[19] = createSlot(116, 14, true);
		Vector mainMenu19;
		addNode(mainMenu19 = createNode(), paintMainMenu, 0, 0, 166, 14, 20);
		addChild(menuLists[19], mainMenu19);
		cellCount = 2;
		index = -1;
		while(++index < 2) {
			addCell(menuLists[19], index, 8, index, helpButtonBase);
		}
		setNodeId(menuLists[19],0);
		menuLists[11] = createRoot();
		Vector help11;
		addChild(menuLists[11], help11 = createNode());
		addNode(help11, paintHelp, 0, 0, 166, 14, 20);
		addChild(menuLists[11], help11);
		addChild(menuLists[11], rightArrow);
		menuLists[9] = createRoot();
		Vector whiteImage9;
		addChild(menuLists[9], whiteImage9 = createNode());
		addNode(whiteImage9, paintWhiteImage, 0, 0, 166, 14, 20);
		addChild(menuLists[9], whiteImage9);
		++loadProgress;
		menuLists[16] = createRoot();
		Vector scores16;
		addNode(scores16 = createNode(), paintScores, 0, 0, 166, 14, 20);
		addChild(menuLists[16], scores16);
		addChild(menuLists[16], rightArrow);
		menuLists[17] = createRoot();
		Vector grid17;
		addNode(grid17 = createNode(), paintGrid, 0, 0, 166, 14, 20);
		addChild(menuLists[17], grid17);
		addChild(menuLists[17], rightArrow);
		menuLists[13] = createRoot();
		menuLists[13] = createSlot(88, 14, currentLevel == 0);
		Vector title13;
		addNode(title13 = createNode(), paintTitle, 0, 0, 166, 14, 20);
		addChild(menuLists[13], title13);
		cellCount = 7;
		index = -1;
		
		while(++index < 7) {
			addCell(menuLists[13], index, 8, index, resumeMenuBase);
		}
		setNodeFlag(menuLists[13],4,false);
		selectFirstFlagged(menuLists[13]);
		++loadProgress;
		menuLists[18] = createRoot();
		Vector background18;
		addNode(background18 = createNode(), paintBackground, 0, 0, 166, 14, 20);
		addChild(menuLists[18],background18);
		Vector itemInfo18;
		addNode(itemInfo18 = createNode(), paintItemInfo, 0, 0, 0, 0, 20);
		addChild(menuLists[18],itemInfo18);
		addChild(menuLists[18],leftArrowAlt);
		addChild(menuLists[18],rightArrow);
		addChild(menuLists[18],leftArrowAlt);
		addChild(menuLists[18],rightArrow);
		++loadProgress;
		menuLists[20] = createRoot();
		Vector menuList20;
		addNode(menuList20 = createNode(), paintMenuList, 0, 0, 0, 0, 20);
		addChild(menuLists[20], menuList20);
		addChild(menuLists[20], leftArrow);
		addChild(menuLists[20], rightArrow);
		menuLists[21] = createSlot(116, 14, true);
		Vector background21;
		addNode(background21 = createNode(), paintBackground, 0, 0, 0, 0, 20);
		addChild(menuLists[21],background21);
		addChild(menuLists[21], leftArrow);
		addChild(menuLists[21], rightArrow);
		// Three cells follow, so their state 0 labels start 3 entries after leaderboardChoiceBase.
		cellCount = 3;
		addCell(menuLists[21], 0, 8, 0, leaderboardChoiceBase);
		addCell(menuLists[21], 1, 8, 1, leaderboardChoiceBase);
		addCell(menuLists[21], 2, 8, 2, leaderboardChoiceBase);
	}

	public static final void applyDefaults() {
		try {
			setAll(new int[]{113,114,115,116,117,118,119,136,137,138,139,140,141,142,143,154,155,157,158,156,159,
					153,145,146,147,148,149,150,151,152,167,166,211,212,172,170,171,160,161,162,165,163,163,164,213,214,
					21,22,23,24,25,26,177,178,179,180,181,182,183,184,185,186,187,188,189,190,191,192,12,13,14,15,16,17,
					194,193,206,172,203,231,132,131,130,134,133,135,129,203,210,237,238,239,228,230}, 1);
			reloadAll();
		} catch (Exception e) {
			// load errors are ignored
			;
		}
	}

	public static final void addCell(Vector group, int cellIndex, int rowHeight, int textIndex, int textBase) {
		Vector cell = createNode();
		Vector[] states = new Vector[2];

		// State 1 takes the label at textBase + textIndex; state 0 takes the label cellCount
		// entries further on, so cellCount must already hold this group's cell count. With 8
		// cells, state 0 of cell 3 uses textBase + 11.
		for(int state = 2; --state >= 0; ) {
			Vector button = createNode();
			if(state == 1) {
				addNode(button, textBase + textIndex, 120, 0, 166, 14, 3);
			} else {
				// the second state uses the text placed cellCount entries further on
				addNode(button, textBase + cellCount + textIndex, 120, 0, 166, 14, 3);
			}
			states[state] = button;
		}

		addChild(group, createNodeGroup(cellIndex, cell, states));
	}

	public static final boolean hasCode(int code) {
		for(int index = 0; index < codeTable.length; ++index) {
			if(code == codeTable[index]) {
				return true;
			}
		}

		return false;
	}

	public static final void drawCell(Graphics graphics, int index, int x, int y, int width, int height, boolean selected, int textBase, boolean highlighted) {
		drawCellAt(graphics, index, x, y, width, height, selected, textBase, highlighted, index);
	}

	public static final void drawCellAt(Graphics graphics, int index, int x, int y, int width, int height, boolean selected, int textBase, boolean highlighted, int sourceIndex) {
		int padLeft = 0;
		int padTop = 0;
		int textId = textBase + index;
		font.setCode(getString(textId));
		int textHeight = font.lineHeight;
		int lineOffset = 0;
		blinkState = blinkEnabled && selected?!blinkState:blinkState;
		int extraOffset = 0;
		if(selected) {
			graphics.setColor(65280);
			graphics.drawRoundRect(x - 3, y, width + 6, height, height >> 1, height >> 1);
		} 
		int textTop = height - textHeight >> 1;
		if(textBase != 145) {
			if(selected) {
				if(highlighted) {
					smallFont.drawText(graphics, getString(textId), 120, y + textTop, 17 - 16 + 0);
				} else {
					font.drawText(graphics, getString(textId), 120, y + textTop, 17 - 16 + 0);
				}

			} else if(highlighted) {
				smallFont.drawText(graphics,getString(textId), 120, y + textTop, 17 - 16 + 0);
			} else {
				font.drawText(graphics, getString(textId), 120, y + textTop, 17 - 16 + 0);
			}
		} else {
			int left = x;
			int suffixOffset = 7;
			if(index == 0 || index == 3) {
				suffixOffset = 6;
			}

			if(selected) {
				font.drawText(graphics, getString(textId), left, y + textTop, 4);
				font.drawText(graphics, getString(textBase + suffixOffset), x + width, y + textTop, 8);
			} else {
				font.drawText(graphics, getString(textId), left, y + textTop, 4);
				font.drawText(graphics, getString(textBase + suffixOffset), x + width, y + textTop, 8);
			}
		}
	}

    /**
     * Draws element id into the box x, y, width, height. Each block tests its own id or range and
     * none return early, so an id that falls in several ranges is drawn by each of them in this
     * order. Most button kinds come in pairs of ranges: the first passes true to drawButton, and
     * the second, starting right after it, passes false. For option-style buttons, only the true
     * range reacts to keyState and records focusKind.
     */
    public static final void paintElement(Graphics g, int id, int x, int y, int width, int height) {
        // On menuLists[13] with menuState 3, nothing is drawn at all.
        if (currentScreen == menuLists[13] && menuState == 3) {
            return;
        }
        // base - 1 < id < base + 3 means ids base to base + 2 inclusive. The same pattern is used
        // by all range checks below.
        if (id > leaderboardChoiceBase - 1 && id < leaderboardChoiceBase + 3) {
            switch (id - leaderboardChoiceBase) {
                case 0: {
                    drawCell(g, 0, x, y, width, height, true, 177, false);
                    break;
                }
                case 1: {
                    drawCell(g, 0, x, y, width, height, true, 228, false);
                    break;
                }
                case 2: {
                    drawCell(g, 0, x, y, width, height, true, 230, false);
                }
            }
        }
        if (id > leaderboardChoiceBase + 3 - 1 && id < leaderboardChoiceBase + 6) {
            switch (id - leaderboardChoiceBase - 3) {
                case 0: {
                    drawCell(g, 0, x, y, width, height, false, 177, false);
                    break;
                }
                case 1: {
                    drawCell(g, 0, x, y, width, height, false, 228, false);
                    break;
                }
                case 2: {
                    drawCell(g, 0, x, y, width, height, false, 230, false);
                }
            }
        }
        if (id == paintMenuList) {
            GameClient.stopPlayer();
            if (GameClient.hasObject(109)) {
                g.drawImage(GameClient.getImage(109), 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            int itemCount = lists[listIndex].size();
            boolean afterSeparator = false;
            for (int i = 0; i < itemCount; ++i) {
                if (lists[listIndex].elementAt(i).toString().startsWith("#separator#")) {
                    afterSeparator = true;
                    continue;
                }
                if (afterSeparator) {
                    smallFont.drawText(g, lists[listIndex].elementAt(i).toString(), 120, 60 + (i - 1) * 12, 1);
                    continue;
                }
                font.drawText(g, lists[listIndex].elementAt(i).toString(), 120, 60 + i * 12, 1);
            }
        }
        if (id > prevButtonBase - 1 && id < prevButtonBase + 1) {
            // On menuLists[3] the prev button gets -1 as the last argument instead of 20.
            if (currentScreen == menuLists[3]) {
                GameClient.drawCellAt(g, id - prevButtonBase, x, y, width, height, true, 174, GameClient.hasCode(id - prevButtonBase), -1);
            } else {
                GameClient.drawCellAt(g, id - prevButtonBase, x, y, width, height, true, 174, GameClient.hasCode(id - prevButtonBase), 20);
            }
        }
        if (id > prevButtonBase && id < prevButtonBase + 2) {
            if (currentScreen == menuLists[3]) {
                GameClient.drawCellAt(g, id - prevButtonBase - 1, x, y, width, height, false, 174, GameClient.hasCode(id - prevButtonBase - 1), -1);
            } else {
                GameClient.drawCellAt(g, id - prevButtonBase - 1, x, y, width, height, false, 174, GameClient.hasCode(id - prevButtonBase - 1), 20);
            }
        }
        if (id > nextButtonBase - 1 && id < nextButtonBase + 1) {
            GameClient.drawCellAt(g, id - nextButtonBase, x, y, width, height, true, 175, GameClient.hasCode(id - nextButtonBase), 20);
        }
        if (id > nextButtonBase && id < nextButtonBase + 2) {
            GameClient.drawCellAt(g, id - nextButtonBase - 1, x, y, width, height, false, 175, GameClient.hasCode(id - nextButtonBase - 1), 20);
        }
        if (id > mainButtonBase - 1 && id < mainButtonBase + 8) {
            if (!GameClient.hiscoreEnabled && id - mainButtonBase == 3) {
                GameClient.drawCell(g, 0, x, y, width, height, true, 177, false);
            } else {
                GameClient.drawCell(g, id - mainButtonBase, x, y, width, height, true, 136, GameClient.hasCode(id - mainButtonBase));
            }
        }
        if (id > mainButtonBase + 8 - 1 && id < mainButtonBase + 16) {
            if (!GameClient.hiscoreEnabled && id - mainButtonBase - 8 == 3) {
                GameClient.drawCell(g, 0, x, y, width, height, false, 177, false);
            } else {
                GameClient.drawCell(g, id - mainButtonBase - 8, x, y, width, height, false, 136, GameClient.hasCode(id - mainButtonBase - 8));
            }
        }
        if (id > langMenuBase - 1 && id < langMenuBase + letterCount) {
            GameClient.drawCell(g, 0, x, y, width, height, true, langCodes[id - langMenuBase], false);
        }
        if (id > langMenuBase + letterCount - 1 && id < langMenuBase + (letterCount << 1)) {
            GameClient.drawCell(g, 0, x, y, width, height, false, langCodes[id - langMenuBase - letterCount], false);
        }
        if (id > gameTypeBase - 1 && id < gameTypeBase + 6) {
            GameClient.drawCell(g, id - gameTypeBase, x, y, width, height, true, 145, false);
        }
        if (id > gameTypeBase + 6 - 1 && id < gameTypeBase + 12) {
            GameClient.drawCell(g, id - gameTypeBase - 6, x, y, width, height, false, 145, false);
        }
        // Only the true variant draws the lists[6] text, starting at y 74, before the button
        // itself.
        if (id > listButtonBase - 1 && id < listButtonBase + 2) {
            int lineY = 74;
            for (int i = 0; i < lists[6].size(); ++i) {
                GameClient.font.drawText(g, lists[6].elementAt(i).toString(), 120, lineY, 1);
                lineY += font.lineHeight;
            }
            GameClient.drawCell(g, id - listButtonBase, x, y, width, height, true, 211, false);
        }
        if (id > listButtonBase + 2 - 1 && id < listButtonBase + 4) {
            GameClient.drawCell(g, id - listButtonBase - 2, x, y, width, height, false, 211, false);
        }
        if (id > cellButtonBase - 1 && id < cellButtonBase + 8) {
            GameClient.drawCell(g, id - cellButtonBase, x, y, width, height, true, 178, false);
        }
        if (id > cellButtonBase + 8 - 1 && id < cellButtonBase + 16) {
            GameClient.drawCell(g, id - cellButtonBase - 8, x, y, width, height, false, 178, false);
        }
        if (id > backButtonBase - 1 && id < backButtonBase + 6) {
            GameClient.drawCell(g, id - backButtonBase, x, y, width, height, true, 160, false);
        }
        if (id > backButtonBase + 6 - 1 && id < backButtonBase + 12) {
            GameClient.drawCell(g, id - backButtonBase - 6, x, y, width, height, false, 160, false);
        }
        // Hidden on menuLists[16] unless hasEntries is set.
        if (id == paintLeftArrow && (currentScreen != menuLists[16] || hasEntries)) {
            if (keyState == -6) {
                g.drawImage(GameClient.getImage(iconBase + 3), 0, 315, 36);
            } else {
                g.drawImage(GameClient.getImage(iconBase), 0, 315, 36);
            }
        }
        // Hidden on menuLists[0] until selectedIndex is set.
        if (id == paintRightArrow && (currentScreen != menuLists[0] || selectedIndex != -1)) {
            if (keyState == -7) {
                g.drawImage(GameClient.getImage(iconBase + 4), 240, 315, 40);
            } else {
                g.drawImage(GameClient.getImage(iconBase + 1), 240, 315, 40);
            }
        }
        if (id == paintBlack) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (id == paintWhiteScreen) {
            listsLoaded = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
            if (GameClient.hasObject(49)) {
                g.drawImage(GameClient.getImage(49), 240 - GameClient.getImage(49).getWidth() >> 1, 320 - GameClient.getImage(49).getHeight() >> 1, 0);
            }
        }
        if (id == paintBlackImage) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (GameClient.hasObject(50)) {
                g.drawImage(GameClient.getImage(50), 240 - GameClient.getImage(50).getWidth() >> 1, 320 - GameClient.getImage(50).getHeight() >> 1, 0);
            }
        }
        if (id == paintWhiteImage) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
            if (GameClient.hasObject(51)) {
                g.drawImage(GameClient.getImage(51), 0, 0, 0);
            }
        }
        if (id > helpButtonBase - 1 && id < helpButtonBase + 2) {
            GameClient.drawCell(g, id - helpButtonBase, x, y, width, height, true, 211, false);
        }
        if (id > helpButtonBase + 2 - 1 && id < helpButtonBase + 4) {
            GameClient.drawCell(g, id - helpButtonBase - 2, x, y, width, height, false, 211, false);
        }
        if (id == paintMainMenu) {
            if (board.image != null) {
                g.drawImage(board.image, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            int lineY = 50;
            for (int i = 0; i < lists[listIndex].size(); ++i) {
                GameClient.font.drawText(g, lists[listIndex].elementAt(i).toString(), 120, lineY, 1);
                lineY += font.lineHeight;
            }
            if (keyState == -6) {
                g.drawImage(GameClient.getImage(iconBase), 0, 315, 36);
            } else {
                g.drawImage(GameClient.getImage(iconBase + 3), 0, 315, 36);
            }
        }
        if (id == paintHelp) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            int lineY = 15;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(0, 15, 240, 275);
            for (int i = 0; i < currentList.size(); ++i) {
                // "#image:<n>" lines embed picture n instead of text
                if (currentList.elementAt(i).toString().startsWith("#image:")) {
                    int imageIndex = Integer.parseInt(currentList.elementAt(i).toString().substring(7)) - 1;
                    if (lineY + GameClient.getImage(imageIndex + 88).getHeight() - scrollOffset > 0 && lineY - 15 - scrollOffset < 275) {
                        g.drawImage(GameClient.getImage(imageIndex + 88), 3, lineY - scrollOffset, 0);
                    }
                    lineY += GameClient.getImage(imageIndex + 88).getHeight();
                    continue;
                }
                if (lineY + 14 - scrollOffset > 0 && lineY - 15 - scrollOffset < 275) {
                    font.drawText(g, currentList.elementAt(i).toString(), 3, lineY - scrollOffset, 0);
                }
                lineY += 14;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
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
            int arrowOffset = GameClient.getImage(iconBase).getHeight() - (scrollArrowSprite.getHeight() << 1) >> 1;
            if (scrollOffset > 0) {
                if (keyState == -1) {
                    scrollArrowSprite.setFrame(0);
                } else {
                    scrollArrowSprite.setFrame(1);
                }
                scrollArrowSprite.setPosition(240 - scrollArrowSprite.getWidth() >> 1, 320 - GameClient.getImage(iconBase).getHeight() + arrowOffset);
                scrollArrowSprite.paint(g);
            }
            if (scrollOffset < contentHeight - 275) {
                if (keyState == -6) {
                    scrollArrowSprite.setFrame(2);
                } else {
                    scrollArrowSprite.setFrame(3);
                }
                scrollArrowSprite.setPosition(240 - scrollArrowSprite.getWidth() >> 1, 320 - GameClient.getImage(iconBase).getHeight() + arrowOffset + scrollArrowSprite.getHeight());
                scrollArrowSprite.paint(g);
            }
        }
        if (id > optionMenuBase - 1 && id < optionMenuBase + 6) {
            int option = id - optionMenuBase;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    // soundFlag, vibrationFlag, colorIndex and levelIndex must stay inside their
                    // icon arrays, or painting throws.
                    labelId = soundIcons[GameClient.soundFlag];
                    hasArrows = true;
                    // Painting the true variant records which option kind it shows. The last one
                    // painted wins: 0 is sound, 1 vibration, 2 colour, 3 and 4 plain labels, 5
                    // level.
                    focusKind = 0L;
                    break;
                }
                case 1: {
                    labelId = vibrationIcons[GameClient.vibrationFlag];
                    hasArrows = true;
                    focusKind = 1L;
                    break;
                }
                case 2: {
                    labelId = colorIcons[GameClient.colorIndex];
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
            GameClient.drawCellAt(g, 0, x, y, width, height, true, labelId, false, -1);
            if (hasArrows) {
                // (height - arrow height) / 2 centres the arrows vertically in the button. The left
                // arrow uses frame 1 when keyState is -2, otherwise 3. The right arrow uses
                // frame 0 when keyState is -5, otherwise 2.
                int arrowY = height - sideArrowSprite.getHeight() >> 1;
                if (keyState == -2) {
                    sideArrowSprite.setFrame(1);
                } else {
                    sideArrowSprite.setFrame(3);
                }
                sideArrowSprite.setPosition(x, y + arrowY);
                sideArrowSprite.paint(g);
                if (keyState == -5) {
                    sideArrowSprite.setFrame(0);
                } else {
                    sideArrowSprite.setFrame(2);
                }
                sideArrowSprite.setPosition(x + width - sideArrowSprite.getWidth(), y + arrowY);
                sideArrowSprite.paint(g);
            }
        }
        if (id > optionMenuBase + 6 - 1 && id < optionMenuBase + 12) {
            int option = id - optionMenuBase - 6;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = soundIcons[GameClient.soundFlag];
                    hasArrows = true;
                    break;
                }
                case 1: {
                    labelId = vibrationIcons[GameClient.vibrationFlag];
                    hasArrows = true;
                    break;
                }
                case 2: {
                    labelId = colorIcons[GameClient.colorIndex];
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
            GameClient.drawCellAt(g, 0, x, y, width, height, false, labelId, false, -1);
            if (hasArrows) {
                int arrowY = height - sideArrowSprite.getHeight() >> 1;
                sideArrowSprite.setFrame(3);
                sideArrowSprite.setPosition(x, y + arrowY);
                sideArrowSprite.paint(g);
                sideArrowSprite.setFrame(2);
                sideArrowSprite.setPosition(x + width - sideArrowSprite.getWidth(), y + arrowY);
                sideArrowSprite.paint(g);
            }
        }
        if (id > soundSetupBase - 1 && id < soundSetupBase + 3) {
            int lineY = 74;
            for (int i = 0; i < lists[8].size(); ++i) {
                GameClient.font.drawText(g, lists[8].elementAt(i).toString(), 120, lineY, 1);
                lineY += font.lineHeight;
            }
            int option = id - soundSetupBase;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = soundIcons[GameClient.soundFlag];
                    hasArrows = true;
                    focusKind = 0L;
                    break;
                }
                case 1: {
                    labelId = vibrationIcons[GameClient.vibrationFlag];
                    hasArrows = true;
                    focusKind = 1L;
                    break;
                }
                case 2: {
                    labelId = 135;
                    focusKind = 4L;
                    break;
                }
            }
            GameClient.drawCellAt(g, 0, x, y, width, height, true, labelId, false, -1);
            if (hasArrows) {
                int arrowY = height - sideArrowSprite.getHeight() >> 1;
                if (keyState == -2) {
                    sideArrowSprite.setFrame(1);
                } else {
                    sideArrowSprite.setFrame(3);
                }
                sideArrowSprite.setPosition(x, y + arrowY);
                sideArrowSprite.paint(g);
                if (keyState == -5) {
                    sideArrowSprite.setFrame(0);
                } else {
                    sideArrowSprite.setFrame(2);
                }
                sideArrowSprite.setPosition(x + width - sideArrowSprite.getWidth(), y + arrowY);
                sideArrowSprite.paint(g);
            }
        }
        // Ids soundSetupBase + 3 to + 5, the false variant of the three quick options.
        if (id > soundSetupBase + 2 && id < soundSetupBase + 6) {
            int option = id - soundSetupBase - 3;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = soundIcons[GameClient.soundFlag];
                    hasArrows = true;
                    break;
                }
                case 1: {
                    labelId = vibrationIcons[GameClient.vibrationFlag];
                    hasArrows = true;
                    break;
                }
                case 2: {
                    labelId = 135;
                }
            }
            GameClient.drawCellAt(g, 0, x, y, width, height, false, labelId, false, -1);
            if (hasArrows) {
                int arrowY = height - sideArrowSprite.getHeight() >> 1;
                sideArrowSprite.setFrame(3);
                sideArrowSprite.setPosition(x, y + arrowY);
                sideArrowSprite.paint(g);
                sideArrowSprite.setFrame(2);
                sideArrowSprite.setPosition(x + width - sideArrowSprite.getWidth(), y + arrowY);
                sideArrowSprite.paint(g);
            }
        }
        if (id == paintItemInfo) {
            GameClient.font.drawText(g, GameClient.getString(shownMode + 145), 120, 75, 1);
            // shownMode selects both the caption string 145 + shownMode and the bestScores
            // entry, so it must be valid for both.
            GameClient.drawDigits(g, 120 + 3 * digitSprite.getWidth() + 3, 110, GameClient.bestScores[shownMode], 8, digitSprite, 2, false);
        }
        if (id == paintList) {
            int itemCount = lists[listIndex].size();
            int topY = 160 - (itemCount >> 1) * 14;
            for (int i = 0; i < itemCount; ++i) {
                GameClient.font.drawText(g, lists[listIndex].elementAt(i).toString(), 30, topY + i * 14, 0);
            }
        }
        if (id == paintGrid) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameClient.font.drawText(g, GameClient.getString(227), 120, 8, 1);
            int cellX = 40;
            int cellY = 40;
            int column = 1;
            if (iconSprite != null && cellFrameSprite != null) {
                // 12 cells in 4 columns and 3 rows on a 40 px pitch from (40,40). Cell i sits at
                // (40 + 40*(i%4), 40 + 40*(i/4)), so i = 5 lands at (80,80). achievements needs at
                // least 12 entries.
                for (int i = 0; i < 12; ++i) {
                    if (achievements[i] != 0) {
                        iconSprite.setFrame(i);
                        iconSprite.setPosition(cellX + 6, cellY + 7);
                        iconSprite.paint(g);
                    } else {
                        cellFrameSprite.setFrame(2);
                        cellFrameSprite.setPosition(cellX, cellY);
                        cellFrameSprite.paint(g);
                    }
                    if (cursorSlot == i) {
                        cellFrameSprite.setFrame(0);
                    } else {
                        cellFrameSprite.setFrame(1);
                    }
                    cellFrameSprite.setPosition(cellX, cellY);
                    cellFrameSprite.paint(g);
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
            GameClient.font.drawText(g, GameClient.getString(215 + cursorSlot), 120, 220, 1);
        }
        if (id == paintScores) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // The title string is chosen by rankingTitle, starting at string 186.
            GameClient.font.drawText(g, GameClient.getString(186 + rankingTitle), 120, 8, 1);
            if (hasEntries && statusCode != 400 && rankingCount > 0) {
                // Eight rows fit above y = 161. When ownRankIndex is over 50, one row is given up
                // for the separator line and the "50+" row drawn below.
                pageSize = 8;
                if (ownRankIndex > 50) {
                    --pageSize;
                }
                int first = pageStart;
                // The last index is min(pageStart + pageSize, rankingCount). rankingNames and rankingScores must
                // hold at least rankingCount entries.
                int last = pageStart + pageSize < rankingCount ? pageStart + pageSize : rankingCount;
                int row = 0;
                for (int i = first; i < last; ++i) {
                    // The entry whose index equals ownRankIndex is drawn in smallFont.
                    if (i == ownRankIndex) {
                        smallFont.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 12, 63 + 14 * row, 4);
                        smallFont.drawTextLimited(g, rankingNames[i], 35, 63 + 14 * row, 4, 115);
                        String scoreText = new StringBuffer().append("").append(rankingScores[i]).toString();
                        if (rankingScores[i] > 1000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
                        }
                        if (rankingScores[i] > 1000000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
                        }
                        smallFont.drawText(g, scoreText, 228, 63 + 14 * row, 8);
                    } else {
                        GameClient.font.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 12, 63 + 14 * row, 4);
                        GameClient.font.drawTextLimited(g, rankingNames[i], 35, 63 + 14 * row, 4, 115);
                        String scoreText = new StringBuffer().append("").append(rankingScores[i]).toString();
                        if (rankingScores[i] > 1000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
                        }
                        if (rankingScores[i] > 1000000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
                        }
                        GameClient.font.drawText(g, scoreText, 228, 63 + 14 * row, 8);
                    }
                    ++row;
                }
                // Below the separator at y 161, a "50+" row shows playerName and ownScore in
                // smallFont.
                if (ownRankIndex > 50) {
                    g.setColor(0xFFFFFF);
                    g.drawLine(15, 161, 225, 161);
                    smallFont.drawText(g, "50+", 12, 163, 4);
                    smallFont.drawTextLimited(g, playerName, 45, 163, 4, 115);
                    smallFont.drawText(g, new StringBuffer().append("").append(ownScore).toString(), 228, 163, 8);
                }
                int arrowY = GameClient.getImage(iconBase).getHeight() - sideArrowSprite.getHeight() >> 1;
                if (pageStart > 0) {
                    if (keyState == -2) {
                        sideArrowSprite.setFrame(1);
                    } else {
                        sideArrowSprite.setFrame(3);
                    }
                    sideArrowSprite.setPosition(120 - sideArrowSprite.getWidth(), 320 - GameClient.getImage(iconBase).getHeight() + arrowY);
                    sideArrowSprite.paint(g);
                }
                if (pageStart + pageSize < rankingCount) {
                    if (keyState == -5) {
                        sideArrowSprite.setFrame(0);
                    } else {
                        sideArrowSprite.setFrame(2);
                    }
                    sideArrowSprite.setPosition(120, 320 - GameClient.getImage(iconBase).getHeight() + arrowY);
                    sideArrowSprite.paint(g);
                }
            } else {
                // No rows to list. This picks a message menu and switches to menuLists[5] from
                // inside painting.
                boolean shown = false;
                if (musicFlag) {
                    if (rankingCount < 1 && hasEntries && statusCode != 402) {
                        shown = true;
                        listIndex = 9;
                        GameClient.enterScene(menuLists[5], 4);
                    } else if (statusCode == 402 && hasEntries) {
                        shown = true;
                        listIndex = 8;
                        GameClient.enterScene(menuLists[5], 4);
                    }
                }
                // && binds tighter than ||, so statusCode 400 alone selects menu 1 even when menu
                // 8 or 9 was just chosen above. The other conditions only apply while nothing was
                // shown yet.
                if (statusCode == 400 || rankingCount < 1 && hasEntries && !shown) {
                    listIndex = 1;
                    GameClient.enterScene(menuLists[5], 4);
                } else if (errorState == 1 && hasEntries && !shown) {
                    listIndex = 2;
                    GameClient.enterScene(menuLists[5], 4);
                }
                // lists[3] is drawn centred whichever menu was chosen above.
                int itemCount = lists[3].size();
                int topY = 160 - (itemCount >> 1) * 14;
                for (int i = 0; i < itemCount; ++i) {
                    GameClient.font.drawText(g, lists[3].elementAt(i).toString(), 30, topY + i * 14, 0);
                }
            }
        }
        if (id == paintTitle) {
            if (board.image != null) {
                g.drawImage(board.image, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            if (keyState == -6) {
                g.drawImage(GameClient.getImage(iconBase + 3), 0, 315, 36);
            } else {
                g.drawImage(GameClient.getImage(iconBase), 0, 315, 36);
            }
            GameClient.font.drawText(g, GameClient.getString(153), 120, 60, 1);
        }
        if (id == paintText) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameClient.font.drawText(g, GameClient.getString(178), 120, 8, 1);
            if (displayName != null && !displayName.equals("")) {
                GameClient.font.drawText(g, GameClient.getString(193), 120, 40, 1);
                GameClient.font.drawText(g, displayName, 120, 60, 1);
                GameClient.font.drawText(g, GameClient.getString(194), 120, 84, 1);
                panel.draw(g);
            } else {
                GameClient.font.drawText(g, GameClient.getString(194), 120, 84, 1);
                panel.draw(g);
            }
        }
        if (id == paintBackground) {
            if (!hasBackground) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            // Image 46 is centred at the top on every screen except menuLists[5].
            if (currentScreen != menuLists[5] && GameClient.hasObject(46)) {
                g.drawImage(GameClient.getImage(46), 240 - GameClient.getImage(46).getWidth() >> 1, 0, 0);
            }
        }
        if (id == paintCredits) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (animSprite != null) {
                for (int i = 0; i < 4; ++i) {
                    animSprite.setFrame(framePairs[i][animStep] + animFrame);
                    animSprite.setPosition(spriteBounds[i][0], spriteBounds[i][1]);
                    animSprite.paint(g);
                }
                animSprite.setFrame(animFrames[animDir]);
                animSprite.setPosition(spriteBounds[4][0], spriteBounds[4][1]);
                animSprite.paint(g);
                // Timing advances only while this element is repainted. animStep alternates 0/1
                // every 500 ms, and animDir walks 0..3 through animFrames.
                if (System.currentTimeMillis() - animTime > 500L) {
                    animStep = animStep < 1 ? (byte)(animStep + 1) : 0;
                    animDir = animDir < 3 ? (byte)(animDir + 1) : 0;
                    animTime = System.currentTimeMillis();
                }
                // Every 2 s animFrame toggles between 0 and 2. It is added to the framePairs
                // frames of the four outer sprites.
                if (System.currentTimeMillis() - lastTickStatic > 2000L) {
                    animFrame = animFrame == 2 ? (byte)0 : 2;
                    lastTickStatic = System.currentTimeMillis();
                }
            }
            GameClient.font.drawText(g, new StringBuffer().append(GameClient.getString(213)).append(GameClient.getString(214)).append(GameClient.getString(214)).append(GameClient.getString(214)).toString(), 220, 300, 8);
            if (GameClient.hasObject(46)) {
                g.drawImage(GameClient.getImage(46), 240 - GameClient.getImage(46).getWidth() >> 1, 0, 0);
            }
            // While listsLoaded is set, the bar end is always 240 - barX. Painting the white
            // screen clears listsLoaded.
            int barEnd = colorIndex != 0 && !listsLoaded ? 320 - barX : 240 - barX;
            // progress bar length in 10-bit fixed point
            int filledEnd = barX + ((barEnd - barX << 10) / barSteps) * loadProgress >> 10;
            for (int i = barX; i < filledEnd; i += barImage.getWidth() << 1) {
                g.drawImage(barImage, i, 290, 0);
            }
            ++creditsOffset;
            if (creditsOffset == 5) {
                GameClient.startThread(pendingAction);
            }
        }
        if (id > resumeMenuBase - 1 && id < resumeMenuBase + 7) {
            int option = id - resumeMenuBase;
            int labelId = 0;
            boolean hasArrows = false;
            switch (option) {
                case 0: {
                    labelId = 154;
                    focusKind = -1L;
                    break;
                }
                case 1: {
                    labelId = 155;
                    focusKind = -1L;
                    break;
                }
                case 2: {
                    labelId = soundIcons[GameClient.soundFlag];
                    hasArrows = true;
                    focusKind = 0L;
                    break;
                }
                case 3: {
                    labelId = vibrationIcons[GameClient.vibrationFlag];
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
            GameClient.drawCellAt(g, 0, x, y, width, height, true, labelId, false, -1);
            if (hasArrows) {
                int arrowY = height - sideArrowSprite.getHeight() >> 1;
                if (keyState == -2) {
                    sideArrowSprite.setFrame(1);
                } else {
                    sideArrowSprite.setFrame(3);
                }
                sideArrowSprite.setPosition(x, y + arrowY);
                sideArrowSprite.paint(g);
                if (keyState == -5) {
                    sideArrowSprite.setFrame(0);
                } else {
                    sideArrowSprite.setFrame(2);
                }
                sideArrowSprite.setPosition(x + width - sideArrowSprite.getWidth(), y + arrowY);
                sideArrowSprite.paint(g);
            }
        }
        // Ids resumeMenuBase + 7 to + 13, the false variant of the seven setup entries.
        if (id > resumeMenuBase + 6 && id < resumeMenuBase + 14) {
            int option = id - resumeMenuBase - 7;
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
                    labelId = soundIcons[GameClient.soundFlag];
                    hasArrows = true;
                    break;
                }
                case 3: {
                    labelId = vibrationIcons[GameClient.vibrationFlag];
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
            GameClient.drawCellAt(g, 0, x, y, width, height, false, labelId, false, -1);
            if (hasArrows) {
                int arrowY = height - sideArrowSprite.getHeight() >> 1;
                sideArrowSprite.setFrame(3);
                sideArrowSprite.setPosition(x, y + arrowY);
                sideArrowSprite.paint(g);
                sideArrowSprite.setFrame(2);
                sideArrowSprite.setPosition(x + width - sideArrowSprite.getWidth(), y + arrowY);
                sideArrowSprite.paint(g);
            }
        }
    }

  // Dispatches a menu event: kind is the event type, command the menu it came from, index the chosen item.
  public static final void handleCommand(int kind, Vector command, int index) throws Exception {
    if (kind == 2) {
      if (command == menuLists[20]) {
        menuState = 5;
        refreshNeeded = true;
      }
      if (command == menuLists[15]) {
        if (panel.getText().trim().length() > 0) {
          playerName = panel.getText();
          panel.clear();
          // renamePending is raised only when nameConfirmed was already false, and nameConfirmed is
          // then always reset.
          if (!nameConfirmed) {
            renamePending = true;
          }
          nameConfirmed = false;
          enterScene(menuLists[14]);
        }
        else {
          panel.clear();
          if (playerName != null) {
            panel.setText(playerName);
          }
          else {
            panel.setText("");
          }
        }
      }
      if (command == menuLists[5]) {
        switch (listIndex) {
          case 0:
            hasEntries = false;
            new Thread(app).start();
            enterScene(menuLists[16]);
            hasSaveFile = false;
            break;

          case 1:
            enterScene(menuLists[14]);
            break;

          case 2:
            enterScene(menuLists[14]);
            break;

          case 5:
            resetScores();
            enterScene(menuLists[3]);
            break;

          case 8:
            enterScene(menuLists[21]);
            break;

          case 9:
            enterScene(menuLists[21]);
            break;
        }
      }
      if (command == menuLists[18]) {
        // Cycles through the six modes.
        shownMode = shownMode < 5 ? (byte) (shownMode + 1) : 0;
        // Each mode change restarts the tick timestamp from now; the selection cases below
        // reset it to 0 instead.
        lastTickMillis = System.currentTimeMillis();
      }
    }
    if (kind == 0) {
      if (command == menuLists[21]) {
        pageStart = 0;
        entryCount = 0;
        switch (index) {
          case 0:
            enterScene(menuLists[18]);
            break;

          case 1:
            statusCode = 200;
            errorState = -1;
            listIndex = 0;
            musicFlag = true;
            // Setting listIndex to 0 first matters: without a save file, the nested call runs
            // the kind-2 menuLists[5] branch, which switches on listIndex and so takes its case 0
            // path.
            if (hasSaveFile) {
              enterScene(menuLists[5]);
            }
            else {
              handleCommand(2, menuLists[5], 0);
            }
            break;

          case 2:
            statusCode = 200;
            errorState = -1;
            listIndex = 0;
            musicFlag = false;
            if (hasSaveFile) {
              enterScene(menuLists[5]);
            }
            else {
              handleCommand(2, menuLists[5], 0);
            }
            break;

          case 3:
            enterScene(menuLists[14]);
            break;
        }
      }
      if (command == menuLists[15]) {
        switch (index) {
          case 1:
            panel.clear();
            panel.setText("");
            if (nameConfirmed) {
              hasBackground = false;
              enterScene(menuLists[2]);
            }
            else {
              enterScene(menuLists[14]);
            }
            break;

          case 0:
            if (panel.getText().trim().length() > 0) {
              playerName = panel.getText();
              panel.clear();
              if (!nameConfirmed) {
                renamePending = true;
              }
              nameConfirmed = false;
              enterScene(menuLists[14]);
            }
            else {
              panel.clear();
              if (playerName != null) {
                panel.setText(playerName);
              }
              else {
                panel.setText("");
              }
            }
        }
      }
      // Every kind-0 event except menuLists[10] clears this flag, so menuLists[10]'s "back" can
      // return to menuLists[13] only if it was reached straight from there.
      if (command != menuLists[10]) {
        eventQueued = false;
      }
      if (command == menuLists[0]) {
        if (index > -1 && index < 7) {
          setFlagByte(0, index);
          applyDefaults();
        }
        // The branch reads the previous selectedIndex before it is overwritten below. With -1
        // (nothing chosen yet) it goes to menuLists[1], otherwise to menuLists[3].
        if (selectedIndex != -1) {
          enterScene(menuLists[3]);
        }
        else {
          enterScene(menuLists[1]);
        }
        selectedIndex = index;
      }
      // Runs on every kind-0 event, passing whether the event came from menuLists[4].
      playSfx(command == menuLists[4]);
      if (command == menuLists[1]) {
        switch (index) {
          case 2:
            enterScene(menuLists[9], 1);
            break;
        }
      }
      if (command == menuLists[6]) {
        switch (index) {
          case 0:
            // keyHeld picks the return screen; option 1 finishes the backdrop only when it is
            // set, then exits.
            if (keyHeld) {
              enterScene(menuLists[13]);
            }
            else {
              enterScene(menuLists[2]);
            }
            break;

          case 1:
            if (keyHeld) {
              board.finish();
            }
            exitApp();
            break;
        }
      }
      if (command == menuLists[10]) {
        switch (index) {
          case 0:
            buildPage(0);
            enterScene(menuLists[11]);
            break;

          case 1:
            buildPage(1);
            enterScene(menuLists[11]);
            break;

          case 2:
            buildPage(2);
            enterScene(menuLists[11]);
            break;

          case 3:
            buildPage(3);
            enterScene(menuLists[11]);
            break;

          case 4:
            buildPage(4);
            enterScene(menuLists[11]);
            break;

          case 5:
            buildPage(5);
            enterScene(menuLists[11]);
            break;

          case 6:
            clearPage();
            if (eventQueued) {
              enterScene(menuLists[13]);
            }
            else {
              enterScene(menuLists[2]);
            }
            break;
        }
      }
      if (command == menuLists[2]) {
        switch (index) {
          case 0:
            enterScene(menuLists[4], 4);
            break;

          case 1:
            // Cleared here and set in startNewGame; the menuLists[17] handlers use it to return to
            // menuLists[4] when true or menuLists[2] when false.
            busy = false;
            enterScene(menuLists[17], 4);
            break;

          case 2:
            controller.show(0, null);
            break;

          case 3:
            if (nameConfirmed) {
              enterScene(menuLists[15], 4);
            }
            else {
              enterScene(menuLists[14], 4);
            }
            break;

          case 4:
            enterScene(menuLists[3], 4);
            break;

          case 5:
            enterScene(menuLists[10], 4);
            break;

          case 6:
            enterScene(menuLists[20], 4);
            break;

          case 7:
            enterScene(menuLists[6], 4);
            // Cleared after navigating, so menuLists[6] reached from the main menu always returns
            // to menuLists[2].
            keyHeld = false;
            break;
        }
      }
      if (command == menuLists[14]) {
        pageStart = 0;
        entryCount = 0;
        // Items 2..7 set shownMode = index-2 and rankingTitle = index-1. statsFilter = index-2
        // except item 2, which uses statsLimit = 1. For example, index 5 gives shownMode 3,
        // statsFilter 3, rankingTitle 4. Item 1 leaves statusCode and errorState untouched.
        switch (index) {
          case 8:
            lists[0] = null;
            lists[1] = null;
            lists[2] = null;
            lists[3] = null;
            lists[7] = null;
            hasBackground = false;
            enterScene(menuLists[2]);
            break;

          case 7:
            shownMode = 5;
            lastTickMillis = 0;
            statusCode = 200;
            errorState = -1;
            statsFilter = 5;
            statsLimit = 0;
            rankingTitle = 6;
            // Without progress the chooser goes to menuLists[18]; with progress it goes straight to
            // menuLists[21].
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;

          case 6:
            shownMode = 4;
            lastTickMillis = 0;
            statusCode = 200;
            errorState = -1;
            statsFilter = 4;
            statsLimit = 0;
            rankingTitle = 5;
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;

          case 5:
            shownMode = 3;
            lastTickMillis = 0;
            statusCode = 200;
            errorState = -1;
            statsFilter = 3;
            statsLimit = 0;
            rankingTitle = 4;
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;

          case 4:
            shownMode = 2;
            lastTickMillis = 0;
            statusCode = 200;
            errorState = -1;
            statsFilter = 2;
            statsLimit = 0;
            rankingTitle = 3;
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;

          case 3:
            shownMode = 1;
            lastTickMillis = 0;
            statusCode = 200;
            errorState = -1;
            statsFilter = 1;
            statsLimit = 0;
            rankingTitle = 2;
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;

          case 2:
            shownMode = 0;
            lastTickMillis = 0;
            statusCode = 200;
            errorState = -1;
            statsFilter = 0;
            statsLimit = 1;
            rankingTitle = 1;
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;

          case 0:
            panel.clear();
            if (playerName == null) {
              panel.setText("");
            }
            else {
              panel.setText(playerName);
            }
            enterScene(menuLists[15]);
            break;

          case 1:
            shownMode = 0;
            lastTickMillis = 0;
            statsFilter = 0;
            statsLimit = 0;
            rankingTitle = 0;
            if (!hiscoreEnabled) {
              enterScene(menuLists[18]);
            }
            else {
              enterScene(menuLists[21]);
            }
            break;
        }
      }
      if (command == menuLists[4]) {
        // Items 1..5 are gated by trialActive and redirect to menuLists[20] when locked; item 0 is
        // never gated. Only thresholds[0] differs between items (63, 75 or 96); thresholds 1..4
        // are always 1000, 2000, 3000 and 6000.
        switch (index) {
          case 6:
            enterScene(menuLists[2]);
            break;

          case 5:
            if (trialActive) {
              enterScene(menuLists[20], 4);
            }
            else {
              worker.enabled = true;
              worker.pending = false;
              worker.hue = 24;
              worker.minutes = 10;
              worker.index = 5;
              worker.values[0] = 75;
              worker.values[1] = 1000;
              worker.values[2] = 2000;
              worker.values[3] = 3000;
              worker.values[4] = 6000;
              enterScene(menuLists[7]);
              pendingAction = 1;
            }
            break;

          case 4:
            if (trialActive) {
              enterScene(menuLists[20], 4);
            }
            else {
              worker.enabled = true;
              worker.pending = true;
              worker.hue = 240;
              worker.minutes = 10;
              worker.index = 4;
              worker.values[0] = 75;
              worker.values[1] = 1000;
              worker.values[2] = 2000;
              worker.values[3] = 3000;
              worker.values[4] = 6000;
              enterScene(menuLists[7]);
              pendingAction = 1;
            }
            break;

          case 3:
            if (trialActive) {
              enterScene(menuLists[20], 4);
            }
            else {
              worker.enabled = true;
              worker.pending = false;
              worker.hue = 281;
              worker.minutes = 5;
              worker.index = 3;
              worker.values[0] = 96;
              worker.values[1] = 1000;
              worker.values[2] = 2000;
              worker.values[3] = 3000;
              worker.values[4] = 6000;
              enterScene(menuLists[7]);
              pendingAction = 1;
            }
            break;

          case 2:
            if (trialActive) {
              enterScene(menuLists[20], 4);
            }
            else {
              worker.enabled = false;
              worker.pending = false;
              worker.hue = 240;
              worker.minutes = 10;
              worker.index = 2;
              worker.values[0] = 63;
              worker.values[1] = 1000;
              worker.values[2] = 2000;
              worker.values[3] = 3000;
              worker.values[4] = 6000;
              enterScene(menuLists[7]);
              pendingAction = 1;
            }
            break;

          case 1:
            if (trialActive) {
              enterScene(menuLists[20], 4);
            }
            else {
              worker.enabled = true;
              worker.pending = false;
              worker.hue = 117;
              worker.minutes = 10;
              worker.index = 1;
              worker.values[0] = 75;
              worker.values[1] = 1000;
              worker.values[2] = 2000;
              worker.values[3] = 3000;
              worker.values[4] = 6000;
              enterScene(menuLists[7]);
              pendingAction = 1;
            }
            break;

          case 0:
            worker.enabled = true;
            worker.pending = false;
            worker.hue = 231;
            worker.minutes = 5;
            worker.index = 0;
            worker.values[0] = 63;
            worker.values[1] = 1000;
            worker.values[2] = 2000;
            worker.values[3] = 3000;
            worker.values[4] = 6000;
            enterScene(menuLists[7]);
            pendingAction = 1;
            break;
        }
      }
      if (command == menuLists[13]) {
        // Set for any event from this screen, so later "back" actions from menuLists[3], [6] and
        // [10] return here rather than to menuLists[2].
        eventQueued = true;
        switch (index) {
          case 0:
            lists[4] = null;
            lists[6] = null;
            lists[9] = null;
            if (board != null) {
              board.active = false;
              board.stopping = true;
            }
            menuState = 3;
            flagAll();
            break;

          case 1:
            // listIndex records which item opened menuLists[19]. Its confirm option (index 1)
            // acts on 4, 6 or 9; any other value does nothing.
            listIndex = 9;
            enterScene(menuLists[19], 0);
            break;

          case 5:
            listIndex = 4;
            enterScene(menuLists[19], 0);
            break;

          case 6:
            listIndex = 6;
            enterScene(menuLists[19], 0);
            break;
        }
      }
      if (command == menuLists[19]) {
        switch (index) {
          case 0:
            enterScene(menuLists[13], 0);
            break;

          case 1:
            if (listIndex == 4) {
              enterScene(menuLists[7]);
              pendingAction = 2;
              nextSubState = 2;
            }
            else if (listIndex == 6) {
              exitApp();
            }
            else if (listIndex == 9) {
              if (board != null) {
                board.start();
              }
              menuState = 3;
            }
            break;
        }
      }
      if (command == menuLists[3]) {
        switch (index) {
          case 6:
            enterScene(menuLists[2]);
            break;

          case 4:
            // Value 5 makes the kind-2 and kind-3 menuLists[5] handlers return to menuLists[3]
            // instead of menuLists[21].
            listIndex = 5;
            enterScene(menuLists[5]);
            break;

          case 3:
            enterScene(menuLists[0]);
            break;
        }
      }
      if (command == menuLists[17]) {
        // A failure in setFlagBitsAll or reloadAll is swallowed; the sprites are still dropped and
        // navigation still happens. Here hasBackground is cleared only if both calls succeed.
        try {
          setFlagBitsAll(new int[]{215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227}, 1);
          reloadAll();
          hasBackground = false;
        }
        catch (Exception e) {
        }
        iconSprite = null;
        cellFrameSprite = null;
        if (busy) {
          enterScene(menuLists[4], 4);
        }
        else {
          enterScene(menuLists[2], 4);
        }
      }
      if (command == menuLists[11]) {
        switch (index) {
          case 0:
            enterScene(menuLists[10]);
            break;
        }
      }
    }
    if (kind == 3) {
      if (command == menuLists[20]) {
        // Mirrors the kind-2 handler: both set menuState to 5, but this one clears refreshNeeded
        // instead of setting it.
        menuState = 5;
        refreshNeeded = false;
      }
      if (command == menuLists[6]) {
        if (keyHeld) {
          enterScene(menuLists[13]);
        }
        else {
          enterScene(menuLists[2]);
        }
      }
      if (command == menuLists[2]) {
        enterScene(menuLists[6], 4);
      }
      if (command == menuLists[4]) {
        enterScene(menuLists[2]);
      }
      if (command == menuLists[10]) {
        clearPage();
        if (eventQueued) {
          enterScene(menuLists[13]);
        }
        else {
          enterScene(menuLists[2]);
        }
      }
      if (command == menuLists[11]) {
        enterScene(menuLists[10]);
      }
      if (command == menuLists[3]) {
        lists[5] = null;
        if (eventQueued) {
          enterScene(menuLists[13]);
        }
        else {
          enterScene(menuLists[2]);
        }
      }
      if (command == menuLists[0]) {
        if (selectedIndex != -1) {
          enterScene(menuLists[3]);
        }
      }
      if (command == menuLists[17]) {
        hasBackground = false;
        try {
          setFlagBitsAll(new int[]{215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227}, 1);
          reloadAll();
        }
        catch (Exception e) {
        }
        iconSprite = null;
        cellFrameSprite = null;
        if (busy) {
          enterScene(menuLists[4], 4);
        }
        else {
          enterScene(menuLists[2], 4);
        }
      }
      if (command == menuLists[14]) {
        hasBackground = false;
        lists[0] = null;
        lists[1] = null;
        lists[2] = null;
        lists[3] = null;
        lists[7] = null;
        hasBackground = false;
        enterScene(menuLists[2]);
      }
      if (command == menuLists[21]) {
        enterScene(menuLists[14]);
      }
      if (command == menuLists[16]) {
        enterScene(menuLists[21]);
      }
      if (command == menuLists[5]) {
        // Every menu value except 5 backs out to menuLists[21]; an unlisted value leaves the screen
        // unchanged.
        switch (listIndex) {
          case 0:
            enterScene(menuLists[21]);
            break;

          case 1:
            enterScene(menuLists[21]);
            break;

          case 2:
            enterScene(menuLists[21]);
            break;

          case 3:
            enterScene(menuLists[21]);
            break;

          case 4:
            enterScene(menuLists[21]);
            break;

          case 5:
            enterScene(menuLists[3]);
            break;

          case 8:
            enterScene(menuLists[21]);
            break;

          case 9:
            enterScene(menuLists[21]);
            break;
        }
      }
      if (command == menuLists[18]) {
        digitSprite = null;
        // The preview sprite is released before leaving. The target mirrors the forward path:
        // menuLists[14] without progress, menuLists[21] with it.
        if (!hiscoreEnabled) {
          enterScene(menuLists[14]);
        }
        else {
          enterScene(menuLists[21]);
        }
      }
      if (command == menuLists[15]) {
        panel.clear();
        panel.setText("");
        if (nameConfirmed) {
          hasBackground = false;
          enterScene(menuLists[2]);
        }
        else {
          enterScene(menuLists[14]);
        }
      }
    }
  }

  /**
   * Drops the current screen, then opens and shows menuLists[13] at position 0.
   */
  public static final void returnToMenu(boolean fromDialog) {
    currentScreen = null;
    setNodeId(menuLists[13], 0);
    enterScene(menuLists[13], 0);
    animating = false;
  }

  public static final void startNewGame(boolean menuChoice) {
    // Setting busy makes a later menuLists[17] exit return to menuLists[4]. stopPlayer and
    // saveRecords run before the switch to menuLists[7].
    busy = true;
    stopPlayer();
    currentScreen = null;
    saveRecords();
    enterScene(menuLists[7], 0);
    // pendingAction and nextSubState are set after enterScene; sub-state 17 here versus 2 in
    // continueGame.
    pendingAction = 2;
    nextSubState = 17;
    animating = false;
  }

  public static final void continueGame(boolean fromDialog) {
    currentScreen = null;
    enterScene(menuLists[7], 0);
    if (hasObject(109)) {
      setFlagBits(109, 2);
    }
    pendingAction = 2;
    nextSubState = 2;
    animating = false;
  }

    public static final void updateTimers(Vector nextScreen) throws Exception {

        if (menuLists == null) return;

        if (blinkEnabled && System.currentTimeMillis() - delayStart > 400L) {
            blinkEnabled = false;
            blinkState = true;
            handleCommand(delayedCode, delayedArgs, delayedState);
            delayStart = -1L;
        }

        if (!keyRepeat && System.currentTimeMillis() - idleSince > 3000L) {
            keyRepeat = true;
            if (hasObject(48)) {
                getImage(48).getWidth();
            }
        }

        if (nextScreen == menuLists[8]) {
            if (startMillis == 0L) startMillis = System.currentTimeMillis();
            if (System.currentTimeMillis() - startMillis > 3000L) {
                listsLoaded = true;
                pendingAction = 0;
                enterScene(menuLists[7], 0);
                startMillis = 0L;
            }
            return;
        }

        if (nextScreen == menuLists[9]) {
            if (startMillis == 0L) startMillis = System.currentTimeMillis();
            if (System.currentTimeMillis() - startMillis > 3000L) {
                enterScene(menuLists[2], 4);
                startMillis = 0L;
            }
            return;
        }

        if (nextScreen == menuLists[18]) {
            if (lastTickMillis == 0L) lastTickMillis = System.currentTimeMillis();
            if (System.currentTimeMillis() - lastTickMillis > 3000L) {
                shownMode = (byte)(shownMode < 5 ? shownMode + 1 : 0);
                lastTickMillis = System.currentTimeMillis();
            }
        }
    }

    public static final void enterMenu() {
        keyState = 16777215;
        focusKind = -1L;

        if (nextScene == menuLists[20]) {
            stopPlayer();
            listIndex = 10;
            if (redrawNeeded) {
                lists[10] = wrapText(font,
                    new StringBuffer().append(getString(238)).append((char)10).append("#separator#")
                        .append((char)10).append(getString(239)).toString(), 190);
            } else {
                lists[10] = wrapText(font, getString(210), 190);
            }
            redrawNeeded = false;
        }

        if (nextScene == menuLists[21]) {
            menuWidth = 109;
            menuHeight = countFlagged(menuLists[21]) * 14;
        }

        if (nextScene == menuLists[1]) {
            if (hasObject(49)) {
                try {
                    setFlagBits(49, 2);
                    setFlagBits(50, 2);
                    reloadAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            lists[8] = wrapText(font, getString(129), 190);
            menuWidth = 109;
            menuHeight = countFlagged(menuLists[1]) * 14;
        }

        if (nextScene == menuLists[2]) {
            if (hasObject(51)) {
                try {
                    setFlagBits(51, 2);
                    reloadAll();
                } catch (Exception e) { e.printStackTrace(); }
            }
            lists[10] = wrapText(font, getString(210), 190);
            menuWidth = 67;
            menuHeight = countFlagged(menuLists[2]) * 14;
        }

        if (nextScene == menuLists[0]) {
            menuWidth = screenWidth - 7;
            menuHeight = countFlagged(menuLists[0]) * 14;
        }

        if (nextScene == menuLists[3]) {
            try {
                setAll(new int[]{236}, 1);
                reloadAll();
                lists[5] = wrapText(font, getString(236), 190);
                setFlagBitsAll(new int[]{236}, 1);
                reloadAll();
            } catch (Exception e) {}
            setNodeFlag(menuLists[3], 2, false);
            selectFirstFlagged(menuLists[3]);
            menuWidth = 81;
            menuHeight = countFlagged(menuLists[3]) * 14;
        }

        if (nextScene == menuLists[4]) {
            menuWidth = 81;
            menuHeight = countFlagged(menuLists[4]) * 14;
        }

        if (nextScene == menuLists[6]) {
            lists[4] = wrapText(font, getString(206), 190);
            lists[6] = wrapText(font, getString(172), 190);
            lists[9] = wrapText(font, getString(237), 190);
            menuWidth = 109;
            menuHeight = countFlagged(menuLists[6]) * 14;
        }

        if (nextScene == menuLists[14]) {
            hasBackground = true;
            try {
                setAll(new int[]{195, 196, 234, 235, 203, 232, 233}, 1);
                reloadAll();
                lists[0] = wrapText(font, getString(195), 190);
                lists[1] = wrapText(font, getString(196), 190);
                lists[2] = wrapText(font, getString(234), 190);
                lists[3] = wrapText(font, getString(235), 190);
                lists[7] = wrapText(font, getString(203), 190);
                lists[8] = wrapText(font, getString(232), 190);
                lists[9] = wrapText(font, getString(233), 190);
                setFlagBitsAll(new int[]{195, 196, 234, 235, 203, 232, 233}, 1);
                reloadAll();
            } catch (Exception e) {}
            menuWidth = 67;
            menuHeight = countFlagged(menuLists[14]) * 14;
        }

        if (nextScene == menuLists[10]) {
            menuWidth = 81;
            menuHeight = countFlagged(menuLists[10]) * 14;
        }

        if (nextScene == menuLists[15]) {
            hasBackground = true;
            if (displayName != null && !displayName.equals("")) {
                menuWidth = 30;
                menuHeight = 130;
            } else {
                menuWidth = 69;
                menuHeight = 90;
            }
        }

        if (nextScene == menuLists[17]) {
            menuWidth = 30;
            menuHeight = 140;
            if (iconSprite == null && cellFrameSprite == null) {
                hasBackground = true;
                try {
                    int[] textIds = {215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227};
                    setAll(textIds, 1);
                    setByte(19, 2);
                    setByte(18, 2);
                    reloadAll();
                    iconSprite = new Sprite(getImage(19), 28, 28);
                    cellFrameSprite = new Sprite(getImage(18), 41, 42);
                    setFlagBits(19, 2);
                    setFlagBits(18, 2);
                    reloadAll();
                } catch (Exception e) {}
            }
        }

        if (nextScene == menuLists[18]) {
            try {
                setByte(42, 2);
                reloadAll();
                digitSprite = new Sprite(getImage(42), 4, 7);
                setFlagBits(42, 2);
                reloadAll();
            } catch (Exception e) {}
            menuWidth = 68;
            menuHeight = 80;
        }

        if (nextScene == menuLists[13]) {
            menuWidth = 81;
            menuHeight = countFlagged(menuLists[13]) * 14;
        }

        if (nextScene == menuLists[19]) {
            lists[4] = wrapText(font, getString(206), 190);
            lists[6] = wrapText(font, getString(172), 190);
            lists[9] = wrapText(font, getString(237), 190);
            menuWidth = 109;
            menuHeight = countFlagged(menuLists[19]) * 14;
        }

        if (nextScene == menuLists[7]) {
            creditsOffset = 0;
            loadProgress = 0;
        }

        if (nextScene == menuLists[5]) {
            int lines = lists[listIndex].size();
            menuWidth = 160 - (lines >> 1) * 14;
            menuHeight = 14 * (lines + 1);
        }
    }

    public static final void buildPage(int pageIndex) {
        try {
            int[] imageIds = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 20};
            setAll(imageIds, 2);

            if (currentList == null) {
                int[] textIds = {197, 198, 199, 202, 200, 201, 244};
                setAll(textIds, 1);
            }

            reloadAll();

            if (pageIndex == 5) {
                String text = getString(197 + pageIndex);
                String before = text.substring(0, text.indexOf("#MIDlet-Version#"));
                String versionText = "v" + vendorInfo;
                String after = text.substring(text.indexOf("#MIDlet-Version#") + "#MIDlet-Version#".length());
                currentList = wrapText(font, new StringBuffer().append(before).append(versionText).append(after).toString(), 220);
            } else if (!hiscoreEnabled && pageIndex == 1) {
                currentList = wrapText(font, getString(244), 220);
            } else {
                currentList = wrapText(font, getString(197 + pageIndex), 220);
            }

            scrollOffset = 0;
            contentHeight = 0;

            for (int i = 0; i < currentList.size(); i++) {
                String item = currentList.elementAt(i).toString();

                if (item.startsWith("#image:")) {
                    item = item.substring(7);
                    int imgIdx = Integer.parseInt(item) - 1;
                    contentHeight += getImage(imgIdx + 88).getHeight();
                } else {
                    contentHeight += 14;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void clearPage() {
        try {
            int[] imageIds = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 20};
            setFlagBitsAll(imageIds, 2);

            int[] textIds = {197, 198, 199, 202, 200, 201, 244};
            setFlagBitsAll(textIds, 1);

            currentList.removeAllElements();
            currentList = null;
            reloadAll();
        } catch (Exception e) {}
    }

    public static final boolean isScreenActive() {
        if (currentScreen == menuLists[11]) {
            return true;
        }
        return false;
    }

    public static final void flagMissing(Vector fragment, String text) {
        if (text != null) {
            for (int i = 0; i < languages.length; i++) {
                if (text.indexOf(languages[i]) == -1) {
                    setNodeFlag(fragment, i, false);
                }
            }
        }
    }

    public static final void closeDialog() {
        try {
            int[] imageIds = {46};
            setFlagBitsAll(imageIds, 2);
            reloadAll();
        } catch (Exception e) {}
        loadProgress++;
        animSprite = null;
    }

    public static final void openDialog() {
        try {
            int[] imageIds = {46};
            setAll(imageIds, 2);
            reloadAll();
            setFlagBits(30, 2);
            reloadAll();
        } catch (Exception e) {}
        loadProgress++;
    }

    // Reads the server address and application id from the bundled "/adc" resource.
    public static final boolean loadServerConfig() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/adc"));
        try {
            beginRequest(null);
            responseReceived = true;
            if (readResponse(stream)) {
                serverUrl = readEntry(0).readUTF();
                appId = readEntry(1).readUTF();
                configLoaded = true;
            }
        } catch (Exception e) {
            serverUrl = null;
            appId = "<null>";
        }
        endRequest();
        return configLoaded;
    }

    public static final void beginRequest(String type) {
        requestType = type;
        responseReceived = false;
        rootNode = createNode(null, -3);
    }

    public static final boolean endRequest() {
        boolean received = responseReceived || sendRequest();
        responseReceived = false;
        rootNode = null;
        return received;
    }

    public static final int nodeType(Object node) {
        return ((int[]) ((Object[]) node)[0])[0];
    }

    public static final DataInputStream readEntry(int type) throws IOException {
        return readNode(rootNode, type);
    }

    public static final Object findEntry(int type) {
        return findChild(rootNode, type);
    }

    public static final DataOutputStream writeEntry(int type) {
        return addOutputNode(rootNode, type);
    }

    public static final Object addNode(int type) {
        return createNode(rootNode, type);
    }

    public static final DataInputStream readNode(Object node, int type) throws IOException {
        return new DataInputStream(new ByteArrayInputStream((byte[]) ((Object[]) findChild(node, type))[1]));
    }

    public static final Object findChild(Object node, int type) {
        return searchChildren(node, type, true);
    }

    // type -1 matches any child, -2 continues with the type of the current child.
    public static final Object searchChildren(Object node, int type, boolean fromStart) {
        if (!responseReceived) {
            sendRequest();
        }
        Object[] fields = (Object[]) node;
        int[] header = (int[]) fields[0];
        Vector children = (Vector) fields[3];
        int size = children.size();
        if (size > 0) {
            int index = header[1];
            int currentType = nodeType(children.elementAt(index));
            if (type == -2) {
                type = currentType;
            }
            if (fromStart || index >= size || type != currentType) {
                index = -1;
            }
            while (++index < size) {
                Object child = children.elementAt(index);
                if (type == -1 || nodeType(child) == type) {
                    header[1] = index;
                    return child;
                }
            }
        }
        return null;
    }

    public static final Object enterFirstChild(Object node) {
        int parentType;
        if (node != null) {
            parentType = nodeType(node);
            node = searchChildren(node, -1, true);
        } else {
            parentType = 0;
        }
        return wrapChild(node, parentType);
    }

    public static final Object enterNextChild(Object node) {
        int parentType;
        if (node != null) {
            parentType = nodeType(node);
            node = searchChildren(node, -2, false);
        } else {
            parentType = 0;
        }
        return wrapChild(node, parentType);
    }

    public static final Object wrapChild(Object node, int parentType) {
        if (node != null && nodeType(node) != ++parentType) {
            Vector vector = new Vector();
            vector.addElement(node);
            node = createNode(null, parentType);
            ((Object[]) node)[3] = vector;
        }
        return node;
    }

    public static final void pushChild(Object node) {
        createNode(node, nodeType(node) + 1);
        int[] header = (int[]) ((Object[]) node)[0];
        header[1]++;
    }

    public static final DataOutputStream addOutputNode(Object node, int type) {
        Vector children = (Vector) ((Object[]) node)[3];
        int parentType = nodeType(node);
        Object last;
        if (children.size() > 0 && nodeType(last = children.lastElement()) == parentType + 1) {
            children = (Vector) ((Object[]) last)[3];
        }
        Object[] fields = new Object[4];
        int[] header = new int[2];
        fields[0] = header;
        header[0] = type;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        fields[2] = stream;
        children.addElement(fields);
        return new DataOutputStream(stream);
    }

    // A node is Object[4]: {int[]{type, cursor}, byte[] data, ByteArrayOutputStream out, Vector children}.
    public static final Object createNode(Object parent, int type) {
        Object[] fields = new Object[4];
        int[] header = new int[2];
        fields[0] = header;
        header[0] = type;
        fields[3] = new Vector();
        if (parent != null) {
            ((Vector) ((Object[]) parent)[3]).addElement(fields);
        }
        return fields;
    }

    public static final boolean sendRequest() {
        DataInputStream input = null;
        DataOutputStream output = null;
        responseReceived = false;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(serverUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-Ver", vendorInfo);
            connection.setRequestProperty("X-App-id", appId);
            if (uid != null) {
                connection.setRequestProperty("X-User-uid", uid);
            }
            connection.setRequestProperty("X-R-type", requestType);
            connection.setRequestProperty("X-Locale", worker.currentMessage());
            if (!vendor.equals("")) {
                connection.setRequestProperty("X-Vendor", vendor);
            }
            output = connection.openDataOutputStream();
            writeData(output);
            output.close();
            output = null;
            if (connection.getResponseCode() == 200) {
                input = connection.openDataInputStream();
                responseReceived = connection.getLength() == 0L || readResponse(input);
                statusCode = connection.getHeaderFieldInt("X-Status", 400);
            } else {
                statusCode = 400;
            }
        } catch (Exception e) {
            statusCode = 400;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {}
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
        }
        return responseReceived;
    }

    // Decodes the scrambled payload, verifies its checksum and parses it into the root node.
    public static final boolean readResponse(DataInputStream stream) throws IOException {
        boolean valid;
        try {
            int seed = stream.readInt();
            int multiplierKey = seed * -seed;
            int multiplier = stream.readInt() ^ multiplierKey;
            int modulusKey = multiplierKey * -multiplierKey;
            int modulus = stream.readInt() ^ modulusKey;
            int length = stream.readInt();
            if (length < 0 || length > 2097152) {
                throw new IOException();
            }
            byte[] data = new byte[length];
            stream.readFully(data);
            int state = modulusKey;
            while (--length >= 0) {
                data[length] ^= state = state * multiplier % modulus;
            }
            valid = stream.readInt() == crc32Alt(data, 0);
            if (valid) {
                stream = new DataInputStream(new ByteArrayInputStream(data));
                parseNodes(stream, (Vector) (((Object[]) rootNode)[3] = new Vector()), data.length);
            }
        } catch (Throwable e) {
            if (stream != null) {
                stream.close();
            }
            throw e;
        }
        if (stream != null) {
            stream.close();
        }
        return valid;
    }

    // Type values with bit 0x8000 set hold nested nodes instead of raw data.
    public static final void parseNodes(DataInputStream stream, Vector nodes, int remaining) throws IOException {
        while (remaining > 0) {
            Object[] fields = new Object[4];
            int[] header = new int[2];
            fields[0] = header;
            int type = stream.readUnsignedShort();
            header[0] = type;
            int length = stream.readUnsignedShort();
            remaining -= 4 + length;
            if ((type & 0x8000) != 0) {
                Vector children = new Vector();
                parseNodes(stream, children, length);
                fields[3] = children;
            } else {
                byte[] data = new byte[length];
                stream.readFully(data);
                fields[1] = data;
            }
            nodes.addElement(fields);
        }
    }

public static final void writeData(DataOutputStream stream) throws IOException {
        Vector blocks = new Vector();
        int payloadSize = collectBlocks((Object[])rootNode, blocks)-4; blocks.removeElementAt(blocks.size()-1);
        int i, total;
        try {
            // header
            stream.writeInt(0);
            stream.writeInt(125);
            stream.writeInt(2796203);
            total = 0;
            for (i = blocks.size(); --i >= 0; ) {
                total = crc32Alt((byte[])blocks.elementAt(i), total);
            }
            for (i = -1; ++i < blocks.size(); ) {
                byte[] bytes = (byte[]) blocks.elementAt(i);
                for (int j = bytes.length; --j >= 0; ) {
                    bytes[j] ^= 0;
                }
            }
            stream.writeInt(payloadSize);
            for (i = blocks.size(); --i >= 0; ) {
                stream.write((byte[])blocks.elementAt(i));
            }
            stream.writeInt(total);
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException e) {}
            }
        }
    }

    public static final int collectBlocks(Object[] node, Vector blocks) throws IOException {
        int size = 0;
        Vector children = (Vector)node[3];
        if (children != null) {
            int start = blocks.size();
            int families = -1;
            int i;
            // children that each wrap a single block of one shared id are flattened
            for (i = children.size(); --i >= 0; ) {
                Object child[] = (Object[])children.elementAt(i);
                if (nodeType(child) != ((int[])node[0])[0]+1) break;
                Vector grandChildren = (Vector)child[3];
                if ((grandChildren == null) || (grandChildren.size() != 1)) break;
                Object[] grandChild = (Object[])grandChildren.elementAt(0);
                if (families == -1) {
                    families = nodeType(grandChild);
                } else
                if (families != nodeType(grandChild)) {
                    break;
                }
                size += collectBlocks(grandChild, blocks);
            }
            if (i >= 0) {
                blocks.setSize(start);
                size = 0;
                for (int j = children.size(); --j >= 0; ) {
                    size += collectBlocks((Object[])children.elementAt(j), blocks);
                }
            }
        }
        else
        {
            byte bytes[] = ((ByteArrayOutputStream) node[2]).toByteArray();
            blocks.addElement(bytes);
            size = bytes.length;
        }
        int blockId = ((int[]) node[0])[0];
        byte[] idBuffer = new byte[4];
        idBuffer[0] = (byte)(blockId >> 8);
        idBuffer[1] = (byte)blockId;
        idBuffer[2] = (byte)(size >> 8);
        idBuffer[3] = (byte)size;
        blocks.addElement(idBuffer);
        return 4+size;
    }

public static final int login(String name) {
        uid = name;
        try {
            beginRequest("login");
            writeEntry(13).writeUTF(name);
            readEntry(15).readByte();
            endRequest();
        } catch (Exception e) {
            errorState = 1;
        }
        if (statusCode != 200) errorState = 1;
        return statusCode;
    }

    public static final String register(String userName) {
        String name = null;

        try {
            uid = null;
            beginRequest("register");
            writeEntry(12).writeUTF(userName);

            writeEntry(0).writeUTF(appId);
            writeEntry(1).writeUTF(serverUrl);
            writeEntry(2).writeUTF("SPL");
            writeEntry(3).writeUTF("samD900");
            writeEntry(4).writeUTF("NBNE");

            String s;

            if ((s = System.getProperty("microedition.platform")) == null) s = "<null>";
            writeEntry(5).writeUTF(s);
            if ((s = System.getProperty("microedition.profiles")) == null) s = "<null>";
            writeEntry(6).writeUTF(s);
            if ((s = System.getProperty("microedition.configuration")) == null) s = "<null>";
            writeEntry(7).writeUTF(s);
            if ((s = System.getProperty("microedition.locale")) == null) s = "<null>";
            writeEntry(8).writeUTF(s);

            writeEntry(9).writeUTF(appId);
            writeEntry(11).writeUTF("int");
            name = readEntry(13).readUTF();
            displayName = readEntry(14).readUTF();
            endRequest();
        } catch (Exception e) {
            errorState = 1;
        }
        // uid stays null when registration fails before the reply is read.
        uid = name;
        return name;
    }

    public static final void sendResults() {
        try {
            beginRequest("send_results");
            Object node = addNode(0x9000);
            // Six entries, levels 0 to 5, so bestScores needs six elements and achievements twelve bytes.
            // The timestamp is cut to an int and sent only with level 0.
            for (int i = -1; ++i < 6; ) {
                byte level = (byte) i;
                pushChild(node);
                addOutputNode(node,0x16).writeByte(level);
                addOutputNode(node,0x12).writeInt(bestScores[i]);
                if (i == 0)
                    addOutputNode(node,0x13).writeInt((int)startTime);
            }
            writeEntry(24).write(new byte[]{achievements[0],achievements[1],achievements[2],achievements[3],achievements[4],achievements[5],achievements[6],achievements[7],achievements[8],achievements[9],achievements[10],achievements[11]},0,12);
            endRequest();
        } catch (Exception e) {
            errorState = 1;
        }
    }

    public static final void changeName() {
        try {
            beginRequest("change_name");
            writeEntry(12).writeUTF(playerName);
            readEntry(15).readByte();
            displayName = readEntry(14).readUTF();
            endRequest();
        } catch (Exception e) {
            errorState = 1;
        }
    }

    public static final int fetchStats(int filter, int limit, boolean flag) {
        try {
            beginRequest("get_stats");
            writeEntry(22).writeByte(filter);
            writeEntry(21).writeByte(50);
            writeEntry(20).writeByte(limit);
            writeEntry(28).writeByte(flag ? 1 : 0);
            // rankingCount stays 0 if the read throws.
            rankingCount = 0;
            rankingCount = readEntry(26).readInt();
            ownRankIndex = 0xFFFFFFF;
            int i = 0;
            for (Object e = findEntry(0x9000), entry = enterFirstChild(e);
                    entry != null;
                    entry = enterNextChild(e), i++) {
                rankingNames[i] = readNode(entry,0xc).readUTF();
                rankingScores[i] = readNode(entry,0x12).readInt();
                if (readNode(entry,0x19) != null) {
                    ownRankIndex = (readNode(entry,0x19).readByte() == 1 ? i : ownRankIndex);
                }
            }
            ownScore = readEntry(18).readInt();
        } catch (Exception e) {
            errorState = 1;
        }
        return statusCode;
    }

    public static final boolean matchesList(String list, String name) {
        if (list == null || list.trim().equals("")) return false;
        return list.equals(name) ||
                list.indexOf(name + ",") == 0 ||
                list.indexOf("," + name + ",") != -1 ||
                (list.length() > name.length()
                        ? list.indexOf("," + name) == list.length()  - name.length() - 1
                        : false);
    }

    public static final Object findResource(int id, String path, String key) {
        InputStream resourceStream = "".getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resourceStream);
        try {
            String keyName = (String)readValue(stream);
            while (!keyName.equals(key)) {
                int size = stream.readInt();
                stream.skip(size);
                keyName = (String)readValue(stream);
            }
            stream.readInt();
            int entryKey = stream.readInt();
            while (entryKey != id) {
                stream.skipBytes(1);
                int entrySize = stream.readInt();
                stream.skip(entrySize);
                entryKey = stream.readInt();
            }
            return readValue(stream);
        } catch (IOException e) {
        } finally {
            try {
                if (resourceStream != null) resourceStream.close();
            } catch (IOException e) {}
        }
        return null;
    }

    public static final Object loadResource(int id, boolean noLocale) {
        // basePath "text", extension "dat" and resourceLanguage "de" give "text_de.dat". Without it
        // this gives "text_en.dat", and noLocale gives "text.dat".
        String path = noLocale ? basePath + "." + extension :
            basePath + "_" + (resourceLanguage == null ? "en" : resourceLanguage) + "." + extension;
        InputStream resourceStream = null;
        if ((resourceStream = "".getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(resourceStream);
        try {
            int entryKey = stream.readInt();
            while (entryKey != id) {
                stream.skipBytes(1);
                int entrySize = stream.readInt();
                stream.skip(entrySize);
                entryKey = stream.readInt();
            }
            return readValue(stream);
        } catch (IOException e) {
        } finally {
            try {
                if (resourceStream != null) resourceStream.close();
            } catch (IOException e) {}
        }
        return null;
    }

    // type byte: 0 string, 1 image, 2 raw bytes, 3 array of values
    public static final Object readValue(DataInputStream stream) throws IOException {
        
        try {

        int type = stream.readByte();
        int length = stream.readInt();

        if (type == 0 || type == 1 || type == 2) {

            byte[] data = new byte[length];
            stream.read(data);

            if (type == (0+0)) {
                return new String(data, 0, length, "UTF-8");
            }
            if (type == (0-5+0+6)) {
                Image image = null;
                try { image = Image.createImage(data, 0, length); } catch (Exception e) {
                    if (data.length > 1) e.printStackTrace();
                }
                return image;
            }
            if (type == (((0)^5)^7)) {
                return data;
            }

        } else if (type == 3) {

            Object[] array = new Object[stream.readInt()];
            for (int i = 0; i < array.length; i++) array[i] = readValue(stream);
            return array;

        }

        return null;

        } catch (Error error) {
            error.printStackTrace();
        }

        return null;
    }

    public static final Vector splitString(String text, char sep) {
        Vector v = new Vector();
        if (text == null) return v;
        int i = 0;
        for (int j = 0; (j = text.indexOf(sep, i)) >= 0; i = j + 1) {
            v.addElement(text.substring(i, j));
        }
        if (i < text.length()) v.addElement(text.substring(i).trim());
        return v;
    }

    public static final String[] toStringArray(Vector list) {
        String[] array = new String[list.size()];
        list.copyInto(array);
        list.removeAllElements();
        return array;
    }

    public static final void initResources() {
        if (resourcesLoaded) throw new RuntimeException("RM already initialized");
        try {
            Class.forName("GameClient");
            entryTypes = new byte[blockCount];
            blockStarts = new int[blockCount+1];
            ownerIndex = new int[pageCount];
            attributes = new byte[pageCount+extraSize];
            pageBytes = new byte[pageCount][];
            resourceCache = new Object[pageCount+extraSize];
            indexMap = new int[blockCount+pageCount+extraSize];
            chunkData = new byte[blockCount][];
            shapes = new byte[blockCount][];
            int index = 0;
            // Handles 0 to blockCount-1 are blocks and higher handles are pages; block i owns page
            // slots blockStarts[i] to blockStarts[i+1]-1.
            blockStarts[0] = index = blockCount;
            for (int i = 0; i < blockCount; i++)
            {
                int flags = headerStream.readUnsignedByte();
                if ((flags & 1) != 0) entryTypes[i] = (byte)headerStream.readUnsignedByte();
                int count = 1;
                int max = 0;
                // The product of the shape's radices is the number of state combinations, e.g. 2
                // and 3 give 6. With bit 4 each combination gets its own slot. Otherwise chunkData
                // maps combinations onto slots and max+1 slots are reserved. A block without a
                // shape gets one slot.
                if ((flags & 2) != 0) {
                    headerStream.readFully(shapes[i] = new byte[headerStream.readUnsignedByte()]);
                    for (int j = -1; ++j < shapes[i].length; ) count *= radix[shapes[i][j]];
                    if ((flags & 4) != 0) {
                        max = count - 1;
                    } else
                    if (count > 1) {
                        byte data[] = chunkData[i] = new byte[count];
                        headerStream.readFully(data);
                        for (int j = data.length; --j >= 0; )
                            if (data[j] > max) max = data[j];
                    }
                }
                for (; max >= 0; max--) ownerIndex[index++-blockCount] = i;
                blockStarts[(i+1)] = index;
            }
            for (int i = pageCount+extraSize; --i >= 0; )
                indexMap[i+blockCount] = i;
            resourceNames = new String[headerStream.readUnsignedShort()];
            resourceOffsets = new int[resourceNames.length+1];
            for (int i = -1; ++i < resourceNames.length; ) {
                resourceNames[i] = headerStream.readUTF();
                // Offsets are cumulative page counts: files of 10 and 5 pages give 0, 10, 15, so
                // file i holds pages resourceOffsets[i] to resourceOffsets[i+1]-1.
                resourceOffsets[(i+1)] = headerStream.readInt()+resourceOffsets[i];
            }
            headerStream.close();
        } catch (Exception e) {

        }
        updateIndexMap();
        resourcesLoaded = true;
        headerStream = null;
    }

    public static final void setFlagByte(int index, int value) {
        stateValues[index] = ((byte)value);
        updateIndexMap();
    }

    public static final void updateIndexMap() {
        for (int i = blockCount; --i >= 0; ) {
            indexMap[i] = (computeIndex(i)-blockCount);
        }
    }

    public static final void setByte(int index, int value) {
        attributes[indexMap[(index & 0xFFFF)]] = ((byte)value);
    }

    public static final void setAll(int[] indices, int value) {
        for (int i = indices.length; --i >= 0; )
            setByte(indices[i], value);
    }

    public static final int computeIndex(int handle) {
        return computeStart(handle, stateValues);
    }

    /**
     * Mixed-radix index: val = v0 + r0*v1 + r0*r1*v2 and so on. With radices 2 and 3 and state
     * values 1 and 2, val = 1 + 2*2 = 5. Each state value must stay below its radix. When chunkData
     * is present, val is mapped through it.
     */
    public static final int computeStart(int index, byte[] vars) {
        int val = 0;
        byte shape[] = shapes[index];
        if (shape != null) {
            int count = 1;
            for (int i = -1; ++i < shape.length; ) {
                val += count * vars[shape[i]];
                count *= radix[shape[i]];
            }
            if (chunkData[index] != null)
                val = chunkData[index][val];
        }
        return blockStarts[index] + val;
    }

    public static final void setFlagBits(int index, int bits) {
        bits <<= 2;
        int h = (index & 0xFFFF);
        if (h < blockCount) {
            for (int i = blockStarts[h]; i < blockStarts[(h+1)]; ) {
                attributes[(i++-blockCount)] |= bits;
            }
        } else {
            attributes[indexMap[h]] |= bits;
        }
    }

    public static final void setFlagBitsAll(int[] indices, int bits) {
        for (int i = indices.length; --i >= 0; )
            setFlagBits(indices[i], bits);
    }

    public static final void setObject(int index, Object data) {
        resourceCache[indexMap[(index & 0xFFFF)]] = data;
    }

    public static final byte[] getBytes(int index) {
        return pageBytes[indexMap[(index & 0xFFFF)]];
    }

    public static final Object getObject(int index) {
        int h = index & 0xFFFF;
        Object obj = resourceCache[indexMap[h]];
        if (obj == null) {
            storeEntry(indexMap[h], pageBytes[indexMap[h]]);
            obj = resourceCache[indexMap[h]];
        }
        return obj;
    }

    public static final boolean hasObject(int index) {
        if (resourceCache[indexMap[(index & 0xFFFF)]] != null) return true;
        return false;
    }

    public static final Image getImage(int index) {
        return (Image)getObject(index);
    }

    public static final String getString(int index) {
        return (String)getObject(index);
    }

    public static final void reloadAll() throws Exception {
        loadUpTo(pageCount-1);
        closeInput();
    }

    public static final void closeInput() {
        if (headerStream != null) {
            try {
                headerStream.close();
            } catch (IOException e) {

            }
            headerStream = null;
        }
        streamPos = 0;
    }

    public static final void loadUpTo(int limit) throws Exception {

        // bits 2-3 mark data to release unless bits 0-1 keep it
        for (int i = attributes.length; --i >= 0; ) {
            int flags = ((attributes[i]>>2)&(~attributes[i]));
            if (((flags & 1)) != 0 && i < pageCount) {
                pageBytes[i] = null;
            }
            if ((flags & 2) != 0)
                resourceCache[i] = null;
            attributes[i] &= 3;
        }
        int src = -1;
        do src++; while (resourceOffsets[src+1] < streamPos);
        for (int i = streamPos-1; ++i <= limit; ) {
            if (i == resourceOffsets[(src+1)]) {
                streamPos = i;
                src++;
                if (headerStream != null) { headerStream.close(); headerStream = null; }
            }
            boolean needObjectData = ((resourceCache[i] == null && (attributes[i] & 2) != 0));
            boolean needByteData = ((pageBytes[i] == null && ((attributes[i] & 1) != 0 || needObjectData == true)));
            byte[] entryData = null;
            if (needByteData) {
                if (headerStream == null) headerStream = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[src]));
                for (int j = i-streamPos; --j >= 0; )
                    headerStream.skip(headerStream.readInt());
                headerStream.readFully(entryData = new byte[headerStream.readInt()]);
                streamPos = i+1;
            }
            else entryData = pageBytes[i];
            if ((attributes[i] & 1) != 0) pageBytes[i] = entryData;
            if (needObjectData == true) {
                storeEntry(i, entryData);
            }
            attributes[i] = 0;
        }
        updateIndexMap();
    }

		
		public static final void storeEntry(int index, byte[] data) 
        {
                Object entry = null;
                switch (entryTypes[ownerIndex[index]]) {
                        case 1:
                                entry = Image.createImage(data, 0, data.length);
                                break;
                                
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                                entry = toIntArray(data);
                                break;
                                
                        case 5:
                                try{
                                entry = decodeUtf8(data, data.length);
                        }catch(Exception e) 
                        {}
                                break;
                                
                        default:
                                entry = data;
                }
                resourceCache[index] = entry;
        }

        
        // Packs big-endian groups of four bytes into ints
        public static final int[] toIntArray(byte[] source) 
        {
                int[] result = new int[source.length >> 2];
                for (int i = source.length; i > 0; )
                {
                        int index = --i >> 2;
                        result[index] = (source[i] & 0xFF)|((source[--i] & 0xFF) <<8)|((source[--i] & 0xFF) <<16)|((source[--i] & 0xFF) <<24);
                }
                return result;
        }

        
        public static final int allocateSlot(int count, String tag) 
        {
                int slot = (extraSize + pageCount + blockCount) | ((count - 1) << 16);
                extraSize += count;
               
                return slot;
        }

        
        public static final Thread startThread( int arg) 
        {
        	Thread thread = new Thread( worker);
        	thread.setPriority(10);
           workerState = arg;
                synchronized (worker) {
                	thread.start();	
                        try { 
                        	worker.wait();
                        }
                        catch (Exception e){}
                }
              
                return thread;
        }

        
        public static final BitmapFont loadFont(byte[] data, int id, int scale, int glyphWidth, int glyphHeight) 
        {
                BitmapFont result = null;
                try{
                result =readFont(id, new DataInputStream(new ByteArrayInputStream(data)), scale, true, glyphWidth, glyphHeight);
                }catch (Exception e){}
                return result;
        }

        
        public static final int blendColor(int bg, int fg) 
        {
                int fgR = (fg >> 16) & 0xFF;
                int fgG = (fg >> 8) & 0xFF;
                int fgB = fg & 0xFF;
                int fgA = (fg >> 24) & 0xFF;
                
                int bgR = (bg >> 16) & 0xFF;
                int bgG = (bg >> 8) & 0xFF;
                int bgB = bg & 0xFF;
                int bgA = (bg >> 24) & 0xFF;
                
                int a = fgA + bgA - ((fgA * bgA) / 255);
                int r = a == 0? 0: ((fgR * fgA) + (bgR * bgA)) / a;
                if (r > 255) {
                        r = 255;
                }
                int g = a == 0? 0: ((fgG * fgA) + (bgG * bgA)) / a;
                if (g > 255) {
                        g = 255;
                }

                int b = a == 0? 0: ((fgB * fgA) + (bgB * bgA)) / a;
                if (b > 255) {
                        b = 255;
                }
                return a << 24 | r << 16 | g << 8 | b;
        }

        
        public static final BitmapFont readFont(int id, DataInputStream stream, int depth, boolean scale, int maxWidth, int maxHeight)	throws IOException 
        {
        	BitmapFont result = null;
                int count = stream.readShort();
                char[] chars = new char[count];
                int i= 0;
        		for( i = 0 ; i < count; i++)
                {
                        chars[i] = stream.readChar();
                }
                
                byte[] descriptors = new byte[5*count ];

                stream.readFully(descriptors);
                int offset = 0;
                int[] offsets = new int[count];
                for( i = 0; i < count; i++)
                {
                        int index = i*5;
                        
                        offsets[i] = offset;
                        byte width = descriptors[index++];
                        offset += width * descriptors[index++];
                        index++;
                        byte padding = descriptors[index++];
                        descriptors[index] += width + padding;
                        
                }
                
                byte[] pixels = new byte[offset];
                stream.read(pixels);
                
                result = new BitmapFont(id, chars, descriptors, offsets, pixels, depth, scale, maxWidth, maxHeight);
                
                return result;
      
}

      

        
        // Builds a PNG whose IDAT holds stored (uncompressed) deflate blocks
        public static final byte[] encodePng(int[] pixels, int width, boolean useAlpha) 
      {
            int pixelCursor = 0;
            int height = pixels.length / width;
            int channels = useAlpha ? 4 : 3;
            int maxBlockHeight;
            maxBlockHeight = (0xFFFF / ((width * channels) + 1));
            int blocks = ((height -1) / maxBlockHeight) + 1;
            int dataSize = (height * ((width * channels)+ 1)) + (blocks *5) + 2 + 4;
            byte[] png = new byte[57 + dataSize];
            
            System.arraycopy(pngSignature, 0,png,0, 16);
            int i= 16;
            png[i++] = (byte)(width >> 24);
            png[i++] =(byte)(width >> 16);  
            png[i++] = (byte)(width >> 8);
            png[i++]= (byte)(width);
           
            png[i++] = (byte)(height >> 24);
            png[i++]= (byte)(height >> 16);
            png[i++] = (byte)(height >> 8);
            png[i++] = (byte)(height);
            png[i++] = 8;
            png[i++]= (byte)(useAlpha? 6: 2);
            png[i++]= 0;
            png[i++] = 0;
            png[i++]= 0;
            
            // The CRC covers the chunk type and data, which start 17 bytes back ("IHDR" at 12 plus
            // 13 data bytes), so pngSignature must hold the type at offset 12.
            i = appendCrc(png, i - 17, i);

            png[i++] = (byte)(dataSize >> 24);
            png[i++] = (byte)(dataSize >> 16);
            png[i++] = (byte)(dataSize >> 8);
            png[i++] = (byte)dataSize;
            
            int startPtr = i;
            png[i++] = 'I';
            png[i++] = 'D';
            png[i++] = 'A';
            png[i++] = 'T';
            
            png[i++]= 0x78; 
            png[i++] = 1;
          
            int a = 1, b = 0;
           
            while (--blocks >= 0)
            {
                png[i++] = (byte)(blocks == 0 ? 1 : 0);
                int rows = height > maxBlockHeight ? maxBlockHeight : height;
                int blockSize = rows * ((width * channels) + 1);
                height -= rows;
                png[i++] = (byte)blockSize;
                png[i++] = (byte)(blockSize >> 8);
                png[i++] = (byte)~blockSize;
                png[i++] = (byte)(~blockSize >> 8);
                
                while (--rows >= 0)
                {
                    // filter type 0 for each row
                    i++;
                    int column = width;
                    while (--column >= 0)
                    {
                        int pixel = pixels[pixelCursor++];
                        png[i++] = (byte)(pixel >> 16);
                        png[i++] = (byte)(pixel >> 8);
                        png[i++] = (byte)(pixel);
                        if (useAlpha) png[i++] = (byte)(pixel >> 24);
                    }
                }
                
                // Adler-32 over the block just written
                for (int back = blockSize; back > 0; back--)
                {
                        a = (a + (png[i - back] & 0xFF)) % 65521;
                        b = (b + a) % 65521;
                }
            }
            
            png[i++]= (byte)(b >> 8);
            png[i++] = (byte)b;
            
            png[i++] = (byte)(a >> 8);
            png[i++] = (byte)a;
            
            startPtr = appendCrc(png, startPtr, i);
            
            // Bytes 16..27 of pngSignature are the whole IEND chunk.
            System.arraycopy(pngSignature,16, png, startPtr, 12);
            
            return png;
        }

        
        public static final int crc32(byte[] frame, int start, int len)
{
            int poly = 0xffffffff;
            
            while (len-- > 0)
            {
                    poly = crcTable[(poly ^ frame[start++]) & 0xFF] ^ (poly >>> 8);
            }
            poly = ~poly;
            
            return poly;
        }

        
        
        public static final int appendCrc(byte[] png, int start, int end) 
        {
                int crc = crc32(png, start, end - start);
                
                int i = end;
                
                png[i++] = (byte)(crc >> 24);
                png[i++] = (byte)(crc >> 16);
                png[i++] = (byte)(crc >> 8);
                png[i++] = (byte)crc;
                
                return i;
        }

        
        public static final int nextRandom() 
        {
                randomSeed = (randomSeed *125) % 2796203;
                return Math.abs(randomSeed) -1;
        }

        
        public static final int randomInt(int range) 
        {
                if (range < 1) {
                        range = 1;
                }
                return nextRandom() % range;
        }

        
       public static final int crc32Alt(byte[] v, int poly) 
        {
                int i, n;
                poly = ~poly;
                i = -1;
                n = v.length;
                while(++i < n) 
                       poly = crcTableAlt[(poly ^ v[i]) & 0xFF] ^ (poly >>> 8);
                
                poly = ~poly;
                
                return poly;
        }

        
       public static final String decodeUtf8(byte[] source, int length) 
        {
                char[] result = new char[length ];
                int sourceCursor = 0;
                int targetCursor = 0;
                int current;
                char groupResult;
                while (sourceCursor< length)
                { 
                        if( ((current = source [sourceCursor] & 0xFF) < 0x80))
                        {
                                result[targetCursor ++]= (char)current;
                        }
                        else if(( current >> 3) == 0x1e)
                        {
                               groupResult= (char) (current & 0x07);
                               groupResult= (char) (groupResult<< 6);
                               groupResult |= (char)(source[sourceCursor + 1] & 0xFF)& 0x3f;
                               
                                groupResult= (char)(groupResult<< 6);
                               groupResult |= (char)(source[sourceCursor + 2] & 0xFF)& 0x3f;
                               
                               groupResult= (char)(groupResult<< 6);
                               groupResult |= (char)(source[sourceCursor+ 3] & 0xFF)& 0x3f;
                               
                                result[targetCursor ++] =groupResult;
                                sourceCursor  += 3;
                        }
                        else if (( current >> 4) == 0xe)
                        {
                               groupResult = (char) (current & 0xf);
                               groupResult = (char) (groupResult << 6);
                               groupResult |= (char) (source[sourceCursor + 1] & 0xFF) & 0x3f;
                               
                               groupResult = (char) (groupResult << 6);
                               groupResult |= (char) ( source[sourceCursor + 2] & 0xFF) & 0x3f;
                               
                                result[targetCursor ++]=  groupResult;
                                sourceCursor  += 2;
                        }
                        else if (( current >> 5) == 0x6)
                        {
                               groupResult = (char) (current & 0x1f);
                               groupResult = (char) (groupResult<< 6);
                               groupResult |= (char)( source[sourceCursor + 1] & 0xFF)& 0x3f;
                               result[targetCursor ++]= groupResult;
                               sourceCursor ++;
                        }
                        
                        ++sourceCursor; 
                }
           
                
                return new String(result, 0, targetCursor);
        }

        
      public static final void prepareBackground() 
        { 
                if (enterMode != 1)
                {
                        return;
                }
              
                if (backGraphics == null)
                {
                        int targetWidth = 240, targetHeight = 320;
                        backBuffer = Image.createImage(targetWidth, targetHeight);
                        backGraphics = backBuffer.getGraphics();
                }
               
                drawCurrent(backGraphics);
                
                if (fadePixels ==null)
                {
                        // alpha gradient rows used for the fade transition
                        int stretchHeight = fadeLength +1;
                        // Built once, sized from fadeLength at first use. A later change of
                        // fadeLength does not resize it.
                        fadePixels =new int[240 *2*stretchHeight];
                        int x, y;
                        for  (y = stretchHeight; --y >=0;)
                        {
                                for (x=480; --x >=0;)
                                {
                                        // Black, with alpha falling row by row from 255 at row 0
                                        // to 255/(fadeLength+1) at row fadeLength. For fadeLength 4
                                        // the rows are 255, 204, 153, 102 and 51.
                                        fadePixels[x + ((fadeLength -y) *480)] = (255 * (y + 1) / (fadeLength +1))<<24;
                                }
                        }
                }
                
        }

      
      public static final void drawScene (Graphics g)throws Exception 
  	{

              if( frames <= 0 && nextScene== null)
              {
                      if( frames  ==0)
                      {
                              if( screenType ==1)
                              {
                                      handleCommand(5, currentScreen, -1);
                              }
                              frames --;
                      }
                      
                      updateTimers(currentScreen);
                      drawCurrent(g);
              }
              else
              {
                      int step;
                          int count = 0;
                      switch (enterMode)
                      {
                              
                              case 1:
                                
                                // The old screen is captured only when the transition starts at
                                // frames 2*fadeLength+2. From there count runs from fadeLength down
                                // to 0 (darkening), then back up to fadeLength+1.
                                if(frames== fadeLength*2 +3 -1)
                                {
                                        prepareBackground();
                                }
                                // count is the absolute value of step. With fadeLength 2 and frames
                                // starting at 6 the counts are 2, 1, 0, 1, 2, 3.
                                count =( (   step = fadeLength +1 - (-- frames)) < 0? -1: 1) *step;
                                if(frames== fadeLength)
                                {
                                        activate();
                                        prepareBackground();
                                }
                                
                                drawBackground(g, count);
                                        return;

                              case 2:
                                activate();
                                frames =0;
                                drawCurrent(g);
                                return;

                              case 0:
                                if (!( animating = (--frames > 0)))
                                        activate();

                                drawCurrent(g);
                                return;

                              case 4:
                                frames =0;
                                activate();
                                drawCurrent(g);
                                return;

                              case 3:
                                return;

                      }
              }
      }

      
     public static final void drawBackground(Graphics g, int depth)  
      {
              g.drawImage(backBuffer, 0, 0, 0);

              // From fadeLength+1 up only the captured screen shows. depth must not be negative.
              if (depth >= fadeLength+1)
              { 
                      return;
              }

              int y= 0;
              do {
                      g.drawRGB(fadePixels, depth* 480, 240, 0, y, 240, 2, true);
                      y += 2;
              } while (y < 320);


      }

      
      public static final void drawCurrent(Graphics g)  {

              if (currentScreen == null)
                      return;

              if (g != null){
              
                      g.setClip(0, 0, 240, 320);


              }

              switch (screenType)
              {
                      case 1:
                        paintWrappers(g);
                              return;

                      case 0:
                        paintNodes(g);
                              return;
              }

      }

      
      public static final void handleKey(int keyCode, int gameAction) throws Exception 
	{
              if (frames > 0)
                      return;

              if (currentScreen == menuLists[15] && gameAction != -7 && keyCode != -6) {
                      panel.handleKey(keyCode, gameAction);

                      return;
              }

              if( currentScreen == menuLists[16]) {
                      switch(gameAction)
                      {
                              case 2:
                                // Steps back a page, never below 0. Forward moves only while the
                                // new start stays below rankingCount.
                                pageStart = (pageStart-pageSize>0)? pageStart-pageSize :0 ;
                                break;

                              case 5:
                                pageStart = (pageStart+pageSize<rankingCount)? pageStart+pageSize :pageStart ;
                                break;

                      }
              }
              if(currentScreen == menuLists[11] )
              {
                      switch (gameAction)
                      {
                              case 1:
                                scrollOffset = scrollOffset>0? scrollOffset-20: 0;
                              break;

                              case 6:
                                scrollOffset = scrollOffset<contentHeight-275? scrollOffset+20: scrollOffset;
                              break;
                      }
              }

              if(currentScreen == menuLists[1])
              {
                      switch (gameAction)
                      {
                              case 2:
                              case 5:
                              case 8:
                              if ( focusKind == 0L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                soundFlag = (byte)(soundFlag>0? --soundFlag: soundIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                soundFlag = (byte)(soundFlag<soundIconCount -1? ++soundFlag: 0);
                                              break;
                                      }

                                      if (soundIcons[soundFlag] == 131)
                                                playSfx(false);
                                      if (soundIcons[soundFlag] == 130)
                                                playSfx(true);
                                      return;
                              }
                              if ( focusKind == 1L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                vibrationFlag =(byte)( vibrationFlag>0? --vibrationFlag: vibrationIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                vibrationFlag = (byte)(vibrationFlag<vibrationIconCount -1? ++vibrationFlag: 0);
                                              break;
                                      }

                                      if (vibrationIcons[vibrationFlag] == 133)
                                                vibrate(500);
                                      return;
                              }
                              break;

                      }
              }

              if(currentScreen == menuLists[13])
              {
                      switch (gameAction)
                      {
                              
                              case 2:
                              case 1:
                              case 5:
                              case 8:
                              case 6:
                              if ( focusKind == 0L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                soundFlag = (byte)(soundFlag>0? --soundFlag: soundIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                soundFlag = (byte)(soundFlag<soundIconCount -1? ++soundFlag: 0);
                                              break;
                                      }


                                      switch (gameAction)
                                      {
                                              case 2:
                                              case 5:
                                              case 8:
                                              if (soundIcons[soundFlag] == 131)
                                                playSfx(false);
                                              if (soundIcons[soundFlag] == 130)
                                                playSfx(true);
                                              return;
                                      }

                              }
                              if ( focusKind == 1L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                vibrationFlag = (byte)(vibrationFlag>0? --vibrationFlag: vibrationIconCount -1);
                                                if (vibrationIcons[vibrationFlag] == 133)
                                                        vibrate(500);
                                              break;

                                              case 5:
                                              case 8:
                                                vibrationFlag = (byte)(vibrationFlag<vibrationIconCount -1? ++vibrationFlag: 0);
                                                if (vibrationIcons[vibrationFlag] == 133)
                                                        vibrate(500);
                                              return;
                                      }
                              }
                              if ( focusKind == 5L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                levelIndex = (byte)(levelIndex>0? --levelIndex: levelIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                levelIndex = (byte)(levelIndex<levelIconCount -1? ++levelIndex: 0);
                                              break;
                                      }
                                      return;
                               }
                                     
                              break;

                      }
              }

              if(currentScreen == menuLists[3])
              {
                      switch (gameAction)
                      {
                              case 2:
                              case 5:
                              case 8:

                              if ( focusKind == 0L )
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                soundFlag = (byte)(soundFlag>0? --soundFlag: soundIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                soundFlag = (byte)(soundFlag<soundIconCount -1? ++soundFlag: 0);
                                              break;
                                      }


                                      if (soundIcons[soundFlag] == 131)
                                                playSfx(false);
                                      if (soundIcons[soundFlag] == 130)
                                                playSfx(true);
                                      return;
                              }
                              if ( focusKind == 1L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                vibrationFlag = (byte)(vibrationFlag>0? --vibrationFlag: vibrationIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                vibrationFlag = (byte)(vibrationFlag<vibrationIconCount -1? ++vibrationFlag: 0);
                                              break;
                                      }


                                      if (vibrationIcons[vibrationFlag] == 133)
                                                vibrate(500);
                              }
                              if ( focusKind == 5L)
                              {
                                      switch (gameAction)
                                      {
                                              case 2:
                                                levelIndex = (byte)(levelIndex>0? --levelIndex: levelIconCount -1);
                                              break;

                                              case 5:
                                              case 8:
                                                levelIndex = (byte)(levelIndex<levelIconCount -1? ++levelIndex: 0);
                                              break;
                                      }
                               }
                                     
                              break;

                      }
              }


              if (currentScreen == menuLists[17]) 
              {
                      // 4 columns by 3 rows, wrapping at the edges
                      int row = cursorSlot / 4, col = cursorSlot % 4;
                      if (gameAction == 1) row = row > 0 ? (row - 1) : 2;
                      if (gameAction == 6) row = row < 2 ? (row + 1) : 0;
                      if (gameAction == 2) col = col > 0 ? (col - 1) : 3;
                      if (gameAction == 5) col = col < 3 ? (col + 1) : 0;
                      cursorSlot = (byte)(row * 4 + col);
              }

              
              if(keyCode==-7  || keyCode == -11)
              {
                      handleCommand(3, currentScreen, -1);
                      return;
              }                                
              switch (screenType)
              {
                      case 0:
                        handleKey(gameAction);
                              return;
                              

                      case 1:
                        if ( keyCode == -6 || gameAction == 8)  
                        {
                              handleCommand(2, currentScreen, -1);
                        }
                              break;
              }
      }

    public static final void handleKey( int key ) throws Exception
    {
        int[] current = getCurrentNode();
        boolean up;

        // keys other than the scene's up / down keys
        if ( !( up = key == screenHeader[4] ) && key != screenHeader[5] ) {
            switch ( key ) {

            case 2:
            case 5:
                switch ( current[0] ) {

                case 4: {
                    // slider: step its value left or right
                    int value;
                    if ( ( value = current[4] + ( key == 2 ? -1 : 1 ) ) >= 0 && value < current[5] ) {
                        current[4] = value;
                        handleCommand( 1, currentScreen, currentId );
                    }
                    break;
                }
                }
                return;

            case 8:
                if ( cursorSettled ) {
                    switch ( current[0] ) {

                    case 2:
                    case 5:
                        handleCommand( 0, currentScreen, currentId );
                        return;

                    case 3:
                        // toggle
                        current[4] ^= 1;
                        handleCommand( 4, currentScreen, currentId );
                        break;
                    }
                }
                break;
            }
            return;
        }

        // move the selection among visible, selectable nodes, wrapping around
        int first = -1;
        int previous = -1;
        boolean selectNext = false;
        boolean wrapToLast = false;

        for ( int j = -1; ++j < nodeList.size(); ) {
            int mi[] = (int[])((Vector)nodeList.elementAt( j )).elementAt( 0 );

            if ( ( ~mi[2] & 3 ) == 0 ) {
                int id = mi[1];

                if ( first == -1 ) {
                    first = id;
                }

                if ( selectNext ) {
                    currentId = id;
                    return;
                }

                if ( id == currentId ) {
                    if ( up ) {
                        if ( previous != -1 ) {
                            currentId = previous;
                            return;
                        }
                        wrapToLast = true;
                    } else {
                        selectNext = true;
                    }
                }
                previous = id;
            }
        }

        if ( wrapToLast && previous != -1 ) {
            currentId = previous;
        }

        if ( selectNext && first != -1 ) {
            currentId = first;
        }
    }

    public static final void paintNodes( Graphics g )
    {
        int y = screenHeader[2];

        for ( int j = -1; ++j < nodeList.size(); ) {
            Vector node = (Vector)nodeList.elementAt( j );
            int mi[] = (int[])node.elementAt( 0 );

            // only visible nodes
            if ( ( mi[2] & 1 ) != 0 ) {
                int timer = mi[3];

                switch ( mi[0] ) {

                case 0:
                    drawNode( g, (Vector)node.elementAt( 1 ), mi[4], mi[5] );
                    break;

                case 1: {
                    // cursor sliding towards the selected row
                    if ( animating ) {
                        break;
                    }
                    int target = computeOffset( currentScreen, currentId );
                    int cursorY = mi[5] - ( mi[5] - mi[7] ) * timer / mi[8];

                    if ( mi[5] != target ) {
                        timer = cursorVisible ? mi[8] : 0;
                        mi[5] = target;
                        mi[7] = cursorY;
                        cursorY = target - ( target - cursorY ) * timer / mi[8];
                    }

                    if ( cursorVisible = ( getCurrentNode()[2] & 4 ) != 0 ) {
                        drawNode( g, (Vector)node.elementAt( 1 ), 0, cursorY );
                    }

                    // cursorSettled is true only once the cursor has settled. handleKey ignores the
                    // fire key until then.
                    cursorSettled = timer == 0;

                    if ( timer > 0 ) {
                        timer--;
                    }
                    break;
                }

                case 2: {
                    Vector[] states = (Vector[])node.elementAt( 2 );
                    drawNode( g, states[ animating ? 0 : timer < states.length ? timer : states.length - 1 ], 0, y );
                    drawNode( g, (Vector)node.elementAt( 1 ), 0, y );

                    if ( currentId == mi[1] ) {
                        if ( cursorSettled ) {
                            if ( timer < mi[4] - 1 ) {
                                timer++;
                            }
                        } else if ( timer > 0 ) {
                            timer--;
                        }
                    } else if ( timer > 0 ) {
                        timer--;
                    }
                    y += screenHeader[3];
                    break;
                }

                case 3: {
                    boolean on = mi[4] != 0;
                    drawNode( g, (Vector)node.elementAt( on ? 3 : 4 ), 0, y );
                    drawNode( g, (Vector)node.elementAt( on ? 1 : 2 ), 0, y );

                    if ( currentId == mi[1] ) {
                        if ( timer < mi[4] - 1 ) {
                            timer++;
                        }
                    } else if ( timer > 0 ) {
                        timer--;
                    }
                    y += screenHeader[3];
                    break;
                }

                case 4: {
                    int value = mi[4];
                    drawNode( g, (Vector)node.elementAt( 1 ), 0, y );
                    drawNode( g, (Vector)node.elementAt( 2 ), value * mi[6] / ( mi[5] - 1 ), y );

                    if ( currentId == mi[1] ) {
                        if ( timer < mi[4] - 1 ) {
                            timer++;
                        }
                    } else if ( timer > 0 ) {
                        timer--;
                    }
                    y += screenHeader[3];
                    break;
                }

                case 5: {
                    // blinks while selected
                    Vector child = (Vector)node.elementAt( 1 );
                    if ( currentId != mi[1] || ( timer & 2 ) == 0 ) {
                        drawNode( g, child );
                    }
                    timer++;
                    break;
                }
                }

                mi[3] = timer;
            }
        }
    }

    public static final void paintWrappers( Graphics g )
    {
        for ( int j = -1; ++j < nodeList.size(); ) {
            Vector node = (Vector)nodeList.elementAt( j );
            int mi[] = (int[])node.elementAt( 0 );

            if ( ( mi[2] & 1 ) != 0 && mi[0] == 0 ) {
                drawNode( g, (Vector)node.elementAt( 1 ), mi[4], mi[5] );
            }
        }
    }

    public static final Vector createNode()
    {
        return createNode( 0, 0 );
    }

    public static final Vector createNode( int x, int y )
    {
        Vector node;
        int[] header;

        (node = new Vector(2)).addElement( header = new int[5] );

        header[0] = -1;
        header[1] = x;
        header[2] = y;
        header[3] = 0;
        header[4] = 0;

        return node;
    }

    public static final void addNode( Vector node, int paintId, int x, int y, int width, int height, int anchor)
    {
        // A null image makes a kind-3 entry. The returned entry's id slot is then overwritten
        // with paintId, which drawNode passes to paintElement.
        addEntry( node, null, -1, x, y, anchor, width, 0, 0, width, height )[1] = paintId;
    }


    public static final int[] addEntry( Vector node, Object image, int id, int x, int y, int anchor, int width, int regionX, int regionY, int regionWidth, int regionHeight ) {
        int mi[] = new int[9];
        node.addElement( mi );

        // anchor: horizontal center / right, vertical center / bottom
        if ( ( anchor & 1 ) != 0 ) {
            x -= regionWidth >> 1;
        } else if ( ( anchor & 8 ) != 0 ) {
            x -= regionWidth - 1;
        }
        if ( ( anchor & 2 ) != 0 ) {
            y -= regionHeight >> 1;
        } else if ( ( anchor & 32 ) != 0 ) {
            y -= regionHeight - 1;
        }
        mi[ 2 ] = x;
        mi[ 3 ] = y;
        int kind;

        if ( image == null ) {
            kind = 3;
        } else if ( image instanceof Image ) {
            Image img = (Image) image;
            kind = ( regionWidth == img.getWidth() && regionHeight == img.getHeight() && ( regionY | regionX ) == 0 ) ? 0 : 1;
        } else if ( image instanceof int[] ) {
            kind = 2;
        } else {
            throw new IllegalArgumentException();
        }
        mi[1] = id;
        mi[0] = kind;
        mi[4] = width;
        mi[5] = regionX;
        mi[6] = regionY;
        mi[7] = regionWidth;
        mi[8] = regionHeight;
        int maxY = 0;
        int maxX = 0;
        int minY = 0;
        int minX = 0;
        for(int index = node.size(); --index >= 1;)
        {
            int entry[] = (int[])node.elementAt(index);
            int entryX = entry[2];
            int entryY = entry[3];
            int entryWidth = entry[7];
            int entryHeight = entry[8];
            if(entryX < minX)
            {
                minX = entryX;
            }
            if(entryX + entryWidth > maxX)
            {
                maxX = entryX + entryWidth;
            }
            if(entryY < minY)
            {
                minY = entryY;
            }
            if(entryY + entryHeight > maxY)
            {
                maxY = entryY + entryHeight;
            }
        }

        // store the bounding size in the node header
        int head[] = (int[])node.elementAt(0);
        head[3] = maxX - minX;
        head[4] = maxY - minY;
        return mi;
    }

    public static final void drawNode(Graphics g, Vector node)
    {
        drawNode( g, node, 0, 0 );
    }

    public static final void drawNode(Graphics g, Vector node, int cx, int cy)
    {
        if ( g == null ) {
            return;
        }

        int dx = 0;
        int dy = 0;

        int[] ni;

        // ni = node info
        ni = (int[])node.elementAt(0);

        dx = cx - ni[1];
        dy = cy - ni[2];

        for ( int j = 0, nodes = node.size(); ++j < nodes; ) {

            switch ( (ni = (int[])node.elementAt(j))[0] ) {

            case 0:
                g.drawImage( getImage( ni[1] ), dx + ni[2], dy + ni[3], 0 );
                break;

            case 1:
                // the region at column ni[5], row ni[6], ni[7] by ni[8], of the image
                g.drawRegion( getImage( ni[1] ), ni[5], ni[6], ni[7], ni[8], 0, dx + ni[2], dy + ni[3], 0 );
                break;

            case 2:
                g.drawRGB(
                    (int[])getObject(ni[1]), ni[7] * ni[6] + ni[5], ni[7],
                    dx + ni[2], dy + ni[3], ni[7], ni[8], true );
                break;

            case 3:
                paintElement( g, ni[1], dx + ni[2], dy + ni[3], ni[7], ni[8]);
                break;

            case 4: // rect
                g.setColor(ni[1]);
                g.fillRect(dx + ni[2], dy + ni[3], ni[7], ni[8]);
                break;
            }
        }
    }

    public static final int[] getCurrentNode()
    {
        return getNode( currentScreen, currentId );
    }

    public static final int[] getNode( Vector screen, int id )
    {
        Vector scene;

        if ( ( scene = findEntry( screen, id ) ) == null ) {
            return null;
        }

        return (int[])scene.elementAt( 0 );
    }

    public static final Vector findEntry( Vector screen, int id )
    {
        Vector scene, node;

        for ( int j = ( scene = (Vector)screen.elementAt( 1 ) ).size(); --j >= 0; ) {

            int mi[] = (int[]) ( node = (Vector)scene.elementAt( j ) ).elementAt( 0 );

            if ( mi[1] == id ) {
                return node;
            }
        }
        return null;
    }

    public static final void setNodeId(Vector screen, int id)
    {
        int[] mi;

        // get scene header
        mi = (int[])screen.elementAt( 0 );

        // change node ID
        mi[1] = id;

        // is this the current screen?
        if (screen == currentScreen) {

            // adjust current node ID
            currentId = id;
        }
    }

    public static final void setNodeFlag( Vector screen, int id, boolean on )
    {
        Vector scene = (Vector)screen.elementAt( 1 );

        for ( int j = -1; ++j < scene.size(); ) {
            int mi[] = (int[])((Vector)scene.elementAt( j )).elementAt( 0 );

            if ( mi[0] == 2 && mi[1] == id ) {
                // bit 0 marks the node visible
                mi[2] &= ~1;
                if ( on ) {
                    mi[2] |= 1;
                }
                return;
            }
        }
    }

    public static final int computeOffset( Vector screen, int id )
    {
        Vector node;
        Vector scene = (Vector)screen.elementAt( 1 );
        int head[] = (int[])screen.elementAt( 0 );
        int adjust = head[2];

        for ( int j = -1; ++j < scene.size() && ( (int[])( node = (Vector)scene.elementAt( j ) ).elementAt( 0 ) )[1] != id; ) {

            // each visible, selectable node before it takes one row
            if ( ( ( ((int[])node.elementAt(0) )[2] & 3) ^ 3) == 0) {
                adjust += head[3];
            }
        }
        return adjust;
    }

    // generic window activation

    public static final void enterScene( Vector screen, int mode )
    {
        enterMode = mode;
        enterScene( screen );
    }

    public static final void enterScene( Vector screen )
    {
        // store last current ID
        if ( currentScreen != null ) {

            int[] header = (int[])currentScreen.elementAt( 0 );

            if ( screenType == 0 ) {
                header[1] = currentId;
            }
        }

        nextScene = screen;

        if ( screen == null ) {
            currentScreen = null;
        } else {

            menuState = 1;

            switch ( enterMode ) {

            case 0:
                // Two frames when switching to another screen, one on first entry or re-entry.
                // Example for mode 1 with fadeLength 3: 8 frames versus 4. Other modes leave frames
                // unchanged.
                frames = ( currentScreen != null && screen != currentScreen ) ? 2 : 1;
                break;

            case 1:
                frames = ( currentScreen != null && screen != currentScreen ) ? fadeLength * 2 + 3 - 1 : fadeLength + 1;
                break;

            case 2:
                frames = 1;
                break;

            case 4:
                frames = ( currentScreen != null && screen != currentScreen ) ? fadeLength + 1 : fadeLength + 1;
                break;
            }
        }

        enterMenu();
    }

    public static final void activate()
    {
        if ( currentScreen != null ) {
            flagAll();
        }

        currentScreen = nextScene;

        // get scene header
        screenHeader = (int[])currentScreen.elementAt( 0 );
        nextScene  = null;
        screenType  = screenHeader[0];

        switch ( screenType ) {

        // restore the previously selected node
        case 0:
            currentId = screenHeader[1];
            break;
        }

        nodeList   = (Vector)currentScreen.elementAt( 1 ); // get nodes

        drawCurrent( (Graphics)null );

        cursorSettled = true;

        // reset animation timers associated to nodes
        for ( int i = nodeList.size(); --i >= 0; ) {
            ((int[])(((Vector)nodeList.elementAt(i)).elementAt(0))) [3] = 0;
        }
        // Needs currentScreen set, and that screen must be one of menuLists[0..22]. Otherwise
        // findSceneIndex returns -1 and the scrollOffsets lookup throws.
        rebuildFlagList();
    }

    public static final Vector createSlot( int firstRowY, int rowStep, boolean vertical )
    {
        Vector nodes;
        int header[];

        (header = (int[])( nodes = createList( vertical ) ).elementAt( 0 ) )[2] = firstRowY;
        header[3] = rowStep;

        return nodes;
    }

    public static final Vector createList( boolean vertical )
    {
        Vector scene;
        int[] root;

        (scene = new Vector(2)).setSize(2);

        // init scene
        ( root = new int[ 6] )[0] = 0;
        root[4] = vertical ? 1 : 5;
        root[5] = vertical ? 6 : 2;

        scene.setElementAt( root, 0 );
        scene.setElementAt( new Vector(), 1 );

        return scene;
    }

    public static final Vector createRoot()
    {
        Vector scene;
        int[] root;

        (scene = new Vector()).setSize(2);

        // init scene
        ( root = new int[ 1] )[0] = 1;

        scene.setElementAt( root, 0 );
        scene.setElementAt( new Vector(), 1 );

        return scene;
    }

    public static final void addChild( Vector parent, Vector child )
    {
        ((Vector)parent.elementAt(1)).addElement( ((int[])child.elementAt(0))[0] == -1 ? wrapNode( child, 0, 0 ) : child );
    }

    public static final Vector createNodeVector( int type, int id )
    {
        Vector node;
        int[] header;

        (node = new Vector(2)).addElement( header = new int[ nodeSizes[ type ] ]);

        header[0] = type;
        header[1] = id;
        header[2] = nodeSizes[ type + 6 ];

        return node;
    }

    public static final Vector wrapNode( Vector child, int cx, int cy )
    {
        Vector node;
        int[] header;

        ( header = (int[])( node = createNodeVector( 0, -1 ) ).elementAt( 0 ) )[4] = cx;
        header[5] = cy;

        node.addElement( child );

        return node;
    }

    public static final Vector createNodeGroup( int id, Vector node, Vector[] children )
    {
        Vector anim;

        ( (int[])( anim = createNodeVector( 2, id ) ).elementAt( 0 ) )[4] = children.length;

        // label node followed by its animation frames
        anim.addElement( node );
        anim.addElement( children );

        return anim;
    }

    public static final int countFlagged( Vector screen )
    {
        int flaggedCount = 0;

        Vector scene = (Vector)screen.elementAt(1);
        for (int j = -1; ++j < scene.size();) {

            int mi[] = (int[])((Vector)scene.elementAt(j)).elementAt(0);

            if ( mi[ 0 ] == 2 && ( mi[ 2 ] & 1 ) != 0 ) {
                flaggedCount++;
            }
        }

        // at most 127
        if ( flaggedCount > 127 ) {
            return 127;
        }

        return flaggedCount;
    }

    public static final void selectFirstFlagged( Vector screen )
    {
        Vector scene = (Vector)screen.elementAt(1);
        for ( int j = -1; ++j < scene.size(); ) {
            int mi[] = (int[])((Vector)scene.elementAt(j)).elementAt(0);

            if ( mi[ 0 ] == 2 && ( mi[ 2 ] & 1 ) != 0 ) {
                setNodeId( screen, mi[1] );
                break;
            }
        }
    }

    public static final void setCapacity( byte capacity )
    {
        windowSize = capacity;
    }

    public static final int findSceneIndex()
    {
        for ( int i = 0; i < 23; i++ ) {
            if ( menuLists[i] == currentScreen ) {
                return i;
            }
        }
        return -1;
    }

    public static final void flagAll()
    {
        for ( int i = 0; i < flaggedNodes.size(); i++ ) {
            int[] entry = (int[])flaggedNodes.elementAt( i );
            setNodeFlag( currentScreen, entry[1], true );
        }
    }

    public static final void rebuildFlagList()
    {
        flaggedNodes.removeAllElements();
        Vector scene = (Vector)currentScreen.elementAt( 1 );

        for ( int j = -1; ++j < scene.size(); ) {
            int mi[] = (int[])((Vector)scene.elementAt( j )).elementAt( 0 );

            if ( mi[0] == 2 && ( mi[2] & 1 ) != 0 ) {
                flaggedNodes.addElement( new int[] { 1, mi[1] } );
            }
        }

        windowStart = scrollOffsets[ findSceneIndex() ];

        // keep only the window of "windowSize" entries starting at windowStart visible
        if ( flaggedNodes.size() > windowSize ) {
            for ( int i = 0; i < flaggedNodes.size(); i++ ) {
                if ( i < windowStart || i >= windowStart + windowSize ) {
                    int[] entry;
                    ( entry = (int[])flaggedNodes.elementAt( i ) )[0] = 0;
                    setNodeFlag( currentScreen, entry[1], false );
                    flaggedNodes.setElementAt( entry, i );
                }
            }
        }
    }

}
