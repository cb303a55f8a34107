/*
 * Runs rule checks against one game started once for the whole class, calling its methods and
 * reading its fields by name through the emulator. Because every test shares that game, the tests
 * that move the painter's camera or set a message restore them in finally blocks. The checks cover
 * the save record and its reload, high-score order, the language bits, wrapped text, the tile
 * order and the drawing helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run inside one started game: the save record, the high-score
 * table, the language bits and files, text wrapping, the tile order and the drawing helpers.
 */
public class RulesTest {
    /**
     * Empty parameter-type list for calls to methods that take no arguments.
     */
    private static final Class<?>[] NONE = {};
    /**
     * Shared by every test, so state one test sets can remain for the next; JUnit does not
     * guarantee their order.
     */
    private static Emulator game;

    /**
     * A game is started, so the level assets exist, and left for the menu.
     */
    @BeforeClass
    public static void startAtMenu() throws Exception {
        game = Emulator.atMenu();
        game.newGame();
        game.press(Emulator.SOFT_LEFT);
    }

    private static Object task(String name) throws Exception {
        return game.get("GameTask", name);
    }

    @Test
    public void theSaveRecordKeepsCashToolsFlagsTickAndScoreInBaseHundred() throws Exception {
        game.setGame("money", Integer.valueOf(123456));
        game.setGame("tick", Integer.valueOf(1234));
        game.setGame("score", Integer.valueOf(321));
        game.set("GameTask", "lives", Integer.valueOf(2));
        game.set("GameTask", "film", Integer.valueOf(9));
        game.set("GameTask", "cameraLevel", Integer.valueOf(2));
        game.set("GameTask", "health", Integer.valueOf(77));
        game.set("GameTask", "smelly", Boolean.TRUE);
        game.set("GameTask", "lensDirty", Boolean.FALSE);
        game.set("GameTask", "umbrellaOpen", Boolean.TRUE);
        game.set("GameTask", "currentTool", Integer.valueOf(2));
        // The record is built for level 3, which lands in byte 10.
        byte[] save = (byte[]) game.call(game.game(), "buildSave", new Class<?>[] {int.class}, Integer.valueOf(3));
        // Cash 123456 is stored as base-hundred digits, lowest first: 56, 34, 12, 0. Then come
        // lives 2, film 9 and camera level 2.
        assertArrayEquals(new byte[] {56, 34, 12, 0, 2, 9, 2}, Arrays.copyOf(save, 7));
        assertEquals(3, save[10]);
        // Tick 1234 gives 34, 12, 0 and score 321 gives 21, 3. Then come health 77, the flags byte
        // 1 + 4 from the two true flags, and tool 2.
        assertArrayEquals(new byte[] {34, 12, 0, 21, 3, 77, 1 + 4, 2}, Arrays.copyOfRange(save, 12, 20));

        // umbrellaOpen and cash are cleared first so the load is seen to restore them.
        game.set("GameTask", "umbrellaOpen", Boolean.FALSE);
        game.setGame("money", Integer.valueOf(0));
        Class<?>[] bytes = {byte[].class};
        // A 19-byte record is refused and leaves cash untouched.
        assertFalse(((Boolean) game.call(game.game(), "loadSave", bytes, new byte[19])).booleanValue());
        assertEquals(0, game.gameInt("money"));
        assertTrue(((Boolean) game.call(game.game(), "loadSave", bytes, save)).booleanValue());
        assertEquals(123456, game.gameInt("money"));
        assertEquals(321, game.gameInt("score"));
        assertEquals(3, game.gameInt("levelNumber"));
        assertEquals(1234, game.gameInt("startTick"));
        assertTrue(((Boolean) task("smelly")).booleanValue());
        assertTrue(((Boolean) task("umbrellaOpen")).booleanValue());
        assertFalse(((Boolean) task("lensDirty")).booleanValue());
    }

