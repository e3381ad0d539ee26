/*
 * Acts as the MIDlet entry point that builds and owns the game's shared parts: sound, level world,
 * canvas, menu and high-score table. Most of these receive this object and read or write its
 * public state fields. gameState, holding one of the STATE_ values, selects what GameCanvas draws
 * and how it handles keys. The lifecycle methods start, resume or pause the canvas loop, and on
 * exit they save settings and scores and release audio. Settings persist as one ten-byte record in
 * the "Settings" record store.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainMIDlet extends MIDlet {

    // Game states
    public static final byte STATE_PLAY = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_ABOUT = 2;
    public static final byte STATE_HIGH_SCORES = 3;
    public static final byte STATE_HELP = 4;
    public static final byte STATE_NAME_ENTRY = 5;
    public static final byte STATE_GAME_OVER = 6;
    public static final byte STATE_INTRO = 7;

    // Core components
    public GameCanvas canvas;
    public LevelScreen world;
    public GameMenu menu;
    public SoundPlayer sound;

    /**
     * Starts at STATE_PLAY's value 0, but the constructor replaces it with STATE_INTRO.
     */
    public byte gameState = 0;

    // Screen metrics
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int centerX = 0;
    public int centerY = 0;

    // Flags / options
    public boolean gameInProgress = false;
    public HighScoreTable highScores;
    public int scoreTable = 0;
    public boolean newHighScore = false;
    public boolean soundOn = true;
    private boolean autoSave = true;
    public boolean freshStart = true;
    public boolean exiting = false;

    /**
     * Order matters. loadSettings writes into world fields, and soundState is set on menu, so both
     * must exist before the settings load. Sound players are created first.
     */
    public MainMIDlet() throws IOException {
        // Initialize core subsystems in order
        sound = new SoundPlayer(this);
        // Players are built and prefetched before any screen exists, so later sound calls only
        // start or stop them.
        sound.loadAll();

        world = new LevelScreen(this);
        // GameCanvas's constructor fills screenWidth, screenHeight, centerX and centerY on this
        // object, so anything that needs those metrics must come after this line.
        canvas = new GameCanvas(this);
        menu = new GameMenu(this);
        highScores = new HighScoreTable();

        // Starts in STATE_INTRO, which paint draws through world.drawIntro.
        gameState = STATE_INTRO;

        loadSettings();
        // menu.soundState is set to -1 when the loaded settings have sound turned off.
        if (!soundOn) {
            menu.soundState = -1;
        }
    }

    // MIDlet lifecycle
    public final void destroyApp(boolean condition) {
        // Both exit methods end here. Settings and the high-score table are written before audio
        // is released and the platform is told the MIDlet is finished.
        saveSettings();
        highScores.save();
        sound.release();
        notifyDestroyed();
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    public void startApp() {
        // A null current displayable means this is the first start, so the canvas is shown and its
        // thread launched. Later calls only wake the existing loop.
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(canvas);
            try {
                canvas.start();
            } catch (Exception e) {
                exitGame();
            }
        } else {
            canvas.resumeGame();
        }
    }

    public final void vibrate() {
        Display display = Display.getDisplay(this);
        try {
            if (menu.vibraState == 1) {
                // A vibraState of 1 vibrates for 100 ms; any other value passes 0, which stops
                // vibration.
                display.vibrate(100);
            } else {
                display.vibrate(0);
            }
        } catch (Exception ex) {}
    }

    /**
     * Alternates menu.mode between 0 and 1 and clears gameInProgress.
     */
    public void cycleBlink() {
        gameInProgress = false;
        if (menu.mode < 1) {
            menu.mode++;
        } else {
            menu.mode = 0;
        }
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }

    public void startNewGame() {
        freshStart = false;
        sound.stopAll();
        gameInProgress = true;
        gameState = STATE_PLAY;
        // A new game always begins at level 1, replacing any level loaded from settings.
        world.level = 1;
        world.restartLevel();
    }

    /**
     * A fresh name entry starts with the cursor on the first letter.
     */
    public void startNameEntry() {
        canvas.cursor = 0;
    }

    public void exitGame() {
        destroyApp(false);
    }

    public void quitGame() {
        destroyApp(false);
    }

    // Settings persistence
    public final void saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Settings", true);
            // Record layout: [0] game in progress, [1] sound, [2] level, [3] lives, [4] score high
            // byte, [5] score low byte. Bytes 6..9 stay zero.
            byte[] data = new byte[10];

            data[0] = (byte) (gameInProgress ? 1 : 0);
            data[1] = (byte) (soundOn ? 1 : 0);
            // Level and lives are each cast to a single signed byte, so they round-trip only in
            // 0..127; larger values load back negative.
            data[2] = (byte) world.level;
            data[3] = (byte) world.livesLeft;

            int high = 0;
            int low = 0;

            // The score is split into high and low bytes: 1000 gives high 3 and low 232, and 232
            // is stored as -24. Scores above 65535 lose their upper bits in the high-byte cast.
            if (world.score > 255) {
                high = world.score / 256;
                low = world.score - high * 256;
                data[4] = (byte) high;
                data[5] = (byte) low;
            } else {
                data[4] = 0;
                data[5] = (byte) world.score;
            }

            // The first addRecord creates record ID 1, which later saves overwrite and
            // loadSettings reads.
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
    }

    public final void loadSettings() {
        RecordStore store = null;
        try {
            // Opening without create fails on the first run, which leaves every field at its
            // default.
            store = RecordStore.openRecordStore("Settings", false);
            byte[] data = store.getRecord(1);

            gameInProgress = data[0] != 0;
            soundOn = data[1] != 0;

            world.level = data[2];
            world.livesLeft = data[3];

            int high = 0;
            // Java bytes are signed, so negative values are shifted up by 256: a stored -24 reads
            // back as 232, and 3 * 256 + 232 restores 1000.
            if (data[4] < 0) {
                high = 256 + data[4];
            } else {
                high = data[4];
            }

            int low = 0;
            if (data[5] < 0) {
                low = 256 + data[5];
            } else {
                low = data[5];
            }

            world.score = high * 256 + low;
        } catch (RecordStoreNotFoundException e) {
            // first run
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
    }
}
