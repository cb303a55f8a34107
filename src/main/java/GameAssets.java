/*
 * Keeps the game's shared sprites, lookup tables, random numbers and image cache in static fields,
 * and builds them in stages. The static initializer prepares the splash, camera and walk tables
 * when the class is first used. initGame builds the lasting sprites and motion tables once, but
 * reseeds the random table on every call. loadHomeShop builds the home and shop frames once.
 * startLevel scales the menu items and sets up a GameScreen for the clamped difficulty, then
 * buildLevel lays out that level's backdrop. Images are shared through a Hashtable keyed by path:
 * getImage fills it, evictImage and clearImageCache empty it, and scheduleUnlock followed by
 * loadGameImages snapshots its keys, clears it and reloads them.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share one copy of each frame, table and cache.
 */
public final class GameAssets {
   /**
    * The sleep, meal and shower tables are three-value tables set in initGame ({100, 10, 4}, {250,
    * 20, 15} and {5000, 40, 20}). They stay null until initGame first runs.
    */
   public static int[] sleepTerms;
   public static int[] mealTerms;
   public static int[] showerTerms;
   /**
    * initGame fills these six prices out of index order; by index they end as 3000, 500, 500,
    * 6000, 300, 100.
    */
   public static int[] shopPrices;
   /**
    * The reference is final, so this one frame object lasts for the whole run; setupScreen only
    * reconfigures it.
    */
   public static final Frame blankSprite = new Frame();
   /**
    * Filled in initGame with 66 ints, which form eleven groups of six, the same shape as the six
    * arguments passed to setRegion.
    */
   public static int[] poseRegions;
   /**
    * Flat x,y pair tables: slot n's x is at index 2n and its y at 2n+1, as getSlotX and getSlotY
    * read them. The left and right tables hold nine pairs each, the top table three.
    */
   public static int[] slotPositionsLeft;
   public static int[] slotPositionsRight;
   public static int[] slotPositionsTop;
   /**
    * 64-entry curves built by initTables. accelMax and swingMax are their last entries (1386 and
    * 1701), and bounceOffset (528) is the amount that lifts the bounce curve so it ends at zero.
    */
   public static int[] accelTable;
   public static int[] bounceTable;
   public static int[] swingTable;
   public static int accelMax;
   public static int bounceOffset;
   public static int swingMax;
   /**
    * Nine per-slot flags. initGame starts slot 8 locked and slots 6 and 7 occupied; every other
    * flag starts false.
    */
   public static boolean[] slotLocked;
   public static boolean[] slotOccupied;
   public static Frame[] projectileSprites;
   public static Frame antoineSprite;
   public static Frame[] shopIcons;
   public static Frame[] arrowSprites;
   public static Frame[] dogSprites;
   public static Frame signSprite1;
   public static Frame signSprite2;
   public static Frame signSprite3;
   public static Frame signSprite4;
   public static Frame headerSprite;
   /**
    * Four sets of four nested rectangles. initGame gives the sets the same positions and sizes and
    * changes only the colours.
    */
   public static Frame[] firstGaugeSprites;
   public static Frame[] secondGaugeSprites;
   public static Frame[] thirdGaugeSprites;
   public static Frame[] fourthGaugeSprites;
   public static Frame antoineSmallSprite;
   public static Frame roomBigSprite;
   public static Frame backdropSprite;
   public static Frame buildingSprite;
   public static Frame roomSprite;
   public static Frame roomFrameSprite;
   public static Frame homeShopBackground;
   public static Frame[] homeShopIcons;
   /**
    * Built by loadHomeShop only when homeOnly is false: three room layouts of up to twelve frames,
    * and for each room two alternative lists of up to five parts.
    */
   public static Frame[][] homeShopLayoutA;
   public static Frame[][][] homeShopLayoutB;
   public static Frame shopBackground;
   public static Frame[] shopItemSprites;
   public static Frame[] shopArrowSprites;
   public static Frame[] shopTickSprites;
   public static Frame[][] shopBadgeSprites;
   public static Frame dogSprite;
   public static Frame starSprite;
   public static Frame cornerSprite;
   /**
    * After initGame reshuffles it, several indices point to the same Frame object, so changing one
    * entry's settings also changes every index that shares it.
    */
   public static Frame[] twinkleSprites;
   public static Frame bigStarSprite1;
   public static Frame bigStarSprite2;
   /**
    * Shuffled the same way as twinkleSprites, plus indices 9 to 11, so entries here also share
    * Frame objects.
    */
   public static Frame[] bigStarSprites;
   public static Frame head1Sprite;
   public static Frame head2Sprite;
   public static Frame[] starFlipSprites;
   public static Frame doorSprite1;
   public static Frame doorSprite2;
   public static Frame[] levelSprites;
   public static Frame windowSprite;
   public static Frame bannerSprite;
   public static Frame[] coinSprites;
   public static Frame[] indicatorSprites;
   public static Frame indicatorA;
   public static Frame indicatorB;
   public static Frame dotSprite;
   public static final Frame cameraSprite = new Frame();
   /**
    * Not final, because releaseSplash sets it to null; any code that reads it afterwards has to
    * allow for that.
    */
   public static Frame splashSprite = new Frame();
   public static final Frame splashSpriteTop;
   public static final Frame splashSpriteBottom;
   /**
    * One more than the integer in the PARAM_FONT_OFFSET application property ("2" gives 3), or 0
    * when the property is absent.
    */
   public static int fontOffset;
   public static int fontSpacing;
   /**
    * Final array of three whose entries setupScreen fills with 112, 120 and 127.
    */
   public static final int[] heightLimits;
   public static int[][] pathPoints;
   public static final int[] selectableIndices = new int[]{4, 5, 7, 8};
   public static int[][] connectionPairs;
   /**
    * Twelve entries created by initMenuItems. startLevel walks every entry, so initMenuItems must
    * have run before the first level starts.
    */
   public static MenuItem[] menuItems;
   /**
    * Returned by getImage when a resource cannot be loaded. startLevel sets it to null, so after
    * that point a failed load returns null.
    */
   public static Image placeholderImage;
   /**
    * Source for the precomputed table. Reseeded from the clock in seedRandomTable, not used
    * directly by callers.
    */
   private static final Random rng;
   /**
    * 888 values read in a cycle by nextRandom; allocated on the first seed and refilled in place
    * on later seeds.
    */
   private static int[] randomTable;
   private static int randomIndex;
   /**
    * Four rows of eight cell indices, assigned once in initGame.
    */
   public static int[][] directionSteps;
   /**
    * Nine rows of 18 ints (nine pairs each). Rows 4 and 5 are the very same array as row 0, so a
    * write to any of the three shows in all of them.
    */
   public static int[][] walkOffsets;
   /**
    * Guards the one-time part of initGame; set only at the end of that part.
    */
   private static boolean gameInitialised;
   /**
    * Set by loadHomeShop after its first run, whatever homeOnly was.
    */
   public static boolean homeShopLoaded;
   /**
    * Key snapshot taken by scheduleUnlock and used up by loadGameImages, which then sets it back
    * to null.
    */
   private static Enumeration cacheKeys;
   /**
    * Image cache keyed by resource path, created lazily by getImage. Until then it is null, and
    * the eviction methods depend on their catch blocks to absorb the resulting exception.
    */
   private static Hashtable imageCache;

