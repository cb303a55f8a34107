/*
 * Runs the game on a MIDlet canvas. A loop thread started by start() calls tick() and then
 * repaints about every 32 ms. tick() advances the raw tick counter while play runs and carries out
 * deferred sounds, and paint() turns each change of tick into gameplay steps at three rates: every
 * tick, every two ticks and every ten ticks. keyPressed() dispatches on mode to the main menus,
 * the play keys, the in-game shop overlays and the exit screens. Most play state is shared through
 * static fields of GameTask, targets reach aiming, shooting and photos through tileBuffer, and
 * progress is kept in record 0 of saveStore as a 20-byte array.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable, CommandListener {

	/**
	 * The thief that has just come on stage and is walking into the grid. updateLayout reads its
	 * step counter while pendingKind is 2, and it is cleared when the thief leaves or robs the
	 * cursor.
	 */
	public static Body thiefBody = null;
	public static HighScoreScreen saveStore;
	/**
	 * The two thrown distractors used when hasDistractor is set. In spawnWave, index 0 launches
	 * from the left column and index 1 from the right column.
	 */
	public final Body[] actors = new Body[2];
	/**
	 * Pool of nine shots reused for every volley. placeShot rearms an entry, and slotCount counts
	 * how many are still in flight.
	 */
	public final Actor[] shots = new Actor[9];
	public int menuIndex = 0;
	/**
	 * Sets the volley size. The idle volley in spawnWave fires shotLimit >> 1 shots (2 with the
	 * default 4), and a photo reply fires one aimed shot plus shotLimit - 1 followers.
	 */
	public int shotLimit = 4;
	public int slotCount = 0;
	/**
	 * lastHalfTick/halfTickNow and lastLevelTick/levelTickNow compare the previous and current
	 * tick / 2 and tick / 10. This lets paint run each kind of update once per change, however
	 * often it is called within one tick.
	 */
	public int lastHalfTick;
	public int halfTickNow;
	public int lastLevelTick;
	public int levelTickNow;
	/**
	 * Holds the scripted layout in force, with the values listed at updateLayout. At -1,
	 * updateTargets fills tileBuffer from the wave tables and spawnWave fires its own volleys.
	 */
	public int pendingKind = -1;
	public int thiefCount = 0;
	public int dogCount = 0;
	public int actorCount = 0;
	public int selectedRow = 0;
	public int menuMode = 0;
	public int score;
	/**
	 * 0 during play, 1 for the item shop handled by handleMenuKey, 2 for the home services handled
	 * by handleShopKey. It is set from the in-game menu selection, and while it is nonzero tick()
	 * only runs the cutscene timer and the scroll.
	 */
	public int overlayMode = 0;
	/**
	 * Menu item id of the character now visiting the middle lane, set by updateTargets and driven
	 * by positionTarget; -1 when there is none.
	 */
	public int hitTarget = -1;
	private int cheatStep = -1;
	public int levelNumber = -1;
	/**
	 * Layout entries of four ints each: item id, lane, column and extra. The 92 ints hold 23
	 * entries, tileCount says how many leading entries are valid, and the getTile accessors read
	 * entry * 4 + field.
	 */
	private final int[] tileBuffer = new int[92];
	/**
	 * Level length in raw ticks. setLevelLength stores length * 10, matching getLevelTick, which
	 * divides tick by 10.
	 */
	private int levelTicks;
	public int startTick;
	/**
	 * Raw game tick. tick() advances it while play runs, and shop services and the skip paths jump
	 * it forward. Most timers in this class and in GameTask are stored as tick values.
	 */
	public int tick;
	private int lastTick;
	public int goalScore;
	public int money = 0;
	/**
	 * Money and score earned by photos but not yet shown. paint moves them into money and score a
	 * step per new tick, and checkSuccess flushes whatever remains at level end.
	 */
	private int pendingMoney = 0;
	private int pendingScore = 0;
	/**
	 * Top-level screen state that keyPressed dispatches on. For example, 1 is the main menu, 4
	 * play, 10 the exit confirmation and 11 the ending splash. It starts at 9, the language
	 * choice, unless the constructor finds a language and sets 0.
	 */
	public int mode = 9;
	public int tileCount;
	public int levelLength;
	private int initPhase = 1;
	public final SlotMap grid;
	public final SplashSpriteScreen screenView;
	/**
	 * One tile table per lane (0 left, 1 middle, 2 right), built by buildGrid and sampled by
	 * updateTargets.
	 */
	private final TileTable[] waves;
	/**
	 * Records which soft-key pair is installed (0 blank, 1 play, 2 back, 7 menu). Each setCommands
	 * method returns early when its pair is already present, so the commands are not removed and
	 * added again on every call.
	 */
	private int commandSet;
	public boolean inMenu;
	private boolean painting;
	private boolean needsLayout;
	/**
	 * Which in-game menu entries can be selected. handleGameKey unlocks entries 1 and 2 each time
	 * the menu opens, and its UP and DOWN loops step over the locked ones.
	 */
	public final boolean[] unlocked;
	public final boolean[] laneEnabled;
	public boolean paused;
	private boolean timerRunning;
	private boolean musicPending;
	public boolean hasDistractor;
	public boolean musicOn;
	public boolean vibrationOn;
	public boolean hasSavedGame;
	public boolean messageWide;
	public boolean consumed;
	private static Canvas displayCanvas;
	/**
	 * Ring of recorded photos for the level-complete replay. takePhoto stores a 7-int record at
	 * replayCount % 64 in place of the initial one-element rows, and startStage clears every slot
	 * to null.
	 */
	private final int[][] replayBuffer;
	private int replayCount;
	public Body[] levelActors;
	public static MainMIDlet mainMidlet;
	public String[][] scoreTable;
	public String[] menuItems;
	public String message;
	public String title;
	public char[] textChars;
	public int pageCount;
	public int pageTotal;
	public int pageIndex;
	/**
	 * Character offsets of line ends produced by wrapText. Entry 0 is the start of the text, and
	 * unused entries stay -1.
	 */
	public int[] pageOffsets;
	public int messageColor;
	public int messageX;
	public int messageWidth;
	public long messageUntil;
	private int sweepStart;
	private int sweepEnd;
	private int barrageStart;
	private boolean replaying;
	public SoundPlayer soundPlayer;
	/**
	 * Nine groups of four cells. After a photo of a target, codeSlot is the photographed cell, and
	 * the next four cells the cursor moves to are recorded in that group. Kind 2 shots later aim
	 * at those cells in turn.
	 */
	public final int[] codeBuffer;
	public int codeSlot;
	public int codeCount;
	public final Label hudLabel;
	public final Label scoreLabel;
	public final Label speechLabel;
	public final Label subtitleLabel;
	public final Label dustEffect;
	public final Label costLabel;
	public final Label popupLabel;
	public Command leftCommand;
	public Command rightCommand;
	private Thread loopThread;
	public static GameScreen instance;
	public static boolean shuttingDown = false;
	public static boolean soundPending;
	public static int pendingTrack;
	public static int pendingLoops;
	private int lastSpawnTick;
	public static boolean reloadPending;
	public static int spentCost;
	public static GameTask session;

	public GameScreen(Canvas canvas, MainMIDlet midlet, SoundPlayer soundPlayer) {
		initPhase = 0;
		waves = new TileTable[3];
		commandSet = -1;
		inMenu = false;
		painting = false;
		needsLayout = false;
		unlocked = new boolean[4];
		laneEnabled = new boolean[3];
		paused = false;
		timerRunning = false;
		musicPending = false;
		hasDistractor = false;
		musicOn = true;
		vibrationOn = true;
		messageWide = true;
		consumed = false;
		replayBuffer = new int[64][1];
		replayCount = 0;
		scoreTable = null;
		menuItems = null;
		message = "";
		title = "";
		textChars = null;
		messageColor = 0;
		messageX = 0;
		replaying = false;
		codeBuffer = new int[36];
		codeSlot = -1;
		codeCount = 0;
		hudLabel = new Label(this);
		scoreLabel = new Label(this);
		speechLabel = new Label(this);
		subtitleLabel = new Label(this);
		dustEffect = new Label(this);
		costLabel = new Label(this);
		popupLabel = new Label(this);
		loopThread = null;
		soundPlayer.settings = this;
		instance = this;
		for (int idx = 0; idx < shots.length; idx++) {
			shots[idx] = new Actor();
		}
		speechLabel.nextLabel = subtitleLabel;
		actors[0] = new Body();
		actors[1] = new Body();
		mainMidlet = midlet;
		// saveStore must exist before hasSavedGame is read. A record of at least 10 bytes counts
		// as a saved game, because every reset writes a 1-byte record and buildSave writes 20
		// bytes.
		saveStore = new HighScoreScreen(mainMidlet, this);
		hasSavedGame = saveStore.getRecordData(0).length >= 10;
		selectedRow = 0;
		this.soundPlayer = soundPlayer;
		displayCanvas = canvas;
		GameTask.game = this;
		setCommandsNone();
		musicOn = saveStore.isMusicOn();
		vibrationOn = saveStore.isVibrationOn();
		int language;
		// With a choice of languages the stored choice is used; otherwise the available-language
		// mask is. A negative result means no language yet, so the language list is shown and mode
		// stays 9 until one is picked.
		if (LanguageResources.hasLanguageChoice()) {
			language = saveStore.getLanguage();
		} else {
			language = LanguageResources.getAvailableMask();
		}
		grid = new SlotMap(3, 3);
		GameAssets.setupScreen(this);
		GameAssets.initMenuItems();
		if (language >= 0) {
			LanguageResources.setLanguage(language);
			mode = 0;
			screenView = new SplashSpriteScreen(this);
			showMainMenu();
			// Row 0, continue, is preselected only when a save exists; otherwise row 1, new game.
			selectedRow = hasSavedGame ? 0 : 1;
			return;
		}
		showLanguageMenu();
		// screenView is final, so each branch assigns it exactly once. This branch turns paging
		// off for the language list.
		screenView = new SplashSpriteScreen(this);
		screenView.setPaging(false);
	}

	public static boolean hasLanguage() {
		if (LanguageResources.getLanguage() >= 0) {
			return true;
		}
		return false;
	}

	private static void removeCommand(Command command) {
		if (command != null) {
			displayCanvas.removeCommand(command);
		}
	}

	private static void addCommand(Command command) {
		displayCanvas.addCommand(command);
	}

	/**
	 * The exit-side command also gets priority 1.
	 */
	private static Command makeCommand(String label, boolean exit) {
		return new Command(label, exit ? Command.OK : Command.BACK, exit ? 1 : 0);
	}

	/**
	 * Acts only on the main menu (menuMode 0). With no save and no level in memory, the first item
	 * is blanked and the selectable range starts at 1, so five items show instead of six. A
	 * more-games entry adds one to both counts; for example, no save plus more games gives
	 * itemCount 6, lastItem 6 and firstItem 1.
	 */
	private void setupMainMenu() {
		if (menuMode == 0) {
			if (!hasSavedGame && levelNumber <= 0) {
				menuItems[0] = "";
				SplashSpriteScreen.itemCount = 5;
				SplashSpriteScreen.lastItem = 5;
				SplashSpriteScreen.firstItem = 1;
			} else {
				menuItems[0] = LanguageResources.menuTexts[0];
				SplashSpriteScreen.itemCount = 6;
				SplashSpriteScreen.lastItem = 5;
				SplashSpriteScreen.firstItem = 0;
			}
			if (mainMidlet.hasGetMoreGames()) {
				SplashSpriteScreen.itemCount++;
				SplashSpriteScreen.lastItem++;
			}
		}
	}

	// Queues a sound for the loop thread to play on its next tick.
	private static void requestSound(int track, int loops) {
		soundPending = true;
		pendingTrack = track;
		pendingLoops = loops;
	}

	/**
	 * Called by the loop thread before each repaint. Sounds and image reloads requested elsewhere
	 * are only flagged there and carried out here. The view's frame advances even while paused,
	 * but nothing after that runs while paused.
	 */
	public final void tick() {
		if (shuttingDown) {
			return;
		}
		if (soundPending) {
			soundPlayer.playLooped(pendingTrack, pendingLoops);
			soundPending = false;
		}
		if (reloadPending) {
			GameAssets.loadGameImages(this);
			reloadPending = false;
		}
		screenView.advanceFrame();
		if (paused) {
			return;
		}
		if (timerRunning && !inMenu) {
			tick++;
			if (GameTask.targetExposed) {
				// While a visiting target is exposed, its cell moves one row down for the last
				// four ticks of every ten. Example: 17 ticks after spawnTick, 17 % 10 / 6 = 1, so
				// regionTop is slot + 3. If that is the player's cell, health drops by 4 each
				// tick, with a hit sound and vibration every third tick.
				int frame = Math.min(2, (tick - GameAssets.menuItems[hitTarget].spawnTick) % 10 / 6);
				int spriteIndex;
				GameTask.regionTop = spriteIndex = GameAssets.menuItems[hitTarget].slot + frame * 3;
				if (spriteIndex == GameTask.playerCell) {
					if (tick % 3 == 0) {
						requestSound(2, 1);
						startVibration();
					}
					GameTask.health -= 4;
				}
			}
		}
		// Moves the message ticker one unit left per loop tick.
		messageX--;
		// During the replay, one recorded photo is shown every replayInterval frames.
		if (replaying) {
			if (screenView.frameCount % GameTask.replayInterval == 0) {
				advanceReplay();
			}
			return;
		}
		// While a shop overlay is open, only the cutscene timer and the scroll run; collisions and
		// elapsedTicks stay frozen.
		if (overlayMode != 0) {
			GameTask.cutsceneTimer++;
			// Slides scrollOffset 9 units per tick toward speedFactor until the two are within 10.
			if (Math.abs(GameTask.speedFactor - GameTask.scrollOffset) > 10) {
				GameTask.swipeFast = GameTask.speedFactor < GameTask.scrollOffset;
				GameTask.scrollOffset += GameTask.swipeFast ? -9 : 9;
				return;
			}
			return;
		}
		// Collisions are checked on even ticks only. checkCollisions accepts a hit from its
		// landing tick up to three ticks later. That four-tick window contains two even ticks, and
		// each hit is marked so it counts once.
		if (tick % 2 == 0) {
			checkCollisions();
		}
		GameTask.elapsedTicks++;
	}

	private void startVibration() {
		if (vibrationOn) {
			GameTask.vibrateCountdown = 5;
		}
	}

	/**
	 * Grid key 0 is the cursor. Keys 1 to thieves are the thieves, the rest are dogs. This
	 * needs actorCount + 1 entries.
	 */
	public final void startLevel(int thieves, int dogs) {
		thiefCount = thieves;
		this.dogCount = dogs;
		actorCount = thiefCount + this.dogCount + 0;
		levelActors = new Body[actorCount];
		grid.allocate(actorCount + 1);
		grid.setKey(0, 0);
		for (int idx = 0; idx < thiefCount; idx++) {
			grid.setKey(idx + 1, 2);
			// Thieves come first in levelActors and are created with createFast. Their angle is
			// chosen again each time they re-enter in updateActors.
			levelActors[idx] = Body.createFast();
			levelActors[idx].angle = 0;
		}
		// Dogs fill the rest of levelActors. They start disabled, so updateActors loops them back
		// to step 0 of their path instead of sending them to their exit.
		for (int idx = thiefCount; idx < actorCount; idx++) {
			grid.setKey(idx + 1, 1);
			levelActors[idx] = Body.createNormal();
			if (idx >= thiefCount && idx < thiefCount + this.dogCount) {
				levelActors[idx].offStageTicks = 0;
				levelActors[idx].isEnabled = false;
			} else {
				levelActors[idx].offStageTicks = 600;
			}
			levelActors[idx].dx = idx - thiefCount;
			int offset = idx - thiefCount << 1;
			// Each later dog gets 2 more move and pause ticks. Example: the third gets +4.
			levelActors[idx].moveTicks += offset;
			levelActors[idx].angle += offset;
			levelActors[idx].pauseTicks += offset;
			// The final angle is idx % 2, so dogs alternate between path directions 0 and 1 by
			// actor index.
			levelActors[idx].angle = idx % 2;
		}
		screenView.setBodies(levelActors);
	}

	public final void setFlags(boolean left, boolean middle, boolean right) {
		laneEnabled[0] = left;
		laneEnabled[1] = middle;
		laneEnabled[2] = right;
	}

	public final void startStage(int level) {
		setCommandsNone();
		// paused stays set while the level loads, so tick() and paint() skip all game work and
		// paint shows the loading view. It is cleared only after the level title is shown.
		paused = true;
		GameAssets.loadGameImages(null);
		// Recorded photos belong to the level just left, so every replay slot is emptied and the
		// count restarted.
		for (int idx = 0; idx < replayBuffer.length; idx++) {
			replayBuffer[idx] = null;
		}
		replayCount = 0;
		this.levelNumber = level;
		this.levelNumber = level;
		needsLayout = true;
		overlayMode = 0;
		pendingKind = -1;
		GameAssets.startLevel(level, this);
		// A start time of 9999 blocks play keys in handleGameKey until handleState(5) resets it to
		// -999 when play begins. The timer also stays off until then.
		GameTask.startTime = 9999;
		timerRunning = false;
		screenView.setScreen(5);
		showLevelTitle();
		paused = false;
	}

	private void showLevelTitle() {
		// The title is a day name and a day part picked by level. Example: level 1 uses entry 0 of
		// each list, and the indices wrap once the level passes a list's length.
		showMessage(LanguageResources.dayNames[(levelNumber - 1) % LanguageResources.dayNames.length] + " "
				+ LanguageResources.dayPartNames[(levelNumber - 1) % LanguageResources.dayPartNames.length], 16750848, false);
	}

	public final void paint(Graphics graphics) {
		// painting guards against re-entry from nested repaint calls. While paused, only the
		// loading view is drawn.
		if (painting) {
			return;
		}
		if (paused) {
			screenView.paintLoading(graphics);
			return;
		}
		painting = true;
		// needsLayout is set at stage start and at level end, so the view's buffers are cleared
		// once on the next paint.
		if (needsLayout) {
			needsLayout = false;
			screenView.clearBuffers();
		}
		// Counting runs once per new tick, in steps that shrink as the gap closes. Example: 2000
		// pending drops to 766 after a step of 1234, then to 540, 314 and 88 in steps of 226, to
		// 55 and 22 in steps of 33, by 3s down to 1, and then to 0.
		if (lastTick != tick) {
			// Count pending money up in steps that shrink as the gap closes.
			if (pendingMoney > 0) {
				if (pendingMoney > 1500) {
					money += 1234;
					pendingMoney -= 1234;
				} else if (pendingMoney > 250) {
					money += 226;
					pendingMoney -= 226;
				} else if (pendingMoney > 33) {
					money += 33;
					pendingMoney -= 33;
				} else if (pendingMoney >= 3) {
					money += 3;
					pendingMoney -= 3;
				} else {
					money++;
					pendingMoney--;
				}
			}
			// Score counts up by one point per tick.
			if (pendingScore > 0) {
				pendingScore--;
				score++;
			}
		}
		// Game logic advances only in play mode, with no overlay, while the view is on its play
		// screen (mode 3). Order matters here: updateTargets rebuilds tileBuffer before
		// updateSelection reads it, and positionTarget may then overwrite the first entries for a
		// visiting target.
		if (mode == 4 && overlayMode == 0 && SplashSpriteScreen.mode == 3) {
			timerRunning = true;
			levelTickNow = getLevelTick();
			// Runs once per level tick, that is every 10 raw ticks. A smelly player loses 4
			// health, the level-end check runs, and the targets and aim are refreshed.
			if (lastLevelTick != levelTickNow) {
				if (GameTask.smelly) {
					GameTask.health -= 4;
					startVibration();
				}
				checkSuccess();
				lastLevelTick = levelTickNow;
				updateTargets();
				updateSelection();
				if (hitTarget > 0) {
					positionTarget(GameAssets.menuItems[hitTarget], hitTarget);
				} else {
					GameTask.targetExposed = false;
				}
			}
			// Shots, distractors and actor movement step every two raw ticks.
			halfTickNow = tick / 2;
			if (lastHalfTick != halfTickNow) {
				lastHalfTick = halfTickNow;
				spawnWave();
				updateActors();
			}
			if (lastTick != tick) {
				updateAnimation();
			}
		}
		if (mode == 4) {
			updateStatus();
		}
		lastTick = tick;
		screenView.paint(graphics);
		painting = false;
	}

	/**
	 * The level ends once the level tick passes levelLength. Pending totals are flushed first so
	 * the goal check sees everything.
	 */
	private void checkSuccess() {
		if (getLevelTick() > levelLength) {
			score += pendingScore;
			pendingScore = 0;
			money += pendingMoney;
			pendingMoney = 0;
			if (score >= goalScore) {
				if (levelNumber >= 8) {
					gameWin();
					return;
				}
				levelComplete();
				return;
			}
			gameOver();
		}
	}

	private void gameOver() {
		timerRunning = false;
		GameTask.lastHitTime = -999;
		mode = 7;
		screenView.setScreen(7);
		setCommandsNone();
		// levelNumber -1 means no level in memory, so continue cannot resume one. The single-byte
		// record erases the save, since a save is recognised only at 10 or more bytes, and
		// selectedRow 1 preselects new game.
		levelNumber = -1;
		saveStore.setRecordData(0, new byte[1]);
		selectedRow = 1;
		requestSound(0, 1);
	}

	private void gameWin() {
		System.out.println("gameWin");
		timerRunning = false;
		mode = 6;
		screenView.setScreen(6);
		requestSound(7, 1);
	}

	/**
	 * At zero health, each life above 1 buys a refill to 100. Score is capped at 999.
	 */
	private void updateStatus() {
		if (GameTask.health <= 0) {
			if (GameTask.lives > 1) {
				GameTask.health = 100;
				GameTask.lives--;
				GameTask.smelly = false;
				GameTask.lensDirty = false;
				GameTask.startTime = 9999999;
				timerRunning = false;
				screenView.setScreen(9);
				requestSound(6, 1);
				clearMessage();
				showLevelTitle();
			} else {
				gameOver();
			}
		} else if (GameTask.health > 100) {
			GameTask.health = 100;
		}
		// Negative money is raised to 0; more than 99999 ends the game as a win.
		if (money < 0) {
			money = 0;
		} else if (money > 99999) {
			gameWin();
		}
		if (score > 999) {
			score = 999;
		}
	}

	private void updateAnimation() {
		int target;
		if ((target = GameTask.targetStage) < 0) {
			hudLabel.setText("");
			return;
		}
		// Animates the item under the aim. Every 8 ticks frameIndex advances, facing flips with
		// the frame's parity, and the draw segment runs from this frame's point to the next,
		// scaled by scaleFactor / 10. Example: with frameCount 3 at frameIndex 2, the segment uses
		// points 4–5 and wraps to points 0–1.
		MenuItem item = GameAssets.menuItems[target];
		int now = tick;
		if (item.lastMoveTick + 8 <= now) {
			item.lastMoveTick = now;
			item.frameIndex++;
			// frameIndex reaches 0 here only from the -1 set by resetTargetAnimation, so the
			// shared timer advances when an animation starts over. The wrap back to 0 below does
			// not advance it.
			if (item.frameIndex == 0) {
				MenuItem.advanceTimer();
			}
			MenuItem.setFacing(item.frameIndex % 2 == 0);
			if (item.frameIndex > item.frameCount - 1) {
				item.frameIndex = 0;
			}
			int offset = item.frameIndex << 1;
			int scale = MenuItem.scaleFactor;
			item.drawX1 = item.points[offset] * scale / 10;
			item.drawY1 = item.points[offset + 1] * scale / 10;
			item.drawX2 = item.points[(offset + 2) % (item.frameCount << 1)] * scale / 10;
			item.drawY2 = item.points[(offset + 3) % (item.frameCount << 1)] * scale / 10;
			item.computePath();
		}
	}

	/**
	 * A body is either active (waiting out cooldown + offStageTicks), visible (moving to its destination)
	 * or idle between moves.
	 */
	private void updateActors() {
		if (this.actorCount == 0) {
			return;
		}
		int now = tick;
		// A bonus spot lasts 70 ticks after it appears, then it is cleared.
		if (grid.bonusSlot >= 0 && grid.bonusTick + 70 < now) {
			grid.bonusSlot = -1;
		}
		int count = this.actorCount;
		// Grid key 0 is the cursor, so this is the cell the player occupies.
		int cursor = grid.getItemCell(0);
		for (int idx = 0; idx < count; idx++) {
			Body body = levelActors[idx];
			boolean dog = body.kind == 0;
			boolean thief = body.kind == 1;
			if (body.isActive) {
				// An active body is off stage. Once cooldown plus offStageTicks have passed, it
				// comes back idle at its current position with its path step at -1, so its next
				// step is 0. A thief also becomes thiefBody and switches the layout to pendingKind
				// 2.
				if (body.cooldown + body.offStageTicks < now) {
					body.isActive = false;
					body.timer = now;
					body.lastTileX = -1;
					body.lastTileY = -1;
					body.lastTileZ = -1;
					body.prevX = body.posX;
					body.prevY = body.posY;
					body.isVisible = false;
					if (dog) {
						body.angle = GameAssets.nextRandom() % 4;
					} else if (thief) {
						body.angle = 2 + GameAssets.nextRandom() % 2;
						thiefBody = body;
						pendingKind = 2;
					}
				}
			} else if (body.isVisible) {
				if (dog && body.lastTileZ == cursor) {
					// The cursor moved onto this body's destination: pick another one.
					do {
						body.lastTileZ = GameAssets.nextRandom() % grid.area;
					} while (body.lastTileZ == cursor || body.lastTileZ == grid.bonusSlot);
					// The move restarts from where the body is now: the start point advances by
					// the share of the old move already done. Example: deltaX 30, moveTicks 10 and
					// 4 elapsed ticks add 12 to prevX.
					int elapsed = now - body.timer;
					body.prevX += body.deltaX * elapsed / body.moveTicks;
					body.prevY += body.deltaY * elapsed / body.moveTicks;
					body.destX = grid.getX(body.lastTileZ);
					body.destY = grid.getY(body.lastTileZ);
					body.updateDelta();
					body.timer = now;
				} else if (body.timer + body.moveTicks < now) {
					body.lastTileY = body.lastTileZ;
					body.prevX = body.destX;
					body.prevY = body.destY;
					body.isVisible = false;
					body.timer = now;
					// A bonus appears only where a dog stops on a real tile outside the
					// middle column (slot % 3 != 1), and only while no other bonus is active.
					if (body.lastTileY >= 0 && dog && !GameTask.isMuted && grid.bonusSlot < 0 && body.lastTileX != -2
							&& body.lastTileY % 3 != 1) {
						dustEffect.setText("~~~");
						grid.bonusSlot = body.lastTileY;
						grid.bonusTick = now;
						grid.bonusX = grid.getX(grid.bonusSlot);
						grid.bonusY = grid.getY(grid.bonusSlot);
						body.stealTick = now;
					}
					int decoy = -1;
					if (dog) {
						// A decoy placed within the last 10 ticks (the newest one, index newestDecoy)
						// cannot yet be taken.
						boolean recent = GameTask.throwTick + 10 > tick;
						if (GameTask.decoyCount > 0) {
							for (int slot = GameTask.decoySlots.length - 1; slot >= 0; slot--) {
								if (body.lastTileY == GameTask.decoySlots[slot] && (!recent || GameTask.newestDecoy != slot)) {
									decoy = slot;
									break;
								}
							}
						}
					}
					// Taking a decoy consumes it (decoyCount and decoySlots) and shifts the body's
					// destination right by the sprite width plus 10.
					if (dog && decoy >= 0) {
						dustEffect.setText("^_^");
						body.destX += 10 + GameAssets.dogSprite.width;
						body.boundTop = now;
						GameTask.decoyCount--;
						GameTask.decoySlots[decoy] = -1;
						body.lastTileX = -2;
						body.lastTileZ = -2;
						body.lastTileY = -1;
						body.lastTileX = 10;
					} else if (body.lastTileX == -2) {
						body.isActive = true;
						body.cooldown = now;
					}
				}
			} else if ((!dog || body.lastMoveTick + 10 <= tick) && (!dog || body.boundTop + 80 <= tick)) {
				// Any decoy on the grid draws an idle dog, which heads for the occupied decoy slot
				// with the highest index.
				if (dog && GameTask.decoyCount > 0) {
					body.timer = now;
					for (int slot = GameTask.decoySlots.length - 1; slot >= 0; slot--) {
						if (GameTask.decoySlots[slot] >= 0) {
							body.lastTileZ = GameTask.decoySlots[slot];
							break;
						}
					}
					body.destX = grid.getX(body.lastTileZ);
					body.destY = grid.getY(body.lastTileZ);
					body.lastTileY = -1;
					body.updateDelta();
					body.isVisible = true;
					continue;
				}
				// A thief reaching the cursor cell takes a tenth of the money when currentTool is 0
				// or 3. Example: 1234 becomes 1111. It then heads for its exit.
				if (thief && body.lastTileY == cursor) {
					if (GameTask.currentTool == 0 || GameTask.currentTool == 3) {
						requestSound(2, 1);
						startVibration();
						money -= money / 10;
						costLabel.setText("$10%");
						GameTask.theftTick = now;
					}
					thiefBody = null;
					pendingKind = -1;
					body.timer = now;
					body.lastTileX = -2;
					body.lastTileZ = -2;
					body.destX = body.endX;
					body.destY = body.endY;
					body.lastTileY = -1;
					body.updateDelta();
					body.isVisible = true;
				} else if (body.timer + body.pauseTicks < now) {
					body.lastTileX++;
					body.timer = now;
					body.isVisible = true;
					body.lastTileY = -1;
					if (!body.isEnabled && body.lastTileX >= 7 && !body.isEnabled) {
						body.lastTileX = 0;
					}
					if (body.lastTileX >= 7) {
						body.lastTileX = -2;
						body.lastTileZ = -2;
						body.destX = body.endX;
						body.destY = body.endY;
						if (thief) {
							thiefBody = null;
							pendingKind = -1;
						}
					} else {
						// directionSteps[angle] lists the cells of that direction's path, one per
						// step.
						body.lastTileZ = GameAssets.directionSteps[body.angle][body.lastTileX];
						if (dog && idx >= thiefCount && idx < thiefCount + dogCount) {
							// Within 20 ticks of a photo, each dog goes to the middle column, one
							// row per dog counted from the photo's row. Example: after a photo at
							// cell 5 (row 1), the first dog goes to cell 4 and the second to cell
							// 7.
							if (GameTask.lastPhotoTick + 20 > tick) {
								body.lastTileZ = (GameTask.lastPhotoCell / 3 + idx - thiefCount) % 3 * 3 + 1;
							} else if (tileCount > 0) {
								// Otherwise a dog picks a random row in the left or right column.
								// The side comes from the lane of a random buffered entry, and
								// lane 0 gives the left column.
								int column = getTileLane(GameAssets.nextRandom() % tileCount) == 0 ? 0 : 2;
								body.lastTileZ = GameAssets.nextRandom() % 3 * 3 + column;
							}
						}
						body.destX = grid.getX(body.lastTileZ);
						body.destY = grid.getY(body.lastTileZ);
						body.updateDelta();
					}
				}
			}
		}
	}

	/**
	 * Returns the shot's current y. It stays at startY during the delay, then maps progress over
	 * the remaining span to a step from 0 to 63 of a lookup table. Arcing shots move linearly to
	 * endY minus a lift of up to 40 scaled by bounceTable; others follow accelTable along deltaY.
	 * Example: span 18 and progress 9 give step 32.
	 */
	public final int shotPosition(Actor shot) {
		int elapsed = tick - shot.startTick;
		int span = shot.duration - shot.delay;
		if (elapsed < shot.delay) {
			return shot.startY;
		}
		int progress;
		int step = Math.min(Math.max((progress = elapsed - shot.delay) * 64 / span, 0), 63);
		if (shot.arcing) {
			int lift = GameAssets.bounceTable[step] * 40 / GameAssets.bounceOffset;
			return (shot.startY * (span - progress) + shot.endY * progress) / span - lift;
		}
		int curve = GameAssets.accelTable[step];
		return shot.startY + shot.deltaY * curve / GameAssets.accelMax;
	}

	/**
	 * Shows a tip only at health 30 or below. The tip depends on whether money covers sleepTerms[0].
	 */
	private void showLowHealthTip() {
		if (GameTask.health > 30) {
			return;
		}
		int id = money > Math.abs(GameAssets.sleepTerms[0]) ? 1 : 0;
		GameTask.lastHitTime = tick;
		speechLabel.setText(LanguageResources.tipTexts[id]);
		subtitleLabel.setText(LanguageResources.warningTexts[1]);
	}

	/**
	 * A distractor hit costs 20 health. A shot hit costs its owner's damage unless the armed
	 * shield (currentTool 1) absorbs it for one of the umbrellaCharges.
	 */
	private void checkCollisions() {
		int now = tick;
		if (hasDistractor) {
			for (int idx = actors.length - 1; idx >= 0; idx--) {
				Body body = actors[idx];
				// A distractor lands flightLength ticks after flightStart. A hit counts from that
				// tick to three ticks later, and isPaused keeps it from counting twice.
				int hitTime = body.flightStart + body.flightLength;
				if (!body.isPaused && body.isActive && hitTime + 3 >= now && hitTime <= now
						&& body.targetSlot == GameTask.playerCell) {
					body.isPaused = true;
					GameTask.health -= 20;
					showLowHealthTip();
					startVibration();
					GameTask.hurtTick = now;
					requestSound(2, 1);
				}
			}
		}
		int stage = GameTask.playerCell;
		for (int idx = shots.length - 1; idx >= 0; idx--) {
			Actor shot = shots[idx];
			int hitTime = shot.startTick + shot.duration;
			// stuck marks a shot as resolved, whether blocked or taken, so a later check in the
			// same window skips it.
			if (!shot.idle && !shot.stuck && hitTime + 3 >= now && hitTime <= now && shot.targetSlot == stage) {
				shot.stuck = true;
				if (GameTask.umbrellaOpen && GameTask.currentTool == 1 && GameTask.umbrellaCharges > 0) {
					GameTask.umbrellaCharges--;
					requestSound(3, 1);
					if (GameTask.umbrellaCharges <= 0) {
						GameTask.umbrellaOpen = false;
					}
				} else {
					GameTask.health -= shot.owner.damage;
					// Kind 7 also dirties the lens, which halves the value of later photos.
					if (shot.kind == 7) {
						GameTask.lensDirty = true;
						GameTask.lastHitTime = tick;
						speechLabel.setText(LanguageResources.remarkTexts[7]);
						subtitleLabel.setText(LanguageResources.warningTexts[2]);
					}
					showLowHealthTip();
					GameTask.hurtTick = tick;
					requestSound(2, 1);
					startVibration();
				}
			}
		}
	}

	private void updateTargets() {
		if (updateLayout()) {
			return;
		}
		int count = 0;
		// Positions are read in blocks of maxSlotLength + 5 level ticks. Example: maxSlotLength 2
		// gives blocks of 7, so level tick 23 gives base 21 and positions 21 to 30 are sampled.
		int base = getLevelTick() / (TileTable.maxSlotLength + 5) * (TileTable.maxSlotLength + 5);
		MenuItem[] items = GameAssets.menuItems;
		for (int lane = 0; lane < waves.length; lane++) {
			boolean middle = lane == 1;
			if (isLaneActive(lane)) {
				TileTable wave = waves[lane];
				for (int step = 0; step < 10; step++) {
					int position = base + step;
					int itemId;
					MenuItem item;
					// A side-lane item is listed only while its position lies within maxIndex of
					// the block start; middle-lane items are always listed.
					if ((itemId = wave.getTileId(position)) >= 0
							&& ((item = items[itemId]).maxIndex + base >= position || middle)) {
						// A middle-lane item starts a new visit when its last one began more than
						// (8 + maxSlotLength) * 10 ticks ago; positionTarget then drives the
						// visit.
						if (middle && item.spawnTick + (8 + TileTable.maxSlotLength) * 10 < tick) {
							item.spawnTick = tick;
							hitTarget = itemId;
							pendingKind = 3;
						}
						int entry = count << 2;
						tileBuffer[entry] = itemId;
						tileBuffer[entry + 1] = lane;
						tileBuffer[entry + 2] = wave.getTileType(position);
						tileBuffer[entry + 3] = wave.getTileIndex(position);
						count++;
					}
				}
			}
		}
		tileCount = count;
	}

	/**
	 * Returns true when the tile buffer already holds a scripted layout that updateTargets must
	 * leave alone. pendingKind 3 is a target visit, 2 a thief on its way, 0 the sweep from
	 * sweepStart to sweepEnd, and 1 the barrage from barrageStart.
	 */
	private boolean updateLayout() {
		if (pendingKind == 3) {
			return true;
		}
		if (pendingKind == 2) {
			int step;
			// While the thief walks, its step counter picks two scripted entries in one side lane,
			// and angle 3 mirrors which side. Steps 1–2 use columns 3 + step and 6 + step from the
			// first item pair; steps 3–5 use 8 - step and 11 - step from the second pair. Step 6
			// or later empties the list. Example: step 4 gives columns 4 and 7.
			if ((step = thiefBody.lastTileX) > 0) {
				if (step >= 6) {
					tileCount = 0;
				} else {
					boolean early = step <= 2;
					boolean mirrored = thiefBody.angle == 3;
					int lane;
					if (mirrored) {
						if (!early) {
							lane = 2;
						} else {
							lane = 0;
						}
					} else if (early) {
						lane = 2;
					} else {
						lane = 0;
					}
					int first;
					int second;
					int pair;
					if (step <= 2) {
						first = 3 + step;
						second = 6 + step;
						pair = 0;
					} else {
						first = 8 - step;
						second = 11 - step;
						pair = 2;
					}
					tileBuffer[0] = GameAssets.selectableIndices[pair];
					tileBuffer[4] = GameAssets.selectableIndices[pair + 1];
					tileBuffer[1] = lane;
					tileBuffer[5] = lane;
					tileBuffer[2] = first;
					tileBuffer[6] = second;
					tileBuffer[3] = -1;
					tileBuffer[7] = -1;
					tileCount = 2;
				}
				return true;
			}
			return false;
		}
		// The sweep and the barrage are announced 10 ticks before they start, and that alone stops
		// spawnWave's own volleys. The sweep needs level 3 or higher and the barrage level 4 or
		// higher.
		if (tick >= sweepStart - 10 && tick < sweepEnd && levelNumber > 2) {
			pendingKind = 0;
		} else if (tick >= barrageStart - 10 && levelNumber > 3) {
			pendingKind = 1;
		} else {
			pendingKind = -1;
		}
		if (pendingKind == 0 && tick >= sweepStart && tick < sweepEnd) {
			int phase;
			int row;
			// Each 10-tick phase belongs to one of three rows across the 80-tick sweep, and the
			// lane alternates by row. Example: sweepStart + 45 gives phase 4, row 1, lane 2.
			int lane = (row = (phase = (tick - sweepStart) / 10) / 3) % 2 == 0 ? 0 : 2;
			// Three fixed item ids share the sweep's lane. Odd levels list them down one column
			// (row, row + 3, row + 6), and even levels list them across one row.
			tileBuffer[0] = 8;
			tileBuffer[4] = 7;
			tileBuffer[8] = 2;
			tileBuffer[1] = lane;
			tileBuffer[5] = lane;
			tileBuffer[9] = lane;
			tileBuffer[3] = -1;
			tileBuffer[7] = -1;
			tileBuffer[11] = -1;
			boolean oddLevel;
			if (oddLevel = levelNumber % 2 == 1) {
				tileBuffer[2] = row;
				tileBuffer[6] = row + 3;
				tileBuffer[10] = row + 6;
			} else {
				int start = row * 3;
				tileBuffer[2] = start;
				tileBuffer[6] = start + 1;
				tileBuffer[10] = start + 2;
			}
			tileCount = 3;
			// At the first phase of each row, all shots are reset and three fire. Odd levels hit a
			// whole grid row, bottom row first: 8, 7, 6, then 5, 4, 3, then 2, 1, 0. Even levels
			// hit a column, right first: 8, 5, 2, then 7, 4, 1, then 6, 3, 0.
			if (phase % 3 == 0) {
				int baseSlot;
				if (oddLevel) {
					baseSlot = row == 0 ? 8 : row == 1 ? 5 : 2;
				} else {
					baseSlot = 2 - row;
				}
				for (int idx = shots.length - 1; idx >= 0; idx--) {
					shots[idx].idle = true;
				}
				slotCount = 3;
				for (int idx = 0; idx < 3; idx++) {
					if (oddLevel) {
						placeShot(shots[idx], idx, baseSlot - idx);
					} else {
						placeShot(shots[idx], idx, baseSlot + (2 - idx) * 3);
					}
				}
			}
			return true;
		}
		// The barrage fires at most every 30 ticks from barrageStart. In its first two phases it
		// also shows a warning and loads the two path point lists into entries: the left list into
		// lane 0 and the right list, appended after it, into lane 2.
		if (pendingKind == 1 && tick >= barrageStart && tick - 30 >= lastSpawnTick) {
			lastSpawnTick = tick;
			int phase;
			if ((phase = (tick - barrageStart) / 10) <= 1) {
				GameTask.lastHitTime = tick;
				speechLabel.setText(LanguageResources.remarkTexts[5]);
				subtitleLabel.setText(LanguageResources.warningTexts[2]);
				int[] left;
				for (int idx = ((left = GameAssets.pathPoints[0]).length >> 1) - 1; idx >= 0; idx--) {
					int entry = idx << 2;
					tileBuffer[entry] = left[idx << 1];
					tileBuffer[entry + 1] = 0;
					tileBuffer[entry + 2] = left[(idx << 1) + 1];
					tileBuffer[entry + 3] = -1;
				}
				int offset = left.length >> 1;
				int[] right;
				for (int idx = ((right = GameAssets.pathPoints[1]).length >> 1) - 1; idx >= 0; idx--) {
					int entry = idx + offset << 2;
					tileBuffer[entry] = right[idx << 1];
					tileBuffer[entry + 1] = 2;
					tileBuffer[entry + 2] = right[(idx << 1) + 1];
					tileBuffer[entry + 3] = -1;
				}
			} else if (phase == 10) {
				for (int idx = 0; idx < 9; idx++) {
					int entry = idx << 2;
					tileBuffer[entry] = idx;
					tileBuffer[entry + 1] = 0;
					tileBuffer[entry + 2] = idx;
					tileBuffer[entry + 3] = -1;
				}
			}
			tileCount = 9;
			// From phase 10 on, every cell is hit at once. Before that, volleys alternate between
			// the five even cells on odd phases and the four odd cells on even phases. Each
			// barrage shot flies in 3/4 of the 20 ticks placeShot sets, that is 15.
			if (phase >> 1 >= 5) {
				slotCount = 9;
				for (int idx = 0; idx < 9; idx++) {
					placeShot(shots[idx], idx, idx);
					shots[idx].duration = shots[idx].duration * 3 / 4;
				}
			} else {
				slotCount = phase % 2 == 0 ? 4 : 5;
				if (slotCount == 5) {
					placeShot(shots[0], 0, 0);
					placeShot(shots[1], 1, 2);
					placeShot(shots[2], 2, 4);
					placeShot(shots[3], 3, 6);
					placeShot(shots[4], 4, 8);
				} else {
					placeShot(shots[0], 5, 1);
					placeShot(shots[1], 6, 3);
					placeShot(shots[2], 7, 5);
					placeShot(shots[3], 8, 7);
				}
				for (int idx = 0; idx < slotCount; idx++) {
					shots[idx].duration = shots[idx].duration * 3 / 4;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Arms a shot from tileBuffer entry entryIndex toward grid cell slot, and does nothing if that
	 * entry's item, lane or column is negative. The delay depends on the owner's kind: (2 - (kind
	 * - 1)) << 1 gives 4 for kind 1, 2 for kind 2 and 0 for kind 3. Shots from column 3 or higher
	 * arc, and callers that change duration must do so after this call, which sets it to 20.
	 */
	private void placeShot(Actor shot, int entryIndex, int slot) {
		int entry = entryIndex << 2;
		if (tileBuffer[entry] >= 0 && tileBuffer[entry + 1] >= 0 && tileBuffer[entry + 2] >= 0) {
			shot.startTick = tick;
			shot.idle = false;
			shot.owner = GameAssets.menuItems[tileBuffer[entry]];
			shot.kind = randomKind();
			shot.owner.showTime = tick;
			shot.setStart(tileBuffer[entry + 1], tileBuffer[entry + 2]);
			shot.targetSlot = slot;
			shot.endX = grid.getX(shot.targetSlot);
			shot.endY = grid.getY(shot.targetSlot) - GameAssets.dotSprite.height;
			shot.delay = 2 - (shot.owner.kind - 1) << 1;
			shot.updateDelta();
			shot.duration = 20;
			shot.repeats = 0;
			shot.arcing = tileBuffer[entry + 2] >= 3;
			shot.stuck = false;
			return;
		}
	}

	public final int getTileItem(int entry) {
		return tileBuffer[entry << 2];
	}

	public final int getTileLane(int entry) {
		return tileBuffer[(entry << 2) + 1];
	}

	public final int getTileColumn(int entry) {
		return tileBuffer[(entry << 2) + 2];
	}

	private int getTileExtra(int entry) {
		return tileBuffer[(entry << 2) + 3];
	}

	private void spawnWave() {
		// Nothing fires here while a sweep or barrage is scripted.
		if (pendingKind != 0 && pendingKind != 1) {
			if (slotCount < 0) {
				slotCount = 0;
			}
			// elapsedTicks is cleared by every key press in handlePlayKey. This volley therefore
			// fires only after 30 idle ticks, at most every 40 ticks, with its first shot aimed at
			// the cursor cell.
			if (slotCount == 0 && GameTask.lastDirection + 40 < tick && GameTask.elapsedTicks > 30 && this.tileCount > 0) {
				GameTask.lastDirection = tick;
				int count = shotLimit >> 1;
				for (int idx = 0; idx < count; idx++) {
					placeShot(shots[idx], idx % this.tileCount,
							idx == 0 ? GameTask.playerCell : GameAssets.nextRandom() % 9);
				}
				slotCount = count;
			}
			// Distractors need 20 idle ticks and the cursor in a side column, and each relaunches
			// at most every 50 ticks after its last flightStart. The launch slot row is min(1, 2 -
			// cursor row), so cursor rows 0 and 1 give 1 and row 2 gives 0.
			if (hasDistractor && GameTask.elapsedTicks > 20) {
				Body body = null;
				boolean launch = false;
				if (GameTask.playerCell % 3 == 0) {
					if ((body = actors[0]).flightStart + 50 < tick) {
						int row = Math.min(1, 2 - GameTask.playerCell / 3);
						body.posX = GameAssets.getSlotX(0, row) - 10;
						body.posY = GameAssets.getSlotY(0, row) - 37;
						launch = true;
					}
				} else if (GameTask.playerCell % 3 == 2 && (body = actors[1]).flightStart + 50 < tick) {
					int row = Math.min(1, 2 - (GameTask.playerCell - 2) / 3);
					body.posX = GameAssets.getSlotX(2, row) + 10 - GameAssets.dogSprites[0].width;
					body.posY = GameAssets.getSlotY(2, row) - 37;
					launch = true;
				}
				if (launch) {
					body.endX = GameTask.playerX;
					body.endY = GameTask.playerY;
					body.targetSlot = GameTask.playerCell;
					body.spawnTick = tick;
					// The throw lands flightLength ticks after flightStart, which is itself 10 ticks
					// after launch. checkCollisions compares against that landing time.
					body.flightStart = tick + 10;
					body.isPaused = false;
					body.deltaX = body.endX - body.posX;
					body.deltaY = body.endY - body.posY;
				}
			}
			MenuItem[] items = GameAssets.menuItems;
			// Recounts the shots still in flight. A finished shot with repeats left fires again
			// from its owner's current tile entry if that owner is still listed; otherwise it is
			// retired with startTick -999.
			if (slotCount > 0) {
				MenuItem item = null;
				int count = this.tileCount;
				slotCount = 0;
				for (int idx = 0; idx < shots.length; idx++) {
					Actor shot = shots[idx];
					boolean flying = shot.startTick + shot.duration >= tick;
					if (flying) {
						slotCount++;
					}
					if (!shot.idle && !flying) {
						int entry = -1;
						if (shot.repeats > 0) {
							for (int tile = count - 1; tile >= 0; tile--) {
								if ((item = items[getTileItem(tile)]) == shot.owner) {
									entry = tile;
									break;
								}
							}
						}
						if (entry >= 0) {
							int kind = item.kind;
							int slot = GameTask.playerCell;
							// Kind 1 aims at the cursor cell, or off the middle column two times in five at a
							// cell next to it.
							if (kind == 1 && GameTask.playerCell % 3 != 1 && GameAssets.nextRandom() % 5 > 2) {
								slot = pickTile(GameTask.playerCell, GameAssets.nextRandom() % 3);
							}
							// Kind 2 follows the cells recorded in codeBuffer after the photo, one
							// per repeat, cycling through four.
							if (kind == 2) {
								slot = codeBuffer[(item.seedIndex % 9 << 2) + shot.repeatIndex % 4];
							}
							placeShot(shot, entry, slot);
							shot.repeatIndex++;
							slotCount++;
						} else {
							shot.startTick = -999;
							shot.repeats = 0;
							shot.stuck = true;
							shot.idle = true;
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * Returns a cell next to the given side-column cell, with variant choosing among the
	 * neighbours. Example: stage 3 with variant 1 gives 4. Any other stage, such as a
	 * middle-column cell, gets a random cell.
	 */
	private static int pickTile(int stage, int variant) {
		int picked;
		switch (stage) {
			case 0:
				picked = variant % 2 == 0 ? 1 : 3;
				break;
			case 2:
				picked = variant == 0 ? 1 : 5;
				break;
			case 3:
				picked = variant == 0 ? 0 : variant == 1 ? 4 : 6;
				break;
			case 5:
				picked = variant == 0 ? 2 : variant == 1 ? 4 : 8;
				break;
			case 6:
				picked = variant == 0 ? 3 : 7;
				break;
			case 8:
				picked = variant == 0 ? 5 : 7;
				break;
			default:
				picked = GameAssets.nextRandom() % 9;
				break;
		}
		return picked;
	}

	/**
	 * Rolls a shot kind. Rolls 0–1 (two in ten) give kind 6. Roll 9 gives kind 8 six times in ten
	 * and kind 7 otherwise. Rolls 2–8 give a uniform kind from 0 to 5.
	 */
	private static int randomKind() {
		int roll;
		int kind;
		if ((roll = GameAssets.nextRandom() % 10) > 1) {
			if (roll > 8) {
				kind = GameAssets.nextRandom() % 10 > 3 ? 8 : 7;
			} else {
				kind = 0 + GameAssets.nextRandom() % 6;
			}
		} else {
			kind = 6;
		}
		return kind;
	}

	/**
	 * Example: length 60 gives 600 raw ticks, a sweep from tick 300 to 380 and a barrage from tick
	 * 460.
	 */
	public final void setLevelLength(int length) {
		levelTicks = length * 10;
		this.levelLength = length;
		sweepStart = levelTicks >> 1;
		sweepEnd = sweepStart + 80;
		barrageStart = levelTicks - 140;
	}

	public final void handleState(int state) {
		switch (state) {
			case 0:
				setCommandsNone();
				screenView.setScreen(1);
				requestSound(7, 1);
				return;
			case 1:
				showMainMenu();
				screenView.setScreen(2);
				mode = 1;
				return;
			// Switching to the play images runs on another thread while paused is set, so neither
			// tick() nor paint() touches the level until preloadAssets clears it.
			case 4:
				soundPlayer.stop();
				GameAssets.homeShopLoaded = false;
				paused = true;
				mode = 3;
				screenView.setScreen(5);
				preloadAssets();
				return;
			// Play begins. Input is unblocked, the timer runs, and tick resumes from startTick,
			// which loadSave may have restored.
			case 5:
				screenView.prerenderHud();
				screenView.clearPending = true;
				GameTask.startTime = -999;
				timerRunning = true;
				screenView.setScreen(3);
				mode = 4;
				setCommandsGame();
				tick = startTick;
				clearMessage();
				return;
			// After a win or loss, a qualifying money total goes to high-score entry with the soft
			// keys removed. Otherwise the save is erased and the main menu is shown.
			case 6:
			case 7:
				if (saveStore.isHighScore(money)) {
					removeCommand(rightCommand);
					removeCommand(leftCommand);
					saveStore.show(money);
					return;
				}
				saveStore.setRecordData(0, new byte[1]);
				hasSavedGame = false;
				levelNumber = -1;
				requestSound(7, 1);
				screenView.setScreen(2);
				mode = 1;
				showMainMenu();
				break;
			// Leaves the replay and starts the following level.
			case 8:
				replaying = false;
				requestSound(3, 1);
				startStage(levelNumber + 1);
				mode = 4;
				screenView.setScreen(5);
				return;
			case 9:
				screenView.setScreen(5);
				return;
			default:
				break;
		}
	}

	/**
	 * The work runs on a separate thread, so the caller does not wait for it. Home images are
	 * evicted and memory collected before the play images load, then stage 1 is set up and the
	 * new-game inventory applied. paused is cleared last, so play resumes only once everything is
	 * in place.
	 */
	private void preloadAssets() {
		new Thread() {
			private final GameScreen screen;

			{
				screen = GameScreen.this;
			}

			public final void run() {
				GameAssets.evictImage("/paparazzo_home1.png");
				GameAssets.evictImage("/paparazzo_home2.png");
				GameAssets.evictImage("/paparazzo_homeshop_bg.png");
				GameAssets.evictImage("/head2.png");
				System.gc();
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
				GameAssets.getImage("/Antione_1.png");
				GameAssets.getImage("/paparazzo_shop_graphic_1.png");
				GameAssets.getImage("/star_small_4.png");
				GameAssets.getImage("/room_big3.png");
				GameAssets.getImage("/dog_misc_2.png");
				GameAssets.getImage("/building_small-room_2-2.png");
				GameAssets.getImage("/building.png");
				GameAssets.getImage("/star_big_2.png");
				GameAssets.initGame();
				screen.levelNumber = 1;
				screen.startStage(1);
				GameTask.film = 16;
				GameTask.lives = 1;
				GameTask.health = 100;
				GameTask.cameraLevel = 0;
				GameTask.umbrellaCharges = 3;
				GameTask.wipes = 1;
				GameTask.treats = 1;
				saveStore.setRecordData(0, new byte[1]);
				screen.hasSavedGame = false;
				screen.money = 0;
				screen.score = 0;
				screen.timerRunning = true;
				screen.inMenu = false;
				screen.paused = false;
			}
		}.start();
	}

	public final void keyPressed(int key) {
		// cheatStep tracks the hidden key sequence * # * # followed by a command digit.
		if (cheatStep == -1) {
			// A first * is swallowed as the possible start of the hidden sequence.
			cheatStep = key == Canvas.KEY_STAR ? 0 : -1;
			if (cheatStep == 0) {
				return;
			}
			// Outside the sequence, keys are routed by mode. Modes 1 and 9 fall through to
			// handleMainMenuKey, and mode 9 first rebuilds the language list.
			switch (mode) {
				case 0:
					screenView.setScreen(2);
					mode = 1;
					showMainMenu();
					return;
				case 1:
					break;
				case 2:
					if (key == -7) {
						handleState(4);
						return;
					}
					return;
				case 4:
					handleGameKey(key);
					return;
				case 9:
					showLanguageMenu();
					break;
				// Mode 10 is the exit confirmation. The left soft key quits, first showing the
				// ending splash when that is enabled, and the right soft key returns to the menu.
				case 10:
					if (key == -6) {
						if (MainMIDlet.isEndingSplashEnabled) {
							loadSplash();
							mode = 11;
							screenView.setScreen(13);
							return;
						}
						mainMidlet.notifyDestroyed();
						return;
					}
					if (key == -7) {
						screenView.setScreen(2);
						mode = 1;
						showMainMenu();
						return;
					}
					return;
				case 11:
					GameCanvas.exitRequested = false;
					mainMidlet.notifyDestroyed();
					return;
				default:
					return;
			}
			handleMainMenuKey(key);
			return;
		}
		switch (cheatStep) {
			case 0:
			case 2:
				cheatStep = key == Canvas.KEY_POUND ? cheatStep + 1 : -1;
				return;
			case 1:
				cheatStep = key == Canvas.KEY_STAR ? cheatStep + 1 : -1;
				return;
			// After * # * #, keys 3, 7 and 9 add money, score or 500 ticks, and 1 continues to the
			// longer sequence 3, 4, 8, which starts the next level. Any other key resets the
			// sequence to -1.
			case 3:
				switch (key) {
					case Canvas.KEY_NUM1:
						cheatStep++;
						return;
					case Canvas.KEY_NUM3:
						money += 500000;
						cheatStep = -1;
						return;
					case Canvas.KEY_NUM7:
						score += 200;
						cheatStep = -1;
						return;
					case Canvas.KEY_NUM9:
						tick += 500;
						cheatStep = -1;
						return;
					default:
						cheatStep = -1;
						return;
				}
			case 4:
				cheatStep = key == Canvas.KEY_NUM3 ? cheatStep + 1 : -1;
				return;
			case 5:
				cheatStep = key == Canvas.KEY_NUM4 ? cheatStep + 1 : -1;
				return;
			case 6:
				if (key == Canvas.KEY_NUM8) {
					startStage(++levelNumber);
				}
				break;
			default:
				return;
		}
		cheatStep = -1;
	}

	/**
	 * levelNumber is kept, so the continue entry resumes this level from memory instead of loading
	 * the save.
	 */
	private void returnToMenu() {
		musicPending = false;
		mode = 1;
		screenView.setScreen(2);
		timerRunning = false;
		inMenu = false;
		showMainMenu();
		selectedRow = 0;
		speechLabel.setText("");
		subtitleLabel.setText("");
	}

	// Key codes -6 and -7 are the left and right soft keys.
	private void handleGameKey(int key) {
		// Keys are ignored until inputDelay ticks after startTime. startStage and the home
		// services push startTime ahead to block input.
		if (GameTask.startTime + GameTask.inputDelay > tick) {
			return;
		}
		int action = mapKey(key);
		timerRunning = overlayMode == 0;
		if (overlayMode == 0) {
			// The right soft key toggles the in-game menu. Only entries 1 and 2 are offered, and
			// entry 1 is preselected.
			if (key == -7) {
				inMenu = !inMenu;
				unlocked[0] = false;
				unlocked[1] = true;
				unlocked[2] = true;
				unlocked[3] = false;
				menuIndex = 1;
				screenView.clearPending = true;
				SplashSpriteScreen.redrawShop = true;
				speechLabel.setText("");
				subtitleLabel.setText("");
				return;
			}
			if (key == -6) {
				returnToMenu();
				return;
			}
		} else if (key == -7) {
			clearMessage();
			GameTask.lastHitTime = -999;
			overlayMode = 0;
			reloadPending = true;
			GameAssets.evictImage("/Antione_1.png");
			GameAssets.evictImage("/paparazzo_shop_graphic_1.png");
			GameAssets.evictImage("/building_small-room_2-2.png");
			loadGameAssets();
			inMenu = false;
			setCommandsGame();
			return;
		}
		if (inMenu) {
			switch (action) {
				// UP steps forward and DOWN steps backward, skipping locked entries. Example: from
				// 1, UP gives 2; the next UP passes locked entries 3 and 0 and lands on 1.
				case Canvas.UP:
					do {
						menuIndex = (menuIndex + 1) % unlocked.length;
					} while (!unlocked[menuIndex]);
					break;
				case Canvas.DOWN:
					do {
						menuIndex = (unlocked.length + menuIndex - 1) % unlocked.length;
					} while (!unlocked[menuIndex]);
					return;
				// The chosen entry becomes overlayMode, and entry 3 instead ends the level by
				// moving tick past levelTicks. consumed is cleared so each shop visit allows one
				// camera upgrade.
				case Canvas.FIRE:
					inMenu = false;
					if (menuIndex == 3) {
						tick = levelTicks + 1;
						return;
					}
					requestSound(3, 1);
					overlayMode = menuIndex;
					if (overlayMode != 0) {
						loadShopAssets();
						if (overlayMode == 2) {
							message = null;
						}
					} else {
						loadGameAssets();
					}
					timerRunning = overlayMode == 0;
					tick++;
					menuIndex = 0;
					consumed = false;
					setCommandsBack();
					GameTask.toolChangeTick = -999;
					return;
				default:
					break;
			}
			return;
		}
		switch (overlayMode) {
			case 0:
				speechLabel.setText("");
				subtitleLabel.setText("");
				handlePlayKey(key);
				return;
			case 1:
				if (key != -6 && key != -7) {
					handleMenuKey(key);
				}
				break;
			case 2:
				if (key != -6 && key != -7) {
					handleShopKey(key);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Home services sit at three positions, 0 and 2 at the sides and 1 below, reached with LEFT,
	 * RIGHT and DOWN. Each service needs money, a need (health below 100, or being smelly for the
	 * shower) and enough level time left for its cost in level ticks. A success skips that time
	 * and blocks input for 60 ticks.
	 */
	private void handleShopKey(int key) {
		int action;
		switch (action = mapKey(key)) {
			case Canvas.LEFT:
				if (GameTask.shopColumn != 2 && GameTask.shopColumn != 1) {
					break;
				}
				GameTask.shopColumn = 0;
				break;
			case Canvas.RIGHT:
				if (GameTask.shopColumn != 0 && GameTask.shopColumn != 1) {
					break;
				}
				GameTask.shopColumn = 2;
				break;
			case Canvas.DOWN:
				if (GameTask.shopColumn != 0 && GameTask.shopColumn != 2) {
					break;
				}
				GameTask.shopColumn = 1;
				break;
			case Canvas.FIRE: {
				boolean failed = false;
				String text = null;
				switch (GameTask.shopColumn) {
					case 0:
						if (money >= GameAssets.sleepTerms[0] && GameTask.health < 100
								&& levelTicks - tick > GameAssets.sleepTerms[2] * 10) {
							// Sleep requires sleepTerms[0] but charges a tenth of current money,
							// then refills health to 100.
							money -= money / 10;
							GameTask.health = 100;
							tick += GameAssets.sleepTerms[2] * 10;
							GameTask.cutscene = 0;
							GameTask.cutsceneTimer = 0;
							failed = false;
							text = LanguageResources.restedText;
							GameTask.startTime = tick + 60;
							break;
						}
						// The failure text names the first unmet condition: not needed, then no
						// cash, then no time.
						text = GameTask.health >= 100 ? LanguageResources.notNeededTexts[GameTask.shopColumn]
								: money < GameAssets.sleepTerms[0] ? LanguageResources.noCashText : LanguageResources.noTimeText;
						failed = true;
						break;
					case 1:
						if (money >= GameAssets.mealTerms[0] && GameTask.health < 100
								&& levelTicks - tick > GameAssets.mealTerms[2] * 10) {
							GameTask.cutscene = 1;
							GameTask.cutsceneTimer = 0;
							money -= GameAssets.mealTerms[0];
							GameTask.health += 50;
							if (GameTask.health > 100) {
								GameTask.health = 100;
							}
							tick += GameAssets.mealTerms[2] * 10;
							failed = false;
							text = LanguageResources.restedText;
							GameTask.startTime = tick + 60;
							break;
						}
						text = GameTask.health >= 100 ? LanguageResources.notNeededTexts[GameTask.shopColumn]
								: money < GameAssets.mealTerms[0] ? LanguageResources.noCashText : LanguageResources.noTimeText;
						failed = true;
						break;
					case 2:
						if (money >= GameAssets.showerTerms[0] && GameTask.smelly
								&& levelTicks - tick > GameAssets.showerTerms[2] * 10) {
							GameTask.cutscene = 2;
							GameTask.cutsceneTimer = 0;
							GameTask.smelly = false;
							money -= GameAssets.showerTerms[0];
							GameTask.health += GameAssets.showerTerms[1];
							tick += GameAssets.showerTerms[2] * 10;
							failed = false;
							text = LanguageResources.washedText;
							GameTask.startTime = tick + 60;
							break;
						}
						text = GameTask.smelly
								? money < GameAssets.showerTerms[0] ? LanguageResources.noCashText : LanguageResources.noTimeText
								: LanguageResources.notNeededTexts[GameTask.shopColumn];
						failed = true;
						break;
					default:
						break;
				}
				// Failures use their own colour and the narrow style, and the message stays for 2
				// seconds.
				showTimedMessage(text, failed ? 16711680 : 16750848, !failed, System.currentTimeMillis() + 2000L);
				break;
			}
			default:
				break;
		}
		if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN) {
			showTimedMessage(LanguageResources.homeServiceTexts[GameTask.shopColumn], 16750848, true,
					System.currentTimeMillis() + 3000L);
		}
	}

	/**
	 * The item shop is two columns of three rows, and useItem maps a position to item column * 3 +
	 * row.
	 */
	private void handleMenuKey(int key) {
		clearMessage();
		switch (mapKey(key)) {
			case Canvas.UP:
				GameTask.shopRow = Math.max(0, GameTask.shopRow - 1);
				return;
			case Canvas.LEFT:
				GameTask.shopColumn = Math.max(0, GameTask.shopColumn - 1);
				return;
			case Canvas.RIGHT:
				GameTask.shopColumn = Math.min(1, GameTask.shopColumn + 1);
				return;
			case Canvas.DOWN:
				GameTask.shopRow = Math.min(2, GameTask.shopRow + 1);
				return;
			case Canvas.FIRE:
				useItem();
				break;
			default:
				break;
		}
	}

	private void levelComplete() {
		if (score >= goalScore) {
			GameTask.lastHitTime = -999;
			setCommandsNone();
			mode = 8;
			screenView.setScreen(8);
			replaying = true;
			hasSavedGame = true;
			GameTask.lensDirty = false;
			GameTask.smelly = false;
			GameTask.health = 100;
			// Saves the next level number from its start, with no ticks played and no score, so
			// "continue" resumes after this level.
			byte[] next = buildSave(levelNumber + 1);
			next[12] = next[13] = next[14] = next[15] = next[16] = 0;
			saveStore.setRecordData(0, next);
			requestSound(1, 1);
			timerRunning = false;
			// The replay's 466 view frames are shared among the recorded photos plus one. Example:
			// 5 photos give an interval of 466 / 6 = 77 frames.
			GameTask.replayInterval = 466 / Math.max(Math.min(replayBuffer.length, replayCount + 1), 1);
			needsLayout = true;
		}
	}

	/**
	 * A single space, not an empty string, stands for the cleared message.
	 */
	public final void clearMessage() {
		message = " ";
	}

	private void showTimedMessage(String text, int color, boolean wide, long until) {
		showMessage(text, color, wide);
		this.messageUntil = until;
	}

	/**
	 * Restarts the ticker and measures the text. A message at least as wide as the banner in the
	 * small font scrolls from a fifth of the way into the banner, and a shorter one sits at 0.
	 * messageUntil is reset to -1 here, so showTimedMessage must set its deadline after this call.
	 */
	private void showMessage(String text, int color, boolean wide) {
		this.message = text;
		messageColor = color;
		this.messageWide = wide;
		SplashSpriteScreen.tickerX = 0;
		SplashSpriteScreen.tickerStart = System.currentTimeMillis();
		SplashSpriteScreen.tickerWidth = SplashSpriteScreen.textFont.stringWidth(text);
		messageWidth = SplashSpriteScreen.smallFont.stringWidth(text);
		if (messageWidth >= GameAssets.bannerSprite.width) {
			this.messageWide = true;
			messageX = GameAssets.bannerSprite.x + GameAssets.bannerSprite.width / 5;
		} else {
			this.messageWide = false;
			messageX = 0;
		}
		messageUntil = -1L;
	}

	/**
	 * Column 0 holds items 0–2 and column 1 holds items 3–5. Items 0 and 3 are the camera
	 * upgrades, allowed once per shop visit through consumed. Money must be strictly greater than
	 * the price, and the price is taken only on success.
	 */
	private void useItem() {
		String text = LanguageResources.noCashText;
		int item = GameTask.shopColumn * 3 + GameTask.shopRow;
		int cost = GameAssets.shopPrices[item];
		boolean affordable = money > cost;
		boolean maxed = false;
		boolean failed = false;
		switch (item) {
			case 0:
				if (affordable && GameTask.cameraLevel < 1 && !consumed) {
					GameTask.cameraLevel = 1;
					consumed = true;
					break;
				}
				failed = true;
				break;
			case 1:
				if (affordable && GameTask.film < 24) {
					GameTask.film += 8;
					GameTask.film = Math.min(24, GameTask.film);
					break;
				}
				failed = true;
				break;
			case 2:
				if (affordable && GameTask.treats < 3) {
					GameTask.treats++;
					break;
				}
				failed = true;
				break;
			case 3:
				if (affordable && GameTask.cameraLevel < 2 && !consumed) {
					GameTask.cameraLevel = 2;
					consumed = true;
					break;
				}
				failed = true;
				break;
			case 4:
				if (affordable && GameTask.wipes < 3) {
					GameTask.wipes++;
					break;
				}
				failed = true;
				break;
			case 5:
				if (affordable && GameTask.umbrellaCharges < 12) {
					GameTask.umbrellaCharges++;
					break;
				}
				failed = true;
				break;
			default:
				break;
		}
		// A camera failure with enough money means it is already owned. Any other failure with
		// enough money means a limit is reached: film 24, treats and wipes 3, umbrella charges 12.
		// Otherwise the text is no cash.
		if (item != 0 && item != 3) {
			maxed = affordable && failed;
		} else if (failed && affordable) {
			text = LanguageResources.alreadyOwnedText;
		}
		if (maxed) {
			text = LanguageResources.cantCarryText;
		}
		if (failed) {
			showMessage(text, 16711680, false);
			try {
				Thread.sleep(300L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
		showMessage(LanguageResources.boughtText, 16750848, false);
		money -= cost;
	}

	/**
	 * Number keys 2, 4, 6, 8 and 5 map to the four directions and fire; only other keys go through
	 * the canvas's own game-action mapping.
	 */
	private static int mapKey(int key) {
		if (key == Canvas.KEY_NUM2) {
			return Canvas.UP;
		}
		if (key == Canvas.KEY_NUM4) {
			return Canvas.LEFT;
		}
		if (key == Canvas.KEY_NUM6) {
			return Canvas.RIGHT;
		}
		if (key == Canvas.KEY_NUM8) {
			return Canvas.DOWN;
		}
		if (key == Canvas.KEY_NUM5) {
			return Canvas.FIRE;
		}
		return displayCanvas.getGameAction(key);
	}

	/**
	 * Only the side lanes can be free. A side lane counts as free when no buffered entry in it has
	 * a column that is 2 mod 3.
	 */
	private boolean isTileFree(int lane) {
		if (lane != 0 && lane != 2) {
			return false;
		}
		int side = lane == 0 ? 0 : 2;
		for (int idx = tileCount - 1; idx >= 0; idx--) {
			if (getTileColumn(idx) % 3 == 2 && getTileLane(idx) == side) {
				return false;
			}
		}
		return true;
	}

	private void handlePlayKey(int key) {
		GameTask.elapsedTicks = 0;
		int action;
		// The cursor moves only when no dog blocks the target cell (see tryAllocate).
		int slot = moveCursor(action = mapKey(key));
		boolean cycleNext = action == Canvas.UP;
		if (slot >= 0 && tryAllocate(0, slot)) {
			screenView.lastSortTick = -1;
			GameTask.playerCell = grid.getItemCell(0);
			int stage = GameTask.playerCell;
			GameTask.playerX = grid.getX(stage);
			GameTask.playerY = grid.getY(stage);
			int column = GameTask.playerCell % 3;
			// Cells 4 and 7 have no aim. Side-column cells are usable only while their lane is on,
			// except the top corners 0 and 2, where cycleNext is forced on instead.
			if (stage != 4 && stage != 7
					&& (laneEnabled[0] || column != 0 || !laneEnabled[0] && GameTask.playerCell == 0)
					&& (laneEnabled[2] || column != 2 || !laneEnabled[2] && GameTask.playerCell == 2)) {
				if (!laneEnabled[0] && GameTask.playerCell == 0 || !laneEnabled[2] && GameTask.playerCell == 2) {
					cycleNext = true;
				}
				// Landing on the same cell again, as when the cursor is clamped at an edge, cycles
				// through its three aims. A new cell starts from aim index 2, and cycleTile moves
				// on to an aim with a listed target.
				if (GameTask.playerCell == GameTask.hoverIndex) {
					GameTask.selectedIndex = (GameTask.selectedIndex + 1) % 3;
					setTileState(cycleNext);
				} else {
					GameTask.hoverIndex = GameTask.playerCell;
					GameTask.selectedIndex = 2;
					int current = GameTask.playerCell;
					if (hitTarget >= 0) {
						setTileState(GameAssets.menuItems[hitTarget].slot == current || isTileFree(current) || cycleNext);
						cycleTile(isTileFree(current));
					} else {
						setTileState(isTileFree(current));
						cycleTile(isTileFree(current));
					}
				}
			} else {
				GameTask.aimLane = 0;
				GameTask.hoverIndex = -1;
				GameTask.selectedIndex = -1;
			}
			if (GameTask.hoverIndex >= 0) {
				updateSelection();
				resetTargetAnimation();
			}
			// Stepping onto the bonus spot makes the player smelly and removes the spot.
			if (GameTask.playerCell == grid.bonusSlot) {
				GameTask.lastHitTime = tick;
				speechLabel.setText(LanguageResources.tipTexts[2]);
				subtitleLabel.setText(LanguageResources.warningTexts[1]);
				GameTask.smelly = true;
				grid.bonusSlot = -1;
			}
			// After a photo, the next four cells the cursor moves to are recorded for kind 2
			// shots.
			if (codeSlot >= 0 && codeCount < 4) {
				codeBuffer[(codeSlot << 2) + codeCount] = GameTask.playerCell;
				codeCount++;
			}
		}
		if (key == Canvas.KEY_NUM0) {
			screenView.clearPending = true;
			requestSound(3, 1);
			GameTask.toolChangeTick = tick;
			// Key 0 cycles currentTool 0 → 3 → 1 → 2 → 0. Entering 1 clears the armed shield.
			switch (GameTask.currentTool) {
				case 0:
					GameTask.currentTool = 3;
					break;
				case 1:
					GameTask.currentTool = 2;
					break;
				case 2:
					GameTask.currentTool = 0;
					break;
				case 3:
					GameTask.currentTool = 1;
					GameTask.umbrellaOpen = false;
					break;
				default:
					break;
			}
		}
		if (action == Canvas.FIRE) {
			useBonusAction();
		}
	}

	/**
	 * Items 9–11 keep their animation. For any other newly aimed item, frameIndex -1 and an old
	 * lastMoveTick make updateAnimation restart it at frame 0 at once.
	 */
	private void resetTargetAnimation() {
		if (GameTask.targetStage < 0) {
			return;
		}
		if (GameTask.targetStage >= 9 && GameTask.targetStage < 12) {
			return;
		}
		if (GameTask.targetStage != GameTask.hoverX) {
			GameTask.hoverX = GameTask.targetStage;
			MenuItem item = GameAssets.menuItems[GameTask.targetStage];
			item.frameIndex = -1;
			item.lastMoveTick = -999;
			updateAnimation();
		}
	}

	/**
	 * Tries up to three successive aims and stops at the first that matches a buffered entry's
	 * lane and column. If none match, the centre lane keeps column 1. Otherwise one more step is
	 * taken, and four steps of three leave the aim one past where it started.
	 */
	private void cycleTile(boolean flag) {
		for (int attempt = 0; attempt < 3; attempt++) {
			GameTask.selectedIndex = (GameTask.selectedIndex + 1) % 3;
			setTileState(flag);
			for (int idx = tileCount - 1; idx >= 0; idx--) {
				if (getTileLane(idx) == GameTask.aimLane && getTileColumn(idx) == GameTask.aimColumn) {
					return;
				}
			}
		}
		if (GameTask.aimLane == 1) {
			GameTask.aimColumn = 1;
			GameTask.selectedIndex = 1;
			return;
		}
		GameTask.selectedIndex = (GameTask.selectedIndex + 1) % 3;
		setTileState(flag);
	}

	private void useBonusAction() {
		screenView.clearPending = true;
		boolean available = true;
		int nextMode = -1;
		switch (GameTask.currentTool) {
			case 0:
				takePhoto();
				return;
			case 1:
				if (GameTask.umbrellaCharges > 0) {
					if (!GameTask.umbrellaOpen) {
						requestSound(3, 1);
					}
					GameTask.umbrellaOpen = true;
					break;
				}
				available = false;
				break;
			case 2:
				if (GameTask.treats > 0) {
					requestSound(3, 1);
					GameTask.treats--;
					int cursor = grid.getItemCell(0);
					// The treat lands next to the cursor: one cell left in the middle and right
					// columns, one cell right in the left column. Example: cursor 3 gives 4, and
					// cursor 5 also gives 4.
					int decoySlot = cursor + (cursor % 3 >= 1 ? -1 : 1);
					// It goes into the highest-index empty decoy slot, or else replaces the slot
					// after the newest decoy.
					int index = (GameTask.newestDecoy + 1) % 3;
					for (int idx = GameTask.decoySlots.length - 1; idx >= 0; idx--) {
						if (GameTask.decoySlots[idx] == -1) {
							index = idx;
							break;
						}
					}
					GameTask.decoyCount = Math.min(3, GameTask.decoyCount + 1);
					GameTask.decoySlots[index] = decoySlot;
					GameTask.decoyX[index] = grid.getX(decoySlot);
					GameTask.decoyY[index] = grid.getY(decoySlot);
					GameTask.throwStartX = GameTask.playerX;
					GameTask.throwStartY = GameTask.playerY;
					GameTask.newestDecoy = index;
					GameTask.throwTick = tick;
				} else {
					available = false;
				}
				// After a treat or a wipe, even an unavailable one, the tool returns to 0, the
				// photo tool.
				nextMode = 0;
				break;
			case 3:
				if (GameTask.wipes > 0) {
					requestSound(3, 1);
					GameTask.wipes--;
					GameTask.lensDirty = false;
				} else {
					available = false;
				}
				nextMode = 0;
				break;
			default:
				break;
		}
		if (!available) {
			GameTask.lastHitTime = tick;
			speechLabel.setText(LanguageResources.remarkTexts[GameTask.currentTool]);
			subtitleLabel.setText(LanguageResources.warningTexts[0]);
		}
		if (nextMode >= 0) {
			GameTask.currentTool = nextMode;
		}
	}

	/**
	 * Scores a photo of whatever is in the viewfinder. Only one photo is allowed per 10 ticks
	 * (lastPhotoTick holds the last photo tick). Each photo costs cameraLevel + 1 from film.
	 */
	private void takePhoto() {
		if (GameTask.lastPhotoTick + 10 > tick) {
			return;
		}
		// No photo can be taken from cells 4 and 7, or from the lower two rows of a side column
		// whose lane is off.
		if (GameTask.playerCell != 4 && GameTask.playerCell != 7) {
			if (!laneEnabled[0] && GameTask.playerCell % 3 == 0 && GameTask.playerCell >= 3) {
				return;
			}
			if (!laneEnabled[2] && GameTask.playerCell % 3 == 2 && GameTask.playerCell >= 3) {
				return;
			}
			// A photo uses cameraLevel + 1 film and multiplies its points by the same amount. With
			// too little film, only a warning is shown.
			spentCost = GameTask.cameraLevel + 1;
			if (GameTask.film - spentCost < 0) {
				GameTask.lastHitTime = tick;
				speechLabel.setText(LanguageResources.remarkTexts[0]);
				subtitleLabel.setText(LanguageResources.warningTexts[0]);
				requestSound(3, 1);
				return;
			}
			requestSound(5, spentCost);
			MenuItem target = GameTask.currentScene;
			int aimX = 0;
			int aimY = 0;
			if (GameTask.targetStage >= 0 || GameTask.groundIndex >= 0) {
				aimX = target.posX;
				aimY = target.posY;
			}
			GameTask.photoX = aimX;
			GameTask.photoY = aimY;
			GameTask.photoTarget = GameTask.targetStage;
			if (GameTask.photoTarget < 0) {
				GameTask.photoTarget = GameTask.groundIndex;
			}
			int value = 0;
			if (GameTask.photoTarget >= 0) {
				// Photo value falls off with distance from the viewfinder centre.
				int offsetX = aimX - (GameAssets.roomSprite.x - 12 + (GameAssets.roomSprite.width >> 1));
				int offsetY = aimY - (GameAssets.roomSprite.y - 9 + (GameAssets.roomSprite.height >> 1));
				// Accuracy is 100 minus the larger of the x and y offsets, as a percentage of half
				// the viewfinder width less 8, kept within 0–100. Example: width 88 gives a range
				// of 40, so an offset of (10, -20) scores 50.
				int accuracy = 100 - Math.min(100, Math.max(
						Math.max(Math.abs(offsetX), Math.abs(offsetY)) * 100 / (GameAssets.roomSprite.width - 8 >> 1), 0));
				if (target != null) {
					// Worked value: accuracy 50 and target value 50 give 60 * 50 / 100 = 30. An
					// entry extra (ammo) of 4 adds bonus 2, giving 30 * 12 / 10 + 2 = 38. A dirty
					// lens halves that to 19, and rounding down to even gives 18. With no target
					// the value stays 0.
					value = (accuracy + 10) * target.value / 100;
					if (GameTask.ammo >= 0) {
						int bonus = GameTask.ammo <= 5 ? 2 : 3;
						value = value * (10 + bonus) / 10 + bonus;
					}
					// A photo of a target starts recording the next four cursor cells into this
					// cell's group in codeBuffer.
					codeSlot = GameTask.playerCell;
					codeCount = 0;
				}
				if (GameTask.lensDirty) {
					value >>= 1;
				}
				value = value >> 1 << 1;
			}
			// Each point is worth 29 money. Example: value 18 at cameraLevel 1 gives 36 points,
			// 1044 pending money and 36 pending score.
			int points = value * spentCost;
			pendingMoney += points * 29;
			pendingScore += points;
			GameTask.bonus = points;
			GameTask.targetY = spentCost;
			if (target != null) {
				int targetEntry = GameTask.wallIndex;
				// The reaction text and popup change at most once every 50 ticks.
				if (GameTask.anchorX + 50 < tick) {
					GameTask.anchorX = tick;
					hudLabel.setText(LanguageResources.reactionTexts[(GameTask.photoTarget
							+ LanguageResources.reactionTexts.length) % LanguageResources.reactionTexts.length]);
					Frame view = GameAssets.roomSprite;
					int offset = target.isSelected ? view.width : SplashSpriteScreen.smallFontHeight + (GameAssets.cameraSprite.height >> 1) - 2;
					popupLabel.setPosition(view.x + (view.width >> 1), view.y + offset);
				}
				// A photo of an item below 9, taken while nothing is flying, draws a reply. The
				// first shot comes from the photographed entry toward the cursor and repeats up to
				// min(3, level / 2) times. Followers come from the listed entries in turn toward
				// cells next to the cursor, each arriving 2 ticks after the previous one.
				if (GameTask.photoTarget < 9 && slotCount == 0) {
					target.seedIndex = GameTask.playerCell;
					Actor first = shots[0];
					int count = this.tileCount;
					int followers = shotLimit - 1;
					if (targetEntry >= 0) {
						placeShot(first, targetEntry, GameTask.playerCell);
						first.repeats = Math.min(3, levelNumber >> 1);
						first.duration = MenuItem.flightTime * 8 / 10 - (2 - first.delay);
						slotCount = 1;
						first.repeatIndex = 0;
					}
					if (count > 1) {
						for (int idx = 0; idx < followers; idx++) {
							Actor shot = shots[idx + 1];
							placeShot(shot, idx % count, pickTile(GameTask.playerCell, idx));
							shot.duration = MenuItem.flightTime + (idx << 1) - (2 - shot.delay);
						}
						slotCount = followers + 1;
					}
				}
			}
			GameTask.film -= spentCost;
			if (GameTask.film < 0) {
				GameTask.film = 0;
			}
			// A remark suggests the next camera upgrade once money plus pending money exceeds its
			// price.
			if (GameTask.cameraLevel == 0 && money + pendingMoney > GameAssets.shopPrices[0]
					|| GameTask.cameraLevel == 1 && money + pendingMoney > GameAssets.shopPrices[3]) {
				GameTask.lastHitTime = tick;
				speechLabel.setText(LanguageResources.remarkTexts[4]);
				subtitleLabel.setText(LanguageResources.warningTexts[0]);
			}
			GameTask.lastPhotoTick = tick;
			GameTask.lastPhotoCell = GameTask.playerCell;
			GameTask.isHit = true;
			if (GameTask.aimLane == 1) {
				GameTask.photoPose = GameTask.targetStage < 0 && GameTask.groundIndex < 0 ? -1 : 1;
			} else {
				// The side-lane pose comes from the aim column as aimColumn / 3 + aimColumn % 3.
				// Example: column 7 gives 3.
				GameTask.photoPose = (GameTask.aimColumn / 3 + GameTask.aimColumn % 3) % 6;
			}
			// The record's seven ints are the fields advanceReplay restores, in the same order.
			replayBuffer[replayCount % replayBuffer.length] = new int[] { GameTask.bonus, GameTask.targetY,
					GameTask.photoX, GameTask.photoY, GameTask.photoTarget, GameTask.photoPose, GameTask.ammo };
			replayCount++;
			// Dog pause timers are set in the past, so every dog moves on its next update, and
			// within 20 ticks of this photo they head for the middle column.
			for (int idx = thiefCount; idx < thiefCount + dogCount; idx++) {
				levelActors[idx].timer = -999;
			}
			return;
		}
	}

	/**
	 * A dog standing on the target cell blocks the move and false is returned. The dog is bumped,
	 * so it waits 10 ticks before moving on, and the first bump shows a remark. Otherwise the grid
	 * key is linked to the cell.
	 */
	private boolean tryAllocate(int key, int slot) {
		int count = this.actorCount;
		for (int idx = 0; idx < count; idx++) {
			Body body = levelActors[idx];
			if (body.kind == 0 && body.lastTileY == slot) {
				body.lastMoveTick = tick;
				GameTask.prevY = body.lastMoveTick;
				dustEffect.setText("@#$%");
				if (GameTask.lastPressX < 0) {
					GameTask.lastPressX = tick;
					GameTask.lastHitTime = tick;
					speechLabel.setText(LanguageResources.remarkTexts[6]);
					subtitleLabel.setText(LanguageResources.warningTexts[2]);
				}
				requestSound(4, 1);
				startVibration();
				return false;
			}
		}
		grid.link(key, slot);
		return true;
	}

	/**
	 * Finds the buffered entry under the current aim, scanning from the last entry back. A
	 * middle-lane entry counts only while the visiting target is at the cursor's cell and visible.
	 * A match sets wallIndex (used for the photo reply), the targeted item and ammo from the
	 * entry's extra field; with no match the HUD text is cleared.
	 */
	private void updateSelection() {
		// groundIndex only remembers targets above 0.
		if (GameTask.targetStage > 0) {
			GameTask.groundIndex = GameTask.targetStage;
		}
		GameTask.targetStage = -1;
		if (GameTask.playerCell != 4 && GameTask.playerCell != 7) {
			int column = GameTask.aimColumn;
			int lane = GameTask.aimLane;
			boolean found = false;
			int idx = this.tileCount - 1;
			while (idx >= 0) {
				int tileLane;
				if (getTileColumn(idx) == column && (tileLane = getTileLane(idx)) == lane) {
					if (tileLane == 1) {
						if (GameAssets.menuItems[getTileItem(idx)].slot == GameTask.playerCell && GameTask.targetVisible) {
							found = true;
						}
					} else {
						found = true;
					}
				}
				if (!found) {
					idx--;
					continue;
				}
				GameTask.wallIndex = idx;
				GameTask.targetStage = getTileItem(idx);
				GameTask.currentScene = GameAssets.menuItems[GameTask.targetStage];
				GameTask.ammo = getTileExtra(idx);
				break;
			}
			if (!found) {
				hudLabel.setText("");
			}
			return;
		}
	}

	/**
	 * Turns the hover cell and selectedIndex into an aim lane and column. Side columns count down
	 * from 8, 7 or 6 by three per index, so cell 3 with index 1 gives column 4. Top corners with
	 * centre set, and cell 1, aim at the middle lane's column 1. lastIndex becomes twice the
	 * column, and the previous targets are dropped.
	 */
	private static void setTileState(boolean centre) {
		int row = GameTask.selectedIndex * 3;
		switch (GameTask.hoverIndex) {
			case 0:
				if (centre) {
					GameTask.aimLane = 1;
					GameTask.aimColumn = 1;
					GameTask.selectedIndex = 1;
					break;
				}
				GameTask.aimLane = 0;
				GameTask.aimColumn = 8 - row;
				break;
			case 1:
				GameTask.aimLane = 1;
				GameTask.aimColumn = 1;
				GameTask.selectedIndex = 1;
				break;
			case 2:
				if (centre) {
					GameTask.aimLane = 1;
					GameTask.aimColumn = 1;
					GameTask.selectedIndex = 1;
					break;
				}
				GameTask.aimLane = 2;
				GameTask.aimColumn = 8 - row;
				break;
			case 3:
				GameTask.aimLane = 0;
				GameTask.aimColumn = 7 - row;
				break;
			case 5:
				GameTask.aimLane = 2;
				GameTask.aimColumn = 7 - row;
				break;
			case 6:
				GameTask.aimLane = 0;
				GameTask.aimColumn = 6 - row;
				break;
			case 8:
				GameTask.aimLane = 2;
				GameTask.aimColumn = 6 - row;
				break;
			default:
				break;
		}
		GameTask.targetStage = -1;
		GameTask.groundIndex = -1;
		GameTask.lastIndex = GameTask.aimColumn << 1;
	}

	/**
	 * Returns the neighbouring cell in the 3×3 grid, clamped at the edges, or -1 for keys that are
	 * not moves. Example: cell 2 with RIGHT returns 2 again.
	 */
	private static int moveCursor(int action) {
		int current;
		int column = (current = GameTask.playerCell) % 3;
		int row = current / 3;
		switch (action) {
			case Canvas.UP:
				row = Math.max(0, row - 1);
				break;
			case Canvas.LEFT:
				column = Math.max(0, column - 1);
				break;
			case Canvas.RIGHT:
				column = Math.min(2, column + 1);
				break;
			case Canvas.DOWN:
				row = Math.min(2, row + 1);
				break;
			default:
				return -1;
		}
		return column + row * 3;
	}

	/**
	 * An image named by the first app property is used when present. Otherwise the text from the
	 * second property, padded with two newlines, is wrapped and its line ends are handed to the
	 * splash view.
	 */
	private void loadSplash() {
		String imagePath;
		if ((imagePath = mainMidlet.getAppProperty(MainMIDlet.splashKeys[0])) != null) {
			try {
				SplashSpriteScreen.splashImage = Image.createImage(imagePath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		SplashSpriteScreen.splashText = mainMidlet.getAppProperty(MainMIDlet.splashKeys[1]);
		wrapText(SplashSpriteScreen.splashText + " \n\n");
		SplashSpriteScreen.splashBreaks = pageOffsets;
	}

	/**
	 * Works on a copy of the menu texts, so setupMainMenu can blank item 0 without changing the
	 * shared list.
	 */
	private void showMainMenu() {
		setCommandsMenu();
		menuItems = LanguageResources.copyStrings(LanguageResources.menuTexts);
		if (mainMidlet.hasGetMoreGames()) {
			String[] items = new String[menuItems.length + 1];
			for (int idx = 0; idx < menuItems.length; idx++) {
				items[idx] = menuItems[idx];
			}
			items[items.length - 1] = LanguageResources.moreGamesText;
			menuItems = items;
			setListRange();
		}
		menuMode = 0;
		setupMainMenu();
		screenView.setPaging(false);
	}

	/**
	 * menuMode 8 is the first-run language list. After a pick it moves to the start screen, and it
	 * offers no back key.
	 */
	private void showLanguageMenu() {
		menuItems = LanguageResources.getLanguageNames();
		menuMode = 8;
		setListRange();
	}

	/**
	 * menuMode 9 is the language list reached from settings. Both back and a pick return to
	 * settings.
	 */
	private void showLanguageChooser() {
		menuItems = LanguageResources.getLanguageNames();
		setListRange();
		menuMode = 9;
		setCommandsBack();
		screenView.setPaging(true);
	}

	/**
	 * menuMode values: 0 main menu, 1 high scores, 3 about text, 4 settings, 5 help topics, 6 and
	 * 7 help pages, 8 and 9 language lists. On the main menu, rows 0–6 are continue, new game,
	 * high scores, settings, help, about and more games.
	 */
	private void handleMainMenuKey(int key) {
		int action = mapKey(key);
		switch (menuMode) {
			case 0:
				if (key == -6) {
					return;
				}
				// The right soft key saves progress before showing the exit confirmation.
				if (key == -7) {
					saveProgress();
					mode = 10;
					screenView.setScreen(12);
					return;
				}
				switch (action) {
					case Canvas.UP:
						screenView.moveUp();
						return;
					case Canvas.DOWN:
						screenView.moveDown();
						return;
					case Canvas.FIRE:
						switch (selectedRow) {
							case 0:
								// Continue resumes a level still in memory; otherwise it loads
								// record 0 when that holds a save.
								if (levelNumber != -1) {
									screenView.clearPending = true;
									if (musicPending) {
										soundPlayer.stop();
										musicPending = false;
									}
									mode = 4;
									screenView.setScreen(3);
									timerRunning = true;
									inMenu = false;
									setCommandsGame();
									return;
								}
								if (saveStore.getRecordData(0).length >= 10) {
									soundPlayer.stop();
									GameAssets.initGame();
									loadSave(saveStore.getRecordData(0));
									setCommandsGame();
									return;
								}
								break;
							// New game resets inventory and totals, erases the save, and goes
							// through handleState(4), which preloads the assets on another thread.
							case 1:
								GameAssets.initMenuItems();
								soundPlayer.stop();
								levelNumber = 1;
								GameAssets.loadHomeShop(true);
								GameTask.film = 16;
								GameTask.lives = 1;
								GameTask.health = 100;
								GameTask.cameraLevel = 0;
								GameTask.umbrellaCharges = 3;
								GameTask.wipes = 1;
								GameTask.treats = 1;
								saveStore.setRecordData(0, new byte[1]);
								hasSavedGame = false;
								money = 0;
								score = 0;
								mode = 2;
								System.currentTimeMillis();
								screenView.setScreen(4);
								handleState(4);
								timerRunning = true;
								inMenu = false;
								return;
							case 2:
								pushMenuHistory();
								showHighScores();
								return;
							case 3:
								showSettings();
								return;
							case 4:
								showInfoMenu();
								setCommandsBack();
								return;
							case 5:
								menuMode = 3;
								title = menuItems[selectedRow] + "";
								pushMenuHistory();
								wrapText(LanguageResources.getAboutText() + "\n");
								setCommandsBack();
								return;
							case 6:
								((GameCanvas) displayCanvas).openMoreGames();
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			// On text pages, the right soft key goes back to the list they came from, and UP and
			// DOWN scroll between page 0 and pageTotal.
			case 1:
			case 3:
			case 6:
			case 7:
				if (key == -6) {
					return;
				}
				if (key == -7) {
					switch (menuMode) {
						case 1:
							selectedRow = 2;
							showMainMenu();
							break;
						case 3:
							selectedRow = 5;
							showMainMenu();
							break;
						case 6:
						case 7:
							showInfoMenu();
							break;
						default:
							break;
					}
					return;
				}
				switch (action) {
					case Canvas.UP:
						pageIndex = Math.max(0, pageIndex - 1);
						break;
					case Canvas.DOWN:
						pageIndex = Math.min(pageTotal, pageIndex + 1);
						break;
					default:
						break;
				}
				return;
			case 4:
			case 5:
			case 8:
			case 9:
				if (key == -6) {
					return;
				}
				// Back from settings restores row 3 of the main menu, and back from help topics
				// restores row 4. Back from the settings language list returns to settings.
				if (key == -7 && menuMode != 8) {
					if (menuMode == 9) {
						selectedRow = 0;
						showSettings();
						return;
					}
					selectedRow = menuMode == 4 ? 3 : 4;
					showMainMenu();
					return;
				}
				switch (action) {
					case Canvas.UP:
						screenView.moveUp();
						break;
					case Canvas.DOWN:
						screenView.moveDown();
						break;
					case Canvas.FIRE: {
						if (menuMode != 8 && menuMode != 9) {
							if (menuMode == 4) {
								// Settings rows shift by one when a language row is present:
								// language, music, vibration, or just music and vibration. A
								// toggle saves the settings and rebuilds the list so the labels
								// match.
								if (selectedRow == 0 && LanguageResources.hasLanguageChoice()) {
									showLanguageChooser();
								} else if (!LanguageResources.hasLanguageChoice() && selectedRow == 0
										|| LanguageResources.hasLanguageChoice() && selectedRow == 1) {
									musicOn = !musicOn;
									if (musicOn) {
										requestSound(7, 1);
										musicPending = true;
									} else {
										soundPlayer.stop();
										try {
											soundPlayer.release();
										} catch (Exception e) {
										}
									}
								} else {
									vibrationOn = !vibrationOn;
									startVibration();
								}
								if (selectedRow == 0 && LanguageResources.hasLanguageChoice()) {
									break;
								}
								saveSettings();
								showSettings();
								break;
							}
							title = menuItems[selectedRow] + "";
							if (selectedRow == 0) {
								menuMode = 6;
								wrapText(LanguageResources.howToPlayText);
								break;
							}
							if (selectedRow == 1) {
								menuMode = 7;
								wrapText(LanguageResources.controlsText);
								break;
							}
							if (selectedRow == 2) {
								menuMode = 7;
								wrapText(LanguageResources.itemsText);
								break;
							}
							if (selectedRow == 3) {
								menuMode = 7;
								wrapText(LanguageResources.tipsText);
							}
							break;
						}
						// The selected row is compared with each language's position in the list,
						// and a non-negative result from setLanguage means the language was
						// applied.
						int result = 0;
						if (selectedRow == LanguageResources.getLanguageIndex((short) 1)) {
							result = LanguageResources.setLanguage(1);
						} else if (selectedRow == LanguageResources.getLanguageIndex((short) 16)) {
							result = LanguageResources.setLanguage(16);
						} else if (selectedRow == LanguageResources.getLanguageIndex((short) 2)) {
							result = LanguageResources.setLanguage(2);
						} else if (selectedRow == LanguageResources.getLanguageIndex((short) 8)) {
							result = LanguageResources.setLanguage(8);
						} else if (selectedRow == LanguageResources.getLanguageIndex((short) 4)) {
							result = LanguageResources.setLanguage(4);
						}
						if (result >= 0) {
							if (menuMode == 8) {
								screenView.setScreen(0);
								mode = 0;
								selectedRow = hasSavedGame ? 0 : 1;
							} else if (menuMode == 9) {
								selectedRow = 0;
								showSettings();
							}
							saveSettings();
						}
						break;
					}
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Unlike levelComplete, this keeps the current tick and score, so a later continue resumes
	 * mid-level.
	 */
	public final void saveProgress() {
		if (levelNumber > 0) {
			saveStore.setRecordData(0, buildSave(levelNumber));
		}
	}

	/**
	 * Pushes the current row so the view can restore it on the way back.
	 */
	private void pushMenuHistory() {
		SplashSpriteScreen.indexStack.addElement(new Integer(selectedRow));
		SplashSpriteScreen.restoreIndex = true;
	}

	/**
	 * Both soft keys get blank, space-only labels. Every setCommands method swaps the pair the
	 * same way: remove the old pair, build the new one, add it.
	 */
	private void setCommandsNone() {
		if (commandSet == 0) {
			return;
		}
		commandSet = 0;
		removeCommand(leftCommand);
		removeCommand(rightCommand);
		leftCommand = makeCommand(" ", false);
		rightCommand = makeCommand(" ", true);
		addCommand(leftCommand);
		addCommand(rightCommand);
	}

	private void setCommandsGame() {
		if (commandSet == 1) {
			return;
		}
		commandSet = 1;
		removeCommand(leftCommand);
		removeCommand(rightCommand);
		leftCommand = makeCommand(LanguageResources.commandTexts[8] + "", false);
		rightCommand = makeCommand(LanguageResources.optionTexts[4] + "", true);
		addCommand(leftCommand);
		addCommand(rightCommand);
	}

	private void setCommandsMenu() {
		if (commandSet == 7) {
			return;
		}
		commandSet = 7;
		removeCommand(leftCommand);
		removeCommand(rightCommand);
		leftCommand = makeCommand(" ", false);
		rightCommand = makeCommand(LanguageResources.commandTexts[3], true);
		addCommand(leftCommand);
		addCommand(rightCommand);
	}

	private void setCommandsBack() {
		if (commandSet == 2) {
			return;
		}
		commandSet = 2;
		removeCommand(leftCommand);
		removeCommand(rightCommand);
		leftCommand = makeCommand(" ", false);
		rightCommand = makeCommand(LanguageResources.commandTexts[2], true);
		addCommand(leftCommand);
		addCommand(rightCommand);
	}

	private void showInfoMenu() {
		setCommandsBack();
		menuItems = LanguageResources.copyStrings(LanguageResources.helpTopicTexts);
		setListRange();
		screenView.setPaging(true);
		menuMode = 5;
	}

	/**
	 * Makes every item of menuItems selectable.
	 */
	private void setListRange() {
		SplashSpriteScreen.itemCount = menuItems.length;
		SplashSpriteScreen.lastItem = menuItems.length - 1;
		SplashSpriteScreen.firstItem = 0;
	}

	private void saveSettings() {
		saveStore.setMusicOn(musicOn);
		saveStore.setVibrationOn(vibrationOn);
		saveStore.setLanguage(LanguageResources.getLanguage());
	}

	/**
	 * The labels show the current state: commandTexts 4 or 5 for music, and 6 or 7 for vibration.
	 */
	private void showSettings() {
		menuMode = 4;
		int musicLabel = musicOn ? 4 : 5;
		int vibrationLabel = vibrationOn ? 6 : 7;
		if (LanguageResources.hasLanguageChoice()) {
			menuItems = new String[] { LanguageResources.commandTexts[9], LanguageResources.commandTexts[musicLabel] + "",
					LanguageResources.commandTexts[vibrationLabel] };
		} else {
			menuItems = new String[] { LanguageResources.commandTexts[musicLabel] + "", LanguageResources.commandTexts[vibrationLabel] };
		}
		setListRange();
		screenView.setPaging(true);
		setCommandsBack();
	}

	private boolean isLaneActive(int lane) {
		return laneEnabled[lane];
	}

	/**
	 * Ten raw ticks make one level tick.
	 */
	public final int getLevelTick() {
		return tick / 10;
	}

	/**
	 * Arms or disarms both distractors together.
	 */
	public final void setDistractors(boolean enabled) {
		actors[0].isActive = enabled;
		actors[1].isActive = enabled;
		hasDistractor = enabled;
	}

	// Stores values as base-100 digits so that every byte stays positive.
	private byte[] buildSave(int level) {
		byte[] data = new byte[20];
		// Layout: bytes 0–3 money, 4–9 inventory, 10 level, 11 camera-upgrade flag, 12–14 tick,
		// 15–16 score, 17 health, 18 flag bits (1 smelly, 2 dirty lens, 4 umbrella open), 19 tool.
		// Example: money 123456 is stored as 56, 34, 12, 0.
		data[0] = (byte) (money % 100);
		data[1] = (byte) (money / 100 % 100);
		data[2] = (byte) (money / 10000 % 100);
		data[3] = (byte) (money / 1000000 % 100);
		data[4] = (byte) GameTask.lives;
		data[5] = (byte) GameTask.film;
		data[6] = (byte) GameTask.cameraLevel;
		data[7] = (byte) GameTask.wipes;
		data[8] = (byte) GameTask.treats;
		data[9] = (byte) GameTask.umbrellaCharges;
		data[10] = (byte) level;
		data[11] = (byte) (consumed ? 1 : 0);
		data[12] = (byte) (tick % 100);
		data[13] = (byte) (tick / 100 % 100);
		data[14] = (byte) (tick / 10000 % 100);
		data[15] = (byte) (score % 100);
		data[16] = (byte) (score / 100 % 100);
		data[17] = (byte) GameTask.health;
		data[18] = (byte) ((GameTask.smelly ? 1 : 0) + ((GameTask.lensDirty ? 1 : 0) << 1)
				+ ((GameTask.umbrellaOpen ? 1 : 0) << 2));
		data[19] = (byte) GameTask.currentTool;
		return data;
	}

	/**
	 * Records shorter than 20 bytes are rejected. startStage runs first, so the values restored
	 * after it stand. The saved tick becomes startTick, which handleState(5) and resetLevelState
	 * copy into tick.
	 */
	private boolean loadSave(byte[] data) {
		if (data == null) {
			return false;
		}
		if (data.length < 20) {
			return false;
		}
		levelNumber = data[10];
		startStage(levelNumber);
		money = data[0] + data[1] * 100 + data[2] * 10000 + data[3] * 1000000;
		GameTask.lives = data[4];
		GameTask.film = data[5];
		GameTask.cameraLevel = data[6];
		GameTask.wipes = data[7];
		GameTask.treats = data[8];
		GameTask.umbrellaCharges = data[9];
		GameTask.health = data[17];
		GameTask.smelly = data[18] % 2 == 1;
		GameTask.lensDirty = (data[18] >> 1) % 2 == 1;
		GameTask.umbrellaOpen = (data[18] >> 2) % 2 == 1;
		GameTask.currentTool = data[19];
		consumed = data[11] == 1;
		score = data[15] + data[16] * 100;
		mode = 4;
		timerRunning = false;
		screenView.setScreen(5);
		startTick = data[12] + data[13] * 100 + data[14] * 10000;
		showLevelTitle();
		return true;
	}

	/**
	 * Left-pads the second column to seven digits. Example: 1234 becomes 0001234.
	 */
	private void setScoreTable(String[][] table) {
		this.scoreTable = table;
		for (int idx = this.scoreTable.length - 1; idx >= 0; idx--) {
			String padded = "0000000" + this.scoreTable[idx][1];
			int length = padded.length();
			this.scoreTable[idx][1] = padded.substring(length - 7, length);
		}
	}

	public final void resetLevelState() {
		hitTarget = -1;
		pendingMoney = 0;
		pendingScore = 0;
		score = 0;
		screenView.lastSortTick = -999;
		screenView.frameCount = -100;
		// Each last/current pair starts out different, so the next paint runs both the half-tick
		// and the level-tick steps at once.
		lastHalfTick = -999;
		halfTickNow = -998;
		lastLevelTick = -999;
		levelTickNow = -998;
		tick = startTick;
		GameTask.resetState();
		slotCount = 0;
		grid.bonusSlot = -1;
		grid.bonusTick = -999;
		for (int idx = 0; idx < shots.length; idx++) {
			Actor shot = shots[idx];
			shot.startTick = -999;
			shot.idle = true;
		}
		tileCount = 0;
	}

	/**
	 * Drives a visit over 80 ticks in phases of 10. Phases 0–6 keep pendingKind 3, so updateLayout
	 * leaves the buffer alone, and phases 3–6 make the target visible. Exposure comes every third
	 * phase, offset by bounceMode, which phase 0 picks at random.
	 */
	private void positionTarget(MenuItem item, int itemId) {
		if (item.spawnTick + 80 > tick) {
			int phase = (tick - item.spawnTick) / 10;
			pendingKind = phase < 7 ? 3 : -1;
			GameTask.targetVisible = phase >= 3 & phase <= 6;
			boolean fromLeft = itemId == 9;
			// The slot is 0 in phases 1–2, 1 in phases 3–4 and 2 in phases 5–6; item 9 uses it as
			// is, and other items use it mirrored. Example: phase 5 gives (2 >> 1) + 1 = 2.
			item.slot = Math.min((phase - 3 >> 1) + 1, 2);
			if (!fromLeft) {
				item.slot = 2 - item.slot;
			}
			if (phase > 0) {
				if (GameTask.bounceMode == 0) {
					GameTask.targetExposed = (phase - 1) % 3 == 0;
				} else {
					GameTask.targetExposed = phase % 3 == 0;
				}
			} else {
				GameTask.targetExposed = false;
			}
			// For phases 1–6, four entries are written. Three selectable items go in one side
			// lane, which switches sides after phase 4, at columns bounceMode * 6 up to two more.
			// The visitor itself goes in the middle lane at column 1 with extra 6.
			if (phase != 0) {
				if (phase < 7) {
					tileCount = 4;
					int lane;
					if (phase <= 4) {
						if (!fromLeft) {
							lane = 2;
						} else {
							lane = 0;
						}
					} else if (fromLeft) {
						lane = 2;
					} else {
						lane = 0;
					}
					int column = GameTask.bounceMode * 6;
					int[] indices = GameAssets.selectableIndices;
					tileBuffer[0] = indices[GameTask.bounceMode];
					tileBuffer[4] = indices[GameTask.bounceMode + 1];
					tileBuffer[8] = indices[GameTask.bounceMode + 2];
					tileBuffer[1] = lane;
					tileBuffer[5] = lane;
					tileBuffer[9] = lane;
					tileBuffer[2] = column;
					tileBuffer[6] = column + 1;
					tileBuffer[10] = column + 2;
					tileBuffer[3] = -1;
					tileBuffer[7] = -1;
					tileBuffer[11] = -1;
					tileBuffer[12] = itemId;
					tileBuffer[13] = 1;
					tileBuffer[14] = 1;
					tileBuffer[15] = 6;
				}
				return;
			}
			GameTask.bounceMode = GameAssets.nextRandom() % 2;
		} else {
			hitTarget = -1;
			GameTask.targetExposed = false;
			GameTask.targetVisible = false;
			pendingKind = -1;
		}
	}

	/**
	 * After MenuItem.delay, the offset follows 2 * v * p / duration - v * p² / durationSquared,
	 * with p capped at duration, so the motion slows toward its end. Example: velocityX 30,
	 * duration 10 and durationSquared 100 give 30 - 7 = 23 at p 5 and 60 - 30 = 30 at the end. The
	 * result is placed around the same viewfinder centre that takePhoto measures from.
	 */
	public final void updateTargetPosition(MenuItem item) {
		int elapsed = tick - item.lastMoveTick;
		int x = item.drawX1;
		int y = item.drawY1;
		if (elapsed > MenuItem.delay) {
			int progress;
			if ((progress = elapsed - MenuItem.delay) > MenuItem.duration) {
				progress = MenuItem.duration;
			}
			int divisor = MenuItem.durationSquared;
			int squared = progress * progress;
			int dragX = item.velocityX * squared / divisor;
			x += (item.velocityX * progress / MenuItem.duration << 1) - dragX;
			int dragY = item.velocityY * squared / divisor;
			y += (item.velocityY * progress / MenuItem.duration << 1) - dragY;
		}
		if (MenuItem.mirrored) {
			x *= -1;
		}
		item.posX = x + (GameAssets.roomSprite.x - 12 + (GameAssets.roomSprite.width >> 1));
		item.posY = y + (GameAssets.roomSprite.y - 9 + (GameAssets.roomSprite.height >> 1));
	}

	/**
	 * Steps holdIndex through the recorded photos in a loop and copies the record into the
	 * GameTask photo fields. An empty slot leaves the previous photo's fields in place.
	 */
	private void advanceReplay() {
		if (replayCount == 0) {
			return;
		}
		GameTask.replayFrames++;
		GameTask.holdIndex = (GameTask.holdIndex + 1) % replayCount;
		GameTask.pathList = replayBuffer[GameTask.holdIndex % replayBuffer.length];
		if (GameTask.pathList == null) {
			return;
		}
		int[] entry = GameTask.pathList;
		GameTask.bonus = entry[0];
		GameTask.targetY = entry[1];
		GameTask.photoX = entry[2];
		GameTask.photoY = entry[3];
		GameTask.photoTarget = entry[4];
		GameTask.photoPose = entry[5];
		GameTask.ammo = entry[6];
	}

	private static void replaceChar(char[] chars, char from, char to) {
		for (int idx = 0; idx < chars.length; idx++) {
			if (chars[idx] == from) {
				chars[idx] = to;
			}
		}
	}

	// Splits the text into lines at most 118 pixels wide, breaking at spaces where possible.
	public final void wrapText(String text) {
		this.textChars = text.toCharArray();
		char[] chars = this.textChars;
		int length = chars.length;
		Font font = SplashSpriteScreen.textFont;
		int lineHeight = SplashSpriteScreen.textFontHeight;
		// The offset array is sized from the width of W: twice the number of lines that many W
		// characters would fill, plus one.
		pageOffsets = new int[(length / (118 / font.charWidth('W')) + 1) * 2 + 1];
		int areaHeight = 128 - lineHeight;
		int start = 0;
		int line = 1;
		for (int idx = 0; idx < pageOffsets.length; idx++) {
			pageOffsets[idx] = -1;
		}
		pageOffsets[0] = 0;
		try {
			do {
				if (start >= length) {
					break;
				}
				int count = 0;
				int width = font.charWidth(chars[start]);
				int end;
				for (end = start; end < length - 2 && width < 118 && chars[end] != '\n'; end++) {
					width += font.charWidth(chars[end + 1]);
					count++;
				}
				// A line that did not end at a newline is cut after its last space. With no space,
				// it is cut two characters short of the scanned count.
				if (chars[end] != '\n') {
					if (end == length - 1) {
						count++;
					} else {
						int split;
						for (split = count - 1; split > 0 && chars[start + split] != ' '; split--) {
						}
						if (split > 0) {
							split++;
						}
						if (split == 0) {
							split = count - 2;
						}
						count = split;
					}
				}
				// Each entry records where a line ends. The next line starts one character later,
				// skipping the space or newline there.
				pageOffsets[line++] = count + start;
				start = count + start + 1;
			} while (pageOffsets[line - 1] + 2 < length);
		} catch (Exception e) {
		}
		pageCount = line;
		pageTotal = Math.max(0, 1 + line - areaHeight / lineHeight);
		pageIndex = 0;
		// Newlines and underscores become spaces only after the breaks are found, so newlines
		// still end lines.
		replaceChar(this.textChars, '\n', ' ');
		replaceChar(this.textChars, '_', ' ');
		setCommandsBack();
	}

	/**
	 * High scores always use four pages.
	 */
	public final void showHighScores() {
		pageTotal = 4;
		title = LanguageResources.menuTexts[2];
		setScoreTable(saveStore.getHighScores());
		screenView.setScreen(2);
		mode = 1;
		menuMode = 1;
		setCommandsBack();
	}

	public static void showDisplay() {
		Display.getDisplay(mainMidlet).setCurrent(displayCanvas);
	}

	/**
	 * Loops until loopThread no longer refers to this thread, so starting a new loop ends this
	 * one. Each pass ticks, repaints synchronously and sleeps 32 ms.
	 */
	public final void run() {
		Thread thread = Thread.currentThread();
		while (thread == loopThread) {
			tick();
			displayCanvas.repaint();
			displayCanvas.serviceRepaints();
			try {
				Thread.sleep(32L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Each call starts a fresh loop thread, and an older loop ends at its next check.
	 */
	public final void start() {
		loopThread = new Thread(this);
		loopThread.start();
	}

	/**
	 * Each show starts a new GameTask session and clears the view. The menu music plays on return
	 * unless skipNextShow asks to skip it once.
	 */
	public final void onShow() {
		session = new GameTask();
		screenView.clearPending = true;
		if (mode == 1 && !GameCanvas.skipNextShow) {
			requestSound(7, 1);
		}
		GameCanvas.skipNextShow = false;
	}

	/**
	 * maxSlotLength grows every two levels: levels 1–2 give 1 and levels 3–4 give 2. The side
	 * lanes get opposite parities, or -1 for both when either side lane is off. The middle lane is
	 * a fixed 100-position table with item 10 at 49 and item 9 at 99, and every other position is
	 * empty.
	 */
	public final void buildGrid(int seed) {
		TileTable.maxSlotLength = this.levelNumber + 1 >> 1;
		TileTable.init(seed);
		int parity = GameAssets.nextRandom() % 2;
		waves[0] = new TileTable();
		waves[1] = new TileTable();
		waves[2] = new TileTable();
		waves[0].parity = parity;
		waves[2].parity = 1 - parity;
		if (!laneEnabled[0] || !laneEnabled[2]) {
			waves[0].parity = -1;
			waves[2].parity = -1;
		}
		waves[0].rebuild();
		waves[2].rebuild();
		TileTable middle = waves[1];
		middle.tileIds = null;
		middle.tileTypes = null;
		middle.tileIndex = null;
		int[] ids = new int[100];
		int[] types = new int[100];
		int[] indices = new int[100];
		for (int idx = 99; idx >= 0; idx--) {
			ids[idx] = -1;
			types[idx] = -1;
			indices[idx] = -1;
		}
		ids[99] = 9;
		ids[49] = 10;
		types[99] = 1;
		types[49] = 1;
		indices[99] = 7;
		indices[49] = 6;
		middle.tileIds = ids;
		middle.tileTypes = types;
		middle.tileIndex = indices;
		middle.capacity = 100;
	}

	/**
	 * Any canvas command except commandTexts[1] ends the application.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable instanceof Canvas) {
			if (command.getLabel().equals(LanguageResources.commandTexts[1])) {
				return;
			}
			mainMidlet.notifyDestroyed();
		}
	}

	/**
	 * paused is set first, so tick and paint skip game work while GameAssets swaps the images.
	 */
	private void loadShopAssets() {
		paused = true;
		GameAssets.scheduleUnlock(this);
	}

	private void loadGameAssets() {
		paused = true;
		GameAssets.loadGameImages(this);
	}
}
