/*
 * Runs the More Games browser, MoreGamesCanvas driven by Controller, against a StubServer on the
 * port the JAD names. Screens are told apart by screenId and the text by titleLines. Tests run in
 * name order and each picks up where the last left the browser or menu. A text box is answered by
 * calling commandAction directly. Test e stops the server to force the network error, so the tests
 * after it use only built-in or already downloaded entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The More Games jobs from the main menu, through GameCanvas and Controller as the hub drives
// them, against the stand-in server (game.jad: localhost:8650), plus the catalogue merge and
// the Back paths of the state machine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

    private static GameCanvas canvas;
    private static Process server;

    private static MoreGamesCanvas mg() {
        // screen is null whenever More Games is closed, which is how mainMenu checks that it has
        // been left.
        return GameClient.controller.screen;
    }

    private static boolean shows(int state) throws InterruptedException {
        return EmulatorSupport.waitFor(() -> mg() != null && mg().screenId == state, 10000);
    }

    private static boolean mainMenu() throws InterruptedException {
        return EmulatorSupport.shows(2) && mg() == null;
    }

    private static Object get(String name) throws Exception {
        Field f = MoreGamesCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mg());
    }

    private static String shown() throws Exception {
        // Joins the wrapped title lines with spaces, so a check can match text across line breaks.
        return String.join(" ", (String[]) get("titleLines"));
    }

    private static void sendNumber(String number) throws Exception {
        // Waits for the number TextBox to be on the display, then answers it by calling the
        // command handler directly with the OK command.
        assertTrue(EmulatorSupport.waitFor(() -> EmulatorSupport.current() instanceof TextBox, 5000));
        mg().inputBox.setString(number);
        GameClient.controller.commandAction((Command) get("okCommand"), mg().inputBox);
    }

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // the port game.jad's Mg-Server names
        server = EmulatorSupport.startServer(8650);
        canvas = EmulatorSupport.toMainMenu();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.destroy();
    }

    @Test
    public void a_openShowsTheCatalogueAndBackLeaves() throws Exception {
        // Two -2 presses reach main menu row 2, More Games. It opens on screen 2 with gameState 6,
        // showing the Action category.
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        assertTrue(shows(2));
        assertEquals(6, GameClient.gameState);
        assertEquals("Action", shown());
        EmulatorSupport.press(-7);
        assertTrue(mainMenu());
    }

    @Test
    public void b_browseCategoriesGamesAndDetails() throws Exception {
        // The main menu cursor is still on row 2 from test a, so 53 alone reopens More Games.
        EmulatorSupport.press(53);
        assertTrue(shows(2));
        // -4 moves forward to Puzzle and -3 moves back to Action. -2 then moves the focus onto the
        // first game, whose details are screen 3.
        EmulatorSupport.press(-4);
        assertEquals("Puzzle", shown());
        EmulatorSupport.press(-3);
        assertEquals("Action", shown());
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        assertTrue(shows(3));
        assertTrue(shown().startsWith("Block Drop Stack"));
        assertTrue(get("detailImage") != null);
        // -3 on the details screen shows the previous game. Back returns to screen 2 with the
        // focus reset to 0.
        EmulatorSupport.press(-3);
        assertTrue(shown().startsWith("Maze Chase"));
        EmulatorSupport.press(-7);
        assertTrue(shows(2));
        assertEquals(0, get("focusIndex"));
    }

    @Test
    public void c_openAGamesPage() throws Exception {
        EmulatorSupport.press(53);
        assertTrue(shows(3));
        EmulatorSupport.press(53);
        assertTrue(shows(4));
        // The sleep gives the page request time to run before the check that the screen stayed at
        // 4.
        EmulatorSupport.press(53);
        Thread.sleep(300);
        // the emulator only logs platformRequest; no Throwable means no state 5
        assertEquals(4, mg().screenId);
        assertEquals("http://localhost:8650/games/g1", get("currentUrl"));
        EmulatorSupport.press(-7);
        assertTrue(shows(3));
    }

    @Test
    public void d_sendTheLinkBySms() throws Exception {
        // 48 is the 0 key and opens the share screen, number 13. Spaces are removed because the
        // link may be wrapped.
        EmulatorSupport.press(48);
        assertTrue(shows(13));
        assertTrue(shown().replace(" ", "").contains("http://localhost:8650/games/g1"));
        EmulatorSupport.press(53);
        assertTrue(shows(10));
        // An empty number is refused and the input screen, number 10, stays.
        sendNumber("");
        assertEquals(10, mg().screenId);
        sendNumber("5551234");
        // A valid number goes through screen 11 to result screen 12. SmsSender records the number
        // and message text.
        assertTrue(shows(11));
        assertTrue(shows(12));
        assertEquals("Message sent.", shown());
        assertEquals("5551234", SmsSender.lastNumber);
        assertEquals("Try this game: http://localhost:8650/games/g1", SmsSender.lastText);
        EmulatorSupport.press(-7);
        assertTrue(shows(3));
        EmulatorSupport.press(48);
        EmulatorSupport.press(53);
        // With the number "12" the result is the failure message.
        sendNumber("12");
        assertTrue(shows(12));
        assertEquals("The message could not be sent.", shown());
        EmulatorSupport.press(-7);
        EmulatorSupport.press(48);
        EmulatorSupport.press(53);
        assertTrue(shows(10));
        // Cancelling the input returns to the details screen, and the game canvas is on the
        // display again.
        GameClient.controller.commandAction((Command) get("backCommand"), mg().inputBox);
        assertTrue(shows(3));
        assertTrue(EmulatorSupport.waitFor(() -> EmulatorSupport.current() == canvas, 2000));
    }

    @Test
    public void e_getMoreGamesAndTheNetworkError() throws Exception {
        EmulatorSupport.press(-7);
        assertTrue(shows(2));
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        // Three -2 presses on screen 2 reach the item that opens screen 9. The first visit is left
        // with Back, the second continues.
        assertTrue(shows(9));
        EmulatorSupport.press(-7);
        assertTrue(shows(2));
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        assertTrue(shows(9));
        EmulatorSupport.press(53);
        // 53 on screen 9 downloads the catalogue. getQuietly tolerates reads that fail while the
        // download runs. A first group of length 6 is the group name plus five game ids.
        assertTrue(EmulatorSupport.waitFor(() -> ((String[][]) getQuietly("groups"))[0].length == 6, 10000));
        assertTrue(shows(2));
        // a remote game: details (job 1) and picture (job 2) come from the server
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        assertTrue(shows(3));
        assertTrue(shown().startsWith("Star Race Race the other ships"));
        // The details text is there at once, but the picture is fetched separately, so the test
        // waits for detailImage.
        assertTrue(EmulatorSupport.waitFor(() -> getQuietly("detailImage") != null, 10000));
        EmulatorSupport.press(-7);
        server.destroy();
        // Waits for the server process to exit, so the next download fails and shows screen 14.
        server.waitFor();
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        assertTrue(shows(14));
        assertEquals("Network error. Please try again later.", shown());
        EmulatorSupport.press(-7);
        assertTrue(shows(2));
    }

    @Test
    public void f_catalogueMergeKeepsBuiltInGames() throws Exception {
        Object[] g1 = {"g1", "Other", "x", "", "", "", "0", "0"};
        Object[] g9 = {"g9", "New", "y", "http://a", "", "", "0", "0"};
        // g1 is already built in and keeps its own title. g9 is new and is added. Each group lists
        // downloaded ids first, then built-in ids, so puzzle becomes "g9 g3". The Action group
        // that was shown is now at index 1.
        mg().mergeEntries(new Object[] {g1, g9}, new Object[0], "puzzle,action",
                new Object[] {"puzzle,g9", "action,g2"});
        assertEquals("Maze Chase", ((Object[]) mg().entries.get("g1"))[1]);
        assertEquals("New", ((Object[]) mg().entries.get("g9"))[1]);
        String[][] groups = (String[][]) get("groups");
        assertEquals("puzzle g9 g3", String.join(" ", groups[0]));
        assertEquals("action g2 g1", String.join(" ", groups[1]));
        assertEquals(1, get("groupIndex"));
        // a download without the shown group still replaces the table
        mg().mergeEntries(new Object[0], new Object[0], "puzzle", new Object[] {"puzzle,g9"});
        assertEquals(1, ((String[][]) get("groups")).length);
        assertEquals(0, get("groupIndex"));
        EmulatorSupport.press(-7);
        assertTrue(mainMenu());
    }

    @Test
    public void g_languageFollowsTheGame() throws Exception {
        // Setting the game's language to 1 makes the browser load fr resources the next time it
        // opens.
        GameClient.selectedIndex = 1;
        EmulatorSupport.press(53);
        assertTrue(shows(2));
        assertEquals("fr", GameClient.resourceLanguage);
        EmulatorSupport.press(53);
        assertTrue(shows(3));
        assertTrue(shown().startsWith("Maze Chase Guidez le héros"));
        EmulatorSupport.press(-7);
        EmulatorSupport.press(-7);
        assertTrue(mainMenu());
        // Closing the browser drops the MoreGamesCanvas, so mg() is null.
        assertNull(mg());
    }

    @Test
    public void h_aGameWithOnlyALinkOpensItsOwnPage() throws Exception {
        EmulatorSupport.press(53);
        assertTrue(shows(2));
        // Takes the shown group's first game. Clearing entries 2 and 5 leaves it with only its
        // link, entry 3.
        Object[] game = (Object[]) mg().entries.get(((String[][]) get("groups"))[(Integer) get("groupIndex")][1]);
        game[2] = "";
        game[5] = null;
        // With only a link, 53 skips details and goes straight to screen 4. The next 53 opens
        // entry 3 as currentUrl.
        EmulatorSupport.press(53);
        assertTrue(shows(4));
        EmulatorSupport.press(53);
        Thread.sleep(300);
        assertEquals(4, mg().screenId);
        assertEquals(game[3], get("currentUrl"));
        EmulatorSupport.press(-7);
        assertTrue(shows(2));
        EmulatorSupport.press(-7);
        assertTrue(mainMenu());
    }

    /**
     * Returns null when reflection fails, so it can run inside waitFor conditions that are polled
     * repeatedly.
     */
    private static Object getQuietly(String name) {
        try {
            return get(name);
        } catch (Exception e) {
            return null;
        }
    }
}
