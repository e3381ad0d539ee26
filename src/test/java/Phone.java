import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the game in MicroEmulator's headless host, presses its keys the way a
 * player's keys arrive, or stops the game's frame loop and steps the frames itself.
 */
public class Phone {
    public final MainMIDlet midlet;
    private Graphics graphics;

    private Phone(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    /** rms is "memory" (nothing kept) or "file" (kept under user.home). */
    public static Phone start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MainMIDlet"});
        return new Phone((MainMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and waits for the intro to end in the main menu. */
    public static Phone startInMenu(String rms) {
        Phone phone = start(rms);
        phone.waitFor(new Condition() {
            public boolean holds() {
                return phone.midlet.gameState == MainMIDlet.STATE_OPTIONS;
            }
        }, 10000);
        return phone;
    }

    public interface Condition {
        boolean holds();
    }

    public boolean waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key through the emulator's input method, held over two frames. */
    public void press(ButtonName name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
        input.buttonPressed(button, '\0');
        sleep(2 * GameCanvas.FRAME_MS);
        input.buttonReleased(button, '\0');
        sleep(3 * GameCanvas.FRAME_MS);
    }

    /** Parks the game's own loop where it is; from here on the test runs each frame. */
    public void takeFrames() {
        byte state = midlet.gameState;
        int selected = midlet.hud.selected;
        midlet.canvas.pauseGame();
        sleep(300);
        midlet.gameState = state;
        midlet.hud.selected = selected;
        graphics = Image.createImage(176, 220).getGraphics();
    }

    /** One frame of the game's loop with a frame's worth of time passed. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            midlet.world.deltaTime = GameCanvas.FRAME_MS;
            midlet.canvas.paint(graphics);
        }
    }

    /** A key held for two frames, then six idle frames. */
    public void tap(int keyCode) {
        midlet.canvas.keyPressed(keyCode);
        frames(2);
        midlet.canvas.keyReleased(keyCode);
        frames(6);
    }

    /** Taps each key of the sequence in turn; '.' waits eight frames. */
    public void play(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char key = keys.charAt(i);
            if (key == '.') {
                frames(8);
            } else if (key != ' ') {
                tap(key);
            }
        }
    }
}
