/*
 * Loads nine MIDI effects into prefetched players, each indexed by its position in sfxPaths, then
 * starts, stops, sets the volume of and releases them by index. A path that fails to load leaves a
 * null slot, which the play, stop, volume and close code skips. playExclusive is the one path that
 * checks the MIDlet's soundOn flag; playSound plays regardless.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer {

    public Player[] players;
    /**
     * Must equal the length of sfxPaths, since every loop uses it as the bound.
     */
    public int soundCount = 9;

    public String[] sfxPaths = {
        "/sfx/complete.mid",
        "/sfx/death.mid",
        "/sfx/exit.mid",
        "/sfx/open.mid",
        "/sfx/rabbit_death.mid",
        "/sfx/start.mid",
        "/sfx/TITLE.mid",
        "/sfx/tool.mid",
        "/sfx/use_tool.mid"
    };

    MainMIDlet app;
    /**
     * setVolume multiplies this by 10 for VolumeControl, so the default 10 gives level 100.
     */
    public short volume = 10;

    SoundPlayer(MainMIDlet app) {
        this.app = app;
        players = new Player[soundCount];
    }

    public void loadAll() {
        for (int i = 0; i < soundCount; i++) {
            loadPlayer(i);
        }
        setVolume(volume);
    }

    private void loadPlayer(int index) {
        try {
            InputStream in = getClass().getResourceAsStream(sfxPaths[index]);
            players[index] = Manager.createPlayer(in, "audio/midi");
            // Each effect plays once per start. realize and prefetch do the loading now, which
            // leaves less work for start.
            players[index].setLoopCount(1);
            players[index].realize();
            players[index].prefetch();
        } catch (Exception e) {
            // If the failure comes after the player was created, it is closed so the slot ends up
            // null rather than half-ready.
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
        }
    }

    public void setVolume(short value) {
        volume = value;

        for (int i = 0; i < soundCount; i++) {
            if (players[i] != null) {
                Control[] controls = players[i].getControls();
                for (int j = 0; controls != null && j < controls.length; j++) {
                    if (controls[j] instanceof VolumeControl) {
                        ((VolumeControl) controls[j]).setLevel(value * 10);
                    }
                }
            }
        }
    }

    public void playSound(int index) {
        try {
            if (players[index] != null) {
                players[index].start();
            }
        } catch (Exception e) {
            // ignore audio start failures
        }
    }

    public void stopSound(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception e) {
            // ignore audio stop failures
        }
    }

    public void stopAll() {
        for (int i = 0; i < soundCount; i++) {
            stopSound(i);
        }
    }

    public void playExclusive(int index) {
        // Stopping everything first means at most one effect sounds after this call.
        stopAll();
        if (app.soundOn) {
            playSound(index);
        }
    }

    public void release() {
        stopAll();
        try {
            for (int i = 0; i < soundCount; i++) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
        } catch (Exception e) {
            // ignore release failures
        }
        players = null;
    }
}
