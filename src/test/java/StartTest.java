import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, and the language chosen on a first start.
 */
public class StartTest {
    @Test
    public void firstStartOffersTheLanguagesAndTheChoiceIsKept() throws Exception {
        Emulator.wipeRecords();
        Emulator first = Emulator.start();
        assertEquals(11, first.screen());
        assertEquals(8, first.gameInt("menuMode"));
        assertArrayEquals((Object[]) first.get("LanguageResources", "languageNames"), (Object[]) first.game("menuItems"));

        // English, Español, Français: the third row.
        first.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        first.awaitScreen(2);
        assertEquals(Texts.entry("fr", Texts.MENU_NEW_GAME), ((String[]) first.get("LanguageResources", "menuTexts"))[1]);
        assertEquals(2, first.record(3)[0]);

        Emulator second = Emulator.start();
        // The title: screen 0, then 1 with the intro music.
        assertTrue(second.screen() <= 1);
        second.awaitScreen(2);
        assertEquals(0, second.gameInt("menuMode"));
        assertEquals(Texts.entry("fr", Texts.MENU_NEW_GAME), ((String[]) second.get("LanguageResources", "menuTexts"))[1]);
    }
}
