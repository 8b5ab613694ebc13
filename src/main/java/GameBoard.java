/*
 * Runs one timed round. start loads resources once, then resets both maze halves, the actors and
 * the score. paint drives update with the elapsed time clamped to 100 ms, then renders. Actors
 * move in whole pixels on an 8-pixel tile grid and only choose a direction when they sit exactly
 * on a tile. When a half runs out of dots, startSweep loads the next layout into next and the
 * renderer animates it in; render swaps it into place once frameCount reaches zero. Pausing, the
 * trial running out and the end of the round each stop update through the ended and active flags,
 * and scores and achievements are written into GameClient.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The gameplay class: one timed round in the two-half maze. The player eats dots, four ghosts
 * roam, a half with no dots left is swept in as the next layout. Created by GameCanvas.runPhase(1).
 */
public final class GameBoard {
    // Set by the canvas before start(): mode flags, maze hue, minutes per round, {step, penalties}
    public boolean enabled;
    public boolean pending;
    public short hue;
    public byte minutes;
    public int[] values;
    // Right soft key; pause requests from endGame/pauseApp; the pause menu's resume
    public boolean cancelled;
    public boolean pendingStop;
    public boolean finishing;
    public boolean active;
    public boolean stopping;
    // The frozen frame drawn behind the pause menu
    public Image image;

    // Indexed by game action: 1 up, 2 left, 5 right, 6 down; 7 - d is the reverse of d
    private static final int[] DX = {0, 0, -1, 0, 0, 1, 0, 0};
    private static final int[] DY = {0, -1, 0, 0, 0, 0, 1, 0};
    private static final int[] DIRS = {1, 2, 5, 6};
    private static final int LAYOUTS = 3;
    // Trial play time, kept across rounds
    private static int trialMs;

    private GameClient maze;
    private Decor decor;
    private ResourceReader reader;
    private Track track;
    private Buffer items;
    private Sprite tiles;
    private Sprite actors;
    private Sprite digits;
    private Sprite clock;
    private Sprite fx;
    // Left half 15 x 15 tiles, right half 14 x 15: 0 floor, 1 wall, 2 dot
    private byte[][] half = new byte[2][];
    private byte[] next;
    private int[] layout = new int[2];
    private int[] dots = new int[2];
    private int sweep;
    // x, y (maze pixels), dir, wanted dir, route record; 0 is the player
    private int[][] actor = new int[5][5];
    private int[][] bonus = new int[4][3];
    private byte[][] sparks = new byte[6][6];
    private int[] acc = new int[2];
    // state 0 ready, 1 play, 2 caught, 3 time up
    private int kind, score, timeMs, state, stateMs, catches, cleared, eaten, burstX, burstY, burstAge;
    private long lastMs;
    private boolean ended;

    public GameBoard() {
    }

    public final void start() throws Exception {
        kind = GameClient.boardIndex;
        // The reader, decor, track, items and sprites are created only on the first start; later
        // starts reuse them as they were read for that first kind.
        if (reader == null) {
            reader = new ResourceReader();
            decor = new Decor();
            decor.sinTable = new byte[256];
            // sin(i * 2pi / 256) * 127, integer parabola approximation
            for (int i = 0; i < 128; i++) {
                int p = i * (128 - i);
                // At i = 64, a quarter turn, p = 4096 and the value is 8323072 / 65536 = 127.
                decor.sinTable[i] = (byte) (2032 * p / (81920 - 4 * p));
                // The second half mirrors the first with the sign flipped, as sine does.
                decor.sinTable[i + 128] = (byte) -decor.sinTable[i];
            }
            track = new Track();
            reader.readTrack(kind, track);
            items = new Buffer();
            reader.readBuffer(kind + 1, 0, 0, items);
            int[] ids = {0, 1, 3, 4, 42};
            GameClient.setAll(ids, 2);
            GameClient.reloadAll();
            // Frame sizes: 8x8 for tiles, actors and effects, 7x10 for the clock and 4x7 for the
            // score digits.
            tiles = sprite(0, 8, 8);
            actors = sprite(1, 8, 8);
            clock = sprite(3, 7, 10);
            fx = sprite(4, 8, 8);
            digits = sprite(42, 4, 7);
            GameClient.setFlagBitsAll(ids, 2);
            GameClient.reloadAll();
        }
        // A fresh renderer each round, so a restart drops any sweep under way
        maze = new GameClient();
        maze.altPalette = GameClient.paletteOption != 0;
        maze.initCanvas(240, 320, 0, 0, 0);
        maze.setAnchor(120, 120);
        maze.setFieldY(116, 0);
        maze.setAngle(hue);
        half[0] = load(0, 0, true);
        half[1] = load(1, 0, true);
        layout[0] = layout[1] = 0;
        // Two progress steps are added, one for each half just loaded.
        GameClient.loadProgress += 2;
        dots[0] = countDots(half[0]);
        dots[1] = countDots(half[1]);
        // -1 means no sweep is running.
        sweep = -1;
        score = catches = cleared = eaten = 0;
        // For example, minutes 3 gives 180000 ms.
        timeMs = minutes * 60000;
        // 99 is past render's limit of 18, so no burst is drawn at the start.
        burstAge = 99;
        resetActors();
        resetBonus();
        cancelled = pendingStop = finishing = active = ended = false;
        // stopping makes the first paint restart the clock and the music, so the time spent
        // loading is not counted.
        stopping = true;
    }

