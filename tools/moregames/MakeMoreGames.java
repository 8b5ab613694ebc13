// Builds the More Games component's data from the plain sources beside it into
// src/main/resources: moregames.dat (resources.txt), moregames_<lang>.dat (texts_<lang>.txt),
// gs_moregames.bin (catalogue.txt) and the pictures. Run from the project root:
//   java tools/moregames/MakeMoreGames.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Turns the line-based text sources in tools/moregames into binary resources. It writes a keyed
 * resource table, one text table per language, and a catalogue of sections, each section holding
 * numbered tables of rows. Every item in the output uses the same tagged layout written by value
 * (a type byte, an int length, then the payload), and arrays nest further values inside that
 * payload. A single buffer, dat, and its stream, out, are reused for each output file, with the
 * buffer reset in between.
 */
public class MakeMoreGames {
    static final String SRC = "tools/moregames/", OUT = "src/main/resources/";
    static final String[] LANGS = {"en", "fr", "it", "de", "es", "pt", "nl"};

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(dat);
        for (String line : lines("resources.txt")) {
            // The limit of 3 keeps any spaces inside the third field, so "7 s More games" gives id
            // 7, kind s and the text "More games".
            String[] f = line.split(" ", 3);
            if (f[0].equals("file")) {
                String[] p = f[2].split(" ");
                write(OUT + f[1], png(p[0], p[1], p[2]));
                continue;
            }
            // Each entry is an int id followed by exactly one value; "file" lines add nothing to
            // moregames.dat.
            out.writeInt(Integer.parseInt(f[0]));
            if (f[1].equals("s")) {
                value(out, 0, utf(f[2]));
            } else if (f[1].equals("a")) {
                // split(",") drops trailing empty items, so "a,b," gives two items, unlike the
                // catalogue rows, which keep them.
                value(out, 3, array(f[2].split(",")));
            } else {
                // Any kind other than s or a is read as a picture spec, "size shape colour", and
                // stored as a type 1 value holding the PNG bytes.
                String[] p = f[2].split(" ");
                value(out, 1, png(p[0], p[1], p[2]));
            }
        }
        write(OUT + "moregames.dat", dat.toByteArray());
        for (String lang : LANGS) {
            // Resetting dat is enough to start the next file, because out still writes straight
            // into it.
            dat.reset();
            for (String line : lines("texts_" + lang + ".txt")) {
                // The first space splits the id from the text; the two characters backslash and n
                // become a newline.
                String[] f = line.split(" ", 2);
                out.writeInt(Integer.parseInt(f[0]));
                value(out, 0, utf(f[1].replace("\\n", "\n")));
            }
            write(OUT + "moregames_" + lang + ".dat", dat.toByteArray());
        }
        // catalogue: "[section]" lines, then "table key|title|..." rows
        Map<String, Map<Integer, List<String[]>>> sections = new LinkedHashMap<>();
        Map<Integer, List<String[]>> tables = null;
        for (String line : lines("catalogue.txt")) {
            if (line.startsWith("[")) {
                // The section name is the line without its first and last characters, so "[x]"
                // gives "x". The catalogue must open with a section line, since tables is null
                // until one is read.
                sections.put(line.substring(1, line.length() - 1), tables = new LinkedHashMap<>());
                continue;
            }
            String[] f = line.split(" ", 2);
            // The -1 limit keeps trailing empty fields, so "a|b|" gives three fields. Rows with
            // the same table number gather in one list, in the order they were first seen.
            tables.computeIfAbsent(Integer.parseInt(f[0]), k -> new ArrayList<>()).add(f[1].split("\\|", -1));
        }
        dat.reset();
        for (Map.Entry<String, Map<Integer, List<String[]>>> s : sections.entrySet()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            // Each table is written as its int number followed by one type 3 value whose items are
            // arrays of strings.
            for (Map.Entry<Integer, List<String[]>> t : s.getValue().entrySet()) {
                b.writeInt(t.getKey());
                ByteArrayOutputStream rows = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(rows);
                r.writeInt(t.getValue().size());
                for (String[] row : t.getValue()) value(r, 3, array(row));
                value(b, 3, rows.toByteArray());
            }
            // Each section is written as its name, then the body length, then the body, so a
            // reader can skip a whole section by its length.
            value(out, 0, utf(s.getKey()));
            out.writeInt(body.size());
            out.write(body.toByteArray());
        }
        write(OUT + "gs_moregames.bin", dat.toByteArray());
    }

    static List<String> lines(String name) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(new File(SRC + name).toPath(), StandardCharsets.UTF_8)) {
            // Only empty lines and lines starting with "#" are skipped; a line holding only spaces
            // is kept.
            if (!s.isEmpty() && !s.startsWith("#")) l.add(s);
        }
        return l;
    }

    // value := byte type, int length, payload (type 3: int count, then values)
    static void value(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
    }

    static byte[] utf(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * This builds only the array payload: the count, then each string as a type 0 value; callers
     * wrap it in a type 3 value.
     */
    static byte[] array(String[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(items.length);
        for (String s : items) value(out, 0, utf(s));
        return bytes.toByteArray();
    }

    // Plain shapes: box, circle, bar (7 frames: 3 empty, 4 filled), updown and leftright
    // (two arrow frames stacked or side by side).
    static byte[] png(String size, String shape, String colour) throws IOException {
        // The size is given as "WxH", for example "40x20". The colour is hex RGB, and Color(int)
        // makes it fully opaque.
        int w = Integer.parseInt(size.split("x")[0]), h = Integer.parseInt(size.split("x")[1]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(Integer.parseInt(colour, 16));
        g.setColor(c);
        if (shape.equals("box")) {
            g.fillRect(0, 0, w, h);
            g.setColor(c.darker());
            // drawRect covers width + 1 pixels, so w - 1 and h - 1 keep the outline inside the
            // image.
            g.drawRect(0, 0, w - 1, h - 1);
        } else if (shape.equals("circle")) {
            g.fillOval(0, 0, w, h);
        } else if (shape.equals("bar")) {
            // With w = 70, t is 10: columns 0–29 are light grey (the empty frames) and 30–69 are
            // the colour. If w is not a multiple of 7, for example 72, columns 70–71 stay
            // transparent.
            int t = w / 7;
            g.fillRect(3 * t, 0, 4 * t, h);
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(0, 0, 3 * t, h);
            g.setColor(Color.GRAY);
            for (int i = 0; i < 7; i++) {
                // Short grey ticks along the top and bottom edges span each frame's width.
                g.drawLine(i * t, 0, i * t + t - 1, 0);
                g.drawLine(i * t, h - 1, i * t + t - 1, h - 1);
            }
        } else if (shape.equals("updown")) {
            // With h = 20, m is 10: the upward arrow fills rows 0–9 and the downward arrow rows
            // 10–19.
            int m = h / 2;
            g.fillPolygon(new int[]{0, w / 2, w}, new int[]{m - 1, 0, m - 1}, 3);
            g.fillPolygon(new int[]{0, w / 2, w}, new int[]{m, h - 1, m}, 3);
        } else {
            // Any shape name not matched above draws two side-by-side arrows, one pointing left in
            // columns 0 to m-1 and one pointing right in columns m to w-1.
            int m = w / 2;
            g.fillPolygon(new int[]{m - 1, 0, m - 1}, new int[]{0, h / 2, h}, 3);
            g.fillPolygon(new int[]{m, w - 1, m}, new int[]{0, h / 2, h}, 3);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file is overwritten, and the folders in name must already exist.
        try (FileOutputStream f = new FileOutputStream(name)) {
            f.write(data);
        }
    }
}
