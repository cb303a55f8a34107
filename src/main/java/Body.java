public final class Body {
    public int state = 0;
    public int kind = 0;
    public int speed;
    public int radius;
    public int mass;
    public int timer;
    public int phase;
    public int frame;
    public int targetIndex = -1;
    public int sourceIndex = -1;
    public int linkIndex = -1;
    public int counter = 0;
    public int maxDistance = 260;
    public int maxHeight = 240;
    public int maxRange = 260;
    public int startX = 0;
    public int startY = 0;
    public int deltaX = 0;
    public int deltaY = 0;
    public int endX = 0;
    public int endY = 0;
    public int anchorX;
    public int anchorY;
    public int targetX = -999;
    public int targetY = -999;
    public int targetZ = -999;
    public int hitSize = 22;
    public int lastTime = -999;
    public int lastIndex = -1;
    public int topJumpTime = -999;
    public boolean isActive = true;
    public boolean isGrounded = false;
    public boolean movingRight = false;
    public boolean isJumping = false;
    public boolean isFalling = false;
    public boolean isStunned = false;
    public boolean isVisible = true;

    /**
     * The normal body is heavier, slower and larger than the fast one (speed 400, mass 14, radius
     * 20 against 700, 5, 15).
     */
    public static Body createNormal() {
        Body body = new Body();
        body.speed = 400;
        body.mass = 14;
        body.radius = 20;
        body.kind = 0;
        body.isActive = true;
        return body;
    }

    public static Body createFast() {
        Body body = new Body();
        body.speed = 700;
        body.mass = 5;
        body.kind = 1;
        body.radius = 15;
        body.isActive = true;
        return body;
    }

    /**
     * Start (10, 5) and end (4, 9) give a delta of (-6, 4) and movingRight false. A purely
     * vertical path keeps the previous direction.
     */
    public final void updateDelta() {
        this.deltaX = this.endX - this.startX;
        this.deltaY = this.endY - this.startY;
        if (this.endX != this.startX) {
            this.movingRight = this.endX > this.startX;
        }
    }
}
