// Stand-in for the game's leaderboard and more-games servers; not the real servers. JDK only.
// Run: java stubs/StubServer.java [port [file]] (default 8650); the players are kept in the
// file, read at start and written after each change, or with no file in memory only.
// /hiscore answers the hub's POSTs (X-R-type register, login, change_name, send_results,
// get_stats); /moregames and /games serve More Games; /buy is a plain page for the trial's buy
// link (it sells nothing).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

public class StubServer {

    static class Player {
        String uid;
        String name;
        boolean sent;
        int stamp;
        int[] scores = new int[6];
        byte[] achievements = new byte[12];
    }

    // A field of the request tree: a type with bit 0x8000 holds fields, any other holds data.
    static class Node {
        int type;
        byte[] data;
        List<Node> kids = new ArrayList<Node>();

        Node find(int t) {
            for (Node n : kids) {
                if (n.type == t) {
                    return n;
                }
            }
            return null;
        }

        DataInputStream in(int t) throws IOException {
            Node n = find(t);
            if (n == null || n.data == null) {
                throw new IOException("no field " + t);
            }
            return new DataInputStream(new ByteArrayInputStream(n.data));
        }
    }

    final Map<String, Player> players = new LinkedHashMap<String, Player>();
    final Random random = new Random();
    File file;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8650;
        start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("StubServer: http://localhost:" + port + "/hiscore");
    }

    // Port 0 takes a free port: server.getAddress().getPort(). File null: players in memory only.
    public static HttpServer start(int port, File file) throws IOException {
        final StubServer stub = new StubServer();
        stub.file = file;
        if (file != null && file.exists()) {
            stub.load();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                stub.dispatch(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/hiscore")) {
            hiscore(ex);
        } else if (path.equals("/buy")) {
            reply(ex, 200, "text/html", "<html><body><p>Stand-in buy page: nothing is sold here.</p></body></html>".getBytes("UTF-8"));
        } else if (path.equals("/moregames")) {
            moreGames(ex);
        } else if (path.startsWith("/games")) {
            reply(ex, 200, "text/html", "<html><body><p>Stand-in game page.</p></body></html>".getBytes("UTF-8"));
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    // The reply is always HTTP 200; the hub reads the outcome from X-Status: 200 done, 400 a bad
    // request (shown as the network error), 401 an unknown uid (shown as the error message).
    void hiscore(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status;
        try {
            Node request = readRequest(ex.getRequestBody());
            status = request == null ? 400 : answer(ex.getRequestHeaders().getFirst("X-R-type"),
                    ex.getRequestHeaders().getFirst("X-User-uid"), request, new DataOutputStream(body));
        } catch (IOException e) {
            status = 400;
        }
        System.out.println(ex.getRequestHeaders().getFirst("X-R-type") + ": " + status);
        ex.getResponseHeaders().set("X-Status", String.valueOf(status));
        reply(ex, 200, "application/octet-stream", frame(status == 200 ? body.toByteArray() : new byte[0]));
    }

    synchronized int answer(String type, String uid, Node req, DataOutputStream out) throws IOException {
        Player me = uid == null ? null : players.get(uid);
        if ("register".equals(type)) {
            me = new Player();
            do {
                me.uid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            } while (players.containsKey(me.uid));
            me.name = displayName(req.in(12).readUTF(), me);
            players.put(me.uid, me);
            save();
            put(out, 13, utf(me.uid));
            put(out, 14, utf(me.name));
        } else if ("login".equals(type)) {
            if (!players.containsKey(req.in(13).readUTF())) {
                return 401;
            }
            put(out, 15, new byte[] {1});
        } else if ("change_name".equals(type)) {
            if (me == null) {
                return 401;
            }
            me.name = displayName(req.in(12).readUTF(), me);
            save();
            put(out, 15, new byte[] {1});
            put(out, 14, utf(me.name));
        } else if ("send_results".equals(type)) {
            if (me == null) {
                return 401;
            }
            for (Node entry : items(req.find(0x9000))) {
                int game = entry.in(0x16).readByte();
                if (game >= 0 && game < 6) {
                    me.scores[game] = Math.max(me.scores[game], entry.in(0x12).readInt());
                }
                if (entry.find(0x13) != null) {
                    me.stamp = entry.in(0x13).readInt();
                }
            }
            req.in(24).readFully(me.achievements);
            me.sent = true;
            save();
        } else if ("get_stats".equals(type)) {
            final int game = req.in(22).readByte();
            int count = req.in(21).readByte() & 0xFF;
            int limit = req.in(20).readByte();
            if (game < 0 || game >= 6) {
                return 400;
            }
            // Limit 1 keeps the scores sent on the caller's day (the day stamp comes with type 0).
            List<Player> rows = new ArrayList<Player>();
            for (Player p : players.values()) {
                if (p.sent && (limit == 0 || me != null && p.stamp == me.stamp)) {
                    rows.add(p);
                }
            }
            rows.sort((a, b) -> b.scores[game] - a.scores[game]);
            int n = Math.min(count, rows.size());
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (int i = 0; i < n; i++) {
                Player p = rows.get(i);
                ByteArrayOutputStream row = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(row);
                put(r, 0x0c, utf(p.name));
                put(r, 0x12, int4(p.scores[game]));
                put(r, 0x19, new byte[] {(byte) (p == me ? 1 : 0)});
                put(new DataOutputStream(list), 0x9001, row.toByteArray());
            }
            put(out, 26, int4(n));
            put(out, 0x9000, list.toByteArray());
            put(out, 18, int4(me == null ? 0 : me.scores[game]));
        } else {
            return 400;
        }
        return 200;
    }

    // The file: count, then per player uid, name, sent, day stamp, 6 scores, 12 achievement bytes.
    void load() throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int n = in.readInt(); n > 0; n--) {
                Player p = new Player();
                p.uid = in.readUTF();
                p.name = in.readUTF();
                p.sent = in.readBoolean();
                p.stamp = in.readInt();
                for (int i = 0; i < 6; i++) {
                    p.scores[i] = in.readInt();
                }
                in.readFully(p.achievements);
                players.put(p.uid, p);
            }
        }
    }

    void save() throws IOException {
        if (file == null) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(players.size());
            for (Player p : players.values()) {
                out.writeUTF(p.uid);
                out.writeUTF(p.name);
                out.writeBoolean(p.sent);
                out.writeInt(p.stamp);
                for (int score : p.scores) {
                    out.writeInt(score);
                }
                out.write(p.achievements);
            }
        }
    }

    // The name trimmed, with a number added while another player has it.
    String displayName(String name, Player me) {
        String base = name.trim().length() > 0 ? name.trim() : "PLAYER";
        String s = base;
        for (int n = 2; taken(s, me); n++) {
            s = base + n;
        }
        return s;
    }

    boolean taken(String name, Player me) {
        for (Player p : players.values()) {
            if (p != me && name.equals(p.name)) {
                return true;
            }
        }
        return false;
    }

    // The framing both sides use: seed, multiplier, modulus, length, the tree, CRC-32 of the tree.
    // Seed 0 leaves the tree as it is; a request with another seed is refused.
    static Node readRequest(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int seed = in.readInt();
        in.readInt();
        in.readInt();
        int length = in.readInt();
        if (seed != 0 || length < 0 || length > 2097152) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        if (in.readInt() != crc(data)) {
            return null;
        }
        Node root = new Node();
        parse(new DataInputStream(new ByteArrayInputStream(data)), root, length);
        return root;
    }

    static void parse(DataInputStream in, Node parent, int remaining) throws IOException {
        while (remaining > 0) {
            Node n = new Node();
            n.type = in.readUnsignedShort();
            int length = in.readUnsignedShort();
            remaining -= 4 + length;
            if ((n.type & 0x8000) != 0) {
                parse(in, n, length);
            } else {
                n.data = new byte[length];
                in.readFully(n.data);
            }
            parent.kids.add(n);
        }
    }

    // Items of a list are fields of type list+1; the hub leaves that wrapper out when each item
    // holds a single field of one type, so such items are wrapped here as the hub's reader does.
    static List<Node> items(Node list) {
        List<Node> items = new ArrayList<Node>();
        if (list != null) {
            for (Node n : list.kids) {
                if (n.type != list.type + 1) {
                    Node wrap = new Node();
                    wrap.type = list.type + 1;
                    wrap.kids.add(n);
                    n = wrap;
                }
                items.add(n);
            }
        }
        return items;
    }

    static byte[] frame(byte[] tree) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(0);
        out.writeInt(125);
        out.writeInt(2796203);
        out.writeInt(tree.length);
        out.write(tree);
        out.writeInt(crc(tree));
        return b.toByteArray();
    }

    static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }

    static void put(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeShort(type);
        out.writeShort(data.length);
        out.write(data);
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // More games: GET /moregames?key=..&job=..&lang=..[&id=game]. Job 0 (the catalogue) and job 1
    // (a game's details) answer one value as GameClient.readValue reads it: byte type, int length,
    // payload (0 a UTF-8 string, 3 an array: int count, then values). Job 2 answers a picture.
    void moreGames(HttpExchange ex) throws IOException {
        String query = "&" + ex.getRequestURI().getQuery() + "&";
        String link = "http://localhost:" + ex.getLocalAddress().getPort() + "/games/";
        if (query.contains("&job=0&")) {
            // new games g5 and g6 for the category "action": rows as in gs_moregames.bin, with
            // the link itself in [3] and "" in [5] (the picture is downloaded)
            byte[] games = mgArray(mgRow("g5", "Sky Jump", "Jump from cloud to cloud.", link),
                    mgRow("g6", "Gem Swap", "Swap the gems to line up three.", link));
            reply(ex, 200, "application/octet-stream", mgArray(games, mgArray(), mgString("action,puzzle"),
                    mgArray(mgString("action,g1,g2,g4,g5,g6"), mgString("puzzle,g3"))));
        } else if (query.contains("&job=1&")) {
            reply(ex, 200, "application/octet-stream",
                    mgArray(mgString("Race the other ships among the stars."), mgString("")));
        } else if (query.contains("&job=2&")) {
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(80, 56,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = picture.getGraphics();
            g.setColor(new java.awt.Color(0x6699CC));
            g.fillRect(0, 0, 80, 56);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(picture, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    static byte[] mgRow(String key, String title, String text, String link) throws IOException {
        return mgArray(mgString(key), mgString(title), mgString(text), mgString(link + key),
                mgString("mg_icon.png"), mgString(""), mgString("0"), mgString("0"));
    }

    static byte[] mgString(String s) throws IOException {
        return mgValue(0, s.getBytes("UTF-8"));
    }

    static byte[] mgArray(byte[]... values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(values.length);
        for (byte[] v : values) {
            b.write(v);
        }
        return mgValue(3, b.toByteArray());
    }

    static byte[] mgValue(int type, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        return b.toByteArray();
    }
}
