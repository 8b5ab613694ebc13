/*
 * Plays one round after another through the real key path, with the methods running in name order
 * and sharing one booted game. a starts a round. b pauses and resumes it. c forces that round to
 * end. d starts a second round and ends it with a catch. e starts a third round and runs out the
 * trial time. f is a standalone drawing check. To force outcomes the tests do not play the game
 * out: they read and write GameBoard's private fields on GameClient.board by reflection, then wait
 * for the hub to react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The gameplay jobs, played through App, GameCanvas and the hub as a user would: a round, the
// pause menu, the end of a round, and the trial limit (game.jad: TRIAL_TIME_LIMIT).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBoardTest {


    /**
     * Reads a private field of the live board, not a copy. The arrays returned here are the ones
     * the game updates, so a test can watch them change or write into them.
     */
    private static Object get(String name) {
        try {
            Field f = GameBoard.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameClient.board);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes an int field on the live board. The game's loop sees the new value on its next step.
     */
    private static void set(String name, int value) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(GameClient.board, value);
    }

    // Main menu -> Play -> game type 0 -> the round
    private static void startRound() throws InterruptedException {
        // The first 53 picks Play from the main menu, which opens screen 4. The second picks game
        // type 0, and gameState 3 means the round is running.
        EmulatorSupport.press(53);
        assertTrue(EmulatorSupport.shows(4));
        EmulatorSupport.press(53);
        assertTrue(EmulatorSupport.waitFor(() -> GameClient.gameState == 3, 10000));
    }

    // End-of-round screen -> game types -> main menu
    private static void backToMainMenu() throws InterruptedException {
        // -7 is the key these tests use as Back. It goes from the end-of-round screen to the game
        // types (screen 4), then to the main menu.
        EmulatorSupport.press(-7);
        assertTrue(EmulatorSupport.shows(4));
        EmulatorSupport.press(-7);
        assertTrue(EmulatorSupport.shows(2));
    }

    @BeforeClass
    public static void toMainMenu() throws Exception {
        EmulatorSupport.toMainMenu();
    }

    @Test
    public void a_playEatsDotsAndStaysOffWalls() throws Exception {
        startRound();
        // actor[i] holds pixel x and y of actor i. Actor 0 is the one the keys move.
        int[][] actor = (int[][]) get("actor");
        byte[][] half = (byte[][]) get("half");
        // 52 is the 4 key, which starts the player moving.
        EmulatorSupport.press(52);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            // Shifting right by 3 divides by 8 to turn pixels into tiles. Columns 0-14 are in
            // half[0], rows of 15 cells. Columns from 15 on are in half[1], rows of 14 cells. For
            // example, x 130 and y 40 give column 16 and row 5, which is half[1][5*14+1], cell 71.
            int c = actor[0][0] >> 3, r = actor[0][1] >> 3;
            // Checks for cell value 1 every 5 ms for 1.5 s. The assertion fails as soon as the
            // player's tile holds 1.
            assertNotEquals(1, c < 15 ? half[0][r * 15 + c] : half[1][r * 14 + c - 15]);
            Thread.sleep(5);
        }
        // A positive score means at least one dot has been eaten.
        assertTrue(EmulatorSupport.waitFor(() -> (Integer) get("score") > 0, 5000));
        // timeMs counts down, so a value under 300000 ms shows the clock is running.
        assertTrue((Integer) get("timeMs") < 5 * 60000);
    }

    @Test
    public void b_pauseFreezesAndResumes() throws Exception {
        // Hiding the app (hideNotify, pauseApp) pauses as the right soft key does
        GameClient.endGame();
        // endGame here pauses the round, and screen 13 is the pause menu. A board image must be
        // present for it to show.
        assertTrue(EmulatorSupport.shows(13));
        assertNotNull(GameClient.board.image);
        int time = (Integer) get("timeMs");
        Thread.sleep(300);
        // After 300 ms the clock has not moved, which proves the pause has frozen it.
        assertEquals(time, get("timeMs"));
        EmulatorSupport.press(53);
        assertTrue(EmulatorSupport.waitFor(() -> GameClient.gameState == 3, 5000));
        // Selecting resume brings back gameState 3, and the clock then falls below the frozen
        // value.
        assertTrue(EmulatorSupport.waitFor(() -> (Integer) get("timeMs") < time, 5000));
    }

    @Test
    public void c_timeUpKeepsTheBestScoreAndShowsAchievements() throws Exception {
        set("score", 4321);
        set("timeMs", 1);
        assertTrue(EmulatorSupport.shows(17));
        // Index 0 of bestScores is game type 0, the type that startRound picks.
        assertEquals(4321, GameClient.bestScores[0]);
        assertEquals(1, GameClient.achievements[0]);
        assertEquals(1, GameClient.achievements[6]);
        backToMainMenu();
    }

    @Test
    public void d_aCatchWithLessTimeLeftEndsTheRound() throws Exception {
        startRound();
        // Waits for the board's state field to become 1 before setting up the catch.
        assertTrue(EmulatorSupport.waitFor(() -> (Integer) get("state") == 1, 5000));
        set("score", 5432);
        set("catches", 4);
        set("timeMs", 1000);
        int[][] actor = (int[][]) get("actor");
        // Putting actor 1 on actor 0's pixel position causes a catch on the next step. With 1000
        // ms left and catches at 4, that catch ends the round.
        actor[1][0] = actor[0][0];
        actor[1][1] = actor[0][1];
        assertTrue(EmulatorSupport.shows(17));
        assertEquals(5432, GameClient.bestScores[0]);
        backToMainMenu();
    }

    @Test
    public void e_trialTimeOpensTheBuyPage() throws Exception {
        startRound();
        Field f = GameBoard.class.getDeclaredField("trialMs");
        f.setAccessible(true);
        // trialMs is static, so the field is set with a null target. Setting it one below
        // timeLimit makes the next tick pass the limit.
        f.setInt(null, GameClient.timeLimit - 1);
        // Screen 20 is the buy page that opens when the trial limit is reached.
        assertTrue(EmulatorSupport.shows(20));
        // Texts 238 and 239 around the separator, and Back will open the buy URL too
        assertTrue(GameClient.lists[10].contains("#separator#"));
        // resumeFlag is set when the trial page opens, as this test checks.
        assertTrue(GameClient.resumeFlag);
    }

    @Test
    public void f_popInLeavesTheClipAsItWas() {
        // The player's pop-in shows a band of the sprite; later sprites and digits draw in full
        Graphics g = Image.createImage(240, 320).getGraphics();
        Sprite sprite = new Sprite(Image.createImage(8, 8));
        for (int mode = 0; mode < 2; mode++) {
            // Both modes are drawn with the same Graphics. The clip must be back to the full
            // 240x320 screen after each call, or later drawing would be cut off.
            new Decor().drawClipped(g, 10, 10, 3, sprite, mode);
            assertEquals(240, g.getClipWidth());
            assertEquals(320, g.getClipHeight());
        }
    }
}
