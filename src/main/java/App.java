import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class App extends MIDlet implements Runnable, PlayerListener {

	public final void startApp() throws MIDletStateChangeException {
		// startApp can be called again after pauseApp; this guard keeps the setup below to the
		// first call.
		if (GameThread.midlet == null) {
			GameThread.midlet = this;
			GameThread.langPackValue = getAppProperty(GameThread.langPackProperty);
			// A missing or empty Mg-Impl or Mg-navigation property switches music off; either one
			// is enough.
			if (getAppProperty("Mg-Impl") == null || getAppProperty("Mg-Impl").equals(new String(""))) {
				GameThread.musicOn = false;
			}
			if (getAppProperty("Mg-navigation") == null || getAppProperty("Mg-navigation").equals(new String(""))) {
				GameThread.musicOn = false;
			}
			if (getAppProperty(GameThread.leaderboardProperty) != null && getAppProperty(GameThread.leaderboardProperty).equals(new String("no"))) {
				GameThread.hasPending = false;
			}
			if (getAppProperty(GameThread.vendorProperty) != null) {
				GameThread.vendor = getAppProperty(GameThread.vendorProperty);
			}
			GameThread.appVersion = getAppProperty("MIDlet-Version");
			// A failed load is ignored, so startup goes on with whatever values GameThread already
			// holds.
			try {
				GameThread.loadData();
			}
			catch (Exception e) {}
			GameThread.menuState = 0;
			GameThread.loadResources();
			GameThread.display = Display.getDisplay(GameThread.midlet);
			GameThread.display.setCurrent(new GameCanvas(true, this));
			GameThread.initGame();
			GameThread.serverUrl = getAppProperty(GameThread.hiscoreHtmlProperty);
			// timeMillis holds milliseconds only until HOUR, MINUTE and SECOND are set to 0, 0 and
			// 1; it is then overwritten with seconds.
			GameThread.timeMillis = System.currentTimeMillis();
			GameThread.date = new Date(GameThread.timeMillis);
			GameThread.calendar = Calendar.getInstance();
			GameThread.calendar.setTime(GameThread.date);
			GameThread.calendar.set(Calendar.HOUR, 0);
			GameThread.calendar.set(Calendar.MINUTE, 0);
			GameThread.calendar.set(Calendar.SECOND, 1);
			GameThread.date = GameThread.calendar.getTime();
			// stored in seconds
			GameThread.timeMillis = GameThread.date.getTime() / 1000L;
			// An empty track name is turned into null so later checks only need to test for null.
			if (GameThread.currentSound != null && GameThread.currentSound.equals(new String("")))
				GameThread.currentSound = null;

			// A null or empty player name puts the game in demo mode.
			if(GameThread.playerName == null)
				GameThread.isDemo = true;
			if (GameThread.playerName != null && GameThread.playerName.equals(new String("")))
				GameThread.isDemo = true;
		}
	}

	public final void pauseApp() {
		// The canvas is paused only in frame 3 with a non-null canvas; sound stops in every case.
		if (GameThread.frame == 3 && GameThread.canvas != null) {
			GameThread.canvas.paused = true;
			GameThread.canvas.stopRequested = true;
		}
		GameThread.stopSound();
	}

	public final void destroyApp(boolean flag) throws MIDletStateChangeException {}

	public final void run() {
		try {
			switch (GameThread.fontSpacing) {
				case 0:
					if (GameThread.currentSound != null && !GameThread.currentSound.equals(""))
						GameThread.loadTrack(GameThread.currentSound);
					else
						GameThread.currentSound = GameThread.findTrack(GameThread.playerName);
					// errorCode 1 skips both the request and playback.
					if (GameThread.errorCode != 1) {
						// isTrial is cleared after the request, so it is sent only once.
						if (GameThread.isTrial) {
							GameThread.sendRequest();
							GameThread.isTrial = false;
						}
						if (GameThread.currentSound != null) {
							GameThread.prepareTrack();
							GameThread.playLoop(GameThread.cursor, GameThread.count, GameThread.autoPlay);
						}
					}
					break;

				default:
					break;
			}
		}
		catch (Exception exception) {}
		// Reached even when the work above throws, since the catch swallows every exception.
		GameThread.isLoggedIn = true;
	}

	public final void playerUpdate(Player player, String s, Object obj) {
		// Event names are compared by reference, so they match only when the player passes these
		// same interned constants.
		if (s == "deviceUnavailable") {
			// Remembers whether track 0 was current when the device was lost, so music restarts on
			// regain only in that case.
			GameThread.musicOn2 = GameThread.currentTrack == 0;
			GameThread.stopMusic();
		} else
		if (s == "deviceAvailable" && GameThread.musicOn2) {
			GameThread.musicOn2 = false;
			GameThread.stopMusic();
			GameThread.enableSound(0);
		}
	}
}
