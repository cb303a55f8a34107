import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: a region of an image sheet, a solid colour rectangle or a tile map, with its place on
 * screen. The sheet is kept by path and fetched through GameAssets.getImage on each use, so an
 * image the cache has evicted is loaded again when it is next needed.
 */
public final class Frame {
    public int srcX;
    public int srcY;
    public int width;
    public int height;
    public int x;
    public int y;
    public int color;
    /**
     * Row pitch of a second pose row in the sheet.
     */
    public int stride;
    public int frame;
    private String imagePath;
    private String flipPath;
    private boolean solid;
    /**
     * Tile map rows: srcX, srcY, width and height, then x,y pairs where that tile is drawn.
     */
    private int[][] positions;

    /**
     * A null path drops the sheet.
     */
    public final void setImage(String path) {
        this.imagePath = path;
    }

    public final void setFlipImage(String path) {
        this.flipPath = path;
    }

    public final void setRegion(int srcX, int srcY, int width, int height, int x, int y) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public final void setSprite(String path, int srcX, int srcY, int width, int height, int x, int y) {
        this.setImage(path);
        this.setRegion(srcX, srcY, width, height, x, y);
    }

    /**
     * Makes this a solid rectangle; it is drawn in the colour even when a sheet was set before.
     */
    public final void setRect(int color, int width, int height, int x, int y) {
        this.solid = true;
        this.color = color;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public final void setPositions(int[][] rows) {
        this.positions = rows;
    }

    public final Image getImage() {
        return this.imagePath == null ? null : GameAssets.getImage(this.imagePath);
    }

    /**
     * The mirrored sheet, read at the same coordinates as the normal one; null when none is set.
     */
    public final Image getAltImage() {
        return this.flipPath == null ? null : GameAssets.getImage(this.flipPath);
    }

    /**
     * Draws in the current translation. A frame with no sheet draws nothing.
     */
    public final void draw(Graphics graphics) {
        if (this.positions != null) {
            Image image = this.getImage();
            for (int row = 0; row < this.positions.length; row++) {
                int[] tile = this.positions[row];
                for (int pair = 4; pair + 1 < tile.length; pair += 2) {
                    Painter.drawAlignedImage(graphics, image, tile[0], tile[1], tile[2], tile[3], tile[pair], tile[pair + 1], Graphics.TOP | Graphics.LEFT, false);
                }
            }
        } else if (this.solid) {
            graphics.setClip(this.x, this.y, this.width, this.height);
            graphics.setColor(this.color);
            graphics.fillRect(this.x, this.y, this.width, this.height);
        } else {
            Painter.drawAlignedImage(graphics, this.getImage(), this.srcX, this.srcY, this.width, this.height, this.x, this.y, Graphics.TOP | Graphics.LEFT, false);
        }
    }
}
