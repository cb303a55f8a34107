import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameTask extends TimerTask {
    public int priority;
    public static GameScreen game;
    public static final Frame attackBox;
    public static final Frame hurtBox;
    public static final Frame bodyBox;
    public static boolean isAttacking;
    public static boolean isJumping;
    public static boolean hasShieldFlag;
    public static boolean showHint;
    public static boolean isMuted;
    public static boolean targetExposed;
    public static boolean targetVisible;
    public static boolean isHit;
    public static int comboCount;
    public static int levelSprite;
    public static int level;
    public static int speedLevel;
    public static int multiplier;
    public static int bonus;
    public static int maxItems;
    public static int maxHealth;
    public static int selectedIndex;
    public static int hoverIndex;
    public static int aimLane;
    public static int aimColumn;
    public static int lastIndex;
    public static int[] rowValues;
    public static int[] columnValues;
    public static int currentStage;
    public static int elapsedTicks;
    public static int scrollOffset;
    public static int speedFactor;
    public static int targetStage;
    public static int screenShake;
    public static int ammo;
    public static int prevX;
    public static int prevY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static int maxX;
    public static int anchorX;
    public static int photoTarget;
    public static int holdIndex;
    public static int[] pathList;
    public static int startTime;
    public static int jumpHeight;
    public static int wallIndex;
    public static int groundIndex;
    public static int photoX;
    public static int photoY;
    public static int hoverX;
    public static int hoverY;
    public static int hasShield;
    public static int cutscene;
    public static int timers2;
    public static int photoPose;
    public static int regionTop;
    public static int bounceMode;
    public static int regionBottom;
    public static int shopColumn;
    public static int shopRow;
    public static int[] pendingHits;
    public static int targetCol;
    public static int targetRow;
    public static int kills;
    public static int deaths;
    public static MenuItem currentScene;
    public static int lastHitTime;
    public static int retryLimit;
    public static int totalCoins;
    public static int lastPressX;
    public static int exitCountdown;
    public static int tickCount;
    public static int lastDirection;
    public static int replayFrames;
    public static boolean swipeFast;
    public String key;
    public Image buffer;
    public Graphics graphics;
    public int width;
    public int height;
    public int cacheKey = -1;

    public static void resetState() {
        hoverY = -999;
        lastDirection = -999;
        tickCount = 0;
        maxX = -999;
        lastPressX = -999;
        cutscene = -1;
        isMuted = false;
        elapsedTicks = 0;
        targetExposed = false;
        isMuted = false;
        isAttacking = false;
        isJumping = false;
        comboCount = 0;
        maxHealth = 100;
        selectedIndex = -1;
        hoverIndex = -1;
        aimLane = -1;
        aimColumn = -1;
        lastIndex = -1;
        pendingHits[0] = -1;
        pendingHits[1] = -1;
        pendingHits[2] = -1;
        kills = 0;
        currentStage = -1;
        groundIndex = -1;
        scrollOffset = 0;
        targetStage = -1;
        currentScene = null;
        hasShieldFlag = false;
        prevX = -999;
        prevY = -999;
        targetX = -999;
        anchorX = -999;
        hoverX = -1;
        isHit = false;
        targetY = -999;
        startTime = -999;
        photoTarget = -1;
        lastHitTime = -999;
        holdIndex = -1;
        pathList = null;
    }

    static {
        attackBox = new Frame();
        hurtBox = new Frame();
        bodyBox = new Frame();
        isAttacking = false;
        isJumping = false;
        hasShieldFlag = false;
        showHint = false;
        isMuted = false;
        targetExposed = false;
        targetVisible = false;
        isHit = false;
        comboCount = 0;
        levelSprite = 0;
        level = 1;
        speedLevel = 1;
        multiplier = 1;
        bonus = 0;
        maxItems = 8;
        maxHealth = 100;
        selectedIndex = -1;
        hoverIndex = -1;
        aimLane = -1;
        aimColumn = -1;
        lastIndex = -1;
        rowValues = new int[3];
        columnValues = new int[3];
        currentStage = -1;
        elapsedTicks = 0;
        scrollOffset = 0;
        speedFactor = 1;
        targetStage = -1;
        screenShake = 0;
        ammo = -1;
        prevX = -1;
        prevY = -1;
        startX = -1;
        startY = -1;
        targetX = -1;
        targetY = -1;
        maxX = -999;
        anchorX = 0;
        photoTarget = -1;
        holdIndex = -1;
        pathList = null;
        startTime = -1;
        jumpHeight = 20;
        wallIndex = -1;
        groundIndex = -1;
        photoX = 0;
        photoY = 0;
        hoverX = -1;
        hoverY = -1;
        hasShield = 0;
        cutscene = -1;
        timers2 = 0;
        photoPose = 0;
        regionTop = 0;
        bounceMode = 0;
        regionBottom = 0;
        shopColumn = 0;
        shopRow = 0;
        pendingHits = new int[3];
        targetCol = 0;
        targetRow = 0;
        kills = 0;
        deaths = 0;
        currentScene = null;
        lastHitTime = -999;
        retryLimit = 10;
        totalCoins = 0;
        lastPressX = -999;
        exitCountdown = -999;
        tickCount = 0;
        lastDirection = -1;
        attackBox.setRegion(-12, -12, 12, 60, 1, 1);
    }

    public GameTask(String key, int priority) {
        this.key = key;
        this.priority = priority;
    }

    public GameTask(byte[] data) {
        String text = HighScoreScreen.decodeUtf8(data);
        int separator = text.indexOf(0);
        this.key = text.substring(0, separator);
        this.priority = Integer.parseInt(text.substring(separator + 1));
    }

    public final byte[] toBytes() {
        return HighScoreScreen.encodeUtf8(new StringBuffer().append(this.key).append('\u0000').append(this.priority).toString());
    }

    public final boolean isAtLeastEntry(GameTask other) {
        return this.isAtLeast(other.priority);
    }

    public final boolean isAtLeast(int value) {
        return this.priority >= value;
    }

    public final void run() {
        if (exitCountdown == 4) {
            game.platform.vibrate();
        }

        --exitCountdown;
    }

    public GameTask() {
    }

    public GameTask(int width, int height) {
        // buffers 128 pixels wide share a single image
        if (width == 128) {
            if (sharedBuffer == null) {
                sharedBuffer = Image.createImage(width, height);
            }
            this.buffer = sharedBuffer;
        } else {
            this.buffer = Image.createImage(width, height);
        }
        this.graphics = this.buffer.getGraphics();
        this.width = width;
        this.height = height;
    }

    private static Image sharedBuffer;
}