   /**
    * Rebuilds levelSprites from scratch for one level. Slots are filled in order, and which pieces
    * appear depends on the theme and on the two building flags. Levels are expected to start at 1.
    */
   private static void buildLevel(int level, boolean leftBuilding, boolean rightBuilding) {
      // The theme cycles through 1 to 4 as levels rise: level 5 gives 4 % 4 + 1 = 1, and level 10
      // gives 2.
      int theme = (level - 1) % 4 + 1;
      int spriteCount = 30;
      int heightGap = 0;
      int slot = 0;
      // On screens shorter than 128 the gap is the shortfall. For example, a clip height of 120
      // gives a gap of 8, which later stretches the top colour fill.
      if(128 > Painter.clipHeight) {
         heightGap = 128 - Painter.clipHeight;
         if(leftBuilding) {
            spriteCount = 31;
         }
      }

      // A fresh array on every call, so frames from the previous level are simply dropped.
      levelSprites = new Frame[spriteCount];

      for(int index = 0; index < spriteCount; ++index) {
         levelSprites[index] = new Frame();
      }

      String backgroundPath = "/paparazzo_level_bg_" + theme + ".png";
      // Runs before any new background is referenced. It drops all four level backgrounds from the
      // cache, runs the collector and blocks the caller for a full second.
      evictLevelImages();
      if(theme == 1) {
         levelSprites[slot++].setSprite(backgroundPath, 0, 0, 94, 94, 0, 12);
         levelSprites[slot++].setSprite(backgroundPath, 0, 0, 94, 19, 94, 12);
      }

      if(theme == 2) {
         levelSprites[slot++].setSprite(backgroundPath, 0, 0, 94, 94, 35, 20);
      }

      if(theme == 3) {
         levelSprites[slot++].setSprite(backgroundPath, 0, 0, 94, 94, 0, 5);
      }

      if(theme == 4) {
         levelSprites[slot++].setSprite(backgroundPath, 0, 0, 94, 94, 0, 5);
      }

      // The colour is chosen from the theme; any theme other than 1 to 3 gets the last colour.
      SplashSpriteScreen.themeColor = theme == 1?8827098:(theme == 2?1973262:(theme == 3?16438662:5727654));
      // The fill's last argument becomes -heightGap and its height grows by the same amount. With
      // a gap of 8, theme 1 gives a 20-high fill placed at -8, and the other themes give 39 at -8.
      levelSprites[slot++].setRect(SplashSpriteScreen.themeColor, 128, (theme == 1?12:31) + heightGap, 0, -heightGap);
      // Theme 4 with no left building starts the three ground strips at x 35 with width 93. Every
      // other case uses strips 129 wide from x 0.
      if(theme == 4 && !leftBuilding) {
         levelSprites[slot++].setRect(8289918, 93, 3, 35, 98);
         levelSprites[slot++].setRect(10526880, 93, 25, 35, 101);
         levelSprites[slot++].setRect(8289918, 93, 4, 35, 126);
      } else {
         levelSprites[slot++].setRect(8289918, 129, 3, 0, 98);
         levelSprites[slot++].setRect(10526880, 129, 25, 0, 101);
         // The bottom strip is 129 wide only for theme 1 without a left building; otherwise it is
         // 128.
         if(theme == 1 && !leftBuilding) {
            levelSprites[slot++].setRect(8289918, 129, 4, 0, 126);
         } else {
            levelSprites[slot++].setRect(8289918, 128, 4, 0, 126);
         }
      }

      if(theme == 1 && !leftBuilding) {
         levelSprites[slot++].setRect(4607842, 31, 31 + heightGap / 2, 0, 98);
      }

      String buildingPath = "/building.png";
      // Four pieces for the left building: two cut from the left half of building.png and two
      // plain rectangles.
      if(leftBuilding) {
         levelSprites[slot++].setSprite(buildingPath, 0, 0, 34, 23, 0, 31);
         levelSprites[slot++].setRect(10066329, 13, 72, -2, 54);
         levelSprites[slot++].setRect(16777215, 23, 45, 11, 54);
         levelSprites[slot++].setSprite(buildingPath, 0, 23, 35, 27, 0, 99);
      }

      // The mirror of the left set, cut from the right half of the sheet (source x 34 and 35) and
      // placed between x 93 and 117.
      if(rightBuilding) {
         levelSprites[slot++].setSprite(buildingPath, 34, 0, 34, 23, 94, 31);
         levelSprites[slot++].setRect(10066329, 13, 72, 117, 54);
         levelSprites[slot++].setRect(16777215, 23, 45, 94, 54);
         levelSprites[slot++].setSprite(buildingPath, 35, 23, 35, 27, 93, 99);
      }

      // Without a left building, the left side gets thin strips and two small-room pieces instead.
      if(!leftBuilding) {
         levelSprites[slot++].setRect(16777215, 59, 2, 35, 97);
         levelSprites[slot++].setRect(6381921, 59, 1, 35, 99);
         String smallRoomPath = "/building_small-room_2-2.png";
         levelSprites[slot++].setSprite(smallRoomPath, 35, 23, 24, 22, 11, 97);
         levelSprites[slot++].setSprite(smallRoomPath, 0, 34, 35, 11, 0, 119);
      }

      levelSprites[slot++].setSprite("/building_small-room_2-2_flip.png", 0, 18, 30, 12, 64, 107);
      levelSprites[slot++].setSprite("/building_small-room_2-2.png", 29, 0, 30, 12, 34, 107);
      // Nine 4-by-2 marks, each one pixel above one of the nine cell positions that setupScreen
      // assigns; for example, cell 0 at (39, 106) gets its mark at (39, 105).
      levelSprites[slot++].setRect(12959673, 4, 2, 25, 119);
      levelSprites[slot++].setRect(12959673, 4, 2, 62, 119);
      levelSprites[slot++].setRect(12959673, 4, 2, 99, 119);
      levelSprites[slot++].setRect(12959673, 4, 2, 32, 112);
      levelSprites[slot++].setRect(12959673, 4, 2, 62, 112);
      levelSprites[slot++].setRect(12959673, 4, 2, 92, 112);
      levelSprites[slot++].setRect(12959673, 4, 2, 39, 105);
      levelSprites[slot++].setRect(12959673, 4, 2, 62, 105);
      // The final mark uses the slot without advancing it, because nothing follows.
      levelSprites[slot].setRect(12959673, 4, 2, 85, 105);
   }

   static {
      new Frame();
      splashSpriteTop = new Frame();
      splashSpriteBottom = new Frame();
      fontOffset = 0;
      fontSpacing = 0;
      // The result of MainMIDlet.getInstance() is dereferenced here, so it must already exist when
      // this class is first used. A non-numeric property makes parseInt throw, and the class then
      // fails to initialise.
      String appProperty = MainMIDlet.getInstance().getAppProperty("PARAM_FONT_OFFSET");
      if(appProperty != null) {
         fontOffset = Integer.parseInt(appProperty) + 1;
      }

      // The spacing is fixed at -2 whether or not the property is present.
      fontSpacing = -2;
      heightLimits = new int[3];
      // A 1-by-1 image, so failed loads have something to draw until startLevel clears it.
      placeholderImage = Image.createImage(1, 1);
      // The focus values are the splash size 128 by 130 and its halves, 64 and 65.
      Painter.setFocus(128, 130, 64, 65);
      splashSpriteBottom.setRect(13550001, 176, 22, 0, 198);
      splashSprite.setSprite("/splash.png", 0, 0, 128, 130, 0, 0);
      splashSpriteTop.setSprite("/splash.png", 0, 0, 128, 22, 0, 0);
      cameraSprite.setImage("/camera.png");
      cameraSprite.setRegion(0, 0, 18, 16, 9, 23);
      cameraSprite.stride = 15;
      rng = new Random();
      randomIndex = 0;
      // The initial one-element rows are all replaced below; only the shape of the outer array
      // matters.
      walkOffsets = new int[9][1];
      walkOffsets[0] = new int[]{40, 30, 20, 25, 0, 0, -30, 0, -40, 0, -30, 30, -10, 0, 30, 2, 40, 5};
      // These share the array rather than copying it, so rows 0, 4 and 5 must stay identical.
      walkOffsets[4] = walkOffsets[0];
      walkOffsets[5] = walkOffsets[0];
      walkOffsets[1] = new int[]{-40, 40, -31, 0, -15, 20, 0, 0, 10, 20, 20, 0, 30, 30, 35, 0, 40, 40};
      walkOffsets[2] = new int[]{-40, 10, -36, 10, -32, 10, -16, 10, 0, 0, 16, 10, 32, 10, 36, 10, 40, 10};
      walkOffsets[3] = new int[]{-40, -30, -20, -25, 0, 0, 30, 0, 40, 0, 30, -30, 10, 0, -30, -2, -40, -5};
      walkOffsets[6] = new int[]{-40, 30, -30, 35, -20, 30, -10, 10, 0, 0, 10, 10, 20, 30, 30, 35, 40, 30};
      walkOffsets[7] = new int[]{-40, 40, 36, 36, -32, 32, 20, 20, -15, 15, 0, 0, -15, 15, 20, 20, -32, 32};
      walkOffsets[8] = new int[]{-40, -40, 36, -36, -32, -32, 20, -20, -20, -15, 0, 0, -20, -15, 20, -20, -32, -32};
      gameInitialised = false;
      homeShopLoaded = false;
   }

   // Fills the table with non-negative random values consumed by nextRandom().
   private static void seedRandomTable() {
      // Allocated once; later seeds overwrite the same array.
      if(randomTable == null) {
         randomTable = new int[888];
      }

      // Seeding from the clock gives each seed a fresh table, but two seeds in the same
      // millisecond produce identical tables.
      rng.setSeed(System.currentTimeMillis());

      int index;
      int value;
      // The loop's update step stores the value and then decrements, so each index from 887 down
      // to 0 receives exactly one value.
      for(index = 887; index >= 0; randomTable[index--] = value) {
         if((value = rng.nextInt()) < 0) {
            value *= -1;
         }
      }

      // Resetting the index here means the next nextRandom call returns entry 1.
      randomIndex = 0;
   }

   /**
    * Advances before reading, so the first call after seeding returns entry 1, and entry 0 comes
    * back only after wrapping from 887; the cycle is 888 values long. The method throws
    * NullPointerException if no seed has run yet, because the table is still null.
    */
   public static final int nextRandom() {
      // Index 887 is the last one that can be reached before wrapping, because the index is raised
      // before the table is read.
      if(randomIndex >= 887) {
         randomIndex = 0;
      } else {
         ++randomIndex;
      }

      return randomTable[randomIndex];
   }

