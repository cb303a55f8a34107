/*
 * Opens the in-play options popup and buys from the shop and the home services with preset cash.
 * After each purchase it checks cash, tools, health, flags and tick, then waits for the purchase's
 * scene to end before the next key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The options popup in play, the shop and the home services.
 */
public class OptionsTest {
    /**
     * Keys stay blocked while a purchase plays its short scene.
     */
    private static void awaitCutsceneEnd(final Emulator game) throws Exception {
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                // Both must hold: no scene running and startTime back at -999.
                return game.taskInt("cutscene") < 0 && game.taskInt("startTime") == -999;
            }
        });
    }

    @Test
    public void shopSellsForCashAndHomeServicesRestoreHealth() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.newGame();
        game.setGame("money", Integer.valueOf(10000));
        // SOFT_RIGHT opens the popup; FIRE on its first row gives overlay mode 1, where the shop
        // purchases below take place.
        game.press(Emulator.SOFT_RIGHT);
        assertTrue(((Boolean) game.game("inMenu")).booleanValue());
        game.press(Emulator.FIRE);
        assertEquals(1, game.gameInt("overlayMode"));
        game.idle(500);

        // Column 0: camera upgrade (3000), then film (500).
        game.press(Emulator.FIRE);
        // 10000 less the 3000 upgrade leaves 7000; the film then costs 500, leaving 6500, and
        // takes film from 16 to 24.
        assertEquals(7000, game.gameInt("money"));
        assertEquals(1, game.taskInt("cameraLevel"));
        awaitCutsceneEnd(game);
        game.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(6500, game.gameInt("money"));
        assertEquals(24, game.taskInt("film"));
        awaitCutsceneEnd(game);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(0, game.gameInt("overlayMode"));

        game.press(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(2, game.gameInt("overlayMode"));
        game.idle(500);
        game.set("GameTask", "health", Integer.valueOf(40));
        // Service 0: full health for a tenth of the cash.
        game.press(Emulator.LEFT, Emulator.FIRE);
        assertEquals(100, game.taskInt("health"));
        // A tenth of the 6500 held is 650, so 5850 remains.
        assertEquals(6500 - 650, game.gameInt("money"));
        awaitCutsceneEnd(game);
        // Service 2, the shower: 5000 cash for 40 health, clears the smell, uses 200 ticks.
        game.setGame("money", Integer.valueOf(5400));
        game.set("GameTask", "health", Integer.valueOf(50));
        game.set("GameTask", "smelly", Boolean.TRUE);
        int tick = game.gameInt("tick");
        // 5400 less 5000 leaves 400, and health goes from 50 to 90.
        game.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(400, game.gameInt("money"));
        assertEquals(90, game.taskInt("health"));
        assertEquals(false, game.get("GameTask", "smelly"));
        // The status message must equal the washed text from LanguageResources.
        assertEquals(game.get("LanguageResources", "washedText"), game.game("message"));
        assertTrue(game.gameInt("tick") >= tick + 200);
        awaitCutsceneEnd(game);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(0, game.gameInt("overlayMode"));
    }
}
