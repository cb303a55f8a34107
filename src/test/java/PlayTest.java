import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Moving, photos, tools, and what acts on the player.
 */
public class PlayTest {
    @Test
    public void photosCountScoreAndCashAndToolsChange() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.newGame();
        assertEquals(4, game.taskInt("playerCell"));
        game.press('6');
        assertEquals(5, game.taskInt("playerCell"));
        game.press(Emulator.LEFT, Emulator.UP);
        assertEquals(1, game.taskInt("playerCell"));
        game.press('2', '6', '8');
        assertEquals(5, game.taskInt("playerCell"));

        // A photo is worth points only with a star near the viewfinder's centre. The level is
        // made long, and its lane at the cursor holds a star in the cursor's column at every
        // step, so the test only waits for the star's walk to cross the centre.
        game.setGame("levelLength", Integer.valueOf(100000));
        Object wave = ((Object[]) game.game("waves"))[game.taskInt("aimLane")];
        Arrays.fill((int[]) wave.getClass().getField("tileIds").get(wave), 0);
        Arrays.fill((int[]) wave.getClass().getField("tileTypes").get(wave), game.taskInt("aimColumn"));
        // The photographed star's reaction shows above the cursor cell while the star is there.
        String reaction = "";
        for (int shot = 0; shot < 150 && game.gameInt("score") == 0; shot++) {
            game.set("GameTask", "health", 100);
            game.set("GameTask", "film", 16);
            if (game.taskInt("targetStage") >= 0 || game.taskInt("groundIndex") >= 0) {
                game.press('5');
                Object label = game.game("hudLabel");
                String text = (String) label.getClass().getField("text").get(label);
                reaction = text.length() > 0 ? text : reaction;
            }
            game.idle(150);
        }
        assertTrue(game.gameInt("score") > 0);
        assertTrue(Arrays.asList((String[]) game.get("LanguageResources", "reactionTexts")).contains(reaction));
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.gameInt("money") == game.gameInt("score") * 29;
            }
        });
        assertTrue(game.taskInt("film") < 16);

        // Key 0: camera, wipes, umbrella, treat.
        game.press('0');
        assertEquals(3, game.taskInt("currentTool"));
        game.press('0');
        assertEquals(1, game.taskInt("currentTool"));
        game.press(Emulator.FIRE);
        assertTrue(((Boolean) game.get("GameTask", "umbrellaOpen")).booleanValue());
        game.press('0', '5');
        assertEquals(0, game.taskInt("treats"));
        assertTrue(game.taskInt("decoyCount") == 1);
        assertEquals(0, game.taskInt("currentTool"));
    }

    @Test
    public void thrownObjectsHurtAPlayerWhoStandsStill() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        game.idle(4000);
        assertTrue(game.taskInt("health") < 100);
    }

    @Test
    public void creaturesWalkTheGridOnLaterLevels() throws Exception {
        final Emulator game = Emulator.atMenu();
        game.newGame();
        // * # * # 1 3 4 8 three times: level 4 has a dog.
        for (int level = 2; level <= 4; level++) {
            game.nextLevel();
        }
        assertEquals(4, game.gameInt("levelNumber"));
        final Object dog = ((Object[]) game.game("levelActors"))[1];
        game.until(new Emulator.Check() {
            public boolean holds() throws Exception {
                game.set("GameTask", "health", 100);
                return dog.getClass().getField("lastTileY").getInt(dog) >= 0;
            }
        });
    }

    @Test
    public void aFinishedShotWithRepeatsFiresAgainFromItsOwner() throws Exception {
        Emulator game = Emulator.atMenu();
        game.newGame();
        game.setGame("paused", Boolean.TRUE);
        game.idle(200);
        // One tile, of item 1 (kind 1), and one finished shot of that item with a repeat left;
        // the cursor is on the middle cell.
        int[] tiles = (int[]) game.game("tileBuffer");
        tiles[0] = 1;
        tiles[1] = 0;
        tiles[2] = 0;
        game.setGame("tileCount", 1);
        game.setGame("slotCount", 1);
        game.setGame("tick", 100);
        Object[] shots = (Object[]) game.game("shots");
        for (Object each : shots) {
            each.getClass().getField("idle").set(each, Boolean.TRUE);
            each.getClass().getField("startTick").set(each, -999);
        }
        Object shot = shots[0];
        Class<?> actor = shot.getClass();
        actor.getField("idle").set(shot, Boolean.FALSE);
        actor.getField("startTick").set(shot, 50);
        actor.getField("duration").set(shot, 20);
        actor.getField("repeats").set(shot, 1);
        actor.getField("owner").set(shot, ((Object[]) game.get("GameAssets", "menuItems"))[1]);
        game.call(game.game(), "spawnWave", new Class<?>[0]);
        assertEquals(100, actor.getField("startTick").getInt(shot));
        assertEquals(4, actor.getField("targetSlot").getInt(shot));
        assertEquals(1, game.gameInt("slotCount"));
    }
}
