/*
 * Drives the game screen from a MIDP Canvas: the constructor starts a worker thread on this object
 * that either runs one handleState task or loops requesting repaints, while paint does the
 * per-frame work on the UI thread. State shared with the rest of the game lives in static
 * GameClient fields. GameClient.paintState cycles 0 (repaint asked), 1 (painting), 2 (done), under
 * the GameClient.thread monitor, so the loop and paint hand off to each other. Presses and
 * releases are buffered two deep and consumed inside paint after processState has applied any
 * menuState change to gameState. The per-state methods route drawing and keys to the GameBoard,
 * the menu scene or the dialog screens.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; getProperty and launch call through it.
     */
    public App app;
    /**
     * This field and the four below are copied onto the new GameBoard in handleState case 1; index
     * goes to GameClient.boardIndex, and values is handed over as the same array reference.
     */
    public boolean enabled = true;
    public boolean pending = false;
    public short hue = 231;
    public byte minutes = 5;
    public int index = 0;
    public int[] values = new int[5];
    
    /**
     * polling chooses how run waits: a 1 ms timed wait each pass, or an untimed wait that only a
     * notify on GameClient.thread ends.
     */
    public MainCanvas(boolean polling, App owner) {
        setFullScreenMode(true);
        // -1 matches no state handled by processState, so the first paint treats a non-negative
        // menuState as a change and runs its case.
        GameClient.gameState = -1;
        GameClient.polling = polling;
        // With workerState at -1 the thread started below takes the repaint loop rather than a
        // one-shot task.
        GameClient.workerState = -1;
        // The hub's worker and the owner's canvas are the GameCanvas; this variant is not one, so it
        // registers with neither (nothing creates it).
        GameClient.thread = new Thread(this);
        GameClient.thread.start();
        // Must be assigned before the getProperty calls below, which go through
        // app.getAppProperty.
        this.app = owner;
        GameClient.trialTimeText = getProperty(GameClient.trialHtmlName);
        GameClient.trialActive = GameClient.trialTimeText != null;
        // The property is read as whole seconds and stored multiplied by 1000, e.g. "90" gives
        // 90000; when absent the existing timeLimit is kept, and a non-numeric value throws
        // NumberFormatException out of the constructor.
        GameClient.timeLimit = getProperty(GameClient.trialTimeKey) == null ? GameClient.timeLimit : Integer.parseInt(getProperty(GameClient.trialTimeKey)) * 1000;
    }
    
    public final void run() {
        // Captured before waking the waiters, so a change a woken waiter makes to workerState does
        // not alter which path this thread takes.
        int state = GameClient.workerState;
        synchronized (GameClient.worker) {
            GameClient.worker.notifyAll();
        }
        // a non-negative task means this thread only runs that task once
        if (state >= 0) {
            try {
                // The task runs once and the thread ends; any Throwable from it exits the
                // application.
                this.handleState(state);
                return;
            } catch (Throwable e) {
                GameClient.exitApp();
                return;
            }
        }
        while (!GameClient.stopped) {
            // Checked every pass, so hiding the canvas ends the game even if hideNotify was not
            // delivered.
            if (!this.isShown()) {
                GameClient.endGame();
            }
            synchronized (GameClient.thread) {
                try {
                    if (!GameClient.repaintPending) {
                        if (GameClient.polling) {
                            GameClient.thread.wait(1L);
                        } else {
                            GameClient.thread.wait();
                        }
                    }
                } catch (Exception exception) {}
            }
            // Skips the repaint when nothing asked for one in non-polling mode, or when a paint is
            // still in progress (paintState 1); in the latter case notifyNeeded becomes true so
            // paint's finally block wakes this thread. When the first condition already holds the
            // assignment is short-circuited and notifyNeeded keeps its old value.
            if (!GameClient.polling && !GameClient.repaintPending || (GameClient.notifyNeeded = GameClient.paintState == 1)) continue;
            // Resetting to 0 is what lets the next paint call proceed past its paintState check.
            GameClient.paintState = 0;
            // A fixed 176 by 204 area is repainted, not getWidth and getHeight.
            this.repaint(0, 0, 176, 204);
            try {
                Thread.sleep(15L);
                continue;
            } catch (Exception exception) {
            	// ignore
            }
        }
    }
    
    public final void paint(Graphics graphics) {
        // Repaints the platform issues on its own are ignored unless polling or a repaint was
        // requested.
        if (!(GameClient.polling || GameClient.repaintPending)) return;
        if (GameClient.paintState != 0) {
            return;
        }
        try {
            synchronized (GameClient.thread) {
                // Marked as painting under the monitor so run sees paintState 1 and skips issuing
                // another repaint.
                GameClient.paintState = 1;
                GameClient.repaintPending = false;
            }
            // State changes run before key handling so a buffered key is delivered to the handler
            // of the new state.
            this.processState();
            // Promotes the queued second press into the main slot once the first has been
            // consumed.
            if (!GameClient.keyPending && GameClient.nextKeyPending) {
                GameClient.keyPending = true;
                GameClient.nextKeyPending = false;
                GameClient.pendingKey = GameClient.nextKey;
            }
            if (GameClient.keyPending) {
                this.handleKey(GameClient.pendingKey, this.mapKey(GameClient.pendingKey));
                GameClient.keyPending = false;
            }
            // Drawing follows key handling, so a frame reflects the key handled in the same paint.
            this.paintState(graphics);
            if (!GameClient.releasePending && GameClient.nextReleasePending) {
                GameClient.releasePending = true;
                GameClient.nextReleasePending = false;
                GameClient.pendingRelease = GameClient.nextRelease;
            }
            if (GameClient.releasePending) {
                this.onKeyPointer(GameClient.pendingRelease, this.mapKey(GameClient.pendingRelease));
                GameClient.releasePending = false;
            }
        } catch (Throwable throwable) {
            // Any failure during a frame exits the application.
            GameClient.exitApp();
        } finally {
            synchronized (GameClient.thread) {
                // 2 marks the frame done; run sets it back to 0 before the next repaint.
                GameClient.paintState = 2;
                // Only wakes run if it skipped a repaint during this paint and nothing new is
                // pending.
                if (GameClient.notifyNeeded && !GameClient.repaintPending) {
                    GameClient.thread.notify();
                }
            }
        }
    }
    
    public final void hideNotify() {
        GameClient.endGame();
    }
    
    public final void showNotify() {
    }
    
    public final void keyRepeated(int key) {
        // Repeats only count while the screen is active; the repeating flag changes what
        // onKeyPointer does on release.
        if (GameClient.isScreenActive()) {
            GameClient.repeating = true;
            this.keyPressed(key);
        }
    }
    
    public final void keyPressed(int key) {
        // Canvas.KEY_POUND (35) is dropped here and in keyReleased.
        if (key == 35) return;
        // a second press arriving before the first is handled is queued
        if (!GameClient.keyPending) {
            GameClient.keyPending = true;
            GameClient.pendingKey = key;
        } else {
            // A third press while both slots are full overwrites nextKey, so only two presses are
            // held at once.
            GameClient.nextKeyPending = true;
            GameClient.nextKey = key;
        }
    }
    
    public final void keyReleased(int key) {
        if (key == 35) return;
        if (!GameClient.releasePending) {
            GameClient.releasePending = true;
            GameClient.pendingRelease = key;
        } else {
            GameClient.nextReleasePending = true;
            GameClient.nextRelease = key;
        }
    }
    
    /**
     * Maps keypad digits to standard Canvas actions: 2 to UP, 4 to LEFT, 5 to FIRE, 6 to RIGHT, 8
     * to DOWN; pound, star, 7 and 9 give 0, and -21 passes through unchanged.
     */
    private int mapKey(int key) {
        int action = 0;
        switch (key) {
            case -21: {
                action = -21;
                break;
            }
            case 35: 
            case 42: 
            case 55: 
            case 57: {
                action = 0;
                break;
            }
            case 50: {
                action = 1;
                break;
            }
            case 52: {
                action = 2;
                break;
            }
            case 53: {
                action = 8;
                break;
            }
            case 54: {
                action = 5;
                break;
            }
            case 56: {
                action = 6;
                break;
            }
            default: {
                try {
                    // An exception from getGameAction leaves action at 0.
                    action = this.getGameAction(key);
                } catch (Exception e) {
                }
            }
        }
        return action;
    }
    
    public final void processState() throws Exception {
        // Loops because a case handler may set menuState again, in which case the next pass
        // handles that state too.
        while (GameClient.gameState != GameClient.menuState) {
            switch (GameClient.gameState = GameClient.menuState) {
                case 0: {
                    GameClient.initialize();
                    break;
                }
                case 4:
                case 5: {
                    if (GameClient.refreshNeeded) {
                        if (GameClient.trialTimeText == null) {
                            GameClient.continueGame(false);
                        } else {
                            GameClient.continueGame(false);
                        }
                    } else {
                        GameClient.continueGame(false);
                    }
                    // Cases 4 and 5 also release any board left from the previous state.
                    if (GameClient.board != null) {
                        GameClient.board.dispose();
                        GameClient.board = null;
                    }
                    break;
                }
            }
            // drop key events left over from the previous state
            GameClient.releasePending = false;
            GameClient.nextReleasePending = false;
            GameClient.keyPending = false;
            GameClient.nextKeyPending = false;
        }
    }
    
    private void handleState(int state) throws Exception {
        switch (state) {
            case 0: {
                GameClient.barX = 5;
                GameClient.barSteps = 14;
                GameClient.loadProgress = 0;
                GameClient.buildMenu();
                // A chosen language (selectedIndex not -1) selects menuLists[1], otherwise
                // menuLists[0].
                if (GameClient.selectedIndex != -1) {
                    GameClient.enterScene(GameClient.menuLists[1], 4);
                    break;
                }
                GameClient.enterScene(GameClient.menuLists[0], 4);
                break;
            }
            case 1: {
                GameClient.barX = 5;
                GameClient.barSteps = 21;
                GameClient.loadProgress = 0;
                GameClient.closeDialog();
                GameClient.paletteOption = GameClient.colorIndex;
                GameClient.board = new GameBoard();
                
                GameClient.board.enabled = enabled;
                GameClient.board.pending = pending;
                GameClient.board.hue = hue;
                GameClient.board.minutes = minutes;
                GameClient.boardIndex = index;
                GameClient.board.values = values;
                
                GameClient.board.start();
                // Setting menuState to 3 makes the next processState pass switch gameState to 3,
                // where paintState and handleKey use the board.
                GameClient.menuState = 3;
                break;
            }
            case 2: {
                GameClient.barX = 5;
                GameClient.barSteps = 9;
                GameClient.loadProgress = 0;
                // The board is disposed before the dialog opens; launch at the end exits the
                // application.
                if (GameClient.board != null) {
                    GameClient.board.dispose();
                    GameClient.board = null;
                }
                GameClient.openDialog();
                GameClient.showItem(GameClient.nextSubState);
                if (GameClient.resumeFlag) {
                    this.launch(GameClient.trialTimeText);
                }
                break;
            }
        }
    }
    
    public final void paintState(Graphics g) {
		switch (GameClient.gameState) {
            case 0: {
                return;
            }
            case 3: {
                // boardSeen is set on the first board frame and only while a trial is active.
                if (GameClient.trialActive && !GameClient.boardSeen) {
                    GameClient.boardSeen = true;
                }
				GameClient.board.paint(g);
                break;
            }
            case 5: {
                break;
            }
            case 4: {
                break;
            }
            case 1: {
                try {
                    // Scene errors are printed rather than thrown, so paint does not exit the
                    // application for them.
                    GameClient.drawScene(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
    
    public final void handleKey(int key, int action) {
        // Every delivered press is recorded in keyState, whatever the state.
        GameClient.keyState = key;
        switch (GameClient.gameState) {
            case 3: {
                GameClient.board.handleKey(key, action);
                if (key != -21) break;
                // In state 3, key -21 is passed to the board and also marks it cancelled.
                GameClient.board.cancelled = true;
                break;
            }
            case 5: 
            case 4: {
                if (key == -21) {
                    GameClient.continueGame(false);
                }
                if (key != -22) break;
                if (GameClient.trialTimeText != null) {
                    // launch exits the application after the request, so nothing else runs for
                    // this key.
                    this.launch(GameClient.trialTimeText);
                    break;
                }
                GameClient.continueGame(false);
                break;
            }
            case 0: {
                break;
            }
            case 1: {
                try {
                    if (key == -22) {
                        // In state 1, key -22 is delivered to the scene as action 8 (FIRE).
                        action = 8;
                    }
                    GameClient.handleKey(key, action);
                } catch (Exception e) {
                }
            }
        }
    }
    
    public final void onKeyPointer(int key, int action) {
        // A release ending a run of repeats only clears the flag and leaves keyState as the held
        // key; any other release overwrites keyState with 0xFFFFFF.
        if (GameClient.repeating) {
            GameClient.repeating = false;
        } else {
            GameClient.keyState = 0xFFFFFF;
        }
    }
    
    public final String getName() {
        // Falls back to the first entry of languages when no language is selected.
        if (GameClient.selectedIndex != -1) {
            return GameClient.languages[GameClient.selectedIndex];
        }
        return GameClient.languages[0];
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
    
    public final void launch(String url) {
        try {
            // A failed or refused platform request is ignored, and the application exits either
            // way.
            this.app.platformRequest(url);
        } catch (ConnectionNotFoundException connectionNotFoundException) {
        } catch (SecurityException securityException) {
        }
        GameClient.exitApp();
    }
}
