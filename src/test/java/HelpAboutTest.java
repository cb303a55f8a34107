/*
 * Walks the help entry's four pages, checking each title and scrolling, then opens About, whose
 * text comes from the application descriptor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Four help pages that scroll, and the About page from the .jad.
 */
public class HelpAboutTest {
    @Test
    public void helpPagesScrollAndAboutNamesTheApplication() throws Exception {
        Emulator game = Emulator.atMenu();
        game.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(5, game.gameInt("menuMode"));
        assertEquals(4, ((Object[]) game.game("menuItems")).length);
        for (int page = 0; page < 4; page++) {
            game.press(Emulator.FIRE);
            // Page titles are consecutive English entries starting at 74, so the third page
            // expects entry 76.
            assertEquals(Texts.entry("en", 74 + page), game.game("title"));
            int pages = game.gameInt("pageTotal");
            assertTrue(pages > 0);
            game.press(Emulator.DOWN, Emulator.DOWN);
            assertEquals(2, game.gameInt("pageIndex"));
            game.press(Emulator.UP);
            assertEquals(1, game.gameInt("pageIndex"));
            // SOFT_RIGHT goes back to the four-row list, and DOWN moves to the next page's row for
            // the following pass.
            game.press(Emulator.SOFT_RIGHT, Emulator.DOWN);
            assertEquals(5, game.gameInt("menuMode"));
        }
        game.press(Emulator.SOFT_RIGHT);
        // Leaving the help list puts the main-menu highlight on row 4.
        assertEquals(4, game.gameInt("selectedRow"));

        game.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(3, game.gameInt("menuMode"));
        String about = new String((char[]) game.game("textChars"));
        assertTrue(about, about.startsWith("Photo Game v1.0.0"));
        // No key is pressed here, yet the About screen must be back on screen 2 after this wait.
        game.idle(300);
        assertEquals(2, game.screen());
    }
}
