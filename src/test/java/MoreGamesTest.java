/*
 * Compares the main menu with and without the ad descriptor; the extra row opens an Alert built
 * from the descriptor's properties, and dismissing it returns to the game canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The More games row appears with an ad property and shows what the properties name.
 */
public class MoreGamesTest {
    @Test
    public void theAdRowShowsTheAdAndComesBack() throws Exception {
        Emulator plain = Emulator.atMenu();
        // Without the ad descriptor the array holds six entries; with it there are seven, the new
        // one at index 6.
        assertEquals(5, ((Object[]) plain.game("menuItems")).length - 1);

        Emulator game = Emulator.atMenu("target/test-classes/ads.jad");
        Object[] rows = (Object[]) game.game("menuItems");
        assertEquals(7, rows.length);
        assertEquals(Texts.entry("en", 51), rows[6]);
        game.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Alert ad = (Alert) game.current();
        assertEquals("More photo games", ad.getString());
        assertNotNull(ad.getImage());
        game.command(Alert.DISMISS_COMMAND);
        assertSame(game.game("displayCanvas"), game.current());
        assertEquals(2, game.screen());
    }
}
