/*
 * Drives the game's display and input on a full-screen canvas. A worker thread started by start
 * runs a fixed-rate loop that advances world time and asks for a repaint about every FRAME_MS
 * milliseconds, and paint picks what to draw from app.gameState. Key presses go through handleKey.
 * In play it sets keyState bits for the world to read. In the menu, about, help, score and
 * name-entry screens it edits menu, high-score or state fields directly. pauseGame and resumeGame
 * park and wake the loop through this canvas's monitor, so drawing only continues once resumeGame
 * follows a pause.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    // Input state bits
    public int keyState = 0;

    // Direction / action bits
    public static final int UP_BIT = 1;
    public static final int DOWN_BIT = 2;
    public static final int LEFT_BIT = 4;
    public static final int RIGHT_BIT = 8;
    public static final int BIT_16 = 16;
    public static final int GIVE_UP_BIT = 32;
    public static final int FIRE_BIT = 64;
    public static final int JUMP_LEFT_BIT = 128;
    public static final int JUMP_RIGHT_BIT = 256;
    public static final int USE_TOOL_BIT = 512;
    public static final int OPEN_GATE_BIT = 1024;

    // Hardware key aliases
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;

    // Thread
    private volatile Thread worker = null;
    /**
     * Target frame period: a frame whose update takes 30 ms then waits 54 ms, which gives roughly
     * 12 frames per second.
     */
    public static final int FRAME_MS = 84;

    private MainMIDlet app;
    /**
     * Index of the name character edited in STATE_NAME_ENTRY, kept in 0..2 by the left and right
     * keys.
     */
    public int cursor;

    /**
     * The run loop checks this outside the monitor, but it rechecks it inside synchronized before
     * waiting. Because resumeGame clears it under the same monitor, a resume that lands between
     * the check and the wait is not lost.
     */
    private boolean paused = false;

    public GameCanvas(MainMIDlet app) throws IOException {
        this.app = app;

        // screenHeight is a fixed value rather than read from the canvas. The centres are halves
        // by shift, so a width of 176 gives centerX 88 and height 204 gives centerY 102.
        app.screenWidth = getWidth();
        app.screenHeight = 204;
        app.centerY = app.screenHeight >> 1;
        app.centerX = app.screenWidth >> 1;

        setFullScreenMode(true);
    }

    /**
     * The platform calls this when the canvas leaves the screen and showNotify when it comes back,
     * so hiding pauses the loop and showing resumes it.
     */
    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    /**
     * Called from hideNotify and pauseApp. It parks the loop, silences audio, forces the
     * background to reload and drops to STATE_MENU with the first item selected.
     */
    public void pauseGame() {
        paused = true;
        app.sound.stopAll();
        app.world.backgroundLoaded = false;
        app.gameState = MainMIDlet.STATE_MENU;
        app.menu.selected = 0;
    }

    /**
     * Synchronized so that clearing paused and calling notify happen under the monitor run waits
     * on. The notify wakes either the paused wait or a frame wait early.
     */
    public final synchronized void resumeGame() {
        paused = false;
        notify();
    }

    public void run() {
        // Capturing the running thread lets a thread that is no longer the stored worker drop out
        // of both loops.
        Thread me = Thread.currentThread();

        while (me == worker) {
            // While paused, the thread blocks in wait until resumeGame notifies it. Any exception
            // from wait is ignored and the conditions are checked again.
            while (paused && me == worker) {
                try {
                    synchronized (this) {
                        if (paused) {
                            wait();
                        }
                    }
                } catch (Exception ex) {}
            }

            // Rechecked because the pause loop can also end through the worker check while paused
            // is still set.
            if (!paused) {
                long start = System.currentTimeMillis();

                // Each frame advances world time, passes through the canvas monitor and then
                // requests a repaint. paint runs later on the UI thread, so the time measured here
                // leaves out drawing.
                app.world.updateTime();
                idleLock();
                repaint();

                long elapsed = System.currentTimeMillis() - start;

                // Waits out the rest of the period, for example 84 - 30 = 54 ms. An interrupt
                // during that wait ends the thread, while a frame that overran only yields before
                // the next one.
                if (elapsed < FRAME_MS) {
                    try {
                        synchronized (this) {
                            wait(FRAME_MS - elapsed);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * The menu-style states draw the intro as a backdrop and then the menu page on top.
     * STATE_HIGH_SCORES and STATE_NAME_ENTRY both draw the high scores.
     */
    public void paint(Graphics g) {
        // STATE_PLAY and STATE_GAME_OVER both draw the level through world.render, and STATE_INTRO
        // draws only the intro. A state value not listed draws nothing.
        switch (app.gameState) {
            case MainMIDlet.STATE_PLAY:
                app.world.render(g);
                break;

            case MainMIDlet.STATE_MENU:
                app.world.drawIntro(g);
                app.menu.drawMenu(g);
                break;

            case MainMIDlet.STATE_ABOUT:
                app.world.drawIntro(g);
                app.menu.drawAbout(g);
                break;

            case MainMIDlet.STATE_HIGH_SCORES:
                app.world.drawIntro(g);
                app.menu.drawHighScores(g);
                break;

            case MainMIDlet.STATE_HELP:
                app.world.drawIntro(g);
                app.menu.drawHelp(g);
                break;

            case MainMIDlet.STATE_NAME_ENTRY:
                app.world.drawIntro(g);
                app.menu.drawHighScores(g);
                break;

            case MainMIDlet.STATE_GAME_OVER:
                app.world.render(g);
                break;

            case MainMIDlet.STATE_INTRO:
                app.world.drawIntro(g);
                break;
        }
    }

    private synchronized void idleLock() {
    }

    public void start() throws IOException {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Any key release clears every bit, so letting go of one key also cancels an action held by
     * another.
     */
    protected void keyReleased(int keyCode) {
        keyState = 0;
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    // Central input handler
    private void handleKey(int keyCode, boolean isPressed) {
        // Dispatches on the current game state, so the same key means different things on each
        // screen. Keys not listed for a state do nothing.
        try {
            switch (app.gameState) {

                case MainMIDlet.STATE_PLAY:
                    switch (keyCode) {
                        case KEY_UP:
                        case '2':
                            keyState = UP_BIT;
                            break;

                        case KEY_DOWN:
                        case '8':
                            // Down adds its bit to the current value instead of replacing it, so
                            // up followed by down leaves UP_BIT | DOWN_BIT = 3.
                            keyState |= DOWN_BIT;
                            break;

                        case KEY_LEFT:
                        case '4':
                            keyState = LEFT_BIT;
                            break;

                        case KEY_RIGHT:
                        case '6':
                            keyState = RIGHT_BIT;
                            break;

                        case '3':
                            keyState = JUMP_RIGHT_BIT;
                            break;

                        case '5':
                        case KEY_FIRE:
                        case KEY_SOFT_LEFT:
                            keyState = FIRE_BIT;
                            break;

                        case '1':
                            keyState = JUMP_LEFT_BIT;
                            break;

                        case '9':
                            keyState = GIVE_UP_BIT;
                            break;

                        case '0':
                            keyState = USE_TOOL_BIT;
                            break;

                        case '7':
                            keyState = OPEN_GATE_BIT;
                            break;

                        case KEY_SOFT_RIGHT:
                        case '#':
                            // Leaves play for the menu with the first item selected and the
                            // background marked for reload. Unlike pauseGame, this keeps sound
                            // playing and does not pause the loop.
                            app.gameState = MainMIDlet.STATE_MENU;
                            app.menu.selected = 0;
                            app.world.backgroundLoaded = false;
                            break;

                        case '*':
                            // Each press flips the tool hint overlay between shown and hidden.
                            if (!app.world.showingToolHints) {
                                app.world.showingToolHints = true;
                            } else {
                                app.world.showingToolHints = false;
                            }
                            break;
                    }
                    break;

                case MainMIDlet.STATE_MENU:
                    switch (keyCode) {
                        case KEY_UP:
                        case '2':
                            // Up passes 0 and down passes 1 to moveSelection.
                            app.menu.moveSelection(0);
                            break;

                        case KEY_DOWN:
                        case '8':
                            app.menu.moveSelection(1);
                            break;

                        case KEY_FIRE:
                        case KEY_SOFT_LEFT:
                        case '5':
                        case '#':
                        case '*':
                            // When menu.active equals 0, the first press only sets it to 1. Later
                            // presses activate the selected item.
                            if (app.menu.active != 0) {
                                app.menu.activate(app.menu.selected);
                            } else {
                                app.menu.active = 1;
                            }
                            break;

                        case KEY_SOFT_RIGHT:
                            // In the menu, the right soft key ends the application through
                            // destroyApp.
                            app.exitGame();
                            break;
                    }
                    break;

                case MainMIDlet.STATE_ABOUT:
                    switch (keyCode) {
                        case KEY_UP:
                        case KEY_LEFT:
                        case '4':
                            // About has pages 0 and 1. The bound checks stop at either end instead
                            // of wrapping.
                            if (app.menu.page > 0) app.menu.page--;
                            break;

                        case KEY_RIGHT:
                        case KEY_DOWN:
                        case '6':
                            if (app.menu.page < 1) app.menu.page++;
                            break;

                        case KEY_SOFT_LEFT:
                        case KEY_SOFT_RIGHT:
                        case KEY_FIRE:
                        case '*':
                        case '#':
                        case '5':
                            // Any of these keys returns to the menu and leaves menu.selected
                            // unchanged.
                            app.gameState = MainMIDlet.STATE_MENU;
                            break;
                    }
                    break;

                case MainMIDlet.STATE_HIGH_SCORES:
                    switch (keyCode) {
                        case KEY_SOFT_LEFT:
                        case KEY_SOFT_RIGHT:
                        case KEY_FIRE:
                        case '#':
                        case '*':
                        case '5':
                            app.gameState = MainMIDlet.STATE_MENU;
                            break;
                    }
                    break;

                case MainMIDlet.STATE_HELP:
                    switch (keyCode) {
                        case KEY_SOFT_LEFT:
                        case KEY_SOFT_RIGHT:
                        case KEY_FIRE:
                        case '#':
                        case '*':
                        case '5':
                            app.gameState = MainMIDlet.STATE_MENU;
                            break;

                        case KEY_UP:
                        case KEY_LEFT:
                        case '4':
                            // Help scrolls between offsets 0 and 9, clamped at both ends without
                            // wrapping.
                            if (app.menu.scrollOffset > 0) app.menu.scrollOffset--;
                            break;

                        case KEY_DOWN:
                        case KEY_RIGHT:
                        case '6':
                            if (app.menu.scrollOffset < 9) app.menu.scrollOffset++;
                            break;
                    }
                    break;

                case MainMIDlet.STATE_NAME_ENTRY:
                    // Edits one character of currentName at cursor, which wraps over 0..2. The
                    // name therefore needs at least three characters.
                    byte[] chars = app.highScores.currentName.getBytes();

                    switch (keyCode) {
                        case KEY_DOWN:
                        case '8':
                            // Down steps through A..Z, then 0..9, then space, and back to A. So
                            // 'Z' becomes '0', '9' becomes a space and a space becomes 'A'; any
                            // other character simply increments.
                            if (chars[cursor] == 'Z') chars[cursor] = '0';
                            else if (chars[cursor] == ' ') chars[cursor] = 'A';
                            else if (chars[cursor] == '9') chars[cursor] = ' ';
                            else chars[cursor]++;

                            // The edited bytes are rebuilt into a new String, which drawHighScores
                            // shows on the next repaint.
                            app.highScores.currentName = new String(chars);
                            break;

                        case KEY_UP:
                        case '2':
                            // Up walks the same cycle backwards: 'A' goes to a space, a space to
                            // '9' and '0' to 'Z'.
                            if (chars[cursor] == 'A') chars[cursor] = ' ';
                            else if (chars[cursor] == '0') chars[cursor] = 'Z';
                            else if (chars[cursor] == ' ') chars[cursor] = '9';
                            else chars[cursor]--;

                            app.highScores.currentName = new String(chars);
                            break;

                        case KEY_LEFT:
                            // Left and right wrap the cursor over its three positions; for
                            // example, left from 0 lands on 2.
                            if (cursor == 0) cursor = 2;
                            else cursor--;
                            break;

                        case KEY_RIGHT:
                            if (cursor == 2) cursor = 0;
                            else cursor++;
                            break;

                        case '*':
                        case '#':
                        case KEY_SOFT_RIGHT:
                        case KEY_FIRE:
                        case KEY_SOFT_LEFT:
                            // Stores the edited name in the table and clears newHighScore before
                            // persisting the table and moving to the help page.
                            app.highScores.saveCurrentName();
                            app.newHighScore = false;
                            app.highScores.save();
                            app.menu.showHighScores();
                            break;
                    }
                    break;

                case MainMIDlet.STATE_GAME_OVER:
                    // Any key on the game-over screen resets the world and returns to the menu
                    // with item 1 selected, rather than item 0 as elsewhere.
                    app.world.backgroundLoaded = false;
                    app.world.resetState();
                    app.gameState = MainMIDlet.STATE_MENU;
                    app.menu.selected = 1;
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
    }
}
