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
        waitFor(() -> current() != null, 5000);
        return current();
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // Polls until the condition holds or ms pass; returns whether it held.
    public static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }
}