   /**
    * Builds twelve fresh items each time it is called, which discards any per-level state stored
    * in earlier items.
    */
   public static void initMenuItems() {
      menuItems = new MenuItem[12];
      // starNames must hold at least ten labels, since indices 0 to 9 are read.
      String[] labels = LanguageResources.starNames;
      menuItems[0] = new MenuItem(10, false, 0, 7, 9, 0, labels[0]);
      menuItems[1] = new MenuItem(10, false, 1, 7, 12, 1, labels[1]);
      menuItems[2] = new MenuItem(10, false, 2, 7, 15, 2, labels[2]);
      menuItems[3] = new MenuItem(10, true, 1, 7, 12, 3, labels[3]);
      menuItems[4] = new MenuItem(10, false, 0, 7, 9, 4, labels[4]);
      menuItems[5] = new MenuItem(10, false, 0, 7, 9, 5, labels[5]);
      menuItems[6] = new MenuItem(10, false, 1, 7, 12, 6, labels[6]);
      menuItems[7] = new MenuItem(10, false, 2, 7, 15, 7, labels[7]);
      menuItems[8] = new MenuItem(10, true, 2, 7, 15, 8, labels[8]);
      // Items 9 to 11 are built from the same arguments and share label 9.
      menuItems[9] = new MenuItem(25, false, 0, 9, 0, 0, labels[9]);
      menuItems[10] = new MenuItem(25, false, 0, 9, 0, 0, labels[9]);
      menuItems[11] = new MenuItem(25, false, 0, 9, 0, 0, labels[9]);
   }

   /**
    * Places nine grid cells in three rows (y 106, 113 and 120) whose x spread widens lower down,
    * then sets the height limits and the blank frame. startLevel later puts the player on cell 4.
    */
   public static void setupScreen(GameScreen screen) {
      SlotMap slots;
      (slots = screen.grid).setCellPosition(0, 39, 106);
      slots.setCellPosition(1, 62, 106);
      slots.setCellPosition(2, 85, 106);
      slots.setCellPosition(3, 32, 113);
      slots.setCellPosition(4, 62, 113);
      slots.setCellPosition(5, 92, 113);
      slots.setCellPosition(6, 25, 120);
      slots.setCellPosition(7, 62, 120);
      slots.setCellPosition(8, 99, 120);
      // The three limits sit just below each cell row: 112, 120 and 127 for rows at 106, 113 and
      // 120.
      heightLimits[0] = 112;
      heightLimits[1] = 120;
      heightLimits[2] = 127;
      blankSprite.setRect(0, 176, 30, 0, 0);
   }

