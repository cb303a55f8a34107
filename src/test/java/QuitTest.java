/*
 * Checks the quit paths: a confirmed quit from the menu ends the MIDlet, the splash descriptor
 * adds an ending screen first, and leaving play writes the level save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Quitting, with the ending splash when its property is set.
 */
public class QuitTest {
    @Test
    public void confirmedQuitLeavesAtOnceWithoutASplash() throws Exception {
        Emulator game = Emulator.atMenu();
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(12, game.screen());
        game.press(Emulator.SOFT_LEFT);
        game.idle(300);
        // A null MIDlet context is what shows the application has left.
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }

    @Test
    public void theEndingSplashShowsBeforeLeaving() throws Exception {
        Emulator game = Emulator.atMenu("target/test-classes/splash.jad");
        game.press(Emulator.SOFT_RIGHT, Emulator.SOFT_LEFT);
        // With the splash descriptor, confirming the quit leads to screen 13, showing the
        // descriptor's text.
        assertEquals(13, game.screen());
        assertEquals("Thank you for playing", game.get("SplashSpriteScreen", "splashText"));
        game.idle(300);
        game.press('5');
        game.idle(300);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }

    @Test
    public void quittingFromPlaySavesTheLevel() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        game.press(Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        // Leaving play with SOFT_LEFT has written the 20-byte level record before the quit prompt;
        // the final SOFT_LEFT confirms the quit.
        assertEquals(20, game.record(0).length);
        game.press(Emulator.SOFT_LEFT);
    }
}
