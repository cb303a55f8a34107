/*
 * Opens a level, checks that the menu freezes it and that Continue resumes it, then destroys and
 * restarts the MIDlet to check that Continue reloads the level with its money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Continue resumes the running level, and after a restart loads the saved one.
 */
public class ContinueTest {
    @Test
    public void continueResumesThePlayAndAfterARestartLoadsTheSave() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.newGame();
        game.press('6');
        // The soft key leaves play for the menus, screen 2.
        game.press(Emulator.SOFT_LEFT);
        assertEquals(2, game.screen());
        // Continue (row 0) is highlighted.
        assertEquals(0, game.gameInt("selectedRow"));
        // The tick stays the same over half a second, so the level does not advance while the menu
        // shows.
        int tick = game.gameInt("tick");
        game.idle(500);
        assertEquals(tick, game.gameInt("tick"));
        game.press(Emulator.FIRE);
        assertEquals(3, game.screen());
        assertEquals(5, game.taskInt("playerCell"));
        // Waits for the tick to move past zero after FIRE resumes play.
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.gameInt("tick") > 0;
            }
        });

        // Leaving the application saves the running level.
        game.setGame("money", Integer.valueOf(1234));
        MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
        // The new start has fresh statics, so the level and money seen below must come from the
        // stored records.
        final Emulator restarted = Emulator.start();
        restarted.awaitScreen(2);
        assertEquals(0, restarted.gameInt("selectedRow"));
        restarted.press(Emulator.FIRE);
        restarted.awaitPlay();
        assertEquals(1, restarted.gameInt("levelNumber"));
        assertEquals(1234, restarted.gameInt("money"));
        assertTrue(restarted.gameInt("tick") > 0);
    }
}
