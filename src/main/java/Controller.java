/*
 * Bridges the More Games component to the game canvas. show builds and starts a MoreGamesCanvas,
 * then switches the menu state. From then on paint runs the component's fixed 100 ms ticks and
 * draws it centred, and keyPressed turns device keys into the component's key codes. The component
 * calls back here for one system font handle, text measuring and wrapping, the platform's link and
 * display, and SMS sending; the SMS runs on its own thread and its outcome comes back through
 * setPendingAction. navigate releases the component, and every path except navigate checks that
 * screen is non-null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Owner of the More Games component (GameClient.controller): main-menu item 2 opens it with
 * show(0, null). While it is open the canvas is in phase 6 and hands each frame to paint() and
 * each key to keyPressed(). It also serves the component's calls: properties, fonts and text,
 * links, the number box and SMS, and leaving back to the main menu.
 */
public final class Controller implements CommandListener, Runnable {
    public GameCanvas canvas;
    public MoreGamesCanvas screen;
    public int screenWidth = 240;
    public int screenHeight = 320;
    // Line height of each font handle; handle 1 is the one chooseFont gives.
    public int[] fontSizes = new int[2];
    public int userId;

    private Font font;
    private long lastTick;
    private String smsNumber;
    private String smsText;

    public void show(int id, Object args) {
        // The component's resource files: /moregames.dat and /moregames_<language>.dat
        GameClient.basePath = "/moregames";
        GameClient.extension = "dat";
        MoreGamesCanvas mg = new MoreGamesCanvas();
        // screen and menuState change only when loading starts; if it fails, both are left as they
        // were.
        if (mg.startLoading((Object[])args)) {
            screen = mg;
            lastTick = System.currentTimeMillis();
            GameClient.menuState = 6;
        }
    }

    public void paint(Graphics g) {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        long now = System.currentTimeMillis();
        // tick() assumes 100 ms steps; a long stall (e.g. the number box) is not caught up.
        if (now - lastTick > 1000) lastTick = now - 100;
        // The loop catches up in whole 100 ms steps; 250 ms elapsed runs two ticks and leaves 50
        // ms for the next frame.
        for (; screen != null && now - lastTick >= 100; lastTick += 100) {
            screen.tick();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screen == null) return;
        // The component lays out 176x220: centre it.
        int dx = (screenWidth - 176) / 2;
        int dy = (screenHeight - 220) / 2;
        g.translate(dx, dy);
        screen.paintScreen(g);
        // The translation is undone so that later drawing starts from the origin again.
        g.translate(-dx, -dy);
    }

    // The component's keys: 1 select, 2 back, 3 right, 4 left, 5 up, 6 down, 48 the 0 key.
    public void keyPressed(int keyCode, int action) {
        // The order of tests matters: 48 comes first, then the soft keys -6 and -7, then the game
        // actions. So a key that maps to FIRE still gives select.
        int key = keyCode == 48 ? 48 : keyCode == -6 || action == Canvas.FIRE ? 1 : keyCode == -7 ? 2
                : action == Canvas.RIGHT ? 3 : action == Canvas.LEFT ? 4 : action == Canvas.UP ? 5
                : action == Canvas.DOWN ? 6 : 0;
        if (screen == null || key == 0) return;
        // The repeating flag sends the same key code to onKey instead of handleKey.
        if (GameClient.repeating) {
            screen.onKey(key);
        } else {
            screen.handleKey(key);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (screen != null) screen.onCommand(c);
    }

    // Leaves the component for the main menu.
    public void navigate(int id, boolean flag) {
        // screen must be non-null here. Clearing it stops paint and keyPressed from forwarding to
        // the released component.
        screen.release();
        screen = null;
        GameClient.enterScene(GameClient.menuLists[2], 4);
    }

    public String decode(Object key) {
        return key == null ? null : canvas.getProperty(key.toString());
    }

    public byte chooseFont(int[] sizes, int style) {
        // The requested sizes and style are ignored; every call gives the small plain system font
        // under handle 1.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontSizes[1] = font.getHeight();
        return 1;
    }

    // After a language change: the system font covers every language, so it stays.
    public void setOption(int[] sizes, int style, byte handle) {
    }

    public void clearData() {
        // After this, textWidth, drawText and wrapText need chooseFont again, because they use
        // font directly.
        font = null;
    }

    public int textWidth(String s, byte handle) {
        return font.stringWidth(s);
    }

    // Colour 0 is dark text, 1 light text on a panel; anchor 17 centres, 0 and 16 are top-left.
    public void drawText(Graphics g, byte handle, byte colour, String s, int x, int y, int anchor,
            int clipX, int clipY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(colour == 1 ? 16579836 : 0);
        g.setFont(font);
        // Only the HCENTER bit of the anchor is honoured, and text is always placed by its top.
        g.drawString(s, x, y, (anchor & Graphics.HCENTER) != 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    // Lines of at most width pixels; "\n" starts a new line, long words are cut.
    public String[] wrapText(String s, int width, byte handle) {
        Vector lines = new Vector();
        // The test start <= length lets a trailing newline give a final empty line: "a\n" gives
        // {"a", ""}.
        for (int start = 0; start <= s.length(); ) {
            int end = s.indexOf('\n', start);
            if (end < 0) end = s.length();
            String line = s.substring(start, end);
            while (line.length() > 1 && font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) cut--;
                int space = line.lastIndexOf(' ', cut);
                // The cut moves back to the last space at or before the fitting prefix when there
                // is one after position 0. The remainder is trimmed so the next line does not
                // start with that space.
                if (space > 0) cut = space;
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
            start = end + 1;
        }
        return GameClient.toStringArray(lines);
    }

    public void openLink(String url) throws Exception {
        canvas.app.platformRequest(url);
    }

    public void showInput(TextBox box) {
        canvas.getDisplay().setCurrent(box);
    }

    public void finishInput(Controller owner) {
        canvas.getDisplay().setCurrent(canvas);
    }

    // Nothing to do: the game's loop repaints every frame.
    public void repaint() {
    }

    public void serviceRepaints() {
    }

    // Kind 2 sends args {Integer, number, text} by SMS; the result comes back through
    // setPendingAction (1 sent, 2 failed).
    public boolean request(int kind, Object[] args, boolean wait) {
        if (kind != 2) return false;
        // args[0] is not read; the number and text are stored in fields for run() to use.
        smsNumber = (String)args[1];
        smsText = (String)args[2];
        // Sending runs on its own thread so the caller returns at once; the wait flag is ignored.
        new Thread(this).start();
        return true;
    }

    public void run() {
        boolean sent = SmsSender.send(smsNumber, smsText);
        // If the component was left in the meantime, the result is dropped.
        if (screen != null) screen.setPendingAction(sent ? 1 : 2);
    }
}
