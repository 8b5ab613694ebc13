/*
 * Boots the game headless in the test JVM and drives it the way a user would. start launches the
 * emulator. toMainMenu builds on start, press and shows to get to the main menu. press and shows
 * never look at the screen: they poll the hub's static flags (pending keys, current screen, game
 * state, transition frames) through waitFor. The tests after the first depend on the statics that
 * earlier steps left behind. startServer launches StubServer.java as a separate java process and
 * returns once its port accepts a connection, so the network tests can use it at once.
 */
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots MicroEmulator in the test's JVM with no window (memory RMS, 240x320, game.jad's
// properties) and starts App on the system class loader, so tests share the game's statics.
// One boot per JVM: Surefire gives each test class a JVM of its own.
public final class EmulatorSupport {

    private EmulatorSupport() {}

    // Starts App; returns the screen it shows (the GameCanvas) or null after 5 s.
    public static Displayable start() throws InterruptedException {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "App"});
        // Headless.main returns before the MIDlet has set a screen, so this polls until the
        // display has one.
        waitFor(() -> current() != null, 5000);
        return current();
    }

    // Starts App and goes through a first start's language and sound screens to the main menu.
    public static GameCanvas toMainMenu() throws InterruptedException {
        GameCanvas canvas = (GameCanvas) start();
        // On a first start, screens 0 and 1 come before the main menu. 53 is the MIDP key code for
        // the 5 key, and it selects on each of them.
        for (int screen = 0; screen < 2; screen++) {
            // A missing screen throws here instead of letting later presses act on the wrong
            // screen.
            if (!shows(screen)) throw new IllegalStateException("no menu screen " + screen);
            press(53);
        }
        if (!shows(2)) throw new IllegalStateException("no main menu");
        return canvas;
    }

    // Presses and releases a key on the game's canvas; each returns once the game's loop has taken
    // it (or has stopped), so what the key does at once is done.
    public static void press(int key) throws InterruptedException {
        GameClient.worker.keyPressed(key);
        // The game sets keyPending or nextKeyPending for a press it has not yet handled. Both
        // being clear means the press has been taken. stopped ends the wait so that a key which
        // quits the game does not leave this waiting the full 5 s.
        waitFor(() -> !GameClient.keyPending && !GameClient.nextKeyPending || GameClient.stopped, 5000);
        // Leaves a gap between the taken press and the release, so the game does not see both in
        // one step.
        Thread.sleep(80);
        GameClient.worker.keyReleased(key);
        waitFor(() -> !GameClient.releasePending && !GameClient.nextReleasePending || GameClient.stopped, 5000);
    }

    // Waits until the hub shows menu screen n (GameClient.menuLists[n]) in the menu phase and its
    // transition is over (the hub takes keys again).
    public static boolean shows(int n) throws InterruptedException {
        // Every condition must hold together. frames <= 0 and a null nextScene mean the menu
        // transition has finished, so a key pressed right after this returns true is not lost to
        // the animation.
        return waitFor(() -> GameClient.menuLists != null && GameClient.currentScreen == GameClient.menuLists[n]
                && GameClient.gameState == 1 && GameClient.nextScene == null && GameClient.frames <= 0, 10000);
    }

    // Starts the stand-in server, stubs/StubServer.java, on the port; returns once it answers.
    public static Process startServer(int port) throws InterruptedException, IOException {
        Process server = new ProcessBuilder("java", "stubs/StubServer.java", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (!waitFor(() -> {
            // A successful connect proves the server is listening. The socket is closed at once by
            // try-with-resources.
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 20000)) throw new IllegalStateException("the stand-in server did not start");
        return server;
    }

    public static Displayable current() {
        // getMIDletAccess is null until the MIDlet is running, so callers may poll this before
        // then.
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // Polls until the condition holds or ms pass; returns whether it held.
    public static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Checks the condition before each 10 ms sleep, so a condition that already holds returns
        // true with no delay. The deadline is only checked after a failed check.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }
}
