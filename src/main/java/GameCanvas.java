/*
 * Drives a full-screen MIDP game canvas: a background thread waits for repaint requests (or polls
 * every millisecond) and asks for a 240x320 repaint, and paint() does the frame's work. Each paint
 * first applies any change of GameClient.menuState, then handles one queued key press, draws the
 * current state and handles one queued release. The key callbacks only fill two-slot queues in
 * GameClient, so input is acted on inside paint. The same run() also serves as a one-shot loader
 * when GameClient.workerState is non-negative. GameClient.paintState goes 0 (requested), 1
 * (painting), 2 (done) between loop and paint, under a lock on GameClient.thread.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public App app;
    /**
     * These settings, together with hue, minutes, index and values, are copied into each new
     * GameBoard when phase 1 runs; values is assigned by reference, so the board and this canvas
     * share one array.
     */
    public boolean enabled;
    public boolean pending;
    public short hue;
    public byte minutes;
    public int index;
    public int[] values;

    /**
     * Resets GameClient to no game state and starts a thread; workerState is -1 here, so that
     * thread enters the render loop rather than a loader phase.
     */
    public GameCanvas(boolean polling, App midlet) {
        this.enabled = true;
        this.pending = false;
        this.hue = 231;
        this.minutes = 5;
        this.index = 0;
        this.values = new int[5];
        this.setFullScreenMode(true);

        GameClient.gameState = -1;
        GameClient.polling = polling;
        GameClient.workerState = -1;
        // Must be assigned before the thread starts, because run() synchronizes on GameClient.worker
        // straight away.
        GameClient.worker = this;
        GameClient.thread = new Thread(this);
        GameClient.thread.start();
        GameClient.controller.canvas = this;

        this.app = midlet;
        // A present trial property marks the trial active and is later the URL handed to openUrl
        // from states 4 and 5.
        GameClient.trialTimeText = this.getProperty(GameClient.trialHtmlName);
        GameClient.trialActive = GameClient.trialTimeText != null;
        // The time property is multiplied by 1000, so "30" gives 30000; when absent the existing
        // GameClient.timeLimit is kept, and a non-numeric value makes parseInt throw out of the
        // constructor.
        GameClient.timeLimit = this.getProperty(GameClient.trialTimeKey) == null ? GameClient.timeLimit : Integer.parseInt(this.getProperty(GameClient.trialTimeKey)) * 1000;
    }

    public final void run() {
        // Loader mode is read before the notify, so a starter woken by it can change
        // GameClient.workerState without affecting this thread.
        int phase = GameClient.workerState;
        synchronized (GameClient.worker) {
            GameClient.worker.notifyAll();
        }
        // A non-negative loader mode runs a single phase on this thread instead of the render loop
        if (phase >= 0) {
            try {
                this.runPhase(phase);
                return;
            } catch (Throwable e) {
                // Any failure in a loader phase ends the application.
                GameClient.exitApp();
                return;
            }
        }
        // Runs until GameClient.stopped is set; a hidden canvas ends the game on every pass.
        while (!GameClient.stopped) {
            if (!this.isShown()) {
                GameClient.endGame();
            }

            synchronized (GameClient.thread) {
                try {
                    // Without a pending request, polling mode wakes after 1 ms, while non-polling
                    // mode waits until GameClient.thread is notified, as paint's finally block can
                    // do.
                    if (!GameClient.repaintPending) {
                        if (GameClient.polling) {
                            GameClient.thread.wait(1L);
                        } else {
                            GameClient.thread.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (GameClient.polling || GameClient.repaintPending) {
                // Skip the repaint while a paint is still in progress
                GameClient.notifyNeeded = GameClient.paintState == 1;
                if (!GameClient.notifyNeeded) {
                    GameClient.paintState = 0;
                    // Setting state 0 before the request is what lets paint() do its work; the 15
                    // ms sleep spaces successive requests.
                    this.repaint(0, 0, 240, 320);

                    try {
                        Thread.sleep(15L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // A paint not requested by the loop finds paintState other than 0 and draws nothing.
        if ((GameClient.polling || GameClient.repaintPending) && GameClient.paintState == 0) {
            try {
                synchronized (GameClient.thread) {
                    // Clearing repaintPending under the lock the loop waits on means any request
                    // made after this point is still seen by the loop.
                    GameClient.paintState = 1;
                    GameClient.repaintPending = false;
                }

                // State changes run before input so keys reach the new state; updateState also
                // empties the key queues when it changes state.
                this.updateState();
                // Moves the second queued press into the first slot once the previous press was
                // consumed, so at most one press is handled per frame.
                if (!GameClient.keyPending && GameClient.nextKeyPending) {
                    GameClient.keyPending = true;
                    GameClient.nextKeyPending = false;
                    GameClient.pendingKey = GameClient.nextKey;
                }

                if (GameClient.keyPending) {
                    this.handlePress(GameClient.pendingKey, this.mapKey(GameClient.pendingKey));
                    GameClient.keyPending = false;
                }

                // Releases are handled after drawing, so the keyState set by this frame's press is
                // still in place while the frame draws.
                this.paintCurrent(graphics);
                if (!GameClient.releasePending && GameClient.nextReleasePending) {
                    GameClient.releasePending = true;
                    GameClient.nextReleasePending = false;
                    GameClient.pendingRelease = GameClient.nextRelease;
                }

                if (GameClient.releasePending) {
                    this.handleRelease(GameClient.pendingRelease, this.mapKey(GameClient.pendingRelease));
                    GameClient.releasePending = false;
                }
            } catch (Throwable e) {
                GameClient.exitApp();
            } finally {
                // Always marks the paint done, even after a failure, so the loop never stalls
                // waiting on state 1. A request made while painting stays pending.
                synchronized (GameClient.thread) {
                    GameClient.paintState = 2;
                    if (GameClient.notifyNeeded && !GameClient.repaintPending) {
                        GameClient.thread.notify();
                    }
                }
            }

        }
    }

    /**
     * Losing visibility ends the game, as the render loop also does when isShown() is false.
     */
    public final void hideNotify() {
        GameClient.endGame();
    }

    public final void showNotify() {
    }

    /**
     * Repeats go through keyPressed only when the screen is active; the repeating flag makes the
     * next release skip resetting keyState.
     */
    public final void keyRepeated(int keyCode) {
        if (GameClient.isScreenActive()) {
            GameClient.repeating = true;
            this.keyPressed(keyCode);
        }
    }

    public final void keyPressed(int keyCode) {
        // The '#' key is ignored
        if (keyCode != 35) {
            // The first press waits in pendingKey and a second in nextKey; a third arriving before
            // paint consumes them overwrites nextKey.
            if (!GameClient.keyPending) {
                GameClient.keyPending = true;
                GameClient.pendingKey = keyCode;
            } else {
                GameClient.nextKeyPending = true;
                GameClient.nextKey = keyCode;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode != 35) {
            // Same two-slot queue as presses, for releases.
            if (!GameClient.releasePending) {
                GameClient.releasePending = true;
                GameClient.pendingRelease = keyCode;
            } else {
                GameClient.nextReleasePending = true;
                GameClient.nextRelease = keyCode;
            }
        }
    }

    /**
     * Number keys 2, 4, 5, 6 and 8 map to the Canvas game actions UP, LEFT, FIRE, RIGHT and DOWN;
     * '#', '*', 7 and 9 map to 0 so getGameAction cannot turn them into actions; -7 passes through
     * unchanged; any other code uses getGameAction, falling back to 0 if it throws.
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
                    action = this.getGameAction(keyCode);
                } catch (Exception e) {
                }
        }

        return action;
    }

    /**
     * Repeats until gameState matches menuState, so if a handler sets menuState anew, that state
     * is applied in the same call.
     */
    public final void updateState() throws Exception {
        while (GameClient.gameState != GameClient.menuState) {
            switch (GameClient.gameState = GameClient.menuState) {
                case 0:
                    // State 0 initializes GameClient, then falls through to the shared break.
                    GameClient.initialize();
                case 1:
                case 2:
                case 3:
                default:
                    break;
                case 4:
                case 5:
                    // States 4 and 5 leave at once: continueGame, or openUrl when a refresh is
                    // needed and a trial URL exists; any board is then disposed.
                    if (GameClient.refreshNeeded) {
                        if (GameClient.trialTimeText == null) {
                            GameClient.continueGame(false);
                        } else {
                            this.openUrl(GameClient.trialTimeText);
                        }
                    } else {
                        GameClient.continueGame(false);
                    }

                    if (GameClient.board != null) {
                        GameClient.board.dispose();
                        GameClient.board = null;
                    }
            }

            // Key input queued under the old state is dropped so it is not applied to the new one.
            GameClient.releasePending = false;
            GameClient.nextReleasePending = false;
            GameClient.keyPending = false;
            GameClient.nextKeyPending = false;
        }

    }

    /**
     * Phases 0 to 2 reset the loading bar (barX 5, loadProgress 0) with a step count of 14, 21 or
     * 9; phase 3 opens pendingUrl, and any other phase does nothing.
     */
    private void runPhase(int phase) throws Exception {
        switch (phase) {
            case 0:
                GameClient.barX = 5;
                GameClient.barSteps = 14;
                GameClient.loadProgress = 0;
                GameClient.buildMenu();
                // A chosen language (selectedIndex other than -1) selects menu list 1, otherwise
                // list 0.
                if (GameClient.selectedIndex != -1) {
                    GameClient.enterScene(GameClient.menuLists[1], 4);
                } else {
                    GameClient.enterScene(GameClient.menuLists[0], 4);
                }
                break;
            case 1:
                GameClient.barX = 5;
                GameClient.barSteps = 21;
                GameClient.loadProgress = 0;
                GameClient.closeDialog();
                GameClient.paletteOption = GameClient.colorIndex;
                // The board is built from this canvas's settings, then menuState 3 makes the next
                // updateState switch to it so paintCurrent draws it.
                GameClient.board = new GameBoard();
                GameClient.board.enabled = this.enabled;
                GameClient.board.pending = this.pending;
                GameClient.board.hue = this.hue;
                GameClient.board.minutes = this.minutes;
                GameClient.boardIndex = this.index;
                GameClient.board.values = this.values;
                GameClient.board.start();
                GameClient.menuState = 3;
                break;
            case 2:
                GameClient.barX = 5;
                GameClient.barSteps = 9;
                GameClient.loadProgress = 0;
                // Any running board is disposed before the dialog opens.
                if (GameClient.board != null) {
                    GameClient.board.dispose();
                    GameClient.board = null;
                }

                GameClient.openDialog();
                GameClient.showItem(GameClient.nextSubState);
                if (GameClient.resumeFlag) {
                    this.openUrl(GameClient.trialTimeText);
                }
                break;
            case 3:
                try {
                    // Failures to open the URL are ignored; the application exits either way.
                    GameClient.app.platformRequest(GameClient.pendingUrl);
                } catch (ConnectionNotFoundException e) {
                } catch (SecurityException e) {
                }

                GameClient.exitApp();
        }

    }

    public final void paintCurrent(Graphics graphics) {
        // Only states 1, 3 and 6 draw; scene errors in state 1 are printed, while errors from the
        // board or controller reach paint's handler and exit the app.
        switch (GameClient.gameState) {
            case 0:
                return;
            case 1:
                break;
            case 2:
            default:
                return;
            case 3:
                if (GameClient.trialActive && !GameClient.boardSeen) {
                    GameClient.boardSeen = true;
                }

                GameClient.board.paint(graphics);
                return;
            case 4:
            case 5:
                return;
            case 6:
                GameClient.controller.paint(graphics);
                return;
        }

        try {
            GameClient.drawScene(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void handlePress(int keyCode, int mappedKey) {
        // keyState keeps the raw code until handleRelease resets it.
        GameClient.keyState = keyCode;
        switch (GameClient.gameState) {
            case 0:
                return;
            case 1:
                try {
                    // In state 1, key -6 is treated as game action 8 (FIRE).
                    if (keyCode == -6) {
                        mappedKey = 8;
                    }

                    GameClient.handleKey(keyCode, mappedKey);
                } catch (Exception e) {
                }

                return;
            case 2:
            default:
                return;
            case 3:
                // -7 sets cancelled after the board has handled the key.
                GameClient.board.handleKey(keyCode, mappedKey);
                if (keyCode == -7) {
                    GameClient.board.cancelled = true;
                }

                return;
            case 6:
                GameClient.controller.keyPressed(keyCode, mappedKey);
                return;
            case 4:
            case 5:
                // -7 continues the game; -6 continues, or opens the trial URL when one exists.
                if (keyCode == -7) {
                    GameClient.continueGame(false);
                }

                if (keyCode == -6) {
                    if (GameClient.trialTimeText == null) {
                        GameClient.continueGame(false);
                    } else {
                        this.openUrl(GameClient.trialTimeText);
                    }
                }
        }
    }

    public final void handleRelease(int keyCode, int mappedKey) {
        if (GameClient.repeating) {
            GameClient.repeating = false;
        } else {
            // A normal release stores 16777215 in keyState; a release after a repeat only clears
            // the flag.
            GameClient.keyState = 16777215;
        }

    }

    public final String currentMessage() {
        // With no language chosen (-1), the first entry is returned.
        return GameClient.selectedIndex != -1 ? GameClient.languages[GameClient.selectedIndex] : GameClient.languages[0];
    }

    public final String getProperty(String key) {
        return this.app.getAppProperty(key);
    }

    public final Display getDisplay() {
        return GameClient.display;
    }

    public final void quit() {
        GameClient.exitApp();
    }

    public final void openUrl(String url) {
        // The URL must be stored before the state change, because phase 3 passes GameClient.pendingUrl
        // to platformRequest.
        GameClient.pendingUrl = url;
        GameClient.startThread(3);
    }
}
