import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameTask extends TimerTask {
    public int score;
    public static GameScreen game;
    public static final Frame attackBox;
    public static final Frame hurtBox;
    public static final Frame bodyBox;
    public static boolean smelly;
    public static boolean lensDirty;
    public static boolean umbrellaOpen;
    public static boolean showHint;
    public static boolean isMuted;
    public static boolean targetExposed;
    public static boolean targetVisible;
    public static boolean isHit;
    public static int comboCount;
    public static int lives;
    public static int umbrellaCharges;
    public static int wipes;
    public static int treats;
    public static int bonus;
    public static int film;
    public static int health;
    public static int selectedIndex;
    public static int hoverIndex;
    public static int aimLane;
    public static int aimColumn;
    public static int lastIndex;
    public static int[] decoyY;
    public static int[] decoyX;
    public static int playerCell;
    public static int elapsedTicks;
    public static int scrollOffset;
    public static int speedFactor;
    public static int targetStage;
    public static int throwTick;
    public static int ammo;
    public static int theftTick;
    public static int prevY;
    public static int playerX;
    public static int playerY;
    public static int toolChangeTick;
    public static int targetY;
    public static int lastPhotoTick;
    public static int anchorX;
    public static int photoTarget;
    public static int holdIndex;
    public static int[] pathList;
    public static int startTime;
    public static int inputDelay;
    public static int wallIndex;
    public static int groundIndex;
    public static int photoX;
    public static int photoY;
    public static int hoverX;
    public static int hurtTick;
    public static int cameraLevel;
    public static int cutscene;
    public static int cutsceneTimer;
    public static int photoPose;
    public static int regionTop;
    public static int bounceMode;
    public static int regionBottom;
    public static int shopColumn;
    public static int shopRow;
    public static int[] decoySlots;
    public static int throwStartX;
    public static int throwStartY;
    public static int decoyCount;
    public static int newestDecoy;
    public static MenuItem currentScene;
    public static int lastHitTime;
    public static int replayInterval;
    public static int lastPhotoCell;
    public static int lastPressX;
    public static int vibrateCountdown;
    public static int currentTool;
    public static int lastDirection;
    public static int replayFrames;
    public static boolean swipeFast;
    public String name;
    public Image buffer;
    public Graphics graphics;
    public int width;
    public int height;
    public int cacheKey = -1;

    public static void resetState() {
        hurtTick = -999;
        lastDirection = -999;
        currentTool = 0;
        lastPhotoTick = -999;
        lastPressX = -999;
        cutscene = -1;
        isMuted = false;
        elapsedTicks = 0;
        targetExposed = false;
        isMuted = false;
        smelly = false;
        lensDirty = false;
        comboCount = 0;
        health = 100;
        selectedIndex = -1;
        hoverIndex = -1;
        aimLane = -1;
        aimColumn = -1;
        lastIndex = -1;
        decoySlots[0] = -1;
        decoySlots[1] = -1;
        decoySlots[2] = -1;
        decoyCount = 0;
        playerCell = -1;
        groundIndex = -1;
        scrollOffset = 0;
        targetStage = -1;
        currentScene = null;
        umbrellaOpen = false;
        theftTick = -999;
        prevY = -999;
        toolChangeTick = -999;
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
        smelly = false;
        lensDirty = false;
        umbrellaOpen = false;
        showHint = false;
        isMuted = false;
        targetExposed = false;
        targetVisible = false;
        isHit = false;
        comboCount = 0;
        lives = 0;
        umbrellaCharges = 1;
        wipes = 1;
        treats = 1;
        bonus = 0;
        film = 8;
        health = 100;
        selectedIndex = -1;
        hoverIndex = -1;
        aimLane = -1;
        aimColumn = -1;
        lastIndex = -1;
        decoyY = new int[3];
        decoyX = new int[3];
        playerCell = -1;
        elapsedTicks = 0;
        scrollOffset = 0;
        speedFactor = 1;
        targetStage = -1;
        throwTick = 0;
        ammo = -1;
        theftTick = -1;
        prevY = -1;
        playerX = -1;
        playerY = -1;
        toolChangeTick = -1;
        targetY = -1;
        lastPhotoTick = -999;
        anchorX = 0;
        photoTarget = -1;
        holdIndex = -1;
        pathList = null;
        startTime = -1;
        inputDelay = 20;
        wallIndex = -1;
        groundIndex = -1;
        photoX = 0;
        photoY = 0;
        hoverX = -1;
        hurtTick = -1;
        cameraLevel = 0;
        cutscene = -1;
        cutsceneTimer = 0;
        photoPose = 0;
        regionTop = 0;
        bounceMode = 0;
        regionBottom = 0;
        shopColumn = 0;
        shopRow = 0;
        decoySlots = new int[3];
        throwStartX = 0;
        throwStartY = 0;
        decoyCount = 0;
        newestDecoy = 0;
        currentScene = null;
        lastHitTime = -999;
        replayInterval = 10;
        lastPhotoCell = 0;
        lastPressX = -999;
        vibrateCountdown = -999;
        currentTool = 0;
        lastDirection = -1;
        attackBox.setRegion(-12, -12, 12, 60, 1, 1);
    }

    public GameTask(String name, int score) {
        this.name = name;
        this.score = score;
    }

    public GameTask(byte[] data) {
        String text = HighScoreScreen.decodeUtf8(data);
        int separator = text.indexOf(0);
        this.name = text.substring(0, separator);
        this.score = Integer.parseInt(text.substring(separator + 1));
    }

    public final byte[] toBytes() {
        return HighScoreScreen.encodeUtf8(new StringBuffer().append(this.name).append('\u0000').append(this.score).toString());
    }

    public final boolean isAtLeastEntry(GameTask other) {
        return this.isAtLeast(other.score);
    }

    public final boolean isAtLeast(int value) {
        return this.score >= value;
    }

    public final void run() {
        if (vibrateCountdown == 4) {
            game.soundPlayer.vibrate();
        }

        --vibrateCountdown;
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
