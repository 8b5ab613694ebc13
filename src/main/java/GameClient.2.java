import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Shared game state: the off-screen buffer, display, sound players and the persisted scores and
 * flags are static, so every instance and caller sees the same values.
 */
public final class GameClient {

    public byte[][] tileRows = new byte[15][29];
    public static Image buffer;
    public static Graphics bufferGraphics;
    public int rowOffsetA = 0;
    public int rowOffsetB = 0;
    public int cursorY = 0;
    public int viewHeight = 0;
    public int colCount = 0;
    public int fieldX = 0;
    public int count = 0;
    public int maxScroll = 0;
    public int fieldY = 0;
    public int angle = 100;
    public boolean scrolling = false;
    public int lastScroll = 0;
    public int bonusCount = 0;
    public int offset = 0;
    public int clickCount = 0;
    public int lastIndex = 0;
    public int focusIndex = 0;
    public int frameCount = 0;
    public int minFrames = 1;
    public int accelCount = 0;
    public boolean wrapping = false;
    public boolean leftEdgeActive = false;
    public boolean autoLoop = false;
    public int minOffset = 0;
    public int baseY = 464;
    public int[][] palette = new int[2][360];
    public int clipOffset = 0;
    public static App app;
    public static Display display;
    public static String storeName;
    public static byte soundFlag;
    public static byte difficulty;
    public static byte codec;
    public static byte levelIndex;
    public static int[] scores;
    public static byte[] flags;
    public static byte[] extraFlags;
    public static Date date;
    public static int mapWidth;
    public static boolean gameOver;
    public static int selectedIndex;
    public static boolean midiEnabled;
    public static boolean sfxEnabled;
    public static int volume;
    private static Player player;
    private static VolumeControl volumeControl;
    public static int currentTrack;
    private static Player[] players;
    private static InputStream[] streams;
    public static boolean initialized2;
    public static String loggedInName = null;
    public static String lastName = null;
    public static String displayName = null;
    public static final int[] speedIcons;
    public static boolean destroyed;
    public static int gameState;
    public static Backdrop backdrop;