    @Test
    public void highScoresAreKeptInOrderAndOnlyABetterScoreQualifies() throws Exception {
        Object store = game.game("saveStore");
        Class<?>[] entry = {String.class, int.class};
        // Entries go in out of order; the table comes back highest first.
        game.call(store, "addEntry", entry, "B", Integer.valueOf(300));
        game.call(store, "addEntry", entry, "A", Integer.valueOf(500));
        game.call(store, "addEntry", entry, "C", Integer.valueOf(100));
        String[][] rows = (String[][]) game.call(store, "getHighScores", NONE);
        assertEquals("A", rows[0][0]);
        assertEquals("B", rows[1][0]);
        assertEquals("C", rows[2][0]);
        // Unfilled rows hold score 0, so a score of 1 still qualifies while one is left.
        assertEquals("0", rows[4][1]);
        Class<?>[] score = {int.class};
        assertTrue(((Boolean) game.call(store, "isHighScore", score, Integer.valueOf(1))).booleanValue());
        game.call(store, "addEntry", entry, "D", Integer.valueOf(50));
        game.call(store, "addEntry", entry, "E", Integer.valueOf(50));
        // Once D and E fill the table, 50 is the lowest score, and matching it does not qualify.
        assertFalse(((Boolean) game.call(store, "isHighScore", score, Integer.valueOf(50))).booleanValue());
        // E, added after D with the same 50, sorts ahead of it at row 3.
        assertEquals("E", ((String[][]) game.call(store, "getHighScores", NONE))[3][0]);
    }

    @Test
    public void eachLanguageBitLoadsItsOwnFileInTheListOrder() throws Exception {
        String[] files = {"en", "es", "fr", "de", "it"};
        short[] bits = {1, 16, 2, 8, 4};
        for (int row = 0; row < bits.length; row++) {
            // Each bit maps to its place in the list: bit 16 is row 1, the es file.
            assertEquals(row, ((Short) game.call("LanguageResources", "getLanguageIndex", new Class<?>[] {short.class},
                    Short.valueOf(bits[row]))).intValue());
            // setLanguage returns 0 for a known bit, and the menu and credit tables then hold that
            // file's entries.
            assertEquals(0, ((Integer) game.call("LanguageResources", "setLanguage", new Class<?>[] {int.class},
                    Integer.valueOf(bits[row]))).intValue());
            assertEquals(Texts.entry(files[row], Texts.MENU_NEW_GAME), ((String[]) game.get("LanguageResources", "menuTexts"))[1]);
            assertEquals(Texts.entry(files[row], 117), ((String[]) game.get("LanguageResources", "creditTexts"))[5]);
        }
        // Bit 32 matches no language, so setLanguage returns -1.
        assertEquals(-1, ((Integer) game.call("LanguageResources", "setLanguage", new Class<?>[] {int.class},
                Integer.valueOf(32))).intValue());
    }

    @Test
    public void everyWrappedTextFitsItsLineTable() throws Exception {
        Class<?>[] text = {String.class};
        for (String language : new String[] {"en", "fr", "it", "de", "es"}) {
            for (int index : new int[] {42, 78, 79, 80, 81}) {
                String wrapped = Texts.entry(language, index);
                // wrapText leaves its line count in pageCount and its offsets in pageOffsets.
                game.call(game.game(), "wrapText", text, wrapped);
                int lines = game.gameInt("pageCount");
                int[] breaks = (int[]) game.game("pageOffsets");
                // The count must leave room in the offset table, and the last recorded offset must
                // be within two characters of the text's end.
                assertTrue(language + " " + index, lines < breaks.length);
                assertTrue(language + " " + index, breaks[lines - 1] >= wrapped.length() - 2);
            }
        }
    }

