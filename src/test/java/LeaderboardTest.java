/*
 * Runs the leaderboard end to end against a StubServer on a free port, in name order. a enters a
 * name. b registers and sends scores. c renames. d adds a second player and logs back in as the
 * first. e and f cover error statuses. g and h check byte layouts on their own. The static fields
 * firstUid, url and server carry state between tests. Error tests put errorState and serverUrl
 * back afterwards, because later tests read them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The online leaderboard jobs through the hub's own request code against the stand-in server,
// name entry through the canvas, and the rules under them: request tree, response framing,
// checksum, status.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaderboardTest {

    private static Process server;
    private static String url;
    private static String firstUid;

    /**
     * Port 0 asks the OS for any free port. The socket is closed before the port is returned, so
     * nothing is listening on it then.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds a frame the way these tests expect the hub to: three fixed ints, the tree length, the
     * tree bytes, then a CRC. Tests can pass a wrong CRC on purpose.
     */
    private static byte[] frame(byte[] tree, int crc) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(125);
        d.writeInt(2796203);
        d.writeInt(tree.length);
        d.write(tree);
        d.writeInt(crc);
        return b.toByteArray();
    }

    private static int crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return (int) c.getValue();
    }

    @BeforeClass
    public static void start() throws Exception {
        final int port = freePort();
        server = EmulatorSupport.startServer(port);
        // A zone where it is afternoon now, for the day stamp App takes at start
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets the zone offset to 15 minus the UTC hour, so local time is about 15:00. For
        // example, UTC hour 9 gives "GMT+06:00" and UTC hour 23 gives "GMT-08:00". This has to
        // happen before toMainMenu, because App takes its day stamp at start.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - hour)));
        EmulatorSupport.toMainMenu();
        url = "http://localhost:" + port + "/hiscore";
        // Sends every request from the hub to the stub server for the rest of the class.
        GameClient.serverUrl = url;
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.destroy();
    }

    @Test
    public void a_enterANameByMultiTap() throws Exception {
        // Each -2 moves the main menu down one row, so three presses reach row 3. 53 then opens
        // the name screen, number 15.
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(-2);
        EmulatorSupport.press(53);
        assertTrue(EmulatorSupport.shows(15));
        // -6 on an empty name keeps screen 15 open.
        EmulatorSupport.press(-6);
        assertTrue(EmulatorSupport.shows(15));
        // This is multi-tap entry. 50 (the 2 key) once gives A. 54 (the 6 key) twice gives N. The
        // 1100 ms pause ends that letter, so the next two presses of 54 start a new N. 55 and then
        // -3 leave the name at ANN, which the test checks. -6 then confirms, and screen 14
        // follows.
        EmulatorSupport.press(50);
        EmulatorSupport.press(54);
        EmulatorSupport.press(54);
        Thread.sleep(1100);
        EmulatorSupport.press(54);
        EmulatorSupport.press(54);
        EmulatorSupport.press(55);
        EmulatorSupport.press(-3);
        EmulatorSupport.press(-6);
        assertTrue(EmulatorSupport.shows(14));
        assertEquals("ANN", GameClient.playerName);
    }

    @Test
    public void b_registerSendAndRank() {
        // register returns the uid the server gave out. It is kept for logging back in, in test d.
        firstUid = GameClient.register("ANN");
        assertNotNull(firstUid);
        assertEquals("ANN", GameClient.displayName);
        GameClient.bestScores = new int[] {500, 1, 2, 3, 4, 5};
        GameClient.sendResults();
        // fetchStats returns the HTTP-style status. The ranking then holds only ANN, at index 0,
        // with the 500 sent for type 0.
        assertEquals(200, GameClient.fetchStats(0, 0, true));
        assertEquals(1, GameClient.rankingCount);
        assertEquals("ANN", GameClient.rankingNames[0]);
        assertEquals(500, GameClient.rankingScores[0]);
        assertEquals(0, GameClient.ownRankIndex);
        assertEquals(500, GameClient.ownScore);
        // the scores' day stamp is the start of the player's day
        Calendar day = Calendar.getInstance();
        // startTime is in seconds, so it is multiplied by 1000. Because start() set an afternoon
        // zone, hour 0 here shows the stamp was rounded down to local midnight and not taken as
        // the current time.
        day.setTimeInMillis(GameClient.startTime * 1000);
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void c_renameShowsTheNewName() {
        GameClient.playerName = "BOB";
        // changeName sends the playerName set above. The next fetch must show BOB in ANN's place.
        GameClient.changeName();
        assertEquals("BOB", GameClient.displayName);
        GameClient.fetchStats(0, 0, true);
        assertEquals("BOB", GameClient.rankingNames[0]);
    }

    @Test
    public void d_twoPlayersRankedByScore() {
        // Registering CY makes CY the current player, and CY's 900 goes in next.
        GameClient.register("CY");
        GameClient.bestScores = new int[] {900, 0, 0, 0, 0, 0};
        GameClient.sendResults();
        // Logging in again with firstUid switches back to BOB. 900 outranks 500, so BOB's own
        // index is 1.
        assertEquals(200, GameClient.login(firstUid));
        GameClient.fetchStats(0, 0, false);
        assertEquals(2, GameClient.rankingCount);
        assertEquals("CY", GameClient.rankingNames[0]);
        assertEquals("BOB", GameClient.rankingNames[1]);
        assertEquals(1, GameClient.ownRankIndex);
        assertTrue(GameClient.errorState != 1);
    }

    @Test
    public void e_unknownUidIsANon200Status() {
        // The server answers an unknown uid with 401. errorState is put back to -1 so the next
        // test starts without an error.
        assertEquals(401, GameClient.login("nobody"));
        assertEquals(1, GameClient.errorState);
        GameClient.errorState = -1;
    }

    @Test
    public void f_serverDownGives400() throws Exception {
        GameClient.serverUrl = "http://localhost:" + freePort() + "/hiscore";
        // Nothing listens on a fresh free port, so the connection fails. The hub reports that as
        // 400 and sets errorState 1.
        assertEquals(400, GameClient.fetchStats(0, 0, true));
        assertEquals(1, GameClient.errorState);
        GameClient.serverUrl = url;
        GameClient.errorState = -1;
    }

    @Test
    public void g_requestTreeAndFraming() throws Exception {
        // Builds a request tree. Entry 22 holds one byte, 3. Node 0x9000 gets one child list, and
        // that list holds entries 0x16 (one byte) and 0x12 (an int).
        GameClient.beginRequest("x");
        GameClient.writeEntry(22).writeByte(3);
        Object list = GameClient.addNode(0x9000);
        GameClient.pushChild(list);
        GameClient.addOutputNode(list, 0x16).writeByte(1);
        GameClient.addOutputNode(list, 0x12).writeInt(7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GameClient.writeData(new DataOutputStream(out));
        // type and length as two bytes each; 0x9000 holds one 0x9001 item of two fields
        byte[] tree = {0, 22, 0, 1, 3, (byte) 0x90, 0, 0, 17, (byte) 0x90, 1, 0, 13,
                0, 0x16, 0, 1, 1, 0, 0x12, 0, 4, 0, 0, 0, 7};
        assertArrayEquals(frame(tree, crc(tree)), out.toByteArray());
    }

    @Test
    public void h_responseFramingAndChecksum() throws Exception {
        byte[] tree = {0, 15, 0, 1, 1, 0, 14, 0, 4, 0, 2, 'H', 'I'};
        GameClient.beginRequest("x");
        // A CRC one too high must be rejected. The correct CRC must be accepted.
        assertFalse(GameClient.readResponse(new DataInputStream(new ByteArrayInputStream(frame(tree, crc(tree) + 1)))));
        assertTrue(GameClient.readResponse(new DataInputStream(new ByteArrayInputStream(frame(tree, crc(tree))))));
        Field received = GameClient.class.getDeclaredField("responseReceived");
        received.setAccessible(true);
        // Sets responseReceived by reflection so readEntry reads from the parsed tree. It is reset
        // afterwards so later code does not see a response.
        received.setBoolean(null, true);
        assertEquals(1, GameClient.readEntry(15).readByte());
        // Entry 14 has length 4: a 2-byte UTF length of 2 followed by H and I.
        assertEquals("HI", GameClient.readEntry(14).readUTF());
        received.setBoolean(null, false);
    }
}
