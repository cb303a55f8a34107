public final class Body {
    public int angle = 0;
    public int kind = 0;
    public int speed;
    public int radius;
    public int mass;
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
    public boolean facingLeft = false;
    public boolean isJumping = false;
    public boolean isFalling = false;
    public boolean isPaused = false;
    public boolean isVisible = true;
    public boolean isEnabled = true;
    public int velX;
    public int velY;

    /**
     * speed is the ticks one cell move takes and mass the ticks spent off stage. The normal body
     * is slower and larger than the fast one (speed 14, mass 400, radius 20 against 5, 700, 15).
     */
    public static Body createNormal() {
        Body body = new Body();
        body.speed = 14;
        body.mass = 400;
        body.radius = 20;
        body.kind = 0;
        body.isActive = true;
        return body;
    }

    public static Body createFast() {
        Body body = new Body();
        body.speed = 5;
        body.mass = 700;
        body.kind = 1;
        body.radius = 15;
        body.isActive = true;
        return body;
    }

    /**
     * Start (10, 5) and end (4, 9) give a delta of (-6, 4) and facingLeft false. A purely
     * vertical path keeps the previous direction.
     */
    public final void updateDelta() {
        this.deltaX = this.destX - this.prevX;
        this.deltaY = this.destY - this.prevY;
        if (this.destX != this.prevX) {
            this.facingLeft = this.destX > this.prevX;
        }
    }
}