    // Redraws the tile background (and, while scrolling, the colour bands) into the
    // off-screen buffer, then blits the buffer vertically centred with black bars.
    public final void drawBackground(Graphics g, byte[] leftTiles, byte[] rightTiles, byte[] overlayTiles, boolean isHorizontal, int size, int totalSize, boolean update, Sprite tileSprite) {
        // Black bar above and below the buffer. For example, viewHeight 400 and totalSize 320 give
        // 40 pixels each.
        int barHeight = (this.viewHeight - totalSize) / 2;
        // From here on size is twice the value passed in.
        size *= 2;
        if (update) {
            int y1;
            int x1;
            if (this.scrolling) {
                // Centres a band of width size in the 240-pixel buffer. For example, size 200
                // gives clipOffset 20.
                this.clipOffset = (240 - size) >> 1;
                int x;
                if (this.bonusCount < 0) {
                    // Palette index starts 120 steps behind angle and wraps into 0..359. For
                    // example, angle 100 starts at 340.
                    x = this.angle - 120 < 0 ? 360 + this.angle - 120 : this.angle - 120;
                    // Draws one-pixel columns from max(offset, 0) up to min(offset + 120,
                    // clickCount), so at most 120 lines are drawn per frame.
                    x1 = this.offset < 0 ? 0 : this.offset;
                    y1 = this.offset + 120 < this.clickCount ? this.offset + 120 : this.clickCount;

                    int frame;
                    for (frame = x1; frame < y1; ++frame) {
                        bufferGraphics.setColor(this.palette[1][x]);
                        bufferGraphics.drawLine(frame + this.clipOffset, 0, frame + this.clipOffset, 320);
                        // After 359 the index continues at 2, so it stays inside the 360-entry
                        // palette row.
                        x = x + 1 > 359 ? 361 - x : x + 1;
                    }
                } else {
                    x = this.angle - 120 < 0 ? 360 + this.angle - 120 : this.angle - 120;
                    // Mirror of the branch above. It walks down from min(clickCount, size) to
                    // max(clickCount - 120, offset).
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
                    // Number of 8-pixel overlay tiles laid over the right half. For example,
                    // clickCount 160 gives 20 - 15 = 5.
                    x1 = ((this.clickCount < size ? this.clickCount : size) / 8) - 15;
                    y1 = x1 < 0 ? 0 : x1;
                    this.rowOffsetA = 0;
                    this.rowOffsetB = 0;

                    for (level = 0; level < 15; ++level) {
                        System.arraycopy(leftTiles, this.rowOffsetA, this.tileRows[level], 0, 15);
                        System.arraycopy(rightTiles, this.rowOffsetB, this.tileRows[level], 15, 14);
                        System.arraycopy(overlayTiles, this.rowOffsetB, this.tileRows[level], 15, y1);
                        // Sources are packed row by row, 15 left and 14 right bytes per row. Over
                        // 15 rows, leftTiles needs 225 bytes and rightTiles 210.
                        this.rowOffsetA += 15;
                        this.rowOffsetB += 14;
                    }
                } else {
                    // Ends as min(max(offset, 0) / 8, 14). For example, offset 40 gives 5, so
                    // overlay covers left columns 5..13. Offset 200 gives 14, so no overlay is
                    // drawn.
                    int colOffset = this.offset > 0 ? this.offset : 0;
                    colOffset = 14 - (colOffset / 8);
                    colOffset = colOffset < 0 ? 0 : colOffset;
                    colOffset = 14 - colOffset;
                    this.rowOffsetA = 0;
                    this.rowOffsetB = 0;

                    for (level = 0; level < 15; ++level) {
                        System.arraycopy(leftTiles, this.rowOffsetA, this.tileRows[level], 0, 15);
                        System.arraycopy(overlayTiles, this.rowOffsetA + colOffset, this.tileRows[level], colOffset, 14 - colOffset);
                        System.arraycopy(rightTiles, this.rowOffsetB, this.tileRows[level], 15, 14);
                        this.rowOffsetA += 15;
                        this.rowOffsetB += 14;
                    }
                }
            } else {
                this.rowOffsetA = 0;
                this.rowOffsetB = 0;

                for (level = 0; level < 15; ++level) {
                    System.arraycopy(leftTiles, this.rowOffsetA, this.tileRows[level], 0, 15);
                    System.arraycopy(rightTiles, this.rowOffsetB, this.tileRows[level], 15, 14);
                    this.rowOffsetA += 15;
                    this.rowOffsetB += 14;
                }
            }

            // Horizontal start in pixels, wrapped by size when negative so the map repeats.
            int xOffset = this.fieldY - (this.cursorY >> 1);
            xOffset = xOffset < 0 ? xOffset + size : xOffset;
            byte startCol = (byte) (xOffset / 8);
            // For example, xOffset 20 gives startCol 2 and shift -212, so column 0 is painted at x
            // 212.
            int shift = startCol == 0 ? 0 : xOffset % 8 - (28 - startCol + 1) * 8;
            int x = 0 - shift;
            int y = 0;
            byte tY = 0;
            byte col = 0;

            while (tY < 15) {
                for (level = 0; level < 29; ++level) {
                    tileSprite.setFrame(this.tileRows[tY][col]);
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

            // Once minFrames is reached the band moves by bonusCount per call. Scrolling ends only
            // on the call where offset equals lastScroll.
            if (this.frameCount >= this.minFrames) {
                this.scrolling = true;
                if (this.offset != this.lastScroll) {
                    if (this.bonusCount < 0) {
                        this.offset += this.bonusCount;
                        // For the first 10 steps only one edge moves, so the band widens. After
                        // that both edges move and it slides.
                        if (this.accelCount < 10) {
                            ++this.accelCount;
                        } else {
                            this.clickCount += this.bonusCount;
                        }

                        // While wrapping, minOffset and baseY record the furthest extent the band
                        // has reached.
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
                    // Ending a scroll restores offset and clickCount from lastIndex and focusIndex
                    // and rearms the frame and acceleration counters.
                    this.scrolling = false;
                    this.offset = this.lastIndex;
                    this.clickCount = this.focusIndex;
                    this.frameCount = 0;
                    this.accelCount = 0;
                    this.wrapping = this.leftEdgeActive || this.autoLoop;
                }
            }
        }

        // Bars and the blit run even when update is false, so the last buffer contents are shown
        // again.
        g.setColor(0);
        g.fillRect(0, 0, this.cursorY, barHeight);
        g.fillRect(0, this.viewHeight - barHeight, this.cursorY, barHeight);
        // Blacks the outer 4 pixels on each side of the 240-pixel buffer before it is shown.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 4, 320);
        bufferGraphics.fillRect(236, 0, 4, 320);
        g.drawImage(buffer, 0, barHeight, 0);
    }

    /**
     * Accepts 0..359 only. Otherwise angle is kept and false is returned.
     */
    public final boolean setAngle(int newAngle) {
        boolean result = false;
        if (newAngle > -1 && newAngle < 360) {
            this.angle = newAngle;
            result = true;
        }

        return result;
    }

    /**
     * buffer and bufferGraphics are static, so after this no instance can draw until they are set
     * again.
     */
    public final void release() {
        this.tileRows = null;
        buffer = null;
        bufferGraphics = null;
        this.palette = null;
    }

    public static final void endGame() {
        if (gameState == 3 && backdrop != null) {
            backdrop.pendingStop = true;
            backdrop.finishing = true;
        }

        stopAllSound();
    }

    /**
     * Records are saved before the player stops. destroyed is set before notifyDestroyed so later
     * playTrack calls do nothing.
     */
    public static final void exitApp() {
        saveRecords();
        stopPlayer();
        destroyed = true;
        if (app != null) {
            app.notifyDestroyed();
        }

    }

    /**
     * Needs at least 6 scores and 12 entries in flags and extraFlags. The cleared values are
     * written to the store at once.
     */
    public static final void resetScores() {
        scores[0] = 0;
        scores[1] = 0;
        scores[2] = 0;
        scores[3] = 0;
        scores[4] = 0;
        scores[5] = 0;

        for(int i = 0; i < 12; ++i) {
            flags[i] = 0;
            extraFlags[i] = 0;
        }

        saveRecords();
    }

    /**
     * Field order here must match loadRecords exactly. Any failure is printed and the store keeps
     * its previous record.
     */
    public static final void saveRecords() {
        DataOutputStream dos = null;
        RecordStore rs = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            rs = RecordStore.openRecordStore(storeName, true);
            dos.writeUTF(loggedInName != null ? loggedInName : "");
            dos.writeUTF(lastName != null ? lastName : "");
            dos.writeUTF(displayName != null ? displayName : "");
            dos.writeInt(scores[0]);
            dos.writeInt(scores[1]);
            dos.writeInt(scores[2]);
            dos.writeInt(scores[3]);
            dos.writeInt(scores[4]);
            dos.writeInt(scores[5]);
            // Writes all of flags. loadRecords reads back as many bytes as flags holds, so its
            // length must not change between save and load. extraFlags is not stored.
            dos.write(flags);
            dos.writeBoolean(gameOver);
            // loadRecords reads this byte into soundFlag, so after a reload soundFlag is 0.
            dos.writeByte(0);
            dos.writeByte(difficulty);
            dos.writeByte(codec);
            dos.writeByte(levelIndex);
            dos.writeInt(selectedIndex);
            byte[] record = baos.toByteArray();
            // In a new store the first added record gets ID 1, which later saves overwrite.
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

    /**
     * Opening with create true makes a missing store empty, so getRecord(1) throws. The exception
     * is printed and fields keep their values. Fields read before a failure keep the new values.
     */
    public static final void loadRecords() throws Exception {
        DataInputStream ds = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(storeName, true);
            rs.getNumRecords();
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            ds = new DataInputStream(bais);
            loggedInName = ds.readUTF();
            lastName = ds.readUTF();
            displayName = ds.readUTF();
            scores[0] = ds.readInt();
            scores[1] = ds.readInt();
            scores[2] = ds.readInt();
            scores[3] = ds.readInt();
            scores[4] = ds.readInt();
            scores[5] = ds.readInt();
            ds.read(flags);
            gameOver = ds.readBoolean();
            soundFlag = ds.readByte();
            difficulty = ds.readByte();
            codec = ds.readByte();
            levelIndex = ds.readByte();
            selectedIndex = ds.readInt();
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared so the finally block does not close the store a second time.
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
        // difficulty indexes speedIcons, so it must be a valid index.
        if (speedIcons[difficulty] != 134) {
            display.vibrate(ms);
        }

    }

    /**
     * Runs only once, while players is null. Builds one in-memory stream per track for ids
     * 435..466.
     */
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

            // i runs 0..31, and setFlagBits is called after each stream is built.
            for(i = -1; ++i < trackCount; setFlagBits(435 + i, 1)) {
                streams[i] = new ByteArrayInputStream(trackBytes(435 + i));
            }

            System.currentTimeMillis();
        }

    }

    public static final void stopAllSound() {
        stopPlayer();
    }

    public static final void playTrack(int val) {
        if (!destroyed) {
            // Ids 32 and above stop playback. A negative id fails on the array lookup and ends in
            // stopPlayer.
            if (val >= 32) {
                stopPlayer();
            } else {
                try {
                    // Asking for track 0 while it is current does nothing, so looping music is not
                    // restarted.
                    if (currentTrack != 0 || val != 0) {
                        // These tracks are music and loop; all others are sound effects.
                        boolean isOST = val == 0 || val == 21 || val == 23 || val == 28;
                        if (isOST && midiEnabled || !isOST && sfxEnabled) {
                            // currentTrack is set and the old player closed before the volume
                            // check, so volume 0 silences playback but still records the track.
                            currentTrack = val;
                            if (player != null) {
                                player.close();
                                Thread.yield();
                                player = null;
                                Thread.yield();
                            }

                            if (volume == 0) {
                                return;
                            }

                            player = players[val];
                            // Rewinds the shared byte stream so the track plays from its start
                            // each time.
                            streams[val].reset();
                            Thread.yield();
                            player = Manager.createPlayer(streams[val], "audio/midi");
                            player.realize();
                            volumeControl = (VolumeControl)player.getControl("VolumeControl");
                            Thread.yield();
                            player.addPlayerListener(app);
                            // Volume 1 gives level 99.
                            volumeControl.setLevel(volume * 99 / 1);
                            player.prefetch();
                            if (isOST) {
                                // Music tracks loop until stopped or replaced.
                                player.setLoopCount(-1);
                            }

                            player.start();
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building or starting the player leaves no player and
                    // currentTrack -1.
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

    /**
     * Always clears player and sets currentTrack to -1, even if close fails, so any later track is
     * accepted.
     */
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
        if (!initialized2) {
            initialized2 = true;
        }

    }

    /**
     * Plays track 14 or 13 only when soundFlag is nonzero.
     */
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
        int w = 0;
        Vector re = new Vector();
        int currentP = 0;

        char c;
        // Also stops early once splitP reaches the end, meaning the last character was a break
        // point.
        while(splitP != len && currentP < len) {
            c = text.charAt(currentP);
            if (c != '\r') {
                if (w + bf.charWidth(c) <= maxWidth) {
                    if (c == ' ' || c == ',' || c == '.') {
                        splitP = currentP + 1;
                    }

                    w += bf.charWidth(c);
                    // Adding maxWidth makes the next visible character overflow, forcing a break
                    // right after the newline.
                    if (c == '\n') {
                        w += maxWidth;
                        splitP = currentP + 1;
                    }

                    ++currentP;
                } else if (startP != splitP) {
                    re.addElement(text.substring(startP, splitP).replace('\n', ' ').trim());
                    startP = splitP;
                    currentP = splitP;
                    w = 0;
                } else {
                    re.addElement(text.substring(startP, currentP).replace('\n', ' ').trim());
                    startP = currentP;
                    splitP = currentP;
                    w = 0;
                }
            } else {
                ++currentP;
            }
        }

        // Whatever remains after the loop becomes the last line. Empty text yields one empty
        // string.
        if (currentP > splitP) {
            splitP = currentP;
        }

        if (startP != splitP) {
            re.addElement(text.substring(startP, splitP).replace('\n', ' ').trim());
        } else {
            re.addElement(text.substring(startP, currentP).replace('\n', ' ').trim());
        }

        return re;
    }

    /**
     * Draws nDigits digits from least significant, moving left for ori 0 and 2 or up for 1 and 3.
     * Missing high digits show as 0. For example, 42 with 3 digits draws 2, 4, 0.
     */
    public static final void drawDigits(Graphics g, int x, int y, int number, int nDigits, Sprite spr, int ori, boolean colon) {
        int index;
        int putNumber;
        int xDel;
        int i;
        if (ori == 0) {
            xDel = spr.getWidth() + 1;
            index = 0;
            putNumber = 0;

            for(i = 0; i < nDigits; ++i) {
                putNumber = number % 10;
                number /= 10;
                spr.setPosition(x, y);
                x -= xDel;
                spr.setFrame(putNumber);
                spr.paint(g);
            }

            // Leaves one empty digit step before the trailing frames.
            x -= xDel;
            if (colon) {
                spr.setPosition(x, y);
                x -= xDel;
                spr.setFrame(13);
                spr.paint(g);
                spr.setPosition(x, y);
                spr.setFrame(12);
                spr.paint(g);
            } else {
                spr.setPosition(x, y);
                x -= xDel;
                spr.setFrame(11);
                spr.paint(g);
                spr.setPosition(x, y);
                x -= xDel;
                spr.setFrame(10);
                spr.paint(g);
                spr.setPosition(x, y);
                spr.setFrame(1);
                spr.paint(g);
            }
        } else {
            index = 0;
            putNumber = 0;
            if (ori == 1) {
                xDel = spr.getHeight() + 1;

                for(i = 0; i < nDigits; ++i) {
                    putNumber = number % 10;
                    number /= 10;
                    spr.setPosition(x, y);
                    y -= xDel;
                    spr.setFrame(putNumber);
                    spr.paint(g);
                }

                // Vertical layout uses a fixed 9-pixel gap here instead of a digit step.
                y -= 9;
                if (colon) {
                    spr.setPosition(x, y);
                    y -= xDel;
                    spr.setFrame(13);
                    spr.paint(g);
                    spr.setPosition(x, y);
                    spr.setFrame(12);
                    spr.paint(g);
                } else {
                    spr.setPosition(x, y);
                    y -= xDel;
                    spr.setFrame(11);
                    spr.paint(g);
                    spr.setPosition(x, y);
                    y -= xDel;
                    spr.setFrame(10);
                    spr.paint(g);
                    spr.setPosition(x, y);
                    spr.setFrame(1);
                    spr.paint(g);
                }
            } else if (ori == 2) {
                xDel = spr.getWidth() + 1;
                index = 0;

                for(putNumber = 0; putNumber < nDigits; ++putNumber) {
                    index = number % 10;
                    number /= 10;
                    spr.setPosition(x, y);
                    x -= xDel;
                    spr.setFrame(index);
                    spr.paint(g);
                }
            } else if (ori == 3) {
                xDel = spr.getHeight() + 1;
                index = 0;

                for(putNumber = 0; putNumber < nDigits; ++putNumber) {
                    index = number % 10;
                    number /= 10;
                    spr.setPosition(x, y);
                    y -= xDel;
                    spr.setFrame(index);
                    spr.paint(g);
                }
            }
        }

    }

    /**
     * Draws 3 digits, or 4 above 999, so digits beyond the fourth are dropped. Only orientations 0
     * and 1 draw anything.
     */
    public static final void drawScaledNumber(Graphics g, int x, int y, int scale, int number, Sprite font, int orientation) {
        int digitsCount = number > 999 ? 4 : 3;
        int xOrigin;
        int width;
        int height;
        if (orientation == 0) {
            height = font.getHeight();
            width = font.getWidth();
            // Clip is a band height * scale / 6 tall, centred on the glyph. For example, height 12
            // and scale 3 give a 6-pixel band starting 3 pixels down. Scale 6 shows the full
            // height.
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

            // Resets to the full 240x320 screen, dropping any clip the caller had set.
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

}
