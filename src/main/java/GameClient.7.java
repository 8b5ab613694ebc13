import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameClient {

    public static App app;
    public static GameCanvas canvas;
    public static Display display;
    public static BitmapFont font;
    public static String title;

    public byte cellValues[][] = new byte[15][29];
    public int rowIndex = 0;
    public int lives = 0;
    public short flags;
    public int cursorY = 0;
    public int viewHeight = 0;
    public int colCount = 0;
    public int count = 0;
    public boolean dirty = false;
    public int offset = 0;
    public int focusIndex = 0;
    public int frameCount = 0;
    public int minFrames = 1;
    public int accelCount = 0;
    public boolean autoLoop = false;
    public int stepCount = 0;
    public int baseY = 8 * 58;
    public int clipOffset = 0;
    public static byte typeCode;
    public static String lastName = null;
    public static String displayName = null;
    private static Object rootEntry;
    private static String appId;
    public static String deviceId;
    public static byte keyByte;
    public static byte codec;
    public static int[] scores;
    public static byte[] pattern;
    public static Date date;
    public static Calendar calendar;
    public static long timeStamp;
    public static String[] names;
    public static int[] values;
    public static int levelCount;
    public static int mapWidth;
    public static int cycleCount;
    public static String locale;
    public static String loggedInName = null;
    public static int errorState;
    public static int status;

    private static int blockCount;
    private static int pageCount;

public static final void writeData(DataOutputStream stream) throws IOException {
        Vector vector = new Vector();
        // Subtracting 4 and dropping the last element removes the root's own header, so only the
        // root payload is written, after its length.
        int blockCount = collectBlocks((Object[])rootEntry, vector)-4; vector.removeElementAt(vector.size()-1);
        int i, total;
        try {
            // header
            stream.writeInt(0);
            stream.writeInt(125);
            stream.writeInt(2796203);
            total = 0;
            // The hash covers the blocks in the same reverse order in which they are written
            // below.
            for (i = vector.size(); --i >= 0; ) {
                total = hashBlock((byte[])vector.elementAt(i), total);
            }
            for (i = -1; ++i < vector.size(); ) {
                byte[] bytes = (byte[]) vector.elementAt(i);
                for (int j = bytes.length; --j >= 0; ) {
                    bytes[j] ^= 0;
                }
            }
            stream.writeInt(blockCount);
            for (i = vector.size(); --i >= 0; ) {
                stream.write((byte[])vector.elementAt(i));
            }
            stream.writeInt(total);
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Node layout: [0] is an int[] whose first element is the block id, [2] a
     * ByteArrayOutputStream holding a leaf's payload, [3] a Vector of children, or null for a
     * leaf. Payload is appended before its 4-byte header and children go last to first, so reading
     * the vector backwards gives each header before its payload, in child order. Returns payload
     * size plus 4.
     */
    public static final int collectBlocks(Object[] node, Vector vector) throws IOException {
        int size = 0;
        Vector children = (Vector)node[3];
        if (children != null) {
            int size2 = vector.size();
            int families = -1;
            int i;
            // children that each wrap a single block of one shared id are flattened
            for (i = children.size(); --i >= 0; ) {
                Object child[] = (Object[])children.elementAt(i);
                if (getBlockId(child) != ((int[])node[0])[0]+1) break;
                Vector grandChildren = (Vector)child[3];
                if ((grandChildren == null) || (grandChildren.size() != 1)) break;
                Object[] grandChild = (Object[])grandChildren.elementAt(0);
                if (families == -1) {
                    families = getBlockId(grandChild);
                } else
                if (families != getBlockId(grandChild)) {
                    break;
                }
                size += collectBlocks(grandChild, vector);
            }
            // If any child broke the pattern, the blocks gathered so far are discarded and every
            // child is written with its own header.
            if (i >= 0) {
                vector.setSize(size2);
                size = 0;
                for (int j = children.size(); --j >= 0; ) {
                    size += collectBlocks((Object[])children.elementAt(j), vector);
                }
            }
        }
        else
        {
            byte bytes[] = ((ByteArrayOutputStream) node[2]).toByteArray();
            vector.addElement(bytes);
            size = bytes.length;
        }
        // Id and size are each stored as two big-endian bytes, so only their low 16 bits survive;
        // id 0x9000 with size 300 gives 90 00 01 2C.
        int blockId = ((int[]) node[0])[0];
        byte[] idBuffer = new byte[4];
        idBuffer[0] = (byte)(blockId >> 8);
        idBuffer[1] = (byte)blockId;
        idBuffer[2] = (byte)(size >> 8);
        idBuffer[3] = (byte)size;
        vector.addElement(idBuffer);
        return 4+size;
    }

public static final int login(String name) {
        loggedInName = name;
        try {
            sendRequest("login");
            openOutput(13).writeUTF(name);
            openSection(15).readByte();
            finishRequest();
        } catch (Exception e) {
            errorState = 1;
        }
        // A non-200 status is an error even without an exception. errorState is never cleared
        // here.
        if (status != 200) errorState = 1;
        return status;
    }

    public static final String register(String userName) {
        String name = null;

        try {
            loggedInName = null;
            sendRequest("register");
            openOutput(12).writeUTF(userName);

            openOutput(0).writeUTF(appId);
            openOutput(1).writeUTF(deviceId);
            openOutput(2).writeUTF("SPL");
            openOutput(3).writeUTF("samD900");
            openOutput(4).writeUTF("NBNE");

            String s;

            // Missing properties are sent as "<null>", since writeUTF cannot take null.
            if ((s = System.getProperty("microedition.platform")) == null) s = "<null>";
            openOutput(5).writeUTF(s);
            if ((s = System.getProperty("microedition.profiles")) == null) s = "<null>";
            openOutput(6).writeUTF(s);
            if ((s = System.getProperty("microedition.configuration")) == null) s = "<null>";
            openOutput(7).writeUTF(s);
            if ((s = System.getProperty("microedition.locale")) == null) s = "<null>";
            openOutput(8).writeUTF(s);

            openOutput(9).writeUTF(appId);
            openOutput(11).writeUTF("int");
            name = openSection(13).readUTF();
            displayName = openSection(14).readUTF();
            finishRequest();
        } catch (Exception e) {
            errorState = 1;
        }
        // loggedInName stays null when registration fails before the reply is read.
        loggedInName = name;
        return name;
    }

    public static final void sendResults() {
        try {
            sendRequest("send_results");
            Object node = openEntryOutputFor(0x9000);
            // Six entries, levels 0 to 5, so scores needs six elements and pattern twelve bytes.
            // The timestamp is cut to an int and sent only with level 0.
            for (int i = -1; ++i < 6; ) {
                byte level = (byte) i;
                saveEntry(node);
                openEntryOutput(node,0x16).writeByte(level);
                openEntryOutput(node,0x12).writeInt(scores[i]);
                if (i == 0)
                    openEntryOutput(node,0x13).writeInt((int)timeStamp);
            }
            openOutput(24).write(new byte[]{pattern[0],pattern[1],pattern[2],pattern[3],pattern[4],pattern[5],pattern[6],pattern[7],pattern[8],pattern[9],pattern[10],pattern[11]},0,12);
            finishRequest();
        } catch (Exception e) {
            errorState = 1;
        }
    }

    public static final void changeName() {
        try {
            sendRequest("change_name");
            openOutput(12).writeUTF(lastName);
            openSection(15).readByte();
            displayName = openSection(14).readUTF();
            finishRequest();
        } catch (Exception e) {
            errorState = 1;
        }
    }

    public static final int fetchStats(int filter, int limit, boolean flag) {
        try {
            sendRequest("get_stats");
            openOutput(22).writeByte(filter);
            openOutput(21).writeByte(50);
            openOutput(20).writeByte(limit);
            openOutput(28).writeByte(flag ? 1 : 0);
            // cycleCount stays 0 if the read throws.
            cycleCount = 0;
            cycleCount = openSection(26).readInt();
            // 0xFFFFFFF means no entry was flagged. Otherwise this becomes the index of the last
            // entry whose 0x19 byte is 1.
            levelCount = ((0xFFFFFFF));
            int i = 0;
            for (Object e = readEntry(0x9000), entry = findEntry(e);
                    entry != null;
                    entry = readNextEntry(e), i++) {
                // names and values need room for every returned entry.
                names[i] = openEntryInput(entry,0xc).readUTF();
                values[i] = openEntryInput(entry,0x12).readInt();
                if (openEntryInput(entry,0x19) != null) {
                    levelCount = (openEntryInput(entry,0x19).readByte() == 1 ? i : levelCount);
                }
            }
            mapWidth = openSection(18).readInt();
        } catch (Exception e) {
            errorState = 1;
        }
        // status is returned even after a failure.
        return status;
    }

    /**
     * Comma-separated list without spaces: "ann,bob,cy" matches "ann", "bob" and "cy" but not
     * "bo". A null or blank list never matches.
     */
    public static final boolean matchesList(String list, String name) {
        if (list == null || list.trim().equals("")) return false;
        return list.equals(name) ||
                list.indexOf(name + ",") == 0 ||
                list.indexOf("," + name + ",") != -1 ||
                (list.length() > name.length()
                        ? list.indexOf("," + name) == list.length()  - name.length() - 1
                        : false);
    }

    private static byte[] attributes;
    private static String[] resourceNames;
    private static int[] offsets;
    private static byte entryTypes[];
    private static byte cache[][];
    private static Object[] cachedObjects;
    private static int[] indexMap;
    private static int streamPos;
    private static DataInputStream input;
    private static byte radix[];
    private static byte[] stateValues;
    private static byte altData[][];
    private static byte shapes[][];
    private static int starts[];
    private static int ownerIndex[];
    private static int extraSize;
    private static boolean initialized;

    /**
     * Sections are a string value naming each one and an int size. After the matched name come an
     * int and then entries, each an int key and a value whose type byte and length are skipped. A
     * missing key or id ends the stream with an IOException and gives null.
     */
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

    public static String locale2;
    public static String basePath;
    public static String extension;

    public static final Object loadResource(int id, boolean noLocale) {
        // basePath "text", extension "dat" and locale2 "de" give "text_de.dat". Without locale2
        // this gives "text_en.dat", and noLocale gives "text.dat".
        String path = noLocale ? basePath + "." + extension :
            basePath + "_" + (locale2 == null ? "en" : locale2) + "." + extension;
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
        // For arrays this int is followed by a separate element count, and each element is a full
        // value read recursively.
        int length = stream.readInt();

        if (type == 0 || type == 1 || type == 2) {

            byte[] data = new byte[length];
            stream.read(data);

            if (type == (0+0)) {
                return new String(data, 0, length, "UTF-8");
            }
            // Evaluates to 1, an image. A failed decode returns null.
            if (type == (0-5+0+6)) {
                Image image = null;
                try { image = Image.createImage(data, 0, length); } catch (Exception e) {
                    if (data.length > 1) e.printStackTrace();
                }
                return image;
            }
            // Evaluates to 2, raw bytes. Unknown types give null.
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
            // Errors such as OutOfMemoryError while reading are printed and give null.
            error.printStackTrace();
        }

        return null;
    }

    /**
     * "a,,b," gives "a", "", "b". Only the last piece is trimmed, and null gives an empty vector.
     */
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

    /**
     * The source vector is emptied.
     */
    public static final String[] toStringArray(Vector list) {
        String[] array = new String[list.size()];
        list.copyInto(array);
        list.removeAllElements();
        return array;
    }

    public static final void initResources() {
        if (initialized) throw new RuntimeException("RM already initialized");
        try {
            Class.forName("r");
            entryTypes = new byte[blockCount];
            starts = new int[blockCount+1];
            ownerIndex = new int[pageCount];
            attributes = new byte[pageCount+extraSize];
            cache = new byte[pageCount][];
            cachedObjects = new Object[pageCount+extraSize];
            indexMap = new int[blockCount+pageCount+extraSize];
            altData = new byte[blockCount][];
            shapes = new byte[blockCount][];
            int index = 0;
            // Handles 0 to blockCount-1 are blocks and higher handles are pages; block i owns page
            // slots starts[i] to starts[i+1]-1.
            starts[0] = index = blockCount;
            for (int i = 0; i < blockCount; i++)
            {
                int flags = input.readUnsignedByte();
                if ((flags & 1) != 0) entryTypes[i] = (byte)input.readUnsignedByte();
                int count = 1;
                int max = 0;
                // The product of the shape's radices is the number of state combinations, e.g. 2
                // and 3 give 6. With bit 4 each combination gets its own slot. Otherwise altData
                // maps combinations onto slots and max+1 slots are reserved. A block without a
                // shape gets one slot.
                if ((flags & 2) != 0) {
                    input.readFully(shapes[i] = new byte[input.readUnsignedByte()]);
                    for (int j = -1; ++j < shapes[i].length; ) count *= radix[shapes[i][j]];
                    if ((flags & 4) != 0) {
                        max = count - 1;
                    } else
                    if (count > 1) {
                        byte data[] = altData[i] = new byte[count];
                        input.readFully(data);
                        for (int j = data.length; --j >= 0; )
                            if (data[j] > max) max = data[j];
                    }
                }
                for (; max >= 0; max--) ownerIndex[index++-blockCount] = i;
                starts[(i+1)] = index;
            }
            // Page handles map straight to their own page, less the blockCount offset.
            for (int i = pageCount+extraSize; --i >= 0; )
                indexMap[i+blockCount] = i;
            resourceNames = new String[input.readUnsignedShort()];
            offsets = new int[resourceNames.length+1];
            for (int i = -1; ++i < resourceNames.length; ) {
                resourceNames[i] = input.readUTF();
                // Offsets are cumulative page counts: files of 10 and 5 pages give 0, 10, 15, so
                // file i holds pages offsets[i] to offsets[i+1]-1.
                offsets[(i+1)] = input.readInt()+offsets[i];
            }
            input.close();
        } catch (Exception e) {

        }
        // A read failure above is swallowed, and the tables are still marked initialized.
        updateIndexMap();
        initialized = true;
        input = null;
    }

    public static final void setFlagByte(int index, int value) {
        stateValues[index] = ((byte)value);
        updateIndexMap();
    }

    /**
     * Each block maps to the page chosen by the current stateValues. This must run again whenever
     * stateValues change, as setFlagByte does.
     */
    public static final void updateIndexMap() {
        for (int i = blockCount; --i >= 0; ) {
            indexMap[i] = (computeIndex(i)-blockCount);
        }
    }

    public static final void setByte(int index, int value) {
        // Only the low 16 bits of a handle are used.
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
     * values 1 and 2, val = 1 + 2*2 = 5. Each state value must stay below its radix. When altData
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
            if (altData[index] != null)
                val = altData[index][val];
        }
        return starts[index] + val;
    }

    /**
     * Bits move into bits 2-3, the release marks read by loadUpTo. A block handle marks every page
     * the block owns, not only its current one.
     */
    public static final void setFlagBits(int index, int bits) {
        bits <<= 2;
        int h = (index & 0xFFFF);
        if (h < blockCount) {
            for (int i = starts[h]; i < starts[(h+1)]; ) {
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
        cachedObjects[indexMap[(index & 0xFFFF)]] = data;
    }

    public static final byte[] getBytes(int index) {
        return cache[indexMap[(index & 0xFFFF)]];
    }

    public static final Object getObject(int index) {
        int h = index & 0xFFFF;
        Object obj = cachedObjects[indexMap[h]];
        if (obj == null) {
            cacheBytes(indexMap[h], cache[indexMap[h]]);
            obj = cachedObjects[indexMap[h]];
        }
        return obj;
    }

    public static final boolean hasObject(int index) {
        if (cachedObjects[indexMap[(index & 0xFFFF)]] != null) return true;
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
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {

            }
            input = null;
        }
        streamPos = 0;
    }

    public static final void loadUpTo(int limit) throws Exception {

        // bits 2-3 mark data to release unless bits 0-1 keep it
        for (int i = attributes.length; --i >= 0; ) {
            // A page is released only where a release bit is set and the matching keep bit is
            // clear. Attribute 0101 keeps the bytes, while 1000 drops the object.
            int flags = ((attributes[i]>>2)&(~attributes[i]));
            if (((flags & 1)) != 0 && i < pageCount) {
                cache[i] = null;
            }
            if ((flags & 2) != 0)
                cachedObjects[i] = null;
            // Keep bits remain as load requests for the loop below.
            attributes[i] &= 3;
        }
        int src = -1;
        // Finds the file that holds streamPos, the page at which the open input stands.
        do src++; while (offsets[src+1] < streamPos);
        // Loading resumes at streamPos. closeInput resets streamPos, so the next load starts from
        // page 0.
        for (int i = streamPos-1; ++i <= limit; ) {
            // Entering the next file closes the input, so the next read opens that file from its
            // start.
            if (i == offsets[(src+1)]) {
                streamPos = i;
                src++;
                if (input != null) { input.close(); input = null; }
            }
            boolean needObjectData = ((cachedObjects[i] == null && (attributes[i] & 2) != 0));
            // Objects are built from bytes, so needing the object also needs the bytes.
            boolean needByteData = ((cache[i] == null && ((attributes[i] & 1) != 0 || needObjectData == true)));
            byte[] entryData = null;
            if (needByteData) {
                if (input == null) input = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[src]));
                // Entries are length-prefixed, and pages between streamPos and i are skipped by
                // length.
                for (int j = i-streamPos; --j >= 0; )
                    input.skip(input.readInt());
                input.readFully(entryData = new byte[input.readInt()]);
                streamPos = i+1;
            }
            else entryData = cache[i];
            // Bytes stay cached only when bit 0 asked for them.
            if ((attributes[i] & 1) != 0) cache[i] = entryData;
            if (needObjectData == true) {
                cacheBytes(i, entryData);
            }
            attributes[i] = 0;
        }
        updateIndexMap();
    }

}