    private Sprite sprite(int id, int w, int h) {
        GameClient.loadProgress++;
        // Each sprite also adds one to the load progress.
        return new Sprite(GameClient.getImage(id), w, h);
    }

    // A private copy of a layout half (dots get eaten); the block is released again
    private byte[] load(int h, int n, boolean init) {
        byte[] block = h == 0 ? reader.readAltEntry(n, 0, 0, init) : reader.readEntry(n, 0, 0, init);
        // The block is copied because eat writes into the array; next keeps this copy, which
        // startSweep depends on.
        next = new byte[block.length];
        System.arraycopy(block, 0, next, 0, block.length);
        try {
            // The block id is 383 for the left half or 409 for the right, plus 13 for later
            // layouts, plus the layout number; the right half's layout 2 after a sweep gives 409 +
            // 13 + 2 = 424.
            GameClient.setFlagBits((h == 0 ? 383 : 409) + (init ? 0 : 13) + n, 1);
            GameClient.reloadAll();
        } catch (Exception e) {
        }
        return next;
    }

    private static int countDots(byte[] t) {
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            if (t[i] == 2) n++;
        }
        return n;
    }

    private void resetActors() {
        // The player's default cell is (14, 13). Ghosts 1 and 3 share one track point and ghosts 2
        // and 4 share the other.
        int[][] at = {{14, 13}, {track.firstTag, track.secondTag}, {track.thirdTag, track.fourthTag},
                {track.firstTag, track.secondTag}, {track.thirdTag, track.fourthTag}};
        // The mode's start cell replaces the default when the buffer has one.
        if (items.extraItems != null) {
            at[0][0] = items.extraItems[0];
            at[0][1] = items.extraItems[1];
        }
        for (int i = 0; i < 5; i++) {
            // Cells become pixels by << 3, so column 14 is x = 112.
            actor[i][0] = at[i][0] << 3;
            actor[i][1] = at[i][1] << 3;
            actor[i][2] = actor[i][3] = actor[i][4] = 0;
            // Carving makes sure nobody starts inside a wall.
            carve(at[i][0], at[i][1]);
        }
        acc[0] = acc[1] = 0;
        state = stateMs = 0;
    }

    private void resetBonus() {
        for (int i = 0; i < 4; i++) {
            // There are at most four bonuses, one per item pair. A missing one gets 127, the same
            // mark eat uses for an eaten bonus.
            boolean on = items.items != null && 2 * i < items.items.length;
            // Positions are kept with the drawing offsets (+4, +100), so eat can compare them
            // directly with c * 8 + 4 and r * 8 + 100.
            bonus[i][0] = on ? items.items[2 * i] * 8 + 4 : 0;
            bonus[i][1] = on ? items.items[2 * i + 1] * 8 + 100 : 0;
            bonus[i][2] = on ? 0 : 127;
        }
    }

    private int tile(int c, int r) {
        // Anything outside the 29 x 15 grid counts as wall, so actors can never leave the maze.
        if (c < 0 || c > 28 || r < 0 || r > 14) return 1;
        // Columns 0..14 are the left half with a row stride of 15, and 15..28 the right half with
        // a stride of 14; (20, 3) is half[1][3 * 14 + 5], index 47.
        return c < 15 ? half[0][r * 15 + c] : half[1][r * 14 + c - 15];
    }

    private void setTile(int c, int r, int t) {
        if (c < 15) half[0][r * 15 + c] = (byte) t;
        else half[1][r * 14 + c - 15] = (byte) t;
    }

    // A new layout may put a wall where someone stands
    private void carve(int c, int r) {
        if (tile(c, r) == 1) setTile(c, r, 0);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        long now = System.currentTimeMillis();
        // ended blocks this path, so a pause request after the round is over does nothing.
        if (!ended && (cancelled || pendingStop || finishing)) {
            // Pause: freeze the frame, stop the sound, open the pause menu over it
            cancelled = pendingStop = finishing = false;
            active = true;
            GameClient.stopPlayer();
            // The frozen frame image is made once and reused for later pauses.
            if (image == null) image = Image.createImage(240, 320);
            render(image.getGraphics());
            g.drawImage(image, 0, 0, 0);
            GameClient.returnToMenu(false);
            return;
        }
        if (stopping) {
            // Started or resumed: the clock restarts from now, the music plays again
            stopping = active = false;
            lastMs = now;
            // Sound on is option index 1, as playSfx reads it; track 0 is the looping music
            if (GameClient.soundFlag != 0) GameClient.playTrack(0);
        }
        int dt = (int) (now - lastMs);
        lastMs = now;
        // A negative step counts as 0 and a gap over 100 ms counts as 100, so a stall slows the
        // game rather than making it jump.
        if (!ended && !active) update(dt < 0 ? 0 : dt > 100 ? 100 : dt);
        render(g);
    }

    private void update(int dt) {
        stateMs += dt;
        // Trial time builds up in a static field across rounds, during every state that update
        // runs in.
        if (GameClient.trialActive && (trialMs += dt) >= GameClient.timeLimit) {
            // Trial time is over: the buy page with texts 238/239; its OK opens the buy URL, and
            // resumeFlag makes its Back (runPhase(2)) open it too
            commit();
            ended = true;
            GameClient.saveRecords();
            GameClient.redrawNeeded = true;
            GameClient.resumeFlag = true;
            GameClient.enterScene(GameClient.menuLists[20], 4);
            return;
        }
        if (state == 1) {
            // Time is up: the state becomes 3 and the music stops, and endRound follows 1.5 s
            // later.
            if ((timeMs -= dt) <= 0) {
                timeMs = 0;
                state = 3;
                stateMs = 0;
                GameClient.stopPlayer();
                return;
            }
            // A step value of 0 or less falls back to 63.
            int step = values[0] > 0 ? values[0] : 63;
            // The player moves 4 pixels per step time, ghosts 3
            for (acc[0] += dt * 4; acc[0] >= step; acc[0] -= step) move(0);
            for (acc[1] += dt * 3; acc[1] >= step; acc[1] -= step) {
                for (int i = 1; i < 5; i++) move(i);
            }
            for (int i = 1; i < 5; i++) {
                int dx = actor[i][0] - actor[0][0], dy = actor[i][1] - actor[0][1];
                // A catch happens when player and ghost are less than 6 pixels apart on both axes.
                if (dx > -6 && dx < 6 && dy > -6 && dy < 6) {
                    // Caught: each catch costs more clock time (values 1..4)
                    catches++;
                    // Penalties come from values[1..4], and the fourth and every later catch all
                    // cost values[4].
                    if ((timeMs -= values[catches < 4 ? catches : 4]) < 0) timeMs = 0;
                    state = 2;
                    stateMs = 0;
                    // Adding 8 and 104 gives the sprite's centre on screen: the +4/+100 offset
                    // plus half a tile.
                    burst(actor[0][0] + 8, actor[0][1] + 104);
                    GameClient.vibrate(300);
                    break;
                }
            }
            for (int h = 0; h < 2; h++) {
                // Only one sweep runs at a time; a second cleared half waits until sweep is -1
                // again.
                if (sweep < 0 && dots[h] == 0) startSweep(h);
            }
        } else if (state == 0 && stateMs > 800) {
            state = 1;
        } else if (state == 2 && stateMs > 1200) {
            // resetActors also sets state 0, so the player pops in again after the catch.
            resetActors();
        } else if (state == 3 && stateMs > 1500) {
            endRound();
        }
    }

    private void move(int i) {
        int[] a = actor[i];
        // Direction changes only when the actor is aligned to a tile, with both coordinates
        // multiples of 8.
        if ((a[0] & 7) == 0 && (a[1] & 7) == 0) {
            int c = a[0] >> 3, r = a[1] >> 3;
            if (i == 0) {
                eat(c, r);
                // The wanted direction from handleKey is taken only if that neighbour is not a
                // wall; otherwise the current direction is kept.
                if (tile(c + DX[a[3]], r + DY[a[3]]) != 1) a[2] = a[3];
            } else {
                a[2] = turn(a, i, c, r);
            }
            // Heading into a wall stops the actor, since direction 0 moves by 0.
            if (tile(c + DX[a[2]], r + DY[a[2]]) == 1) a[2] = 0;
        }
        // Each call moves one pixel; update calls move as many times as the accumulator allows.
        a[0] += DX[a[2]];
        a[1] += DY[a[2]];
    }

    // Ghosts 1 and 2 follow the track's two loops, 3 and 4 turn at random; none turns back
    private int turn(int[] a, int i, int c, int r) {
        int[] open = new int[4];
        int n = 0;
        for (int k = 0; k < 4; k++) {
            int d = DIRS[k];
            // The reverse of the current direction is excluded unless the ghost is standing still;
            // moving right (5) excludes left (2 = 7 - 5).
            if ((a[2] == 0 || d != 7 - a[2]) && tile(c + DX[d], r + DY[d]) != 1) open[n++] = d;
        }
        // In a dead end the only way out is back, and a ghost standing still stays put.
        if (n == 0) return a[2] == 0 ? 0 : 7 - a[2];
        if (i < 3 && track.data != null) {
            // Each route record is 7 bytes. Ghost 1 uses records 0..total-1 and ghost 2 the next
            // total records; bytes 3 and 4 are the target column and row.
            int base = i == 1 ? 0 : track.total, o = (base + a[4]) * 7;
            if (track.data[o + 3] == c && track.data[o + 4] == r) {
                // Reached the route's next point: head for the one after
                a[4] = (a[4] + 1) % track.total;
                o = (base + a[4]) * 7;
            }
            for (int k = 0; k < n; k++) {
                // The first open direction that brings the ghost closer to the target on either
                // axis wins; if none does, the choice falls back to random.
                if (DX[open[k]] * (track.data[o + 3] - c) > 0 || DY[open[k]] * (track.data[o + 4] - r) > 0) return open[k];
            }
        }
        int k = GameClient.randomInt(n);
        // A negative result from randomInt is clamped to 0.
        return open[k < 0 ? 0 : k];
    }

    private void eat(int c, int r) {
        if (tile(c, r) == 2) {
            setTile(c, r, 0);
            score += 10;
            // The half is chosen by column, matching the split in tile().
            dots[c < 15 ? 0 : 1]--;
        }
        for (int i = 0; i < 4; i++) {
            // Positions are compared in the same screen-pixel form that resetBonus stored.
            if (bonus[i][2] != 127 && bonus[i][0] == c * 8 + 4 && bonus[i][1] == r * 8 + 100) {
                bonus[i][2] = 127;
                score += 500;
                eaten++;
                burst(bonus[i][0] + 4, bonus[i][1] + 4);
            }
        }
    }

    private void burst(int x, int y) {
        burstX = x;
        burstY = y;
        // Ages from 2 up to 17 give the burst 16 drawn frames.
        burstAge = 2;
        decor.initLayout();
        decor.initParticles(sparks);
        for (int i = 0; i < 6; i++) {
            sparks[i][4] = sparks[i][5] = 8;
        }
    }

    // A cleared half goes dark and the next layout sweeps in from the middle
    private void startSweep(int h) {
        // layout[h] counts the sweeps of each half, so the modulo cycles its layouts 0, 1, 2, 0
        // and so on; load leaves the copy in next.
        load(h, layout[h]++ % LAYOUTS, false);
        maze.setState(h + 1);
        maze.setScroll(h == 1, 8, h == 1 ? 232 : 112);
        // frameCount starts at minFrames, and render waits for it to reach 0 to finish the sweep.
        maze.frameCount = maze.minFrames;
        sweep = h;
    }

    private void render(Graphics g) {
        maze.drawBands(g, true, 0, 0, 0, 240, 232, 4, true);
        // During a sweep next is passed in as the incoming layout; otherwise half[0] fills that
        // slot.
        maze.drawBackground(g, half[0], half[1], sweep >= 0 ? next : half[0], sweep == 1, 116, 120, true, tiles);
        if (sweep >= 0 && maze.frameCount == 0) {
            // The sweep is over: the new layout replaces the half
            half[sweep] = next;
            // Dots are recounted from the new layout so that the half can be cleared again.
            dots[sweep] = countDots(next);
            maze.setState(sweep + 3);
            // Walls of the new layout are carved away under every actor's current tile.
            for (int i = 0; i < 5; i++) carve(actor[i][0] >> 3, actor[i][1] >> 3);
            resetBonus();
            cleared++;
            sweep = -1;
        }
        decor.drawSprites(g, bonus, fx, 0, 1);
        // Two animation frames alternate every 150 ms, and actor i uses frames 2i and 2i + 1.
        int anim = (int) (lastMs / 150 & 1);
        // Actors are drawn from ghost 4 down to the player, so the player ends up on top.
        for (int i = 4; i >= 0; i--) {
            actors.setFrame(2 * i + anim);
            if (i == 0 && state == 0) {
                // The player pops in at the start and after a catch
                decor.drawClipped(g, actor[0][0] + 4, actor[0][1] + 100, stateMs / 100 < 6 ? stateMs / 100 : 6, actors, 0);
            } else if (i > 0 || state != 2 || anim == 0) {
                actors.setPosition(actor[i][0] + 4, actor[i][1] + 100);
                actors.paint(g);
            }
        }
        if (burstAge < 18) {
            decor.drawRays(g, burstX, burstY, 4, 4, 0, burstAge);
            decor.drawParticles(g, burstX, burstY, sparks, fx, 1);
            burstAge++;
        }
        GameClient.drawDigits(g, 232, 84, score, 6, digits, 2, false);
        // Seconds are rounded up, so 0.5 s left shows 1; the clock shows at most 599.
        int seconds = (timeMs + 999) / 1000;
        decor.drawClock(g, 8, 82, seconds < 599 ? seconds : 599, clock, 0);
    }

    public final void handleKey(int keyCode, int action) {
        // Only the four direction actions are stored, as the wanted direction; move applies it at
        // the next tile.
        if (action == 1 || action == 2 || action == 5 || action == 6) {
            actor[0][3] = action;
        } else if (action == 8 && state == 3) {
            // FIRE (8) in state 3 ends the wait at once, because update then sees stateMs above
            // 1500 and calls endRound.
            stateMs = 9999;
        }
    }

    // The mode's best score into the records
    private void commit() {
        // Only a higher score replaces the stored best.
        if (score > GameClient.bestScores[kind]) GameClient.bestScores[kind] = score;
    }

    private void endRound() {
        ended = true;
        commit();
        // Achievements: a round of each mode, then 1000 and 5000 points, a half cleared, four
        // halves, a bonus eaten, a round without a catch
        boolean[] got = {score >= 1000, score >= 5000, cleared > 0, cleared > 3, eaten > 0, catches == 0};
        // Index kind marks that a round of this mode was played; indexes 6..11 are the six
        // conditions in got.
        GameClient.achievements[kind] = 1;
        for (int i = 0; i < 6; i++) {
            if (got[i]) GameClient.achievements[6 + i] = 1;
        }
        GameClient.startNewGame(false);
    }

    public final void finish() {
        // The score reached so far is kept, and ended stops both update and the pause path.
        commit();
        ended = true;
    }

    public final void dispose() {
        // Drops the renderer, both maze halves, the sprites and the frozen frame.
        if (maze != null) maze.release();
        maze = null;
        half[0] = half[1] = next = null;
        tiles = actors = digits = clock = fx = null;
        image = null;
    }
}
