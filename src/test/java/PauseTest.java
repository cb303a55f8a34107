/*
 * Calls pauseApp and startApp through the emulator bridge: the tick must not move over 800 ms
 * while paused, then must advance with play still on screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * The device's pauseApp freezes play and startApp lets it go on.
 */
public class PauseTest {
    @Test
    public void pauseFreezesPlayAndResumeGoesOn() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        MIDletAccess device = MIDletBridge.getMIDletAccess(game.midlet);
        device.pauseApp();
        int tick = game.gameInt("tick");
        game.idle(800);
        assertEquals(tick, game.gameInt("tick"));
        device.startApp();
        game.idle(800);
        assertTrue(game.gameInt("tick") > tick);
        assertEquals(3, game.screen());
    }
}
