/*
 * Draws the game's screens onto a 128 by 128 canvas: splash, title, menu lists, score and text
 * pages, the in-play scene with its HUD, result prompts and the status page. paint dispatches on
 * the static mode that setScreen chooses, and after drawing it hands control to screen.handleState
 * once frameCount, moved on by advanceFrame, passes that mode's duration. Most drawing reads
 * shared state from GameScreen fields and GameTask statics, and several steps write back into it:
 * walker flight points, body velX and velY, groundIndex, cutscene, messageX and tickerX. Two
 * GameTask buffers cache the shop backdrop and the timer panel and are redrawn only when their
 * cacheKey no longer matches. Menu list geometry lives in static fields set by setPaging and kept
 * current by moveUp, moveDown and updateVisibleRange.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-instance state covers frame counting, the paint guard, the depth-sorted bodies and the two
 * cache buffers. The mode, list geometry, splash data and ticker position are static, so every
 * instance shares them.
 */
public final class SplashSpriteScreen {

    /**
     * Pixels subtracted from the y of the two text rows in paintSpeech and in paintDialog's head2
     * box; the head1 box in paintDialog draws at fixed rows and ignores it.
     */
    public int textOffset = 0;

    /**
     * smallFont and textFont are requested identically.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Heights are read once when the class loads, so each layout step below uses these constants
     * instead of asking the font on every frame.
     */
    public static final int smallFontHeight = smallFont.getHeight();
    public static final int largeFontHeight = largeFont.getHeight();
    public static final int menuFontHeight = menuFont.getHeight();
    public static final int textFontHeight = textFont.getHeight();

    // How many frames each mode stays on screen; -1 means until changed
    public static final int[] screenDurations = new int[14];

    // [0] caches the shop background, [1] caches the timer panel
    public final GameTask[] buffers = new GameTask[2];
    /**
     * Set by ensureShopBuffer when the shop buffer is first made; the next paintGame draws its
     * black fills once and then resets it.
     */
    public boolean clearPending = false;
    /**
     * Source of nearly every value drawn here, and the receiver of handleState when a mode's
     * duration runs out.
     */
    private final GameScreen screen;

    /**
     * Counts frames since the last setScreen, which resets it to 0; only advanceFrame moves it on.
     */
    public int frameCount = 1;

    /**
     * Tick of the last depth sort. paintActors sorts only when tick exceeds lastSortTick + 10, so
     * from -1 the first sort happens once tick reaches 10, and after that no sooner than 11 ticks
     * after the previous one.
     */
    public int lastSortTick = -1;

    /**
     * Starts at 10, which has no case in paint and so draws nothing; the constructor moves it to 0
     * or 11 through setScreen.
     */
    public static int mode = 10;

    /**
     * Copied from screenDurations by setScreen and compared with frameCount at the end of each
     * paint.
     */
    private int duration;
    private int paintCount;

    /**
     * Flat fill used by paintRoom when there is no cell to show; it starts equal to the shop
     * colour for theme 1.
     */
    public static int themeColor = 8827098;
    /**
     * Built by setBodies with heroBody as the last entry and reordered in place by sortByDepth.
     * setBodies must run before the first paintActors.
     */
    private Body[] sortedBodies = null;
    /**
     * One Body shared by all instances that stands for the player in the depth order; paintActors
     * overwrites its velX and velY each frame.
     */
    private static final Body heroBody = new Body();

    /**
     * When set, paintShop rebuilds the cached backdrop even if it is current and copies the new
     * image to the screen; every rebuild clears it again.
     */
    public static boolean redrawShop = false;
    private int sortedCount = 0;

    public static int screenWidth = 176;

    /**
     * Re-entry guard: true only while paint is running, so a nested paint returns at once.
     */
    public boolean painting = false;

    /**
     * Bounds of the selectable rows; setPaging starts at firstItem, and moveUp and moveDown clamp
     * selectedRow into firstItem..lastItem.
     */
    public static int firstItem;
    public static int lastItem;
    /**
     * Total row count, used only to decide whether paintMenuList shows a scrollbar and how large
     * its thumb is.
     */
    public static int itemCount;
    /**
     * Index range of rows currently in the window, kept by updateVisibleRange with visibleFirst
     * never below firstItem.
     */
    public static int visibleFirst;
    public static int visibleLast;
    /**
     * Number of whole rows that fit between listTop and listBottom, as computed by setPaging.
     */
    public static int visibleCount;
    /**
     * Row pitch: the larger of the pointer image height and the menu font height.
     */
    public static int itemHeight;
    /**
     * Top of the list area, just below the 46 px header image.
     */
    public static int listTop;
    /**
     * Bottom of the list area, leaving a strip of textFontHeight + 2 for the command label.
     */
    public static int listBottom;
    /**
     * Set by setPaging(true) so that the next setPaging call pops the saved index back into
     * selectedRow.
     */
    public static boolean restoreIndex;

    /**
     * Holds Integer menu indexes pushed by setPaging(true) and popped when restoreIndex is set.
     */
    public static Vector indexStack = new Vector();

    /**
     * When not null, paintSplash draws this image alone and ignores splashText.
     */
    public static Image splashImage;
    /**
     * Text shown by paintSplash when there is no image; it is cut into lines at the offsets in
     * splashBreaks.
     */
    public static String splashText;
    /**
     * Line start offsets into splashText, ending with a -1 entry; paintSplash counts lines up to
     * that -1.
     */
    public static int[] splashBreaks;

    /**
     * Horizontal position of the ticker text; paintTicker moves it 3 px left per paint once 800 ms
     * have passed since tickerStart.
     */
    public static int tickerX;
    /**
     * Time in milliseconds, as from System.currentTimeMillis, before which the ticker stays still.
     */
    public static long tickerStart;
    /**
     * Width of the ticker text; the strip stops drawing once tickerX + tickerWidth is no longer
     * positive.
     */
    public static int tickerWidth;

    /**
     * Cycles 0, 1, 2 in paintLoading; starting at -1 makes the first call use 0.
     */
    public int dotCount = -1;

    static {
        new Vector();
    }

    /**
     * screenDurations is static and refilled by each construction; entries 10, 12 and 13 are not
     * set and keep the default 0. A first run, with no language chosen, starts at mode 11, later
     * runs at mode 0.
     */
    public SplashSpriteScreen(GameScreen screen) {
        screenDurations[0] = -1;
        screenDurations[2] = -1;
        screenDurations[3] = -1;
        screenDurations[1] = 30;
        screenDurations[4] = 312;
        screenDurations[5] = 30;
        screenDurations[6] = 70;
        screenDurations[7] = 70;
        screenDurations[8] = 50;
        screenDurations[9] = 30;
        screenDurations[11] = -1;
        this.screen = screen;
        // kind 2 is the value paintActors routes to paintHero.
        heroBody.kind = 2;
        if (GameScreen.hasLanguage()) {
            setScreen(0);
            return;
        }
        setScreen(11);
    }

    /**
     * Dispatches on the static mode, and a nested call while painting returns at once. The timeout
     * check runs after drawing, so the current frame is still shown before screen.handleState.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        paintCount++;
        // Modes 4 and 10 have no case and draw nothing, though mode 4 still has a 312-frame
        // duration before handleState is called.
        switch (mode) {
            case 0:
            case 1:
                paintTitle(graphics);
                break;
            case 2:
                // Mode 2 frees the splash image, if it is still held, before drawing; mode 11 draws
                // without this step.
                GameAssets.releaseSplash();
                paintMenu(graphics);
                break;
            case 3:
                paintGame(graphics);
                break;
            case 5:
                paintLevelIntro(graphics);
                paintMessage(graphics);
                break;
            case 6:
                paintPrompt(graphics, 2);
                break;
            case 7:
                paintPrompt(graphics, 3);
                break;
            case 8:
                paintPrompt(graphics, 0);
                paintFinalRoom(graphics);
                break;
            case 9:
                paintPrompt(graphics, 1);
                break;
            case 11:
                paintMenu(graphics);
                break;
            case 12:
                paintStatusPage(graphics);
                break;
            case 13:
                paintSplash(graphics);
                break;
            default:
                break;
        }
        // Runs after drawing for every mode, including those with no case above.
        if (frameCount > duration) {
            screen.handleState(mode);
        }
        painting = false;
    }

    /**
     * The image is centred on the 128 x 128 screen; without an image the text lines are shown.
     */
    private static void paintSplash(Graphics graphics) {
        // Cancels any translation left by the caller so the splash is drawn in absolute screen
        // coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        int lineCount;
        // Counts entries before the first -1; splashBreaks must hold a -1 or this loop reads past
        // its end.
        for (lineCount = 0; splashBreaks[lineCount] != -1; lineCount++) {}
        // Centres the block vertically using the entry count. Example: 4 entries and a 12 px font
        // give y = (128 - 48) / 2 = 40.
        int y = (128 - lineCount * textFontHeight) / 2;
        graphics.setFont(textFont);
        graphics.setColor(16777215);
        for (int line = 1; line < lineCount; line++) {
            if (splashBreaks[line] == -1) {
                return;
            }
            int start = splashBreaks[line - 1];
            // Each line stops one character short of the next break, leaving out the separator
            // before it.
            graphics.drawSubstring(splashText, start, splashBreaks[line] - start - 1, 64, y, Graphics.TOP | Graphics.HCENTER);
            y += textFontHeight;
        }
    }

