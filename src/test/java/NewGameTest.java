import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A new game loads, shows the level 1 card, then plays.
 */
public class NewGameTest {
    @Test
    public void newGameLoadsThenShowsLevelOneThenPlays() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.press(Emulator.FIRE);
        // Loading: the view shows the card screen while the images load with the game paused.
        assertEquals(5, game.screen());
        assertEquals(3, game.gameInt("mode"));
        game.awaitPlay();
        assertEquals(1, game.gameInt("levelNumber"));
        assertEquals(16, game.taskInt("film"));
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.gameInt("tick") > 0;
            }
        });
    }
}
