import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    public App App;
    public boolean primaryFlag = true;
    public boolean secondaryFlag = false;
    public short limitValue = 231;
    public byte countValue = 5;
    public int index = 0;
    public int[] values = new int[5];
    
    public MainCanvas(boolean useAntiAliasing, App owner) {
        setFullScreenMode(true);
        // -1 matches no state, so the first processState enters whatever nextState holds.
        Game.currentState = -1;
        Game.continuousRepaint = useAntiAliasing;
        Game.pendingTask = -1;
        Game.canvas = this;
        Game.mainThread = new Thread(this);
        Game.mainThread.start();
        Game.engine.canvas = this;
        this.App = owner;
        Game.launchUrl = getProperty(Game.launchUrlKey);
        Game.hasLaunchUrl = Game.launchUrl != null;
        // The property is in seconds, so "30" becomes 30000 ms. A non-numeric value throws
        // NumberFormatException here.
        Game.timeoutMillis = getProperty(Game.timeoutKey) == null ? Game.timeoutMillis : Integer.parseInt(getProperty(Game.timeoutKey)) * 1000;
    }
    
    public final void run() {
        int i = Game.pendingTask;
        // pendingTask is read before waking the starter, so whoever waits on the canvas can reuse
        // pendingTask once woken.
        synchronized (Game.canvas) {
            Game.canvas.notifyAll();
        }
        // a non-negative task means this thread only runs that task once
        if (i >= 0) {
            try {
                this.handleState(i);
                return;
            } catch (Throwable e) {
                Game.exit();
                return;
            }
        }
        while (!Game.quitting) {
            // The canvas is paused whenever it is not shown, checked on every pass.
            if (!this.isShown()) {
                Game.pause();
            }
            synchronized (Game.mainThread) {
                try {
                    if (!Game.repaintRequested) {
                        if (Game.continuousRepaint) {
                            // In continuous mode the loop polls every millisecond. Otherwise it
                            // sleeps until notified.
                            Game.mainThread.wait(1L);
                        } else {
                            Game.mainThread.wait();
                        }
                    }
                } catch (Exception exception) {}
            }
            // The assignment records whether a paint is still running; if so the loop skips this
            // repaint and waits until paint's finally block notifies it.
            if (!Game.continuousRepaint && !Game.repaintRequested || (Game.waitingForPaint = Game.paintStatus == 1)) continue;
            Game.paintStatus = 0;
            // The repaint area is fixed at 176x204 regardless of the actual canvas size.
            this.repaint(0, 0, 176, 204);
            try {
                // This pause paces the repaint requests.
                Thread.sleep(15L);
                continue;
            } catch (Exception exception) {
            	// ignore
            }
        }
    }
    
    public final void paint(Graphics graphics) {
        if (!(Game.continuousRepaint || Game.repaintRequested)) return;
        if (Game.paintStatus != 0) {
            return;
        }
        try {
            synchronized (Game.mainThread) {
                // paintStatus goes 0 (ready), 1 (painting), 2 (done). It is set under the
                // mainThread lock so the run loop reads a consistent value.
                Game.paintStatus = 1;
            }
            this.processState();
            // At most one press and one release are handled per frame. A queued key is promoted
            // only once the pending slot is free.
            if (!Game.keyPressPending && Game.keyPressQueued) {
                Game.keyPressPending = true;
                Game.keyPressQueued = false;
                Game.pressedKey = Game.queuedPressedKey;
            }
            if (Game.keyPressPending) {
                this.handleKey(Game.pressedKey, this.mapKey(Game.pressedKey));
                Game.keyPressPending = false;
            }
            // Painting comes between the press and the release handling, so a press and release in
            // the same frame both take effect and the press shows in this frame.
            this.paintState(graphics);
            if (!Game.keyReleasePending && Game.keyReleaseQueued) {
                Game.keyReleasePending = true;
                Game.keyReleaseQueued = false;
                Game.releasedKey = Game.queuedReleasedKey;
            }
            if (Game.keyReleasePending) {
                this.onKeyPointer(Game.releasedKey, this.mapKey(Game.releasedKey));
                Game.keyReleasePending = false;
            }
        } catch (Throwable throwable) {
            Game.exit();
        } finally {
            synchronized (Game.mainThread) {
                Game.repaintRequested = false;
                Game.paintStatus = 2;
                // Notify only when the run loop gave up on a repaint because this paint was in
                // progress and no new repaint has been requested.
                if (Game.waitingForPaint && !Game.repaintRequested) {
                    Game.mainThread.notify();
                }
            }
        }
    }
    
    public final void hideNotify() {
        Game.pause();
    }
    
    public final void showNotify() {
    }
    
    public final void keyRepeated(int key) {
        if (Game.isKeyRepeatEnabled()) {
            Game.keyRepeating = true;
            this.keyPressed(key);
        }
    }
    
    public final void keyPressed(int key) {
        // The pound key is ignored for both press and release.
        if (key == 35) return;
        // a second press arriving before the first is handled is queued
        if (!Game.keyPressPending) {
            Game.keyPressPending = true;
            Game.pressedKey = key;
        } else {
            Game.keyPressQueued = true;
            Game.queuedPressedKey = key;
        }
    }
    
    public final void keyReleased(int key) {
        if (key == 35) return;
        if (!Game.keyReleasePending) {
            Game.keyReleasePending = true;
            Game.releasedKey = key;
        } else {
            Game.keyReleaseQueued = true;
            Game.queuedReleasedKey = key;
        }
    }
    
    /**
     * Digits 2, 4, 6, 8 and 5 map to UP, LEFT, RIGHT, DOWN and FIRE. Pound, star, 7 and 9 map to 0
     * so getGameAction is not consulted for them.
     */
    private int mapKey(int key) {
        int keyCode = 0;
        switch (key) {
            case -21: {
                keyCode = -21;
                break;
            }
            case 35: 
            case 42: 
            case 55: 
            case 57: {
                keyCode = 0;
                break;
            }
            case 50: {
                keyCode = 1;
                break;
            }
            case 52: {
                keyCode = 2;
                break;
            }
            case 53: {
                keyCode = 8;
                break;
            }
            case 54: {
                keyCode = 5;
                break;
            }
            case 56: {
                keyCode = 6;
                break;
            }
            default: {
                try {
                    // An invalid code makes getGameAction throw, which leaves 0.
                    keyCode = this.getGameAction(key);
                } catch (Exception e) {
                }
            }
        }
        return keyCode;
    }
    
    public final void processState() throws Exception {
        // Entering a state may change nextState, so this loops until the state settles.
        while (Game.currentState != Game.nextState) {
            switch (Game.currentState = Game.nextState) {
                case 0: {
                    Game.enterInitialState();
                    break;
                }
                case 4:
                case 5: {
                    if (Game.confirmExit) {
                        if (Game.launchUrl == null) {
                            Game.shutdown(false);
                        } else {
                            Game.shutdown(false);
                        }
                    } else {
                        Game.shutdown(false);
                    }
                    if (Game.gameScreen != null) {
                        Game.gameScreen.dispose();
                        Game.gameScreen = null;
                    }
                    break;
                }
            }
            // drop key events left over from the previous state
            Game.keyReleasePending = false;
            Game.keyReleaseQueued = false;
            Game.keyPressPending = false;
            Game.keyPressQueued = false;
        }
    }
    
    private void handleState(int state) throws Exception {
        switch (state) {
            case 0: {
                Game.loadStep = 5;
                Game.loadTotal = 14;
                Game.loadProgress = 0;
                Game.prepareMenu();
                // A nameIndex of -1 selects screens[0].
                if (Game.nameIndex != -1) {
                    Game.showScreen(Game.screens[1], 4);
                    break;
                }
                Game.showScreen(Game.screens[0], 4);
                break;
            }
            case 1: {
                Game.loadStep = 5;
                Game.loadTotal = 21;
                Game.loadProgress = 0;
                Game.prepareGame();
                Game.activeMode = Game.selectedMode;
                Game.gameScreen = new GameScreen();
                
                // The flags and limits are copied before init. The values array is shared by
                // reference, not copied.
                Game.gameScreen.primaryFlag = primaryFlag;
                Game.gameScreen.secondaryFlag = secondaryFlag;
                Game.gameScreen.limitValue = limitValue;
                Game.gameScreen.countValue = countValue;
                Game.startIndex = index;
                Game.gameScreen.values = values;
                
                Game.gameScreen.init();
                // State 3 is set only after gameScreen exists, which paintState and handleKey rely
                // on.
                Game.nextState = 3;
                break;
            }
            case 2: {
                Game.loadStep = 5;
                Game.loadTotal = 9;
                Game.loadProgress = 0;
                // The game screen is released before endGame runs.
                if (Game.gameScreen != null) {
                    Game.gameScreen.dispose();
                    Game.gameScreen = null;
                }
                Game.endGame();
                Game.returnTo(Game.returnScreen);
                if (Game.launchAfterGame) {
                    this.launch(Game.launchUrl);
                }
                break;
            }
        }
    }
    
    public final void paintState(Graphics g) {
		switch (Game.currentState) {
            case 0: {
                return;
            }
            case 3: {
                if (Game.hasLaunchUrl && !Game.launchUrlShown) {
                    Game.launchUrlShown = true;
                }
				Game.gameScreen.paint(g);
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
                    Game.paintMenu(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
    
    public final void handleKey(int key, int action) {
        Game.lastKey = key;
        switch (Game.currentState) {
            case 3: {
                Game.gameScreen.handleKey(key, action);
                // softKeyPressed is set only after the screen has already handled the key.
                if (key != -21) break;
                Game.gameScreen.softKeyPressed = true;
                break;
            }
            case 5: 
            case 4: {
                if (key == -21) {
                    Game.shutdown(false);
                }
                if (key != -22) break;
                if (Game.launchUrl != null) {
                    this.launch(Game.launchUrl);
                    break;
                }
                Game.shutdown(false);
                break;
            }
            case 0: {
                break;
            }
            case 1: {
                try {
                    if (key == -22) {
                        // Key -22 acts as FIRE in the menu.
                        action = 8;
                    }
                    Game.handleMenuKey(key, action);
                } catch (Exception e) {
                }
            }
        }
    }
    
    public final void onKeyPointer(int key, int action) {
        // A release that ends a repeat clears only the repeat flag and keeps lastKey.
        if (Game.keyRepeating) {
            Game.keyRepeating = false;
        } else {
            Game.lastKey = 0xFFFFFF;
        }
    }
    
    public final String getName() {
        if (Game.nameIndex != -1) {
            return Game.names[Game.nameIndex];
        }
        return Game.names[0];
    }
    
    public final String getProperty(String key) {
        return this.App.getAppProperty(key);
    }
    
    public final Display getDisplay() {
        return Game.display;
    }
    
    public final void quit() {
        Game.exit();
    }
    
    /**
     * Exceptions from platformRequest are ignored, and the app exits whether or not the request
     * succeeded.
     */
    public final void launch(String url) {
        try {
            this.App.platformRequest(url);
        } catch (ConnectionNotFoundException connectionNotFoundException) {
        } catch (SecurityException securityException) {
        }
        Game.exit();
    }
}
