import java.util.Vector;
import javax.microedition.lcdui.game.Sprite;

public final class GameClient {
  public byte[][] cells = new byte[15][29];
  public int scroll = 0;
  public int cursorY = 0;
  public int viewHeight = 0;
  public int colCount = 0;
  public int fieldX = 0;
  public int fieldY = 0;
  public int endPush = 0;
  public int bonusCount = 0;
  public int baseY = 464;
  public static App app;
  public static TextPanel panel;
  public static boolean usesOnline;
  public static int savedValue;
  public static int savedCount;
  public static int levelIndex2;
  public static int pageIndex2;
  public static boolean hasSave;
  public static boolean gameOver;
  public static boolean nameConfirmed;
  public static boolean hasSaveFile;
  public static boolean hasEntries;
  public static int pageCursor;
  public static String statusText;
  public static int selectedIndex;
  public static boolean isLocked;
  public static boolean hasProgress;
  public static Vector[] commands;
  public static int errorState;
  public static Vector[] lists = new Vector[11];
  public static int currentMenu = 0;
  public static boolean isConfirming = false;
  public static int pendingAction = 0;
  public static Sprite previewSprite;
  public static int pageStart = 0;
  public static Sprite iconSprite;
  public static Sprite arrowSprite;
  public static byte difficulty = 0;
  public static byte direction = 0;
  public static long lastTickMillis = 0L;
  public static boolean isTransitioning = false;
  public static boolean hasBackground = false;
  public static boolean isWaiting = false;
  public static int timer;
  public static String lastName = null;
  public static final Controller controller = new Controller();
  public static LevelSettings canvas;
  public static int activeFlag;
  public static int nextSubState;
  public static Backdrop backdrop;
  public static Vector currentScreen;
  public static boolean animating;