   /**
    * Builds the home background and icons and, unless homeOnly is true, the room layouts and shop
    * frames. The work is done only once per program run because of homeShopLoaded.
    */
   public static void loadHomeShop(boolean homeOnly) {
      if(!homeShopLoaded) {
         homeShopBackground = new Frame();
         homeShopBackground.setImage("/paparazzo_homeshop_bg.png");
         // Each row starts with four values for a 15-by-15 cell of the sheet, followed by x,y
         // placement pairs. A value of -10 lets a tile start partly off the left edge.
         homeShopBackground.setPositions(new int[][]{{0, 0, 15, 15, 4, 9, 19, 9, 34, 9, 4, 24, 4, 39, 34, 39, -10, 54, 19, 54, -10, 69, 19, 69, 4, 84}, {15, 0, 15, 15, 19, 24, -10, 39, 4, 54, -10, 84, 19, 84}, {30, 0, 15, 15, -10, 9, -10, 24, 34, 24, 19, 39, 4, 69, 34, 69, 34, 84}, {45, 0, 15, 15, 49, 0, 49, 9, 49, 24, 49, 54, 49, 84}, {60, 0, 15, 15, 49, 39, 49, 69}, {75, 0, 15, 15, 64, 0, 79, 0, 94, 0, 109, 0, 124, 0, 64, 9, 79, 9, 94, 9, 109, 9, 124, 9, 64, 24, 79, 24, 94, 24, 109, 24, 124, 24, 64, 39, 79, 39, 94, 39, 109, 39, 124, 39, 64, 54, 79, 54, 94, 54, 109, 54, 124, 54, 64, 69, 79, 69, 94, 69, 109, 69, 124, 69, 64, 84, 79, 84, 94, 84, 109, 84, 124, 84}, {90, 0, 15, 15, -10, 114, 4, 114, 19, 114, 34, 114, 49, 114, 64, 114, 79, 114, 94, 114, 109, 114, 124, 114}});
         String home1Path = "/paparazzo_home1.png";
         homeShopIcons = new Frame[8];

         int index;
         for(index = 0; index < homeShopIcons.length; ++index) {
            homeShopIcons[index] = new Frame();
         }

         // Eight home frames: four flat rectangles and four pieces cut from the first home sheet.
         homeShopIcons[0].setRect(13550001, 128, 15, 0, 99);
         homeShopIcons[1].setRect(5202015, 64, 1, 64, 98);
         homeShopIcons[2].setRect(5123849, 66, 129, 128, 1);
         homeShopIcons[3].setRect(13119046, 61, 22, 0, 0);
         homeShopIcons[4].setSprite(home1Path, 0, 0, 57, 54, 5, 45);
         homeShopIcons[5].setSprite(home1Path, 0, 54, 59, 19, 65, 79);
         homeShopIcons[6].setSprite(home1Path, 57, 37, 17, 12, 111, 40);
         homeShopIcons[7].setSprite(home1Path, 74, 37, 16, 9, 113, 67);
         // These frames are skipped when homeOnly is true, and their arrays keep whatever they
         // held before, which is null on a first run.
         if(!homeOnly) {
            // Row 2 fills all twelve entries, while rows 0 and 1 fill entries 0 to 10; entry 11 of
            // those rows stays a plain new Frame.
            homeShopLayoutA = new Frame[3][12];

            for(index = 0; index < homeShopLayoutA.length; ++index) {
               for(int col = 0; col < homeShopLayoutA[index].length; ++col) {
                  homeShopLayoutA[index][col] = new Frame();
               }
            }

            String home2Path = "/paparazzo_home2.png";
            homeShopLayoutA[0][0].setSprite(home2Path, 87, 37, 20, 40, 25, 59);
            homeShopLayoutA[0][1].setSprite(home2Path, 0, 0, 26, 37, 22, 24);
            String shopGraphicPath = "/paparazzo_shop_graphic_1.png";
            homeShopLayoutA[0][2].setSprite(shopGraphicPath, 61, 62, 10, 10, 6, 44);
            homeShopLayoutA[0][3].setSprite(shopGraphicPath, 70, 62, 10, 10, 49, 44);
            homeShopLayoutA[0][4].setSprite(shopGraphicPath, 61, 71, 10, 10, 6, 87);
            homeShopLayoutA[0][5].setSprite(shopGraphicPath, 70, 71, 10, 10, 49, 87);
            homeShopLayoutA[0][6].setSprite(shopGraphicPath, 61, 39, 8, 14, 59, 65);
            homeShopLayoutA[0][7].setSprite(shopGraphicPath, 67, 53, 14, 8, 28, 98);
            homeShopLayoutA[0][8].setSprite(shopGraphicPath, 21, 53, 27, 9, 69, 67);
            homeShopLayoutA[0][9].setSprite(shopGraphicPath, 48, 53, 19, 9, 25, 107);
            homeShopLayoutA[0][10].setSprite(home1Path, 57, 0, 30, 37, 49, 83);
            homeShopLayoutA[2][0].setSprite(home2Path, 0, 68, 49, 14, 75, 70);
            homeShopLayoutA[2][1].setSprite(home2Path, 67, 75, 16, 10, 85, 76);
            homeShopLayoutA[2][2].setSprite(home2Path, 0, 37, 29, 31, 64, 48);
            homeShopLayoutA[2][3].setSprite(shopGraphicPath, 61, 62, 10, 10, 66, 44);
            homeShopLayoutA[2][4].setSprite(shopGraphicPath, 70, 62, 10, 10, 109, 44);
            homeShopLayoutA[2][5].setSprite(shopGraphicPath, 61, 71, 10, 10, 66, 87);
            homeShopLayoutA[2][6].setSprite(shopGraphicPath, 70, 71, 10, 10, 109, 87);
            homeShopLayoutA[2][7].setSprite(shopGraphicPath, 53, 39, 8, 14, 61, 65);
            homeShopLayoutA[2][8].setSprite(shopGraphicPath, 67, 53, 14, 8, 88, 98);
            homeShopLayoutA[2][9].setSprite(shopGraphicPath, 0, 53, 21, 11, 36, 67);
            homeShopLayoutA[2][10].setSprite(shopGraphicPath, 48, 53, 19, 9, 85, 107);
            homeShopLayoutA[2][11].setSprite(home1Path, 57, 0, 30, 37, 49, 83);
            String secondRoomPath = "/paparazzo_home2.png";
            homeShopLayoutA[1][0].setSprite(secondRoomPath, 55, 37, 32, 31, 47, 83);
            homeShopLayoutA[1][1].setSprite(secondRoomPath, 0, 0, 26, 37, 50, 45);
            homeShopLayoutA[1][2].setSprite(home1Path, 59, 49, 20, 24, 53, 77);
            String secondRoomShopPath = "/paparazzo_shop_graphic_1.png";
            homeShopLayoutA[1][3].setSprite(secondRoomShopPath, 61, 62, 10, 10, 34, 55);
            homeShopLayoutA[1][4].setSprite(secondRoomShopPath, 70, 62, 10, 10, 77, 55);
            homeShopLayoutA[1][5].setSprite(secondRoomShopPath, 61, 71, 10, 10, 34, 98);
            homeShopLayoutA[1][6].setSprite(secondRoomShopPath, 70, 71, 10, 10, 77, 98);
            homeShopLayoutA[1][7].setSprite(secondRoomShopPath, 53, 39, 8, 14, 29, 76);
            homeShopLayoutA[1][8].setSprite(secondRoomShopPath, 61, 39, 8, 14, 87, 76);
            homeShopLayoutA[1][9].setSprite(secondRoomShopPath, 0, 53, 21, 11, 4, 78);
            homeShopLayoutA[1][10].setSprite(secondRoomShopPath, 21, 53, 27, 9, 97, 78);
            // Row 2's variants use all five parts, row 1's use four and row 0's use three; unused
            // parts stay plain new Frames.
            homeShopLayoutB = new Frame[3][2][5];

            for(index = 0; index < homeShopLayoutB.length; ++index) {
               for(int variant = 0; variant < homeShopLayoutB[index].length; ++variant) {
                  for(int part = 0; part < homeShopLayoutB[index][variant].length; ++part) {
                     homeShopLayoutB[index][variant][part] = new Frame();
                  }
               }
            }

            homeShopLayoutB[0][0][0].setSprite("/paparazzo_home2.png", 87, 37, 20, 40, 25, 59);
            homeShopLayoutB[0][0][1].setSprite("/paparazzo_home2.png", 78, 0, 26, 37, 22, 24);
            homeShopLayoutB[0][0][2].setSprite("/paparazzo_shop_graphic_1.png", 11, 64, 8, 8, 49, 29);
            homeShopLayoutB[0][1][0].setSprite("/paparazzo_home2.png", 87, 37, 20, 40, 25, 59);
            homeShopLayoutB[0][1][1].setSprite("/paparazzo_home2.png", 29, 37, 26, 26, 22, 45);
            homeShopLayoutB[0][1][2].setSprite("/paparazzo_shop_graphic_1.png", 0, 64, 11, 13, 54, 16);
            homeShopLayoutB[2][0][0].setSprite("/paparazzo_home2.png", 0, 68, 49, 14, 75, 70);
            homeShopLayoutB[2][0][1].setSprite("/paparazzo_home2.png", 49, 68, 18, 15, 87, 64);
            homeShopLayoutB[2][0][2].setSprite("/paparazzo_home2.png", 83, 77, 10, 8, 89, 65);
            homeShopLayoutB[2][0][3].setSprite("/paparazzo_home2.png", 0, 37, 29, 31, 64, 48);
            homeShopLayoutB[2][0][4].setSprite("/paparazzo_shop_graphic_1.png", 19, 62, 12, 15, 92, 42);
            homeShopLayoutB[2][1][0].setSprite("/paparazzo_home2.png", 0, 68, 49, 14, 75, 70);
            homeShopLayoutB[2][1][1].setSprite("/paparazzo_home2.png", 49, 68, 18, 15, 87, 64);
            homeShopLayoutB[2][1][2].setSprite("/paparazzo_home2.png", 83, 77, 10, 8, 92, 62);
            homeShopLayoutB[2][1][3].setSprite("/paparazzo_home2.png", 0, 37, 29, 31, 64, 48);
            homeShopLayoutB[2][1][4].setSprite("/paparazzo_shop_graphic_1.png", 31, 62, 12, 18, 79, 26);
            homeShopLayoutB[1][0][0].setSprite("/paparazzo_home2.png", 55, 37, 32, 31, 47, 83);
            homeShopLayoutB[1][0][1].setSprite("/paparazzo_home2.png", 52, 0, 26, 37, 50, 45);
            homeShopLayoutB[1][0][2].setSprite("/paparazzo_home1.png", 59, 49, 20, 24, 53, 77);
            homeShopLayoutB[1][0][3].setSprite("/paparazzo_shop_graphic_1.png", 43, 62, 18, 7, 78, 62);
            homeShopLayoutB[1][1][0].setSprite("/paparazzo_home2.png", 55, 37, 32, 31, 47, 83);
            homeShopLayoutB[1][1][1].setSprite("/paparazzo_home2.png", 26, 0, 26, 37, 50, 47);
            homeShopLayoutB[1][1][2].setSprite("/paparazzo_home1.png", 59, 49, 20, 24, 53, 77);
            homeShopLayoutB[1][1][3].setSprite("/paparazzo_shop_graphic_1.png", 43, 69, 18, 7, 78, 62);
            shopBackground = new Frame();
            shopBackground.setImage("/paparazzo_homeshop_bg.png");
            // Same layout as the home background: a tile spec followed by placement pairs. The row
            // starting at (90, 15) has no pairs, so that tile is never placed.
            shopBackground.setPositions(new int[][]{{0, 15, 15, 15, 4, 24}, {15, 15, 15, 15, 19, 24, 34, 24, 49, 24, 64, 24, 79, 24, 94, 24}, {30, 15, 15, 15, 109, 24}, {45, 15, 15, 15, -10, 39, 124, 39, -10, 54, 124, 54, -10, 69, 124, 69, -10, 84, 124, 84, -10, 99, 4, 99, 19, 99, 34, 99, 49, 99, 64, 99, 79, 99, 94, 99, 109, 99, 124, 99}, {60, 15, 15, 15, 4, 39}, {75, 15, 15, 15, 19, 39, 34, 39, 79, 39, 94, 39}, {90, 15, 15, 15}, {0, 30, 15, 15, 49, 39}, {15, 30, 15, 15, 64, 39}, {30, 30, 15, 15, 109, 39}, {45, 30, 15, 15, 4, 54, 4, 69}, {60, 30, 15, 15, 19, 54, 34, 54, 79, 54, 94, 54, 19, 69, 34, 69, 79, 69, 94, 69}, {75, 30, 15, 15, 49, 54, 49, 69}, {90, 30, 15, 15, 64, 54, 64, 69}, {0, 45, 15, 15, 109, 54, 109, 69}, {15, 45, 15, 15, 4, 84}, {30, 45, 15, 15, 19, 84, 34, 84, 79, 84, 94, 84}, {45, 45, 15, 15, 49, 84}, {60, 45, 15, 15, 64, 84}, {75, 45, 15, 15, 109, 84}});
            String shopItemsPath = "/paparazzo_shop_graphic_1.png";
            // Entries 0 to 19 are configured, entry 2 as an empty zero rectangle; entry 20 stays a
            // plain new Frame.
            shopItemSprites = new Frame[21];

            for(index = 0; index < shopItemSprites.length; ++index) {
               shopItemSprites[index] = new Frame();
            }

            shopItemSprites[0].setRect(5460819, 128, 6, 0, 114);
            shopItemSprites[1].setRect(7303023, 128, 11, 0, 120);
            shopItemSprites[2].setRect(0, 0, 0, 0, 0);
            shopItemSprites[3].setSprite(shopItemsPath, 37, 20, 32, 18, 0, 14);
            shopItemSprites[4].setSprite(shopItemsPath, 37, 20, 32, 18, 32, 14);
            shopItemSprites[5].setSprite(shopItemsPath, 37, 20, 32, 18, 64, 14);
            shopItemSprites[6].setSprite(shopItemsPath, 37, 20, 32, 18, 96, 14);
            shopItemSprites[7].setSprite(shopItemsPath, 0, 0, 84, 9, 22, 36);
            shopItemSprites[8].setSprite(shopItemsPath, 0, 9, 13, 9, 19, 54);
            shopItemSprites[9].setSprite(shopItemsPath, 13, 9, 13, 9, 70, 54);
            shopItemSprites[10].setSprite(shopItemsPath, 26, 9, 12, 9, 19, 69);
            shopItemSprites[11].setSprite(shopItemsPath, 38, 9, 13, 7, 70, 71);
            shopItemSprites[12].setSprite(shopItemsPath, 66, 9, 13, 11, 19, 82);
            shopItemSprites[13].setSprite(shopItemsPath, 51, 9, 15, 7, 70, 86);
            shopItemSprites[14].setSprite(shopItemsPath, 30, 42, 23, 11, 35, 52);
            shopItemSprites[15].setSprite(shopItemsPath, 30, 42, 23, 11, 86, 52);
            shopItemSprites[16].setSprite(shopItemsPath, 30, 42, 23, 11, 35, 67);
            shopItemSprites[17].setSprite(shopItemsPath, 30, 42, 23, 11, 86, 67);
            shopItemSprites[18].setSprite(shopItemsPath, 30, 42, 23, 11, 35, 82);
            shopItemSprites[19].setSprite(shopItemsPath, 30, 42, 23, 11, 86, 82);
            shopArrowSprites = new Frame[6];

            for(index = 0; index < shopArrowSprites.length; ++index) {
               shopArrowSprites[index] = new Frame();
               shopArrowSprites[index].setImage("/paparazzo_shop_graphic_1.png");
            }

            // All six arrows use the same source region. Indices 0 to 2 sit at x 42 and indices 3
            // to 5 at x 93, on rows at y 55, 70 and 85.
            shopArrowSprites[0].setRegion(0, 48, 3, 5, 42, 55);
            shopArrowSprites[3].setRegion(0, 48, 3, 5, 93, 55);
            shopArrowSprites[1].setRegion(0, 48, 3, 5, 42, 70);
            shopArrowSprites[4].setRegion(0, 48, 3, 5, 93, 70);
            shopArrowSprites[2].setRegion(0, 48, 3, 5, 42, 85);
            shopArrowSprites[5].setRegion(0, 48, 3, 5, 93, 85);
            String coinsPath = "/paparazzo_shop_graphic_1.png";
            coinSprites = new Frame[5];

            for(index = 0; index < coinSprites.length; ++index) {
               coinSprites[index] = new Frame();
            }

            coinSprites[0].setSprite(coinsPath, 15, 18, 11, 30, 58, 92);
            coinSprites[1].setSprite(coinsPath, 69, 20, 9, 8, 0, 0);
            coinSprites[2].setSprite(coinsPath, 69, 28, 9, 8, 47, 0);
            coinSprites[3].setSprite(coinsPath, 69, 36, 9, 8, 0, 12);
            coinSprites[4].setSprite(coinsPath, 69, 44, 9, 8, 47, 12);
            shopTickSprites = new Frame[6];

            for(index = 0; index < shopTickSprites.length; ++index) {
               shopTickSprites[index] = new Frame();
               shopTickSprites[index].setImage("/paparazzo_shop_graphic_1.png");
            }

            // Same six-position pattern as the arrows, at x 10 and 62 and y 47, 62 and 77.
            shopTickSprites[0].setRegion(69, 20, 9, 8, 10, 47);
            shopTickSprites[3].setRegion(69, 20, 9, 8, 62, 47);
            shopTickSprites[1].setRegion(69, 20, 9, 8, 10, 62);
            shopTickSprites[4].setRegion(69, 20, 9, 8, 62, 62);
            shopTickSprites[2].setRegion(69, 20, 9, 8, 10, 77);
            shopTickSprites[5].setRegion(69, 20, 9, 8, 62, 77);
            String badgesPath = "/paparazzo_shop_graphic_1.png";
            // Six badge pairs: entry n and entry n+3 swap which of the two positions carries the
            // tall piece and which carries the thin one.
            shopBadgeSprites = new Frame[6][2];

            for(index = 0; index < shopBadgeSprites.length; ++index) {
               shopBadgeSprites[index][0] = new Frame();
               shopBadgeSprites[index][1] = new Frame();
               shopBadgeSprites[index][0].setImage(badgesPath);
               shopBadgeSprites[index][1].setImage(badgesPath);
            }

            shopBadgeSprites[0][0].setRegion(6, 18, 5, 16, 56, 87);
            shopBadgeSprites[0][1].setRegion(3, 18, 3, 13, 67, 100);
            shopBadgeSprites[3][0].setRegion(0, 18, 3, 13, 57, 100);
            shopBadgeSprites[3][1].setRegion(10, 18, 5, 16, 66, 87);
            shopBadgeSprites[1][0].setRegion(26, 18, 11, 12, 49, 90);
            shopBadgeSprites[1][1].setRegion(3, 18, 3, 13, 67, 100);
            shopBadgeSprites[4][0].setRegion(0, 18, 3, 13, 57, 100);
            shopBadgeSprites[4][1].setRegion(26, 30, 11, 12, 67, 90);
            shopBadgeSprites[2][0].setRegion(26, 18, 11, 12, 49, 90);
            shopBadgeSprites[2][1].setRegion(3, 18, 3, 13, 67, 100);
            shopBadgeSprites[5][0].setRegion(0, 18, 3, 13, 57, 100);
            shopBadgeSprites[5][1].setRegion(26, 30, 11, 12, 67, 90);
         }

         // Set even when homeOnly skipped the layouts, so a later call with homeOnly false does
         // nothing and those arrays stay unset.
         homeShopLoaded = true;
      }
   }

