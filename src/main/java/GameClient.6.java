import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;

public final class GameClient {

    public byte[][] grid = new byte[15][29];
    public int gridX = 0;
    public int gridY = 0;
    public short cellValue;
    public int moveX = 0;
    public int moveY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int stepCount = 0;
    public boolean moving = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int scrollX = 0;
    public int scrollStep = 0;
    public boolean dirty = false;
    public boolean paused = false;
    public int maxValue = 464;
    public int[][] lookupTable = new int[2][360];
    public boolean finished = false;
    public static App app;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static Display display;
    public static byte currentState;
    public static Calendar calendar;
    public static long startTime;
    public static int frameCount;
    public static String statusText;
    public static boolean hasProgress;
    public static String vendor;
    public static String version;
    public static Vector[] scenes;
    private static long holdStart;
    public static boolean flashing = false;
    public static Vector[] pages = new Vector[11];
    public static int currentFragment = 0;
    public static Vector currentItems = null;
    public static int currentPageHeight;
    public static int fieldY;
    public static int menuWidth;
    public static int menuHeight;
    public static boolean adChecked = false;
    public static long idleSince = 0L;
    public static int creditsOffset = 0;
    public static int pendingAction = 0;
    public static int localeIndex = 0;
    public static Sprite cursorSprite;
    public static Sprite dotSprite;
    public static Sprite cellSprite;
    public static Sprite arrowSprite;
    public static byte direction = 0;
    public static long lastTickMillis = 0L;
    public static long focusKind = -1L;
    public static boolean menuReady = false;
    public static boolean blinkEnabled = false;
    public static boolean blinkState = true;
    public static long delayStart = -1L;
    public static int delayedCode;
    public static Vector delayedArgs;
    public static int delayedState;
    public static boolean showSeparator = false;
    private static Object rootNode;
    private static String appId;
    public static String serverUrl;
    private static boolean responseReceived;
    private static String requestType;
    public static int statusCode;
    public static boolean configLoaded;
    public static String loggedInName = null;
    public static String displayName = null;
    public static final String[] names;
    public static final int screenWidth;
    public static Localizer localizer;
    public static int flags;
    public static Vector currentMenu;
    public static Vector nextMenu;

    public static final void updateTimers(Vector nextScreen) throws Exception {

        if (scenes == null) return;

        if (blinkEnabled && System.currentTimeMillis() - delayStart > 400L) {
            blinkEnabled = false;
            blinkState = true;
            playDelayed(delayedCode, delayedArgs, delayedState);
            delayStart = -1L;
        }

        if (!adChecked && System.currentTimeMillis() - idleSince > 3000L) {
            adChecked = true;
            if (hasObject(48)) {
                loadImage(48).getWidth();
            }
        }

        if (nextScreen == scenes[8]) {
            if (holdStart == 0L) holdStart = System.currentTimeMillis();
            if (System.currentTimeMillis() - holdStart > 3000L) {
                flashing = true;
                pendingAction = 0;
                enterScene(scenes[7], 0);
                holdStart = 0L;
            }
            return;
        }

        if (nextScreen == scenes[9]) {
            if (holdStart == 0L) holdStart = System.currentTimeMillis();
            if (System.currentTimeMillis() - holdStart > 3000L) {
                enterScene(scenes[2], 4);
                holdStart = 0L;
            }
            return;
        }

        if (nextScreen == scenes[18]) {
            if (lastTickMillis == 0L) lastTickMillis = System.currentTimeMillis();
            if (System.currentTimeMillis() - lastTickMillis > 3000L) {
                direction = (byte)(direction < 5 ? direction + 1 : 0);
                lastTickMillis = System.currentTimeMillis();
            }
        }
    }

