import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameClient {
	public byte[][] cells = new byte[15][29];
	public int x = 0;
	public int y = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int scale = 100;
	public int frame = 0;
	public int timer = 0;
	public boolean busy = false;
	public int limit = 464;
	public static BitmapFont font;
	public static BitmapFont highlightFont;
	public static Panel panel;
	public static Date startDate;
	public static Calendar calendar;
	public static long startTime;
	public static int[] itemIds;
	public static int mapWidth;
	public static String locale;
	public static int selectedIndex;
	public static boolean isLocked;
	public static boolean musicFlag;
	public static boolean hasProgress;
	public static Vector[] groups;
	public static int pageIndex = 0;
	public static Image titleImage;
	public static Sprite arrowSprite1;
	public static Sprite arrowSprite2;
	public static Sprite cursorSprite;
	public static byte paintBackground = (byte)101;
	public static byte paintWhiteScreen = (byte)102;
	public static byte paintWhiteImage = (byte)103;
	public static byte paintCredits = (byte)104;
	public static byte paintTitle = (byte)105;
	public static byte paintText = (byte)106;
	public static byte paintScores = (byte)107;
	public static byte paintGrid = (byte)108;
	public static byte paintList = (byte)109;
	public static byte paintItemInfo = (byte)110;
	public static byte paintHelp = (byte)111;
	public static byte paintMainMenu = (byte)112;
	public static byte paintLeftArrow = (byte)114;
	public static byte paintRightArrow = (byte)115;
	public static byte paintMenuList = (byte)116;
	public static byte paintBlackImage = (byte)117;
	public static int gapHeight = 0;
	public static boolean blinkEnabled = false;
	public static boolean blinkState = true;
	public static final Controller controller = new Controller();
	private static DataInputStream input;
	public static final String[] localeNames;
	public static final int[] codeTable;
	public static final int letterCount;
	public static final int screenWidth;
	public static int activeFlag;
	public static byte mode;
	public static final int mainButtonBase;
	public static final int group13ButtonBase;
	public static final int group4ButtonBase;
	public static final int group3ButtonBase;
	public static final int group0ButtonBase;
	public static final int backButtonBase;
	public static final int listButtonBase;
	public static final int iconBase;
	public static final int cellButtonBase;
	public static final int group21ButtonBase;
	public static final int group1ButtonBase;
	public static final int helpButtonBase;

	public static final void initialize() throws Exception{
		setMode((byte)127);
		
		// A locale under 4 characters picks the last localeNames entry found inside it, else 0; a
		// locale of 4 or more characters leaves selectedIndex as it was.
		if(locale != null && locale.length() < 4) {
			selectedIndex = 0;
			
			for (int index = 0; index < localeNames.length; ++index) {
				if (locale.indexOf(localeNames[index]) != -1) {
					selectedIndex = index;
				}
			}
		} else if(locale == null){
			selectedIndex = 0;
		}
		// A selectedIndex of -1 stays unwritten, here and again in buildMenu.
		if(selectedIndex != -1) setFlagByte(0, selectedIndex);
		loadGroup(new int[]{213,214}, 1);

		// Resources 110 and 111 are loaded and reloaded before the font built from 111, and 32
		// before the title image built from it.
		loadGroup(new int[]{110,111}, 1);
		reloadAll();

		loadGroup(new int[]{49,32}, 2);
		reloadAll();

		
		font = createFont(loadBytes(111), 9, -1, 0, 16777215);
		arrowSprite1 = null;
		arrowSprite2 = null;
		titleImage = loadImage(32);
		setFlagBits(32, 2);
		reloadAll();
		// Group slots 0 to 22 are all addressed by index below.
		groups = new Vector[23];
		
		newVector();
		groups[7] = newGroup();
		Vector credits;
		addButton(credits = newVector(), paintCredits, 0, 0, 166, 14, 20);
		addChild(groups[7], credits);
		groups[8] = newGroup();
		Vector whiteScreen;
		addButton(whiteScreen = newVector(), paintWhiteScreen, 0, 0, 166, 14, 20);
		addChild(groups[8], whiteScreen);
		groups[22] = newGroup();
		Vector blackImage;
		addButton(blackImage = newVector(), paintBlackImage, 0, 0, 166, 14, 20);
		addChild(groups[22], blackImage);
		// Start-up leaves group 8 highlighted, then sets activeFlag last.
		setHighlight(groups[8], 1);
		activeFlag = 1;
	}
	
	public static final void showItem(int groupIndex) throws Exception {
		setHighlight(groups[groupIndex], 1);
	}

	public static final void buildMenu() throws Exception {
		++pageIndex;
		loadGroup(new int[]{46, 51, 27, 28}, 2);
		reloadAll();
		// The MIDP Sprite constructor splits the image into 8 by 10 frames; an image whose size is
		// not a multiple of the frame size makes it throw.
		arrowSprite2 = new Sprite(loadImage(27), 8, 10);
		cursorSprite = new Sprite(loadImage(28), 9, 8);
		loadIds(new int[]{30,27,2}, 2);
		reloadAll();

		initMusic();
		++pageIndex;
		loadIds(new int[]{110,111}, 1);
		++pageIndex;
		// This font is built from the same bytes and settings as font, differing only in colour.
		highlightFont = createFont(loadBytes(111), 9, -1, 0, 16729671);
		++pageIndex;
		if (selectedIndex != -1) {
			setFlagByte(0, selectedIndex);
		}

		// applyDefaults swallows its load errors, so the build carries on even if those resources
		// fail.
		applyDefaults();
		++pageIndex;
		panel.setColor(7, 10, 16777215);
		// Parsed as (240 - width) >> 1, which centres the panel in 240 pixels; a 100-pixel panel
		// lands at x 70.
		panel.setPosition(240 - panel.getWidth() >> 1, 139);
		setImage(iconBase, loadImage(21));
		setImage(iconBase + 1, loadImage(22));
		setImage(iconBase + 2, loadImage(23));
		setImage(iconBase + 3, loadImage(24));
		setImage(iconBase + 4, loadImage(25));
		setImage(iconBase + 5, loadImage(26));
		++pageIndex;

		Vector leftArrow;
		addButton(leftArrow = newVector(), paintLeftArrow, 5, 315, 40, 40, 180 - 144);
		Vector leftArrowAlt;
		// This arrow has the same settings as leftArrow but is a separate vector, used by groups 1
		// and 18.
		addButton(leftArrowAlt = newVector(), paintLeftArrow, 5, 315, 40, 40, 180 - 144);
		Vector rightArrow;
		addButton(rightArrow = newVector(), paintRightArrow, 235, 315, 40, 40, 260 - 220);
		Vector background;
		// This one background vector is added to groups 2, 0, 3 and 10, so all four share the same
		// instance.
		addButton(background = newVector(), paintBackground, 0, 0, 166, 14, 20);
		groups[2] = newList(74, 14, true);
		addChild(groups[2], background);
		gapHeight = 8;
		int index = -1;
		while(++index < 8) {
			addCell(groups[2], index, 8, index, mainButtonBase);
		}
		addChild(groups[2], leftArrow);
		addChild(groups[2], rightArrow);
		setAlign(groups[2],0);
		setFlag(groups[2], 6, isLocked);
		setFlag(groups[2], 2, musicFlag);
		++pageIndex;
		
		groups[0] = newGroup();
		groups[0] = newList(screenWidth, 14, true);
		addChild(groups[0], background);
		// State 0 labels of this group sit letterCount entries after group0ButtonBase.
		gapHeight = letterCount;
		index = -1;
		
		while(++index < letterCount) {
			addCell(groups[0], index, 8, index, group0ButtonBase);
		}
		addChild(groups[0], leftArrow);
		addChild(groups[0], rightArrow);
		addText(groups[0], locale);
		selectFirstFlagged(groups[0]);
		groups[3] = newGroup();
		groups[3] = newList(88, 14, true);
		addChild(groups[3], background);
		gapHeight = 6;
		index = -1;
		while(++index < 6) {
			addCell(groups[3], index, 8, index, group3ButtonBase);
		}
		setFlag(groups[3], 5, false);
		addChild(groups[3], leftArrow);
		addChild(groups[3], rightArrow);
		setFlag(groups[3], 2, false);
		selectFirstFlagged(groups[3]);
		// Flag 3 is set under the same locale-length condition that made initialize skip the name
		// lookup.
		setFlag(groups[3], 3, locale != null && locale.length() >= 4);
		++pageIndex;
		groups[10] = newGroup();
		groups[10] = newList(88, 14, true);
		addChild(groups[10], background);
		gapHeight = 6;
		index = -1;
		while(++index < 6) {
			addCell(groups[10], index, 8, index, backButtonBase);
		}
		addChild(groups[10], leftArrow);
		addChild(groups[10], rightArrow);
		setAlign(groups[10],0);
		setFlag(groups[10], 4, musicFlag);
		groups[6] = newGroup();
		groups[6] = newList(116, 14, true);
		Vector background6;
		addButton(background6 = newVector(), paintBackground, 0, 0, 166, 14, 20);
		addChild(groups[6], background6);
		Vector spacer6 = newVector();
		addChild(groups[6], spacer6);
		gapHeight = 2;
		index = -1;
		while(++index < 2) {
			addCell(groups[6], index, 8, index, listButtonBase);
		}
		addChild(groups[6], leftArrow);
		addChild(groups[6], rightArrow);
		setAlign(groups[6],0);
		++pageIndex;
		groups[4] = newGroup();
		groups[4] = newList(88, 14, true);
		Vector background4;
		addButton(background4 = newVector(), paintBackground, 0, 0, 166, 14, 20);
		addChild(groups[4], background4);
		gapHeight = 6;
		index = -1;
		while(++index < 6) {
			addCell(groups[4], index, 8, index, group4ButtonBase);
		}
		setFlag(groups[4], 2, false);
		addChild(groups[4], leftArrow);
		addChild(groups[4], rightArrow);
		setAlign(groups[4], 0);
		groups[14] = newGroup();
		groups[14] = newList(74, 14, true);
		Vector background14;
		addButton(background14 = newVector(), paintBackground, 0, 0, 166, 14, 20);
		addChild(groups[14], background14);
		gapHeight = 8;
		index = -1;
		while(++index < 8) {
			addCell(groups[14], index, 8, index, cellButtonBase);
		}
		setFlag(groups[14], 4, false);
		addChild(groups[14], leftArrow);
		addChild(groups[14], rightArrow);
		setAlign(groups[14],0);
		if(!hasProgress) {
			setFlag(groups[14], 2, false);
		}

		++pageIndex;
		groups[1] = newGroup();
		groups[1] = newList(116, 14, true);
		Vector background1;
		addButton(background1 = newVector(), paintBackground, 0, 0, 166, 14, 20);
		addChild(groups[1], background1);
		gapHeight = 3;
		index = -1;
		while(++index < 3) {
			addCell(groups[1], index, 8, index, group1ButtonBase);
		}
		setAlign(groups[1],2);
		setFlag(groups[1],1,false);
		addChild(groups[1], leftArrowAlt);
		groups[15] = newGroup();
		Vector text15;
		addButton(text15 = newVector(), paintText, 0, 0, 0, 0, 20);
		addChild(groups[15], text15);
		addChild(groups[15], leftArrow);
		addChild(groups[15], rightArrow);
		groups[5] = newGroup();
		Vector background5;
		addButton(background5 = newVector(), paintBackground, 0, 0, 166, 14, 20);
		addChild(groups[5], background5);
		Vector list5;
		addButton(list5 = newVector(), paintList, 0, 0, 0, 0, 20);
		addChild(groups[5], list5);
		addChild(groups[5], leftArrow);
		addChild(groups[5], rightArrow);
		++pageIndex;
		groups[19] = newGroup();
		groups[19] = newList(116, 14, true);
		Vector menu19;
		addButton(menu19 = newVector(), paintMainMenu, 0, 0, 166, 14, 20);
		addChild(groups[19], menu19);
		gapHeight = 2;
		index = -1;
		while(++index < 2) {
			addCell(groups[19], index, 8, index, helpButtonBase);
		}
		setAlign(groups[19],0);
		groups[11] = newGroup();
		Vector help11;
		addChild(groups[11], help11 = newVector());
		addButton(help11, paintHelp, 0, 0, 166, 14, 20);
		addChild(groups[11], help11);
		addChild(groups[11], rightArrow);
		groups[9] = newGroup();
		Vector whiteImage9;
		addChild(groups[9], whiteImage9 = newVector());
		addButton(whiteImage9, paintWhiteImage, 0, 0, 166, 14, 20);
		addChild(groups[9], whiteImage9);
		++pageIndex;
		groups[16] = newGroup();
		Vector scores16;
		addButton(scores16 = newVector(), paintScores, 0, 0, 166, 14, 20);
		addChild(groups[16], scores16);
		addChild(groups[16], rightArrow);
		groups[17] = newGroup();
		Vector grid17;
		addButton(grid17 = newVector(), paintGrid, 0, 0, 166, 14, 20);
		addChild(groups[17], grid17);
		addChild(groups[17], rightArrow);
		groups[13] = newGroup();
		// Unlike the other lists, this one's third argument depends on mode being 0 at build time.
		groups[13] = newList(88, 14, mode == 0);
		Vector title13;
		addButton(title13 = newVector(), paintTitle, 0, 0, 166, 14, 20);
		addChild(groups[13], title13);
		gapHeight = 7;
		index = -1;
		
		while(++index < 7) {
			addCell(groups[13], index, 8, index, group13ButtonBase);
		}
		setFlag(groups[13],4,false);
		selectFirstFlagged(groups[13]);
		++pageIndex;
		groups[18] = newGroup();
		Vector background18;
		addButton(background18 = newVector(), paintBackground, 0, 0, 166, 14, 20);
		addChild(groups[18],background18);
		Vector itemInfo18;
		addButton(itemInfo18 = newVector(), paintItemInfo, 0, 0, 0, 0, 20);
		addChild(groups[18],itemInfo18);
		addChild(groups[18],leftArrowAlt);
		addChild(groups[18],rightArrow);
		addChild(groups[18],leftArrowAlt);
		addChild(groups[18],rightArrow);
		++pageIndex;
		groups[20] = newGroup();
		Vector menuList20;
		addButton(menuList20 = newVector(), paintMenuList, 0, 0, 0, 0, 20);
		addChild(groups[20], menuList20);
		addChild(groups[20], leftArrow);
		addChild(groups[20], rightArrow);
		groups[21] = newList(116, 14, true);
		Vector background21;
		addButton(background21 = newVector(), paintBackground, 0, 0, 0, 0, 20);
		addChild(groups[21],background21);
		addChild(groups[21], leftArrow);
		addChild(groups[21], rightArrow);
		// Three cells follow, so their state 0 labels start 3 entries after group21ButtonBase.
		gapHeight = 3;
		addCell(groups[21], 0, 8, 0, group21ButtonBase);
		addCell(groups[21], 1, 8, 1, group21ButtonBase);
		addCell(groups[21], 2, 8, 2, group21ButtonBase);
	}

	public static final void applyDefaults() {
		try {
			loadGroup(new int[]{113,114,115,116,117,118,119,136,137,138,139,140,141,142,143,154,155,157,158,156,159,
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
		Vector cell = newVector();
		Vector[] states = new Vector[2];

		// State 1 takes the label at textBase + textIndex; state 0 takes the label gapHeight
		// entries further on, so gapHeight must already hold this group's cell count. With 8
		// cells, state 0 of cell 3 uses textBase + 11.
		for(int state = 2; --state >= 0; states[state] = button) {
			Vector button = newVector();
			if(state == 1) {
				addButton(button, textBase + textIndex, 120, 0, 166, 14, 3);
			} else {
				// the second state uses the text placed gapHeight entries further on
				addButton(button, textBase + gapHeight + textIndex, 120, 0, 166, 14, 3);
			}
		}

		addChild(group, buildCell(cellIndex, cell, states));
	}

	/**
	 * This is a linear scan that returns true on the first equal entry and false for an empty
	 * table.
	 */
	public static final boolean hasCode(int code) {
		for(int index = 0; index < codeTable.length; ++index) {
			if(code == codeTable[index]) {
				return true;
			}
		}

		return false;
	}

	public static final void drawCell(Graphics graphics, int index, int x, int y, int width, int height, boolean selected, int textBase, boolean highlighted) {
		// Same as drawCellAt with sourceIndex equal to index.
		drawCellAt(graphics, index, x, y, width, height, selected, textBase, highlighted, index);
	}

	public static final void drawCellAt(Graphics graphics, int index, int x, int y, int width, int height, boolean selected, int textBase, boolean highlighted, int sourceIndex) {
		int padLeft = 0;
		int padTop = 0;
		int textId = textBase + index;
		font.setCode(loadString(textId));
		int textHeight = font.height;
		int lineOffset = 0;
		// The shared static blinkState flips on every draw of a selected cell while blinking is
		// enabled, and is left alone otherwise, so the toggle rate depends on how many selected
		// cells are drawn.
		blinkState = blinkEnabled && selected?!blinkState:blinkState;
		int extraOffset = 0;
		if(selected) {
			graphics.setColor(65280);
			// The frame extends 3 pixels past each side of the cell, with corner arcs of half the
			// height, so a 14-pixel row gets 7-pixel arcs.
			graphics.drawRoundRect(x - 3, y, width + 6, height, height >> 1, height >> 1);
		} 
		// Shift binds looser than minus, so this is (height - textHeight) / 2, which centres the
		// text vertically; for example, height 14 and textHeight 9 give 2.
		int textTop = height - textHeight >> 1;
		// For textBase 145 the cell draws its own label left-aligned at x and a second label
		// right-aligned at x + width. That second label is entry 7 past the base, or entry 6 for
		// rows 0 and 3.
		if(textBase != 145) {
			if(selected) {
				if(highlighted) {
					// 17 - 16 + 0 evaluates to 1, the value of Graphics.HCENTER, so labels are
					// centred on x 120; 4 and 8 below match LEFT and RIGHT.
					highlightFont.draw(graphics, loadString(textId), 120, y + textTop, 17 - 16 + 0);
				} else {
					font.draw(graphics, loadString(textId), 120, y + textTop, 17 - 16 + 0);
				}

			} else if(highlighted) {
				highlightFont.draw(graphics,loadString(textId), 120, y + textTop, 17 - 16 + 0);
			} else {
				font.draw(graphics, loadString(textId), 120, y + textTop, 17 - 16 + 0);
			}
		} else {
			int left = x;
			int suffixOffset = 7;
			if(index == 0 || index == 3) {
				suffixOffset = 6;
			}

			if(selected) {
				font.draw(graphics, loadString(textId), left, y + textTop, 4);
				font.draw(graphics, loadString(textBase + suffixOffset), x + width, y + textTop, 8);
			} else {
				font.draw(graphics, loadString(textId), left, y + textTop, 4);
				font.draw(graphics, loadString(textBase + suffixOffset), x + width, y + textTop, 8);
			}
		}
	}
}
