import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator without a display, the way the README does, presses keys
 * and reads the running game's fields through the MIDlet's own class loader. Records go to files
 * under a temporary home, so a second start reads what the first one kept.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File HOME = new File("target/emulator-home");

    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    static Emulator start() throws Exception {
        return start("game.jad");
    }

    /**
     * Each start is a fresh MIDlet class loader, so the game's statics start anew, as on a device.
     */
    static Emulator start(String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        stopRunningGame();
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "MainMIDlet",
                "--propertiesjad", jad});
        for (int wait = 0; wait < 100; wait++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous && Display.getDisplay(midlet).getCurrent() != null) {
                Emulator emulator = new Emulator(midlet);
                emulator.idle(500);
                return emulator;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("MainMIDlet did not start");
    }

    /**
     * Removes the records of earlier starts.
     */
    static void wipeRecords() throws InterruptedException {
        stopRunningGame();
        delete(HOME);
    }

    /**
     * Ends the game an earlier start left running, with its threads, so it writes no records.
     */
    private static void stopRunningGame() throws InterruptedException {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running != null && running.getClass().getName().equals("MainMIDlet")
                && MIDletBridge.getMIDletContext(running) != null) {
            running.notifyDestroyed();
            Thread.sleep(300);
        }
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

    /**
     * A first start on empty records: English from the language list, then the main menu.
     */
    static Emulator atMenu(String jad) throws Exception {
        wipeRecords();
        Emulator emulator = start(jad);
        emulator.press(FIRE);
        emulator.awaitScreen(2);
        return emulator;
    }

    static Emulator atMenu() throws Exception {
        return atMenu("game.jad");
    }

    /**
     * FIRE on the highlighted row (New game on a first start), then waits for play.
     */
    void newGame() throws Exception {
        press(FIRE);
        awaitPlay();
    }

    /**
     * The hidden keys * # * # 1 3 4 8 start the next level; waits for its card, then play.
     */
    void nextLevel() throws Exception {
        press('*', '#', '*', '#', '1', '3', '4', '8');
        awaitScreen(5);
        awaitPlay();
    }

    void awaitPlay() throws Exception {
        awaitScreen(3);
        until(new Check() {
            public boolean holds() throws Exception {
                return gameInt("mode") == 4;
            }
        });
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to ten seconds for the check to hold, failing otherwise.
     */
    void until(Check check) throws Exception {
        for (int wait = 0; wait < 200 && !check.holds(); wait++) {
            idle(50);
        }
        org.junit.Assert.assertTrue(check.holds());
    }

    /** The record the game keeps at this index of its store (0 is the save slot). */
    byte[] record(int index) throws Exception {
        Object store = game("saveStore");
        return (byte[]) store.getClass().getMethod("getRecordData", int.class).invoke(store, index);
    }

    void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Keys and commands reach the game on the emulator's event thread, as a device delivers them,
     * so they never run inside a paint.
     */
    void press(int... keys) throws InterruptedException {
        for (final int key : keys) {
            onEventThread(new Runnable() {
                public void run() {
                    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
                }
            });
            idle(150);
        }
    }

    void command(final Command command) throws InterruptedException {
        final Displayable screen = current();
        onEventThread(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen);
            }
        });
        idle(300);
    }

    private void onEventThread(final Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    done.countDown();
                }
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Waits until the view shows the given screen, failing after ten seconds.
     */
    void awaitScreen(final int screen) throws Exception {
        until(new Check() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        });
    }

    /** The view's screen: 0 title, 2 menus, 3 play, 5 level intro, 6 won, 7 game over, 8 level done. */
    int screen() throws Exception {
        return ((Integer) get("SplashSpriteScreen", "mode")).intValue();
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object game() throws Exception {
        return get("GameScreen", "instance");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of one of the game's classes. */
    Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /** A field of the running GameScreen. */
    Object game(String name) throws Exception {
        return field(type("GameScreen"), name).get(game());
    }

    void setGame(String name, Object value) throws Exception {
        field(type("GameScreen"), name).set(game(), value);
    }

    int gameInt(String name) throws Exception {
        return ((Integer) game(name)).intValue();
    }

    int taskInt(String name) throws Exception {
        return ((Integer) get("GameTask", name)).intValue();
    }

    /** Calls a method of the running GameScreen, or a static one when target is a class name. */
    Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof String ? null : target, args);
    }
}