    public static final void enterMenu() {
        flags = 16777215;
        focusKind = -1L;

        if (nextMenu == scenes[20]) {
            stopPlayer();
            currentFragment = 10;
            if (showSeparator) {
                pages[10] = makeList(font,
                    new StringBuffer().append(loadText(238)).append((char)10).append("#separator#")
                        .append((char)10).append(loadText(239)).toString(), 190);
            } else {
                pages[10] = makeList(font, loadText(210), 190);
            }
            showSeparator = false;
        }

        if (nextMenu == scenes[21]) {
            menuWidth = 109;
            menuHeight = rowCount(scenes[21]) * 14;
        }

        if (nextMenu == scenes[1]) {
            if (hasObject(49)) {
                try {
                    setFlagBits(49, 2);
                    setFlagBits(50, 2);
                    reloadAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pages[8] = makeList(font, loadText(129), 190);
            menuWidth = 109;
            menuHeight = rowCount(scenes[1]) * 14;
        }

        if (nextMenu == scenes[2]) {
            if (hasObject(51)) {
                try {
                    setFlagBits(51, 2);
                    reloadAll();
                } catch (Exception e) { e.printStackTrace(); }
            }
            pages[10] = makeList(font, loadText(210), 190);
            menuWidth = 67;
            menuHeight = rowCount(scenes[2]) * 14;
        }

        if (nextMenu == scenes[0]) {
            menuWidth = screenWidth - 7;
            menuHeight = rowCount(scenes[0]) * 14;
        }

        if (nextMenu == scenes[3]) {
            try {
                setFlags(new int[]{236}, 1);
                reloadAll();
                pages[5] = makeList(font, loadText(236), 190);
                clearFlags(new int[]{236}, 1);
                reloadAll();
            } catch (Exception e) {}
            addEntry(scenes[3], 2, false);
            selectFirstFlagged(scenes[3]);
            menuWidth = 81;
            menuHeight = rowCount(scenes[3]) * 14;
        }

        if (nextMenu == scenes[4]) {
            menuWidth = 81;
            menuHeight = rowCount(scenes[4]) * 14;
        }

        if (nextMenu == scenes[6]) {
            pages[4] = makeList(font, loadText(206), 190);
            pages[6] = makeList(font, loadText(172), 190);
            pages[9] = makeList(font, loadText(237), 190);
            menuWidth = 109;
            menuHeight = rowCount(scenes[6]) * 14;
        }

        if (nextMenu == scenes[14]) {
            menuReady = true;
            try {
                setFlags(new int[]{195, 196, 234, 235, 203, 232, 233}, 1);
                reloadAll();
                pages[0] = makeList(font, loadText(195), 190);
                pages[1] = makeList(font, loadText(196), 190);
                pages[2] = makeList(font, loadText(234), 190);
                pages[3] = makeList(font, loadText(235), 190);
                pages[7] = makeList(font, loadText(203), 190);
                pages[8] = makeList(font, loadText(232), 190);
                pages[9] = makeList(font, loadText(233), 190);
                clearFlags(new int[]{195, 196, 234, 235, 203, 232, 233}, 1);
                reloadAll();
            } catch (Exception e) {}
            menuWidth = 67;
            menuHeight = rowCount(scenes[14]) * 14;
        }

        if (nextMenu == scenes[10]) {
            menuWidth = 81;
            menuHeight = rowCount(scenes[10]) * 14;
        }

        if (nextMenu == scenes[15]) {
            menuReady = true;
            if (displayName != null && !displayName.equals(new String(""))) {
                menuWidth = 30;
                menuHeight = 130;
            } else {
                menuWidth = 69;
                menuHeight = 90;
            }
        }

        if (nextMenu == scenes[17]) {
            menuWidth = 30;
            menuHeight = 140;
            if (cellSprite == null && arrowSprite == null) {
                menuReady = true;
                try {
                    int[] f = {215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227};
                    setFlags(f, 1);
                    setByte(19, 2);
                    setByte(18, 2);
                    reloadAll();
                    cellSprite = new Sprite(loadImage(19), 28, 28);
                    arrowSprite = new Sprite(loadImage(18), 41, 42);
                    setFlagBits(19, 2);
                    setFlagBits(18, 2);
                    reloadAll();
                } catch (Exception e) {}
            }
        }

        if (nextMenu == scenes[18]) {
            try {
                setByte(42, 2);
                reloadAll();
                dotSprite = new Sprite(loadImage(42), 4, 7);
                setFlagBits(42, 2);
                reloadAll();
            } catch (Exception e) {}
            menuWidth = 68;
            menuHeight = 80;
        }

        if (nextMenu == scenes[13]) {
            menuWidth = 81;
            menuHeight = rowCount(scenes[13]) * 14;
        }

        if (nextMenu == scenes[19]) {
            pages[4] = makeList(font, loadText(206), 190);
            pages[6] = makeList(font, loadText(172), 190);
            pages[9] = makeList(font, loadText(237), 190);
            menuWidth = 109;
            menuHeight = rowCount(scenes[19]) * 14;
        }

        if (nextMenu == scenes[7]) {
            creditsOffset = 0;
            localeIndex = 0;
        }

        if (nextMenu == scenes[5]) {
            int lines = pages[currentFragment].size();
            menuWidth = 160 - (lines >> 1) * 14;
            menuHeight = 14 * (lines + 1);
        }
    }

    public static final void buildPage(int pageIndex) {
        try {
            int[] f1 = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 20};
            setFlags(f1, 2);

            if (currentItems == null) {
                int[] f2 = {197, 198, 199, 202, 200, 201, 244};
                setFlags(f2, 1);
            }

            reloadAll();

            if (pageIndex == 5) {
                String text = loadText(197 + pageIndex);
                String before = text.substring(0, text.indexOf("#MIDlet-Version#"));
                String versionText = "v" + version;
                String after = text.substring(text.indexOf("#MIDlet-Version#") + "#MIDlet-Version#".length());
                currentItems = makeList(font, new StringBuffer().append(before).append(versionText).append(after).toString(), 220);
            } else if (!hasProgress && pageIndex == 1) {
                currentItems = makeList(font, loadText(244), 220);
            } else {
                currentItems = makeList(font, loadText(197 + pageIndex), 220);
            }

            fieldY = 0;
            currentPageHeight = 0;

            for (int i = 0; i < currentItems.size(); i++) {
                String item = currentItems.elementAt(i).toString();

                if (item.startsWith("#image:")) {
                    item = item.substring(7);
                    int imgIdx = Integer.parseInt(item) - 1;
                    currentPageHeight += loadImage(imgIdx + 88).getHeight();
                } else {
                    currentPageHeight += 14;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void clearPage() {
        try {
            int[] f1 = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 20};
            clearFlags(f1, 2);

            int[] f2 = {197, 198, 199, 202, 200, 201, 244};
            clearFlags(f2, 1);

            currentItems.removeAllElements();
            currentItems = null;
            reloadAll();
        } catch (Exception e) {}
    }

    public static final boolean isScreenActive() {
        if (currentMenu == scenes[11]) {
            return true;
        }
        return false;
    }

    public static final void flagMissing(Vector fragment, String text) {
        if (text != null) {
            for (int i = 0; i < names.length; i++) {
                if (text.indexOf(names[i]) == -1) {
                    addEntry(fragment, i, false);
                }
            }
        }
    }

    public static final void closeDialog() {
        try {
            int[] f = {46};
            clearFlags(f, 2);
            reloadAll();
        } catch (Exception e) {}
        localeIndex++;
        cursorSprite = null;
    }

    public static final void openDialog() {
        try {
            int[] f = {46};
            setFlags(f, 2);
            reloadAll();
            setFlagBits(30, 2);
            reloadAll();
        } catch (Exception e) {}
        localeIndex++;
    }

    // Reads the server address and application id from the bundled "/adc" resource.
    public static final boolean loadServerConfig() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/adc"));
        try {
            beginRequest((String) null);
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
            connection.setRequestProperty("X-Ver", version);
            connection.setRequestProperty("X-App-id", appId);
            if (loggedInName != null) {
                connection.setRequestProperty("X-User-uid", loggedInName);
            }
            connection.setRequestProperty("X-R-type", requestType);
            connection.setRequestProperty("X-Locale", localizer.getLocale());
            if (!vendor.equals(new String(""))) {
                connection.setRequestProperty("X-Vendor", vendor);
            }
            output = connection.openDataOutputStream();
            writeRequest(output);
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
            int key1 = seed * -seed;
            int multiplier = stream.readInt() ^ key1;
            int key2 = key1 * -key1;
            int modulus = stream.readInt() ^ key2;
            int length = stream.readInt();
            if (length < 0 || length > 2097152) {
                throw new IOException();
            }
            byte[] data = new byte[length];
            stream.readFully(data);
            int state = key2;
            while (--length >= 0) {
                data[length] ^= state = state * multiplier % modulus;
            }
            valid = stream.readInt() == checksum(data, 0);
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

}
