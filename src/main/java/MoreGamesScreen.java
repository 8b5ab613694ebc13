/*
 * Runs a full-screen catalogue of other games as a state machine on the inherited screenId. The
 * catalogue starts from a table of entries and category rows built from the bundled resource file
 * and decoded properties, and can be extended by entries passed in through mergeRemoteEntries. The
 * constructor reads the mode, remote and SMS settings; open starts a RenderThread and shows a
 * progress bar while init loads images, fonts and the language, then enters the first category.
 * keyPressed, tick and the public callbacks move between states through setState, which also
 * computes each state's layout into the shared fields that paint reads. release stops the loader
 * and nulls the fields that init and loadEntries rebuild when they find them null.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Each value in entries is an Object array keyed by the name in slot 0: slot 1 is the title, slot
 * 2 extra text (a description for games, the link row label for groups), slot 3 a link, slot 4 a
 * row icon as a path or Image, slot 5 a detail image as a path, empty string, byte array or Image,
 * slot 6 equal to "1" for an entry shown on its own, and slot 7 equal to "1" for an entry the code
 * treats as local.
 */
public final class MoreGamesScreen
    extends BaseCanvas
{
  /** Result of the last SMS send; set from outside through setSmsResult. */
  private int pendingCommand = -1;

  /**
   * Set once by the constructor; true only when the mode is not "off" and at least one category
   * row was built, and open refuses to start otherwise.
   */
  public boolean available;

  /**
   * Padding around list panels, set in init: a quarter of the font height above 10 pixels and half
   * of it otherwise, so 12 gives 3 and 8 gives 4.
   */
  private int itemGap;

  /**
   * Font index for lists and messages; init copies fontSizeIndex into it, so both normally name
   * the same font.
   */
  private byte fontIndex = 0;
  /**
   * Zero means no font has been chosen; init chooses one only then, and release resets it to 0 so
   * the next open chooses again.
   */
  private byte fontSizeIndex = 0;

  /**
   * Milliseconds counted by tick in steps of 100 while state 11 is shown with SMS enabled; it
   * drives tickPhase.
   */
  private int animTimer;

  /**
   * Monitor shared with the loader; release clears the loader's URL and running flag while holding
   * it and then notifies it.
   */
  private final Object lock = new Object();

  /**
   * Index into categories of the category shown; -1 until the first nextCategory, which then moves
   * it to 0.
   */
  private int categoryIndex = -1;
  /**
   * Position inside the current category row: 0 is the category entry itself and 1 upward name its
   * items, so the highlighted list row is itemIndex - 1.
   */
  private int itemIndex = 0;

  /**
   * Direction of the last category change; setState(3) uses the two flags to move on past entries
   * with nothing to show, and they are cleared when the user picks an item directly.
   */
  private boolean movingForward = true;
  private boolean movingBackward = false;

  /**
   * Filled by loadEntries and mergeRemoteEntries, relabelled by applyLanguage, and cleared and
   * nulled by release.
   */
  public Hashtable entries;

  /** URL of the page to open. */
  private String currentUrl;

  /**
   * Commands added to the number TextBox; onCommand turns them into key codes 1 and 2.
   */
  private Command okCommand;
  private Command backCommand;

  /**
   * True only when a non-blank base URL that is not "off" and a non-empty token were both
   * configured; it also decides which bundled games loadEntries keeps.
   */
  public boolean remoteEnabled = false;

  /**
   * Handed to the loader in init; null whenever remote use is off.
   */
  private String remoteBaseUrl = null;

  /**
   * Passed to the loader as remoteKey, only when remote use is enabled.
   */
  private String remoteToken = null;

  /**
   * Created and started by open, stopped and nulled by release; several states post requests to it
   * and read its progress and timeout fields, so it must exist before those states run.
   */
  private RenderThread loader;

  /**
   * When set, tick rebuilds the details view if it still shows the entry last reported through
   * onImageLoaded.
   */
  private boolean repaintPending;

  /**
   * open sets loadTotal to 13, matching the thirteen loadStep increments in init, so the state 0
   * bar is full once init has run through.
   */
  private int loadTotal;
  private int loadStep;

  /**
   * Display order: each row starts with a category name followed by its item names, and a row with
   * one element is an entry shown on its own.
   */
  private String[][] categories;

  /**
   * Created on first entry to state 10; state 11 reads the number from it.
   */
  public TextBox numberBox;

  /** Flag indicating whether sending the link by SMS is enabled. */
  private boolean smsEnabled = true;

  /**
   * tickPhase cycles 0 to 3, dotWidth is the width of "." in the current font, and textOffset is
   * their product, used to slide text in state 11.
   */
  private int tickPhase;
  private int dotWidth;
  private int textOffset;

  /**
   * Text and width for the sending line, loaded once on the first entry to state 11.
   */
  private int infoTextWidth;
  private String infoText;

  /**
   * Layout of the SMS hint panel in state 3: top edge, text width (never less than the description
   * width), total height, and centred line positions of the wrapped lines.
   */
  private int bubbleTop;
  private int bubbleTextWidth;
  private int bubbleTextHeight;
  private int[] bubbleXs;
  private String[] bubbleLines;

  /**
   * Set once the user accepts the state 9 confirmation, so later requests through states 7 and 8
   * skip it until release clears it.
   */
  private boolean confirmed = false;

  /**
   * Decoded, trimmed list of category names checked with GameClient.matchesList; it keeps groups
   * in loadEntries and adds the remote row to category lists.
   */
  private String remoteNames;

  /**
   * Whether the current category list ends with the remote row and the link row; keyPressed uses
   * them to find which selected rows are those extras.
   */
  private boolean hasRemoteEntry;
  private boolean hasLinkEntry;

  /**
   * Wrapped prompt drawn over the detail image when details are visible, with its top, widest
   * line, total height and centred line x positions; the lines are wrapped once and reused.
   */
  private String[] m_popupLines;
  private int m_popupTop;
  private int m_popupTextWidth;
  private int popupHeight;
  private int[] m_popupXs;

  /**
   * True in state 3 when the entry has a link and either the mode is not "static" or a download
   * URL is set; it enables the popup and the select key there.
   */
  private boolean detailsVisible;

  /** Current blink state for selection highlight. */
  private boolean selectionBlinkOn = false;

  /** Counter used to toggle selection blinking. */
  private int blinkCounter = 0;

  /**
   * Per-row wrapped labels, icons, x positions and heights for states 1 and 2, rebuilt by each
   * setState call into those states.
   */
  private String[][] itemLines;
  private Image[] rowIcons;
  private int[] itemXs;
  private int[] itemHeights;
  /**
   * Highlighted row of the list; moveDown and key 5 keep it inside the rows and adjust scrollStart
   * to follow it.
   */
  private int selectedRow;
  /**
   * First row painted; moveDown advances it so the selected row ends above viewBottom, and key 5
   * moves it back.
   */
  private int scrollStart;
  /**
   * Vertical bounds of the row area; paintList stops at the first row that would cross viewBottom.
   */
  private int viewBottom;
  private int contentTop;
  private int rowTextY;
  /**
   * Wrapped text and x positions: the list title in states 1 and 2, the message in text states,
   * and in state 3 the name followed by the description, where titleXs covers only the name lines.
   */
  private int[] titleXs;
  private String[] titleLines;
  /**
   * Text width of the state 3 description column, narrowed by 2 * arrowSpan + 1 when a scroll
   * arrow is needed.
   */
  private int m_descWidth;
  private int frameWidth;
  /**
   * Bounds of the text body used by showMessage and the state 3 layout; paint clips lines to it.
   */
  private int bodyTop;
  private int bodyBottom;
  private int bodyLeft;
  /**
   * Scroll window over titleLines: index of the first line shown, number of lines that fit, and y
   * of the first painted line.
   */
  private int m_firstLine;
  private int m_visibleLines;
  private int firstLineY;
  /**
   * sectionGap separates list rows and lineGap separates wrapped lines; both are derived from the
   * font height in setState.
   */
  private int sectionGap;
  private int lineGap;
  /**
   * Top of the list title and the height of the wrapped title block, which the header panel
   * encloses.
   */
  private int headerY;
  private int listHeight;
  /**
   * Pixel heights of the two font indexes, taken from GameClient.controller.fontSizes in init.
   */
  private int fontHeight;
  private int fontSizeHeight;
  /**
   * Left inset of list text; textLeft is the icon column's left edge, and iconWidth and iconHeight
   * are the largest icon sizes in the current list.
   */
  private int leftMargin;
  private int textLeft;
  private int iconWidth;
  private int iconHeight;

  /**
   * Scroll indicator flags; setState clears both on every call, and each layout sets them again.
   */
  private boolean canScrollUp;
  private boolean canScrollDown;
  /**
   * True when the list rows are taller than the space left for them; only then are list arrows
   * drawn and the flags set on movement.
   */
  private boolean needsScroll;

  /**
   * returnState is where back and finished requests lead; pendingState is entered after the
   * confirmation in state 9 or the prompt in state 13; waitState and waitResult are set from
   * outside and read by tick.
   */
  public byte returnState;
  public byte pendingState = -1;
  public byte waitState = -1;
  public byte waitResult = -1;

  /**
   * Images loaded in init only when null, and nulled by release so the next init loads them again.
   */
  private Image arrowImage;
  private Image rightSoftKeyImage;
  private Image leftSoftKeyImage;
  private Image scrollArrowImage;

  /**
   * Blink phase shared by all drawn arrows, toggled by tick every fifth tick.
   */
  private boolean arrowBlinkOn = false;
  private int arrowTick = 0;

  /**
   * arrowWidth and scrollArrowHeight are half the image sizes because each image holds two frames;
   * arrowSpan is half the detail font height minus one and sizes the arrows drawn with lines in
   * state 3.
   */
  private int arrowWidth;
  private int arrowHeight;
  private int arrowSpan;
  private int scrollArrowWidth;
  private int scrollArrowHeight;

  /**
   * Public images loaded by init and setState, and released by release.
   */
  public Image cornerImage;
  public Image tileImage;
  public Image defaultIcon;
  public Image panelCornerImage;
  public Image selectionImage;

  /**
   * The corner sizes are half the widths of their corner images, which hold four quadrants;
   * tileWidth is a seventh of the progress strip's width.
   */
  private int cornerSize;
  private int panelCornerSize;
  private int tileWidth;
  private int tileHeight;

  /**
   * Image shown in state 3; null makes paint draw the plain bubble frame and either a progress bar
   * or the default icon.
   */
  private Image detailImage;

  /**
   * Position of the detail image and the bubble rectangle it sits in; the bubble size comes from a
   * "WxH" resource read in init.
   */
  private int detailX;
  private int detailY;
  private int bubbleX;
  private int bubbleY;
  private int bubbleWidth;
  private int bubbleHeight;

  /**
   * True when the last entry passed to onImageLoaded is the one shown, so results and progress for
   * other entries are ignored.
   */
  private boolean isCurrentEntry;

  /** True while the icon of the current item is still being downloaded. */
  private boolean usingPlaceholder;

  /**
   * Soft key positions, footer top, the y of the category arrows, and the x centre of the state 3
   * scroll arrows.
   */
  private int rightSoftKeyX;
  private int leftSoftKeyX;
  private int footerTop;
  private int arrowY;
  private int arrowCenterX;

  /** 'wap', 'static' or 'off'. */
  private String remoteMode;

  private String downloadUrl = null;

  public MoreGamesScreen()
  {
    // The mode property is compared without regard to case and stored as "wap" or "static"; any
    // other value, including a missing or empty one, becomes "off".
    String modeKey = (String)GameClient.loadResource(35, true);
    remoteMode = GameClient.controller.canvas.getProperty(modeKey);
    if (remoteMode != null && remoteMode.length() != 0) {
      if ("wap".toLowerCase().equals(remoteMode.toLowerCase())) {
        remoteMode = "wap";
      }
      else if ("static".toLowerCase().equals(remoteMode.toLowerCase())) {
        remoteMode = "static";
      }
      else {
        remoteMode = "off";
      }
    }
    else {
      remoteMode = "off";
    }
    String serverKey;
    // The base URL key resource may be absent, in which case the URL stays null and remote use is
    // off.
    if ((serverKey = (String)GameClient.loadResource(40, true)) != null) {
      remoteBaseUrl = GameClient.controller.canvas.getProperty(serverKey);
    }
    remoteToken = GameClient.controller.canvas.getProperty((String)GameClient.loadResource(36, true));
    // Remote use needs both settings; otherwise the URL is cleared so init hands the loader null.
    if (remoteBaseUrl != null && remoteBaseUrl.trim().length() != 0
        && !remoteBaseUrl.toLowerCase().equals("off".toLowerCase())
        && remoteToken != null && remoteToken.length() != 0) {
      remoteEnabled = true;
    }
    else {
      remoteBaseUrl = null;
      remoteEnabled = false;
    }
    // Entries must be built after remoteEnabled is known, since it decides which games are kept,
    // and before available is computed from the categories.
    loadEntries();
    available = !"off".equals(remoteMode) && categories != null && categories.length > 0;
    String smsKey = (String)GameClient.loadResource(25, true);
    String smsFlag;
    // SMS support is on only when the property is "Y" in either case; a missing property turns it
    // off.
    if ((smsFlag = GameClient.controller.canvas.getProperty(smsKey)) != null
        && "Y".toLowerCase().equals(smsFlag.toLowerCase())) {
      smsEnabled = true;
    }
    else {
      smsEnabled = false;
    }
    // Decoded now so that setState(3) and setState(5) can test and show it later.
    downloadUrl = GameClient.controller.decode(GameClient.loadResource(20, true));
  }

  public final void loadEntries()
  {
    // Each part runs only while its field is null, so the call from init after the constructor
    // reuses the table and order unless release nulled them.
    if (remoteEnabled && remoteNames == null) {
      remoteNames = GameClient.controller.decode(GameClient.loadResource(22, true));
      if (remoteNames != null) {
        remoteNames = remoteNames.trim();
      }
    }
    // The entry table is built from two record kinds of the bundled file under the "common"
    // language: games first, then groups.
    if (entries == null) {
      entries = new Hashtable();
      Object[] games = (Object[])GameClient.findResource(1, "/gs_moregames.bin", "common");
      // An empty description becomes null and the link is decoded; without remote use only games
      // with "1" in slot 7 are kept.
      for (int i = 0; i < games.length; i++) {
        Object[] game = (Object[])games[i];
        if ("".equals(game[2])) {
          game[2] = null;
        }
        game[3] = GameClient.controller.decode(game[3]);
        if (remoteEnabled || "1".equals(game[7])) {
          entries.put(game[0], game);
        }
      }
      // Groups are checked after all games are in the table, so member lookups see every kept
      // game.
      Object[] groups = (Object[])GameClient.findResource(2, "/gs_moregames.bin", "common");
      for (int i = 0; i < groups.length; i++) {
        Object[] group = (Object[])groups[i];
        if ("".equals(group[2])) {
          group[2] = null;
        }
        group[3] = GameClient.controller.decode(group[3]);
        // A group's member list is the decoded value of the prefix resource joined with the group
        // name, split on commas.
        String prefix = (String)GameClient.loadResource(38, true);
        String members = GameClient.controller.decode(prefix + group[0]);
        Vector found = new Vector();
        if (members != null) {
          Vector names = GameClient.splitString(members, ',');
          for (int j = 0; j < names.size(); j++) {
            if (entries.containsKey(names.elementAt(j))) {
              found.addElement(names.elementAt(j));
            }
          }
        }
        // A group is kept when remoteNames lists it or at least one of its members is in the
        // table; a group with neither is dropped.
        if (GameClient.matchesList(remoteNames, (String)group[0]) || found.size() > 0) {
          entries.put(group[0], group);
        }
      }
    }
    String order;
    // Names without an entry are removed in place, and the index only advances when a name stays,
    // so "a,x,y,b" with x and y missing becomes "a,b" without skipping y.
    if (categories == null
        && (order = GameClient.controller.decode(GameClient.loadResource(37, true))) != null) {
      Vector names = GameClient.splitString(order, ',');
      int i = 0;
      while (i < names.size()) {
        if (!entries.containsKey(names.elementAt(i))) {
          names.removeElementAt(i);
          continue;
        }
        i++;
      }
      for (int j = 0; j < names.size(); j++) {
        if (!entries.containsKey(names.elementAt(j))) {
          names.removeElementAt(j);
        }
      }
      // Each row is [name] for entries with "1" in slot 6, or [name, members...] keeping listed
      // members found in the table in list order; a group with no members left gives a row of
      // length 1.
      categories = new String[names.size()][];
      for (int j = 0; j < names.size(); j++) {
        String name = (String)names.elementAt(j);
        // The table lookup cannot return null here because the order list was filtered to names in
        // the table just above.
        if ("1".equals(((Object[])entries.get(name))[6])) {
          categories[j] = new String[1];
          categories[j][0] = name;
        }
        else {
          String prefix = (String)GameClient.loadResource(38, true);
          String members = GameClient.controller.decode(prefix + name);
          Vector items = new Vector();
          if (members != null) {
            Vector listed = GameClient.splitString(members, ',');
            for (int k = 0; k < listed.size(); k++) {
              if (entries.containsKey(listed.elementAt(k))) {
                items.addElement(listed.elementAt(k));
              }
            }
          }
          categories[j] = new String[items.size() + 1];
          categories[j][0] = name;
          for (int k = 0; k < items.size(); k++) {
            categories[j][k + 1] = (String)items.elementAt(k);
          }
        }
      }
    }
  }

  public final void init()
  {
    loadEntries();
    // Each of the thirteen increments in this method advances the state 0 progress bar toward
    // loadTotal.
    loadStep++;
    try {
      // The bubble size resource is "WxH": for "120x80" the width becomes 120 and the height 80; a
      // malformed value leaves both as they were.
      String size = (String)GameClient.loadResource(31, true);
      try {
        bubbleWidth = Integer.parseInt(size.substring(0, size.indexOf('x')));
        bubbleHeight = Integer.parseInt(size.substring(size.indexOf('x') + 1, size.length()));
      } catch (Exception e) {}
      loadStep++;
      // Each image is loaded only when null, so a second init in the same session reuses it and
      // only release forces a reload.
      if (arrowImage == null) {
        arrowImage = (Image)GameClient.loadResource(41, true);
      }
      // The arrow image holds two frames side by side, so one frame is half the width; the scroll
      // arrow image stacks two frames, so one frame is half the height.
      arrowWidth = arrowImage.getWidth() / 2;
      arrowHeight = arrowImage.getHeight();
      loadStep++;
      if (scrollArrowImage == null) {
        scrollArrowImage = (Image)GameClient.loadResource(34, true);
      }
      scrollArrowWidth = scrollArrowImage.getWidth();
      scrollArrowHeight = scrollArrowImage.getHeight() / 2;
      loadStep++;
      if (rightSoftKeyImage == null) {
        rightSoftKeyImage = (Image)GameClient.loadResource(27, true);
      }
      loadStep++;
      if (leftSoftKeyImage == null) {
        leftSoftKeyImage = (Image)GameClient.loadResource(28, true);
      }
      loadStep++;
      if (panelCornerImage == null) {
        panelCornerImage = (Image)GameClient.loadResource(24, true);
        panelCornerSize = panelCornerImage.getWidth() / 2;
      }
      loadStep++;
      if (selectionImage == null) {
        selectionImage = (Image)GameClient.loadResource(21, true);
      }
      loadStep++;
      if (cornerImage == null) {
        cornerImage = (Image)GameClient.loadResource(39, true);
        cornerSize = cornerImage.getWidth() / 2;
      }
      loadStep++;
      // The taller soft key decides footerTop, measured up from the bottom of the 204-pixel area;
      // the left key sits at x 0 and the right one is flush with the right edge.
      int softKeyHeight = rightSoftKeyImage.getHeight() > leftSoftKeyImage.getHeight()
          ? rightSoftKeyImage.getHeight() : leftSoftKeyImage.getHeight();
      if (rightSoftKeyImage.getWidth() > leftSoftKeyImage.getWidth()) {
        rightSoftKeyImage.getWidth();
      }
      else {
        leftSoftKeyImage.getWidth();
      }
      footerTop = 204 - softKeyHeight;
      leftSoftKeyX = 0;
      rightSoftKeyX = 176 - rightSoftKeyImage.getWidth();
      loadStep++;
      if (fontSizeIndex == 0) {
        // The same two-value list and limit are passed to setOption in applyLanguage with the
        // chosen index.
        fontSizeIndex = GameClient.controller.chooseFont(new int[]{10, 4}, 6);
      }
      loadStep++;
      fontIndex = fontSizeIndex;
      loadStep++;
      fontSizeHeight = GameClient.controller.fontSizes[fontSizeIndex];
      fontHeight = GameClient.controller.fontSizes[fontIndex];
      // itemGap example: a 12-pixel font gives 12 / 4 = 3, a 10-pixel font gives 10 / 2 = 5.
      if (fontHeight > 10) {
        itemGap = fontHeight / 4;
      }
      else {
        itemGap = fontHeight / 2;
      }
      // With a 12-pixel detail font arrowSpan is 12 / 2 - 1 = 5, so the drawn arrows are 11 pixels
      // wide and 6 rows tall.
      arrowSpan = fontSizeHeight / 2 - 1;
      dotWidth = GameClient.controller.textWidth(".", fontIndex);
      // The loader always gets the base URL (null when remote is off) and the path resource as its
      // message, but the token only when remote use is on.
      if (remoteEnabled) {
        loader.remoteKey = remoteToken;
      }
      String path = (String)GameClient.loadResource(29, true);
      loader.setUrl(remoteBaseUrl);
      loader.message = path;
      if (okCommand == null) {
        okCommand = new Command("Ok", Command.OK, 1);
      }
      if (backCommand == null) {
        backCommand = new Command("Back", Command.BACK, 1);
      }
      loadStep++;
      String language = GameClient.resourceLanguage;
      String stored;
      // With no stored language the current resource language is used, or the language list (state
      // 1) is shown when there is none; a stored language equal to the current one is applied
      // directly.
      if ((stored = GameClient.controller.canvas.currentMessage()) == null) {
        if (language != null) {
          applyLanguage();
          nextCategory();
        }
        else {
          returnState = 1;
          setState((byte)1);
        }
      }
      else if (!stored.equals(language)) {
        // A stored language that is not in the fixed list also leads to the language list, with
        // returnState set so back stays there.
        String[] languages = GameClient.toStringArray(GameClient.splitString("en,fr,it,de,es,pt,nl", ','));
        int found = -1;
        for (int i = 0; i < languages.length; i++) {
          if (languages[i].equals(stored)) {
            found = i;
            // Setting i to the length ends the search at the first match.
            i = languages.length;
          }
        }
        if (found == -1) {
          returnState = 1;
          setState((byte)1);
        }
        else {
          GameClient.resourceLanguage = languages[found];
          applyLanguage();
          nextCategory();
        }
      }
      else {
        applyLanguage();
        nextCategory();
      }
      return;
    } catch (Exception e) {
      // Any exception ends init without changing state, leaving the remaining steps and loadStep
      // increments undone.
      return;
    }
  }

  public final boolean open(Object[] args)
  {
    // Returns false without loading anything when the mode is "off" or no category was built.
    if (!available) {
      return false;
    }
    System.gc();
    if (tileImage == null) {
      // The progress strip holds seven frames in a row, so one tile is a seventh of its width; it
      // is loaded before the loader so the state 0 bar can be drawn at once.
      tileImage = (Image)GameClient.loadResource(26, true);
      tileWidth = tileImage.getWidth() / 7;
      tileHeight = tileImage.getHeight();
    }
    // A new loader thread is started on every open and given request 4; screen 0 then shows
    // progress counted from 0 toward 13.
    loader = new RenderThread(this);
    loader.start();
    loadTotal = 13;
    loadStep = 0;
    loader.post((byte)4, null);
    screenId = 0;
    return true;
  }

  private void showMessage(String text, int gap, int width)
  {
    // Lays out text wrapped to width - 16 and centred in width, between y 8 and footerTop, and
    // resets the scroll window to the first line.
    bodyTop = 8;
    bodyBottom = footerTop;
    lineGap = gap;
    // Old lines are cleared before wrapping so only the new text remains referenced.
    if (titleLines != null)
    {
      for (int i = 0; i < titleLines.length; i++)
        titleLines[i] = null;
      titleLines = null;
    }
    titleLines = GameClient.controller.wrapText(text,
        width - 16, fontIndex);
    titleXs = new int[titleLines.length];
    m_descWidth = 0;
    for (int i = 0; i < titleXs.length; i++) {
      titleXs[i] = width / 2 -
                    GameClient.controller.textWidth(
                    titleLines[i], fontIndex) / 2;
    }

    canScrollUp = false;
    // Lines that fit: with bodyTop 8, bodyBottom 180, fontHeight 12 and lineGap 4, (172 + 4) / 16
    // gives 11; the count is capped at the number of lines.
    m_visibleLines = ((bodyBottom - bodyTop + lineGap) /
                             (fontHeight + lineGap));
    // Text that fits is centred vertically: 3 lines of 12 with gap 4 in a 172-pixel body start
    // (172 - 36 - 8) / 2 = 64 pixels below bodyTop.
    if (m_visibleLines > titleLines.length)
        m_visibleLines = titleLines.length;

    canScrollDown = m_visibleLines < titleLines.length;

    // Overflowing text reserves one and a half scroll arrow heights at the top, and at the bottom
    // too when the footer is shorter than that, then recounts the lines and starts at bodyTop.
    if(canScrollDown)
    {
        bodyTop += 3*scrollArrowHeight/2;
        if (204 - footerTop > 3*scrollArrowHeight/2)
            bodyBottom = footerTop;
        else
            bodyBottom = 204 - 3*scrollArrowHeight/2;

        m_visibleLines = ((bodyBottom - bodyTop + lineGap) /
                             (fontHeight + lineGap));
        if (m_visibleLines > titleLines.length)
            m_visibleLines = titleLines.length;

        firstLineY = bodyTop;
    }
    else
        firstLineY = bodyTop + (bodyBottom - bodyTop - fontHeight *
                       m_visibleLines - lineGap * (m_visibleLines - 1)) / 2;

    // Scrolling starts at the first line with only the down direction possible.
    m_firstLine = 0;
    canScrollUp = false;
  }

  /**
   * Releases resources held by this screen when leaving it.
   */
  public final void release()
  {
    // The loader's URL and running flag are cleared under the shared lock and any thread waiting
    // on it is woken before the loader is stopped and dropped.
    synchronized (lock) {
      loader.currentUrl = null;
      loader.running = false;
      lock.notify();
    }
    // Clearing confirmed makes the next remote request ask for confirmation again.
    confirmed = false;
    loader.stop();
    loader = null;
    // Nulling the table, categories and images makes loadEntries and init rebuild them on the next
    // open.
    if (entries != null) {
      entries.clear();
      entries = null;
    }
    if (categories != null) {
      for (int i = 0; i < categories.length; i++) {
        for (int j = 0; j < categories[i].length; j++) {
          categories[i][j] = null;
        }
      }
      categories = null;
    }
    if (rowIcons != null) {
      for (int i = 0; i < rowIcons.length; i++) {
        rowIcons[i] = null;
      }
      rowIcons = null;
    }
    itemHeights = null;
    if (titleLines != null) {
      for (int i = 0; i < titleLines.length; i++) {
        titleLines[i] = null;
      }
      titleLines = null;
    }
    scrollArrowImage = null;
    arrowImage = null;
    selectionImage = null;
    panelCornerImage = null;
    cornerImage = null;
    leftSoftKeyImage = null;
    rightSoftKeyImage = null;
    tileImage = null;
    defaultIcon = null;
    detailImage = null;
    if (bubbleLines != null) {
      for (int i = 0; i < bubbleLines.length; i++) {
        bubbleLines[i] = null;
      }
      bubbleLines = null;
    }
    if (m_popupLines != null) {
      for (int i = 0; i < m_popupLines.length; i++) {
        m_popupLines[i] = null;
      }
      m_popupLines = null;
    }
    m_popupXs = null;
    // Releases data held by the controller, then resets the font choice so init chooses again.
    GameClient.controller.clearData();
    fontSizeIndex = 0;
    fontIndex = 0;
    // With categoryIndex back at -1 the first nextCategory after reopening lands on category 0.
    categoryIndex = -1;
    System.gc();

    // Screen 15 makes paint only clear the area.
    screenId = 15;
  }

  public final void tick()
  {
    // Show the rotate-screen message while the display is wider than high.
    if (28 * (GameClient.controller.screenHeight - GameClient.controller.screenWidth) < 0) {
      // Remembers the state to restore once the display is upright again; the factor 28 does not
      // change the sign, so the test is height less than width.
      if (screenId != 6) {
        returnState = screenId;
        setState((byte)6);
      }
    } else if (screenId == 6) {
      setState(returnState);
    }

    if (GameClient.selectedOption >= 0) {
      // Each tick takes 100 from the loader timeout while GameClient.selectedOption is non-negative.
      // Once it is below zero the loader is marked stopped, and a waiting state 7 or 8 returns to
      // returnState.
      loader.timeout -= 100;
      if (loader.timeout < 0) loader.timedOut = true;
    }

    if (GameClient.selectedOption >= 0
        && loader.timeout < 0
        && (screenId == 7 || screenId == 8)) {
      setState(returnState);
    }

    // waitState names the request a result belongs to: 0 for state 7, 1 for state 8, 2 for an
    // image in state 3; a result of 1 leads to the message state 14 from states 7 and 8, and both
    // fields return to -1 once handled.
    if (screenId == 7
        && waitState == 0
        && waitResult >= 0) {
      if (waitResult == 1) {
        setState((byte)14);
      }
      else {
        setState(returnState);
      }
      waitResult = -1;
      waitState = -1;
    }
    else if (screenId == 8
             && waitState == 1
             && waitResult >= 0) {
      // In state 8 a result of 2 goes back to returnState, while any other non-negative result
      // except 1 shows the details (state 3).
      if (waitResult == 1) {
        setState((byte)14);
      }
      else if (waitResult == 2) {
        setState(returnState);
      }
      else {
        setState((byte)3);
      }
      waitResult = -1;
      waitState = -1;
    }
    else if (screenId == 3
             && waitState == 2
             && waitResult >= 0) {
      // The image result only applies while the loaded entry is the one shown; a result of 1
      // clears its image slot so setState(3) falls back to the default icon.
      if (isCurrentEntry) {
        if (waitResult == 1) {
          Object[] entry = null;
          try {
            entry = (Object[])entries.get(categories[
                categoryIndex][itemIndex]);
          } catch (Exception e) {}
          if (entry != null) { entry[5] = null; }
        }
        setState((byte)3);
      }
      waitResult = -1;
      waitState = -1;
    }

    if (repaintPending) {
      repaintPending = false;
      if (screenId == 3 && isCurrentEntry) {
        setState((byte)3);
      }
    }

    // While sending, a positive result stored by setSmsResult switches once to state 12, and
    // pendingCommand returns to -1.
    if (smsEnabled && screenId == 11) {
      if (pendingCommand > 0) {
        changeScreen((byte)12);
        pendingCommand = -1;
      }

      // The timer adds 100 per tick and resets at 500, so tickPhase advances every fifth tick
      // through 0, 1, 2, 3; with a 3-pixel dot textOffset steps 0, 3, 6, 9.
      animTimer += 100;
      if (animTimer % 500 == 0) {
        tickPhase++;
        if (tickPhase == 4)
          tickPhase = 0;
        animTimer = 0;
      }
      textOffset = tickPhase * dotWidth;
    }

    // The arrow flag toggles every fifth tick and the selection highlight every ninth, since each
    // counter resets only after passing its limit.
    arrowTick++;
    if (arrowTick > 4) {
      arrowBlinkOn = !arrowBlinkOn;
      arrowTick = 0;
    }

    blinkCounter++;
    if (blinkCounter > 8)
    {
      selectionBlinkOn = !selectionBlinkOn;
      blinkCounter = 0;
    }
  }

  public final void keyPressed(int key)
  {
    // Key codes as handled here: 1 selects, 2 goes back, 3 and 4 move to the next and previous
    // category or item, 5 and 6 move up and down, and 48 opens the SMS prompt; onCommand maps the
    // TextBox commands to 1 and 2.
    switch (key) {
      case 1: {
        switch (screenId) {
          case 1: {
            // The highlighted row indexes the same fixed language list that setState(1) labels, so
            // their order must match.
            String[] languages = GameClient.toStringArray(GameClient.splitString("en,fr,it,de,es,pt,nl", ','));
            GameClient.resourceLanguage = languages[selectedRow];
            applyLanguage();
            nextCategory();
          }
          break;
          case 2: {
            returnState = screenId;
            movingBackward = false;
            movingForward = false;
            // The extra rows follow the items: with both, the remote row is second to last and the
            // link row last; with only one, it is last. With 3 items plus both extras, the remote
            // row is 3 and the link row 4.
            if (hasRemoteEntry && hasLinkEntry && selectedRow == itemLines.length - 2
                || hasRemoteEntry && !hasLinkEntry && selectedRow == itemLines.length - 1) {
              // The first remote request goes through the confirmation state 9, which then enters
              // pendingState 7.
              if (!confirmed) {
                pendingState = 7;
                setState((byte)9);
              }
              else
                setState((byte)7);
            }
            else if (hasLinkEntry && selectedRow == itemLines.length - 1) {
              // The link row opens the category's link directly, except in "static" mode or when
              // opening throws, which show the download message (state 5).
              currentUrl = (String)((Object[])entries.get(categories[
                  categoryIndex][0]))[3];
              if (remoteMode != null
                  && "static".toLowerCase().equals(remoteMode.toLowerCase())) {
                setState((byte)5);
              }
              else {
                try { GameClient.controller.openLink(currentUrl); }
                catch (Throwable e) { setState((byte)5); }
              }
            }
            else
            {
              // Any other row shows item selectedRow + 1, with both movement flags cleared so
              // setState(3) does not skip on to another category.
              itemIndex = selectedRow + 1;
              movingBackward = false;
              movingForward = false;
              setState((byte)3);
            }
          }
          break;
          case 3: {
            // Select in the details opens the entry's link only when details are visible, with the
            // same fallback to state 5.
            if (detailsVisible) {
              returnState = screenId;
              currentUrl = (String)((Object[])entries.get(categories[categoryIndex][itemIndex]))[3];
              if (remoteMode != null
                  && "static".toLowerCase().equals(remoteMode.toLowerCase())) {
                setState((byte)5);
              }
              else {
                try { GameClient.controller.openLink(currentUrl); }
                catch (Throwable e) { setState((byte)5); }
              }
            }
          }
          break;
          case 4: {
            // State 4 opens the last chosen link again.
            try { GameClient.controller.openLink(currentUrl); }
            catch (Throwable e) { setState((byte)5); }
          }
          break;
          case 9: {
            // Accepting the confirmation sets confirmed for the rest of the session and enters the
            // waiting state.
            confirmed = true;
            setState(pendingState);
          }
          break;
          case 10: {
            // The number is cut to 12 characters; only a non-empty number starts sending (state
            // 11) and closes the input.
            String number = numberBox.getString();
            if (numberBox.getString().length() > 12) {
              number = number.substring(0, 12);
            }
            numberBox.setString(number);
            if (numberBox.getString().length() > 0) {
              changeScreen((byte)11);
              GameClient.controller.finishInput(GameClient.controller);
            }
          }
          break;
          case 13: {
            // Select in the SMS prompt enters pendingState, which key 48 set to 10, the number
            // entry.
            setState(pendingState);
          }
          break;
          default:
            break;
        }
      }
      break;
      case 2: {
        // Back from the lists, or from a details view reached by moving between categories, leaves
        // through navigate(0, false); from an item's details it returns to the list with that
        // item's row selected.
        if (screenId == 1
            || screenId == 2
            || (screenId == 3
            && (movingForward
            || movingBackward))) {
          GameClient.controller.navigate(0, false);
        }
        else if (screenId == 3) {
          // Row index is itemIndex - 1 because row 0 holds item 1.
          selectedRow = itemIndex - 1;
          setState((byte)2);
        }
        else if (screenId == 9) {
          // Back from the confirmation continues the category movement that led to it, or returns
          // to the screen it came from.
          if (movingForward) { nextCategory(); }
          else if (movingBackward) { previousCategory(); }
          else { setState(returnState); }
        }
        else if (screenId == 7 || screenId == 8) {
          // Back while loading stops the loader only when GameClient.selectedOption matches the state
          // being waited on.
          if (screenId == 7 && GameClient.selectedOption == 0) {
            loader.timedOut = true;
            itemIndex = selectedRow + 1;
            setState((byte)2);
          }
          else if (screenId == 8 && GameClient.selectedOption == 1) {
            loader.timedOut = true;
            // itemIndex 0 means the request came from an entry shown on its own, so there is no
            // list to return to and the next category is shown.
            if (itemIndex == 0)
              nextCategory();
            else {
              itemIndex = selectedRow + 1;
              setState((byte)2);
            }
          }
        }
        else if (screenId == 14) {
          if (movingForward) { nextCategory(); }
          else if (movingBackward) { previousCategory(); }
          else { setState(returnState); }
        }
        else if (screenId == 10) {
          // Back from the number entry returns to the previous state and closes the input.
          setState(returnState);
          GameClient.controller.finishInput(GameClient.controller);
        }
        else if (screenId != 6) { setState(returnState); }
      }
      break;
      case 3: {
        // Key 3 moves to the next category from lists and category-level details, and to the next
        // item inside a category's details.
        if (screenId == 2
            || (screenId == 3
            && (movingForward
            || movingBackward))) {
          nextCategory();
        }
        else if (screenId == 3) {
          // Items wrap: with 3 items itemIndex goes 1, 2, 3, then back to 1.
          if (itemIndex < categories[categoryIndex].length - 1) {
            itemIndex = itemIndex + 1;
          }
          else
            itemIndex = 1;
          selectedRow = itemIndex - 1;
          setState((byte)3);
        }
      }
      break;
      case 4: {
        if (screenId == 2
            || (screenId == 3
            && (movingForward
            || movingBackward))) {
          previousCategory();
        }
        else if (screenId == 3) {
          // Items wrap the other way: from item 1 to the last item, which is the row length minus
          // one.
          if (itemIndex > 1) {
            itemIndex = itemIndex - 1;
          }
          else
            itemIndex = categories[categoryIndex].length - 1;
          selectedRow = itemIndex - 1;
          setState((byte)3);
        }
      }
      break;
      case 5: {
        if (screenId == 1
            || screenId == 2) {
          // Moving up from the first painted row scrolls the window up one row first, so the
          // selection stays visible.
          if (selectedRow > 0) {
            if (selectedRow == scrollStart)
              scrollStart--;
            selectedRow--;
            canScrollUp = (needsScroll && selectedRow > 0);
            canScrollDown = (needsScroll && selectedRow < itemHeights.length);
          }
        }
        else if (canScrollUp) {
          // In text states the scroll flags are recomputed from the new first line; down stays
          // possible while lines remain below the visible window.
          m_firstLine--;
          canScrollUp = m_firstLine > 0;
          canScrollDown = m_firstLine < titleLines.length - m_visibleLines;
        }
      }
      break;
      case 6: {
        if (screenId == 1
            || screenId == 2) {
          moveDown();
        }
        else if (canScrollDown) {
          m_firstLine++;
          canScrollDown = m_firstLine < titleLines.length - m_visibleLines;
          canScrollUp = m_firstLine > 0;
        }
      }
      break;
      case 48: {
        // Only the details view offers SMS; the prompt (state 13) leads on to the number entry
        // (state 10).
        if (smsEnabled && screenId == 3) {
          returnState = screenId;
          pendingState = 10;
          setState((byte)13);
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * Draws a rounded panel: the corner image holds four quadrants, each shown through a clip at one
   * corner, and the body gets an upper colour, a 2-pixel middle band and a lower colour, with
   * shading lines along the bottom.
   */
  private void drawPanel(Graphics g,
                         int x,
                         int y,
                         int width,
                         int height,
                         int edgeColor,
                         int topColor,
                         int middleColor,
                         int bottomColor,
                         int shadowColor,
                         int lowEdgeColor,
                         Image corner)
  {
    // The whole panel is drawn one pixel below the given y.
    y++;
    // corners
    g.setClip(x, y, panelCornerSize, panelCornerSize);
    g.drawImage(corner, x, y, 0);
    g.setClip(x, y + height - panelCornerSize, panelCornerSize, panelCornerSize);
    // Drawing the image one quadrant up (or left) of the clip shows its lower (or right) quadrant.
    g.drawImage(corner, x, y + height - 2*panelCornerSize, 0);
    g.setClip(x + width - panelCornerSize, y, panelCornerSize, panelCornerSize);
    g.drawImage(corner, x + width - 2*panelCornerSize, y, 0);
    g.setClip(x + width - panelCornerSize, y + height - panelCornerSize,
              panelCornerSize, panelCornerSize);
    g.drawImage(corner, x + width - 2*panelCornerSize,
                y + height - 2*panelCornerSize, 0);
    g.setClip(x, y, width, height);

    int edgeTop = y + panelCornerSize;
    int edgeBottom = y + height - panelCornerSize;
    int middle = y + height/2;

    // Side edges and the middle column are drawn only when the panel is taller than two corner
    // quadrants.
    if (edgeTop < edgeBottom) {
      // left and right edges
      g.setColor(14869218);
      g.drawLine(x, edgeTop, x, edgeBottom);
      g.setColor(edgeColor);
      g.drawLine(x + 1, edgeTop, x + 1, middle);
      g.drawLine(x + width - 1, edgeTop, x + width - 1, middle);
      g.setColor(lowEdgeColor);
      g.drawLine(x + 1, edgeBottom, x + 1, middle);
      g.drawLine(x + width - 1, edgeBottom, x + width - 1, middle);

      g.setColor(topColor);
      g.fillRect(x + 2, edgeTop, width - 3, middle - edgeTop);
      g.setColor(middleColor);
      g.fillRect(x + 2, middle, width - 3, 2);
      g.setColor(bottomColor);
      g.fillRect(x + 2, middle + 2, width - 3, edgeBottom - middle - 2);
    }

    int left = x + panelCornerSize;
    int right;

    // The top edge and the fill between the corners are drawn only when the panel is wider than
    // two corner quadrants; the last five rows of the panel are shading lines.
    if ((right = x + width - panelCornerSize) > left) {
      g.setColor(edgeColor);
      g.drawLine(left, y, right, y);
      g.setColor(topColor);
      g.fillRect(left, y + 1, right - left, middle - y - 1);
      g.setColor(middleColor);
      g.fillRect(left, middle, right - left, 2);
      g.setColor(bottomColor);
      g.fillRect(left, middle + 2, right - left, y + height - middle - 6);
      g.setColor(shadowColor);
      g.drawLine(left, y + height - 5, right, y + height - 5);
      g.setColor(lowEdgeColor);
      g.drawLine(left, y + height - 4, right, y + height - 4);
      g.setColor(11382189);
      g.drawLine(left, y + height - 3, right, y + height - 3);
      g.setColor(12763842);
      g.drawLine(left, y + height - 2, right, y + height - 2);
      g.setColor(14737632);
      g.drawLine(left, y + height - 1, right, y + height - 1);
    }

    // Restores the full clip so later drawing is not limited to the panel.
    g.setClip(0, 0, 176, 204);
  }

  private void paintList(Graphics g)
  {
    g.setClip(0, 0, 176, 204);

    // Blinking moves both scroll arrows an eighth of their height toward the list; the down arrow
    // shows the image's lower frame and appears while rows lie below the selection, the up arrow
    // its upper frame while any row is above it.
    int offset = scrollArrowHeight/8;
    if (!arrowBlinkOn) { offset = 0; }

    // :: Scroll arrows
    if (needsScroll && selectedRow < itemLines.length - 1) {
      g.setClip(88 - scrollArrowWidth/2,
         204 - 9*scrollArrowHeight/8 - offset,
         scrollArrowWidth, scrollArrowHeight);
      g.drawImage(scrollArrowImage,
                  88 - scrollArrowWidth/2,
                  204 - 9*scrollArrowHeight/8 - offset -
                  scrollArrowHeight,
                  0);
    }
    if (needsScroll && selectedRow > 0) {
      g.setClip(88 - scrollArrowWidth/2,
         contentTop - 9*scrollArrowHeight/8 - fontHeight/2 + offset,
         scrollArrowWidth, scrollArrowHeight);
      g.drawImage(scrollArrowImage,
                  88 - scrollArrowWidth/2,
                  contentTop - 9*scrollArrowHeight/8 - fontHeight/2 + offset,
                  0);
    }

    // :: Header panel
    g.setClip(0, 0, 176, 204);
    // The header panel encloses the wrapped title with itemGap padding on each side.
    drawPanel(g, leftMargin - 2*itemGap,
              headerY - itemGap,
              176 - 2*leftMargin + 4*itemGap,
              listHeight + 2*itemGap,
              11150353, 16474624, 13581568, 14432768, 12527104, 5637638,
              panelCornerImage);

    g.setColor(16579836);
    int y = headerY;
    for (int i = 0; i < titleLines.length; i++) {
      GameClient.controller.drawText(g,
                                 fontIndex,
                                 (byte)1,
                                 titleLines[i],
                                 titleXs[i],
                                 y,
                                 16,
                                 0,
                                 0,
                                 176,
                                 204);
      y += fontHeight + lineGap;
    }

    // :: Rows
    y = contentTop;
    // Rows are painted from scrollStart and the loop stops at the first row whose bottom would
    // pass viewBottom.
    for (int i = scrollStart; i < itemHeights.length; i++) {

      if (y + itemHeights[i] > viewBottom)
        break;

      // Text is centred in the row: a 30-pixel row with 2 lines of 12 and gap 3 has a 27-pixel
      // block and starts at y + 15 - 13 = y + 2.
      rowTextY = y + itemHeights[i] / 2 - (itemLines[i].length *
                               (fontHeight + lineGap) - lineGap)/2;
      g.setClip(0, 0, 176, 204);
      int colour;
      // The selected row gets a panel using the selection corner image and text style 1; other
      // rows use style 0.
      if (i == selectedRow) {
        drawPanel(g,
                  leftMargin - 2*itemGap,
                  y - itemGap,
                  176 - 2*leftMargin + 4*itemGap,
                  itemHeights[i] + 2*itemGap,
                  7997960,
                  11408136,
                  11947842,
                  10957850,
                  12527104,
                  7081229,
                  selectionImage);
        g.setColor(16579836);
        colour = 1;
      } else {
        g.setColor(0);
        colour = 0;
      }

      for (int j = 0; j < itemLines[i].length; j++) {
        GameClient.controller.drawText(g,
                                   fontIndex,
                                   (byte)colour,
                                   itemLines[i][j],
                                   itemXs[i],
                                   rowTextY,
                                   0,
                                   0,
                                   contentTop,
                                   176,
                                   viewBottom - contentTop);
        rowTextY += fontHeight + lineGap;
      }

      // Icons are centred in a column iconWidth wide starting at textLeft, while the text was
      // shifted right of it in setState.
      if (rowIcons != null && rowIcons[i] != null) {
        g.setClip(textLeft, y, iconWidth, itemHeights[i]);
        g.drawImage(rowIcons[i],
                    textLeft + iconWidth/2,
                    y + itemHeights[i]/2,
                    Graphics.VCENTER | Graphics.HCENTER);
      }

      // Each row's y is its predecessor's plus height and sectionGap, matching the sums in
      // moveDown.
      y += itemHeights[i] + sectionGap;
    }
  }

  private void drawProgressBar(Graphics g,
                               int x,
                               int y,
                               int width,
                               boolean filled,
                               int total,
                               int count)
  {
    // empty bar: start, middle tiles, end
    g.setClip(x, y, tileWidth, tileHeight);
    // The strip's seven frames are used as: empty start, empty middle, empty end, filled start,
    // filled middle, filled end of a partial bar, filled end of a full bar; each is shown by
    // offsetting the image left by its frame index times tileWidth.
    g.drawImage(tileImage, x, y, 0);
    for (int tx = x + tileWidth; tx < x + width - 2*tileWidth; tx += tileWidth) {
      g.setClip(tx, y, tileWidth, tileHeight);
      g.drawImage(tileImage, tx - tileWidth, y, 0);
    }
    int endX = x + width - 2*tileWidth;
    g.setClip(endX, y, tileWidth, tileHeight);
    g.drawImage(tileImage, endX - tileWidth, y, 0);
    int lastX = endX + tileWidth;
    g.setClip(lastX, y, tileWidth, tileHeight);
    g.drawImage(tileImage, lastX - 2*tileWidth, y, 0);

    // filled part
    if (filled && total > 0 && count > 0) {
      // The filled width is proportional: width 128 with 5 of 13 steps gives 640 / 13 = 49 pixels.
      int fill = width * count / total;

      // With 8-pixel tiles, a remainder under 8 is drawn as full, and a fill under 16 pixels is
      // not drawn at all.
      if (width - fill < tileWidth)
        fill = width;
      else if (fill < 2 * tileWidth)
        return;

      // Filled middle tiles run up to one tile before the fill end, where the end frame closes the
      // bar.
      g.setClip(x, y, tileWidth, tileHeight);
      g.drawImage(tileImage, x - 3*tileWidth, y, 0);
      for (int tx = x + tileWidth; tx < x + fill - tileWidth; tx += tileWidth) {
        g.setClip(tx, y, tileWidth, tileHeight);
        g.drawImage(tileImage, tx - 4*tileWidth, y, 0);
      }

      int fillEnd = x + fill - tileWidth;
      g.setClip(fillEnd, y, tileWidth, tileHeight);
      // A full bar uses the rounded end frame; a partial one uses the other end frame.
      if (width == fill) {
        g.drawImage(tileImage, fillEnd - 6*tileWidth, y, 0);
        return;
      }
      g.drawImage(tileImage, fillEnd - 5*tileWidth, y, 0);
    }
  }

  public final void paint(Graphics g)
  {
    // While the number box (state 10) is shown nothing is painted.
    if (smsEnabled && screenId == 10)
      return;
    g.setColor(16777215);

    // State 6 clears the whole display because its size may differ from the 176 by 204 area used
    // by the other states.
    if (screenId == 6) {
      g.setClip(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
      g.fillRect(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
    }
    else {
      g.setClip(0, 0, 176, 204);
      g.fillRect(0, 0, 176, 204);
    }

    if (screenId == 15) {
      return;
    }

    if (screenId == 1 || screenId == 2) {
      paintList(g);
    }
    else if (screenId == 3) {
      // Half the detail font height, used as padding around the text frames.
      int offset = fontSizeHeight/2;

      // bubble background
      if (detailImage == null) {
        // Without a detail image a plain bubble frame is drawn first, so the progress bar or
        // default icon has a background.
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        g.fillRect(bubbleX + 2, bubbleY + 2,
                   bubbleWidth - 4, bubbleHeight - 4);
        g.setColor(15592941);
        g.drawRect(bubbleX + 1, bubbleY + 1,
                   bubbleWidth - 1, bubbleHeight - 1);
        g.setColor(14540253);
        g.drawLine(bubbleX, bubbleY, bubbleX, bubbleY + bubbleHeight);
        g.drawLine(bubbleX, bubbleY, bubbleX + bubbleWidth, bubbleY);
      }

      // Shows the detail image, a progress bar while it is loading, or the default icon; the bar
      // only fills when the loaded entry is the shown one.
      if (detailImage != null)
        g.drawImage(detailImage, detailX, detailY, 0);
      else if (usingPlaceholder) {
        int barWidth = 4*bubbleWidth/5;
        drawProgressBar(g,
                        88 - barWidth/2,
                        bubbleY + bubbleHeight/2 - tileHeight,
                        barWidth,
                        isCurrentEntry,
                        loader.progressTotal, loader.progressDone);
      }
      else
        g.drawImage(defaultIcon, detailX, detailY, 0);

      g.setClip(0, 0, 176, 204);
      // The link prompt blinks with selectionBlinkOn on a filled box padded by half the font
      // offset on each side.
      if (detailsVisible && selectionBlinkOn) {
        g.setColor(16711680);
        g.fillRect(88 - m_popupTextWidth/2 - offset/2,
                   m_popupTop - offset/2,
                   m_popupTextWidth + offset,
                   popupHeight + offset);

        int y = m_popupTop;
        g.setColor(16579836);
        for (int i = 0; i < m_popupLines.length; i++) {
          GameClient.controller.drawText(g,
                                     fontSizeIndex,
                                     (byte)1,
                                     m_popupLines[i],
                                     m_popupXs[i],
                                     y,
                                     0,
                                     0,
                                     m_popupTop,
                                     176,
                                     popupHeight);
          y += fontSizeHeight + lineGap;
        }
      }

      // The SMS hint panel is drawn only when SMS is enabled; its layout fields were set in
      // setState(3).
      if (smsEnabled)
      {
        g.setClip(0, 0, 176, 204);
        drawPanel(g,
                  88 - bubbleTextWidth/2 - fontSizeHeight/2,
                  bubbleTop - fontSizeHeight/2,
                  bubbleTextWidth + fontSizeHeight,
                  bubbleTextHeight + fontSizeHeight,
                  11150353,
                  16474624,
                  13581568,
                  14432768,
                  12527104,
                  5637638,
                  panelCornerImage);

        g.setColor(16579836);
        int y = bubbleTop;
        for (int i = 0; i < bubbleLines.length; i++) {
          GameClient.controller.drawText(g,
                                     fontSizeIndex,
                                     (byte)1,
                                     bubbleLines[i],
                                     bubbleXs[i],
                                     y,
                                     0,
                                     0,
                                     0,
                                     176,
                                     204);
          y += fontSizeHeight + lineGap;
        }
      }

      // corners
      g.setClip(bodyLeft - offset, bodyTop - offset,
                cornerSize, cornerSize);
      // The frame around the description uses the four quadrants of cornerImage, then two
      // overlapping rectangles fill the area between them.
      g.drawImage(cornerImage, bodyLeft - offset, bodyTop - offset, 0);
      g.setClip(bodyLeft - offset,
                bodyBottom + offset - cornerSize,
                cornerSize, cornerSize);
      g.drawImage(cornerImage, bodyLeft - offset,
                  bodyBottom + offset - 2*cornerSize, 0);
      g.setClip(bodyLeft - offset + frameWidth - cornerSize, bodyTop - offset,
                cornerSize, cornerSize);
      g.drawImage(cornerImage, bodyLeft - offset + frameWidth - 2*cornerSize,
                  bodyTop - offset, 0);
      g.setClip(bodyLeft - offset + frameWidth - cornerSize,
                bodyBottom + offset - cornerSize,
                cornerSize, cornerSize);
      g.drawImage(cornerImage, bodyLeft - offset + frameWidth - 2*cornerSize,
                  bodyBottom + offset - 2*cornerSize, 0);

      // fill frame area
      g.setClip(0, 0, 176, 204);
      g.setColor(15000804);
      g.fillRect(bodyLeft - offset + cornerSize, bodyTop - offset,
                 frameWidth - 2*cornerSize,
                 bodyBottom - bodyTop + 2*offset);
      g.fillRect(bodyLeft - offset, bodyTop - offset + cornerSize,
                 frameWidth,
                 bodyBottom - bodyTop + 2*offset - 2*cornerSize);

      // draw description
      g.setColor(0);
      // Lines whose index is below titleXs.length belong to the name and are centred with anchor
      // 16; the following description lines start at bodyLeft.
      int y = firstLineY;
      int lastPaintedLine = m_firstLine + m_visibleLines - 1;
      for (int i = m_firstLine; i < titleLines.length; i++) {
        if (i > lastPaintedLine) { break; }
        if (i < titleXs.length)
          GameClient.controller.drawText(g,
                                     fontSizeIndex,
                                     (byte)0,
                                     titleLines[i],
                                     titleXs[i],
                                     y,
                                     16,
                                     bodyLeft,
                                     bodyTop,
                                     m_descWidth,
                                     bodyBottom - bodyTop);
        else
          GameClient.controller.drawText(g,
                                     fontSizeIndex,
                                     (byte)0,
                                     titleLines[i],
                                     bodyLeft,
                                     y,
                                     0,
                                     0,
                                     0,
                                     176,
                                     204);
        y += fontSizeHeight + lineGap;
      }
      g.setClip(0, 0, 176, 204);

      // :: Draw the scrolling arrows
      g.setColor(0);
      // The scroll arrows in details are drawn with lines, and blinking moves them a third of
      // arrowSpan.
      int arrowOffset = arrowSpan/3;
      if (!arrowBlinkOn) { arrowOffset = 0; }

      // Paint the down arrow
      if (canScrollDown) {
        // The down arrow's tip sits arrowSpan above bodyBottom; in a body three spans tall or less
        // it moves half a span lower.
        int ay = bodyBottom - arrowSpan - arrowOffset;
        if (bodyBottom - bodyTop <= 3*arrowSpan)
          ay += arrowSpan/2;
        // Horizontal lines widening by one pixel each side per row form a triangle whose tip is at
        // the bottom, with two diagonal strokes added on top.
        for (int dx = 0; dx <= arrowSpan; dx++) {
          g.drawLine(arrowCenterX - dx, ay - dx - arrowOffset,
                     arrowCenterX + dx, ay - dx - arrowOffset);
        }
        g.drawLine(arrowCenterX, ay - arrowOffset,
                   arrowCenterX - arrowSpan/2 - 1, ay - arrowSpan - arrowOffset);
        g.drawLine(arrowCenterX, ay - arrowOffset,
                   arrowCenterX + arrowSpan/2 + 1, ay - arrowSpan - arrowOffset);
      }

      // Paint the up arrow
      if (canScrollUp) {
        // The up arrow mirrors the down one, with its tip half a span below bodyTop.
        int ay = bodyTop + arrowSpan/2 + arrowOffset;
        for (int dx = 0; dx <= arrowSpan; dx++) {
          g.drawLine(arrowCenterX - dx, ay + dx + arrowOffset,
                     arrowCenterX + dx, ay + dx + arrowOffset);
        }
        g.drawLine(arrowCenterX, ay + arrowOffset,
                   arrowCenterX - arrowSpan/2 - 1, ay + arrowSpan + arrowOffset);
        g.drawLine(arrowCenterX, ay + arrowOffset,
                   arrowCenterX + arrowSpan/2 + 1, ay + arrowSpan + arrowOffset);
      }
    }
    else if (screenId == 4
             || screenId == 5
             || screenId == 6
             || screenId == 9
             || screenId == 14
             || (smsEnabled && screenId == 12)
             || (smsEnabled && screenId == 13)
             || (smsEnabled && screenId == 11)) {

      // Text states draw the lines of the scroll window, clipped vertically to the body.
      g.setClip(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
      g.setColor(0);
      // :: Draw the message
      int y = firstLineY;
      for (int i = m_firstLine; i < titleLines.length; i++) {
        if (i >= m_firstLine + m_visibleLines) { break; }
        // The last line of the sending message slides left by textOffset from two dots right of
        // its place, cycling with tickPhase.
        if (screenId == 11 && (i == titleLines.length - 1)) {
          GameClient.controller.drawText(g, fontIndex,
                                     (byte)0, titleLines[i],
                                     titleXs[i] + 2*dotWidth - textOffset,
                                     y,
                                     16, 0, bodyTop, 176,
                                     bodyBottom - bodyTop);
        }
        else {
          GameClient.controller.drawText(g, fontIndex,
                                     (byte)0, titleLines[i], titleXs[i], y,
                                     16, 0, bodyTop, 176,
                                     bodyBottom - bodyTop);
        }
        y += fontHeight + lineGap;
      }

      // :: Draw the scrolling arrows
      g.setClip(0, 0, GameClient.controller.screenWidth, GameClient.controller.screenHeight);
      // The scroll arrow images blink like the list arrows; the down arrow shows the lower frame
      // of the image.
      int offset = scrollArrowHeight/8;
      if (!arrowBlinkOn) { offset = 0; }

      // Paint the up arrow
      if (canScrollUp) {
        g.setClip(88 - scrollArrowWidth/2,
                  bodyTop - 5*scrollArrowHeight/4 - fontHeight/2 + offset,
                  scrollArrowWidth, scrollArrowHeight);
        g.drawImage(scrollArrowImage,
                    88 - scrollArrowWidth/2,
                    bodyTop - 5*scrollArrowHeight/4 - fontHeight/2 + offset,
                    0);
      }
      // Paint the down arrow
      if (canScrollDown) {
        g.setClip(88 - scrollArrowWidth/2,
                  204 - 5*scrollArrowHeight/4 - offset,
                  scrollArrowWidth, scrollArrowHeight);
        g.drawImage(scrollArrowImage,
                    88 - scrollArrowWidth/2,
                    204 - 5*scrollArrowHeight/4 - offset - scrollArrowHeight,
                    0);
      }
    }
    else if (screenId == 7 || screenId == 8) {
      // States 7 and 8 show the loader's own progress counts.
      drawProgressBar(g,
                      24,
                      footerTop/2 - tileHeight/2,
                      128,
                      true,
                      loader.progressTotal, loader.progressDone);
    }
    else if (screenId == 0) {
      // State 0 shows init's progress against loadTotal.
      drawProgressBar(g,
                      24,
                      102 - tileHeight/2,
                      128,
                      true,
                      loadTotal, loadStep);
    }
    else if (smsEnabled && screenId == 11) {
      g.setColor(0);
      GameClient.controller.drawText(g, fontIndex, (byte)0, infoText,
                88 + 3*dotWidth - textOffset,
                footerTop/2 - fontHeight/2,
                17, 88 - infoTextWidth/2,
                footerTop/2 - fontHeight/2, infoTextWidth,
                fontHeight);
    }

    // State 6 draws no soft keys; the right soft key is also left out in the loading, message and
    // sending states, and state 0 draws neither key.
    if (screenId != 6) {
      g.setClip(0, 0, 176, 204);
      if (screenId != 7 && screenId != 8 && screenId != 5 && screenId != 11
          && screenId != 12 && screenId != 14 && screenId != 0)
        g.drawImage(rightSoftKeyImage,
                    rightSoftKeyX, 204,
                    Graphics.BOTTOM | Graphics.LEFT);
      if (screenId != 0)
        g.drawImage(leftSoftKeyImage,
                    leftSoftKeyX, 204,
                    Graphics.BOTTOM | Graphics.LEFT);
    }

    // category arrows
    if (   (screenId == 2 && categories.length > 1)
        || (screenId == 3 && itemIndex == 0 && categories.length > 1)
        || (screenId == 3 && itemIndex > 0 && categories[categoryIndex].length > 2)
      ) {
      // Category arrows appear when there is somewhere to move: more than one category in a list
      // or single-entry view, or more than one item in an item's details. The left arrow shows the
      // image's left frame, the right one its right frame, and blinking moves both inward by an
      // eighth of a frame's width.
      int arrowLeft = arrowWidth/8;
      int arrowRight = 176 - 9*arrowWidth/8;
      int offset = arrowWidth/8;
      if (!arrowBlinkOn) offset = 0;

      g.setClip(arrowLeft + offset, arrowY, arrowWidth, arrowHeight);
      g.drawImage(arrowImage, arrowLeft + offset, arrowY, 0);
      g.setClip(arrowRight - offset, arrowY, arrowWidth, arrowHeight);
      g.drawImage(arrowImage, arrowRight - offset - arrowWidth, arrowY, 0);
    }
  }

  public final void keyRepeated(int key)
  {
    // Select and back are not repeated while held; other keys repeat through keyPressed.
    if (key != 1 && key != 2) {
      keyPressed(key);
    }
  }

  private void moveDown()
  {
    // Does nothing on the last row.
    if (selectedRow == itemHeights.length - 1) return;

    selectedRow++;

    // y ends as the top of the selected row, summing heights and gaps of the painted rows above
    // it.
    int y = contentTop;

    // :: Set Y to the Y value of the current menu selection
    for (int i = scrollStart; i < selectedRow; i++) {
      y += itemHeights[i] + sectionGap;
    }

    // :: Scroll until the selected row fits on the page
    if (y + itemHeights[selectedRow] > viewBottom && scrollStart >= 0) {
      // Rows are dropped from the top until their heights add up to at least the selected row's
      // height: rows of 20, 20 and 30 with a 30-pixel target drop two rows.
      int diff = 0;
      while (diff < itemHeights[selectedRow]) {
        diff += itemHeights[scrollStart];
        scrollStart++;
      }
    }

    // Unlike key 5, the down flag here stops one row earlier, at the last row.
    canScrollUp = (needsScroll && selectedRow > 0);
    canScrollDown = (needsScroll && selectedRow < itemHeights.length - 1);
  }

  public final void nextCategory()
  {
    // The flags tell setState(3) to keep moving forward past entries with nothing to show.
    movingForward = true;
    movingBackward = false;

    // With only one category there is nowhere to move from a list or details view, so the call
    // returns without changing anything.
    if (categories.length == 1 &&
        (screenId == 2 ||
         screenId == 3)) return;
    selectedRow = 0;
    // The index wraps from the last category to 0; from the initial -1 it becomes 0.
    if (categoryIndex < categories.length - 1) {
      categoryIndex = categoryIndex + 1;
    }
    else { categoryIndex = 0; }

    // Entries with "1" in slot 6 open straight into details at itemIndex 0; others show their item
    // list starting at item 1.
    boolean isAGame = "1".equals(
        ((Object[])entries.get(
        categories[categoryIndex][0]))[6]);
    if (isAGame) {
      itemIndex = 0;
      setState((byte)3);
    }
    else {
      itemIndex = 1;
      setState((byte)2);
    }
  }

  public final void previousCategory()
  {
    // Mirrors nextCategory, wrapping from 0 to the last category.
    movingBackward = true;
    movingForward = false;

    if (categories.length == 1 &&
        (screenId == 2 ||
         screenId == 3)) return;

    selectedRow = 0;

    if (categoryIndex > 0) {
      categoryIndex = categoryIndex - 1;
    }
    else { categoryIndex = categories.length - 1; }

    boolean isAGame = "1".equals(
        ((Object[])entries.get(
        categories[categoryIndex][0]))[6]);
    if (isAGame) {
      itemIndex = 0;
      setState((byte)3);
    }
    else {
      itemIndex = 1;
      setState((byte)2);
    }
  }

  private void applyLanguage()
  {
    // Stores the chosen font index through setOption with the same list and limit used by
    // chooseFont.
    GameClient.controller.setOption(new int[]{10, 4}, 6, fontSizeIndex);
    // Localised games replace the title and description of entries already in the table; names not
    // in the table are ignored.
    Object[] games = (Object[])GameClient.findResource(1, "/gs_moregames.bin", GameClient.resourceLanguage);
    for (int i = 0; i < games.length; i++) {
      Object[] game = (Object[])games[i];
      Object[] entry;
      if ((entry = (Object[])entries.get(game[0])) != null) {
        entry[1] = game[1];
        entry[2] = game[2];
      }
    }
    // For groups, slot 3 of the localised record names a property that holds the link; the link is
    // used only when both that key and the link label are non-empty, and an empty property value
    // becomes null.
    Object[] groups = (Object[])GameClient.findResource(2, "/gs_moregames.bin", GameClient.resourceLanguage);
    for (int i = 0; i < groups.length; i++) {
      Object[] group = (Object[])groups[i];
      Object[] entry;
      if ((entry = (Object[])entries.get(group[0])) != null) {
        String link = (String)group[3];
        String linkText = (String)group[2];
        // Slot 3 of the localised record is overwritten with the looked-up link before being
        // copied to the entry, so a second call with the same record would treat the link as a
        // property key.
        if (link != null && link.length() > 0 && linkText != null && linkText.length() > 0) {
          group[3] = GameClient.controller.canvas.getProperty(link);
          if ("".equals(group[3])) {
            group[3] = null;
          }
        }
        else {
          group[3] = null;
        }
        entry[1] = group[1];
        entry[2] = group[2];
        entry[3] = group[3];
      }
    }
  }

  public final void mergeRemoteEntries(Object[] games, Object[] groups, String order, Object[] members)
  {
    // The name of the shown category is kept so its new position can be found after the rows are
    // rebuilt.
    String currentName = null;
    if (categoryIndex >= 0) {
      try {
        currentName = categories[categoryIndex][0];
      } catch (Exception e) {}
    }
    if (games != null) {
      for (int i = 0; i < games.length; i++) {
        Object[] game = (Object[])games[i];
        Object[] old = (Object[])entries.get(game[0]);
        // A remote game is stored only when neither it nor an existing entry of that name has "1"
        // in slot 7, so local games stay as loaded.
        if (!"1".equals(game[7]) && (old == null || !"1".equals(old[7]))) {
          // An empty remote link keeps the old link, and an empty image slot keeps old image
          // bytes, so nothing already fetched is lost.
          if (old != null && ((String)game[3]).length() == 0) {
            game[3] = old[3];
          }
          if (old != null && old[5] instanceof byte[] && "".equals(game[5])) {
            game[5] = old[5];
          }
          // A link still empty after that becomes null, which hides the details link.
          if ("".equals(game[3])) {
            game[3] = null;
          }
          entries.put(game[0], game);
        }
      }
    }
    if (groups != null) {
      for (int i = 0; i < groups.length; i++) {
        Object[] group = (Object[])groups[i];
        Object[] old;
        // Remote groups replace any entry that is not local, keeping the old link when the new one
        // is empty.
        if ((old = (Object[])entries.get(group[0])) == null || !"1".equals(old[7])) {
          if (old != null && ((String)group[3]).length() == 0) {
            group[3] = old[3];
          }
          entries.put(group[0], group);
        }
      }
    }
    // The order list is filtered in place as in loadEntries, removing names with no entry.
    Vector names = GameClient.splitString(order, ',');
    int i = 0;
    while (i < names.size()) {
      if (!entries.containsKey(names.elementAt(i))) {
        names.removeElementAt(i);
        continue;
      }
      i++;
    }
    String[][] merged = new String[names.size()][];
    for (int j = 0; j < names.size(); j++) {
      String name = (String)names.elementAt(j);
      if ("1".equals(((Object[])entries.get(name))[6])) {
        merged[j] = new String[1];
        merged[j][0] = name;
      }
      else {
        Vector items = new Vector();
        // each member line is "category,item1,item2,..."
        for (int k = 0; k < members.length; k++) {
          String line = (String)members[k];
          // Member lines are matched on the text before their first comma, and several lines for
          // the same category add their members in order.
          if (name.equals(line.substring(0, line.indexOf(',')))) {
            Vector listed = GameClient.splitString(line.substring(line.indexOf(',') + 1, line.length()), ',');
            for (int n = 0; n < listed.size(); n++) {
              if (entries.containsKey(listed.elementAt(n))) {
                items.addElement(listed.elementAt(n));
              }
            }
          }
        }
        // keep local items of the same category
        for (int k = 0; k < categories.length; k++) {
          // Local items of the old row for the same name are kept after the remote items, each
          // added once.
          if (name.equals(categories[k][0])) {
            for (int n = 1; n < categories[k].length; n++) {
              Object[] entry;
              if (!items.contains(categories[k][n])
                  && (entry = (Object[])entries.get(categories[k][n])) != null && "1".equals(entry[7])) {
                items.addElement(categories[k][n]);
              }
            }
          }
        }
        merged[j] = new String[items.size() + 1];
        merged[j][0] = name;
        for (int k = 0; k < items.size(); k++) {
          merged[j][k + 1] = (String)items.elementAt(k);
        }
      }
    }
    int j = 0;
    categories = merged;
    // The shown category keeps its place when present; otherwise the first category is selected
    // and returnState is chosen by whether it is shown on its own.
    if (currentName != null) {
      for (; j < merged.length; j++) {
        if (currentName.equals(merged[j][0])) {
          // When the shown category is still present, its new position becomes categoryIndex.
          categoryIndex = j;
          returnState = 2;
          return;
        }
      }
      categoryIndex = 0;
      if ("1".equals(((Object[])entries.get(categories[categoryIndex][0]))[6])) {
        returnState = 3;
        return;
      }
      returnState = 2;
    }
  }

  public final void onImageLoaded(byte type, Object[] entry)
  {
    if (type == 1 || type == 2) {
      // Type codes 1 and 2 are the ones setState posts with an entry; other types leave
      // isCurrentEntry unchanged.
      isCurrentEntry = entry.equals(entries.get(categories[categoryIndex][itemIndex]));
    }
  }

  public final void releaseOtherImages()
  {
    // Every entry except the shown one loses its slot 5 image or data, while path strings and
    // empty markers are kept so they can be loaded again.
    Object current = entries.get(categories[categoryIndex][itemIndex]);
    Enumeration all = entries.elements();
    while (all.hasMoreElements()) {
      Object[] entry;
      if (!(entry = (Object[])all.nextElement()).equals(current) && !(entry[5] instanceof String)) {
        entry[5] = null;
      }
    }
    // Asks for garbage collection and then pauses the calling thread for half a second, ignoring
    // interruption.
    System.gc();
    try {
      Thread.sleep(500L);
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void setState(byte newState)
  {
    try {
      // Scroll flags are cleared first so a state that does not set them shows no arrows.
      canScrollDown = false;
      canScrollUp = false;
      if (newState != 1 && newState != 2) {
        // States 7 and 8 are painted at once through repaint and serviceRepaints, then request 0,
        // or request 1 with the current entry, is posted to the loader.
        if (newState == 7) {
          screenId = newState;
          GameClient.controller.repaint();
          GameClient.controller.serviceRepaints();
          loader.post((byte)0, null);
        }
        else if (newState == 8) {
          // The entry is read before screenId changes, so a lookup failure leaves the previous
          // state in place.
          Object[] entry = (Object[])entries.get(categories[categoryIndex][itemIndex]);
          screenId = newState;
          GameClient.controller.repaint();
          GameClient.controller.serviceRepaints();
          loader.post((byte)1, entry);
        }
        else if (newState == 3) {
          // State 3 rebuilds the details view from scratch, dropping the previous image before
          // measuring the new entry.
          lineGap = 2;
          usingPlaceholder = false;
          isCurrentEntry = false;
          detailImage = null;
          System.gc();
          detailY = 8;
          bubbleY = 8;
          bubbleX = detailX = 88 - bubbleWidth / 2;
          Object[] entry = (Object[])entries.get(categories[categoryIndex][itemIndex]);
          boolean isLocal = "1".equals(entry[7]);
          // Details show a link only when slot 3 is set and the mode is not "static" or a download
          // URL exists.
          if (entry[3] != null
              && (!remoteMode.toLowerCase().equals("static") || downloadUrl != null && downloadUrl.length() != 0)) {
            detailsVisible = true;
          }
          else {
            detailsVisible = false;
          }
          detailImage = null;
          // Slot 5 may hold a path loaded from the resource root or image bytes; a failing path
          // becomes "" for remote entries, so it is posted to the loader below, and null
          // otherwise, which shows the default icon.
          if (entry[5] != null) {
            if (entry[5] instanceof String) {
              String file;
              if ((file = (String)entry[5]).length() > 0) {
                try {
                  detailImage = Image.createImage("/" + entry[5]);
                } catch (Exception e) {
                  if (!isLocal && remoteEnabled) {
                    entry[5] = "";
                  }
                  else {
                    entry[5] = null;
                  }
                }
              }
              else if (isLocal || !remoteEnabled) {
                entry[5] = null;
              }
            }
            else if (entry[5] instanceof byte[]) {
              byte[] data = (byte[])entry[5];
              try {
                detailImage = Image.createImage(data, 0, data.length);
              } catch (Exception e) {
                entry[5] = null;
              }
            }
          }
          // An empty description counts as missing for local entries or without remote use; for
          // remote entries it stays "" and leads to the loading state.
          if ("".equals(entry[2]) && (isLocal || !remoteEnabled)) {
            entry[2] = null;
          }
          // showDetails decides whether the view is laid out; the other paths hand over to another
          // state and return.
          boolean showDetails = false;
          // With no description and no image: a chosen entry with a link opens it at once, while
          // during category movement its details are shown; without a link the movement continues
          // or the list is shown.
          if (entry[2] == null && detailImage == null) {
            if (entry[3] != null) {
              if (!movingForward && !movingBackward) {
                currentUrl = (String)entry[3];
                try {
                  GameClient.controller.openLink(currentUrl);
                } catch (Throwable e) {
                  setState((byte)5);
                }
              }
              else {
                showDetails = true;
              }
            }
            else if (movingForward) {
              nextCategory();
            }
            else if (movingBackward) {
              previousCategory();
            }
            else {
              setState((byte)2);
            }
          }
          else if (!isLocal && "".equals(entry[2])) {
            // A remote entry with an empty description first asks for confirmation (state 9), then
            // enters state 8, which posts it to the loader.
            if (!confirmed) {
              pendingState = 8;
              setState((byte)9);
            }
            else {
              setState((byte)8);
            }
          }
          else {
            showDetails = true;
          }
          if (!showDetails) {
            return;
          }
          // The default icon is loaded on first use and kept until release.
          if (defaultIcon == null) {
            defaultIcon = (Image)GameClient.loadResource(23, true);
          }
          // An empty slot 5 starts a loader request 2 for the image and shows the progress bar
          // meanwhile; a null slot uses the default icon.
          if (detailImage == null) {
            if (entry[5] == null) {
              detailImage = defaultIcon;
            }
            else if ("".equals(entry[5])) {
              loader.post((byte)2, entry);
              usingPlaceholder = true;
            }
            else {
              detailImage = (Image)entry[5];
            }
          }
          if (detailImage != null) {
            detailX = 88 - detailImage.getWidth() / 2;
            detailY = bubbleY + bubbleHeight / 2 - detailImage.getHeight() / 2;
          }
          else {
            detailX = 88 - defaultIcon.getWidth() / 2;
            detailY = bubbleY + bubbleHeight / 2 - defaultIcon.getHeight() / 2;
          }
          // The text column leaves one and a half arrow widths on each side for the category
          // arrows, plus half a font of padding: with arrows 10 wide and a 12-pixel font it is 176
          // - 30 - 12 = 134 pixels.
          int margin = 3 * arrowWidth / 2;
          int halfFont = fontSizeHeight / 2;
          m_descWidth = 176 - 2 * margin - 2 * halfFont;
          frameWidth = m_descWidth + 2 * halfFont;
          // The popup text is wrapped only once per session; its height is recomputed each time
          // from the current line gap.
          if (detailsVisible && m_popupLines == null) {
            String text = (String)GameClient.loadResource(13, false);
            m_popupLines = GameClient.controller.wrapText(text, m_descWidth, fontIndex);
            m_popupXs = new int[m_popupLines.length];
            int widest = 0;
            for (int i = 0; i < m_popupLines.length; i++) {
              int width = GameClient.controller.textWidth(m_popupLines[i], fontSizeIndex);
              m_popupXs[i] = 88 - width / 2;
              widest = widest > width ? widest : width;
            }
            m_popupTextWidth = widest;
          }
          if (detailsVisible) {
            popupHeight = m_popupLines.length * (fontSizeHeight + lineGap) - lineGap;
          }
          else {
            popupHeight = 0;
          }
          // The hint panel is at least as wide as the description column and sits just below the
          // bubble.
          if (smsEnabled) {
            if (bubbleLines == null) {
              String text = (String)GameClient.loadResource(7, false);
              bubbleLines = GameClient.controller.wrapText(text, 176 - 2 * fontSizeHeight, fontSizeIndex);
              bubbleXs = new int[bubbleLines.length];
              int widest = 0;
              for (int i = 0; i < bubbleLines.length; i++) {
                int width = GameClient.controller.textWidth(bubbleLines[i], fontSizeIndex);
                bubbleXs[i] = 88 - width / 2;
                widest = widest > width ? widest : width;
              }
              bubbleTextWidth = widest < m_descWidth ? m_descWidth : widest;
            }
            bubbleTextHeight = bubbleLines.length * (fontSizeHeight + lineGap) - lineGap;
          }
          // The popup sits over the lower part of the bubble: with bubble y 8, height 80 and popup
          // 20, its top is 88 - 30 = 58, and never above the bubble top.
          m_popupTop = bubbleY + bubbleHeight - 3 * popupHeight / 2;
          if (m_popupTop < bubbleY) {
            m_popupTop = bubbleY;
          }
          // The description starts a font and a half below the bubble, and further down by the
          // hint panel's height when SMS is enabled.
          bodyTop = bubbleY + bubbleHeight + 3 * halfFont;
          arrowY = footerTop - arrowHeight;
          if (smsEnabled) {
            bubbleTop = bubbleY + bubbleHeight + 2 * halfFont;
            bodyTop += bubbleTextHeight + 2 * halfFont;
            // When the category arrows would overlap the hint panel and the panel leaves less than
            // two and a half arrow widths beside it, the arrows move above the panel.
            if (arrowY <= bubbleTop + bubbleTextHeight + fontSizeHeight / 2
                && 176 - (bubbleTextWidth + fontSizeHeight) < 5 * arrowWidth / 2) {
              arrowY = bubbleTop - arrowHeight - fontSizeHeight / 2;
            }
          }
          // The body ends half a font above the bottom for fonts taller than 16 pixels, otherwise
          // at 196.
          if (8 < halfFont) {
            bodyBottom = 204 - halfFont;
          }
          else {
            bodyBottom = 196;
          }
          // The body text is the title, followed on a new line by the description when there is
          // one.
          String text = (String)entry[1];
          if (entry[2] != null) {
            text = text + "\n" + entry[2];
          }
          bodyLeft = margin + halfFont;
          titleLines = GameClient.controller.wrapText(text, m_descWidth, fontSizeIndex);
          // Counting lines as in showMessage; when the text does not fit, the column is narrowed
          // for the scroll arrow and the text wrapped again.
          m_visibleLines = (bodyBottom - bodyTop + lineGap) / (fontSizeHeight + lineGap);
          canScrollUp = false;
          if (m_visibleLines < titleLines.length) {
            canScrollDown = true;
            // leave room for the scroll arrow
            m_descWidth -= 2 * arrowSpan + 1;
            titleLines = GameClient.controller.wrapText(text, m_descWidth, fontSizeIndex);
            arrowCenterX = bodyLeft + m_descWidth + arrowSpan + 1;
          }
          else {
            canScrollDown = false;
          }
          // titleXs is sized from the name alone, so paint centres only those leading lines and
          // left-aligns the description.
          String[] nameLines = GameClient.controller.wrapText((String)entry[1], m_descWidth, fontSizeIndex);
          titleXs = new int[nameLines.length];
          for (int i = 0; i < nameLines.length; i++) {
            titleXs[i] = bodyLeft + m_descWidth / 2 - GameClient.controller.textWidth(nameLines[i], fontSizeIndex) / 2;
          }
          // The visible block is centred vertically in the body; when it overflows, the gaps
          // cancel out and it starts near bodyTop.
          firstLineY = bodyTop + (bodyBottom - bodyTop - fontSizeHeight * m_visibleLines
              - lineGap * (m_visibleLines - 1)) / 2;
          m_firstLine = 0;
          canScrollUp = false;
          blinkCounter = 0;
          selectionBlinkOn = true;
          screenId = 3;
        }
        else if (newState == 5) {
          int schemeAt;
          if ((schemeAt = downloadUrl.indexOf("http://")) != -1) {
            downloadUrl = downloadUrl.substring(schemeAt + 7, downloadUrl.length());
          }
          showMessage(GameClient.loadResource(2, false) + downloadUrl + GameClient.loadResource(11, false),
                      fontHeight / 3, 160);
        }
        else if (newState == 6) {
          // The rotation message wraps to the display's own width, since it is shown while the
          // layout does not match the 176-pixel area.
          showMessage((String)GameClient.loadResource(14, false), fontHeight / 3, GameClient.controller.screenWidth - 16);
        }
        else if (newState == 4) {
          showMessage((String)GameClient.loadResource(3, false), fontHeight / 3, 160);
        }
        else if (newState == 13) {
          // The SMS prompt joins three text resources with the entry's link.
          Object[] entry = (Object[])entries.get(categories[categoryIndex][itemIndex]);
          String intro = (String)GameClient.loadResource(8, false);
          String outro = (String)GameClient.loadResource(1, false);
          String prefix = (String)GameClient.loadResource(15, false);
          String link = (String)entry[3];
          showMessage(intro + prefix + link + outro, fontHeight / 3, 160);
        }
        else if (newState == 14) {
          showMessage((String)GameClient.loadResource(9, false), fontHeight / 3, 160);
        }
        else if (newState == 9) {
          showMessage((String)GameClient.loadResource(18, false), fontHeight / 3, 160);
        }
        else if (smsEnabled && newState == 10) {
          // The TextBox is created once with a 13-character limit and constraint 3, and its
          // commands are routed through the controller.
          if (numberBox == null) {
            numberBox = new TextBox("Enter number", "", 13, 3);
            numberBox.addCommand(okCommand);
            numberBox.addCommand(backCommand);
            numberBox.setCommandListener(GameClient.controller);
          }
          GameClient.controller.showInput(numberBox);
        }
        else if (smsEnabled && newState == 11) {
          if (infoText == null) {
            infoText = (String)GameClient.loadResource(12, false);
            infoTextWidth = GameClient.controller.textWidth(infoText, fontIndex);
          }
          showMessage(infoText, fontHeight / 3, 160);
          String link = (String)((Object[])entries.get(categories[categoryIndex][itemIndex]))[3];
          String prefix = (String)GameClient.loadResource(15, false);
          String body = prefix + " " + link;
          // The number is read from the TextBox, and a non-empty suffix resource is appended after
          // a colon.
          String number = numberBox.getString();
          String suffix;
          if ((suffix = (String)GameClient.loadResource(32, true)) != null && !"".equals(suffix)) {
            number = number + ":" + suffix;
          }
          // pendingCommand 0 marks a send in progress; tick moves to state 12 once setSmsResult
          // stores a positive value, and a refused request returns at once to returnState.
          pendingCommand = 0;
          if (!GameClient.controller.request(2,
              new Object[]{new Integer(GameClient.controller.userId), number, body}, false)) {
            setState(returnState);
            return;
          }
        }
        else if (smsEnabled && newState == 12) {
          String text = null;
          // Results 1 and 2 each show their own message; any other value goes straight back to
          // returnState.
          switch (pendingCommand) {
            case 1:
              text = (String)GameClient.loadResource(16, false);
              break;
            case 2:
              text = (String)GameClient.loadResource(17, false);
              break;
            default:
              break;
          }
          if (text != null) {
            showMessage(text, fontHeight / 3, 160);
          }
          else {
            changeScreen(returnState);
          }
        }
      }
      else {
        // language list (1) or category item list (2)
        arrowY = footerTop - arrowHeight;
        // List layout from the font height: with a 12-pixel font the title starts at 14, lines are
        // 3 apart and rows 9 apart.
        selectionBlinkOn = true;
        blinkCounter = 0;
        headerY = 8 + fontHeight / 2;
        lineGap = fontHeight / 4;
        sectionGap = 3 * fontHeight / 4;
        int iconGap = fontHeight;
        String title;
        if (newState == 1) {
          // The language list is indented by three quarters of an arrow width plus a row gap;
          // category lists by one arrow width.
          leftMargin = 3 * arrowWidth / 4 + sectionGap;
          title = (String)GameClient.loadResource(30, true);
        }
        else {
          leftMargin = arrowWidth;
          title = (String)((Object[])entries.get(categories[categoryIndex][0]))[1];
        }
        if (titleLines != null) {
          for (int i = 0; i < titleLines.length; i++) {
            titleLines[i] = null;
          }
          titleLines = null;
        }
        titleLines = GameClient.controller.wrapText(title, 176 - 2 * leftMargin, fontIndex);
        titleXs = new int[titleLines.length];
        for (int i = 0; i < titleLines.length; i++) {
          titleXs[i] = 88 - GameClient.controller.textWidth(titleLines[i], fontIndex) / 2;
        }
        listHeight = titleLines.length * (fontHeight + lineGap) - lineGap;
        if (itemLines != null) {
          for (int i = 0; i < itemLines.length; i++) {
            itemLines[i] = null;
          }
          itemLines = null;
        }
        itemXs = null;
        itemHeights = null;
        rowIcons = null;
        int widest = 0;
        int count;
        String[] labels;
        if (newState == 1) {
          // The names resource is a flat list in which a language code is followed by its label; a
          // code that is missing or comes last is shown as the code itself.
          Object[] names = (Object[])GameClient.loadResource(33, true);
          String[] languages;
          labels = new String[count = (languages = GameClient.toStringArray(
              GameClient.splitString("en,fr,it,de,es,pt,nl", ','))).length];
          for (int i = 0; i < count; i++) {
            int found = -1;
            for (int j = 0; j < names.length; j++) {
              if (((String)names[j]).trim().equals(languages[i].trim())) {
                found = j;
                j = names.length;
              }
            }
            // Stopping at the last element keeps the index found + 1 inside the array.
            if (found != -1 && found != names.length - 1) {
              labels[i] = (String)names[found + 1];
            }
            else {
              labels[i] = languages[i];
            }
          }
        }
        else {
          // A category list has one row per item, plus the remote row when remoteNames lists the
          // category, plus the link row when it has a link.
          count = categories[categoryIndex].length - 1;
          Object[] category = (Object[])entries.get(categories[categoryIndex][0]);
          if (GameClient.matchesList(remoteNames, (String)category[0])) {
            hasRemoteEntry = true;
            count++;
          }
          else {
            hasRemoteEntry = false;
          }
          if (category[3] != null) {
            count++;
            hasLinkEntry = true;
          }
          else {
            hasLinkEntry = false;
          }
          labels = new String[count];
          int row = 0;
          // Item labels come from each item's slot 1; the extra rows are appended after them.
          for (int i = 0; i < categories[categoryIndex].length - 1; i++) {
            labels[i] = (String)((Object[])entries.get(categories[categoryIndex][i + 1]))[1];
            row++;
          }
          if (hasRemoteEntry) {
            labels[row] = (String)GameClient.loadResource(5, false);
            row++;
          }
          if (hasLinkEntry) {
            labels[row] = (String)category[2];
          }
        }
        itemHeights = new int[count];
        itemXs = new int[count];
        itemLines = new String[count][];
        rowIcons = new Image[count];
        iconHeight = 0;
        iconWidth = 0;
        boolean hasIcons = false;
        int textWidth = 176 - 2 * leftMargin;
        if (newState == 2) {
          int row = 0;
          for (int i = 0; i < categories[categoryIndex].length - 1; i++) {
            Object[] game;
            // Icon paths are replaced by the loaded Image in the entry, or by null when loading
            // fails, so each icon is loaded once.
            if ((game = (Object[])entries.get(categories[categoryIndex][i + 1]))[4] instanceof String) {
              try {
                game[4] = Image.createImage("/" + game[4]);
              } catch (Exception e) {
                game[4] = null;
              }
            }
            if (game[4] != null) {
              rowIcons[i] = (Image)game[4];
              iconWidth = rowIcons[i].getWidth() > iconWidth ? rowIcons[i].getWidth() : iconWidth;
              iconHeight = rowIcons[i].getHeight() > iconHeight ? rowIcons[i].getHeight() : iconHeight;
              hasIcons = true;
            }
            else {
              rowIcons[i] = null;
            }
            row++;
          }
          if (hasRemoteEntry) {
            rowIcons[row] = null;
            row++;
          }
          Object[] category = (Object[])entries.get(categories[categoryIndex][0]);
          if (hasLinkEntry && category[4] != null && category[4] instanceof String) {
            try {
              category[4] = Image.createImage("/" + category[4]);
            } catch (Exception e) {
              category[4] = null;
            }
          }
          if (hasLinkEntry && category[4] != null) {
            rowIcons[row] = (Image)category[4];
            iconWidth = rowIcons[row].getWidth() > iconWidth ? rowIcons[row].getWidth() : iconWidth;
            iconHeight = rowIcons[row].getHeight() > iconHeight ? rowIcons[row].getHeight() : iconHeight;
            hasIcons = true;
          }
        }
        // When any icon is present, text is narrowed and shifted by the widest icon plus a gap of
        // one font height.
        if (hasIcons) {
          textWidth -= iconGap + iconWidth;
        }
        int total = 0;
        for (int i = 0; i < labels.length; i++) {
          itemLines[i] = GameClient.controller.wrapText(labels[i], textWidth, fontIndex);
          // A row is as tall as its text or the tallest icon: 2 lines of 12 with gap 3 make 27,
          // and a 32-pixel icon raises it to 32.
          int height = itemLines[i].length * (fontHeight + lineGap) - lineGap;
          itemHeights[i] = height > iconHeight ? height : iconHeight;
          total += itemHeights[i] + sectionGap;
          if (newState == 1) {
            for (int j = 0; j < itemLines[i].length; j++) {
              int width;
              widest = (width = GameClient.controller.textWidth(itemLines[i][j], fontIndex)) > widest ? width : widest;
            }
          }
        }
        // The trailing gap is dropped from the total, since it follows the last row.
        int listTotal = total - sectionGap;
        int textX = textLeft = leftMargin;
        if (hasIcons) {
          textX += iconWidth + iconGap;
        }
        for (int i = 0; i < itemXs.length; i++) {
          // Language rows share one x so the block of the widest label is centred; category rows
          // start at the text column.
          if (newState == 1) {
            itemXs[i] = 88 - widest / 2;
          }
          else {
            itemXs[i] = textX;
          }
        }
        // Rows start a font height below the title and end above the category arrows when there is
        // more than one category, or above the footer otherwise.
        contentTop = headerY + listHeight + fontHeight;
        if (newState == 2 && categories.length > 1) {
          viewBottom = arrowY - fontHeight / 2;
        }
        else {
          viewBottom = footerTop - fontHeight / 2;
        }
        canScrollUp = false;
        // Rows that do not fit reserve room for the scroll arrow images; rows that fit are centred
        // and viewBottom shrinks to their end.
        canScrollDown = needsScroll = listTotal > viewBottom - contentTop;
        if (needsScroll) {
          contentTop += 3 * scrollArrowHeight / 2 - fontHeight / 2;
          if (newState == 2 && categories.length > 1) {
            viewBottom = arrowY < 204 - 3 * scrollArrowHeight / 2
                ? arrowY - fontHeight / 2
                : 204 - 3 * scrollArrowHeight / 2 - fontHeight / 2;
          }
          else {
            viewBottom = 204 - footerTop > 3 * scrollArrowHeight / 2
                ? footerTop - fontHeight / 2
                : 204 - 3 * scrollArrowHeight / 2 - fontHeight;
          }
        }
        else {
          contentTop += (viewBottom - contentTop - listTotal) / 2;
          viewBottom = contentTop + listTotal;
        }
        // A previous selection is restored by replaying moveDown from the top, so scrollStart
        // matches; itemIndex 4 gives three calls and leaves row 3 selected.
        if (itemIndex > 1) {
          // restore the previous selection
          int target = itemIndex - 1;
          selectedRow = 0;
          scrollStart = 0;
          itemIndex = 1;
          for (int i = 0; i < target; i++) {
            moveDown();
          }
        }
        else {
          selectedRow = 0;
          scrollStart = 0;
          itemIndex = 0;
        }
      }
      // State 3 sets screenId at the end of its layout only when details are shown, so a redirect
      // to another state inside it is not overwritten here.
      if (newState != 3) {
        screenId = newState;
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void onCommand(Command c)
  {
    // Commands are ignored unless SMS is enabled, since they only come from the number entry.
    if (!smsEnabled) { return; }
    if (c == okCommand) {
      keyPressed(1);
      return;
    }
    if (c == backCommand) {
      keyPressed(2);
    }
  }

  public final boolean handlesCommands()
  {
    // Always reports that this screen handles commands.
    return true;
  }

  public final void setSmsResult(int result)
  {
    // Read by tick while state 11 is shown: a positive value moves to the result state, where 1
    // and 2 select the message.
    pendingCommand = result;
  }
}
