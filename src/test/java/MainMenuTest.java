import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu.
 */
public class MainMenuTest {
    @Test
    public void fireOpensTheHighlightedRowAndTheRightSoftKeyAsksToQuit() throws Exception {
        Emulator menu = Emulator.atMenu();
        // No save: New game (row 1) is highlighted and the blank Continue row is skipped.
        assertEquals(1, menu.gameInt("selectedRow"));
        menu.press(Emulator.UP);
        assertEquals(1, menu.gameInt("selectedRow"));
        menu.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        assertEquals(3, menu.gameInt("selectedRow"));
        menu.press(Emulator.FIRE);
        // Row 3 is Settings.
        assertEquals(4, menu.gameInt("menuMode"));

        menu.press(Emulator.SOFT_RIGHT);
        assertEquals(0, menu.gameInt("menuMode"));
        menu.press(Emulator.SOFT_RIGHT);
        assertEquals(12, menu.screen());
        assertEquals(10, menu.gameInt("mode"));
        menu.press(Emulator.SOFT_RIGHT);
        assertEquals(2, menu.screen());
    }
}
