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
		if (GameClient.app == null) {
			GameClient.app = this;
			GameClient.locale = getAppProperty(GameClient.langPackName);
			// A missing or empty Mg-Impl or Mg-navigation property switches More Games off;
			// either one is enough.
			if (getAppProperty("Mg-Impl") == null || getAppProperty("Mg-Impl").equals("")) {
				GameClient.moreGamesEnabled = false;
			}
			if (getAppProperty("Mg-navigation") == null || getAppProperty("Mg-navigation").equals("")) {
				GameClient.moreGamesEnabled = false;
			}
			if (getAppProperty(GameClient.leaderboardKey) != null && getAppProperty(GameClient.leaderboardKey).equals("no")) {
				GameClient.hiscoreEnabled = false;
			}
			if (getAppProperty(GameClient.vendorKey) != null) {
				GameClient.vendor = getAppProperty(GameClient.vendorKey);
			}
			GameClient.vendorInfo = getAppProperty("MIDlet-Version");
			// A failed load is ignored, so startup goes on with whatever values GameClient already
			// holds.
			try {
				GameClient.loadRecords();
			}
			catch (Exception e) {}
			GameClient.menuState = 0;
			GameClient.initResources();
			GameClient.display = Display.getDisplay(GameClient.app);
			GameClient.display.setCurrent(new GameCanvas(true, this));
			GameClient.loadServerConfig();
			GameClient.serverUrl = getAppProperty(GameClient.hiscoreKey);
			// startTime holds milliseconds only until HOUR_OF_DAY, MINUTE and SECOND are set to 0, 0
			// and 1; it is then overwritten with seconds.
			GameClient.startTime = System.currentTimeMillis();
			GameClient.startDate = new Date(GameClient.startTime);
			GameClient.calendar = Calendar.getInstance();
			GameClient.calendar.setTime(GameClient.startDate);
			GameClient.calendar.set(Calendar.HOUR_OF_DAY, 0);
			GameClient.calendar.set(Calendar.MINUTE, 0);
			GameClient.calendar.set(Calendar.SECOND, 1);
			GameClient.startDate = GameClient.calendar.getTime();
			// stored in seconds
			GameClient.startTime = GameClient.startDate.getTime() / 1000L;
			// An empty uid is turned into null so later checks only need to test for null.
			if (GameClient.uid != null && GameClient.uid.equals(""))
				GameClient.uid = null;

			// A null or empty player name sends the player to name entry first.
			if(GameClient.playerName == null)
				GameClient.nameConfirmed = true;
			if (GameClient.playerName != null && GameClient.playerName.equals(""))
				GameClient.nameConfirmed = true;
		}
	}

	public final void pauseApp() {
		// The board is paused only in state 3 with a board present; sound stops in every case.
		if (GameClient.gameState == 3 && GameClient.board != null) {
			GameClient.board.pendingStop = true;
			GameClient.board.finishing = true;
		}
		GameClient.stopAllSound();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

	public final void run() {
		try {
			switch (GameClient.listIndex) {
				case 0:
					if (GameClient.uid != null && !GameClient.uid.equals(""))
						GameClient.login(GameClient.uid);
					else
						GameClient.uid = GameClient.register(GameClient.playerName);
					// errorState 1 (a failed login or register) skips the requests below.
					if (GameClient.errorState != 1) {
						// renamePending is cleared after the request, so it is sent only once.
						if (GameClient.renamePending) {
							GameClient.changeName();
							GameClient.renamePending = false;
						}
						if (GameClient.uid != null) {
							GameClient.sendResults();
							GameClient.fetchStats(GameClient.statsFilter, GameClient.statsLimit, GameClient.musicFlag);
						}
					}
					break;

				default:
					break;
			}
		}
		catch (Exception exception) {}
		// Reached even when the work above throws, since the catch swallows every exception.
		GameClient.hasEntries = true;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Event names are compared by reference, so they match only when the player passes these
		// same interned constants.
		if (event == "deviceUnavailable") {
			// Remembers whether track 0 was current when the device was lost, so music restarts on
			// regain only in that case.
			GameClient.paused = GameClient.currentTrack == 0;
			GameClient.stopPlayer();
		} else
		if (event == "deviceAvailable" && GameClient.paused) {
			GameClient.paused = false;
			GameClient.stopPlayer();
			GameClient.playTrack(0);
		}
	}
}