  // Dispatches a menu event: kind is the event type, command the menu it came from, index the chosen item.
  public static final void handleCommand(int kind, Vector command, int index) throws Exception {
    // Commands are matched by reference, so command must be the very Vector stored in commands;
    // one event can match several independent checks below.
    if (kind == 2) {
      if (command == commands[20]) {
        activeFlag = 5;
        isWaiting = true;
      }
      if (command == commands[15]) {
        // A name counts only if it has non-blank characters, but it is stored untrimmed. On blank
        // input the panel is refilled with the previous name, or emptied if there is none.
        if (panel.getText().trim().length() > 0) {
          lastName = panel.getText();
          panel.clear();
          // gameOver is raised only when nameConfirmed was already false, and nameConfirmed is
          // then always reset.
          if (!nameConfirmed) {
            gameOver = true;
          }
          nameConfirmed = false;
          goTo(commands[14]);
        }
        else {
          panel.clear();
          if (lastName != null) {
            panel.setText(lastName);
          }
          else {
            panel.setText("");
          }
        }
      }
      if (command == commands[5]) {
        switch (currentMenu) {
          case 0:
            hasEntries = false;
            // Thread requires app to be a Runnable. hasEntries is cleared before the thread
            // starts, and hasSaveFile only after the screen change.
            new Thread(app).start();
            goTo(commands[16]);
            hasSaveFile = false;
            break;

          case 1:
            goTo(commands[14]);
            break;

          case 2:
            goTo(commands[14]);
            break;

          case 5:
            resetScores();
            goTo(commands[3]);
            break;

          case 8:
            goTo(commands[21]);
            break;

          case 9:
            goTo(commands[21]);
            break;
        }
      }
      if (command == commands[18]) {
        // Cycles through the six directions.
        direction = direction < 5 ? (byte) (direction + 1) : 0;
        // Each direction change restarts the tick timestamp from now; the selection cases below
        // reset it to 0 instead.
        lastTickMillis = System.currentTimeMillis();
      }
    }
    if (kind == 0) {
      if (command == commands[21]) {
        pageStart = 0;
        pageCursor = 0;
        switch (index) {
          case 0:
            goTo(commands[18]);
            break;

          case 1:
            timer = 200;
            errorState = -1;
            currentMenu = 0;
            hasSave = true;
            // Setting currentMenu to 0 first matters: without a save file, the nested call runs
            // the kind-2 commands[5] branch, which switches on currentMenu and so takes its case 0
            // path.
            if (hasSaveFile) {
              goTo(commands[5]);
            }
            else {
              handleCommand(2, commands[5], 0);
            }
            break;

          case 2:
            timer = 200;
            errorState = -1;
            currentMenu = 0;
            hasSave = false;
            if (hasSaveFile) {
              goTo(commands[5]);
            }
            else {
              handleCommand(2, commands[5], 0);
            }
            break;

          case 3:
            goTo(commands[14]);
            break;
        }
      }
      if (command == commands[15]) {
        switch (index) {
          case 1:
            panel.clear();
            panel.setText("");
            if (nameConfirmed) {
              hasBackground = false;
              goTo(commands[2]);
            }
            else {
              goTo(commands[14]);
            }
            break;

          case 0:
            if (panel.getText().trim().length() > 0) {
              lastName = panel.getText();
              panel.clear();
              if (!nameConfirmed) {
                gameOver = true;
              }
              nameConfirmed = false;
              goTo(commands[14]);
            }
            else {
              panel.clear();
              if (lastName != null) {
                panel.setText(lastName);
              }
              else {
                panel.setText("");
              }
            }
        }
      }
      // Every kind-0 event except commands[10] clears this flag, so commands[10]'s "back" can
      // return to commands[13] only if it was reached straight from there.
      if (command != commands[10]) {
        isTransitioning = false;
      }
      if (command == commands[0]) {
        if (index > -1 && index < 7) {
          applySelection(0, index);
          applyDefaults();
        }
        // The branch reads the previous selectedIndex before it is overwritten below. With -1
        // (nothing chosen yet) it goes to commands[1], otherwise to commands[3].
        if (selectedIndex != -1) {
          goTo(commands[3]);
        }
        else {
          goTo(commands[1]);
        }
        // Any index is stored here, including ones outside 0..6 that were not applied above.
        selectedIndex = index;
      }
      // Runs on every kind-0 event, passing whether the event came from commands[4].
      updateToggle(command == commands[4]);
      if (command == commands[1]) {
        switch (index) {
          case 2:
            goTo(commands[9], 1);
            break;
        }
      }
      if (command == commands[6]) {
        switch (index) {
          case 0:
            // isConfirming picks the return screen; option 1 finishes the backdrop only when it is
            // set, then exits.
            if (isConfirming) {
              goTo(commands[13]);
            }
            else {
              goTo(commands[2]);
            }
            break;

          case 1:
            if (isConfirming) {
              backdrop.finish();
            }
            exitApp();
            break;
        }
      }
      if (command == commands[10]) {
        switch (index) {
          case 0:
            buildPage(0);
            goTo(commands[11]);
            break;

          case 1:
            buildPage(1);
            goTo(commands[11]);
            break;

          case 2:
            buildPage(2);
            goTo(commands[11]);
            break;

          case 3:
            buildPage(3);
            goTo(commands[11]);
            break;

          case 4:
            buildPage(4);
            goTo(commands[11]);
            break;

          case 5:
            buildPage(5);
            goTo(commands[11]);
            break;

          case 6:
            clearPage();
            if (isTransitioning) {
              goTo(commands[13]);
            }
            else {
              goTo(commands[2]);
            }
            break;
        }
      }
      if (command == commands[2]) {
        switch (index) {
          case 0:
            goTo(commands[4], 4);
            break;

          case 1:
            // Cleared here and set in startNewGame; the commands[17] handlers use it to return to
            // commands[4] when true or commands[2] when false.
            usesOnline = false;
            goTo(commands[17], 4);
            break;

          case 2:
            controller.show(0, null);
            break;

          case 3:
            if (nameConfirmed) {
              goTo(commands[15], 4);
            }
            else {
              goTo(commands[14], 4);
            }
            break;

          case 4:
            goTo(commands[3], 4);
            break;

          case 5:
            goTo(commands[10], 4);
            break;

          case 6:
            goTo(commands[20], 4);
            break;

          case 7:
            goTo(commands[6], 4);
            // Cleared after navigating, so commands[6] reached from the main menu always returns
            // to commands[2].
            isConfirming = false;
            break;
        }
      }
      if (command == commands[14]) {
        pageStart = 0;
        pageCursor = 0;
        // Items 2..7 set direction = index-2 and difficulty = index-1. levelIndex2 = index-2
        // except item 2, which uses pageIndex2 = 1. For example, index 5 gives direction 3,
        // levelIndex2 3, difficulty 4. Item 1 leaves timer and errorState untouched.
        switch (index) {
          case 8:
            // Leaving to the main menu drops lists 0-3 and 7; kind 3 on this screen does the same.
            lists[0] = null;
            lists[1] = null;
            lists[2] = null;
            lists[3] = null;
            lists[7] = null;
            hasBackground = false;
            goTo(commands[2]);
            break;

          case 7:
            direction = 5;
            lastTickMillis = 0;
            timer = 200;
            errorState = -1;
            levelIndex2 = 5;
            pageIndex2 = 0;
            difficulty = 6;
            // Without progress the chooser goes to commands[18]; with progress it goes straight to
            // commands[21].
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;

          case 6:
            direction = 4;
            lastTickMillis = 0;
            timer = 200;
            errorState = -1;
            levelIndex2 = 4;
            pageIndex2 = 0;
            difficulty = 5;
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;

          case 5:
            direction = 3;
            lastTickMillis = 0;
            timer = 200;
            errorState = -1;
            levelIndex2 = 3;
            pageIndex2 = 0;
            difficulty = 4;
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;

          case 4:
            direction = 2;
            lastTickMillis = 0;
            timer = 200;
            errorState = -1;
            levelIndex2 = 2;
            pageIndex2 = 0;
            difficulty = 3;
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;

          case 3:
            direction = 1;
            lastTickMillis = 0;
            timer = 200;
            errorState = -1;
            levelIndex2 = 1;
            pageIndex2 = 0;
            difficulty = 2;
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;

          case 2:
            direction = 0;
            lastTickMillis = 0;
            timer = 200;
            errorState = -1;
            levelIndex2 = 0;
            pageIndex2 = 1;
            difficulty = 1;
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;

          case 0:
            panel.clear();
            if (lastName == null) {
              panel.setText("");
            }
            else {
              panel.setText(lastName);
            }
            goTo(commands[15]);
            break;

          case 1:
            direction = 0;
            lastTickMillis = 0;
            levelIndex2 = 0;
            pageIndex2 = 0;
            difficulty = 0;
            if (!hasProgress) {
              goTo(commands[18]);
            }
            else {
              goTo(commands[21]);
            }
            break;
        }
      }
      if (command == commands[4]) {
        // Items 1..5 are gated by isLocked and redirect to commands[20] when locked; item 0 is
        // never gated. Only thresholds[0] differs between items (63, 75 or 96); thresholds 1..4
        // are always 1000, 2000, 3000 and 6000.
        switch (index) {
          case 6:
            goTo(commands[2]);
            break;

          case 5:
            if (isLocked) {
              goTo(commands[20], 4);
            }
            else {
              canvas.hidden = true;
              canvas.visible = false;
              canvas.speed = 24;
              canvas.count = 10;
              canvas.kind = 5;
              canvas.thresholds[0] = 75;
              canvas.thresholds[1] = 1000;
              canvas.thresholds[2] = 2000;
              canvas.thresholds[3] = 3000;
              canvas.thresholds[4] = 6000;
              goTo(commands[7]);
              pendingAction = 1;
            }
            break;

          case 4:
            if (isLocked) {
              goTo(commands[20], 4);
            }
            else {
              canvas.hidden = true;
              canvas.visible = true;
              canvas.speed = 240;
              canvas.count = 10;
              canvas.kind = 4;
              canvas.thresholds[0] = 75;
              canvas.thresholds[1] = 1000;
              canvas.thresholds[2] = 2000;
              canvas.thresholds[3] = 3000;
              canvas.thresholds[4] = 6000;
              goTo(commands[7]);
              pendingAction = 1;
            }
            break;

          case 3:
            if (isLocked) {
              goTo(commands[20], 4);
            }
            else {
              canvas.hidden = true;
              canvas.visible = false;
              canvas.speed = 281;
              canvas.count = 5;
              canvas.kind = 3;
              canvas.thresholds[0] = 96;
              canvas.thresholds[1] = 1000;
              canvas.thresholds[2] = 2000;
              canvas.thresholds[3] = 3000;
              canvas.thresholds[4] = 6000;
              goTo(commands[7]);
              pendingAction = 1;
            }
            break;

          case 2:
            if (isLocked) {
              goTo(commands[20], 4);
            }
            else {
              canvas.hidden = false;
              canvas.visible = false;
              canvas.speed = 240;
              canvas.count = 10;
              canvas.kind = 2;
              canvas.thresholds[0] = 63;
              canvas.thresholds[1] = 1000;
              canvas.thresholds[2] = 2000;
              canvas.thresholds[3] = 3000;
              canvas.thresholds[4] = 6000;
              goTo(commands[7]);
              pendingAction = 1;
            }
            break;

          case 1:
            if (isLocked) {
              goTo(commands[20], 4);
            }
            else {
              canvas.hidden = true;
              canvas.visible = false;
              canvas.speed = 117;
              canvas.count = 10;
              canvas.kind = 1;
              canvas.thresholds[0] = 75;
              canvas.thresholds[1] = 1000;
              canvas.thresholds[2] = 2000;
              canvas.thresholds[3] = 3000;
              canvas.thresholds[4] = 6000;
              goTo(commands[7]);
              pendingAction = 1;
            }
            break;

          case 0:
            canvas.hidden = true;
            canvas.visible = false;
            canvas.speed = 231;
            canvas.count = 5;
            canvas.kind = 0;
            canvas.thresholds[0] = 63;
            canvas.thresholds[1] = 1000;
            canvas.thresholds[2] = 2000;
            canvas.thresholds[3] = 3000;
            canvas.thresholds[4] = 6000;
            goTo(commands[7]);
            pendingAction = 1;
            break;
        }
      }
      if (command == commands[13]) {
        // Set for any event from this screen, so later "back" actions from commands[3], [6] and
        // [10] return here rather than to commands[2].
        isTransitioning = true;
        switch (index) {
          case 0:
            // Leaving drops lists 4, 6 and 9 and, if a backdrop exists, marks it stopping before
            // flagAll runs.
            lists[4] = null;
            lists[6] = null;
            lists[9] = null;
            if (backdrop != null) {
              backdrop.active = false;
              backdrop.stopping = true;
            }
            activeFlag = 3;
            flagAll();
            break;

          case 1:
            // currentMenu records which item opened commands[19]. Its confirm option (index 1)
            // acts on 4, 6 or 9; any other value does nothing.
            currentMenu = 9;
            goTo(commands[19], 0);
            break;

          case 5:
            currentMenu = 4;
            goTo(commands[19], 0);
            break;

          case 6:
            currentMenu = 6;
            goTo(commands[19], 0);
            break;
        }
      }
      if (command == commands[19]) {
        switch (index) {
          case 0:
            goTo(commands[13], 0);
            break;

          case 1:
            if (currentMenu == 4) {
              goTo(commands[7]);
              pendingAction = 2;
              nextSubState = 2;
            }
            else if (currentMenu == 6) {
              exitApp();
            }
            else if (currentMenu == 9) {
              if (backdrop != null) {
                backdrop.start();
              }
              activeFlag = 3;
            }
            break;
        }
      }
      if (command == commands[3]) {
        switch (index) {
          case 6:
            goTo(commands[2]);
            break;

          case 4:
            // Value 5 makes the kind-2 and kind-3 commands[5] handlers return to commands[3]
            // instead of commands[21].
            currentMenu = 5;
            goTo(commands[5]);
            break;

          case 3:
            goTo(commands[0]);
            break;
        }
      }
      if (command == commands[17]) {
        // A failure in updateImages or reloadAll is swallowed; the sprites are still dropped and
        // navigation still happens. Here hasBackground is cleared only if both calls succeed.
        try {
          updateImages(new int[]{215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227}, 1);
          reloadAll();
          hasBackground = false;
        }
        catch (Exception e) {
        }
        iconSprite = null;
        arrowSprite = null;
        if (usesOnline) {
          goTo(commands[4], 4);
        }
        else {
          goTo(commands[2], 4);
        }
      }
      if (command == commands[11]) {
        switch (index) {
          case 0:
            goTo(commands[10]);
            break;
        }
      }
    }
    if (kind == 3) {
      if (command == commands[20]) {
        // Mirrors the kind-2 handler: both set activeFlag to 5, but this one clears isWaiting
        // instead of setting it.
        activeFlag = 5;
        isWaiting = false;
      }
      if (command == commands[6]) {
        if (isConfirming) {
          goTo(commands[13]);
        }
        else {
          goTo(commands[2]);
        }
      }
      if (command == commands[2]) {
        goTo(commands[6], 4);
      }
      if (command == commands[4]) {
        goTo(commands[2]);
      }
      if (command == commands[10]) {
        clearPage();
        if (isTransitioning) {
          goTo(commands[13]);
        }
        else {
          goTo(commands[2]);
        }
      }
      if (command == commands[11]) {
        goTo(commands[10]);
      }
      if (command == commands[3]) {
        lists[5] = null;
        if (isTransitioning) {
          goTo(commands[13]);
        }
        else {
          goTo(commands[2]);
        }
      }
      if (command == commands[0]) {
        if (selectedIndex != -1) {
          goTo(commands[3]);
        }
      }
      if (command == commands[17]) {
        // Unlike the kind-0 handler, hasBackground is cleared before the try, so it is reset even
        // when reloading fails.
        hasBackground = false;
        try {
          updateImages(new int[]{215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227}, 1);
          reloadAll();
        }
        catch (Exception e) {
        }
        iconSprite = null;
        arrowSprite = null;
        if (usesOnline) {
          goTo(commands[4], 4);
        }
        else {
          goTo(commands[2], 4);
        }
      }
      if (command == commands[14]) {
        hasBackground = false;
        lists[0] = null;
        lists[1] = null;
        lists[2] = null;
        lists[3] = null;
        lists[7] = null;
        hasBackground = false;
        goTo(commands[2]);
      }
      if (command == commands[21]) {
        goTo(commands[14]);
      }
      if (command == commands[16]) {
        goTo(commands[21]);
      }
      if (command == commands[5]) {
        // Every menu value except 5 backs out to commands[21]; an unlisted value leaves the screen
        // unchanged.
        switch (currentMenu) {
          case 0:
            goTo(commands[21]);
            break;

          case 1:
            goTo(commands[21]);
            break;

          case 2:
            goTo(commands[21]);
            break;

          case 3:
            goTo(commands[21]);
            break;

          case 4:
            goTo(commands[21]);
            break;

          case 5:
            goTo(commands[3]);
            break;

          case 8:
            goTo(commands[21]);
            break;

          case 9:
            goTo(commands[21]);
            break;
        }
      }
      if (command == commands[18]) {
        previewSprite = null;
        // The preview sprite is released before leaving. The target mirrors the forward path:
        // commands[14] without progress, commands[21] with it.
        if (!hasProgress) {
          goTo(commands[14]);
        }
        else {
          goTo(commands[21]);
        }
      }
      if (command == commands[15]) {
        panel.clear();
        panel.setText("");
        if (nameConfirmed) {
          hasBackground = false;
          goTo(commands[2]);
        }
        else {
          goTo(commands[14]);
        }
      }
    }
  }

  /**
   * Drops the current screen, then opens and shows commands[13] at position 0.
   */
  public static final void returnToMenu(boolean fromDialog) {
    currentScreen = null;
    openScreen(commands[13], 0);
    goTo(commands[13], 0);
    animating = false;
  }

  public static final void startNewGame(boolean menuChoice) {
    // Setting usesOnline makes a later commands[17] exit return to commands[4]. stopPlayer and
    // saveRecords run before the switch to commands[7].
    usesOnline = true;
    stopPlayer();
    currentScreen = null;
    saveRecords();
    goTo(commands[7], 0);
    // pendingAction and nextSubState are set after goTo; sub-state 17 here versus 2 in
    // continueGame.
    pendingAction = 2;
    nextSubState = 17;
    animating = false;
  }

  public static final void continueGame(boolean fromDialog) {
    currentScreen = null;
    goTo(commands[7], 0);
    // setFlagBits is called for 109 only when hasObject reports it present.
    if (hasObject(109)) {
      setFlagBits(109, 2);
    }
    pendingAction = 2;
    nextSubState = 2;
    animating = false;
  }
}
