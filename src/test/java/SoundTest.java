import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Events play their tracks while music is on, and vibrate while vibration is on.
 */
public class SoundTest {
    private static int track(Emulator game) throws Exception {
        return ((Integer) game.get("SoundPlayer", "currentTrack")).intValue();
    }

    @Test
    public void eventsPlayTheirTracksOnlyWithMusicOn() throws Exception {
        Emulator game = Emulator.atMenu();
        // The title played the intro (7); changing tool clicks (3).
        assertEquals(7, track(game));
        game.newGame();
        game.press('0');
        game.idle(200);
        assertEquals(3, track(game));

        // Menu, Settings (row 3), Music.
        game.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals(false, game.game("musicOn"));
        game.press(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        game.awaitPlay();
        game.set("SoundPlayer", "currentTrack", Integer.valueOf(-1));
        game.press('0');
        game.idle(200);
        assertEquals(-1, track(game));
    }

    @Test
    public void hitsVibrateOnlyWithVibrationOn() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.newGame();
        // A hit starts a countdown of 5 that the timer task counts down, vibrating at 4.
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.taskInt("vibrateCountdown") == 5;
            }
        });
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.taskInt("vibrateCountdown") < 4;
            }
        });

        // With vibration off, a hit starts no countdown: it only runs further down.
        game.setGame("vibrationOn", Boolean.FALSE);
        game.set("GameTask", "vibrateCountdown", Integer.valueOf(-999));
        final int health = game.taskInt("health");
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.taskInt("health") < health;
            }
        });
        game.idle(100);
        assertTrue(game.taskInt("vibrateCountdown") <= -999);
    }
}
