import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the per-frame loop, drains a two-slot key press queue and a two-slot key release queue
 * inside paint(), and starts single phases on separate threads.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public App app;
    public boolean enabled;
    public boolean pending;
    public short value;
    public byte count;
    public int index;
    public int[] values;

    public GameCanvas(boolean polling, App midlet) {
        this.enabled = true;
        this.pending = false;
        this.value = 231;
        this.count = 5;
        this.index = 0;
        this.values = new int[5];
        this.setFullScreenMode(true);

        // Starting at -1 guarantees the first updateState() sees a mismatch with menuState and
        // runs its transition.
        Game.phase = -1;
        Game.polling = polling;
        Game.loaderMode = -1;
        // Must be assigned before the thread starts, because run() synchronizes on Game.canvas
        // straight away.
        Game.canvas = this;
        Game.thread = new Thread(this);
        Game.thread.start();
        Game.owner.canvas = this;

        this.app = midlet;
        Game.url = this.getProperty(Game.urlKey);
        Game.trialLocked = Game.url != null;
        // The property is in seconds and is stored in milliseconds, so "30" gives 30000. A
        // non-numeric value throws NumberFormatException out of the constructor.
        Game.timeout = this.getProperty(Game.timeKey) == null ? Game.timeout : Integer.parseInt(this.getProperty(Game.timeKey)) * 1000;
    }

    public final void run() {
        // Loader mode is read before the notify, so a starter woken by it can change
        // Game.loaderMode without affecting this thread.
        int token = Game.loaderMode;
        synchronized (Game.canvas) {
            Game.canvas.notifyAll();
        }
        // A non-negative loader mode runs a single phase on this thread instead of the render loop
        if (token >= 0) {
            try {
                // Any failure while running a phase ends the game.
                this.runPhase(token);
                return;
            } catch (Throwable e) {
                Game.quit();
                return;
            }
        }
        while (!Game.isDestroyed) {
            if (!this.isShown()) {
                Game.advanceScreen();
            }

            synchronized (Game.thread) {
                try {
                    if (!Game.repaintPending) {
                        if (Game.polling) {
                            // Polling wakes every millisecond. Otherwise the thread sleeps until
                            // notified, such as by paint() finishing a skipped frame.
                            Game.thread.wait(1L);
                        } else {
                            Game.thread.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (Game.polling || Game.repaintPending) {
                // Skip the repaint while a paint is still in progress
                Game.notifyNeeded = Game.paintState == 1;
                if (!Game.notifyNeeded) {
                    Game.paintState = 0;
                    this.repaint(0, 0, 176, 220);

                    try {
                        Thread.sleep(15L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Only repaints requested by the loop do any work. Other system paint calls are ignored.
        if ((Game.polling || Game.repaintPending) && Game.paintState == 0) {
            try {
                synchronized (Game.thread) {
                    Game.paintState = 1;
                }

                this.updateState();
                // Promotes the queued second press once the first slot is free. A third press made
                // before then overwrites the second.
                if (!Game.keyPending && Game.nextKeyPending) {
                    Game.keyPending = true;
                    Game.nextKeyPending = false;
                    Game.pendingKey = Game.nextKey;
                }

                if (Game.keyPending) {
                    this.handlePress(Game.pendingKey, this.mapKey(Game.pendingKey));
                    Game.keyPending = false;
                }

                this.paintCurrent(graphics);
                if (!Game.releasePending && Game.nextReleasePending) {
                    Game.releasePending = true;
                    Game.nextReleasePending = false;
                    Game.pendingRelease = Game.nextRelease;
                }

                if (Game.releasePending) {
                    this.handleRelease(Game.pendingRelease, this.mapKey(Game.pendingRelease));
                    Game.releasePending = false;
                }
            } catch (Throwable e) {
                Game.quit();
            } finally {
                // Always clears the request and marks the paint done, even after a failure, so the
                // loop never stalls waiting on state 1.
                synchronized (Game.thread) {
                    Game.repaintPending = false;
                    Game.paintState = 2;
                    if (Game.notifyNeeded && !Game.repaintPending) {
                        Game.thread.notify();
                    }
                }
            }

        }
    }

    public final void hideNotify() {
        Game.advanceScreen();
    }

    public final void showNotify() {
    }

    public final void keyRepeated(int keyCode) {
        // The flag lets the following release leave arrowState unchanged.
        if (Game.isRepeatAllowed()) {
            Game.repeating = true;
            this.keyPressed(keyCode);
        }
    }

    public final void keyPressed(int keyCode) {
        // The '#' key is ignored
        if (keyCode != 35) {
            if (!Game.keyPending) {
                Game.keyPending = true;
                Game.pendingKey = keyCode;
            } else {
                Game.nextKeyPending = true;
                Game.nextKey = keyCode;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode != 35) {
            if (!Game.releasePending) {
                Game.releasePending = true;
                Game.pendingRelease = keyCode;
            } else {
                Game.nextReleasePending = true;
                Game.nextRelease = keyCode;
            }
        }
    }

    /**
     * Maps keypad digits to MIDP game actions: 2 gives UP (1), 4 gives LEFT (2), 5 gives FIRE (8),
     * 6 gives RIGHT (5), 8 gives DOWN (6). The '#', '*', 7 and 9 keys map to 0. Code -7 passes
     * through unchanged.
     */
    private int mapKey(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -7:
                action = -7;
                break;
            case 35:
            case 42:
            case 55:
            case 57:
                break;
            case 50:
                action = 1;
                break;
            case 52:
                action = 2;
                break;
            case 53:
                action = 8;
                break;
            case 54:
                action = 5;
                break;
            case 56:
                action = 6;
                break;
            default:
                try {
                    // getGameAction throws for codes that are not valid key codes, and those codes
                    // then map to 0.
                    action = this.getGameAction(keyCode);
                } catch (Exception e) {
                }
        }

        return action;
    }

    public final void updateState() throws Exception {
        // Loops until phase catches up, because a transition such as initMenus or continueGame may
        // change menuState again.
        while (Game.phase != Game.menuState) {
            switch (Game.phase = Game.menuState) {
                case 0:
                    Game.initMenus();
                case 1:
                case 2:
                case 3:
                default:
                    break;
                case 4:
                case 5:
                    if (Game.quitRequested) {
                        if (Game.url == null) {
                            Game.continueGame(false);
                        } else {
                            this.openUrl(Game.url);
                        }
                    } else {
                        Game.continueGame(false);
                    }

                    if (Game.board != null) {
                        Game.board.dispose();
                        Game.board = null;
                    }
            }

            // Input queued for the old state is dropped after every transition.
            Game.releasePending = false;
            Game.nextReleasePending = false;
            Game.keyPending = false;
            Game.nextKeyPending = false;
        }

    }

    private void runPhase(int phase) throws Exception {
        switch (phase) {
            case 0:
                Game.rowCount = 5;
                Game.counter = 14;
                Game.scrollSpeed = 0;
                Game.buildScreen();
                if (Game.langIndex != -1) {
                    Game.showScreen(Game.screenIds[1], 4);
                } else {
                    Game.showScreen(Game.screenIds[0], 4);
                }
                break;
            case 1:
                Game.rowCount = 5;
                Game.counter = 21;
                Game.scrollSpeed = 0;
                Game.clearCursor();
                Game.locked = Game.sizeIndex;
                Game.board = new GameBoard();
                Game.board.languageCode = this.enabled;
                Game.board.pending = this.pending;
                Game.board.value = this.value;
                Game.board.count = this.count;
                Game.boardIndex = this.index;
                Game.board.values = this.values;
                Game.board.start();
                // Hands control to phase 3, which paints the board and routes keys to it.
                Game.menuState = 3;
                break;
            case 2:
                Game.rowCount = 5;
                Game.counter = 9;
                Game.scrollSpeed = 0;
                if (Game.board != null) {
                    Game.board.dispose();
                    Game.board = null;
                }

                Game.stepCursor();
                Game.showScreen(Game.itemCount2);
                if (Game.resumeFlag) {
                    this.openUrl(Game.url);
                }
                break;
            case 3:
                try {
                    Game.midlet.platformRequest(Game.pendingUrl);
                } catch (ConnectionNotFoundException e) {
                } catch (SecurityException e) {
                }

                Game.quit();
        }

    }

    public final void paintCurrent(Graphics graphics) {
        // Only phases 1 and 3 draw anything.
        switch (Game.phase) {
            case 0:
                return;
            case 1:
                break;
            case 2:
            default:
                return;
            case 3:
                if (Game.trialLocked && !Game.boardSeen) {
                    Game.boardSeen = true;
                }

                Game.board.paint(graphics);
                return;
            case 4:
            case 5:
                return;
        }

        try {
            Game.paintScreen(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void handlePress(int keyCode, int mappedKey) {
        Game.arrowState = keyCode;
        switch (Game.phase) {
            case 0:
                return;
            case 1:
                try {
                    if (keyCode == -6) {
                        // In phase 1, code -6 always acts as FIRE (8).
                        mappedKey = 8;
                    }

                    Game.handleKey(keyCode, mappedKey);
                } catch (Exception e) {
                }

                return;
            case 2:
            default:
                return;
            case 3:
                // The board sees the key before cancelled is set.
                Game.board.handleKey(keyCode, mappedKey);
                if (keyCode == -7) {
                    Game.board.cancelled = true;
                }

                return;
            case 4:
            case 5:
                if (keyCode == -7) {
                    Game.continueGame(false);
                }

                if (keyCode == -6) {
                    if (Game.url == null) {
                        Game.continueGame(false);
                    } else {
                        this.openUrl(Game.url);
                    }
                }
        }
    }

    public final void handleRelease(int keyCode, int mappedKey) {
        if (Game.repeating) {
            Game.repeating = false;
        } else {
            Game.arrowState = 16777215;
        }

    }

    public final String currentMessage() {
        return Game.langIndex != -1 ? Game.messages[Game.langIndex] : Game.messages[0];
    }

    public final String getProperty(String key) {
        return this.app.getAppProperty(key);
    }

    public final Display getDisplay() {
        return Game.display;
    }

    public final void quit() {
        Game.quit();
    }

    public final void openUrl(String url) {
        // The URL must be stored before the state change, because phase 3 passes Game.pendingUrl
        // to platformRequest.
        Game.pendingUrl = url;
        Game.setState(3);
    }
}
