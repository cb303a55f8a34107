/*
 * Ends a game holding cash by zeroing health, enters a name on the high-score form, and checks the
 * table it leads to. It then reopens that table from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * A qualifying cash total asks for a name, and the table keeps five rows.
 */
public class HighScoreTest {
    @Test
    public void gameOverWithCashAsksForANameAndTheTableShowsIt() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.newGame();
        // The 5000 in cash is what qualifies; the table shows it padded to seven digits as
        // 0005000.
        game.setGame("money", Integer.valueOf(5000));
        game.set("GameTask", "health", Integer.valueOf(0));
        game.awaitScreen(7);
        Object store = game.game("saveStore");
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.current() == game.get("HighScoreScreen", "nameForm");
            }
        });
        ((TextField) store.getClass().getField("nameField").get(store)).setString("ANNA");
        game.command((Command) store.getClass().getField("saveCommand").get(store));

        assertSame(game.game("displayCanvas"), game.current());
        assertEquals(2, game.screen());
        assertEquals(1, game.gameInt("menuMode"));
        String[][] rows = (String[][]) game.game("scoreTable");
        assertEquals(5, rows.length);
        assertEquals("ANNA", rows[0][0]);
        assertEquals("0005000", rows[0][1]);
        // Unfilled rows show a zero total padded the same way.
        assertEquals("0000000", rows[1][1]);
        // After game over the save record holds a single byte.
        assertEquals(1, game.record(0).length);

        // Back to the menu, then the table again from its row.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(0, game.gameInt("menuMode"));
        // The UP presses move the highlight up before DOWN and FIRE open the table row, which
        // menuMode 1 then confirms.
        game.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, game.gameInt("menuMode"));
        assertEquals("ANNA", ((String[][]) game.game("scoreTable"))[0][0]);
    }
}
