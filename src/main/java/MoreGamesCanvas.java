/*
 * Runs a catalogue of other games on a fixed 176 by 220 layout. Records read through GameClient go
 * into the entries table, and the groups table lists them: each row starts with the key of a group
 * or single entry, followed by its member keys. setState is the hub: for each screen number it
 * rebuilds the wrapped text, positions and scroll flags that paintScreen later draws, and it sets
 * screenId, which paintScreen, tick and handleKey all switch on. The constructor loads entries and
 * decides available; startLoading then creates the RenderThread and shows the load bar, and
 * initResources loads images and a font before opening a group or the language list. tick reads
 * the pendingEvent pair, the thread's timeout and the animation counters to move between screens,
 * while release stops the thread and drops everything, leaving screen 15, which paints only white.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class MoreGamesCanvas
extends BaseCanvas
{
	/**
	 * -1 means no result yet. setState for screen 11 sets it to 0 before its request, and
	 * setPendingAction stores later values. tick moves on to screen 12 once it is above 0, and
	 * screen 12 shows a message for 1 or 2 and otherwise goes back.
	 */
	private int pendingAction = -1;
    /**
     * True only when the remote mode is not "off" and loadEntries produced at least one group;
     * startLoading refuses to start otherwise.
     */
    public boolean available;
    /**
     * Inner spacing around the panels in paintList: a quarter of the line height when that exceeds
     * 10, otherwise half, so 12 gives 3 and 8 gives 4.
     */
    private int padding;
    /**
     * fontChoice is picked by chooseFont only while it is 0, and release puts it back to 0.
     * initResources copies it into fontIndex, so both name the same font here.
     */
    private byte fontIndex = 0;
    private byte fontChoice = 0; 
    /**
     * Counts up by 100 per tick on screen 11 and is reset each time it reaches a multiple of 500.
     */
    private int timer;
    /**
     * Monitor held by release while it clears the render thread's URL and running flag, so the
     * notify happens under the same lock as those writes.
     */
    private final Object lock = new Object();
    /**
     * -1 until the first group change; nextCategory turns -1 into 0, and mergeEntries uses it to
     * find the group shown before a reload.
     */
    private int groupIndex = -1;
    /**
     * Position inside groups[groupIndex]. 0 is the row's own key, used for single entries shown
     * straight as a detail, and 1 upward are members. The list screen shows member k at row k-1.
     */
    private int itemIndex = 0;
    /**
     * Direction of the last group change. The detail screen uses it to keep moving past entries
     * with nothing to show, and keys 3 and 4 on screen 3 change group while either is set;
     * choosing a row from a list clears both.
     */
    private boolean movedNext = true;
    private boolean movedPrev = false;
    /**
     * Maps each key to its record array. Slot 1 holds the title, 2 the text, 3 the link and 4 an
     * icon path or Image. Slot 5 holds the detail image as a path, an empty string, a byte array
     * or an Image, and slots 6 and 7 hold "1" flags tested below.
     */
    public Hashtable entries;
    /**
     * Link opened by openLink on screen 4; it is set from a group's or entry's slot 3 just before
     * moving there.
     */
    private String currentUrl;
    private Command okCommand;
    private Command backCommand;
    /**
     * Set by the constructor when both a server URL and a key property are present; loadEntries
     * then keeps every game record rather than only those flagged in slot 7.
     */
    public boolean remoteEnabled = false;
    private String remoteUrl = null;
	private String remoteKey = null;
	private RenderThread renderThread;
    private boolean repaintPending;
    private int loadTotal;
    private int loadStep;
	/**
	 * One row per group or single entry, in display order. row[0] is its key and the rest are
	 * member keys; a record with "1" in slot 6 has a row of length 1.
	 */
	private String[][] groups;
	public TextBox inputBox;
	/**
	 * Read from a property in the constructor; it gates the number entry screens 10 to 13 and the
	 * prompt panel on the detail screen.
	 */
	private boolean inputEnabled = true;
	private int animFrame ;
	private int dotWidth;
	private int scrollX;
	private int inputPromptWidth ;
	private String inputPrompt;
	private int promptTop;
	private int promptWidth;
	private int promptHeight;
	private int[] promptX;
	private String[] promptLines;
    /**
     * Set once the user accepts screen 9, after which screens 7 and 8 are entered without asking
     * again; release clears it.
     */
    private boolean confirmed = false;
    /**
     * Comma list read once when remote is enabled. matchesList against it both keeps groups in
     * loadEntries and adds the extra row in setState.
     */
    private String remoteNames;
	/**
	 * Rows appended after the member rows on screen 2, in this order: the extra row when
	 * hasExtraItem, then the group's link row when hasLinkItem. handleKey finds them by counting
	 * back from the end of itemLines.
	 */
	private boolean hasExtraItem;
	private boolean hasLinkItem;
	private String[] descLines;
	private int descTop;
	private int descWidth;
	private int descHeight;
	private int[] descX;
	private boolean showDesc;
	/**
	 * Blink state of the description banner on screen 3; tick flips it every ninth tick, and
	 * setState restarts it shown.
	 */
	private boolean blinkOn = false;
	private int blinkTick = 0;
	/**
	 * Per-row layout for screens 1 and 2, all indexed by row: wrapped lines, icon, text x and row
	 * height.
	 */
	private String[][] itemLines;
	private Image[] itemIcons;
	private int[] itemX;
	private int[] itemHeights;
	/**
	 * Row with focus on screens 1 and 2; on screen 3 it remembers the list row so going back
	 * restores it.
	 */
	private int focusIndex;
	/**
	 * First row drawn by paintList; scrollDown and key 5 move it so the focused row stays in the
	 * drawn range.
	 */
	private int scrollStart;
	private int listBottom;
	private int listY;
	private int lineY;
	/**
	 * Shared by every screen: the list title on 1 and 2, the title and text on 3, and the message
	 * text for showMessage screens. titleX holds the x of lines that are centred.
	 */
	private int[] titleX;
	private String[] titleLines;
	private int textWidthMax;
	private int frameWidth;
	private int boxTop;
	private int boxBottom;
	private int boxLeft;
	/**
	 * First line drawn and the number of lines that fit on the text screens; keys 5 and 6 move
	 * scrollPos between 0 and titleLines.length minus visibleLines.
	 */
	private int scrollPos;
	private int visibleLines;
	private int textY;
	private int itemGap;
	private int lineGap;
	private int titleY;
	private int listHeight;
	private int lineHeight;
	private int fontHeight;
	private int marginX;
	private int iconX;
	private int iconWidth;
	private int iconHeight;
	private boolean canScrollUp;
	private boolean canScrollDown;
	private boolean scrollable;
    /**
     * Screen to go back to. It is saved before confirmation, message and landscape screens and
     * restored by key 2, timeouts and tick.
     */
    public byte returnState;
    /**
     * Screen entered when confirmation screen 9 or 13 is accepted with key 1.
     */
    public byte pendingState = -1;
    /**
     * tick acts on this pair only when it matches the current screen; this class only ever resets
     * them to -1, after acting.
     */
    public byte pendingEvent = -1;
    public byte pendingArg = -1;
    private Image sideArrows;
    private Image leftSoftKeyImage;
    private Image rightSoftKeyImage;
    private Image scrollArrow;
    /**
     * Bounce phase for the arrows, flipped by tick after every fifth tick.
     */
    private boolean animPhase = false;
    private int animTick = 0;
    /**
     * Half the width of sideArrows, which holds two arrows side by side, and its height.
     */
    private int arrowHalfW;
    private int arrowH;
    private int arrowSpan;
    /**
     * Width of scrollArrow and half its height, since it stacks two frames.
     */
    private int arrowW;
    private int arrowHalfH;
    public Image cornerImage;
    public Image tileImage;
    public Image defaultIcon;
    public Image boxImage;
    public Image focusImage;
    /**
     * Half the width of cornerImage and of boxImage; each image holds four corner quadrants of
     * this size.
     */
    private int cornerSize;
    private int cornerHalf;
    /**
     * Size of one frame of tileImage, which holds seven frames across; drawBar picks frames by
     * offset.
     */
    private int tileW;
    private int tileH;
    /**
     * Detail image on screen 3 and its top-left corner; null while a placeholder box or progress
     * bar is shown instead.
     */
    private Image detailImage;
    private int detailX;
    private int detailY;
    /**
     * Frame of the detail image area; its width and height come from a WxH resource in
     * initResources.
     */
    private int detailBoxX;
    private int detailBoxY;
    private int detailBoxW;
    private int detailBoxH;
    /**
     * Set by checkSelection when the record reported on is the one shown; tick and the progress
     * bar on screen 3 act only while it holds.
     */
    private boolean selectionMatches;
    /**
     * True while screen 3 waits for the render thread to supply the image and shows a bar in its
     * place.
     */
    private boolean usingPlaceholder;
    /**
     * Soft key positions, and bottomY, the top of the taller soft key image, which bounds the text
     * screens.
     */
    private int leftSoftKeyX;
    private int rightSoftKeyX;
    private int bottomY;
    /**
     * Top of the side arrows, and x of the centre line of the drawn text scroll arrows on screen
     * 3.
     */
    private int arrowY;
    private int arrowCenterX;
    /**
     * Normalised in the constructor to "off", "wap" or "static"; "static" shows the address as
     * text on screen 5 instead of opening links on screen 4.
     */
    private String remoteMode;
    /**
     * Decoded address shown by screen 5; screen 5 strips any leading scheme from it in place.
     */
    private String moreGamesUrl = null;
	
	/**
	 * Builds entries and then groups from the resource tables, each only while its field is still
	 * null, so repeated calls from the constructor and initResources rebuild nothing; release
	 * nulls both for the next build.
	 */
	public final void loadEntries()
	{
	    // remoteNames is read once. Its names both admit groups below and add the extra row in
	    // setState.
	    if (remoteEnabled && remoteNames == null)
	    {
	        // The resource is passed through decode and trimmed; a null result leaves remoteNames
	        // null, which matchesList is then given as it is.
	        remoteNames = GameClient.controller.decode(GameClient.loadResource(22, true));
	        if (remoteNames != null) 
	            remoteNames = remoteNames.trim();
	    }
	    if (this.entries == null)
	    {
	        this.entries = new Hashtable();
	        // Table 1 holds game records. Slot 2 turns "" into null so later checks can test for
	        // null, and slot 3 is decoded in place.
	        Object[] games = (Object[])GameClient.findResource(1, "/gs_moregames.bin", "common");
	        for (int i = 0; i < games.length; ++i)
	        {
	            Object[] game = (Object[])games[i];
	            if ("".equals(game[2])) game[2]=null;
	            game[3] = GameClient.controller.decode(game[3]);
	            // Without remote access only records flagged "1" in slot 7 are kept; with it every
	            // record is.
	            if (remoteEnabled || "1".equals(game[7]))
	            {
	                entries.put(game[0], game);
	            }
	        }
	        // Table 2 holds group records, cleaned the same way; each group's member list is
	        // looked up by a name made of resource 38 followed by its key.
	        Object[] groupRecords = (Object[])GameClient.findResource(2, "/gs_moregames.bin", "common");
	        for (int i = 0; i < groupRecords.length; ++i)
	        {
	            Object[] group = (Object[])groupRecords[i];
	            if ("".equals(group[2])) group[2]=null;
	            group[3] = GameClient.controller.decode(group[3]);
	            String prefix = (String)GameClient.loadResource(38, true);
	            // members is a comma list, and only names already in entries count, so with
	            // members "a,b,c" and c unknown, found holds a and b.
	            String members = GameClient.controller.decode(new StringBuffer().append(prefix).append(group[0]).toString());
	            Vector found = new Vector();
	            if (members != null)
	            {
	                Vector names = GameClient.splitString(members, ',');
	                for (int j = 0; j < names.size(); ++j)
	                {
	                    if (entries.containsKey(names.elementAt(j)))
	                    {
	                        found.addElement(names.elementAt(j));
	                    }
	                }
	            }
	            // A group is kept if remoteNames names it or at least one of its members is
	            // known.
	            if (GameClient.matchesList(remoteNames, (String)group[0]) || found.size() > 0)
	            {
	                entries.put(group[0], group);
	            }
	        }
	    }
	    if (groups == null)
	    {
	        // The order list names groups and single entries; names not in entries are dropped, so
	        // "g1,x,g2" with x unknown leaves g1 and g2.
	        String order = GameClient.controller.decode(GameClient.loadResource(37, true));
	        if (order != null)
	        {
	            Vector names = GameClient.splitString(order, ',');
	            // The index advances only when nothing is removed, so adjacent unknown names are
	            // both dropped.
	            for (int i = 0; i < names.size();)
	            {
	                if (!entries.containsKey(names.elementAt(i)))
	                {
	                    names.removeElementAt(i);
	                } else {
	                    ++i;
	                }
	            }
	            for (int j = 0; j < names.size(); ++j)
	            {
	                if (!entries.containsKey(names.elementAt(j)))
	                {
	                    names.removeElementAt(j);
	                }
	            }
	            groups = new String[names.size()][];
	            for (int j = 0; j < names.size(); ++j)
	            {
	                String name = (String)names.elementAt(j);
	                // A record with "1" in slot 6 becomes a row of one. Otherwise the row is its
	                // key followed by its known members, so g2 with members "a,b,c" and c unknown
	                // gives {g2, a, b}.
	                if ("1".equals(((Object[])entries.get(name))[6]))
	                {
	                    groups[j] = new String[1];
	                    groups[j][0] = name;
	                } else {
	                    String prefix = (String)GameClient.loadResource(38, true);
	                    String members = GameClient.controller.decode(new StringBuffer().append(prefix).append(name).toString());
	                    Vector items = new Vector();
	                    if (members != null)
	                    {
	                        Vector listed = GameClient.splitString(members, ',');
	                        for (int k = 0; k < listed.size(); ++k)
	                        {
	                            if (entries.containsKey(listed.elementAt(k)))
	                            {
	                                items.addElement(listed.elementAt(k));
	                            }
	                        }
	                    }
	                    // The row is one longer than the members kept, so an empty member list
	                    // still gives a row holding just the group key.
	                    groups[j] = new String[items.size() + 1];
	                    groups[j][0] = name;
	                    for (int k = 0; k < items.size(); ++k)
	                    {
	                        groups[j][k + 1] = (String)items.elementAt(k);
	                    }
	                }
	            }
	        }
	    }
	}


	
	/**
	 * Reads the device properties for remote access, the display mode and number entry, then loads
	 * entries; available depends on both the mode and the groups built here.
	 */
	public MoreGamesCanvas()
	{
		String modeKey = (String)GameClient.loadResource(35, true);
		remoteMode = GameClient.controller.canvas.getProperty(modeKey);
        // Comparison ignores case, so "WAP" becomes "wap"; empty, missing and unknown values all
        // become "off".
        if (remoteMode == null || remoteMode.length() == 0)
        {
            remoteMode = "off";
        } else if ("wap".toLowerCase().equals(remoteMode.toLowerCase())) {
            remoteMode = "wap";
        } else if ("static".toLowerCase().equals(remoteMode.toLowerCase())) {
            remoteMode = "static";
        } else {
            remoteMode = "off";
        }
		String serverKey;
		// The server URL property is read only when resource 40 names it.
		if((serverKey = (String)GameClient.loadResource(40, true)) != null)
            remoteUrl = GameClient.controller.canvas.getProperty(serverKey);
		remoteKey = GameClient.controller.canvas.getProperty((String)GameClient.loadResource(36, true));
        // Remote access needs a non-blank URL that is not "off" in any case, and a non-empty key;
        // otherwise remoteUrl is cleared too.
        if (remoteUrl == null || remoteUrl.trim().length() == 0 || remoteUrl.toLowerCase().equals("off".toLowerCase()) || remoteKey == null || remoteKey.length() == 0)
        {
            remoteUrl = null;
            remoteEnabled = false;
        } else {
            remoteEnabled = true;
        }
		// loadEntries reads remoteEnabled, so it must run after the flag is settled.
		loadEntries();
        available = !"off".equals(remoteMode) && groups != null && groups.length > 0;
		String smsKey;
		String smsFlag;
		smsKey = (String)GameClient.loadResource(25, true);
        // Number entry is enabled only when the property named by resource 25 is "y" in either
        // case.
        if ((smsFlag = GameClient.controller.canvas.getProperty(smsKey)) != null && "Y".toLowerCase().equals(smsFlag.toLowerCase()))
        {
            inputEnabled = true;
        } else {
            inputEnabled = false;
        }
        moreGamesUrl = GameClient.controller.decode(GameClient.loadResource(20, true));
	}
	
	/**
	 * Loads the images, soft key layout and font that the other methods measure with, advancing
	 * loadStep after each step for the bar on screen 0, and ends by applying a language and
	 * opening a group or the language list. renderThread must already exist, so startLoading has
	 * to run first.
	 */
	public final void initResources()
	{
        loadEntries();
        // loadStep is advanced 13 times in this method, matching loadTotal 13 set in startLoading, so
        // the bar on screen 0 fills as the steps complete.
        loadStep++;
        try
        {
            String size = (String)GameClient.loadResource(31,true);
            try
            {
                // A size such as "120x90" gives detailBoxW 120 and detailBoxH 90; a malformed
                // string is ignored and the previous values stay.
                detailBoxW = Integer.parseInt(size.substring(0, size.indexOf('x')));
                detailBoxH = Integer.parseInt(size.substring(size.indexOf('x') + 1, size.length()));
            }
            catch(Exception e) {}
			loadStep++;
            if (sideArrows == null)
            {
                sideArrows = (Image)GameClient.loadResource(41, true);
            }
            arrowHalfW = sideArrows.getWidth() / 2;
            arrowH = sideArrows.getHeight();
			loadStep++;
            if (scrollArrow == null)
            {
                scrollArrow = (Image)GameClient.loadResource(34, true);
            }
            arrowW = scrollArrow.getWidth();
            arrowHalfH = scrollArrow.getHeight() / 2;
			loadStep++;
            if (leftSoftKeyImage == null)
            {
                leftSoftKeyImage = (Image)GameClient.loadResource(27, true);
            }
			loadStep++;
            if (rightSoftKeyImage == null)
                rightSoftKeyImage = (Image)GameClient.loadResource(28,true);
			loadStep++;
            if (boxImage == null)
            {
                boxImage = (Image)GameClient.loadResource(24, true);
                // cornerHalf is measured only when boxImage is loaded here.
                cornerHalf = boxImage.getWidth() / 2;
            }
			loadStep++;
            if (focusImage == null)
            {
                focusImage = (Image)GameClient.loadResource(21, true);
            }
			loadStep++;
            if (cornerImage == null)
            {
                cornerImage = (Image)GameClient.loadResource(39, true);
                cornerSize = cornerImage.getWidth() / 2;
            }
            loadStep++;
            // bottomY is 220 less the taller soft key, so keys 20 and 18 high give 200; the right
            // key sits flush against the 176-pixel right edge.
            int softKeyHeight = leftSoftKeyImage.getHeight() > rightSoftKeyImage.getHeight() ? leftSoftKeyImage.getHeight() : rightSoftKeyImage.getHeight();
            bottomY = 220 - softKeyHeight;
            leftSoftKeyX = 0;
            rightSoftKeyX = 176 - rightSoftKeyImage.getWidth();
			loadStep++;
			if (fontChoice == 0)
				fontChoice = GameClient.controller.chooseFont(new int[]
				{ 10, 4 }, 6);
			loadStep++;
			fontIndex = fontChoice;
			loadStep++;
            fontHeight = GameClient.controller.fontSizes[fontChoice];
            lineHeight = GameClient.controller.fontSizes[fontIndex];
            if (lineHeight > 10)
            {
                padding = lineHeight / 4;
            } else {
                padding = lineHeight / 2;
            }
            // arrowSpan sizes the drawn triangle arrows on screen 3; a 12-pixel font gives 5.
            arrowSpan = fontHeight / 2 - 1;
            // dotWidth is the width of ".", the step used to slide the prompt on screen 11.
            dotWidth = GameClient.controller.textWidth(".", fontIndex);
            if (remoteEnabled)
            {
                renderThread.remoteKey = remoteKey;
            }
			String path;
			path = (String)GameClient.loadResource(29, true);
            // The URL is passed even when remote is off, in which case it is null.
            renderThread.setUrl(remoteUrl);
            renderThread.message = path;
            if (okCommand == null)
            {
                // In MIDP, command types 4 and 2 are OK and BACK; onCommand maps these two
                // commands to keys 1 and 2.
                okCommand = new Command("Ok", 4, 1);
            }
            if (backCommand == null)
            {
                backCommand = new Command("Back", 2, 1);
            }
			loadStep++;
            String language = GameClient.resourceLanguage;
            String stored;
            // currentMessage supplies a stored language code. With none, an already chosen
            // resourceLanguage is applied, else the language list opens; a stored code that
            // differs is looked up among the seven codes and applied if found.
            if ((stored = GameClient.controller.canvas.currentMessage()) == null)
            {
                if (language != null)
                {
                    applyLanguage();
                    nextCategory();
                } else {
                    returnState = 1;
                    setState((byte)1);
                }
            } else if (!stored.equals(language)) {
                String[] languages = GameClient.toStringArray(GameClient.splitString("en,fr,it,de,es,pt,nl", ','));
                int found = -1;
                for (int i = 0; i < languages.length; ++i)
                {
                    if (languages[i].equals(stored))
                    {
                        found = i;
                        // Setting i to the length ends the search at the first match.
                        i = languages.length;
                    }
                }
                if (found == -1)
                {
                    returnState = 1;
                    setState((byte)1);
                } else {
                    GameClient.resourceLanguage = languages[found];
                    applyLanguage();
                    nextCategory();
                }
            } else {
                applyLanguage();
                nextCategory();
            }
        }
        catch (Exception e) {}
	}
	
	/**
	 * Returns false without doing anything when nothing can be shown. Otherwise it loads tileImage
	 * for the bar, starts a fresh RenderThread, posts it event 4, and puts up screen 0 with
	 * loadStep at 0 of 13.
	 */
	public final boolean startLoading(Object[] args)
	{
        if (!available)
            return false;
		System.gc();
        if (tileImage == null)
        {
            tileImage =(Image)GameClient.loadResource(26, true);
            // tileImage holds seven frames across, so a 70-pixel strip gives tileW 10.
            tileW = tileImage.getWidth() / 7;
            tileH = tileImage.getHeight();
        }
		// A new thread is created on each call; release stops and drops the previous one.
		renderThread = new RenderThread(this);
		renderThread.start();
        loadTotal = 13;
        loadStep = 0;
        renderThread.post((byte)4, null);
        // Screen 0 is the start-up bar driven by loadStep.
        screenId = 0;
        return true;
    }
	
	/**
	 * Stops the render thread and drops every table, cached image and wrapped line, resetting the
	 * font and group so the next startLoading and initResources build them again.
	 */
	public final void release()
	{
		// The thread's URL and running flag are cleared while holding lock, and notify wakes one
		// thread waiting on it.
		synchronized (lock)
		{
            renderThread.currentUrl = null;
            renderThread.running = false;
            lock.notify();
        }
        confirmed = false;
        renderThread.stop();
        renderThread = null;
		if (entries != null)
		{
			entries.clear();
			entries = null;
		}
		if (groups != null)
		{
            for (int i = 0; i < groups.length; ++i)
            {
                for (int j = 0; j < groups[i].length; ++j)
                {
                    groups[i][j] = null;
                }
            }
			groups = null;
		}
        if (itemIcons != null)
        {
            for (int i = 0; i < itemIcons.length; ++i)
            {
                itemIcons[i] = null;
            }
            itemIcons = null;
        }
        itemHeights = null;
        if (titleLines != null)
        {
            for (int i = 0; i < titleLines.length; ++i)
                titleLines[i] = null;
            titleLines = null;
        }
		scrollArrow = null;
		sideArrows = null;
		focusImage = null;
        boxImage = null;
        cornerImage = null;
		rightSoftKeyImage = null;
		leftSoftKeyImage = null;
        tileImage = null;
        defaultIcon = null;
        detailImage = null;
        if (promptLines != null)
        {
            for (int i = 0; i < promptLines.length; ++i)
                promptLines[i] = null;
            promptLines = null;
        }
        if (descLines != null)
        {
            for (int i = 0; i < descLines.length; ++i)
                descLines[i] = null;
            descLines = null;
        }
        descX = null;
		GameClient.controller.clearData();
		fontChoice = 0;
		fontIndex = 0;
        groupIndex = -1;
		System.gc();
        screenId = 15;
    }
	
	/**
	 * Advances the screen state once per call: it switches to screen 6 and back as the screen
	 * turns, counts down the render thread's timeout, acts on the pending event pair, slides the
	 * screen 11 prompt, and advances the arrow and blink counters.
	 */
	public final void tick()
	{
        // state 6 is shown while the screen is wider than it is tall
        if (44 * (GameClient.controller.screenHeight - GameClient.controller.screenWidth) < 0)
        {
            // The screen left is saved in returnState, so turning back restores it.
            if (screenId != 6)
            {
                returnState = screenId;
                setState((byte)6);
            }
        } else if (screenId == 6) {
            setState(returnState);
        }
        // While selectedOption is not negative, each tick takes 100 from the thread's timeout and
        // marks it timed out once below 0; on screens 7 and 8 that also goes back to returnState.
        if (GameClient.selectedOption >= 0)
        {
            renderThread.timeout -= 100;
            if (renderThread.timeout < 0)
            {
                renderThread.timedOut = true;
            }
        }
        if (GameClient.selectedOption >= 0 && renderThread.timeout < 0 && (screenId == 7 || screenId == 8))
        {
            setState(returnState);
        }
        // Event 0 belongs to screen 7: argument 1 leads to message screen 14, any other to
        // returnState.
        if (screenId == 7 && pendingEvent == 0 && pendingArg >= 0)
        {
            if (pendingArg == 1)
            {
                setState((byte)14);
            } else {
                setState(returnState);
            }
            pendingArg = -1;
            pendingEvent = -1;
        } else if (screenId == 8 && pendingEvent == 1 && pendingArg >= 0) {
            if (pendingArg == 1)
            {
                setState((byte)14);
            } else if (pendingArg == 2) {
                setState(returnState);
            } else {
                setState((byte)3);
            }
            pendingArg = -1;
            pendingEvent = -1;
        } else if (screenId == 3 && pendingEvent == 2 && pendingArg >= 0) {
            if (selectionMatches)
            {
                if (pendingArg == 1)
                {
                    Object[] entry = null;
                    try
                    {
                        entry = (Object[])entries.get(groups[groupIndex][itemIndex]);
                    }
                    catch (Exception e) {}
                    if (entry != null)
                        entry[5] = null;
                }
                setState((byte)3);
            }
            pendingArg = -1;
            pendingEvent = -1;
        }
        if (repaintPending)
        {
            repaintPending = false;
            if (screenId == 3 && selectionMatches)
            {
                setState((byte)3);
            }
        }
        if (inputEnabled && screenId == 11)
        {
            // A value above 0 means a result is in; screen 12 picks its message from it.
            if (pendingAction > 0) 
			{
				changeScreen((byte)12);
				pendingAction=-1;
			}
			// timer grows by 100 per tick, so animFrame steps every fifth tick and cycles 0..3.
			// scrollX follows as animFrame * dotWidth, for example 0, 4, 8, 12 with dotWidth 4.
			timer += 100;
            if (timer % 500 == 0)
            {
                animFrame++;
                if (animFrame == 4)
                {
                    animFrame = 0;
                }
                timer = 0;
            }
            scrollX = animFrame * dotWidth;
        }
        // animPhase flips once animTick passes 4, every fifth tick; blinkOn flips once blinkTick
        // passes 8, every ninth.
        animTick++;
        if (animTick > 4)
        {
            animPhase = !animPhase;
            animTick = 0;
        }
        blinkTick++;
        if (blinkTick > 8)
        {
            blinkOn = !blinkOn;
            blinkTick = 0;
        }
    }
	
	/**
	 * Dispatches a key code by screenId. Key 1 picks the current item, key 2 goes back, keys 5 and
	 * 6 move focus or scroll, keys 3 and 4 change group or entry, and 48 opens number entry from
	 * the detail screen.
	 */
	public final void handleKey(int keyCode)
	{
        switch (keyCode)
        {
            case 48:
            {
                // With number entry enabled, the detail screen goes first to confirmation screen
                // 13, then to the TextBox screen 10 stored in pendingState.
                if (inputEnabled && screenId == 3)
                {
                    returnState = screenId;
                    pendingState = 10;
                    setState((byte)13);
                }
                break;
            }
            case 1:
            {
                switch (screenId)
                {
                    case 2:
                    {
                        returnState = screenId;
                        movedPrev = false;
                        movedNext = false;
                        // Rows after the members are the extra row and then the link row. With 3
                        // members and both rows, itemLines has 5 rows: focus 3 is the extra row, 4
                        // the link row, and 0 to 2 open member focus plus 1.
                        if ((hasExtraItem && hasLinkItem && focusIndex == itemLines.length - 2) || (hasExtraItem && !hasLinkItem && focusIndex == itemLines.length - 1))
                        {
                            // The extra row goes to screen 7 through confirmation screen 9 the
                            // first time, and directly once confirmed.
                            if (!confirmed)
                            {
                                pendingState = 7;
                                setState((byte)9);
                            } else {
                                setState((byte)7);
                            }
                        } else if (hasLinkItem && focusIndex == itemLines.length - 1) {
                            // The link row uses the group record's link; in "static" mode the
                            // address is shown as text on screen 5 instead.
                            currentUrl = (String)((Object[])entries.get(groups[groupIndex][0]))[3];
                            if (remoteMode != null && "static".toLowerCase().equals(remoteMode.toLowerCase()))
                            {
                                setState((byte)5);
                            } else {
                                setState((byte)4);
                            }
                        } else {
                            itemIndex = focusIndex + 1;
                            movedPrev = false;
                            movedNext = false;
                            setState((byte)3);
                        }
                        break;
                    }
                    case 1:
                    {
                        // focusIndex indexes the same seven codes, in the order setState listed
                        // them.
                        String[] languages = GameClient.toStringArray(GameClient.splitString("en,fr,it,de,es,pt,nl", ','));
                        GameClient.resourceLanguage = languages[focusIndex];
                        applyLanguage();
                        nextCategory();
                        break;
                    }
                    case 4:
                    {
                        try
                        {
                            // If openLink throws anything, the address is shown as text instead.
                            GameClient.controller.openLink(currentUrl);
                        }
                        catch (Throwable e)
                        {
                            setState((byte)5);
                        }
                        break;
                    }
                    case 3:
                    {
                        // Only entries whose link banner is shown act on key 1 here.
                        if (showDesc)
                        {
                            returnState = screenId;
                            currentUrl = (String)((Object[])entries.get(groups[groupIndex][itemIndex]))[3];
                            if (remoteMode != null && "static".toLowerCase().equals(remoteMode.toLowerCase()))
                            {
                                setState((byte)5);
                            } else {
                                setState((byte)4);
                            }
                        }
                        break;
                    }
                    case 10:
                    {
                        // The number is cut to 12 characters although the TextBox allows 13, and
                        // an empty entry does nothing.
                        String number = inputBox.getString();
                        if (inputBox.getString().length() > 12)
                        {
                            number = number.substring(0, 12);
                        }
                        inputBox.setString(number);
                        if (inputBox.getString().length() > 0)
                        {
                            changeScreen((byte)11);
                            GameClient.controller.finishInput(GameClient.controller);
                        }
                        break;
                    }
                    case 9:
                    {
                        // Accepting screen 9 is remembered so later visits to screens 7 and 8 skip
                        // it.
                        confirmed = true;
                        setState(pendingState);
                        break;
                    }
                    case 13:
                    {
                        setState(pendingState);
                        break;
                    }
                }
                break;
            }
            case 2:
            {
                // On the lists, or on a detail reached by a group change, key 2 hands over to
                // controller.navigate(0, false); a detail opened from the list returns to it with
                // that row focused.
                if (screenId == 1 || screenId == 2 || (screenId == 3 && (movedNext || movedPrev)))
                {
                    GameClient.controller.navigate(0, false);
                } else if (screenId == 3) {
                    focusIndex = itemIndex - 1;
                    setState((byte)2);
                } else if (screenId == 9) {
                    // Declining screen 9 during a group change continues in the same direction,
                    // skipping the entry; otherwise it goes back.
                    if (movedNext)
                    {
                        nextCategory();
                    } else if (movedPrev) {
                        prevCategory();
                    } else {
                        setState(returnState);
                    }
                } else if (screenId == 7 || screenId == 8) {
                    // Screen 7 reacts only when selectedOption is 0 and screen 8 only when it is
                    // 1; the thread is marked timed out and the list shown. On screen 8 an
                    // itemIndex of 0, which only single-entry rows use, moves to the next group.
                    if (screenId == 7 && GameClient.selectedOption == 0)
                    {
                        renderThread.timedOut = true;
                        itemIndex = focusIndex + 1;
                        setState((byte)2);
                    } else if (screenId == 8 && GameClient.selectedOption == 1) {
                        renderThread.timedOut = true;
                        if (itemIndex == 0)
                        {
                            nextCategory();
                        } else {
                            itemIndex = focusIndex + 1;
                            setState((byte)2);
                        }
                    }
                } else if (screenId == 14) {
                    if (movedNext)
                    {
                        nextCategory();
                    } else if (movedPrev) {
                        prevCategory();
                    } else {
                        setState(returnState);
                    }
                } else if (screenId == 10) {
                    setState(returnState);
                    GameClient.controller.finishInput(GameClient.controller);
                } else if (screenId != 6) {
                    setState(returnState);
                }
                break;
            }
            case 5:
            {
                // On the lists focus moves up a row, and scrollStart follows when focus was on the
                // top drawn row; elsewhere the text scrolls up one line while canScrollUp holds.
                if (screenId == 1 || screenId == 2)
                {
                    if (focusIndex > 0)
                    {
                        if (focusIndex == scrollStart)
                        {
                            scrollStart--;
                        }
                        focusIndex--;
                        canScrollUp = scrollable && focusIndex > 0;
                        canScrollDown = scrollable && focusIndex < itemHeights.length;
                    }
                } else if (canScrollUp) {
                    scrollPos--;
                    canScrollUp = scrollPos > 0;
                    canScrollDown = scrollPos < titleLines.length - visibleLines;
                }
                break;
            }
            case 6:
            {
                // On the lists scrollDown moves focus; elsewhere the text scrolls down one line,
                // keeping scrollPos at most titleLines.length minus visibleLines.
                if (screenId == 1 || screenId == 2)
                {
                    scrollDown();
                } else if (canScrollDown) {
                    scrollPos++;
                    canScrollDown = scrollPos < titleLines.length - visibleLines;
                    canScrollUp = scrollPos > 0;
                }
                break;
            }
            case 3:
            {
                // On the group list, or a detail reached by a group change, this moves to the next
                // group.
                if (screenId == 2 || (screenId == 3 && (movedNext || movedPrev)))
                {
                    nextCategory();
                } else if (screenId == 3) {
                    // Within a group the members cycle: with 3 members, a row of length 4,
                    // itemIndex 3 wraps to 1, and focusIndex follows so key 2 returns to that row.
                    if (itemIndex < groups[groupIndex].length - 1)
                    {
                        itemIndex++;
                    } else {
                        itemIndex = 1;
                    }
                    focusIndex = itemIndex - 1;
                    setState((byte)3);
                }
                break;
            }
            case 4:
            {
                if (screenId == 2 || (screenId == 3 && (movedNext || movedPrev)))
                {
                    prevCategory();
                } else if (screenId == 3) {
                    // Mirror of key 3: itemIndex 1 wraps to the last member, 3 in a row of length
                    // 4.
                    if (itemIndex > 1)
                    {
                        itemIndex--;
                    } else {
                        itemIndex = groups[groupIndex].length - 1;
                    }
                    focusIndex = itemIndex - 1;
                    setState((byte)3);
                }
                break;
            }

        }
        return;
	}
	
	/**
	 * Draws a rounded panel. corner holds four corner quadrants of cornerHalf each, clipped into
	 * the corners. edgeColor..lowEdgeColor colour the top edge, upper fill, a 2-pixel middle band, lower fill and
	 * bottom lines.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width, int height, int edgeColor, int topColor, int middleColor, int bottomColor, int shadowColor, int lowEdgeColor, Image corner)
	{
        // The panel starts one pixel below y.
        y += 1;
        // Each corner clip shows one quadrant of corner; for the far corners the image is drawn
        // 2*cornerHalf back, so its lower or right quadrant lands in the clip.
        graphics.setClip(x, y, cornerHalf, cornerHalf);
        graphics.drawImage(corner, x, y, 0);
        graphics.setClip(x, y + height - cornerHalf, cornerHalf, cornerHalf);
        graphics.drawImage(corner, x, y + height - 2 * cornerHalf, 0);
        graphics.setClip(x + width - cornerHalf, y, cornerHalf, cornerHalf);
        graphics.drawImage(corner, x + width - 2 * cornerHalf, y, 0);
        graphics.setClip(x + width - cornerHalf, y + height - cornerHalf, cornerHalf, cornerHalf);
        graphics.drawImage(corner, x + width - 2 * cornerHalf, y + height - 2 * cornerHalf, 0);
        graphics.setClip(x, y, width, height);
        int edgeTop = y + cornerHalf;
        int edgeBottom = y + height - cornerHalf;
        int middle = y + height / 2;
        // The side edges are drawn only when the panel is taller than two corners; the upper half
        // of each side uses edgeColor and the lower half lowEdgeColor.
        if (edgeTop < edgeBottom)
        {
            graphics.setColor(14869218);
            graphics.drawLine(x, edgeTop, x, edgeBottom);
            graphics.setColor(edgeColor);
            graphics.drawLine(x + 1, edgeTop, x + 1, middle);
            graphics.drawLine(x + width - 1, edgeTop, x + width - 1, middle);
            graphics.setColor(lowEdgeColor);
            graphics.drawLine(x + 1, edgeBottom, x + 1, middle);
            graphics.drawLine(x + width - 1, edgeBottom, x + width - 1, middle);
            graphics.setColor(topColor);
            graphics.fillRect(x + 2, edgeTop, width - 3, middle - edgeTop);
            graphics.setColor(middleColor);
            graphics.fillRect(x + 2, middle, width - 3, 2);
            graphics.setColor(bottomColor);
            graphics.fillRect(x + 2, middle + 2, width - 3, edgeBottom - middle - 2);
        }
        int left = x + cornerHalf;
        int right = x + width - cornerHalf;
        // The centre column between the corners is filled only when the panel is wider than two
        // corners; its bottom five rows are the shadow, the lower edge and three fixed lines.
        if (right > left)
        {
            graphics.setColor(edgeColor);
            graphics.drawLine(left, y, right, y);
            graphics.setColor(topColor);
            graphics.fillRect(left, y + 1, right - left, middle - y - 1);
            graphics.setColor(middleColor);
            graphics.fillRect(left, middle, right - left, 2);
            graphics.setColor(bottomColor);
            graphics.fillRect(left, middle + 2, right - left, y + height - middle - 6);
            graphics.setColor(shadowColor);
            graphics.drawLine(left, y + height - 5, right, y + height - 5);
            graphics.setColor(lowEdgeColor);
            graphics.drawLine(left, y + height - 4, right, y + height - 4);
            graphics.setColor(11382189);
            graphics.drawLine(left, y + height - 3, right, y + height - 3);
            graphics.setColor(12763842);
            graphics.drawLine(left, y + height - 2, right, y + height - 2);
            graphics.setColor(14737632);
            graphics.drawLine(left, y + height - 1, right, y + height - 1);
        }
        // The full 176 by 220 clip is restored for the next draw.
        graphics.setClip(0, 0, 176, 220);
	
	}
	
	/**
	 * Draws screens 1 and 2: the scroll arrows, a title panel, then rows from scrollStart down,
	 * the focused row on a focusImage panel with text colour 1.
	 */
	private void paintList(Graphics graphics)
	{
		int colour;
        graphics.setClip(0, 0, 176, 220);
        int offset = arrowHalfH / 8;
        if (!animPhase)
        {
            offset = 0;
        }
        // scrollArrow holds two stacked frames: the top half points up, the bottom half down and
        // is drawn arrowHalfH higher. offset bounces them by arrowHalfH/8 while animPhase is set.
        if (scrollable && focusIndex < itemLines.length - 1)
        {
            // The down frame appears while focus is not on the last row, just above the bottom
            // edge.
            graphics.setClip(88 - arrowW / 2, 220 - 9 * arrowHalfH / 8 - offset, arrowW, arrowHalfH);
            graphics.drawImage(scrollArrow, 88 - arrowW / 2, 220 - 9 * arrowHalfH / 8 - offset - arrowHalfH, 0);
        }
        if (scrollable && focusIndex > 0)
        {
            // The up frame appears above the list while focus is past the first row.
            graphics.setClip(88 - arrowW / 2, listY - 9 * arrowHalfH / 8 - lineHeight / 2 + offset, arrowW, arrowHalfH);
            graphics.drawImage(scrollArrow, 88 - arrowW / 2, listY - 9 * arrowHalfH / 8 - lineHeight / 2 + offset, 0);
        }
        graphics.setClip(0, 0, 176, 220);
        // The title panel covers listHeight plus padding above and below, and reaches twice
        // padding beyond the margins on each side.
        drawPanel(graphics, marginX - 2 * padding, titleY - padding, 176 - 2 * marginX + 4 * padding, listHeight + 2 * padding, 11150353, 16474624, 13581568, 14432768, 12527104, 5637638, boxImage);
        graphics.setColor(16579836);
        int y = titleY;
        for (int i = 0; i < titleLines.length; ++i)
        {
            GameClient.controller.drawText(graphics, fontIndex, (byte)1, titleLines[i], titleX[i], y, 16, 0, 0, 176, 220);
            y += lineHeight + lineGap;
        }
        int rowY = listY;
        for (int i = scrollStart; i < itemHeights.length; ++i)
        {
            // The first row that would cross listBottom ends the whole paint, so no later row is
            // drawn.
            if (rowY + itemHeights[i] > listBottom)
            {
                return;
            }
            // Text is centred in the row: a 30-pixel row with 2 lines of 12 and gap 3 holds a
            // 27-pixel block, so lineY is rowY plus 15 minus 13, rowY plus 2.
            lineY = rowY + itemHeights[i] / 2 - (itemLines[i].length * (lineHeight + lineGap) - lineGap) / 2;
            graphics.setClip(0, 0, 176, 220);
            if (i == focusIndex)
            {
                drawPanel(graphics, marginX - 2 * padding, rowY - padding, 176 - 2 * marginX + 4 * padding, itemHeights[i] + 2 * padding, 7997960, 11408136, 11947842, 10957850, 12527104, 7081229, focusImage);
                graphics.setColor(16579836);
                colour = 1;
            } else {
                graphics.setColor(0);
                colour = 0;
            }
            for (int j = 0; j < itemLines[i].length; ++j)
            {
                // Row text is clipped to the band from listY to listBottom.
                GameClient.controller.drawText(graphics, fontIndex, (byte)colour, itemLines[i][j], itemX[i], lineY, 0, 0, listY, 176, listBottom - listY);
                lineY += lineHeight + lineGap;
            }
            if (itemIcons != null && itemIcons[i] != null)
            {
                graphics.setClip(iconX, rowY, iconWidth, itemHeights[i]);
                // Anchor 0x3 is HCENTER|VCENTER, centring each icon in its iconWidth column and
                // its row.
                graphics.drawImage(itemIcons[i], iconX + iconWidth / 2, rowY + itemHeights[i] / 2, 0x3);
            }
            rowY += itemHeights[i] + itemGap;
        }
        return;
	}
	
	/**
	 * Draws a bar of width pixels from tileImage frames; drawing the strip at the clip position
	 * minus k tiles shows frame k. The track uses frame 0 on the left, frame 1 between and frame 2
	 * at the right end; when filled, frame 3 starts the fill, frame 4 continues it, and the end
	 * uses frame 5, or frame 6 when full.
	 */
	private void drawBar(Graphics graphics, int x, int y, int width, boolean filled, int total, int count)
	{
    graphics.setClip(x, y, tileW, tileH);
    graphics.drawImage(tileImage, x, y, 0);
    for (int tx = x + tileW; tx < x + width - 2 * tileW; tx += tileW)
    {
        graphics.setClip(tx, y, tileW, tileH);
        graphics.drawImage(tileImage, tx - tileW, y, 0);
    }
    graphics.setClip(x + width - 2 * tileW, y, tileW, tileH);
    graphics.drawImage(tileImage, x + width - 2 * tileW - tileW, y, 0);
    graphics.setClip(x + width - tileW, y, tileW, tileH);
    graphics.drawImage(tileImage, x + width - tileW - tileW - tileW, y, 0);
    if (filled && total > 0 && count > 0)
    {
        // Filled width is width*count/total, for example 118 for 128 pixels at 12 of 13. Within one tile of
        // the end it snaps to full. Under two tiles nothing is filled, since a left cap and a tip
        // would not fit.
        int fill = width * count / total;
        if (width - fill < tileW)
        {
            fill = width;
        } else if (fill < 2 * tileW) {
            return;
        }
        graphics.setClip(x, y, tileW, tileH);
        graphics.drawImage(tileImage, x - 3 * tileW, y, 0);
        for (int tx = x + tileW; tx < x + fill - tileW; tx += tileW)
        {
            graphics.setClip(tx, y, tileW, tileH);
            graphics.drawImage(tileImage, tx - 4 * tileW, y, 0);
        }
        graphics.setClip(x + fill - tileW, y, tileW, tileH);
        if (width == fill)
        {
            graphics.drawImage(tileImage, x + fill - tileW - 6 * tileW, y, 0);
        } else {
            graphics.drawImage(tileImage, x + fill - tileW - 5 * tileW, y, 0);
        }
    }
	}
	
	/**
	 * Paints the current screen over a white background from the layout setState left in the
	 * fields, then the soft keys and side arrows on every screen but 6.
	 */
	public final void paintScreen(Graphics graphics)
	{
        if (inputEnabled && screenId == 10)
            return;
        graphics.setColor(16777215);
        // Screen 6 clears the whole device screen; every other screen uses the fixed 176 by 220
        // area.
        if (screenId == 6)
        {
            graphics.setClip(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
            graphics.fillRect(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
        } else {
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
        }
        if (screenId == 15)
            return;
        if (screenId == 1 || screenId == 2)
        {
            paintList(graphics);
        } else if (screenId == 3) {
            int offset = fontHeight / 2;
            // Without an image, a plain framed box marks the image area.
            if (detailImage == null)
            {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.fillRect(detailBoxX + 2, detailBoxY + 2, detailBoxW - 4, detailBoxH - 4);
                graphics.setColor(15592941);
                graphics.drawRect(detailBoxX + 1, detailBoxY + 1, detailBoxW - 1, detailBoxH - 1);
                graphics.setColor(14540253);
                graphics.drawLine(detailBoxX, detailBoxY, detailBoxX, detailBoxY + detailBoxH);
                graphics.drawLine(detailBoxX, detailBoxY, detailBoxX + detailBoxW, detailBoxY);
            }
            if (detailImage != null)
            {
                graphics.drawImage(detailImage, detailX, detailY, 0);
            } else if (usingPlaceholder) {
                // While the image is fetched, a bar four fifths of the box width shows progress,
                // filled only while selectionMatches; a 120-pixel box gives a 96-pixel bar.
                int barWidth = 4 * detailBoxW / 5;
                drawBar(graphics, 88 - barWidth / 2, detailBoxY + detailBoxH / 2 - tileH, barWidth, selectionMatches, renderThread.progressTotal, renderThread.progressDone);
            } else {
                graphics.drawImage(defaultIcon, detailX, detailY, 0);
            }
            graphics.setClip(0, 0, 176, 220);
            // The description banner blinks with blinkOn on a filled background that extends half
            // of offset around the text.
            if (showDesc && blinkOn)
            {
                graphics.setColor(16711680);
                graphics.fillRect(88 - descWidth / 2 - offset / 2, descTop - offset / 2, descWidth + offset, descHeight + offset);
                int y = descTop;
                graphics.setColor(16579836);
                for (int i = 0; i < descLines.length; ++i)
                {
                    GameClient.controller.drawText(graphics, fontChoice, (byte)1, descLines[i], descX[i], y, 0, 0, descTop, 176, descHeight);
                    y += fontHeight + lineGap;
                }
            }
            // The prompt panel is drawn whenever number entry is enabled.
            if (inputEnabled)
            {
                graphics.setClip(0, 0, 176, 220);
                drawPanel(graphics, 88 - promptWidth / 2 - fontHeight / 2, promptTop - fontHeight / 2, promptWidth + fontHeight, promptHeight + fontHeight, 11150353, 16474624, 13581568, 14432768, 12527104, 5637638, boxImage);
                graphics.setColor(16579836);
                int y = promptTop;
                for (int i = 0; i < promptLines.length; ++i)
                {
                    GameClient.controller.drawText(graphics, fontChoice, (byte)1, promptLines[i], promptX[i], y, 0, 0, 0, 176, 220);
                    y += fontHeight + lineGap;
                }
            }
            // cornerImage holds four quadrants of cornerSize each. The two overlapping
            // rectangles below fill the rounded box between them.
            graphics.setClip(boxLeft - offset, boxTop - offset, cornerSize, cornerSize);
            graphics.drawImage(cornerImage, boxLeft - offset, boxTop - offset, 0);
            graphics.setClip(boxLeft - offset, boxBottom + offset - cornerSize, cornerSize, cornerSize);
            graphics.drawImage(cornerImage, boxLeft - offset, boxBottom + offset - 2 * cornerSize, 0);
            graphics.setClip(boxLeft - offset + frameWidth - cornerSize, boxTop - offset, cornerSize, cornerSize);
            graphics.drawImage(cornerImage, boxLeft - offset + frameWidth - 2 * cornerSize, boxTop - offset, 0);
            graphics.setClip(boxLeft - offset + frameWidth - cornerSize, boxBottom + offset - cornerSize, cornerSize, cornerSize);
            graphics.drawImage(cornerImage, boxLeft - offset + frameWidth - 2 * cornerSize, boxBottom + offset - 2 * cornerSize, 0);
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(15000804);
            graphics.fillRect(boxLeft - offset + cornerSize, boxTop - offset, frameWidth - 2 * cornerSize, boxBottom - boxTop + 2 * offset);
            graphics.fillRect(boxLeft - offset, boxTop - offset + cornerSize, frameWidth, boxBottom - boxTop + 2 * offset - 2 * cornerSize);
            graphics.setColor(0);
            int y = textY;
            // Lines scrollPos through scrollPos plus visibleLines minus 1 are drawn. Lines with an
            // index below titleX.length are centred in the text column, and later ones start at
            // boxLeft.
            int lastPaintedLine = scrollPos + visibleLines - 1;
            for (int i = scrollPos; i < titleLines.length && i <= lastPaintedLine; ++i)
            {
                if (i < titleX.length)
                {
                    GameClient.controller.drawText(graphics, fontChoice, (byte)0, titleLines[i], titleX[i], y, 16, boxLeft, boxTop, textWidthMax, boxBottom - boxTop);
                } else {
                    GameClient.controller.drawText(graphics, fontChoice, (byte)0, titleLines[i], boxLeft, y, 0, 0, 0, 176, 220);
                }
                y += fontHeight + lineGap;
            }
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            // The arrows bob by a third of arrowSpan while animPhase is set.
            int arrowOffset = arrowSpan / 3;
            if (!animPhase)
            {
                arrowOffset = 0;
            }
            // A filled triangle with its point at ay. In a box no taller than three bullets it
            // sits half a bullet lower.
            if (canScrollDown)
            {
                int ay = boxBottom - arrowSpan - arrowOffset;
                if (boxBottom - boxTop <= 3 * arrowSpan)
                {
                    ay += arrowSpan / 2;
                }
                // Row dx of the loop is 2*dx+1 pixels wide, building a triangle arrowSpan+1 rows
                // tall; two slanted lines then outline its point.
                for (int dx = 0; dx <= arrowSpan; ++dx)
                {
                    graphics.drawLine(arrowCenterX - dx, ay - dx - arrowOffset, arrowCenterX + dx, ay - dx - arrowOffset);
                }
                graphics.drawLine(arrowCenterX, ay - arrowOffset, arrowCenterX - arrowSpan / 2 - 1, ay - arrowSpan - arrowOffset);
                graphics.drawLine(arrowCenterX, ay - arrowOffset, arrowCenterX + arrowSpan / 2 + 1, ay - arrowSpan - arrowOffset);
            }
            if (canScrollUp)
            {
                int ay = boxTop + arrowSpan / 2 + arrowOffset;
                for (int dx = 0; dx <= arrowSpan; ++dx)
                {
                    graphics.drawLine(arrowCenterX - dx, ay + dx + arrowOffset, arrowCenterX + dx, ay + dx + arrowOffset);
                }
                graphics.drawLine(arrowCenterX, ay + arrowOffset, arrowCenterX - arrowSpan / 2 - 1, ay + arrowSpan + arrowOffset);
                graphics.drawLine(arrowCenterX, ay + arrowOffset, arrowCenterX + arrowSpan / 2 + 1, ay + arrowSpan + arrowOffset);
            }
        } else if (screenId == 4 || screenId == 5 || screenId == 6 || screenId == 9 || screenId == 14 || (inputEnabled && screenId == 12) || (inputEnabled && screenId == 13) || (inputEnabled && screenId == 11)) {
            graphics.setClip(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
            graphics.setColor(0);
            int y = textY;
            for (int i = scrollPos; i < titleLines.length && i < scrollPos + visibleLines; ++i)
            {
                // On screen 11 the last line starts two dots right of its place and slides left by
                // scrollX, so it steps through four positions.
                if (screenId == 11 && i == titleLines.length - 1)
                {
                    GameClient.controller.drawText(graphics, fontIndex, (byte)0, titleLines[i], titleX[i] + 2 * dotWidth - scrollX, y, 16, 0, boxTop, 176, boxBottom - boxTop);
                } else {
                    GameClient.controller.drawText(graphics, fontIndex, (byte)0, titleLines[i], titleX[i], y, 16, 0, boxTop, 176, boxBottom - boxTop);
                }
                y += lineHeight + lineGap;
            }
            graphics.setClip(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
            int offset = arrowHalfH / 8;
            if (!animPhase)
            {
                offset = 0;
            }
            if (canScrollUp)
            {
                graphics.setClip(88 - arrowW / 2, boxTop - 5 * arrowHalfH / 4 - lineHeight / 2 + offset, arrowW, arrowHalfH);
                graphics.drawImage(scrollArrow, 88 - arrowW / 2, boxTop - 5 * arrowHalfH / 4 - lineHeight / 2 + offset, 0);
            }
            if (canScrollDown)
            {
                graphics.setClip(88 - arrowW / 2, 220 - 5 * arrowHalfH / 4 - offset, arrowW, arrowHalfH);
                graphics.drawImage(scrollArrow, 88 - arrowW / 2, 220 - 5 * arrowHalfH / 4 - offset - arrowHalfH, 0);
            }
        } else if (screenId == 7 || screenId == 8) {
            // Screens 7 and 8 show the render thread's progress in a 128-pixel bar centred on half
            // of bottomY; screen 0 shows loadStep of loadTotal centred on y 110.
            drawBar(graphics, 24, bottomY / 2 - tileH / 2, 128, true, renderThread.progressTotal, renderThread.progressDone);
        } else if (screenId == 0) {
            drawBar(graphics, 24, 110 - tileH / 2, 128, true, loadTotal, loadStep);
        } else if (inputEnabled && screenId == 11) {
            graphics.setColor(0);
            GameClient.controller.drawText(graphics, fontIndex, (byte)0, inputPrompt, 88 + 3 * dotWidth - scrollX, bottomY / 2 - lineHeight / 2, 17, 88 - inputPromptWidth / 2, bottomY / 2 - lineHeight / 2, inputPromptWidth, lineHeight);
        }
        if (screenId != 6)
        {
            graphics.setClip(0, 0, 176, 220);
            // Anchor 36 is BOTTOM|LEFT, so the soft keys sit on the 220-pixel bottom edge. Screen
            // 0 shows neither, and screens 5, 7, 8, 11, 12 and 14 only the right one.
            if (screenId != 7 && screenId != 8 && screenId != 5 && screenId != 11 && screenId != 12 && screenId != 14 && screenId != 0)
            {
                graphics.drawImage(leftSoftKeyImage, leftSoftKeyX, 220, 36);
            }
            if (screenId != 0)
            {
                graphics.drawImage(rightSoftKeyImage, rightSoftKeyX, 220, 36);
            }
            // Side arrows appear when keys 3 and 4 would change something: more than one group on
            // the group list or on a single-entry detail, or more than one member on a member
            // detail.
            if ((screenId == 2 && groups.length > 1) || (screenId == 3 && itemIndex == 0 && groups.length > 1) || (screenId == 3 && itemIndex > 0 && groups[groupIndex].length > 2))
            {
                int arrowLeft = arrowHalfW / 8;
                int arrowRight = 176 - 9 * arrowHalfW / 8;
                int offset = arrowHalfW / 8;
                if (!animPhase)
                {
                    offset = 0;
                }
                // sideArrows holds the left arrow in its left half and the right arrow in its right
                // half. offset nudges both toward the centre while animPhase is set.
                graphics.setClip(arrowLeft + offset, arrowY, arrowHalfW, arrowH);
                graphics.drawImage(sideArrows, arrowLeft + offset, arrowY, 0);
                graphics.setClip(arrowRight - offset, arrowY, arrowHalfW, arrowH);
                graphics.drawImage(sideArrows, arrowRight - offset - arrowHalfW, arrowY, 0);
            }
        }
    }
	
	/**
	 * Drops key codes 1 and 2; onCommand calls handleKey with them directly, and every other code
	 * goes straight to handleKey.
	 */
	public final void onKey(int keyCode)
	{
		if (keyCode == 1 || keyCode == 2)
    {
        return;
    }
    handleKey(keyCode);
	}
	
	/**
	 * Moves focus down one row on screens 1 and 2, doing nothing on the last row, and scrolls just
	 * enough rows off the top for the new row to fit.
	 */
	private void scrollDown()
	{
	    if (focusIndex == itemHeights.length - 1)
	    {
	        return;
	    }
	    focusIndex++;
	    // y becomes the top of the new focus row, by adding the heights and gaps of the drawn rows
	    // above it.
	    int y = listY; // absolute Y of first visible item
	    for (int i = scrollStart; i < focusIndex; i++)
	    {
	        y += itemHeights[i] + itemGap;
	    }
	    // Rows are dropped from the top until their heights sum to at least the new row's: with
	    // heights 20, 20 and 30, reaching the 30-pixel row removes the first two, 40 pixels, and
	    // scrollStart becomes 2.
	    if (y + itemHeights[focusIndex] > listBottom && scrollStart >= 0)
	    {
	        int pixelCut = 0;
	        while (pixelCut < itemHeights[focusIndex])
	        {
	            pixelCut += itemHeights[scrollStart];
	            scrollStart++;
	        }
	    }
	    canScrollUp = scrollable && focusIndex > 0;
	    canScrollDown = scrollable && focusIndex < itemHeights.length - 1;
	}
	
	/**
	 * Moves to the next group, wrapping from the last to the first, and opens it: a row whose
	 * record has "1" in slot 6 goes straight to the detail with itemIndex 0, others to the list
	 * with focus on the first row.
	 */
	public final void nextCategory()
	{
	    movedNext = true;
	    movedPrev = false;
	    // With one group, screens 2 and 3 only record the direction and stay put.
	    if (groups.length == 1 && (screenId == 2 || screenId == 3))
	    {
	        return;
	    }
	    focusIndex = 0;
	    if (groupIndex < groups.length - 1)
	    {
	        groupIndex++;
	    } else {
	        groupIndex = 0;
	    }
	    boolean isAGame = "1".equals(((Object[])entries.get(groups[groupIndex][0]))[6]);
	    if (isAGame)
	    {
	        itemIndex = 0;
	        setState((byte)3);
	        return;
	    }
	    // itemIndex 1 makes setState start the list with focus on row 0.
	    itemIndex = 1;
	    setState((byte)2);
	}
	
	/**
	 * Mirror of nextCategory, wrapping from the first group to the last.
	 */
	public final void prevCategory()
	{
	    movedPrev = true;
	    movedNext = false;
	    if (groups.length == 1 && (screenId == 2 || screenId == 3))
	    {
	        return;
	    }
	    focusIndex = 0;
	    if (groupIndex > 0)
	    {
	        groupIndex--;
	    } else {
	        groupIndex = groups.length - 1;
	    }
	    boolean isAGame = "1".equals(((Object[])entries.get(groups[groupIndex][0]))[6]);
	    if (isAGame)
	    {
	        itemIndex = 0;
	        setState((byte)3);
	        return;
	    }
	    itemIndex = 1;
	    setState((byte)2);
	}
	
	/**
	 * Overlays the titles and texts of tables 1 and 2 for GameClient.resourceLanguage onto records
	 * already in entries, and resolves the group links.
	 */
	private void applyLanguage()
	{
        // The chosen font is stored with setOption, using the arguments given to chooseFont.
        GameClient.controller.setOption(new int[]{10, 4}, 6, fontChoice);
        Object[] records = (Object[])GameClient.findResource(1, "/gs_moregames.bin", GameClient.resourceLanguage);
        for (int i = 0; i < records.length; ++i)
        {
            Object[] entry;
            Object[] game = (Object[])records[i];
            // Records not in entries are ignored; for games only slots 1 and 2 are replaced.
            if ((entry = (Object[])entries.get(game[0])) != null)
            {
                entry[1] = game[1];
                entry[2] = game[2];
            }
        }
        Object[] group;
        records = (Object[])GameClient.findResource(2, "/gs_moregames.bin", GameClient.resourceLanguage);
        for (int i = 0; i < records.length; ++i)
        {
            Object[] entry;
            group = (Object[])records[i];
            if ((entry = (Object[])entries.get(group[0])) != null)
            {
                String link = (String)group[3];
                String linkText = (String)group[2];
                // A group's slot 3 is a property name. Its value becomes the link only when both
                // that name and the link text are non-empty, and an empty value counts as no link,
                // so setState adds no link row.
                if (link != null && link.length() > 0 && linkText != null && linkText.length() > 0)
                {
                    group[3] = GameClient.controller.canvas.getProperty(link);
                    if ("".equals(group[3])) {
                        group[3] = null;
                    }
                } else {
                    group[3] = null;
                }
                entry[1] = group[1];
                entry[2] = group[2];
                entry[3] = group[3];
            }
        }
	}
	
	/**
	 * Folds new game and group records into entries and rebuilds groups from order and members,
	 * keeping members flagged in slot 7 and the group the user was on.
	 */
	public final void mergeEntries(Object[] games, Object[] groupRecords, String order, Object[] members)
	{
		String currentName = null;
        // The key of the group shown is taken before groups is replaced; a stale index is absorbed
        // by the catch and leaves it null.
        if (groupIndex >= 0)
        {
            try
            {
                currentName = groups[groupIndex][0];
            }
            catch (Exception e) {}
        }
        if (games != null)
        {
            for (int i = 0; i < games.length; ++i)
            {
                Object[] game = (Object[])games[i];
                Object[] old = (Object[])entries.get(game[0]);
                // Records flagged "1" in slot 7, new or old, are never replaced by this loop.
                if ("1".equals(game[7]) || (old != null && "1".equals(old[7])))
                    continue;
                // An empty new link keeps the old one, and an empty image path keeps image bytes
                // already stored.
                if (old != null && ((String)game[3]).length() == 0)
                    game[3] = old[3];
                if (old != null && (old[5] instanceof byte[]) && "".equals(game[5]))
                    game[5] = old[5];
                if ("".equals(game[3]))
                    game[3] = null;
                entries.put(game[0], game);
            }
        }
        if (groupRecords != null)
        {
            for (int i = 0; i < groupRecords.length; ++i)
            {
                Object[] old;
                Object[] group = (Object[])groupRecords[i];
                // Group records replace old ones unless the old record is flagged "1" in slot 7;
                // an empty link keeps the old one.
                if ((old = (Object[])entries.get(group[0])) == null || !"1".equals(old[7]))
                {
                    if (old != null && ((String)group[3]).length() == 0)
                        group[3] = old[3];
                    entries.put(group[0], group);
                }
            }
        }
        // Unknown names are dropped as in loadEntries.
        Vector names = GameClient.splitString(order, ',');
        for (int i = 0; i < names.size();)
        {
            if (!entries.containsKey(names.elementAt(i)))
            {
                names.removeElementAt(i);
            } else {
                ++i;
            }
        }
        String[][] merged = new String[names.size()][];
        for (int j = 0; j < names.size(); ++j)
        {
            String name = (String)names.elementAt(j);
            if ("1".equals(((Object[])entries.get(name))[6]))
            {
                merged[j] = new String[1];
                merged[j][0] = name;
                continue;
            }
            Vector items = new Vector();
            for (int k = 0; k < members.length; ++k)
            {
                String line = (String)members[k];
                // Each members string has the form "groupKey,member,member...". For example,
                // "g1,a,b" gives g1 the members a and b, and only keys present in entries are
                // kept.
                if (!name.equals(line.substring(0, line.indexOf(','))))
                    continue;
                String memberList = line.substring(line.indexOf(',') + 1, line.length());
                Vector listed = GameClient.splitString(memberList, ',');
                for (int n = 0; n < listed.size(); ++n)
                {
                    if (entries.containsKey(listed.elementAt(n)))
                    {
                        items.addElement(listed.elementAt(n));
                    }
                }
            }
            // Members of the old row for this group that are flagged "1" in slot 7 and not yet
            // listed are appended after the new ones.
            for (int k = 0; k < groups.length; ++k)
            {
                if (!name.equals(groups[k][0]))
                    continue;
                for (int n = 1; n < groups[k].length; ++n)
                {
                    Object[] entry;
                    if (items.contains(groups[k][n]) || (entry = (Object[])entries.get(groups[k][n])) == null || !"1".equals(entry[7]))
                        continue;
                    items.addElement(groups[k][n]);
                }
            }
            String[] row = new String[items.size() + 1];
            row[0] = name;
            for (int k = 0; k < items.size(); ++k)
            {
                row[k + 1] = (String)items.elementAt(k);
            }
            merged[j] = row;
        }
        int j = 0;
        // The new table is adopted. When the group shown before still exists in the new order,
        // groupIndex follows that group to its new position; otherwise it goes back to the first.
        groups = merged;
        if (currentName != null)
        {
            for (; j < merged.length; ++j)
            {
                if (!currentName.equals(merged[j][0]))
                    continue;
                groupIndex = j;
                returnState = 2;
                return;
            }
            // When that group is gone, the first row is used and returnState chooses the detail or
            // list screen by its slot 6 flag.
            groupIndex = 0;
            if ("1".equals(((Object[])entries.get(groups[groupIndex][0]))[6]))
            {
                returnState = 3;
            } else {
                returnState = 2;
            }
        }
	}
	
	/**
	 * For events 1 and 2, records whether the given record is the very array shown;
	 * Object[].equals compares identity.
	 */
	public final void checkSelection(byte event, Object[] expectedEntry)
	{
        if (event == 1 || event == 2)
        {
            selectionMatches = expectedEntry.equals(entries.get(groups[groupIndex][itemIndex]));
        }
	}
	
	/**
	 * Frees stored images: slot 5 of every record other than the one shown is cleared unless it
	 * holds a String, so paths and "" survive; then it collects garbage and sleeps 500
	 * milliseconds.
	 */
	public final void clearCache()
	{
        Object current = entries.get(groups[groupIndex][itemIndex]);
        Enumeration enumeration = entries.elements();
        while (enumeration.hasMoreElements())
        {
            Object[] entry;
            if ((entry = (Object[])enumeration.nextElement()).equals(current) || (entry[5] instanceof String))
                continue;
            entry[5] = null;
        }
        System.gc();
        try
        {
            Thread.sleep(500);
        }
        catch (Exception e) {}
	}
	
	/**
	 * Switches to a screen and computes its layout: screens 1, 2 and 3 build rows or text, the
	 * message screens go through showMessage, and 7, 8, 10 and 11 also start work. It may call
	 * itself or the group methods, and any exception is swallowed.
	 */
	public final void setState(byte state)
	{
        try
        {
            // Both arrow flags are cleared first, so each screen has no scroll arrows until its
            // branch sets them.
            canScrollDown = false;
            canScrollUp = false;
            if (state == 1 || state == 2)
            {
                // language list (1) or the games of the current group (2)
                arrowY = bottomY - arrowH;
                blinkOn = true;
                blinkTick = 0;
                // titleY is half a line below an 8-pixel top, and the gaps scale with the line
                // height, so 12 gives a 3-pixel line gap and 9 between rows.
                titleY = 8 + lineHeight / 2;
                lineGap = lineHeight / 4;
                itemGap = 3 * lineHeight / 4;
                int iconGap = lineHeight;
                String title;
                if (state == 1)
                {
                    // Margins leave room for the side arrows: the language list uses three
                    // quarters of arrowHalfW plus the row gap, the group list all of arrowHalfW.
                    marginX = 3 * arrowHalfW / 4 + itemGap;
                    title = (String)GameClient.loadResource(30, true);
                } else {
                    marginX = arrowHalfW;
                    title = (String)((Object[])entries.get(groups[groupIndex][0]))[1];
                }
                if (titleLines != null)
                {
                    for (int i = 0; i < titleLines.length; ++i)
                    {
                        titleLines[i] = null;
                    }
                    titleLines = null;
                }
                titleLines = GameClient.controller.wrapText(title, 176 - 2 * marginX, fontIndex);
                titleX = new int[titleLines.length];
                for (int i = 0; i < titleLines.length; ++i)
                {
                    titleX[i] = 88 - GameClient.controller.textWidth(titleLines[i], fontIndex) / 2;
                }
                // Height of the title block: 2 lines of 12 with gap 3 make 27.
                listHeight = titleLines.length * (lineHeight + lineGap) - lineGap;
                if (itemLines != null)
                {
                    for (int i = 0; i < itemLines.length; ++i)
                    {
                        itemLines[i] = null;
                    }
                    itemLines = null;
                }
                itemX = null;
                itemHeights = null;
                itemIcons = null;
                int widest = 0;
                int count;
                String[] labels;
                if (state == 1)
                {
                    // Each language's label is the element right after its code in resource 33; a
                    // missing code, or one in the last slot, shows the code itself.
                    Object[] names = (Object[])GameClient.loadResource(33, true);
                    String[] languages = GameClient.toStringArray(GameClient.splitString("en,fr,it,de,es,pt,nl", ','));
                    count = languages.length;
                    labels = new String[count];
                    for (int i = 0; i < count; ++i)
                    {
                        int found = -1;
                        for (int j = 0; j < names.length; ++j)
                        {
                            if (((String)names[j]).trim().equals(languages[i].trim()))
                            {
                                found = j;
                                j = names.length;
                            }
                        }
                        if (found != -1 && found != names.length - 1)
                        {
                            labels[i] = (String)names[found + 1];
                        } else {
                            labels[i] = languages[i];
                        }
                    }
                } else {
                    // Rows are the members, then the extra row when remoteNames lists the group,
                    // then the link row when the group has a link.
                    count = groups[groupIndex].length - 1;
                    Object[] group = (Object[])entries.get(groups[groupIndex][0]);
                    if (GameClient.matchesList(remoteNames, (String)group[0]))
                    {
                        hasExtraItem = true;
                        count++;
                    } else {
                        hasExtraItem = false;
                    }
                    if (group[3] != null)
                    {
                        count++;
                        hasLinkItem = true;
                    } else {
                        hasLinkItem = false;
                    }
                    labels = new String[count];
                    int next = 0;
                    for (int i = 0; i < groups[groupIndex].length - 1; ++i)
                    {
                        labels[i] = (String)((Object[])entries.get(groups[groupIndex][i + 1]))[1];
                        next++;
                    }
                    if (hasExtraItem)
                    {
                        labels[next] = (String)GameClient.loadResource(5, false);
                        next++;
                    }
                    if (hasLinkItem)
                    {
                        labels[next] = (String)group[2];
                    }
                }
                itemHeights = new int[count];
                itemX = new int[count];
                itemLines = new String[count][];
                itemIcons = new Image[count];
                iconHeight = 0;
                iconWidth = 0;
                boolean hasIcons = false;
                int wrapWidth = 176 - 2 * marginX;
                if (state == 2)
                {
                    int slot = 0;
                    for (int i = 0; i < groups[groupIndex].length - 1; ++i)
                    {
                        Object[] item;
                        // Icon paths are loaded once and the Image stored back in slot 4; a failed
                        // load stores null, so it is not tried again.
                        if ((item = (Object[])entries.get(groups[groupIndex][i + 1]))[4] instanceof String)
                        {
                            try
                            {
                                item[4] = Image.createImage(new StringBuffer().append("/").append(item[4]).toString());
                            }
                            catch (Exception e)
                            {
                                item[4] = null;
                            }
                        }
                        if (item[4] != null)
                        {
                            itemIcons[i] = (Image)item[4];
                            iconWidth = itemIcons[i].getWidth() > iconWidth ? itemIcons[i].getWidth() : iconWidth;
                            iconHeight = itemIcons[i].getHeight() > iconHeight ? itemIcons[i].getHeight() : iconHeight;
                            hasIcons = true;
                        } else {
                            itemIcons[i] = null;
                        }
                        slot++;
                    }
                    if (hasExtraItem)
                    {
                        // The extra row has no icon; the link row uses the group's own slot 4.
                        itemIcons[slot] = null;
                        slot++;
                    }
                    Object[] group = (Object[])entries.get(groups[groupIndex][0]);
                    if (hasLinkItem && group[4] != null && group[4] instanceof String)
                    {
                        try
                        {
                            group[4] = Image.createImage(new StringBuffer().append("/").append(group[4]).toString());
                        }
                        catch (Exception e)
                        {
                            group[4] = null;
                        }
                    }
                    if (hasLinkItem && group[4] != null)
                    {
                        itemIcons[slot] = (Image)group[4];
                        iconWidth = itemIcons[slot].getWidth() > iconWidth ? itemIcons[slot].getWidth() : iconWidth;
                        iconHeight = itemIcons[slot].getHeight() > iconHeight ? itemIcons[slot].getHeight() : iconHeight;
                        hasIcons = true;
                    }
                }
                if (hasIcons)
                {
                    // With any icon, text wraps in a column narrowed by the widest icon plus one
                    // line height.
                    wrapWidth -= iconGap + iconWidth;
                }
                int total = 0;
                for (int i = 0; i < labels.length; ++i)
                {
                    itemLines[i] = GameClient.controller.wrapText(labels[i], wrapWidth, fontIndex);
                    int height = itemLines[i].length * (lineHeight + lineGap) - lineGap;
                    // A row is as tall as its text or the tallest icon, whichever is larger.
                    itemHeights[i] = height > iconHeight ? height : iconHeight;
                    total += itemHeights[i] + itemGap;
                    if (state == 1)
                    {
                        for (int j = 0; j < itemLines[i].length; ++j)
                        {
                            int width;
                            widest = (width = GameClient.controller.textWidth(itemLines[i][j], fontIndex)) > widest ? width : widest;
                        }
                    }
                }
                int contentHeight = total - itemGap;
                int textX = iconX = marginX;
                if (hasIcons)
                {
                    textX += iconWidth + iconGap;
                }
                for (int i = 0; i < itemX.length; ++i)
                {
                    if (state == 1)
                    {
                        // Language labels share one left edge that centres the widest line; group
                        // rows start after the icon column.
                        itemX[i] = 88 - widest / 2;
                    } else {
                        itemX[i] = textX;
                    }
                }
                // The list starts a line below the title. On a group list with several groups it
                // ends half a line above the side arrows, otherwise half a line above the soft
                // keys.
                listY = titleY + listHeight + lineHeight;
                if (state == 2 && groups.length > 1)
                {
                    listBottom = arrowY - lineHeight / 2;
                } else {
                    listBottom = bottomY - lineHeight / 2;
                }
                canScrollUp = false;
                // Scrolling is on when the rows do not fit; listY then drops to make room for the
                // up arrow, and listBottom moves up clear of the down arrow.
                canScrollDown = scrollable = contentHeight > listBottom - listY;
                if (scrollable)
                {
                    listY += 3 * arrowHalfH / 2 - lineHeight / 2;
                    if (state == 2 && groups.length > 1)
                    {
                        listBottom = arrowY < 220 - 3 * arrowHalfH / 2 ? arrowY - lineHeight / 2 : 220 - 3 * arrowHalfH / 2 - lineHeight / 2;
                    } else {
                        listBottom = 220 - bottomY > 3 * arrowHalfH / 2 ? bottomY - lineHeight / 2 : 220 - 3 * arrowHalfH / 2 - lineHeight;
                    }
                } else {
                    // Rows that fit are centred: listY 40, listBottom 190 and 90 pixels of rows
                    // give listY 70 and listBottom 160.
                    listY += (listBottom - listY - contentHeight) / 2;
                    listBottom = listY + contentHeight;
                }
                // An itemIndex n above 1 is replayed as n-1 scrollDown steps from the top, so
                // focus returns to row n-1 with the scroll it would have had by stepping.
                if (itemIndex > 1)
                {
                    int steps = itemIndex - 1;
                    focusIndex = 0;
                    scrollStart = 0;
                    itemIndex = 1;
                    for (int i = 0; i < steps; ++i)
                    {
                        scrollDown();
                    }
                } else {
                    focusIndex = 0;
                    scrollStart = 0;
                    itemIndex = 0;
                }
            } else if (state == 7) {
                // screenId is set and painted before posting, so the bar is on screen when the
                // event goes to the thread.
                screenId = state;
                GameClient.controller.repaint();
                GameClient.controller.serviceRepaints();
                renderThread.post((byte)0, null);
            } else if (state == 8) {
                Object[] entry = (Object[])entries.get(groups[groupIndex][itemIndex]);
                screenId = state;
                GameClient.controller.repaint();
                GameClient.controller.serviceRepaints();
                // Screen 8 does the same, passing the entry shown.
                renderThread.post((byte)1, entry);
            } else if (state == 3) {
                // detail screen of the selected game
                lineGap = 2;
                usingPlaceholder = false;
                selectionMatches = false;
                detailImage = null;
                System.gc();
                detailY = 8;
                detailBoxY = 8;
                detailBoxX = detailX = 88 - detailBoxW / 2;
                Object[] entry = (Object[])entries.get(groups[groupIndex][itemIndex]);
                boolean builtIn = "1".equals(entry[7]);
                // The description banner shows when the entry has a link and either the mode is
                // not "static" or there is an address to show.
                if (entry[3] != null && (!remoteMode.toLowerCase().equals("static") || moreGamesUrl != null && moreGamesUrl.length() != 0))
                {
                    showDesc = true;
                } else {
                    showDesc = false;
                }
                detailImage = null;
                if (entry[5] != null)
                {
                    // A non-empty path is loaded as a resource. If that fails, a record not
                    // flagged in slot 7 gets "" while remote is enabled, so it can be fetched;
                    // otherwise it gets null. An empty path is kept only in that same case.
                    if (entry[5] instanceof String)
                    {
                        if (((String)entry[5]).length() > 0)
                        {
                            try
                            {
                                detailImage = Image.createImage(new StringBuffer().append("/").append(entry[5]).toString());
                            }
                            catch (Exception e)
                            {
                                if (!builtIn && remoteEnabled)
                                {
                                    entry[5] = "";
                                } else {
                                    entry[5] = null;
                                }
                            }
                        } else if (builtIn || !remoteEnabled) {
                            entry[5] = null;
                        }
                    } else if (entry[5] instanceof byte[]) {
                        byte[] data = (byte[])entry[5];
                        try
                        {
                            detailImage = Image.createImage(data, 0, data.length);
                        }
                        catch (Exception e)
                        {
                            entry[5] = null;
                        }
                    }
                }
                // An empty text is kept as "" only where it can still be fetched.
                if ("".equals(entry[2]) && (builtIn || !remoteEnabled))
                {
                    entry[2] = null;
                }
                boolean proceed = false;
                // With no text and no image, an entry with a link opens it on screen 4 unless it
                // was reached by a group change, which shows the detail anyway. Without a link, a
                // group change moves on in the same direction, and otherwise the list returns.
                if (entry[2] == null && detailImage == null)
                {
                    if (entry[3] != null)
                    {
                        if (!movedNext && !movedPrev)
                        {
                            currentUrl = (String)entry[3];
                            setState((byte)4);
                        } else {
                            proceed = true;
                        }
                    } else if (movedNext) {
                        nextCategory();
                    } else if (movedPrev) {
                        prevCategory();
                    } else {
                        setState((byte)2);
                    }
                } else if (!builtIn && "".equals(entry[2])) {
                    if (!confirmed)
                    {
                        pendingState = 8;
                        setState((byte)9);
                    } else {
                        setState((byte)8);
                    }
                } else {
                    proceed = true;
                }
                if (!proceed)
                {
                    return;
                }
                if (defaultIcon == null)
                {
                    defaultIcon = (Image)GameClient.loadResource(23, true);
                }
                // Still no image: a null slot 5 gives defaultIcon, "" asks the thread for it with
                // event 2 and shows a bar, and anything else in slot 5 is used as an Image.
                if (detailImage == null)
                {
                    if (entry[5] == null)
                    {
                        detailImage = defaultIcon;
                    } else if ("".equals(entry[5])) {
                        renderThread.post((byte)2, entry);
                        usingPlaceholder = true;
                    } else {
                        detailImage = (Image)entry[5];
                    }
                }
                if (detailImage != null)
                {
                    detailX = 88 - detailImage.getWidth() / 2;
                    detailY = detailBoxY + detailBoxH / 2 - detailImage.getHeight() / 2;
                } else {
                    detailX = 88 - defaultIcon.getWidth() / 2;
                    detailY = detailBoxY + detailBoxH / 2 - defaultIcon.getHeight() / 2;
                }
                // With arrowHalfW 10 and fontHeight 12, sideMargin is 15 and half 6, so
                // textWidthMax is 176-30-12 = 134 and frameWidth 146.
                int sideMargin = 3 * arrowHalfW / 2;
                int half = fontHeight / 2;
                textWidthMax = 176 - 2 * sideMargin - 2 * half;
                frameWidth = textWidthMax + 2 * half;
                // The description lines are wrapped once and kept until release.
                if (showDesc && descLines == null)
                {
                    String descText = (String)GameClient.loadResource(13, false);
                    descLines = GameClient.controller.wrapText(descText, textWidthMax, fontIndex);
                    descX = new int[descLines.length];
                    int widest = 0;
                    for (int i = 0; i < descLines.length; ++i)
                    {
                        int width = GameClient.controller.textWidth(descLines[i], fontChoice);
                        descX[i] = 88 - width / 2;
                        widest = widest > width ? widest : width;
                    }
                    descWidth = widest;
                }
                if (showDesc)
                {
                    descHeight = descLines.length * (fontHeight + lineGap) - lineGap;
                } else {
                    descHeight = 0;
                }
                if (inputEnabled)
                {
                    if (promptLines == null)
                    {
                        String promptText = (String)GameClient.loadResource(7, false);
                        promptLines = GameClient.controller.wrapText(promptText, 176 - 2 * fontHeight, fontChoice);
                        promptX = new int[promptLines.length];
                        int widest = 0;
                        for (int i = 0; i < promptLines.length; ++i)
                        {
                            int width = GameClient.controller.textWidth(promptLines[i], fontChoice);
                            promptX[i] = 88 - width / 2;
                            widest = widest > width ? widest : width;
                        }
                        // The prompt panel is at least as wide as the text column.
                        promptWidth = widest < textWidthMax ? textWidthMax : widest;
                    }
                    promptHeight = promptLines.length * (fontHeight + lineGap) - lineGap;
                }
                // The banner overlaps the bottom of the image box by one and a half times its
                // height, but never starts above the box.
                descTop = detailBoxY + detailBoxH - 3 * descHeight / 2;
                if (descTop < detailBoxY)
                {
                    descTop = detailBoxY;
                }
                // The text box starts a font height and a half below the image box, and also below
                // the prompt panel when that is shown.
                boxTop = detailBoxY + detailBoxH + 3 * half;
                arrowY = bottomY - arrowH;
                if (inputEnabled)
                {
                    promptTop = detailBoxY + detailBoxH + 2 * half;
                    boxTop += promptHeight + 2 * half;
                    // The side arrows move above the prompt panel when they would overlap it and
                    // the panel leaves less than two and a half arrow halves of side room.
                    if (arrowY <= promptTop + promptHeight + fontHeight / 2 && 176 - (promptWidth + fontHeight) < 5 * arrowHalfW / 2)
                    {
                        arrowY = promptTop - arrowH - fontHeight / 2;
                    }
                }
                // boxBottom is 220 less half the font height when that exceeds 8, else 212.
                if (8 < half)
                {
                    boxBottom = 220 - half;
                } else {
                    boxBottom = 212;
                }
                // The box text is the title, followed by the text slot on a new line when present.
                String text = (String)entry[1];
                if (entry[2] != null)
                {
                    text = new StringBuffer().append(text).append("\n").append(entry[2]).toString();
                }
                boxLeft = sideMargin + half;
                titleLines = GameClient.controller.wrapText(text, textWidthMax, fontChoice);
                // A 100-pixel box with a 12-pixel font and gap 2 fits (100+2)/14 = 7 lines.
                visibleLines = (boxBottom - boxTop + lineGap) / (fontHeight + lineGap);
                canScrollUp = false;
                // When the text overflows, the column is narrowed by one arrow width plus a pixel
                // and the text is wrapped again. For example, fontHeight 12 gives arrowSpan 5, so
                // 11 pixels go to the arrow drawn at arrowCenterX.
                if (visibleLines < titleLines.length)
                {
                    canScrollDown = true;
                    textWidthMax -= 2 * arrowSpan + 1;
                    titleLines = GameClient.controller.wrapText(text, textWidthMax, fontChoice);
                    arrowCenterX = boxLeft + textWidthMax + arrowSpan + 1;
                } else {
                    canScrollDown = false;
                }
                // titleX covers only the lines of the title, so paintScreen centres those and
                // starts the rest at boxLeft.
                String[] nameLines = GameClient.controller.wrapText((String)entry[1], textWidthMax, fontChoice);
                titleX = new int[nameLines.length];
                for (int i = 0; i < nameLines.length; ++i)
                {
                    titleX[i] = boxLeft + textWidthMax / 2 - GameClient.controller.textWidth(nameLines[i], fontChoice) / 2;
                }
                // textY centres the visible lines in the box.
                textY = boxTop + (boxBottom - boxTop - fontHeight * visibleLines - lineGap * (visibleLines - 1)) / 2;
                scrollPos = 0;
                canScrollUp = false;
                blinkTick = 0;
                blinkOn = true;
                // screenId is set here, at the end, because the early returns above leave the
                // screen chosen by the nested call; the bottom of setState skips state 3 for the
                // same reason.
                screenId = 3;
            } else if (state == 5) {
                int schemeAt;
                if ((schemeAt = moreGamesUrl.indexOf("http://")) != -1)
                {
                    moreGamesUrl = moreGamesUrl.substring(schemeAt + 7, moreGamesUrl.length());
                }
                showMessage(new StringBuffer().append(GameClient.loadResource(2, false)).append(moreGamesUrl).append(GameClient.loadResource(11, false)).toString(), lineHeight / 3, 160);
            } else if (state == 6) {
                // The landscape message wraps to the device width less 16 rather than to 160.
                showMessage((String)GameClient.loadResource(14, false), lineHeight / 3, GameClient.controller.screenWidth - 16);
            } else if (state == 4) {
                showMessage((String)GameClient.loadResource(3, false), lineHeight / 3, 160);
            } else if (state == 13) {
                // Screen 13 confirms number entry, naming the entry's link between resource
                // strings.
                Object[] entry = (Object[])entries.get(groups[groupIndex][itemIndex]);
                String intro = (String)GameClient.loadResource(8, false);
                String outro = (String)GameClient.loadResource(1, false);
                String prefix = (String)GameClient.loadResource(15, false);
                String link = (String)entry[3];
                showMessage(new StringBuffer().append(intro).append(prefix).append(link).append(outro).toString(), lineHeight / 3, 160);
            } else if (state == 14) {
                showMessage((String)GameClient.loadResource(9, false), lineHeight / 3, 160);
            } else if (state == 9) {
                showMessage((String)GameClient.loadResource(18, false), lineHeight / 3, 160);
            } else if (inputEnabled && state == 10) {
                if (inputBox == null)
                {
                    // Created once with at most 13 characters; constraint 3 is PHONENUMBER in
                    // MIDP.
                    inputBox = new TextBox("Enter number", "", 13, 3);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(backCommand);
                    inputBox.setCommandListener(GameClient.controller);
                }
                GameClient.controller.showInput(inputBox);
            } else if (inputEnabled && state == 11) {
                // The prompt and its width are measured once; tick slides it while the request is
                // pending.
                if (inputPrompt == null)
                {
                    inputPrompt = (String)GameClient.loadResource(12, false);
                    inputPromptWidth = GameClient.controller.textWidth(inputPrompt, fontIndex);
                }
                showMessage(inputPrompt, lineHeight / 3, 160);
                Object[] entry = (Object[])entries.get(groups[groupIndex][itemIndex]);
                String link = (String)entry[3];
                String prefix = (String)GameClient.loadResource(15, false);
                String body = new StringBuffer().append(prefix).append(" ").append(link).toString();
				String number = inputBox.getString();
				// The number gets ":" and the suffix from resource 32 when that is non-empty, and
				// pendingAction goes back to 0 before the request, so an earlier result does not
				// end this screen.
				String suffix = (String)GameClient.loadResource(32,true);
				if (suffix != null && !"".equals(suffix))
					number = new StringBuffer().append(number).append(":").append(suffix).toString();
				pendingAction = 0;
				boolean sent = GameClient.controller.request(2, new Object[]
				{ new Integer(GameClient.controller.userId), number, body }, false);
				// A request that reports failure returns at once to returnState, skipping the
				// final screenId update.
				if (!sent) {
				    setState(returnState);
				    return;
				}
            } else if (inputEnabled && state == 12) {
                String text = null;
                // pendingAction 1 and 2 pick the two result messages; any other value leaves
                // through changeScreen(returnState).
                switch (pendingAction)
                {
                    case 1:
                    {
                        text = (String)GameClient.loadResource(16, false);
                        break;
                    }
                    case 2:
                    {
                        text = (String)GameClient.loadResource(17, false);
                        break;
                    }
                }
                if (text != null)
                {
                    showMessage(text, lineHeight / 3, 160);
                } else {
                    changeScreen(returnState);
                }
            }
            // Every other screen takes state as screenId here; screen 3 sets it itself.
            if (state != 3)
            {
                screenId = state;
            }
        }
        catch (Exception e) {}
	}
	
	/**
	 * Wraps text to a column width wide, centres each line, and uses gap as the line gap.
	 */
	private void showMessage(String text, int gap, int width)
	{
		// The text band runs from y 8 to the top of the soft keys.
		boxTop = 8;
        boxBottom = bottomY;
        lineGap = gap;
        if (titleLines != null)
        {
            for (int i = 0; i < titleLines.length; ++i)
            {
                titleLines[i] = null;
            }
            titleLines = null;
        }
        titleLines = GameClient.controller.wrapText(text, width - 16, fontIndex);
        titleX = new int[titleLines.length];
        textWidthMax = 0;
        for (int i = 0; i < titleX.length; ++i)
        {
			// Lines are centred on width/2, so a 160-pixel message centres them on x 80.
			titleX[i] = width / 2 - GameClient.controller.textWidth(titleLines[i], fontIndex) / 2;
        }
        canScrollUp = false;
        // visibleLines never exceeds the line count, so short messages are centred: boxTop 8,
        // boxBottom 200 and 3 lines of 12 with gap 4 give textY 8 + (192-36-8)/2 = 82.
        visibleLines = (boxBottom - boxTop + lineGap) / (lineHeight + lineGap);
        if (visibleLines > titleLines.length)
        {
            visibleLines = titleLines.length;
        }
        canScrollDown = visibleLines < titleLines.length;
        // On overflow the band shrinks to make room for both scroll arrows, and the text starts at
        // its top.
        if (canScrollDown)
        {
            boxTop += 3 * arrowHalfH / 2;
            boxBottom = 220 - bottomY > 3 * arrowHalfH / 2 ? bottomY : 220 - 3 * arrowHalfH / 2;
            visibleLines = (boxBottom - boxTop + lineGap) / (lineHeight + lineGap);
            if (visibleLines > titleLines.length)
            {
                visibleLines = titleLines.length;
            }
            textY = boxTop;
        } else {
            textY = boxTop + (boxBottom - boxTop - lineHeight * visibleLines - lineGap * (visibleLines - 1)) / 2;
        }
        scrollPos = 0;
        canScrollUp = false;
	}
	
	/**
	 * Maps the OK and Back commands to keys 1 and 2, only while number entry is enabled.
	 */
	public final void onCommand(Command cmd)
	{
        if (!inputEnabled)
            return;
        if (cmd == okCommand)
        {
            handleKey(1);
        } else if (cmd == backCommand) {
            handleKey(2);
        }
	}
	
	public final boolean isOpaque()
	{
		return true;
	}
	
    /**
     * Stores a result for tick to act on; values above 0 end screen 11.
     */
    public final void setPendingAction(int action)
	{
		pendingAction = action;
	}
}
