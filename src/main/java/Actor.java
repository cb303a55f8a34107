/**
 * Holds one mover's start and end points, timing fields and flags. setStart takes the start from a
 * slot's screen position, and updateDelta, called once both ends are set, stores end minus start.
 */
public final class Actor {
    public static int baseOffset = 0;
    public int startTick;
    public int duration;
    public int delay;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int deltaX;
    public int deltaY;
    public int repeats;
    public int targetSlot;
    public MenuItem owner;
    public int repeatIndex;
    public int kind = 0;
    public boolean idle = true;
    public boolean arcing = false;
    public boolean stuck = false;

    public final void setStart(int side, int slot) {
        // Side 0 shifts the start 3 right and 2 down, and any other side shifts it 4 left and 1
        // down; y also adds the shared baseOffset.
        this.startX = GameAssets.getSlotX(side, slot) + (side == 0 ? 3 : -4);
        this.startY = GameAssets.getSlotY(side, slot) + baseOffset + (side == 0 ? 2 : 1);
    }

    /**
     * The delta is the end point minus the start point.
     */
    public final void updateDelta() {
        this.deltaX = this.endX - this.startX;
        this.deltaY = this.endY - this.startY;
    }
}
