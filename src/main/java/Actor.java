public final class Actor {
    public static int baseOffset = 0;
    public int hitHeight;
    public int hitWidth;
    public int hitDepth;
    public int offsetX;
    public int offsetY;
    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int top;
    public int mapIndex;
    public MenuItem owner;
    public int right;
    public int frame = 0;
    public boolean visible = true;
    public boolean flipped = false;
    public boolean stuck = false;

    /**
     * Side 0 adds (3, 2) and other sides add (-4, 1). baseOffset shifts y for all actors.
     */
    public final void setOffset(int side, int slot) {
        this.offsetX = GameAssets.getSlotX(side, slot) + (side == 0 ? 3 : -4);
        this.offsetY = GameAssets.getSlotY(side, slot) + baseOffset + (side == 0 ? 2 : 1);
    }

    /**
     * The screen position is the world position minus the slot offset.
     */
    public final void updateScreenPosition() {
        this.screenX = this.posX - this.offsetX;
        this.screenY = this.posY - this.offsetY;
    }
}
