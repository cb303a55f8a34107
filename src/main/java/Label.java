import javax.microedition.lcdui.Graphics;

/**
 * A short text drawn above a character or in the speech box. nextLabel is the greyed second line
 * of the speech box.
 */
public final class Label {
    public String text = "";
    public Label nextLabel;
    /**
     * The text's length; 0 draws nothing.
     */
    public int textLength;
    private int x;
    private int y;

    public Label(GameScreen screen) {
    }

    public final void setText(String text) {
        this.text = text;
        this.textLength = text.length();
    }

    /**
     * The anchor is the bottom centre of the text.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics graphics) {
        if (this.textLength > 0) {
            graphics.setClip(0, 0, 128, Painter.clipHeight);
            graphics.setFont(SplashSpriteScreen.smallFont);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.text, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
