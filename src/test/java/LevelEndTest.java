import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The end of a level, a lost life, game over and the won game. The hidden keys * # * # 7
 * (score) and * # * # 9 (time) bring the level's end near.
 */
public class LevelEndTest {
    private static void endLevel(Emulator game, boolean reachGoal) throws Exception {
        // Each * # * # 7 is 200 points; goals reach 990.
        for (int presses = 0; reachGoal && presses < 5; presses++) {
            game.press('*', '#', '*', '#', '7');
        }
        // Each * # * # 9 is 500 ticks; levels last up to 2400.
        int tick = game.gameInt("tick");
        for (int presses = 0; presses < 6 && game.screen() == 3 && game.gameInt("tick") >= tick; presses++) {
            game.press('*', '#', '*', '#', '9');
            tick += 500;
            game.idle(200);
        }
    }

    @Test
    public void scoreAtTheGoalCompletesTheLevelAndSavesTheNext() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        endLevel(game, true);
        game.awaitScreen(8);
        game.awaitPlay();
        assertEquals(2, game.gameInt("levelNumber"));
        byte[] save = game.record(0);
        assertEquals(20, save.length);
        assertEquals(2, save[10]);
        // The next level is saved from its start: no ticks played, no score yet.
        assertArrayEquals(new byte[5], Arrays.copyOfRange(save, 12, 17));
    }

    @Test
    public void scoreUnderTheGoalEndsTheGame() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        endLevel(game, false);
        game.awaitScreen(7);
        assertEquals(-1, game.gameInt("levelNumber"));
        assertEquals(1, game.record(0).length);
        // No cash, no high score: back to the menu.
        game.awaitScreen(2);
        assertEquals(1, game.gameInt("mode"));
    }

    @Test
    public void noHealthCostsALifeAndTheLevelGoesOn() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        game.set("GameTask", "lives", Integer.valueOf(2));
        game.set("GameTask", "health", Integer.valueOf(0));
        game.awaitScreen(9);
        assertEquals(1, game.taskInt("lives"));
        assertEquals(100, game.taskInt("health"));
        game.awaitPlay();
        assertEquals(1, game.gameInt("levelNumber"));
    }

    @Test
    public void theEighthLevelWonIsTheGameWon() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        for (int level = 2; level <= 8; level++) {
            game.nextLevel();
        }
        assertEquals(8, game.gameInt("levelNumber"));
        endLevel(game, true);
        game.awaitScreen(6);
        assertEquals(6, game.gameInt("mode"));
    }
}
