/*
 * Checks that the settings menu switches music, vibration and language and stores each choice in a
 * record. It then destroys the midlet and starts the emulator again, and checks that the same
 * three values come back. Each step is confirmed through reflected game fields and the menu mode,
 * where 4 is the settings list and 9 is the language list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Language, music and vibration settings, kept across starts.
 */
public class SettingsTest {
    @Test
    public void settingsChangeAndAreKeptAcrossStarts() throws Exception {
        Emulator game = Emulator.atMenu();
        game.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // Two DOWNs from the main menu reach the third row, Settings.
        assertEquals(4, game.gameInt("menuMode"));
        // Rows: language, music, vibration.
        game.press(Emulator.DOWN, Emulator.FIRE);
        assertFalse(((Boolean) game.game("musicOn")).booleanValue());
        // Each toggle is stored right away: record 1 holds music and record 2 holds vibration, and
        // the first byte is 0 when the setting is off.
        assertEquals(0, game.record(1)[0]);
        game.press(Emulator.DOWN, Emulator.FIRE);
        assertFalse(((Boolean) game.game("vibrationOn")).booleanValue());
        assertEquals(0, game.record(2)[0]);
        game.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(9, game.gameInt("menuMode"));
        // Deutsch is the fourth language.
        game.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(4, game.gameInt("menuMode"));
        assertEquals(Texts.entry("de", Texts.MENU_NEW_GAME), ((String[]) game.get("LanguageResources", "menuTexts"))[1]);

        // Destroying the midlet first means the restarted emulator can only get these settings
        // from stored records.
        MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
        Emulator restarted = Emulator.start();
        assertFalse(((Boolean) restarted.game("musicOn")).booleanValue());
        assertFalse(((Boolean) restarted.game("vibrationOn")).booleanValue());
        assertEquals(8, ((Integer) restarted.type("LanguageResources").getMethod("getLanguage").invoke(null)).intValue());
        assertEquals(Texts.entry("de", Texts.MENU_NEW_GAME), ((String[]) restarted.get("LanguageResources", "menuTexts"))[1]);
    }
}
