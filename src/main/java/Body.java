public final class Body {
    public int angle = 0;
    public int kind = 0;
    public int moveTicks;
    public int pauseTicks;
    public int offStageTicks;
    public int timer;
    public int cooldown;
    public int frame;
    public int targetSlot = -1;
    public int lastTileY = -1;
    public int lastTileZ = -1;
    public int dx = 0;
    public int endX = 260;
    public int endY = 240;
    public int maxRange = 260;
    public int prevX = 0;
    public int prevY = 0;
    public int deltaX = 0;
    public int deltaY = 0;
    public int destX = 0;
    public int destY = 0;
    public int posX;
    public int posY;
    public int stealTick = -999;
    public int spawnTick = -999;
    public int flightStart = -999;
    public int flightLength = 22;
    public int lastMoveTick = -999;
    public int lastTileX = -1;
    public int boundTop = -999;
    public boolean isActive = true;
    public boolean isGrounded = false;
    public boolean facingRight = false;
    public boolean isJumping = false;
    public boolean isFalling = false;
    public boolean isPaused = false;
    public boolean isVisible = true;
    public boolean isEnabled = true;
    public int velX;
    public int velY;

    /**
     * moveTicks is the ticks one cell move takes, offStageTicks the ticks spent off stage and
     * pauseTicks the ticks between two moves. The normal body is slower and pauses longer than the
     * fast one (moveTicks 14, offStageTicks 400, pauseTicks 20 against 5, 700, 15).
     */
    public static Body createNormal() {
        Body body = new Body();
        body.moveTicks = 14;
        body.offStageTicks = 400;
        body.pauseTicks = 20;
        body.kind = 0;
        body.isActive = true;
        return body;
    }

    public static Body createFast() {
        Body body = new Body();
        body.moveTicks = 5;
        body.offStageTicks = 700;
        body.kind = 1;
        body.pauseTicks = 15;
        body.isActive = true;
        return body;
    }

    /**
     * Start (10, 5) and end (4, 9) give a delta of (-6, 4) and facingRight false. A purely
     * vertical path keeps the previous direction.
     */
    public final void updateDelta() {
        this.deltaX = this.destX - this.prevX;
        this.deltaY = this.destY - this.prevY;
        if (this.destX != this.prevX) {
            this.facingRight = this.destX > this.prevX;
        }
    }
}
