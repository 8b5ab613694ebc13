/*
 * Walks the whole menu system in one boot, in name order. Each test starts where the one before
 * left off, mostly at the main menu, screen 2. Navigation goes through pick, go and back, which
 * press keys and wait for the hub's screen index. Expected texts come from the tools/pack/text
 * files. Some tests stop the render loop with hold, or write GameClient statics directly, to reach
 * a state that is hard to produce with keys. The run ends with a real quit in i, the only one per
 * JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu jobs through App, GameCanvas and the hub as a user would, in one run (game.jad: seven
// languages, More Games, trial), plus the resource, record and wrapping rules they rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static GameCanvas canvas;

    /**
     * Finds which menuLists entry is on screen by reference. Returns -1 when no screen is set or
     * none matches.
     */
    private static int screen() {
        for (int n = 0; GameClient.currentScreen != null && n < GameClient.menuLists.length; n++) {
            if (GameClient.currentScreen == GameClient.menuLists[n]) return n;
        }
        return -1;
    }

    private static boolean shows(int n) throws InterruptedException {
        return EmulatorSupport.shows(n);
    }

    // Moves the list cursor down to the row and selects it once the cursor has settled.
    private static void pick(int row) throws InterruptedException {
        // 56 is the 8 key and moves the cursor down. The limit of 10 presses stops an endless loop
        // if the row is never reached.
        for (int i = 0; i < 10 && GameClient.currentId != row; i++) EmulatorSupport.press(56);
        assertEquals(row, GameClient.currentId);
        assertTrue(EmulatorSupport.waitFor(() -> GameClient.cursorSettled, 2000));
        EmulatorSupport.press(53);
    }

    private static void go(int row, int screen) throws InterruptedException {
        pick(row);
        assertTrue(shows(screen));
    }

    private static void back(int screen) throws InterruptedException {
        EmulatorSupport.press(-7);
        assertTrue(shows(screen));
    }

    // Holds the render loop while the test uses what it draws with.
    private static void hold(boolean on) throws InterruptedException {
        // While polling is false the loop waits. notifyAll wakes a thread waiting on
        // GameClient.thread so it sees the change at once. The 100 ms sleep gives it time to stop
        // before the test draws.
        GameClient.polling = !on;
        synchronized (GameClient.thread) {
            GameClient.thread.notifyAll();
        }
        Thread.sleep(100);
    }

    private static String text(String lang, int id) throws Exception {
        for (String line : Files.readAllLines(Paths.get("tools/pack/text/" + lang + ".txt"))) {
            // Each line is "id text" with \n written as two characters. These are turned back into
            // newlines to match what getString returns.
            if (line.startsWith(id + " ")) return line.substring(line.indexOf(' ') + 1).replace("\\n", "\n");
        }
        return null;
    }

    @BeforeClass
    public static void boot() throws Exception {
        canvas = (GameCanvas) EmulatorSupport.start();
    }

    @Test
    public void a_start() throws Exception {
        List<Integer> seen = new ArrayList<>();
        assertTrue(EmulatorSupport.waitFor(() -> {
            int s = screen();
            // Records a screen only when it differs from the last one recorded, so the check sees
            // the sequence 8, 7, 0 and not every poll.
            if (s != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) seen.add(s);
            return s == 0;
        }, 15000));
        assertEquals(Arrays.asList(8, 7, 0), seen);
        // -1 means no language has been chosen yet.
        assertEquals(-1, GameClient.selectedIndex);
        assertTrue(shows(0));
        // Language row 0 leads to screen 1. The cursor there starts on row 2, and picking it
        // passes through screen 9 on the way to the main menu.
        go(0, 1);
        assertEquals(0, GameClient.selectedIndex);
        assertEquals(2, GameClient.currentId);
        pick(2);
        assertTrue(EmulatorSupport.waitFor(() -> screen() == 9, 3000));
        assertTrue(shows(2));
        // 8 rows, More Games (Mg-*) and Buy (trial) among them; down wraps to the first
        for (int row = 0; row < 8; row++) {
            assertEquals(row, GameClient.currentId);
            EmulatorSupport.press(56);
        }
        assertEquals(0, GameClient.currentId);
    }

    @Test
    public void b_language() throws Exception {
        assertEquals(text("en", 136), GameClient.getString(136));
        // Options, then Language, then row 1. From here on every text must match fr.txt.
        go(4, 3);
        go(3, 0);
        go(1, 3);
        assertEquals(1, GameClient.selectedIndex);
        for (int id : new int[] {136, 140, 143, 170}) assertEquals(text("fr", id), GameClient.getString(id));
        // The language survives a save and load, even though selectedIndex was overwritten in
        // between.
        GameClient.saveRecords();
        GameClient.selectedIndex = 0;
        GameClient.loadRecords();
        assertEquals(1, GameClient.selectedIndex);
        back(2);
    }

    @Test
    public void c_options() throws Exception {
        go(4, 3);
        assertEquals(0, GameClient.currentId);
        GameClient.soundFlag = 0;
        GameClient.currentTrack = -1;
        // 54 (the 6 key) switches sound on or off. Switching it on sets currentTrack to 13.
        EmulatorSupport.press(54);
        assertEquals(1, GameClient.soundFlag);
        assertEquals(13, GameClient.currentTrack);
        EmulatorSupport.press(54);
        assertEquals(0, GameClient.soundFlag);
        EmulatorSupport.press(56);
        byte vibration = GameClient.vibrationFlag;
        EmulatorSupport.press(54);
        assertEquals(1 - vibration, GameClient.vibrationFlag);
        // 52 (the 4 key) switches vibration back, just as 54 switched it.
        EmulatorSupport.press(52);
        assertEquals(vibration, GameClient.vibrationFlag);
        GameClient.bestScores[2] = 700;
        GameClient.achievements[3] = 1;
        // Row 4 of options opens the reset screen, number 5. Going back the first time must leave
        // the staged 700 as it was.
        go(4, 5);
        back(3);
        assertEquals(700, GameClient.bestScores[2]);
        go(4, 5);
        // Confirming the reset clears bestScores and achievements, then returns to options.
        EmulatorSupport.press(53);
        assertTrue(shows(3));
        assertEquals(0, GameClient.bestScores[2]);
        assertEquals(0, GameClient.achievements[3]);
        GameClient.bestScores[2] = 9;
        // loadRecords replaces the staged 9 with 0, which shows the reset was written to the
        // record store.
        GameClient.loadRecords();
        assertEquals(0, GameClient.bestScores[2]);
        back(2);
    }

    @Test
    public void d_help() throws Exception {
        go(5, 10);
        go(0, 11);
        // the page is taller than the 275 px view: down scrolls 20 px at a time, up scrolls back
        assertTrue(GameClient.contentHeight > 275 + 40);
        for (int i = 0; i < 2; i++) EmulatorSupport.press(56);
        assertEquals(40, GameClient.scrollOffset);
        EmulatorSupport.press(50);
        assertEquals(20, GameClient.scrollOffset);
        back(10);
        go(5, 11);
        // Help row 5 shows a page whose text contains "1.0.0".
        assertTrue(String.join(" ", GameClient.currentList).contains("1.0.0"));
        back(10);
        back(2);
    }

    @Test
    public void e_achievements() throws Exception {
        go(1, 17);
        // Each key is followed by the cursor slot it must give. 54 and 52 move across a row of 4,
        // and 52 from slot 0 wraps to 3. 50 from slot 0 wraps to the last row, slot 8. 56 moves
        // down 4, and 56 from 8 wraps to 0. Together these imply a 4x3 grid of 12 slots.
        int[] keys = {54, 52, 52, 54, 50, 56, 56};
        int[] rows = {1, 0, 3, 0, 8, 0, 4};
        for (int i = 0; i < keys.length; i++) {
            EmulatorSupport.press(keys[i]);
            assertEquals(rows[i], GameClient.cursorSlot);
            // Slot n is labelled with text 215 + n in the current language, French.
            assertEquals(text("fr", 215 + rows[i]), GameClient.getString(215 + rows[i]));
        }
        back(2);
    }

    // The screen's rows 108-119, where the local leaderboard draws the score.
    private static int[] scoreBand() throws InterruptedException {
        // Draws the current screen into an image while the loop is held, so the loop cannot redraw
        // mid-copy.
        hold(true);
        Image image = Image.createImage(240, 320);
        GameClient.drawCurrent(image.getGraphics());
        int[] band = new int[240 * 12];
        // Copies 12 rows, 108 to 119, each 240 px wide.
        image.getRGB(band, 0, 240, 0, 108, 240, 12);
        hold(false);
        return band;
    }

    @Test
    public void f_localLeaderboard() throws Exception {
        // With online hiscores off, row 3 opens the local leaderboard, screen 14.
        GameClient.hiscoreEnabled = false;
        pick(3);
        // When nameConfirmed is set the name screen comes first. One letter from 50 and -6 get
        // past it.
        if (GameClient.nameConfirmed) {
            assertTrue(shows(15));
            EmulatorSupport.press(50);
            EmulatorSupport.press(-6);
        }
        assertTrue(shows(14));
        go(1, 18);
        // 53 steps shownMode through the six game types. Setting only the shown type's score must
        // change the drawn band, so each type draws its own best score. After six steps it wraps
        // back to 0.
        for (int type = 0; type < 6; type++) {
            assertEquals(type, GameClient.shownMode);
            Arrays.fill(GameClient.bestScores, 0);
            int[] zero = scoreBand();
            GameClient.bestScores[type] = 12345;
            assertFalse(Arrays.equals(zero, scoreBand()));
            EmulatorSupport.press(53);
        }
        assertEquals(0, GameClient.shownMode);
        Arrays.fill(GameClient.bestScores, 0);
        back(14);
        back(2);
    }

    @Test
    public void g1_resourcePageFollowsLanguage() throws Exception {
        hold(true);
        for (int lang = 0; lang < 7; lang++) {
            // Switches the language byte and reloads texts for each of the seven languages. The
            // common text 115 must stay the same in every language.
            GameClient.setFlagByte(0, lang);
            GameClient.applyDefaults();
            assertEquals(text(GameClient.languages[lang], 136), GameClient.getString(136));
            assertEquals(text(GameClient.languages[lang], 211), GameClient.getString(211));
            assertEquals(text("common", 115), GameClient.getString(115));
        }
        // Puts back the language that b chose, French.
        GameClient.setFlagByte(0, GameClient.selectedIndex);
        GameClient.applyDefaults();
        hold(false);
        assertEquals(text("fr", 136), GameClient.getString(136));
    }

    @Test
    public void g2_recordRoundTrip() throws Exception {
        GameClient.uid = "u42";
        GameClient.playerName = "NAME";
        // After a save and load the values must come back: bestScores[5] is 100*5 + 7 = 507, and
        // achievements[11] is 11 % 3 = 2.
        for (int i = 0; i < 6; i++) GameClient.bestScores[i] = 100 * i + 7;
        for (int i = 0; i < 12; i++) GameClient.achievements[i] = (byte) (i % 3);
        GameClient.selectedIndex = 3;
        GameClient.saveRecords();
        GameClient.uid = GameClient.playerName = null;
        Arrays.fill(GameClient.bestScores, 0);
        Arrays.fill(GameClient.achievements, (byte) 0);
        GameClient.selectedIndex = 1;
        GameClient.loadRecords();
        assertEquals("u42", GameClient.uid);
        assertEquals("NAME", GameClient.playerName);
        assertEquals(507, GameClient.bestScores[5]);
        assertEquals(2, GameClient.achievements[11]);
        assertEquals(3, GameClient.selectedIndex);
        GameClient.selectedIndex = 1;
        GameClient.uid = GameClient.playerName = null;
    }

    private static int width(String line) {
        int w = 0;
        for (char c : line.toCharArray()) w += GameClient.font.charWidth(c);
        return w;
    }

    @Test
    public void g3_wrapText() throws Exception {
        // The width of "ab cd " allows "ab cd" on one line, with the trailing space dropped. "ef"
        // then starts a new line, and \n forces "gh" onto its own line.
        Vector lines = GameClient.wrapText(GameClient.font, "ab cd ef\ngh", width("ab cd "));
        assertEquals(Arrays.asList("ab cd", "ef", "gh"), lines);
        lines = GameClient.wrapText(GameClient.font, text("en", 198), 220);
        for (Object line : lines) assertTrue(width(line.toString()) <= 220);
        // Joining the lines with single spaces must give back text 198, so breaks replace single
        // spaces and no words are lost.
        assertEquals(text("en", 198), String.join(" ", lines));
    }

    @Test
    public void h_buy() throws Exception {
        // Row 6 opens the buy page, screen 20, and Back returns to the main menu.
        go(6, 20);
        back(2);
        go(6, 20);
        // Without the MIDlet, platformRequest throws and the quit path runs but cannot close the
        // MIDlet, so the class goes on (only one real quit per JVM: the last test).
        App app = GameClient.app;
        GameClient.app = null;
        EmulatorSupport.press(53);
        assertTrue(EmulatorSupport.waitFor(() -> GameClient.stopped, 5000));
        // pendingUrl is set to the JAD's trial page property even though the quit could not
        // complete.
        assertEquals(app.getAppProperty("NAMCO-TRIAL-HTML"), GameClient.pendingUrl);
        Thread.sleep(200);
        GameClient.app = app;
        // Clears stopped and workerState, then starts a new thread on the canvas so the game's
        // loop runs again for the rest of the class.
        GameClient.stopped = false;
        GameClient.workerState = -1;
        new Thread(canvas).start();
        back(2);
    }

    @Test
    public void i_quit() throws Exception {
        // Row 7 opens the quit screen, number 6. Its row 0 returns to the main menu.
        go(7, 6);
        go(0, 2);
        go(7, 6);
        GameClient.bestScores[4] = 4321;
        // Row 1 quits for real. The 4321 set just before must be in the record store afterwards,
        // so quitting saves records.
        pick(1);
        assertTrue(EmulatorSupport.waitFor(() -> GameClient.stopped, 5000));
        GameClient.bestScores[4] = 0;
        GameClient.loadRecords();
        assertEquals(4321, GameClient.bestScores[4]);
    }
}