   /**
    * Drops the splash image from the frame and from the cache, then runs the collector.
    */
   public static void releaseSplash() {
      // The null check makes repeat calls do nothing, because the first call sets the field to
      // null.
      if(splashSprite != null) {
         splashSprite.setImage(null);
         splashSprite = null;
         evictImage("/splash.png");
         System.gc();
      }
   }

   /**
    * Removes all four level backgrounds from the cache whichever is in use, then runs the
    * collector.
    */
   private static void evictLevelImages() {
      evictImage("/paparazzo_level_bg_1.png");
      evictImage("/paparazzo_level_bg_2.png");
      evictImage("/paparazzo_level_bg_3.png");
      evictImage("/paparazzo_level_bg_4.png");
      System.gc();

      try {
         // Blocks the calling thread for one second; an interrupt only ends the wait early.
         Thread.sleep(1000L);
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Records the cache keys before the cache is emptied; loadGameImages later walks them to
    * reload. Errors here, including a cache that was never created, are ignored. The screen is
    * unpaused 300 ms later on a separate thread.
    */
   public static void scheduleUnlock(final GameScreen screenToUnlock) {
      try {
         // A copy, since the table's own key enumeration is emptied by the clear.
         Vector keys = new Vector();
         // If the cache was never created this throws, the catch absorbs it, and cacheKeys keeps
         // whatever it held before.
         Enumeration cached = imageCache.keys();
         while(cached.hasMoreElements()) {
            keys.addElement(cached.nextElement());
         }

         // Replaces any earlier snapshot that loadGameImages has not used yet.
         cacheKeys = keys.elements();
         clearImageCache();
      } catch (Exception ignored) {
         ;
      }

      (new Thread() {
         // Copied from the final parameter in an instance initializer, so the thread keeps the
         // screen that was passed in.
         private final GameScreen screen;

         {
            this.screen = screenToUnlock;
         }

         public final void run() {
            try {
               Thread.sleep(300L);
            } catch (Exception ignored) {
               ;
            }

            // A null screen only delays the thread; nothing is unpaused.
            if(this.screen != null) {
               this.screen.paused = false;
            }

         }
      }).start();
   }

   /**
    * Synchronized on the class, so two reloads cannot interleave. It evicts the home images, waits
    * half a second, reloads the snapshot from scheduleUnlock if one is pending, and unpauses the
    * screen. Without a prior scheduleUnlock it only evicts and unpauses.
    */
   public static synchronized void loadGameImages(GameScreen screen) {
      // These four are dropped even if they were reloaded since the last clear; if they are in the
      // snapshot, the loop below loads them again.
      evictImage("/paparazzo_home1.png");
      evictImage("/paparazzo_home2.png");
      evictImage("/paparazzo_homeshop_bg.png");
      evictImage("/head2.png");
      System.gc();

      try {
         // Half-second pause on the caller's thread after the collector runs, before any reload.
         Thread.sleep(500L);
      } catch (Exception ignored) {
         ;
      }

      // Reload the images that were cached before the last cache clear.
      if(cacheKeys != null) {
         while(cacheKeys.hasMoreElements()) {
            String key = (String)cacheKeys.nextElement();
            // getImage recreates and caches the image whenever the key is absent, as it is after
            // the clear; the outer put then stores the same pair again.
            imageCache.put(key, getImage(key));
         }

         // The snapshot is used up, so a second call reloads nothing.
         cacheKeys = null;
      }

      if(screen != null) {
         screen.paused = false;
      }

   }

   /**
    * Reseeds the random table on every call. Everything else runs only on the first call and
    * builds the lasting frames, tables and initial slot state.
    */
   public static void initGame() {
      seedRandomTable();
      if(!gameInitialised) {
         slotLocked = new boolean[9];
         slotOccupied = new boolean[9];
         projectileSprites = new Frame[9];
         antoineSprite = new Frame();
         shopIcons = new Frame[7];
         arrowSprites = new Frame[2];
         dogSprites = new Frame[4];
         headerSprite = new Frame();
         signSprite1 = new Frame();
         signSprite2 = new Frame();
         signSprite3 = new Frame();
         signSprite4 = new Frame();
         firstGaugeSprites = new Frame[4];
         secondGaugeSprites = new Frame[4];
         thirdGaugeSprites = new Frame[4];
         fourthGaugeSprites = new Frame[4];
         antoineSmallSprite = new Frame();
         roomBigSprite = new Frame();
         backdropSprite = new Frame();
         new Frame();
         buildingSprite = new Frame();
         roomSprite = new Frame();
         roomFrameSprite = new Frame();
         new Frame();
         new Frame();
         dogSprite = new Frame();
         starSprite = new Frame();
         new Frame();
         new Frame();
         cornerSprite = new Frame();
         twinkleSprites = new Frame[12];
         starFlipSprites = new Frame[8];
         doorSprite1 = new Frame();
         doorSprite2 = new Frame();
         new Frame();
         new Frame();
         windowSprite = new Frame();
         bannerSprite = new Frame();
         indicatorSprites = new Frame[15];
         indicatorA = new Frame();
         indicatorB = new Frame();
         dotSprite = new Frame();
         // Must come before the slot-position loops further down, since initTables allocates those
         // arrays.
         initTables();
         directionSteps = new int[][]{{0, 1, 2, 5, 3, 6, 7, 8}, {2, 1, 0, 5, 8, 7, 3, 1}, {7, 8, 5, 2, 0, 3, 6, 7}, {7, 6, 3, 0, 2, 5, 8, 7}};
         connectionPairs = new int[][]{{4, 5}, {0, 6}, {1, 7}, {2, 0}, {8, 3}, {3, 3}, {1, 2, 3}, {6, 7, 8}, {0, 6, 8}};
         pathPoints = new int[][]{{4, 3, 5, 4, 6, 1, 7, 5, 8, 7}, {0, 0, 1, 2, 2, 6, 3, 8}, {4, 0, 5, 1, 8, 7}, {3, 0, 8, 8, 0, 4}, {0, 4, 6, 2, 3, 6}, {1, 0, 4, 4, 7, 8}, {7, 0, 0, 4, 2, 6}, {7, 0, 2, 2, 6, 4}, {1, 4, 0, 6, 8, 8}, {2, 0, 7, 1, 8, 2}, {6, 3, 4, 4, 1, 5}, {0, 6, 4, 7, 5, 8}};
         // By index the prices end as 3000, 500, 500, 6000, 300, 100.
         sleepTerms = new int[]{100, 10, 4};
         mealTerms = new int[]{250, 20, 15};
         showerTerms = new int[]{5000, 40, 20};
         shopPrices = new int[6];
         shopPrices[1] = 500;
         shopPrices[5] = 100;
         shopPrices[2] = 500;
         shopPrices[4] = 300;
         shopPrices[0] = 3000;
         shopPrices[3] = 6000;
         antoineSprite.setRegion(0, 0, 19, 30, -9, 0);
         antoineSprite.stride = 30;
         antoineSprite.setImage("/Antione_1.png");
         antoineSprite.setFlipImage("/Antione_1_flip.png");
         // Uses antoineSprite's width and height after its region is set: half the width and
         // four-sixths of the height. If those are 19 and 30, the result is 9 by 20.
         dotSprite.setRegion(-1, -1, antoineSprite.width >> 1, antoineSprite.height * 4 / 6, 0, 0);
         poseRegions = new int[]{57, 30, 8, 8, -8, -17, 65, 30, 8, 8, 2, -17, 57, 38, 7, 15, -6, -16, 57, 38, 7, 15, 3, -16, 64, 38, 5, 10, -7, -16, 64, 38, 5, 10, 6, -16, 69, 39, 10, 10, -13, -14, 69, 39, 10, 10, -13, 2, 82, 30, 9, 9, -10, -16, 101, 30, 13, 9, -5, -23, 101, 39, 13, 9, -5, -23};
         String shopGraphicPath = "/paparazzo_shop_graphic_1.png";

         int index;
         // The seven regions repeat those used for coinSprites[0] and shopBadgeSprites in
         // loadHomeShop, so a change to the sheet layout must be made in both places.
         for(index = shopIcons.length - 1; index >= 0; --index) {
            shopIcons[index] = new Frame();
            shopIcons[index].setImage(shopGraphicPath);
         }

         shopIcons[0].setRegion(15, 18, 11, 30, 58, 92);
         shopIcons[1].setRegion(6, 18, 5, 16, 56, 87);
         shopIcons[2].setRegion(26, 30, 11, 12, 67, 90);
         shopIcons[3].setRegion(3, 18, 3, 13, 67, 100);
         shopIcons[4].setRegion(0, 18, 3, 13, 57, 100);
         shopIcons[5].setRegion(26, 18, 11, 12, 49, 90);
         shopIcons[6].setRegion(10, 18, 5, 16, 66, 87);

         // The arrows get only an image here; their regions are set elsewhere.
         for(index = arrowSprites.length - 1; index >= 0; --index) {
            arrowSprites[index] = new Frame();
            arrowSprites[index].setImage(shopGraphicPath);
         }

         String starImagePath = "/star_small_4.png";

         // All eight frames share one sheet and one flipped sheet; only their regions differ.
         for(index = 0; index < starFlipSprites.length; ++index) {
            starFlipSprites[index] = new Frame();
            starFlipSprites[index].setImage(starImagePath);
         }

         starImagePath = "/star_small_4_flip.png";

         for(index = 0; index < starFlipSprites.length; ++index) {
            starFlipSprites[index].setFlipImage(starImagePath);
         }

         starFlipSprites[0].setRegion(35, 0, 3, 9, -2, 1);
         starFlipSprites[1].setRegion(38, 0, 4, 8, 3, -5);
         starFlipSprites[2].setRegion(35, 9, 3, 8, -2, 15);
         starFlipSprites[3].setRegion(38, 8, 4, 10, 3, 8);
         starFlipSprites[4].setRegion(35, 0, 3, 9, -7, -5);
         starFlipSprites[5].setRegion(38, 0, 4, 8, -1, 1);
         starFlipSprites[6].setRegion(35, 9, 3, 8, -7, 9);
         starFlipSprites[7].setRegion(38, 8, 4, 10, -1, 14);
         roomBigSprite.setImage("/room_big3.png");
         roomBigSprite.setRegion(0, 0, 40, 40, 44, 3);
         roomSprite.setRegion(-1, -1, 40, 40, 44, 3);
         roomFrameSprite.setRect(0, 42, 42, 43, 2);
         String dogMiscPath = "/dog_misc_2.png";
         cornerSprite.setImage(dogMiscPath);
         cornerSprite.setRegion(83, 18, 11, 13, 3, 4);

         for(index = dogSprites.length - 1; index >= 0; --index) {
            dogSprites[index] = new Frame();
            dogSprites[index].setImage(dogMiscPath);
         }

         dogSprites[0].setRegion(95, 0, 7, 27, 0, 0);
         dogSprites[1].setRegion(102, 10, 11, 6, -1, 8);
         dogSprites[2].setRegion(102, 0, 3, 10, 0, 8);
         dogSprites[3].setRegion(102, 16, 13, 5, 0, 6);
         dogSprite.setImage(dogMiscPath);
         dogSprite.setRegion(0, 0, 19, 15, -9, 0);
         dogSprite.setFlipImage("/dog_misc_2_flip.png");
         antoineSmallSprite.setImage("/Antione_1.png");
         antoineSmallSprite.setRegion(57, 53, 9, 6, -1, -1);
         String smallRoomPath = "/building_small-room_2-2.png";
         headerSprite.setRect(0, 176, 20, 0, 200);
         signSprite1.setSprite(smallRoomPath, 0, 15, 8, 7, 95, 15);
         signSprite2.setSprite(smallRoomPath, 29, 15, 8, 7, 95, 15);
         signSprite3.setSprite(smallRoomPath, 8, 15, 8, 7, 95, 15);
         signSprite4.setSprite(smallRoomPath, 16, 15, 8, 7, 95, 15);

         // All four sets share one loop because they have the same length of four.
         for(index = 0; index < firstGaugeSprites.length; ++index) {
            firstGaugeSprites[index] = new Frame();
            secondGaugeSprites[index] = new Frame();
            thirdGaugeSprites[index] = new Frame();
            fourthGaugeSprites[index] = new Frame();
         }

         // Each set nests four rectangles: 30×9 at (93,14), 28×7 at (94,15), 17×5 at (104,16) and
         // 15×3 at (105,17).
         firstGaugeSprites[0].setRect(4416000, 30, 9, 93, 14);
         firstGaugeSprites[1].setRect(10545664, 28, 7, 94, 15);
         firstGaugeSprites[2].setRect(9502799, 17, 5, 104, 16);
         firstGaugeSprites[3].setRect(16724641, 15, 3, 105, 17);
         secondGaugeSprites[0].setRect(4416000, 30, 9, 93, 14);
         secondGaugeSprites[1].setRect(16515327, 28, 7, 94, 15);
         secondGaugeSprites[2].setRect(10051072, 17, 5, 104, 16);
         secondGaugeSprites[3].setRect(16766976, 15, 3, 105, 17);
         thirdGaugeSprites[0].setRect(21848, 30, 9, 93, 14);
         thirdGaugeSprites[1].setRect(63231, 28, 7, 94, 15);
         thirdGaugeSprites[2].setRect(8924672, 17, 5, 104, 16);
         thirdGaugeSprites[3].setRect(16739104, 15, 3, 105, 17);
         fourthGaugeSprites[0].setRect(6043136, 30, 9, 93, 14);
         fourthGaugeSprites[1].setRect(16754688, 28, 7, 94, 15);
         fourthGaugeSprites[2].setRect(32821, 17, 5, 104, 16);
         fourthGaugeSprites[3].setRect(3735438, 15, 3, 105, 17);
         String twinklePath = "/star_small_4.png";

         for(index = 0; index < twinkleSprites.length; ++index) {
            twinkleSprites[index] = new Frame();
            // Source x cycles as 7 × (index % 5), so indices 0 to 11 read 0, 7, 14, 21, 28, 0, 7
            // and so on, each 7 by 14.
            twinkleSprites[index].setRegion(7 * (index % 5), 0, 7, 14, -1, -1);
            twinkleSprites[index].stride = 14;
            twinkleSprites[index].setImage(twinklePath);
         }

         twinklePath = "/star_small_4_flip.png";

         for(index = 0; index < twinkleSprites.length; ++index) {
            twinkleSprites[index].setFlipImage(twinklePath);
         }

         // Build the animation sequence by repeating the first five frames.
         twinkleSprites[5] = twinkleSprites[4];
         // The shift runs from high to low so each slot copies its lower neighbour before that
         // neighbour is overwritten.
         twinkleSprites[4] = twinkleSprites[3];
         twinkleSprites[3] = twinkleSprites[2];
         twinkleSprites[2] = twinkleSprites[1];
         twinkleSprites[1] = twinkleSprites[0];
         // Afterwards slots 0 to 8 hold the frames first built at 0, 0, 1, 2, 3, 3, 4, 4, 2 (sheet
         // x 0, 0, 7, 14, 21, 21, 28, 28, 14); the frames first built at 5 to 8 are no longer
         // referenced.
         twinkleSprites[6] = twinkleSprites[5];
         twinkleSprites[7] = twinkleSprites[5];
         twinkleSprites[5] = twinkleSprites[4];
         twinkleSprites[8] = twinkleSprites[3];
         // Read after the shuffle, but slot 0 keeps its original frame, so this is the 14-high
         // twinkle cell.
         Actor.baseOffset = twinkleSprites[0].height;
         String twinkleRoomPath = "/building_small-room_2-2.png";
         // Slots 9 to 11 are reused with building-sheet regions, and 9 and 11 are identical; they
         // keep the stride of 14 set above.
         twinkleSprites[9].setImage(twinkleRoomPath);
         twinkleSprites[10].setImage(twinkleRoomPath);
         twinkleSprites[11].setImage(twinkleRoomPath);
         twinkleSprites[9].setRegion(59, 0, 34, 10, 128, 75);
         twinkleSprites[10].setRegion(59, 10, 34, 16, 128, 75);
         twinkleSprites[11].setRegion(59, 0, 34, 10, 128, 75);
         starSprite.setImage("/star_small_4.png");
         starSprite.setFlipImage("/star_small_4_flip.png");
         starSprite.setRegion(0, 18, 25, 30, -9, 0);
         String indicatorPath = "/building_small-room_2-2.png";

         for(index = 0; index < indicatorSprites.length; ++index) {
            indicatorSprites[index] = new Frame();
            indicatorSprites[index].setImage(indicatorPath);
         }

         indicatorA.setSprite(indicatorPath, 29, 22, 2, 5, 23, 16);
         indicatorB.setSprite(indicatorPath, 20, 22, 9, 6, 39, 121);
         GameTask.hurtBox.setRect(2039583, 30, 4, 49, 122);
         GameTask.bodyBox.setRect(16750899, 28, 2, 50, 123);

         for(index = indicatorSprites.length - 1; index >= 0; --index) {
            indicatorSprites[index].setImage(indicatorPath);
         }

         // Three indicator groups at (6,3), (94,3) and (6,15). Each has an icon (0, 3, 6), a dark
         // 30×9 box (1, 4, 7), a grey bar (2, 5, 8) and a small marker (9, 10, 11).
         indicatorSprites[0].setSprite(indicatorPath, 0, 22, 7, 7, 6, 3);
         indicatorSprites[3].setSprite(indicatorPath, 7, 22, 6, 7, 94, 3);
         indicatorSprites[6].setSprite(indicatorPath, 13, 22, 7, 7, 6, 15);
         indicatorSprites[1].setRect(2039583, 30, 9, 5, 2);
         indicatorSprites[4].setRect(2039583, 30, 9, 93, 2);
         indicatorSprites[7].setRect(2039583, 30, 9, 5, 14);
         indicatorSprites[2].setRect(6710886, 20, 7, 14, 3);
         indicatorSprites[5].setRect(6710886, 21, 7, 101, 3);
         indicatorSprites[8].setRect(6710886, 20, 7, 14, 15);
         indicatorSprites[9].setRegion(0, 29, 3, 5, 15, 4);
         indicatorSprites[10].setRegion(0, 29, 3, 5, 102, 4);
         indicatorSprites[11].setRegion(0, 29, 3, 5, 15, 16);
         indicatorSprites[12].setRegion(30, 29, 3, 5, -1, -1);
         indicatorSprites[13].setRegion(31, 22, 2, 5, 23, 4);
         indicatorSprites[14].setRegion(29, 22, 2, 5, 23, 16);
         indicatorSprites[11].stride = 2;
         // Initial slot state: slot 8 starts locked and slots 6 and 7 start occupied.
         slotLocked[8] = true;
         slotOccupied[6] = true;
         slotOccupied[7] = true;

         for(index = 0; index < projectileSprites.length; ++index) {
            projectileSprites[index] = new Frame();
            projectileSprites[index].setImage("/dog_misc_2.png");
            // Nine 5-by-16 cells side by side from source x 38, so index 8 reads from x 78.
            projectileSprites[index].setRegion(38 + index * 5, 15, 5, 16, 0, 0);
         }

         String buildingPath = "/building_small-room_2-2.png";
         buildingSprite.setImage(buildingPath);
         // The same region and position as the piece buildLevel places from the flipped small-room
         // sheet, and windowSprite matches the first of its small marks.
         buildingSprite.setRegion(29, 0, 30, 12, 64, 107);
         windowSprite.setImage(buildingPath);
         windowSprite.setRect(12959673, 4, 2, 25, 119);
         String doorPath = "/building_small-room_2-2.png";
         doorSprite1.setImage(doorPath);
         doorSprite1.setRegion(0, 0, 4, 15, -1, -1);
         doorSprite2.setImage(doorPath);
         doorSprite2.setRegion(24, 0, 5, 18, -1, -1);
         String doorFlipPath = "/building_small-room_2-2_flip.png";
         doorSprite1.setFlipImage(doorFlipPath);
         doorSprite2.setFlipImage(doorFlipPath);

         for(index = 0; index < 9; ++index) {
            int offset = index << 1;
            // Example for slot 4: x = 13 + 1 × 7 = 20, y = 52 − 7 + 1 × 20 = 65. Slot 8 gives (27,
            // 78). Each group of three steps right and up, and each new group drops 20.
            slotPositionsLeft[offset] = 13 + index % 3 * 7;
            slotPositionsLeft[offset + 1] = 52 - index % 3 * 7 + index / 3 * 20;
         }

         for(index = 0; index < 9; ++index) {
            int offsetRight = index << 1;
            // Mirrors the left table around the screen: slot 4 gets x = 114 − 7 = 107 with the
            // same y of 65.
            slotPositionsRight[offsetRight] = 114 - index % 3 * 7;
            slotPositionsRight[offsetRight + 1] = 52 - index % 3 * 7 + index / 3 * 20;
         }

         for(index = 0; index < 3; ++index) {
            // The loop sets all three x values to 29, but the y values it writes (28, 42, 56) are
            // all overwritten just below.
            slotPositionsTop[index << 1] = 29;
            slotPositionsTop[(index << 1) + 1] = 28 + index * 14;
         }

         // The final top-slot y values are 76, 93 and 105 for slots 0, 1 and 2.
         slotPositionsTop[5] = 105;
         slotPositionsTop[3] = 93;
         slotPositionsTop[1] = 76;
         bannerSprite.setRegion(6, 0, 76, 102, 0, 72);
         bannerSprite.frame = 0;
         String bigStarPath = "/star_big_2.png";
         bigStarSprites = new Frame[12];

         for(index = 0; index < 5; ++index) {
            bigStarSprites[index] = new Frame();
            // Cells come from a three-wide grid of 24×29 tiles: index 3 reads (0, 29) and index 4
            // reads (24, 29).
            bigStarSprites[index].setRegion(24 * (index % 3), 29 * (index / 3), 24, 29, -1, -1);
            bigStarSprites[index].setImage(bigStarPath);
         }

         new Frame();
         // The same shift as the twinkles gives slots 0 to 8 the frames built at 0, 0, 1, 2, 3, 3,
         // 4, 4, 2.
         bigStarSprites[5] = bigStarSprites[4];
         bigStarSprites[4] = bigStarSprites[3];
         bigStarSprites[3] = bigStarSprites[2];
         bigStarSprites[2] = bigStarSprites[1];
         bigStarSprites[1] = bigStarSprites[0];
         bigStarSprites[6] = bigStarSprites[5];
         bigStarSprites[7] = bigStarSprites[5];
         bigStarSprites[5] = bigStarSprites[4];
         bigStarSprites[8] = bigStarSprites[3];
         // Slots 11, 10 and 9 then take frames 0, 1 and 4, so all twelve entries are filled from
         // only five frames.
         bigStarSprites[11] = bigStarSprites[0];
         bigStarSprites[10] = bigStarSprites[2];
         bigStarSprites[9] = bigStarSprites[6];
         bigStarSprite1 = new Frame();
         bigStarSprite1.setImage(bigStarPath);
         // Reads the third cell of the second tile row, which the loop's five frames do not cover.
         bigStarSprite1.setRegion(48, 29, 24, 29, -1, -1);
         bigStarSprite2 = new Frame();
         bigStarSprite2.setImage(bigStarPath);
         bigStarSprite2.setRegion(48, 87, 24, 29, -1, -1);
         head1Sprite = new Frame();
         head1Sprite.setSprite("/head1.png", 0, 0, 34, 48, 1, 81);
         head2Sprite = new Frame();
         head2Sprite.setSprite("/head2.png", 0, 0, 30, 45, 97, 84);
         // Set last, so a failure part-way through would cause the whole block to run again on the
         // next call.
         gameInitialised = true;
      }

   }

   /**
    * Allocates the slot arrays and builds three 64-entry curves as running sums of steadily rising
    * steps.
    */
   private static void initTables() {
      slotPositionsLeft = new int[18];
      slotPositionsRight = new int[18];
      slotPositionsTop = new int[6];
      accelTable = new int[64];
      bounceTable = new int[64];
      swingTable = new int[64];
      int origin = 0;
      int step = -10;
      accelTable[0] = 0;

      int index;
      // Steps are -9, -8 and so on, so entry i is i(i+1)/2 − 10i. The curve dips to -45 at i = 9
      // and 10 and ends at 2016 − 630 = 1386.
      for(index = 1; index < 64; ++index) {
         ++step;
         accelTable[index] = accelTable[index - 1] + step;
      }

      step = 0;

      // Fill the upper half and mirror it into the lower half.
      for(index = 32; index < 64; ++index) {
         --step;
         bounceTable[index] = bounceTable[index - 1] + step;
         bounceTable[64 - index] = bounceTable[index];
      }

      // Adding 528 to entries 1 to 63 raises both ends to 0 and the peak at 32 to 527; entry 0 is
      // set to 0 and not raised.
      step = -bounceTable[63];
      bounceTable[0] = 0;

      for(index = 1; index < 64; ++index) {
         bounceTable[index] += step;
      }

      bounceOffset = step;
      step = -5;

      // Steps start at -4, so entry i is i(i+1)/2 − 5i. The curve bottoms at -10 for i = 4 and 5
      // and ends at 2016 − 315 = 1701; entry 0 keeps its default of 0.
      for(index = 1; index < 64; ++index) {
         ++step;
         swingTable[index] = swingTable[index - 1] + step;
      }

      accelMax = accelTable[63];
      swingMax = swingTable[63];
   }

   /**
    * Sets up one level on the screen from the level number. Most settings use the difficulty
    * clamped to 9, but buildLevel gets the raw level, so themes keep cycling past 9. initMenuItems
    * must have run first.
    */
   public static void startLevel(int level, GameScreen screen) {
      seedRandomTable();
      MenuItem.scaleFactor = 8;
      int difficulty = Math.min(9, level);
      // From here on, getImage returns null instead of a 1×1 image when a load fails.
      placeholderImage = null;
      // Items shrink as difficulty rises: difficulty 1 gives 70 + 270/9 = 100, difficulty 5 gives
      // 70 + 150/9 = 86, and difficulty 9 gives 70 + 30/9 = 73 after integer division.
      int sizePercent = 70 + 30 * (9 - difficulty + 1) / 9;

      // Every item is reset here, so no per-item state carries over from the previous level.
      for(int index = 0; index < menuItems.length; ++index) {
         MenuItem item;
         (item = menuItems[index]).size = item.startSize;
         item.lastSize = -999;
         item.phase = 0;
         item.lastX = -999;
         item.lastY = -999;
         // Example: a base size of 10 at 86 percent gives 860 / 100 = 8.
         item.scaledSize = item.baseSize * sizePercent / 100;
      }

      GameTask.showHint = difficulty <= 3;
      screen.resetLevelState();
      // Halving the difficulty gives slot counts from 1 to 4: difficulty 1 gives 0, which the max
      // raises to 1, and difficulty 9 gives 4.
      screen.slotCount = Math.max(1, difficulty >> 1);
      // The general formula gives 60 at difficulty 3 and 240 at 9. The switch below overrides it
      // for difficulty 1 (with 50) and 2 (with 60), where the formula would give 0 and 30.
      screen.setLevelLength(60 + (difficulty - 3) * 30);
      // The first argument is 1 only for difficulty 4, 8 or 9. The second is 0 for difficulty 1
      // and 3, otherwise 1 + difficulty / 8, so difficulty 2 gives 1 and difficulty 8 or 9 gives
      // 2.
      screen.startLevel(difficulty <= 7 && difficulty != 4?0:1, difficulty != 1 && difficulty != 3?1 + difficulty / 8:0);
      screen.setDistractors(false);
      screen.setFlags(difficulty != 1, difficulty >= 6 && difficulty != 8, difficulty != 2);
      // The grid size follows the item scale: 7 at 100 percent and 5 at 73 percent (511 / 100).
      screen.buildGrid(7 * sizePercent / 100);
      int goal = 0;
      // The switch has no default, so a level of 0 or below leaves the goal at 0.
      switch(difficulty) {
      case 1:
         screen.setLevelLength(50);
         goal = 30;
         break;
      case 2:
         screen.setLevelLength(60);
         goal = 50;
         break;
      case 3:
         goal = 70;
         break;
      case 4:
         goal = 110;
         break;
      case 5:
         goal = 180;
         break;
      case 6:
         goal = 340;
         break;
      case 7:
         goal = 490;
         break;
      case 8:
         goal = 740;
         break;
      case 9:
         goal = 990;
      }

      screen.goalScore = goal;
      // The player starts on cell 4, the middle of the nine positions setupScreen assigns, at (62,
      // 113).
      screen.grid.link(0, 4);
      GameTask.playerX = screen.grid.getX(4);
      GameTask.playerY = screen.grid.getY(4);
      GameTask.playerCell = 4;
      // The lane flags are read only after the screen has been configured above, so this call must
      // stay last.
      buildLevel(level, screen.laneEnabled[0], screen.laneEnabled[2]);
   }

   /**
    * Does nothing when the path is not cached. Any exception, including the one raised while the
    * cache is still null, is ignored.
    */
   public static void evictImage(String path) {
      try {
         if(imageCache.containsKey(path)) {
            imageCache.remove(path);
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Removes each key through evictImage and then runs the collector. Nothing happens if the cache
    * has never been created.
    */
   public static void clearImageCache() {
      try {
         Enumeration keys = imageCache.keys();

         while(keys.hasMoreElements()) {
            evictImage((String)keys.nextElement());
         }

         System.gc();
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Loads each path at most once and returns the cached image on later calls. A failed load
    * returns placeholderImage without caching it, so the next call tries again. Only IOException
    * is caught, so a null path throws from the table lookup.
    */
   public static Image getImage(String path) {
      if(imageCache == null) {
         imageCache = new Hashtable();
      }

      if(imageCache.containsKey(path)) {
         return (Image)imageCache.get(path);
      } else {
         Image image;
         try {
            image = Image.createImage(path);
            imageCache.put(path, image);
         } catch (IOException ignored) {
            image = placeholderImage;
         }

         return image;
      }
   }

   /**
    * Side 0 is the left table, 1 the top and 2 the right. Any other value falls back to the left
    * table.
    */
   public static int[] getSlotTable(int side) {
      switch(side) {
      case 0:
         return slotPositionsLeft;
      case 1:
         return slotPositionsTop;
      case 2:
         return slotPositionsRight;
      default:
         return slotPositionsLeft;
      }
   }

   /**
    * Reads index 2 × slot. Slots 0 to 8 are valid for the left and right tables and 0 to 2 for the
    * top; anything larger throws. Example: getSlotX(0, 4) gives slotPositionsLeft[8] = 20.
    */
   public static int getSlotX(int side, int slot) {
      return getSlotTable(side)[slot << 1];
   }

   /**
    * Reads the odd index after the slot's x. Example: getSlotY(0, 4) gives slotPositionsLeft[9] =
    * 65, and getSlotY(1, 2) gives slotPositionsTop[5] = 105.
    */
   public static int getSlotY(int side, int slot) {
      return getSlotTable(side)[(slot << 1) + 1];
   }
}