    /**
     * Fills the title colour over the whole screen and draws the splash sprite in two slices, so
     * its top and bottom parts sit against the screen edges whatever the image height.
     */
    private static void paintTitle(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(13511746);
        graphics.fillRect(0, 0, 128, 128);
        if (GameAssets.splashSprite != null) {
            Image image = GameAssets.splashSprite.getImage();
            // Top slice: the image's first 46 rows at the top of the screen.
            graphics.setClip(0, 0, 128, 46);
            graphics.drawImage(image, 64, 0, Graphics.TOP | Graphics.HCENTER);
            // Bottom slice: the rows below 46 are anchored to the screen bottom. Example: a 100 px
            // image gives bottomHeight 54 and bottomY 74, and drawing at y 28 puts image row 46 at
            // screen row 74 inside the clip.
            int bottomHeight = image.getHeight() - 46;
            int bottomY = 128 - bottomHeight;
            graphics.setClip(0, bottomY, 128, bottomHeight);
            graphics.drawImage(image, 64, bottomY - 46, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Forces the GameTask fields that paintRoom reads so the bonus view shows. lastPhotoTick set
     * to the current tick keeps the 10-tick window open, and hoverIndex 1 with currentTool 0 opens
     * the room block. These writes stay in the shared GameTask fields.
     */
    private void paintFinalRoom(Graphics graphics) {
        GameTask.lastPhotoTick = screen.tick;
        GameTask.isHit = true;
        GameTask.hoverIndex = 1;
        GameTask.currentTool = 0;
        paintRoom(graphics);
    }

    /**
     * Shows a result prompt over the level background; paint passes index 2 for mode 6, 3 for mode
     * 7, 0 for mode 8 and 1 for mode 9.
     */
    private void paintPrompt(Graphics graphics, int index) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // Shifts the origin so the play area of height Painter.clipHeight ends at the bottom of
        // the 128 px screen. Example: clipHeight 160 moves everything up 32 px.
        graphics.translate(0, 128 - Painter.clipHeight - 0);
        String prompt = LanguageResources.resultTexts[index];
        paintBackground(graphics);
        graphics.setColor(16750848);
        Painter.drawText(graphics, prompt, 64, Painter.clipHeight / 2, Graphics.TOP | Graphics.HCENTER, false, textFont);
    }

    /**
     * Draws the level background, blacks out the strip above the banner and the area below y 160,
     * and centres a credit text with the level number inside roomFrameSprite.
     */
    private void paintLevelIntro(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(0, 128 - Painter.clipHeight - 0);
        paintBackground(graphics);
        graphics.setColor(0);
        // Clears the play area below y 160; with a clipHeight of 160 or less the height is zero or
        // negative.
        Painter.drawPrimitive(graphics, 0, 160, 128, Painter.clipHeight - 160, 0, true);
        Frame frame = GameAssets.roomFrameSprite;
        Painter.drawPrimitive(graphics, 0, 0, 128, GameAssets.bannerSprite.y, 0, true);
        graphics.setColor(16750848);
        String text = new StringBuffer().append(LanguageResources.creditTexts[1]).append(" ").append(String.valueOf(screen.levelNumber)).toString();
        // >> binds looser than -, so each offset is half the leftover space. Example: a 60 px
        // frame and 40 px text give x = frame.x + 10.
        Painter.drawText(graphics, text, frame.x + (frame.width - textFont.stringWidth(text) >> 1), frame.y + (frame.height - textFontHeight >> 1), Graphics.TOP | Graphics.LEFT, true, textFont);
    }

    /**
     * Draws one frame of play: the layers for the current overlayMode, then the HUD, then the box
     * matching the overlay, the soft-key hints and the popup menu last so it lies on top.
     */
    private final void paintGame(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(0, 128 - Painter.clipHeight - 0);
        // Only the first paintGame after the shop buffer was created draws these black fills.
        if (clearPending) {
            graphics.setColor(0);
            Painter.drawPrimitive(graphics, 0, 0, 128, 0, 0, true);
            Painter.drawPrimitive(graphics, 0, 160, 128, Painter.clipHeight - 160, 0, true);
            clearPending = false;
        }
        // overlayMode 0 draws the playfield back to front; 1 and 2 draw the two shop views, each
        // calling GameAssets.loadHomeShop(false) on every frame before drawing.
        switch (screen.overlayMode) {
            case 0:
                paintBackground(graphics);
                paintAim(graphics);
                paintWalkers(graphics);
                paintShadows(graphics);
                paintMarkers(graphics);
                paintRoom(graphics);
                paintActors(graphics);
                break;
            case 1:
                GameAssets.loadHomeShop(false);
                paintShop(graphics);
                paintShopFrames(graphics);
                break;
            case 2:
                GameAssets.loadHomeShop(false);
                paintScene(graphics);
                paintPoses(graphics);
                break;
            default:
                break;
        }
        // The HUD is drawn over every overlay mode, including ones with no case above.
        paintHealthBar(graphics);
        paintCounters(graphics);
        paintMoney(graphics);
        paintTimer(graphics);
        paintGauge(graphics);
        // The text box on top also follows overlayMode: dialog for 1, ticker for 2, speech for 0.
        if (screen.overlayMode == 1) {
            paintDialog(graphics);
        } else if (screen.overlayMode == 2) {
            paintTicker(graphics);
        } else if (screen.overlayMode == 0) {
            paintSpeech(graphics);
        }
        // A hint shows on a side only when that command exists and its label is not blank after
        // trimming.
        paintSoftKeys(graphics, screen.leftCommand != null && screen.leftCommand.getLabel().trim().length() > 0,
                screen.rightCommand != null && screen.rightCommand.getLabel().trim().length() > 0);
        if (screen.inMenu) {
            paintPopupMenu(graphics);
        }
    }

    /**
     * Runs each HUD painter once into a 1 by 1 buffer after loading the game images; the drawing
     * itself is thrown away, but paintTimer creates and fills buffers[1] along the way, so the
     * timer cache is ready.
     */
    public final void prerenderHud() {
        GameTask buffer = new GameTask(1, 1);
        GameAssets.loadGameImages(null);
        paintHealthBar(buffer.graphics);
        paintCounters(buffer.graphics);
        paintMoney(buffer.graphics);
        paintTimer(buffer.graphics);
        paintGauge(buffer.graphics);
    }

    /**
     * Both sides use the same hint frame, set 1 px in from the screen edge and 3 px above the
     * bottom of the play area; subtracting translateX cancels the caller's horizontal translation.
     */
    private static void paintSoftKeys(Graphics graphics, boolean left, boolean right) {
        Frame hint = GameAssets.antoineSmallSprite;
        int translateX = graphics.getTranslateX();
        if (left) {
            Painter.drawAlignedImage(graphics, hint.getImage(), hint.srcX, hint.srcY, hint.width, hint.height, 1 - translateX, Painter.clipHeight - hint.height - 1 - 2, Graphics.TOP | Graphics.LEFT, false);
        }
        if (right) {
            Painter.drawAlignedImage(graphics, hint.getImage(), hint.srcX, hint.srcY, hint.width, hint.height, 128 - hint.width - 1 - translateX, Painter.clipHeight - hint.height - 1 - 2, Graphics.TOP | Graphics.LEFT,
                    false);
        }
    }

    /**
     * Stacks one row per unlocked option upward from the bottom in the right half of the screen,
     * then puts the labels[4] row on top. The highlight follows screen.menuIndex as an option index
     * 0..3, so locked options take no row but keep their number.
     */
    private void paintPopupMenu(Graphics graphics) {
        // Rows are textFontHeight plus half of smallFontHeight. Example: with 12 px fonts, padding
        // is 6 and rowHeight 18.
        int padding = smallFontHeight / 2;
        int selection = screen.menuIndex;
        int rowHeight = textFontHeight + padding;
        int rowY = Painter.clipHeight - rowHeight;
        // Starts at 1 for the header row and grows by one per unlocked option.
        int rows = 1;
        int left = 64 - graphics.getTranslateX();
        String[] labels = LanguageResources.optionTexts;
        graphics.setColor(16750848);
        // labels needs an entry for each option index below unlocked.length and one at index 4 for
        // the header.
        for (int option = 0; option < screen.unlocked.length; option++) {
            if (screen.unlocked[option]) {
                rows++;
                graphics.setColor(2039583);
                Painter.drawPrimitive(graphics, left, rowY, 64, rowHeight, 0, true);
                graphics.setColor(16750848);
                Painter.drawText(graphics, labels[option], left + 32, rowY + GameAssets.fontOffset + padding / 2, Graphics.TOP | Graphics.HCENTER, true, textFont);
                if (selection == option) {
                    graphics.setColor(16777215);
                    Painter.drawPrimitive(graphics, left + 1, rowY, 61, rowHeight - 1, 1, true);
                }
                rowY -= rowHeight;
            }
        }
        graphics.setColor(6710886);
        Painter.drawPrimitive(graphics, left, rowY, 64, rowHeight, 0, true);
        graphics.setColor(16777215);
        Painter.drawText(graphics, labels[4], left + 32, rowY + GameAssets.fontOffset + padding / 2, Graphics.TOP | Graphics.HCENTER, true, textFont);
        graphics.setColor(6710886);
        // Outline from the header row downward. Example: rowHeight 18 and two unlocked options
        // give rows 3, so the outline is 4 * 18 + 1 - 13 = 60 px tall.
        Painter.drawPrimitive(graphics, left, rowY, 63, (rows + 1) * rowHeight + 1 - 13, 1, true);
    }

    /**
     * Only when screen.hasDistractor is set: draws the two walkers and, during each one's flight,
     * stores the current flight point in its prevX and prevY for other code to read.
     */
    private void paintWalkers(Graphics graphics) {
        if (screen.hasDistractor) {
            int tick = screen.tick;
            // Walker 1 is drawn first so walker 0 lands on top where they overlap.
            for (int index = 1; index >= 0; index--) {
                Body walker;
                if ((walker = screen.actors[index]).isActive) {
                    if (!walker.isPaused) {
                        paintWalker(graphics, walker);
                    }
                    // The flight window opens 10 ticks after spawnTick and closes at flightStart +
                    // flightLength.
                    if (walker.spawnTick + 10 <= tick && walker.flightStart + walker.flightLength > tick) {
                        int x;
                        int y;
                        // For the first 2 ticks of the flight the point stays at posX, posY.
                        if (walker.flightStart + 2 > tick) {
                            x = walker.posX;
                            y = walker.posY;
                        } else {
                            int span = walker.flightLength - 2;
                            int elapsed = tick - walker.flightStart - 2;
                            // Maps elapsed time onto swingTable indexes 0..63; span is
                            // flightLength - 2, so flightLength must exceed 2. Example:
                            // flightLength 18 gives span 16, and elapsed 8 gives phase 32.
                            int phase = Math.min(63, Math.max(elapsed * 64 / span, 0));
                            y = walker.deltaY * GameAssets.swingTable[phase] / GameAssets.swingMax + walker.posY;
                            // x moves linearly by deltaX over span, while y follows the swing
                            // curve scaled by deltaY / swingMax.
                            x = walker.posX + walker.deltaX * elapsed / span;
                        }
                        walker.prevX = x;
                        walker.prevY = y;
                    }
                }
            }
        }
    }

    /**
     * Three phases by tick: for 10 ticks after spawnTick it slides in 1 px per tick from the side
     * with pose 1; during the flight it stands with pose 1, then 3, then 2; for 10 ticks after the
     * flight it leaves at 2 px per tick facing the other way. After that nothing is drawn.
     */
    private void paintWalker(Graphics graphics, Body walker) {
        Frame[] parts;
        Frame body = (parts = GameAssets.dogSprites)[0];
        int x = walker.posX;
        int y = walker.posY;
        // targetSlot % 3 == 2 selects the mirrored walker.
        boolean mirrored = walker.targetSlot % 3 == 2;
        boolean entering = false;
        int tick = screen.tick;
        int flightEnd = walker.flightStart + walker.flightLength;
        boolean flipped;
        int pose;
        if (walker.spawnTick + 10 > tick) {
            // Example: mirrored and 4 ticks after spawnTick, the walker is 6 px right of posX and
            // reaches posX at tick spawnTick + 10.
            x += (10 - tick + walker.spawnTick) * (mirrored ? 1 : -1);
            flipped = mirrored;
            pose = 1;
            entering = true;
        } else if (flightEnd > tick) {
            flipped = mirrored;
            if (walker.flightStart + 2 > tick) {
                pose = 1;
            } else if (walker.flightStart + 2 + 5 > tick) {
                pose = 3;
            } else {
                pose = 2;
            }
        } else {
            if (flightEnd + 10 <= tick) {
                return;
            }
            // Example: 3 ticks after flightEnd a non-mirrored walker is 6 px left of posX.
            x += (tick - flightEnd) * 2 * (mirrored ? 1 : -1);
            flipped = !mirrored;
            pose = 2;
        }
        // Drawn only while x lies in -20..148; outside that range the method draws nothing.
        if (x >= -20 && x <= 148) {
            if (!flipped) {
                Painter.drawRegion(graphics, body.getImage(), body.srcX, body.srcY, body.width, body.height, body.x + x - 8, body.y + y - 10, Graphics.TOP | Graphics.LEFT);
            } else {
                // The flipped body is taken from the alternate image with the source x moved 57 px
                // right.
                Painter.drawRegion(graphics, body.getAltImage(), body.srcX - -57, body.srcY, body.width, body.height, body.x + x - 8, body.y + y - 10, Graphics.TOP | Graphics.LEFT);
            }
            Frame part = parts[pose];
            // The pose part uses a source x 57 px to the left when mirrored, and its x is mirrored
            // within the body width.
            Painter.drawRegion(graphics, part.getImage(), part.srcX + (mirrored ? -57 : 0), part.srcY, part.width, part.height,
                    x + (mirrored ? body.width - part.x - part.width - 8 : part.x - 8), part.y + y - 10, Graphics.TOP | Graphics.LEFT);
            // The corner sprite appears only during the entering phase, mirrored along with the
            // walker.
            if (entering) {
                Frame entry = GameAssets.cornerSprite;
                Painter.drawRegion(graphics, entry.getImage(), entry.srcX + (mirrored ? -64 : 0), entry.srcY, entry.width, entry.height,
                        x + (mirrored ? -entry.width + entry.x : entry.x), y + entry.y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    /**
     * Draws the room block: a background cell, the targeted, grounded or photographed item or
     * items clipped to roomFrameSprite, their highlight, the bonus figure in mode 3, fixed corner
     * marks, an optional lens ring and the frame outline. The scoreLabel check after the block
     * runs on every call.
     */
    private void paintRoom(Graphics graphics) {
        Frame room = GameAssets.roomSprite;
        Frame frame = GameAssets.roomFrameSprite;
        int tick = screen.tick;
        // The bonus view lasts 10 ticks from GameTask.lastPhotoTick while isHit is set.
        boolean bonusShown = GameTask.lastPhotoTick + 10 > tick && GameTask.isHit;
        // && binds tighter than ||, so this block runs whenever currentTool is 3, or when currentTool
        // is 0 and hoverIndex is not negative.
        if (GameTask.hoverIndex >= 0 && GameTask.currentTool == 0 || GameTask.currentTool == 3) {
            int cell;
            if (bonusShown) {
                cell = GameTask.photoPose % 2;
            } else if (GameTask.aimLane == 1) {
                // In the pressed state the cell is -1 (a flat themeColor fill) when nothing is
                // targeted or on the ground.
                cell = GameTask.targetStage < 0 && GameTask.groundIndex < 0 ? -1 : 1;
            } else {
                // A checkerboard over a 3-wide grid: aimColumn 4 gives 0 and aimColumn 5 gives 1.
                cell = (GameTask.aimColumn / 3 + GameTask.aimColumn % 3) % 2;
            }
            Frame overlay = GameAssets.buildingSprite;
            if (cell == -1) {
                graphics.setColor(themeColor);
                Painter.drawPrimitive(graphics, room.x, room.y, overlay.width, overlay.height, 0, true);
            } else {
                // cell % 2 picks the column and cell / 2 the row in the overlay sheet; cells 0 and
                // 1 both come from the top row.
                Painter.drawAlignedImage(graphics, overlay.getImage(), cell % 2 * overlay.width, cell / 2 * overlay.height, overlay.width, overlay.height, room.x, room.y, Graphics.TOP | Graphics.LEFT, true);
            }
            if (GameTask.targetStage >= 0 || GameTask.groundIndex >= 0 || bonusShown) {
                MenuItem item = null;
                Frame sprite = null;
                int itemX = 0;
                int itemY = 0;
                if (bonusShown) {
                    if (GameTask.photoTarget >= 0) {
                        item = GameAssets.menuItems[GameTask.photoTarget];
                        sprite = GameAssets.bigStarSprites[GameTask.photoTarget % 12];
                        itemX = GameTask.photoX;
                        itemY = GameTask.photoY;
                    }
                } else {
                    item = GameTask.currentScene;
                    // A targeted item takes precedence over one on the ground when choosing the
                    // sprite.
                    int index = GameTask.targetStage < 0 ? GameTask.groundIndex : GameTask.targetStage;
                    sprite = GameAssets.bigStarSprites[index % 12];
                    if (GameTask.targetStage >= 0) {
                        // screen.updateTargetPosition sets the item's posX and posY before they
                        // are read.
                        screen.updateTargetPosition(item);
                        itemX = item.posX;
                        itemY = item.posY;
                    } else {
                        // An item on the ground slides 6 px per paint away from the frame's centre
                        // and is dropped, groundIndex -1, once it is more than 10 px past either
                        // frame edge.
                        if (item.posX > frame.x + (frame.width >> 1)) {
                            item.posX += 6;
                            if (item.posX > frame.x + frame.width + 10) {
                                GameTask.groundIndex = -1;
                            }
                        } else {
                            item.posX -= 6;
                            if (item.posX < frame.x - 10) {
                                GameTask.groundIndex = -1;
                            }
                        }
                        itemY = item.posY;
                        itemX = item.posX;
                    }
                }
                if (item != null && sprite != null) {
                    if (item.isSelected) {
                        // Selected items are drawn 11 px higher.
                        itemY -= 11;
                    }
                    int baseX = itemX;
                    int baseY = itemY;
                    int count = 1;
                    MenuItem first = item;
                    int[] linkedItems = null;
                    // With ammo below 0 only the one item is drawn; otherwise
                    // connectionPairs[ammo] lists the linked items to draw, and ammo / 3 picks the
                    // layout.
                    int layout = GameTask.ammo / 3;
                    if (GameTask.ammo >= 0) {
                        count = (linkedItems = GameAssets.connectionPairs[GameTask.ammo]).length;
                    }
                    for (int part = 0; part < count; part++) {
                        if (count > 1) {
                            // Distance of the base x from the room centre, taken as roomSprite.x +
                            // width / 2 - 12.
                            int offset = baseX - GameAssets.roomSprite.x + 12 - (GameAssets.roomSprite.width >> 1);
                            // Layout 0, and parts 0 and 1 of layout 2, spread the parts apart; (2
                            // * part - 1) is -1, 1 and 3 for parts 0, 1 and 2, times half the
                            // offset plus 4/5 of half the sprite width. Otherwise the part whose
                            // number equals the layout is mirrored across the room centre, and
                            // other parts keep the previous x.
                            if (layout != 0 && (layout != 2 || part == 2)) {
                                if (layout == part && part != 0) {
                                    itemX = -offset + GameAssets.roomSprite.x - 12 + (GameAssets.roomSprite.width >> 1);
                                }
                            } else {
                                itemX = (2 * part - 1) * ((Math.abs(offset) >> 1) + (sprite.width >> 1) * 4 / 5) + offset + GameAssets.roomSprite.x - 12
                                        + (GameAssets.roomSprite.width >> 1);
                            }
                            if (part > 0) {
                                int linked = linkedItems[part];
                                (item = GameAssets.menuItems[linked]).showTime = first.showTime;
                                sprite = GameAssets.bigStarSprites[linked];
                                itemY = baseY;
                                if (layout == 2 && part == 2) {
                                    // Part 2 of layout 2 is reflected vertically about the frame's
                                    // mid-height less 9 px, then raised a further 11 px.
                                    itemY = -(baseY - frame.y - (frame.height >> 1) + 9) + frame.y + (frame.height >> 1) - 9 - 11;
                                }
                            }
                        }
                        Painter.drawImageClipped(graphics, frame.x, frame.y, frame.width, frame.height, sprite.getImage(), sprite.srcX, sprite.srcY, sprite.width, sprite.height, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                        boolean highlight = false;
                        int highlightOffset = 0;
                        // The bonus view uses the sprite's own third row, two sprite heights down,
                        // as the highlight.
                        if (bonusShown) {
                            highlight = true;
                            overlay = sprite;
                            highlightOffset = sprite.height << 1;
                        } else if (item.showTime + 15 > tick) {
                            highlight = true;
                            if (!item.isSelected) {
                                overlay = GameAssets.starSprite;
                            } else {
                                overlay = GameAssets.bigStarSprite2;
                            }
                            highlightOffset = item.isSelected ? overlay.height << 1 : 0;
                        }
                        if (highlight) {
                            Painter.drawImageClipped(graphics, frame.x, frame.y, frame.width, frame.height, overlay.getImage(), overlay.srcX, overlay.srcY + highlightOffset, overlay.width, overlay.height, itemX, itemY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // The bonus figure is shown only in mode 3, so the forced bonus view of mode 8 has
                // no number.
                if (bonusShown && mode == 3) {
                    int whole = GameTask.bonus / 10;
                    int tenth = GameTask.bonus % 10;
                    String value = new StringBuffer().append(whole).append(".").append(tenth).toString();
                    // bonus is in tenths. Example: 37 shows "+3.7", with the value centred under
                    // the room and then moved left by the width of "+" and right by 8 px.
                    int textX = room.x + (room.width - largeFont.stringWidth(value) >> 1) - largeFont.stringWidth("+") + 8;
                    int textY = room.y + room.height + 2;
                    // A black copy 1 px to the right acts as a shadow under the coloured text.
                    graphics.setColor(0);
                    Painter.drawText(graphics, new StringBuffer().append("+").append(value).toString(), textX + 1, textY, Graphics.TOP | Graphics.LEFT, true, largeFont);
                    graphics.setColor(16729088);
                    Painter.drawText(graphics, new StringBuffer().append("+").append(value).toString(), textX, textY, Graphics.TOP | Graphics.LEFT, true, largeFont);
                }
            }
            // The clip opens to the whole top of the screen so the fixed corner marks below can
            // draw outside the frame.
            graphics.setClip(0, 0, 128, 130);
            graphics.setColor(7829367);
            graphics.fillRect(53, 12, 1, 5);
            graphics.fillRect(53, 12, 5, 1);
            graphics.fillRect(54, 13, 1, 4);
            graphics.fillRect(54, 13, 4, 1);
            graphics.fillRect(74, 29, 1, 5);
            graphics.fillRect(70, 33, 5, 1);
            graphics.fillRect(73, 29, 1, 4);
            graphics.fillRect(70, 32, 4, 1);
            if (GameTask.lensDirty) {
                graphics.setColor(11184810);
                // The ring is three quarters of the room width, centred. Example: a 40 px room
                // gives size 30 and inset 5.
                int size = room.width * 3 >> 2;
                int inset = room.width - size >> 1;
                Painter.drawPrimitive(graphics, room.x + inset, room.y + inset, size, size, 3, true);
            }
            graphics.setColor(frame.color);
            Painter.drawPrimitive(graphics, frame.x, frame.y, frame.width - 1, frame.height - 1, 1, true);
        }
        // scoreLabel shows from 10 to 19 ticks after lastDirection, whether or not the block
        // above ran.
        if (GameTask.lastDirection + 10 > tick) {
            return;
        }
        if (GameTask.lastDirection + 20 > tick) {
            // The label is placed one player-sprite height above the player's point.
            screen.scoreLabel.setPosition(GameTask.playerX, GameTask.playerY - GameAssets.antoineSprite.height);
            screen.scoreLabel.draw(graphics);
        }
    }

    /**
     * Writes each actor's drawn position into velX and velY. Visible actors move linearly from
     * prev by delta over moveTicks ticks and then stop; others stay at prev. Example: prevX 10,
     * deltaX 30, moveTicks 15, 5 ticks in gives 20. moveTicks must not be 0 for a visible actor.
     */
    private void updateBodies() {
        int count = screen.actorCount;
        int tick = screen.tick;
        // Walks levelActors from actorCount - 1 down to 0, filling velX and velY for the drawing
        // and sorting steps in paintActors.
        for (int index = count - 1; index >= 0; index--) {
            Body body;
            if ((body = screen.levelActors[index]).isVisible) {
                int progress = Math.min(tick - body.timer, body.moveTicks);
                body.velX = body.prevX + body.deltaX * progress / body.moveTicks;
                body.velY = body.prevY + body.deltaY * progress / body.moveTicks;
            } else {
                body.velX = body.prevX;
                body.velY = body.prevY;
            }
        }
    }

    /**
     * Copies the given bodies into a new array one longer and puts heroBody in the last place;
     * null gives an array holding only heroBody.
     */
    public final void setBodies(Body[] bodies) {
        if (bodies == null) {
            sortedCount = 1;
        } else {
            sortedCount = bodies.length + 1;
        }
        sortedBodies = new Body[sortedCount];
        for (int index = 0; index < sortedCount - 1; index++) {
            sortedBodies[index] = bodies[index];
        }
        sortedBodies[sortedCount - 1] = heroBody;
    }

    /**
     * Drops both caches; paintTimer remakes buffers[1] on its next call, and ensureShopBuffer
     * remakes buffers[0] and sets clearPending.
     */
    public final void clearBuffers() {
        for (int index = 0; index < buffers.length; index++) {
            buffers[index] = null;
        }
    }

    /**
     * Maps shopRow and shopColumn to a slot numbered down each column: column 0 rows 0 to 2 give 0
     * to 2, column 1 gives 3 to 5, and any other pair gives 5. Example: row 1, column 1 gives slot
     * 4.
     */
    private static void paintShopFrames(Graphics graphics) {
        int slot;
        if (GameTask.shopRow == 0 && GameTask.shopColumn == 0) {
            slot = 0;
        } else if (GameTask.shopRow == 0 && GameTask.shopColumn == 1) {
            slot = 3;
        } else if (GameTask.shopRow == 1 && GameTask.shopColumn == 0) {
            slot = 1;
        } else if (GameTask.shopRow == 1 && GameTask.shopColumn == 1) {
            slot = 4;
        } else if (GameTask.shopRow == 2 && GameTask.shopColumn == 0) {
            slot = 2;
        } else {
            slot = 5;
        }
        Frame[] frames = GameAssets.coinSprites;
        Frame anchor = GameAssets.shopTickSprites[slot];
        // Coin parts 1 and up are placed relative to the slot's tick sprite; part 0 is then drawn
        // at its own fixed position, followed by the slot's two badges.
        for (int index = 0; index < frames.length; index++) {
            Frame part = frames[index];
            if (index != 0) {
                Painter.drawRegion(graphics, part.getImage(), part.srcX, part.srcY, part.width, part.height, anchor.x + part.x, anchor.y + part.y, Graphics.TOP | Graphics.LEFT);
            }
        }
        Frame part = frames[0];
        Painter.drawRegion(graphics, part.getImage(), part.srcX, part.srcY, part.width, part.height, part.x, part.y, Graphics.TOP | Graphics.LEFT);
        GameAssets.shopBadgeSprites[slot][0].draw(graphics);
        GameAssets.shopBadgeSprites[slot][1].draw(graphics);
    }

    /**
     * Builds the shop backdrop into buffers[0] once and reuses it while cacheKey is 1 and
     * redrawShop is clear.
     */
    private void paintShop(Graphics graphics) {
        ensureShopBuffer(130);
        GameTask buffer;
        // The cached path draws the stored image and returns without touching redrawShop.
        if ((buffer = buffers[0]).cacheKey == 1 && !redrawShop) {
            Painter.drawRegion(graphics, buffer.buffer, 0, 0, buffer.width, buffer.height, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        buffer.cacheKey = 1;
        Painter.resetGraphics(graphics);
        // The theme cycles 1 to 4 with the level. Example: level 5 gives theme 1 and level 8 gives
        // theme 4.
        int theme = (screen.levelNumber - 1) % 4 + 1;
        int color = 0;
        if (theme == 1) {
            color = 8827098;
        }
        if (theme == 2) {
            color = 1973262;
        }
        if (theme == 3) {
            color = 16438662;
        }
        if (theme == 4) {
            color = 5727654;
        }
        // shopItemSprites[20] is tinted and drawn first as the backdrop, and the loop below skips it
        // so it is not drawn twice.
        GameAssets.shopItemSprites[20].setRect(color, 128, 41, 0, 0);
        GameAssets.shopItemSprites[20].draw(buffer.graphics);
        GameAssets.shopItemSprites[3].draw(buffer.graphics);
        GameAssets.shopItemSprites[4].draw(buffer.graphics);
        GameAssets.shopItemSprites[5].draw(buffer.graphics);
        GameAssets.shopItemSprites[6].draw(buffer.graphics);
        GameAssets.shopBackground.draw(buffer.graphics);
        // Items 0 and 1 go over shopBackground, then items 7 and up.
        for (int index = 0; index < 2; index++) {
            GameAssets.shopItemSprites[index].draw(buffer.graphics);
        }
        int length = GameAssets.shopItemSprites.length;
        for (int index = 7; index < length; index++) {
            if (index != 20) {
                GameAssets.shopItemSprites[index].draw(buffer.graphics);
            }
        }
        // Each price is drawn as up to four digits from the digit strip, leading zeros skipped and
        // the number right-aligned in four cells. Example: 250 draws 2, 5 and 0 in cells 1 to 3; a
        // price of 0 draws nothing, and only the lowest four digits are shown.
        for (int index = 0; index < GameAssets.shopPrices.length; index++) {
            Frame digits;
            int x = (digits = GameAssets.shopArrowSprites[index]).x;
            int y = digits.y;
            int price = GameAssets.shopPrices[index];
            int[] places;
            (places = new int[4])[0] = price % 10;
            places[1] = price / 10 % 10;
            places[2] = price / 100 % 10;
            places[3] = price / 1000 % 10;
            boolean leading = true;
            for (int place = 3; place >= 0; place--) {
                if (places[place] != 0 || !leading) {
                    leading = false;
                    Painter.drawRegion(buffer.graphics, digits.getImage(), digits.srcX + digits.width * places[place], digits.srcY, digits.width, digits.height, x + (3 - place) * (digits.width + 1), y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Fills the whole screen with the theme colour in absolute coordinates, then restores the
        // caller's translation.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(translateX, translateY);
        // The freshly built image reaches the screen only when redrawShop was set; otherwise this
        // frame shows just the colour fill.
        if (redrawShop) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(buffer.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        redrawShop = false;
    }

    /**
     * A cutscene runs 4 steps of 5 ticks, alternating two frame sets. At 20 ticks it ends, sets
     * startTime to -999, and draws nothing that frame.
     */
    private static void paintPoses(Graphics graphics) {
        if (GameTask.cutscene >= 0) {
            int step;
            // Example: cutsceneTimer 12 gives step 2, which draws frame set 0.
            if ((step = GameTask.cutsceneTimer / 5) >= 4) {
                GameTask.cutscene = -1;
                GameTask.startTime = -999;
                return;
            }
            // step % 2 alternates between the two frame sets of the cutscene.
            Frame[] frames = GameAssets.homeShopLayoutB[GameTask.cutscene][step % 2];
            for (int index = 0; index < frames.length; index++) {
                frames[index].draw(graphics);
            }
            return;
        }
        // Without a cutscene the pose set follows the selected shop column.
        Frame[] frames = GameAssets.homeShopLayoutA[GameTask.shopColumn];
        for (Frame frame : frames) {
            frame.draw(graphics);
        }
    }

    /**
     * Shows screen.message above the banner, either centred or at messageX.
     */
    private void paintMessage(Graphics graphics) {
        if (screen.message != null) {
            // messageUntil of -1 means the message does not expire; once the time has passed the
            // message is cleared and nothing is drawn this frame.
            if (screen.messageUntil != -1L && screen.messageUntil < System.currentTimeMillis()) {
                screen.clearMessage();
                return;
            }
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String message = screen.message;
            int messageWidth = screen.messageWidth;
            graphics.setColor(screen.messageColor);
            // The line sits just above the banner, small-font height plus 3 px up.
            int y = GameAssets.bannerSprite.y - smallFontHeight - 3;
            // The conditional binds loosest. Without messageWide, x is (128 - messageWidth) / 2,
            // so the text is centred; with it, the text sits at messageX.
            Painter.drawText(graphics, message, screen.messageWide ? screen.messageX : 128 - screen.messageWidth >> 1, y, Graphics.TOP | Graphics.LEFT, true, textFont);
            // This method does not move messageX; it only wraps it back to 128 once the whole
            // text is past the left edge.
            if (screen.messageX + messageWidth < 0) {
                screen.messageX = 128;
            }
        }
    }

    /**
     * Shows the speech box from 6 to 29 ticks after lastHitTime, with one or two text lines and
     * either the portrait or a wider box.
     */
    private void paintSpeech(Graphics graphics) {
        int tick = screen.tick;
        if (GameTask.lastHitTime + 5 < tick && GameTask.lastHitTime + 30 > tick) {
            // Only the x translation is reset, so the box keeps any vertical shift from the
            // caller.
            graphics.translate(-graphics.getTranslateX(), 0);
            Label speech;
            Label next = (speech = screen.speechLabel).nextLabel;
            String line = speech.text;
            String rest = null;
            graphics.setFont(textFont);
            int boxWidth = 106;
            int shift = 0;
            int breakAt = -1;
            // Text wider than 80 px is split at its last space; if the first part still exceeds 80
            // px the split moves back to the space before that.
            if (textFont.stringWidth(line) > 80) {
                breakAt = line.lastIndexOf(32);
            }
            if (textFont.substringWidth(line, 0, breakAt + 1) > 80) {
                breakAt = line.substring(0, breakAt).lastIndexOf(32);
            }
            boolean withPortrait = true;
            if (breakAt != -1) {
                rest = line.substring(breakAt + 1);
                line = line.substring(0, breakAt);
                // If either line is still too wide, the portrait is dropped and the box widens
                // from 106 to 124 px and moves 17 px left.
                if (textFont.stringWidth(line) > 80 || textFont.stringWidth(rest) > 80) {
                    withPortrait = false;
                    boxWidth = 124;
                    shift = 17;
                }
            }
            String hint;
            // The next label's text is shown as a greyed second row when there is no second line.
            int length = (hint = next == null ? "" : next.text).length();
            // Nothing is drawn when both the line and the hint are empty.
            if (line.length() + length <= 0) {
                return;
            }
            // Three nested fills, a black border, a mid tone and the inner panel, each inset by 1
            // px.
            graphics.setClip(17 - shift, 86, boxWidth + 4, 38);
            graphics.setColor(0);
            graphics.fillRect(17 - shift, 86, boxWidth + 4, 38);
            graphics.setColor(10658411);
            graphics.fillRect(18 - shift, 87, boxWidth + 2, 36);
            graphics.setColor(3026478);
            graphics.fillRect(19 - shift, 88, boxWidth, 34);
            graphics.setColor(16777124);
            // Without the portrait the rows are centred on x 64; with it they start at x 36, right
            // of the portrait.
            if (!withPortrait) {
                // textOffset lifts both rows.
                graphics.drawString(line, 64, 92 - textOffset, Graphics.TOP | Graphics.HCENTER);
                if (rest != null) {
                    graphics.drawString(rest, 64, 107 - textOffset, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                graphics.setColor(10066329);
                graphics.drawString(hint, 64, 107 - textOffset, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            graphics.drawString(line, 36, 92 - textOffset, Graphics.TOP | Graphics.LEFT);
            if (rest != null) {
                graphics.drawString(rest, 36, 107 - textOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(10066329);
                graphics.drawString(hint, 36, 107 - textOffset, Graphics.TOP | Graphics.LEFT);
            }
            // The portrait is drawn after the text.
            GameAssets.head1Sprite.draw(graphics);
        }
    }

    /**
     * Scrolls screen.message along a strip at the bottom of the screen in absolute coordinates,
     * unless a cutscene is running.
     */
    private void paintTicker(Graphics graphics) {
        int translateX = 0;
        int translateY = 0;
        if (screen.message != null && GameTask.cutscene < 0) {
            graphics.setFont(textFont);
            String message = screen.message;
            translateX = graphics.getTranslateX();
            translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            // Once the text's right end reaches x 0 the strip is no longer drawn, until tickerX is
            // set again.
            if (tickerX + tickerWidth > 0) {
                graphics.setClip(0, 128 - textFontHeight - 2, 128, textFontHeight + 2);
                graphics.setColor(0);
                graphics.fillRect(0, 128 - textFontHeight - 2, 128, textFontHeight + 2);
                graphics.setColor(16777215);
                graphics.setFont(textFont);
                graphics.drawString(message, 1 + tickerX, 128 - textFontHeight + 0 - 1, Graphics.TOP | Graphics.LEFT);
                if (System.currentTimeMillis() - tickerStart > 800L) {
                    tickerX = (int) (tickerX - 3L);
                }
            }
        }
        // translateX and translateY start at 0, so this is a no-op when nothing was drawn.
        graphics.translate(translateX, translateY);
    }

    /**
     * Draws screen.message in a two-line box with one of two portraits, split where firstLineBreak
     * finds the first line's end.
     */
    private void paintDialog(Graphics graphics) {
        if (screen.message != " ") {
            String message = screen.message;
            String rest = null;
            int breakAt;
            // The first line may use the screen width less the head2 portrait and 10 px; rest
            // starts at the break offset.
            if ((breakAt = firstLineBreak(message, 128 - GameAssets.head2Sprite.width - 10, textFont)) != -1) {
                rest = message.substring(breakAt);
                message = message.substring(0, breakAt);
            }
            // The already-owned and can't-carry texts use the box at x 17 with head1; every other
            // message uses the box at x 1 with head2.
            boolean withSpeaker = !screen.message.equals(LanguageResources.alreadyOwnedText) && !screen.message.equals(LanguageResources.cantCarryText);
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            graphics.translate(0, 0);
            if (withSpeaker) {
                graphics.setClip(1, 86, 110, 38);
                graphics.setColor(0);
                graphics.fillRect(1, 86, 110, 38);
                graphics.setColor(10658411);
                graphics.fillRect(2, 87, 108, 36);
                graphics.setColor(3026478);
                graphics.fillRect(3, 88, 106, 34);
                graphics.setColor(16777124);
                graphics.setFont(textFont);
                graphics.drawString(message, 9, 92 - textOffset, Graphics.TOP | Graphics.LEFT);
                if (rest != null) {
                    graphics.drawString(rest, 9, 107 - textOffset, Graphics.TOP | Graphics.LEFT);
                }
                GameAssets.head2Sprite.draw(graphics);
            } else {
                graphics.setClip(17, 86, 110, 38);
                graphics.setColor(0);
                graphics.fillRect(17, 86, 110, 38);
                graphics.setColor(10658411);
                graphics.fillRect(18, 87, 108, 36);
                graphics.setColor(3026478);
                graphics.fillRect(19, 88, 106, 34);
                graphics.setColor(16777124);
                graphics.setFont(textFont);
                graphics.drawString(message, 36, 92, Graphics.TOP | Graphics.LEFT);
                if (rest != null) {
                    graphics.drawString(rest, 36, 107, Graphics.TOP | Graphics.LEFT);
                }
                GameAssets.head1Sprite.draw(graphics);
            }
            graphics.translate(0, 0);
            // Restores the caller's translation.
            graphics.translate(translateX, translateY);
        }
    }

    /**
     * Draws the home shop backdrop and icons, then in absolute coordinates fills the band above
     * the play area and a lower band, draws two tiles from the backdrop image just outside the
     * side edges, and closes with a black line on the bottom row.
     */
    private static void paintScene(Graphics graphics) {
        GameAssets.homeShopBackground.draw(graphics);
        int length = GameAssets.homeShopIcons.length;
        for (int index = 0; index < length; index++) {
            GameAssets.homeShopIcons[index].draw(graphics);
        }
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // top is the height of the band above the play area, 128 - clipHeight.
        int top = 128 - Painter.clipHeight;
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(13119046);
        graphics.fillRect(0, 0, 0, 128);
        // The band above the play area is split at x 64 into two colours; the right part is 65 px
        // wide so it reaches past x 128.
        graphics.fillRect(0, 0, 64, top);
        graphics.setColor(5123849);
        graphics.fillRect(64, 0, 65, top);
        graphics.setColor(13550001);
        // A 15 px band starting 99 px below the top of the play area.
        graphics.fillRect(0, top + 99 - 0, 128, 15);
        Image image = GameAssets.homeShopBackground.getImage();
        for (int offset = 0; offset >= 0; offset -= 15) {
            graphics.setClip(-15, 112, 15, 15);
            graphics.drawImage(image, -105, 112, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(128, 112, 15, 15);
            graphics.drawImage(image, 38, 112, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawLine(0, 127, 128, 127);
        graphics.translate(translateX, translateY);
    }

    /**
     * GameTask.currentTool picks which gauge is drawn and its full value: 24, 12, 3 or 3.
     */
    private void paintGauge(Graphics graphics) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // Cancels the caller's translation so the gauge sprites use screen coordinates.
        graphics.translate(-translateX + 0, -translateY + 0);
        int wipes = GameTask.wipes;
        int treats = GameTask.treats;
        int umbrellaCharges = GameTask.umbrellaCharges;
        int film = GameTask.film;
        int tool = GameTask.currentTool;
        // The tool name shows for 132 ticks after toolChangeTick; -999 means nothing is pending.
        if (GameTask.toolChangeTick != -999 && screen.tick - GameTask.toolChangeTick < 132) {
            Frame label;
            (label = GameAssets.backdropSprite).draw(graphics);
            graphics.setColor(16750848);
            graphics.drawString(LanguageResources.toolNames[tool], label.x + label.width / 2,
                    label.y + label.height / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Tool 0 uses the first gauge with film, 1 the fourth with umbrella charges, 2 the second
        // with treats and 3 the third with wipes.
        switch (tool) {
            case 0:
                paintFirstGauge(graphics, film, 24);
                break;
            case 1:
                paintFourthGauge(graphics, umbrellaCharges, 12);
                break;
            case 2:
                paintSecondGauge(graphics, treats, 3);
                break;
            case 3:
                paintThirdGauge(graphics, wipes, 3);
                break;
            default:
                break;
        }
        // Translates back relative to the current origin so the caller's translation is restored
        // exactly.
        graphics.translate(-graphics.getTranslateX() + translateX, -graphics.getTranslateY() + translateY);
    }

    /**
     * Sprites 0 to 2 are the gauge frame and [3] gives the track colour, size and position. The
     * fill width scales value by the track width, e.g. film 12 of 24 on a 40 px track gives 20 px.
     * The sign is drawn last, after the clip is narrowed to the fill.
     */
    private static void paintFirstGauge(Graphics graphics, int value, int max) {
        int width = value * GameAssets.firstGaugeSprites[3].width / max;
        GameAssets.firstGaugeSprites[0].draw(graphics);
        GameAssets.firstGaugeSprites[1].draw(graphics);
        GameAssets.firstGaugeSprites[2].draw(graphics);
        graphics.setColor(GameAssets.firstGaugeSprites[3].color);
        int height = GameAssets.firstGaugeSprites[3].height;
        int x = GameAssets.firstGaugeSprites[3].x;
        int y = GameAssets.firstGaugeSprites[3].y;
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        GameAssets.signSprite1.draw(graphics);
    }

    /**
     * Same steps as paintFirstGauge using the second gauge's sprites and signSprite2.
     */
    private static void paintSecondGauge(Graphics graphics, int value, int max) {
        int width = value * GameAssets.secondGaugeSprites[3].width / max;
        GameAssets.secondGaugeSprites[0].draw(graphics);
        GameAssets.secondGaugeSprites[1].draw(graphics);
        GameAssets.secondGaugeSprites[2].draw(graphics);
        graphics.setColor(GameAssets.secondGaugeSprites[3].color);
        int height = GameAssets.secondGaugeSprites[3].height;
        int x = GameAssets.secondGaugeSprites[3].x;
        int y = GameAssets.secondGaugeSprites[3].y;
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        GameAssets.signSprite2.draw(graphics);
    }

    /**
     * Same steps as paintFirstGauge using the third gauge's sprites and signSprite3.
     */
    private static void paintThirdGauge(Graphics graphics, int value, int max) {
        int width = value * GameAssets.thirdGaugeSprites[3].width / max;
        GameAssets.thirdGaugeSprites[0].draw(graphics);
        GameAssets.thirdGaugeSprites[1].draw(graphics);
        GameAssets.thirdGaugeSprites[2].draw(graphics);
        graphics.setColor(GameAssets.thirdGaugeSprites[3].color);
        int height = GameAssets.thirdGaugeSprites[3].height;
        int x = GameAssets.thirdGaugeSprites[3].x;
        int y = GameAssets.thirdGaugeSprites[3].y;
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        GameAssets.signSprite3.draw(graphics);
    }

    /**
     * Same steps as paintFirstGauge using the fourth gauge's sprites and signSprite4.
     */
    private static void paintFourthGauge(Graphics graphics, int value, int max) {
        int width = value * GameAssets.fourthGaugeSprites[3].width / max;
        GameAssets.fourthGaugeSprites[0].draw(graphics);
        GameAssets.fourthGaugeSprites[1].draw(graphics);
        GameAssets.fourthGaugeSprites[2].draw(graphics);
        graphics.setColor(GameAssets.fourthGaugeSprites[3].color);
        int height = GameAssets.fourthGaugeSprites[3].height;
        int x = GameAssets.fourthGaugeSprites[3].x;
        int y = GameAssets.fourthGaugeSprites[3].y;
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        GameAssets.signSprite4.draw(graphics);
    }

    /**
     * Only for tool 0 with a hover target: draws the aim marks at the hovered slot unless aimLane
     * is 1, then the HUD label above the player.
     */
    private void paintAim(Graphics graphics) {
        if (GameTask.currentTool == 0) {
            boolean pressed = GameTask.aimLane == 1;
            if (GameTask.hoverIndex >= 0) {
                int[] slots;
                // The slot table holds x,y pairs, so lastIndex must be even.
                int slotX = (slots = GameAssets.getSlotTable(GameTask.aimLane))[GameTask.lastIndex];
                int slotY = slots[GameTask.lastIndex + 1];
                boolean leftSide = GameTask.aimLane == 0;
                if (!pressed) {
                    Frame[] aim = new Frame[8];
                    // aimLane 0 uses aim sprites 0 to 3 from the normal image; other lanes use
                    // 4 to 7 from the alternate image.
                    if (leftSide) {
                        // The left lane draws marks left-aligned 1 px right and 2 px below the
                        // slot point; the other lanes draw mirrored marks right-aligned 3 px right
                        // of it.
                        for (int index = 0; index <= 3; index++) {
                            aim[index] = GameAssets.starFlipSprites[index];
                            Painter.drawRegion(graphics, aim[index].getImage(), aim[index].srcX, aim[index].srcY, aim[index].width, aim[index].height, aim[index].x + slotX + 1,
                                    aim[index].y + slotY + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        for (int index = 4; index <= 7; index++) {
                            aim[index] = GameAssets.starFlipSprites[index];
                            Painter.drawRegion(graphics, aim[index].getAltImage(), aim[index].srcX, aim[index].srcY, aim[index].width, aim[index].height, aim[index].x + slotX + 3,
                                    aim[index].y + slotY + 2, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
                // hudLabel is drawn only when it holds text, one player-sprite height above the
                // player.
                if (screen.hudLabel.textLength > 0) {
                    screen.hudLabel.setPosition(GameTask.playerX, GameTask.playerY - GameAssets.antoineSprite.height);
                    screen.hudLabel.draw(graphics);
                }
            }
        }
    }

    /**
     * Shows score and goalScore, each divided by 10, as two digits: goalScore in cells 0 and 1 and
     * score in cells 3 and 4, with indicatorA between them.
     */
    private void paintCounters(Graphics graphics) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY + 0);
        int rightValue = screen.score / 10;
        int leftValue = screen.goalScore / 10;
        GameAssets.indicatorSprites[6].draw(graphics);
        Frame leftCap = GameAssets.indicatorSprites[7];
        Frame rightCap = GameAssets.indicatorSprites[8];
        Frame digits = GameAssets.indicatorSprites[11];
        Frame blank = GameAssets.indicatorSprites[12];
        leftCap.draw(graphics);
        rightCap.draw(graphics);
        // Blanks cells 0 and 1 so a missing tens digit on the left shows as blank.
        for (int slot = 0; slot < 2; slot++) {
            Painter.drawAlignedImage(graphics, blank.getImage(), blank.srcX, blank.srcY, blank.width, blank.height, digits.x + slot * (digits.width + 1), digits.y, Graphics.TOP | Graphics.LEFT, false);
        }
        GameAssets.indicatorA.draw(graphics);
        // Example: score 370 gives 37, tens 3 and ones 7; score 70 gives a blank tens cell and a
        // 7.
        int tens = rightValue / 10;
        int ones = rightValue % 10;
        if (tens != 0) {
            Painter.drawAlignedImage(graphics, digits.getImage(), digits.srcX + digits.width * tens, digits.srcY, digits.width, digits.height, digits.x + 3 * (digits.width + 1) - 1, digits.y, Graphics.TOP | Graphics.LEFT,
                    false);
        } else {
            Painter.drawAlignedImage(graphics, blank.getImage(), blank.srcX, blank.srcY, blank.width, blank.height, digits.x + 3 * (digits.width + 1) - 1, digits.y, Graphics.TOP | Graphics.LEFT, false);
        }
        Painter.drawAlignedImage(graphics, digits.getImage(), digits.srcX + digits.width * ones, digits.srcY, digits.width, digits.height, digits.x + 4 * (digits.width + 1) - 1, digits.y, Graphics.TOP | Graphics.LEFT, false);
        int leftTens = leftValue / 10;
        int leftOnes = leftValue % 10;
        if (leftTens != 0) {
            Painter.drawAlignedImage(graphics, digits.getImage(), digits.srcX + digits.width * leftTens, digits.srcY, digits.width, digits.height, digits.x, digits.y, Graphics.TOP | Graphics.LEFT, false);
        }
        Painter.drawAlignedImage(graphics, digits.getImage(), digits.srcX + digits.width * leftOnes, digits.srcY, digits.width, digits.height, digits.x + (digits.width + 1), digits.y, Graphics.TOP | Graphics.LEFT, false);
        // indicatorSprites[6] is drawn again on top of the digits.
        GameAssets.indicatorSprites[6].draw(graphics);
        graphics.translate(translateX, translateY - 0);
    }

    /**
     * Shows the lowest five digits of the cash with leading zeros hidden. The last digit is
     * always drawn, so 0 shows "0" and 307 shows "307" in the right three cells.
     */
    private void paintMoney(Graphics graphics) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX + 0, -translateY + 0);
        GameAssets.indicatorSprites[3].draw(graphics);
        Frame leftCap = GameAssets.indicatorSprites[4];
        Frame rightCap = GameAssets.indicatorSprites[5];
        Frame digits = GameAssets.indicatorSprites[10];
        Frame blank = GameAssets.indicatorSprites[12];
        leftCap.draw(graphics);
        rightCap.draw(graphics);
        for (int slot = 0; slot < 5; slot++) {
            Painter.drawAlignedImage(graphics, blank.getImage(), blank.srcX, blank.srcY, blank.width, blank.height, digits.x + slot * (digits.width + 1), digits.y, Graphics.TOP | Graphics.LEFT, false);
        }
        int money = screen.money;
        boolean leading = true;
        boolean started = false;
        int digitWidth = digits.width;
        int digitHeight = digits.height;
        int srcX = digits.srcX;
        int srcY = digits.srcY;
        int x = digits.x;
        int y = digits.y;
        int[] places = new int[5];
        int divisor = 1;
        for (int place = 0; place < 5; place++) {
            // Splits money into its five lowest decimal digits, lowest first. Example: 307 gives
            // 7, 0, 3, 0, 0.
            places[place] = money / divisor % 10;
            divisor *= 10;
        }
        for (int place = 0; place < 5; place++) {
            int value;
            // Cell 0 is blank, cell n + 1 shows digit n once a non-zero digit was seen
            int cell = (value = places[5 - (place + 1)]) > 0 ? value + 1 : started ? 1 : 0;
            started = started || value > 0;
            // After this step cell equals the digit itself: a positive digit was stored as value +
            // 1 and a zero as 0 either way. For 307 the cells run 0, 0, 3, 0, 7 from the left.
            if (cell > 0) {
                cell--;
            }
            if (cell != 0) {
                leading = false;
            }
            // Leading zeros are simply not drawn, leaving the blank from the loop above, and the
            // last place is drawn even when it is zero.
            if (!leading || place == 4) {
                Painter.drawAlignedImage(graphics, digits.getImage(), srcX + cell * digitWidth, srcY, digitWidth, digitHeight, x, y, Graphics.TOP | Graphics.LEFT, false);
            }
            x += digitWidth + 1;
        }
        // indicatorSprites[3] is drawn again over the digits.
        GameAssets.indicatorSprites[3].draw(graphics);
        graphics.translate(-graphics.getTranslateX() + translateX, -graphics.getTranslateY() + translateY);
    }

    /**
     * Shows the time left as mm ss from a cached panel image that is redrawn only when the
     * remaining value changes.
     */
    private void paintTimer(Graphics graphics) {
        GameTask buffer = buffers[1];
        Frame panel = GameAssets.indicatorSprites[1];
        Frame label = GameAssets.indicatorSprites[2];
        Frame digits = GameAssets.indicatorSprites[9];
        if (buffer == null) {
            buffer = new GameTask(panel.width, panel.height);
            buffers[1] = buffer;
        }
        int elapsed = screen.getLevelTick();
        // Remaining count: levelLength minus the level tick.
        int remaining = screen.levelLength - elapsed;
        // A cache hit copies the panel image to the panel's screen position in absolute
        // coordinates.
        if (buffer.cacheKey == remaining) {
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            Painter.drawRegion(graphics, buffer.buffer, 0, 0, buffer.width, buffer.height, panel.x, panel.y + 0, Graphics.TOP | Graphics.LEFT);
            graphics.translate(translateX, translateY);
            return;
        }
        buffer.cacheKey = remaining;
        // The buffer's graphics is shifted by minus the panel position so sprites placed in screen
        // coordinates land at the buffer's 0,0; the shift is undone after drawing.
        buffer.graphics.translate(-panel.x, -panel.y);
        buffer.graphics.setColor(panel.color);
        Painter.drawPrimitive(buffer.graphics, panel.x, panel.y, panel.width, panel.height, 0, true);
        label.draw(buffer.graphics);
        GameAssets.indicatorSprites[13].draw(buffer.graphics);
        int[] places;
        (places = new int[4])[0] = remaining / 60 / 10;
        places[1] = remaining / 60 % 10;
        places[2] = remaining % 60 / 10;
        places[3] = remaining % 60 % 10;
        int x = digits.x;
        for (int place = 0; place < 4; place++) {
            Painter.drawRegion(buffer.graphics, digits.getImage(), digits.srcX + digits.width * places[place], digits.srcY, digits.width, digits.height, x, digits.y, Graphics.TOP | Graphics.LEFT);
            x += digits.width + 1;
            if (place == 1) {
                x += 3;
            }
        }
        GameAssets.indicatorSprites[0].draw(buffer.graphics);
        buffer.graphics.translate(panel.x, panel.y);
        // The buffer is up to date now, so this draws it
        paintTimer(graphics);
    }

    /**
     * Draws the health bar inside indicatorB: a filled part up to the current health, a second
     * part up to the midpoint with regionBottom, and a dark part for the rest of the bar.
     */
    private static void paintHealthBar(Graphics graphics) {
        Frame bar = GameTask.bodyBox;
        GameTask.hurtBox.draw(graphics);
        GameTask.bodyBox.draw(graphics);
        // Both translations are undone in reverse order at the end, so the caller's origin is
        // unchanged.
        graphics.translate(GameAssets.indicatorB.x, GameAssets.indicatorB.y);
        Painter.drawAlignedImage(graphics, GameAssets.indicatorB.getImage(), GameAssets.indicatorB.srcX, GameAssets.indicatorB.srcY, GameAssets.indicatorB.width, GameAssets.indicatorB.height, 0, 0, Graphics.TOP | Graphics.LEFT, false);
        int current;
        int shown;
        // >> binds looser than +, so shown is (current + regionBottom) / 2 rounded down. The
        // swap keeps current <= shown so the three strips never overlap. Example: a 50 px bar at
        // health 40 gives current 20, and regionBottom 30 then gives shown 25.
        if ((shown = (current = GameTask.health * bar.width / 100) + GameTask.regionBottom >> 1) < current) {
            int swap = shown;
            shown = current;
            current = swap;
        }
        // Negative health collapses both marks to 0 so the whole bar shows dark.
        if (current < 0) {
            current = 0;
            shown = 0;
        }
        graphics.translate(11, 2);
        graphics.setColor(2039583);
        // Dark part from shown to the bar's end, then the part between current and shown, then the
        // part from 0 to current.
        Painter.drawPrimitive(graphics, shown, 0, bar.width - shown, bar.height, 0, false);
        graphics.setColor(16750899);
        Painter.drawPrimitive(graphics, current, 0, shown - current, bar.height, 0, false);
        graphics.setColor(16750899);
        Painter.drawPrimitive(graphics, 0, 0, current, bar.height, 0, false);
        graphics.translate(-11, -2);
        graphics.translate(-GameAssets.indicatorB.x, -GameAssets.indicatorB.y);
    }

    /**
     * For each shot in flight during the second half of its duration, draws a growing shadow
     * ellipse at its landing point, from 0 up to 20 px wide.
     */
    private void paintShadows(Graphics graphics) {
        Actor[] projectiles = screen.shots;
        int tick = screen.tick;
        int groundOffset = GameAssets.dotSprite.height;
        for (int index = 0; index < projectiles.length; index++) {
            Actor projectile;
            int age;
            if (!(projectile = projectiles[index]).idle && !projectile.stuck && (age = tick - projectile.startTick) >= projectile.duration >> 1 && age <= projectile.duration) {
                // Example: duration 20 and age 15 give (15 - 10) * 2 * 20 / 20 = 10 px wide and 5
                // px high.
                int size = (age - (projectile.duration >> 1) << 1) * 20 / projectile.duration;
                int half = size >> 1;
                graphics.setColor(3355443);
                Painter.drawPrimitive(graphics, projectile.endX - half, groundOffset + projectile.endY - (half >> 1), size, half, 3, true);
            }
        }
    }

    /**
     * Layer 0 takes kinds 0 to 2, layer 1 kinds 3 to 5, and layer 2 kinds 6 and up. A projectile
     * waits at its start until its delay, then moves in x linearly over the remaining duration;
     * y comes from screen.shotPosition.
     */
    private void paintProjectileLayer(Graphics graphics, int layer) {
        Actor[] projectiles = screen.shots;
        int tick = screen.tick;
        for (int index = 0; index < projectiles.length; index++) {
            Actor projectile;
            int age;
            if (!(projectile = projectiles[index]).idle && !projectile.stuck && (age = tick - projectile.startTick) <= projectile.duration) {
                int kind = projectile.targetSlot;
                // Each layer takes its own range of targetSlot values, while the sprite comes from
                // projectile.kind.
                if ((layer != 0 || kind < 3) && (layer != 1 || kind > 2 && kind < 6) && (layer != 2 || kind > 5)) {
                    int travel = projectile.duration - projectile.delay;
                    Frame sprite = GameAssets.projectileSprites[projectile.kind];
                    if (age < projectile.delay) {
                        int x = projectile.startX;
                        int y = projectile.startY;
                        Painter.drawRegion(graphics, sprite.getImage(), sprite.srcX, sprite.srcY, sprite.width, sprite.height, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        int moved = age - projectile.delay;
                        // Example: startX 10, deltaX 40, delay 4 and duration 24 give travel 20;
                        // at age 14 moved is 10 and x is 30. travel must not be 0 once age reaches
                        // delay.
                        int x = projectile.startX + projectile.deltaX * moved / travel;
                        int y = screen.shotPosition(projectile);
                        Painter.drawRegion(graphics, sprite.getImage(), sprite.srcX, sprite.srcY, sprite.width, sprite.height, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    /**
     * Draws one marker per tile from the last index down, skipping tiles with any negative lane,
     * item or column. Lane 1 markers slide across the screen; the other lanes sit at slot table
     * points.
     */
    private void paintMarkers(Graphics graphics) {
        int count;
        if ((count = screen.tileCount) == 0) {
            return;
        }
        int[] slots = null;
        int lastKind = -1;
        boolean leftTable = false;
        for (int index = count - 1; index >= 0; index--) {
            int kind = screen.getTileLane(index);
            int itemIndex = screen.getTileItem(index);
            int slot = screen.getTileColumn(index);
            if (itemIndex >= 0 && slot >= 0 && kind >= 0) {
                if (kind == 1) {
                    paintSlidingMarker(graphics, itemIndex, slot);
                } else {
                    // The slot table is fetched again only when the lane differs from the previous
                    // tile's.
                    if (kind != lastKind) {
                        slots = GameAssets.getSlotTable(kind);
                        lastKind = kind;
                        leftTable = kind == 0;
                    }
                    int spriteIndex = itemIndex % 12;
                    Frame sprite = GameAssets.twinkleSprites[spriteIndex];
                    int offset = slot << 1;
                    int x = slots[offset];
                    // Markers for items that are not selected sit 2 px lower.
                    int y = slots[offset + 1] + 3 + (GameAssets.menuItems[spriteIndex].isSelected ? 0 : 2);
                    boolean onLeft = kind == 0;
                    boolean onRight = kind == 2;
                    // Lane 2 draws the mirrored image to the left of the slot point; lane 0 draws
                    // the normal image 1 px right of it.
                    if (onRight) {
                        Painter.drawRegion(graphics, sprite.getAltImage(), sprite.srcX, sprite.srcY, sprite.width, sprite.height, x - (leftTable ? 8 : sprite.width),
                                y - (leftTable ? 11 : 1), Graphics.TOP | Graphics.LEFT);
                    }
                    if (onLeft) {
                        Painter.drawRegion(graphics, sprite.getImage(), sprite.srcX, sprite.srcY, sprite.width, sprite.height, x + 1, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Draws a lane 1 marker sliding left from the right edge at 2 px per tick since the item's
     * spawnTick, clipped to the band from x 34 to 94, using sprite 9 on level 6 and sprite 10
     * otherwise.
     */
    private void paintSlidingMarker(Graphics graphics, int itemIndex, int slot) {
        Frame sprite;
        if (screen.levelNumber == 6) {
            sprite = GameAssets.twinkleSprites[9];
        } else {
            sprite = GameAssets.twinkleSprites[10];
        }
        MenuItem item = GameAssets.menuItems[itemIndex];
        int y = GameAssets.getSlotTable(1)[1];
        int spawn = item.spawnTick;
        int tick;
        // Example: 20 ticks after spawnTick the marker is at x 88.
        int x = 128 - 2 * ((tick = screen.tick) - spawn);
        Painter.drawImageClipped(graphics, 34, 0, 60, 999, sprite.getImage(), sprite.srcX, sprite.srcY, sprite.width, sprite.height, x, y, Graphics.TOP | Graphics.LEFT);
        if (GameTask.targetExposed) {
            int stage;
            // (tick - spawn) % 10 / 6 is 0 for the first six ticks of every ten and 1 for the
            // other four, so the red ellipse alternates between 6 and 10 px wide and the grid
            // point moves 3 steps along the path.
            int size = (stage = Math.min(2, (tick - spawn) % 10 / 6)) * 4 + 6;
            int path = item.pathIndex + stage * 3;
            int markX = screen.grid.getX(path);
            int markY = screen.grid.getY(path);
            graphics.setColor(16711680);
            Painter.drawPrimitive(graphics, markX - (size >> 1), markY - (size >> 2), size, size >> 1, 3, true);
        }
    }

    /**
     * Draw order: the carried item, the balls, the thrown ball, then bodies by depth. Projectile
     * layers are slipped in as velY passes each GameAssets.heightLimits entry, and layers not yet reached are
     * drawn after all bodies.
     */
    private void paintActors(Graphics graphics) {
        SlotMap grid = screen.grid;
        int tick = screen.tick;
        // A bonus item is drawn from a fixed 9 by 7 cell of the dog sprite sheet at the grid's
        // bonus point.
        if (grid.bonusSlot >= 0) {
            Frame sprite = GameAssets.dogSprite;
            Painter.drawRegion(graphics, sprite.getImage(), 105, 0, 9, 7, grid.bonusX - 2, grid.bonusY + 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (GameTask.decoyCount > 0) {
            int[] offsets = GameAssets.poseRegions;
            Frame player = GameAssets.antoineSprite;
            boolean throwing = GameTask.throwTick + 10 > tick;
            // Balls are drawn from 2 down to 0; the ball whose index is in GameTask.newestDecoy is
            // hidden while it is being thrown.
            for (int ball = 2; ball >= 0; ball--) {
                if (GameTask.decoySlots[ball] >= 0 && (!throwing || GameTask.newestDecoy != ball)) {
                    // Balls 0, 1 and 2 are nudged -4, 0 and +4 px from their decoyX.
                    Painter.drawRegion(graphics, player.getImage(), offsets[42], offsets[43], offsets[44], offsets[45], GameTask.decoyX[ball] + (ball - 1) * 4, GameTask.decoyY[ball],
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        if (GameTask.throwTick + 10 > tick) {
            Frame player = GameAssets.antoineSprite;
            int throwX = GameTask.throwStartX;
            int throwY = GameTask.throwStartY;
            int elapsed;
            // A throw lasts 10 ticks, and phase maps them onto 0..63 of swingTable (elapsed 5
            // gives 32). Meanwhile x moves linearly to that ball's decoyX entry.
            int phase = Math.min((elapsed = tick - GameTask.throwTick) * 64 / 10, 63);
            int[] offsets;
            int arc;
            // lift scales the pose arc height by the swing curve, and the ball is drawn at throwY
            // + arc - lift.
            int lift = (arc = (offsets = GameAssets.poseRegions)[29]) * GameAssets.swingTable[phase] / GameAssets.swingMax;
            // Horizontal travel from the throw start, offset by poseRegions[28], to the ball's
            // decoyX, in tenths of the 10-tick throw.
            int moved = (GameTask.decoyX[GameTask.newestDecoy] - (throwX + offsets[28])) * elapsed / 10;
            Painter.drawRegion(graphics, player.getImage(), offsets[36], offsets[37], offsets[38], offsets[39], throwX + moved, throwY + arc - lift, Graphics.BOTTOM | Graphics.LEFT);
        }
        // velX and velY must be current before sorting and drawing.
        updateBodies();
        // heroBody follows GameTask.playerX and playerY each frame so it is sorted where the player
        // stands.
        heroBody.velX = GameTask.playerX;
        heroBody.velY = GameTask.playerY;
        if (lastSortTick + 10 < tick) {
            sortByDepth(sortedBodies, 0, this.sortedCount - 1);
            lastSortTick = tick;
        }
        int count = this.sortedCount;
        int layer = 0;
        int[] depths = GameAssets.heightLimits;
        for (int index = 0; index < count; index++) {
            Body body = sortedBodies[index];
            // At most one projectile layer is slipped in before each body, so one body can pass
            // only one depth limit per step.
            if (layer < 3 && body.velY > depths[layer]) {
                paintProjectileLayer(graphics, layer);
                layer++;
            }
            // kind 2 is the hero, kind 0 an actor, and every other kind is drawn as a bird.
            if (body.kind == 2) {
                paintHero(graphics, grid);
            } else if (body.kind == 0) {
                paintActor(graphics, body);
            } else {
                paintBird(graphics, body);
            }
        }
        for (int rest = layer; rest < 3; rest++) {
            paintProjectileLayer(graphics, rest);
        }
    }

    /**
     * Picks a frame code from the actor's recent events: within 10 ticks of lastMoveTick frames 3
     * and 4 alternate each tick; within 80 ticks of boundTop frame 5 with star overlays; within 5
     * ticks of stealTick frame 6 jittering 1 px; otherwise walking frames. Negative codes select
     * mirrored cells or small fixed crops.
     */
    private void paintActor(Graphics graphics, Body actor) {
        Frame sprite = GameAssets.dogSprite;
        int firstExtra = -100;
        int secondExtra = -100;
        int shake = 0;
        int tick = screen.tick;
        int frame;
        if (actor.lastMoveTick + 10 > tick) {
            screen.dustEffect.setPosition(actor.velX, actor.velY - 50);
            screen.dustEffect.draw(graphics);
            frame = 3 + tick / 1 % 2;
        } else if (actor.boundTop + 80 > tick) {
            // tick / 5 % 3 steps every 5 ticks through no stars, one star (-4) and two stars (-4,
            // -5).
            int stars = tick / 5 % 3;
            frame = 5;
            switch (stars) {
                case 1:
                    firstExtra = -4;
                    break;
                case 2:
                    firstExtra = -4;
                    secondExtra = -5;
                    break;
                default:
                    break;
            }
            // During a stun the whole drawing is moved right by the sprite width plus 3 px per
            // step of dx.
            shake = 0 + (GameAssets.dogSprite.width + actor.dx * 3);
            // The dust cloud shows only for the first 20 of the 80 stun ticks.
            if (actor.boundTop + 20 > tick) {
                screen.dustEffect.setPosition(actor.velX + shake, actor.velY - 50);
                screen.dustEffect.draw(graphics);
            }
        } else if (actor.stealTick + 5 > tick) {
            screen.dustEffect.setPosition(actor.velX, actor.velY - 50);
            screen.dustEffect.draw(graphics);
            frame = 6;
            shake = tick / 1 % 2;
        } else {
            // Visible actors alternate cells 0 and 1, mirrored -1 and -2 when facing right; others
            // alternate 0 and 2, mirrored -1 and -3.
            int step = tick / 1 % 2;
            if (actor.isVisible) {
                if (actor.facingRight) {
                    frame = step == 0 ? -1 : -2;
                } else {
                    frame = step == 0 ? 0 : 1;
                }
            } else if (actor.facingRight) {
                frame = step == 0 ? -1 : -3;
            } else {
                frame = step == 0 ? 0 : 2;
            }
        }
        int rowOffset = 0;
        int cell = 0;
        boolean mirrored = false;
        int cropWidth = 0;
        int cropHeight = 0;
        // Layer 0 is the body, layers 1 and 2 are the optional stun stars
        for (int layer = 0; layer < 3; layer++) {
            switch (layer) {
                case 0:
                    cell = frame;
                    break;
                case 1:
                    cell = firstExtra;
                    break;
                case 2:
                    cell = secondExtra;
                    break;
                default:
                    break;
            }
            if (cell != -100) {
                int srcOffset;
                int shiftX;
                int shiftY;
                // Codes above 4 come from the second sheet row at column code - 5, so frame 5 is
                // column 0 and frame 6 column 1 of that row. rowOffset, mirrored and the crop size
                // carry over to later layers unless a case sets them again.
                if (cell > 4) {
                    rowOffset = sprite.height;
                    cell -= 5;
                    srcOffset = cell * sprite.width;
                    shiftX = -9;
                    shiftY = 0;
                } else if (cell == -1 || cell == -2) {
                    // -1 and -2 map to columns 0 and 1 of the first row in the mirrored image.
                    srcOffset = -(cell + 1) * sprite.width;
                    shiftX = -9;
                    shiftY = 0;
                    mirrored = true;
                } else if (cell == -3) {
                    rowOffset = sprite.height;
                    srcOffset = 0;
                    shiftX = -9;
                    shiftY = 0;
                    mirrored = true;
                } else if (cell == -4) {
                    srcOffset = 102;
                    rowOffset = 21;
                    cropWidth = 5;
                    cropHeight = 7;
                    shiftX = 6;
                    shiftY = -12;
                } else if (cell == -5) {
                    srcOffset = 107;
                    rowOffset = 21;
                    cropWidth = 7;
                    cropHeight = 7;
                    shiftX = 9;
                    shiftY = -16;
                } else if (cell == -6) {
                    srcOffset = 105;
                    rowOffset = 0;
                    cropWidth = 9;
                    cropHeight = 7;
                    shiftX = -2;
                    shiftY = 0;
                } else {
                    srcOffset = cell * sprite.width;
                    shiftX = -9;
                    shiftY = 0;
                }
                // Cells 0 to 2 sit 2 px further left, on top of any stun or jitter shift.
                int offsetX = shake;
                switch (cell) {
                    case 0:
                    case 1:
                    case 2:
                        offsetX -= 2;
                        break;
                    default:
                        break;
                }
                int offsetY = 0;
                // Cells -2 and 1 are raised 1 px, giving the walk a bob.
                switch (cell) {
                    case -2:
                    case 1:
                        offsetY--;
                        break;
                    default:
                        break;
                }
                int y = actor.velY + sprite.y + offsetY + shiftY - sprite.height;
                int x = actor.velX + sprite.x + offsetX + shiftX + sprite.width;
                // A body reaching below y 160 is drawn clipped to the 128 by 160 play area;
                // otherwise it is drawn unclipped.
                if (y + sprite.height > 160) {
                    Painter.drawImageClipped(graphics, 0, 0, 128, 160, mirrored ? sprite.getAltImage() : sprite.getImage(), sprite.srcX + srcOffset, sprite.srcY + rowOffset,
                            cell >= -6 && cell <= -4 ? cropWidth : sprite.width, cell >= -6 && cell <= -4 ? cropHeight : sprite.height, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    Painter.drawRegion(graphics, mirrored ? sprite.getAltImage() : sprite.getImage(), sprite.srcX + srcOffset, sprite.srcY + rowOffset, cell >= -6 && cell <= -4 ? cropWidth : sprite.width,
                            cell >= -6 && cell <= -4 ? cropHeight : sprite.height, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws a bird from starSprite, mirrored when it faces left, then the cost label just after a
     * theft.
     */
    private void paintBird(Graphics graphics, Body bird) {
        Frame sprite = GameAssets.starSprite;
        int srcOffset = 0;
        int bob = 0;
        int tick = screen.tick;
        if (bird.isVisible) {
            int flap;
            // Visible birds flap every 4 ticks. Example: tick 12 gives (12 >> 2) % 2 = 1, so the
            // second cell is drawn 1 px higher.
            srcOffset = (flap = (tick >> 2) % 2) * sprite.width;
            if (flap != 0) {
                bob = -1;
            }
        }
        int y = bird.velY + bob - sprite.height;
        int x = bird.velX - 9 + (bird.facingRight ? 0 : -2);
        Painter.drawImageClipped(graphics, 0, 0, 128, 160, bird.facingRight ? sprite.getImage() : sprite.getAltImage(), sprite.srcX + srcOffset, sprite.srcY, sprite.width, sprite.height, x, y, Graphics.TOP | Graphics.LEFT);
        // costLabel shows for 20 ticks after theftTick, and only while the bird's bottom is above
        // y 160.
        if (GameTask.theftTick + 20 > tick && y + sprite.height < 160) {
            screen.costLabel.setPosition(bird.velX, bird.velY - 36);
            screen.costLabel.draw(graphics);
        }
    }

    // Quicksort by vertical position so lower bodies are drawn in front
    private static final void sortByDepth(Body[] bodies, int low, int high) {
        int left = low;
        int right = high;
        if (high > low) {
            // Partition around the middle element; equal velY values may change order between
            // sorts.
            Body pivot = bodies[(low + high) / 2];
            while (left <= right) {
                // The scans stop at the range bounds, so they never leave low..high.
                for (; left < high && bodies[left].velY < pivot.velY; left++) {}
                for (; right > low && bodies[right].velY > pivot.velY; right--) {}
                if (left <= right) {
                    swap(bodies, left, right);
                    left++;
                    right--;
                }
            }
            if (low < right) {
                sortByDepth(bodies, low, right);
            }
            if (left < high) {
                sortByDepth(bodies, left, high);
            }
        }
    }

    private static final void swap(Body[] bodies, int first, int second) {
        Body body = bodies[first];
        bodies[first] = bodies[second];
        bodies[second] = body;
    }

    /**
     * poseRegions is read in groups of 6: source x, y, width and height, then an x and y shift.
     * Groups 0 and 1 are the swing overlays, groups 2, 4 and 8 the overlays for currentTool 1 to 3,
     * and groups 9 and 10 the hurt frames. paintActors reads 36..39 and 42..45 as source
     * rectangles.
     */
    private void paintHero(Graphics graphics, SlotMap grid) {
        int x = heroBody.velX;
        int y = heroBody.velY;
        Frame player = GameAssets.antoineSprite;
        int[] offsets = GameAssets.poseRegions;
        int tick = screen.tick;
        // In level 1, during the first 5 level ticks, a hint blinks above the player: shown for 4
        // ticks, hidden for 4.
        if (screen.levelNumber == 1 && screen.getLevelTick() <= 5 && (tick >> 2) % 2 == 0) {
            Frame hint = GameAssets.antoineSmallSprite;
            Painter.drawRegion(graphics, hint.getImage(), hint.srcX, hint.srcY, hint.width, hint.height, GameTask.playerX, GameTask.playerY - player.height - 5, Graphics.TOP | Graphics.HCENTER);
        }
        if (GameTask.hurtTick + 5 > tick) {
            // The hurt frame alternates between pose groups 9 and 10 every 4 ticks, i.e. offsets
            // 54 or 60.
            int base = (9 + (tick >> 2) % 2) * 6;
            Painter.drawRegion(graphics, player.getImage(), offsets[base], offsets[base + 1], offsets[base + 2], offsets[base + 3], x + offsets[base + 4],
                    y + offsets[base + 5], Graphics.BOTTOM | Graphics.LEFT);
        }
        // sliding holds while targetExposed is set and the player stands in regionTop's cell.
        boolean sliding = GameTask.targetExposed && GameTask.regionTop == GameTask.playerCell;
        if (GameTask.hurtTick + 5 <= tick && !sliding) {
            // For 5 ticks after GameTask.prevY a pose from the stride rows is drawn instead of the
            // tool pose.
            if (GameTask.prevY + 5 > tick) {
                Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 2, player.srcY + player.stride, player.width, player.stride, x + 0, y, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                // currentTool selects the pose set, the same value paintGauge uses to pick the
                // gauge.
                switch (GameTask.currentTool) {
                    case 0:
                        {
                            boolean facing = grid.facingRight[0];
                            // aimLane 1 uses column 3 of the first row, with no overlay.
                            if (GameTask.aimLane == 1) {
                                Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 3, player.srcY, player.width, player.height, x + 0, y, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }
                            // With nothing selected, column 0 of the second row is drawn.
                            if (GameTask.selectedIndex < 0) {
                                Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 0, player.srcY + player.height * 1, player.width, player.height, x + 0,
                                        y, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }
                            int lean = 0;
                            // selectedIndex 0 adds the swing overlay for the facing side and leans
                            // the whole pose 4 px toward it.
                            if (GameTask.selectedIndex == 0) {
                                int side;
                                if (facing) {
                                    lean = 4;
                                    side = 1;
                                } else {
                                    lean = -4;
                                    side = 0;
                                }
                                int base = side * 6;
                                Painter.drawRegion(graphics, player.getImage(), offsets[base], offsets[base + 1], offsets[base + 2], offsets[base + 3],
                                        x + offsets[base + 4] + lean, y + offsets[base + 5], Graphics.BOTTOM | Graphics.LEFT);
                            }
                            int column = 0 + GameTask.selectedIndex;
                            // The column follows selectedIndex, and the mirrored image is used
                            // when the grid faces right.
                            Painter.drawRegion(graphics, facing ? player.getAltImage() : player.getImage(), player.srcX + column * player.width, player.srcY, player.width, player.height,
                                    x + 0 + lean, y, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                    case 1:
                        {
                            // An open umbrella uses column 4 alone; closed, the base pose is drawn
                            // 4 px left with overlay group 2 on top.
                            if (GameTask.umbrellaOpen) {
                                Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 4, player.srcY + 0, player.width, player.height, x + 0, y, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }
                            Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 0, player.srcY + 0, player.width, player.height, x + 0 - 4, y, Graphics.BOTTOM | Graphics.HCENTER);
                            Painter.drawRegion(graphics, player.getImage(), offsets[12], offsets[13], offsets[14], offsets[15], x + offsets[16] - 4,
                                    y + offsets[17], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                    case 2:
                        {
                            Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 0, player.srcY + 0, player.width, player.height, x + 0 - 4, y, Graphics.BOTTOM | Graphics.HCENTER);
                            // Tool 2 draws the base pose 4 px left with overlay group 4, offsets
                            // 24 to 29.
                            Painter.drawRegion(graphics, player.getImage(), offsets[24], offsets[25], offsets[26], offsets[27], x + offsets[28] - 4,
                                    y + offsets[29], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                    case 3:
                        {
                            Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width * 0, player.srcY + 0, player.width, player.height, x + 0 - 4, y, Graphics.BOTTOM | Graphics.HCENTER);
                            // Tool 3 draws the base pose 4 px left with overlay group 8, offsets
                            // 48 to 53.
                            Painter.drawRegion(graphics, player.getImage(), offsets[48], offsets[49], offsets[50], offsets[51], x + offsets[52] - 4,
                                    y + offsets[53], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            // Hurt or sliding: a stride-row pose that shifts 1 px every 4 ticks.
            int wobble = (tick >> 2) % 2;
            Painter.drawRegion(graphics, player.getImage(), player.srcX + player.width, player.srcY + player.stride, player.width, player.stride, x + wobble, y, Graphics.BOTTOM | Graphics.HCENTER);
            if (sliding) {
                graphics.setColor(16776960);
                // While sliding, a 3 by 3 yellow spark is drawn at a random offset near the player
                // on each frame.
                Painter.drawPrimitive(graphics, GameAssets.nextRandom() % 20 - 10 + GameTask.playerX, GameAssets.nextRandom() % 30 - 20 + GameTask.playerY, 3, 3, 0, true);
            }
        }
        // The smelly mark is a fixed 9 by 7 cell of the dog sheet at the player's point.
        if (GameTask.smelly) {
            Painter.drawRegion(graphics, GameAssets.dogSprite.getImage(), 102, 0, 9, 7, GameTask.playerX - 2, GameTask.playerY + 0, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Creates the shop buffer only on first use; after that the height argument has no effect
     * until clearBuffers drops it.
     */
    private void ensureShopBuffer(int height) {
        if (buffers[0] == null) {
            buffers[0] = new GameTask(128, height);
            buffers[0].graphics.translate(0, 0);
            clearPending = true;
        }
    }

    /**
     * Draws every non-null level sprite, then the door tiles of each enabled side at its nine slot
     * points.
     */
    private void paintBackground(Graphics graphics) {
        Frame[] backgrounds = GameAssets.levelSprites;
        int length = backgrounds.length;
        for (int index = 0; index < length; index++) {
            if (backgrounds[index] != null) {
                backgrounds[index].draw(graphics);
            }
        }
        boolean leftSide = screen.laneEnabled[0];
        boolean rightSide = screen.laneEnabled[2];
        int[] leftSlots = GameAssets.getSlotTable(0);
        int[] rightSlots = GameAssets.getSlotTable(2);
        Frame tile = GameAssets.doorSprite1;
        Frame overlay = GameAssets.doorSprite2;
        // Slots go from 8 down to 0, so lower slots are drawn on top; the tile column is slot % 6,
        // so slot 7 uses column 1.
        for (int slot = 8; slot >= 0; slot--) {
            int offset = slot << 1;
            int leftX = leftSlots[offset];
            int leftY = leftSlots[offset + 1];
            if (leftSide) {
                Painter.drawRegion(graphics, tile.getImage(), tile.srcX + tile.width * (slot % 6), tile.srcY, tile.width, tile.height, leftX + 1, leftY + 3, Graphics.TOP | Graphics.LEFT);
                Painter.drawRegion(graphics, overlay.getImage(), overlay.srcX, overlay.srcY, overlay.width, overlay.height, leftX + 1, leftY + 2, Graphics.TOP | Graphics.LEFT);
            }
            int rightX = rightSlots[offset];
            int rightY = rightSlots[offset + 1];
            if (rightSide) {
                // The right side uses the mirrored images placed to the left of each slot point.
                Painter.drawRegion(graphics, tile.getAltImage(), tile.srcX + tile.width * (slot % 6), tile.srcY, tile.width, tile.height, rightX - tile.width, rightY + 3, Graphics.TOP | Graphics.LEFT);
                Painter.drawRegion(graphics, overlay.getAltImage(), overlay.srcX, overlay.srcY, overlay.width, overlay.height, rightX - overlay.width, rightY + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the header image, the list rows with the pointer at the selected row, a scrollbar when
     * rows do not all fit, and the command label for the menu mode.
     */
    private void paintMenuList(Graphics graphics) {
        Painter.resetGraphics(graphics);
        Image header = GameAssets.splashSpriteTop.getImage();
        graphics.setClip(0, 0, 128, 46);
        graphics.setColor(13511746);
        graphics.fillRect(0, 0, 128, 46);
        graphics.drawImage(header, 64, 0, Graphics.TOP | Graphics.HCENTER);
        int height = listBottom - listTop;
        // menuMode 8 extends the list area to the bottom of the screen.
        if (screen.menuMode == 8) {
            height = 128 - listTop;
        }
        graphics.setClip(0, listTop, 128, height);
        graphics.setColor(0);
        graphics.fillRect(0, listTop, 128, height);
        String[] items = screen.menuItems;
        int selected = screen.selectedRow;
        Image pointer;
        Math.max((pointer = GameAssets.cameraSprite.getImage()).getHeight(), menuFontHeight);
        // All rows start at one x so the widest item is centred.
        int left = (128 - Painter.maxStringWidth(screen.menuItems, menuFont)) / 2;
        int row = 0;
        graphics.setFont(menuFont);
        for (int item = visibleFirst; item <= visibleLast; item++) {
            int y;
            // Rows are itemHeight apart from listTop + 2 and drawn only when they lie fully inside
            // listTop..listBottom. Example: listTop 46 and itemHeight 16 put rows at 48, 64 and
            // 80.
            if ((y = listTop + 2 + row++ * itemHeight) > listTop && y + itemHeight < listBottom) {
                if (item == selected) {
                    // The clip is widened to the whole screen for the pointer and left that way
                    // for the text.
                    graphics.setClip(0, 0, 128, 128);
                    // The pointer is centred on the row and ends 3 px left of the text.
                    graphics.drawImage(pointer, left + 0 - 3, y + itemHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                    graphics.setColor(16768256);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(items[item], left + 0, y + 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        int shown = visibleLast - visibleFirst + 1;
        if (itemCount > shown) {
            int trackTop = listTop;
            int trackHeight = listBottom - listTop;
            graphics.setColor(0);
            Painter.drawPrimitive(graphics, 127, trackTop, 1, trackHeight, 0, false);
            graphics.setColor(16750848);
            // Example: track 68, 10 items and 4 visible give a thumb 68 / 7 = 9 px tall, moved
            // down by (visibleFirst - firstItem) * 68 / 7.
            int thumbHeight = trackHeight / (itemCount - visibleCount + 1);
            Painter.drawPrimitive(graphics, 126, trackTop + (visibleFirst - firstItem) * trackHeight / (itemCount - visibleCount + 1), 3, thumbHeight, 0, false);
            graphics.setColor(0);
        }
        // Menu mode 0 shows the select label; every other mode shows the back label.
        if (screen.menuMode == 0) {
            paintSelectLabel(graphics);
            return;
        }
        paintBackLabel(graphics);
    }

    /**
     * Picks the page by screen.menuMode: the list modes, the score table, or a text page; other
     * values draw nothing beyond the reset translation.
     */
    private void paintMenu(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        switch (screen.menuMode) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
                paintMenuList(graphics);
                return;
            case 1:
                paintScoreTable(graphics);
                return;
            case 3:
            case 6:
            case 7:
                paintTextPage(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a title bar, then the table rows numbered from 1, each showing column 1 and then
     * column 0 at a gap of a seven-digit width plus one digit.
     */
    private void paintScoreTable(Graphics graphics) {
        String[][] table = screen.scoreTable;
        graphics.setColor(6710886);
        graphics.setClip(0, 0, 128, textFontHeight + 4);
        graphics.fillRect(0, 0, 128, textFontHeight + 4);
        graphics.setColor(16777215);
        Painter.drawText(graphics, screen.title, 2, 2, Graphics.TOP | Graphics.LEFT, false, textFont);
        int y = 0 + (textFontHeight + 4);
        int bottom;
        int height = (bottom = listBottom) - y;
        graphics.setColor(0);
        graphics.setClip(0, y, 128, height);
        graphics.fillRect(0, y, 128, height);
        graphics.setColor(16777124);
        int scroll = screen.pageIndex;
        int offset;
        // Scrolling applies only when the rows after the first are taller than the area; otherwise
        // pageIndex is ignored.
        if (textFontHeight * (table.length - 1) > height) {
            offset = textFontHeight * -scroll;
        } else {
            offset = 0;
        }
        int top = y;
        int digitWidth = textFont.charWidth('5');
        int scoreWidth = textFont.stringWidth("0000000");
        for (int row = 0; row < table.length; row++) {
            // Rows that would fall outside the area between the title bar and listBottom are
            // skipped, but y still advances.
            if (y + offset >= top && y + offset + textFontHeight < bottom) {
                Painter.drawText(graphics, new StringBuffer().append(row + 1).append(".").toString(), 4, y + offset, Graphics.TOP | Graphics.LEFT, false, textFont);
                int column = 4 + 3 * digitWidth;
                Painter.drawText(graphics, table[row][1], column, y + offset, Graphics.TOP | Graphics.LEFT, false, textFont);
                Painter.drawText(graphics, table[row][0], column + (scoreWidth + digitWidth), y + offset, Graphics.TOP | Graphics.LEFT, false, textFont);
            }
            y += textFontHeight;
        }
        paintBackLabel(graphics);
    }

    /**
     * Called once per frame from outside; it is the only thing that lets a mode's duration run
     * out.
     */
    public final void advanceFrame() {
        frameCount++;
    }

    /**
     * mode must be 0 to 13 to index screenDurations. Entering mode 5 also resets
     * screen.startTick.
     */
    public final void setScreen(int newMode) {
        mode = newMode;
        frameCount = 0;
        // mode must be 0 to 13 to index screenDurations.
        duration = screenDurations[mode];
        if (newMode == 5) {
            screen.startTick = 0;
        }
    }

    /**
     * Draws the loading text on black, dropping 0, 1 or 2 trailing characters in turn; e.g. a text
     * ending in three dots shows three, then two, then one.
     */
    public final void paintLoading(Graphics graphics) {
        String text = LanguageResources.loadingText;
        dotCount = (dotCount + 1) % 3;
        // The width of the full text sets the x, so the start stays put while characters drop off
        // the end.
        int width = textFont.stringWidth(text);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(0);
        graphics.fillRect(0, 0, 228, 228);
        graphics.setColor(16750848);
        graphics.setFont(textFont);
        graphics.drawString(text.substring(0, text.length() - dotCount), (128 - width) / 2, 64, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nothing is drawn when the label text is null. Otherwise the bottom strip is cleared and the
     * text placed at its bottom-right corner.
     */
    private static void paintBackLabel(Graphics graphics) {
        if (LanguageResources.commandTexts[2] == null) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 128 - textFontHeight - 2, 128, textFontHeight + 2);
        graphics.fillRect(0, 128 - textFontHeight - 2, 128, textFontHeight + 2);
        graphics.setFont(textFont);
        graphics.setColor(16777215);
        graphics.drawString(LanguageResources.commandTexts[2], 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Same as paintBackLabel but with commandTexts[3].
     */
    private static void paintSelectLabel(Graphics graphics) {
        if (LanguageResources.commandTexts[3] == null) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 128 - textFontHeight - 2, 128, textFontHeight + 2);
        graphics.fillRect(0, 128 - textFontHeight - 2, 128, textFontHeight + 2);
        graphics.setFont(textFont);
        graphics.setColor(16777215);
        graphics.drawString(LanguageResources.commandTexts[3], 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws a title bar, the scrolled text lines from screen.textChars, the back label and a
     * scrollbar when pageTotal is above 0.
     */
    private void paintTextPage(Graphics graphics) {
        graphics.setColor(6710886);
        graphics.setClip(0, 0, 128, textFontHeight + 4);
        graphics.fillRect(0, 0, 128, textFontHeight + 4);
        graphics.setColor(16777215);
        graphics.setFont(textFont);
        Painter.drawText(graphics, screen.title, 2, 2, Graphics.TOP | Graphics.LEFT, false, textFont);
        int y = 0 + (textFontHeight + 4);
        int bottom = listBottom;
        graphics.setColor(0);
        graphics.setClip(0, y, 128, bottom - y);
        graphics.fillRect(0, y, 128, bottom - y);
        int scroll = screen.pageIndex;
        int lines = screen.pageCount;
        graphics.setColor(16777124);
        int[] breaks = screen.pageOffsets;
        int offset = textFontHeight * -scroll;
        char[] text = screen.textChars;
        int maxScroll = screen.pageTotal;
        int top = y;
        // breaks holds start offsets: line n runs from breaks[n - 1] to breaks[n], and a -1 entry
        // ends the text before lines.
        for (int line = 1; line < lines && breaks[line] != -1; line++) {
            int start = breaks[line - 1];
            if (y + offset >= top && y + textFontHeight + offset < bottom) {
                // A line starting with a space skips that one character.
                if (text[start] == ' ') {
                    start++;
                }
                Painter.drawChars(graphics, text, start, breaks[line] - start, 4, y + offset, Graphics.TOP | Graphics.LEFT, false, textFont);
            }
            y += textFontHeight;
        }
        paintBackLabel(graphics);
        if (maxScroll > 0) {
            int trackTop = top;
            int trackHeight = bottom - top;
            graphics.setColor(0);
            Painter.drawPrimitive(graphics, 127, trackTop, 1, trackHeight, 0, false);
            graphics.setColor(16750848);
            // Example: a 68 px track with pageTotal 3 gives a 17 px thumb, and scroll 2 places it
            // 34 px below the track top.
            int thumbHeight = trackHeight / (maxScroll + 1);
            Painter.drawPrimitive(graphics, 126, trackTop + scroll * trackHeight / (maxScroll + 1), 3, thumbHeight, 0, false);
            graphics.setColor(0);
        }
    }

    /**
     * Draws the text lines centred on x 64, starting at y 64 and scrolled by screen.pageIndex.
     */
    private void paintCenteredText(Graphics graphics) {
        int y = 0;
        int bottom = listBottom;
        int scroll = screen.pageIndex;
        int lines = screen.pageCount;
        graphics.setColor(16777124);
        int[] breaks = screen.pageOffsets;
        int offset = textFontHeight * -scroll;
        char[] text = screen.textChars;
        // Newlines are replaced with spaces in screen.textChars itself, so the change stays in
        // that shared array.
        for (int index = 0; index < text.length; index++) {
            if (text[index] == '\n') {
                text[index] = ' ';
            }
        }
        for (int line = 1; line < lines; line++) {
            if (breaks[line] == -1) {
                return;
            }
            int start = breaks[line - 1];
            // The visibility test uses y before the 64 px shift, so a row is kept while y + offset
            // stays within 0..listBottom.
            if (y + offset >= 0 && y + textFontHeight + offset < bottom) {
                Painter.drawChars(graphics, text, start, breaks[line] - start, 64, 64 + y, Graphics.TOP | Graphics.HCENTER, false, textFont);
            }
            y += textFontHeight;
        }
    }

    /**
     * Keeps the selection near the middle of the window and clamps the window to
     * firstItem..lastItem. Example: items 0 to 9, visibleCount 4 and selectedRow 9 first give 7 to
     * 10, which is pulled back to 6 to 9.
     */
    private void updateVisibleRange() {
        // The window starts half its size above the selection, then is clamped at both ends.
        visibleFirst = screen.selectedRow - visibleCount / 2;
        if (visibleFirst < firstItem) {
            visibleFirst = firstItem;
        }
        visibleLast = visibleFirst + visibleCount - 1;
        if (visibleLast > lastItem) {
            visibleLast = lastItem;
            visibleFirst = lastItem - visibleCount + 1;
            if (visibleFirst < firstItem) {
                visibleFirst = firstItem;
            }
        }
    }

    /**
     * Sets up the list geometry and picks the starting selection; firstItem and lastItem must
     * already describe the new list. With remember, the current index is pushed and restoreIndex
     * is set, so the next setPaging pops that index back instead of starting at firstItem.
     */
    public final void setPaging(boolean remember) {
        if (remember) {
            indexStack.addElement(new Integer(screen.selectedRow));
        }
        // The list runs from y 46, under the header, to 128 less the label strip. Example: a 12 px
        // text font gives listBottom 114 and a 68 px area, and itemHeight 16 then fits 4 rows.
        listTop = 46;
        listBottom = 128;
        listBottom -= textFontHeight + 2;
        int height = listBottom - listTop;
        itemHeight = Math.max(GameAssets.cameraSprite.getImage().getHeight(), menuFontHeight);
        // itemHeight must be positive here.
        visibleCount = height / itemHeight;
        // If remember is true while restoreIndex is still set, the index just pushed is the one
        // popped, so selectedRow stays where it was.
        if (restoreIndex) {
            Integer index = (Integer) indexStack.lastElement();
            indexStack.removeElementAt(indexStack.size() - 1);
            screen.selectedRow = index.intValue();
            restoreIndex = false;
        } else {
            screen.selectedRow = firstItem;
        }
        updateVisibleRange();
        if (remember) {
            restoreIndex = true;
        }
    }

    /**
     * Stops at firstItem; there is no wrap to the end.
     */
    public final void moveUp() {
        screen.selectedRow = Math.max(firstItem, screen.selectedRow - 1);
        updateVisibleRange();
    }

    /**
     * Stops at lastItem; there is no wrap to the start.
     */
    public final void moveDown() {
        screen.selectedRow = Math.min(lastItem, screen.selectedRow + 1);
        updateVisibleRange();
    }

    /**
     * Calls screen.wrapText on every paint with the first status text plus two newlines, then draws
     * it centred.
     */
    private void paintStatusPage(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        Image header = GameAssets.splashSpriteTop.getImage();
        graphics.setClip(0, 0, 128, 46);
        graphics.setColor(13511746);
        graphics.fillRect(0, 0, 128, 46);
        graphics.drawImage(header, 64, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 46, 128, 82);
        graphics.setColor(0);
        // The fill is limited by the clip to the area below the header.
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        String text = new StringBuffer().append(LanguageResources.quitConfirmTexts[0]).append("\n\n").toString();
        // screen.wrapText fills the page offsets and text chars that paintCenteredText reads.
        screen.wrapText(text);
        paintCenteredText(graphics);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setFont(textFont);
        // The two labels go in the bottom corners.
        graphics.drawString(LanguageResources.quitConfirmTexts[1], 2, 126, Graphics.BOTTOM | Graphics.LEFT);
        // Both labels sit 2 px in from the bottom corners.
        graphics.drawString(LanguageResources.quitConfirmTexts[2], 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Returns where the first line of text should break, or -1 if it fits
    private static int firstLineBreak(String text, int maxWidth, Font font) {
        int lineWidth = maxWidth;
        char[] chars = text.toCharArray();
        int stringLen = chars.length;

        // Estimate of line count times 4; it is 0 only when the whole text is narrower than
        // maxWidth, which returns -1. Example: 150 px of text and maxWidth 100 give 4.
        int approxLines = (font.charsWidth(chars, 0, stringLen) / lineWidth) << 2;
        if (approxLines == 0) {
            return -1;
        }

        int[] lineOffsets = new int[approxLines + 2];
        for (int index = 0; index < lineOffsets.length; index++) {
            lineOffsets[index] = -1;
        }
        lineOffsets[0] = 0;

        int endExclusive = 0;
        int rel = 0;
        // Advances one character at a time while the prefix stays narrower than the line and no
        // newline is met, stopping at most two characters before the end.
        while (endExclusive + rel < stringLen - 2
                && font.charsWidth(chars, 0, endExclusive) < lineWidth
                && chars[0 + endExclusive] != '\n') {
            endExclusive++;
        }

        // A newline ends the first line right at its position.
        if (chars[0 + endExclusive] != '\n') {
            if (endExclusive + rel == stringLen - 1) {
                endExclusive++;
            } else {
                // Backs up to the last space before the overflow point and breaks just after it.
                // Example: 6 px characters, maxWidth 60 and a space at index 7: the scan stops at
                // 10, the cursor backs from 9 to 7, and 8 is returned.
                int cursor = endExclusive - 1;
                while (cursor > 0 && chars[0 + cursor] != ' ') {
                    cursor--;
                }
                int adjusted = (cursor > 0) ? (cursor + 1) : cursor;
                // Without a usable space the break falls two characters before the overflow point.
                if (adjusted == 0) {
                    adjusted = endExclusive - 2;
                }
                endExclusive = adjusted;
            }
        }

        lineOffsets[1] = rel + endExclusive;
        return lineOffsets[1];
    }
}