    @Test
    public void theTileOrderKeepsEachGroupTogether() throws Exception {
        game.call("TileTable", "init", new Class<?>[] {int.class}, Integer.valueOf(7));
        int[] order = (int[]) game.get("TileTable", "tileOrder");
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        // The first twelve sorted values are 0 to 11, so every tile from 0 to 11 is present.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, Arrays.copyOf(sorted, 12));
        for (int slot = 0; slot < 12; ) {
            // Tiles 0 to 5 come in pairs and 6 to 11 in threes. Tile 4 is in pair 2, so the next
            // slot holds 5; tile 7 is in triple 0, so the two slots after it hold 6 and 8.
            int size = order[slot] < 6 ? 2 : 3;
            int group = order[slot] < 6 ? order[slot] / 2 : (order[slot] - 6) / 3;
            for (int member = 1; member < size; member++) {
                int tile = order[slot + member];
                assertEquals(group, tile < 6 ? tile / 2 : (tile - 6) / 3);
            }
            // The walk jumps a whole group at a time, so each group must start where the previous
            // one ended.
            slot += size;
        }
    }

    @Test
    public void imagesTextAndLinesAreDrawnWhereTheirAnchorFontAndCameraSay() throws Exception {
        Image view = Image.createImage(128, 130);
        Graphics graphics = view.getGraphics();
        Class<?>[] region = {Graphics.class, Image.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, boolean.class};
        // Centred on (50, 40), a 10 by 8 image has its corner at (45, 36).
        game.call("Painter", "drawAlignedImage", region, graphics, Image.createImage(10, 8), 0, 0, 10, 8, 50, 40,
                Graphics.HCENTER | Graphics.VCENTER, Boolean.FALSE);
        // The clip left on the Graphics is what locates the drawn image.
        assertEquals(45, graphics.getClipX());
        assertEquals(36, graphics.getClipY());

        Font large = (Font) game.get("SplashSpriteScreen", "largeFont");
        game.call("Painter", "drawText", new Class<?>[] {Graphics.class, String.class, int.class, int.class, int.class,
                boolean.class, Font.class}, graphics, "+5", 20, 20, Graphics.LEFT | Graphics.TOP, Boolean.FALSE, large);
        // drawText leaves the given font set on the Graphics.
        assertSame(large, graphics.getFont());

        // A line's end point is a position, so it moves with the camera as its start does.
        graphics.setColor(0xFF0000);
        // The painter's camera is static state; the finally puts it back at 0 so the other tests
        // draw without the offset.
        game.set("Painter", "cameraX", 5);
        game.set("Painter", "cameraY", 5);
        try {
            game.call("Painter", "drawPrimitive", new Class<?>[] {Graphics.class, int.class, int.class, int.class,
                    int.class, int.class, boolean.class}, graphics, 10, 10, 60, 40, 2, Boolean.TRUE);
        } finally {
            game.set("Painter", "cameraX", 0);
            game.set("Painter", "cameraY", 0);
        }
        int[] end = new int[1];
        // With the camera at 5, 5, the end point (60, 40) is drawn at (55, 35), and that pixel
        // must be red.
        view.getRGB(end, 0, 1, 55, 35, 1, 1);
        assertEquals(0xFF0000, end[0] & 0xFFFFFF);
    }

    @Test
    public void theTickerGivesBackTheTranslationItFound() throws Exception {
        Graphics graphics = Image.createImage(128, 130).getGraphics();
        graphics.translate(3, 7);
        game.set("SplashSpriteScreen", "tickerX", 0);
        game.set("SplashSpriteScreen", "tickerWidth", 50);
        game.setGame("message", "News");
        try {
            game.call(game.game("screenView"), "paintTicker", new Class<?>[] {Graphics.class}, graphics);
        } finally {
            // The message is cleared even if painting throws, so it does not linger in the shared
            // game.
            game.call(game.game(), "clearMessage", NONE);
        }
        // The translation set before painting, (3, 7), must still be in place afterwards.
        assertEquals(3, graphics.getTranslateX());
        assertEquals(7, graphics.getTranslateY());
    }
}
