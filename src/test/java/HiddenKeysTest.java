/*
 * Types each hidden sequence during play and checks the score, tick, level or cash it changes, and
 * that an interrupted sequence changes nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The hidden keys * # * # then 3 (cash), 7 (score), 9 (time), or 1 3 4 8 (next level).
 */
public class HiddenKeysTest {
    @Test
    public void theHiddenSequencesGiveCashScoreTimeAndTheNextLevel() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        game.press('*', '#', '*', '#', '7');
        assertEquals(200, game.gameInt("score"));
        int tick = game.gameInt("tick");
        game.press('*', '#', '*', '#', '9');
        // The clock runs between the two reads, so a 20-tick tolerance is allowed.
        assertEquals(tick + 500, game.gameInt("tick"), 20);
        game.press('*', '#', '*', '#', '1', '3', '4', '8');
        assertEquals(2, game.gameInt("levelNumber"));
        game.awaitScreen(5);
        game.awaitPlay();
        // A broken sequence does nothing.
        game.press('*', '#', '#', '7');
        // The earlier 200 points are gone after the level change, so 0 also shows the broken
        // sequence added none.
        assertEquals(0, game.gameInt("score"));
        game.press('*', '#', '*', '#', '3');
        assertEquals(500000, game.gameInt("money"));
    }
}
