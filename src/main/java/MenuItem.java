/**
 * One of the twelve photo targets. Each follows a looping path of x,y points (a row of
 * GameAssets.walkOffsets), one point every 8 ticks, eased between points.
 */
public final class MenuItem {
    /**
     * Path points are scaled by this many tenths.
     */
    public static int scaleFactor = 10;
    /**
     * Ease between two path points: it starts after delay ticks and takes duration ticks, which
     * fits in the 8 ticks a point lasts. durationSquared is duration * duration.
     */
    public static int delay = 0;
    public static int duration = 8;
    public static int durationSquared = 64;
    public static boolean mirrored = false;
    /**
     * Ticks that return fire takes to reach the player.
     */
    public static int flightTime = 20;
    /**
     * The way the current target faces, switched at each path point.
     */
    public static boolean facingRight = true;
    public int value;
    public boolean isSelected;
    public int kind;
    public int maxIndex;
    public int damage;
    public int[] points;
    public int frameCount;
    public String name;
    public int frameIndex = -1;
    public int lastMoveTick = -999;
    public int drawX1;
    public int drawY1;
    public int drawX2;
    public int drawY2;
    public int velocityX;
    public int velocityY;
    public int posX;
    public int posY;
    public int showTime = -999;
    public int spawnTick = -999;
    public int slot;
    public int seedIndex;
    public int pathIndex;
    public int size;
    public int startSize;
    public int lastSize;
    public int phase;
    public int lastX;
    public int lastY;
    public int scaledSize;
    public int baseSize;

    /**
     * pathRow selects the row of GameAssets.walkOffsets the target walks; value is also its base
     * size.
     */
    public MenuItem(int value, boolean isSelected, int kind, int maxIndex, int damage, int pathRow, String name) {
        this.value = value;
        this.isSelected = isSelected;
        this.kind = kind;
        this.maxIndex = maxIndex;
        this.damage = damage;
        this.points = GameAssets.walkOffsets[pathRow];
        this.frameCount = this.points.length / 2;
        this.name = name;
        this.startSize = value;
        this.baseSize = value;
    }

    /**
     * The velocity is the step from the current point to the next.
     */
    public final void computePath() {
        this.velocityX = this.drawX2 - this.drawX1;
        this.velocityY = this.drawY2 - this.drawY1;
    }

    /**
     * Called when the current target's path starts a new loop. The ease timing is the same on
     * every loop, so there is nothing to advance.
     */
    public static void advanceTimer() {
    }

    public static void setFacing(boolean right) {
        facingRight = right;
    }
}
