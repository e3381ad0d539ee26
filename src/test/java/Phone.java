import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the game in MicroEmulator's headless host, presses its keys the way a
 * player's keys arrive, or stops the game's frame loop and steps the frames itself.
 */
public class Phone {
    public final MainMIDlet midlet;
    private Image frame;
    private Graphics graphics;

    private Phone(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    /** rms is "memory" (nothing kept) or "file" (kept under user.home), and may add host options. */
    public static Phone start(String rms) {
        Headless.main(("--rms " + rms + " --appclassloader system MainMIDlet").split(" "));
        return new Phone((MainMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and waits for the intro to end in the main menu. */
    public static Phone startInMenu(String rms) {
        Phone phone = start(rms);
        phone.waitFor(() -> phone.midlet.gameState == MainMIDlet.STATE_MENU, 10000);
        return phone;
    }

    /** Starts the game, takes over its frames and begins a new game from the menu. */
    public static Phone playing() {
        Phone phone = startInMenu("memory");
        phone.takeFrames();
        phone.tap(GameCanvas.KEY_FIRE);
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

    /**
     * A key through the emulator's input method, held until the game has drawn two frames with
     * it; before and after, the game is let finish what it is drawing.
     */
    public void press(ButtonName name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
        nextFrame();
        input.buttonPressed(button, '\0');
        nextFrame();
        nextFrame();
        input.buttonReleased(button, '\0');
        sleep(100);
        nextFrame();
    }

    /** Waits for the game loop's next frame to be drawn, while the game runs. */
    public void nextFrame() {
        betweenFrames(null);
    }

    /**
     * Runs the action on the host's event thread once the game loop's next frame is drawn (the
     * host's callSerially runs after the frames asked for), so that it does not meet a frame.
     */
    public void betweenFrames(final Runnable action) {
        sleep(GameCanvas.FRAME_MS + 10);
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return;
        }
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                if (action != null) {
                    action.run();
                }
                synchronized (done) {
                    done.notify();
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses each button in turn. */
    public void press(ButtonName... names) {
        for (ButtonName name : names) {
            press(name);
        }
    }

    /** Whether any pixel of the phone's screen in rows top to bottom - 1 has (nearly) the colour. */
    public boolean drawn(int rgb, int top, int bottom) {
        BufferedImage screen = screen();
        return drawn(screen, rgb, 0, screen.getWidth(), top, bottom);
    }

    /** Whether any pixel of the image in the rectangle has the colour, give or take smoothing. */
    public static boolean drawn(BufferedImage screen, int rgb, int left, int right, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = screen.getRGB(x, y);
                if (Math.abs((pixel >> 16 & 255) - (rgb >> 16 & 255)) < 32 && Math.abs((pixel >> 8 & 255) - (rgb >> 8 & 255)) < 32
                        && Math.abs((pixel & 255) - (rgb & 255)) < 32) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A copy of the phone's screen once the frame being drawn is done and two captures agree. */
    public BufferedImage screen() {
        nextFrame();
        BufferedImage last = capture();
        while (true) {
            sleep(GameCanvas.FRAME_MS / 2);
            BufferedImage next = capture();
            if (Arrays.equals(pixels(last), pixels(next))) {
                return next;
            }
            last = next;
        }
    }

    public static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static BufferedImage capture() {
        BufferedImage display = (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(display, 0, 0, null);
        return copy;
    }

    /** Puts a device in front of the phone's own that hands every call on and notes each vibration. */
    public static List<Integer> recordVibrations() {
        final Device device = DeviceFactory.getDevice();
        final List<Integer> vibrations = new Vector<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        return vibrations;
    }

    /** Deletes the record stores that "--rms file" keeps under user.home. */
    public static void clearRecordStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Parks the game's own loop where it is; from here on the test runs each frame. */
    public void takeFrames() {
        byte state = midlet.gameState;
        int selected = midlet.menu.selected;
        midlet.canvas.pauseGame();
        sleep(300);
        midlet.gameState = state;
        midlet.menu.selected = selected;
        frame = Image.createImage(176, 220);
        graphics = frame.getGraphics();
    }

    /** Runs frames of the game's loop, each with a frame's worth of time passed. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            midlet.world.deltaTime = GameCanvas.FRAME_MS;
            midlet.canvas.paint(graphics);
        }
    }

    /** Starts a shipped level afresh in play, as a restart does. */
    public void level(int number) {
        midlet.gameState = MainMIDlet.STATE_PLAY;
        midlet.world.level = number;
        midlet.world.restartLevel();
        frames(1);
    }

    /** Starts a shipped level and lays a small map over it, written as Maps reads it. */
    public void map(int level, String... rows) {
        level(level);
        Maps.lay(midlet.world, rows);
    }

    /** The winning keys of a shipped level, from solutions.txt (one line a level). */
    public static String solution(int level) throws IOException {
        BufferedReader solutions = new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream("/solutions.txt")));
        for (int i = 1; i < level; i++) {
            solutions.readLine();
        }
        return solutions.readLine();
    }

    /** What the frames the test runs have drawn. */
    public BufferedImage frame() {
        return (BufferedImage) ((J2SEMutableImage) frame).getImage();
    }

    /** Runs frames until the condition holds, at most max of them; whether it came to hold. */
    public boolean framesUntil(Condition condition, int max) {
        for (int i = 0; i < max && !condition.holds(); i++) {
            frames(1);
        }
        return condition.holds();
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
            } else {
                tap(key);
            }
        }
    }
}
