/*
 * Draws shapes, text and image regions into a view 128 pixels wide, using a static camera. When a
 * call passes relative as true, world coordinates become screen coordinates by subtracting cameraX
 * and cameraY. setFocus places the camera so the focus point lands at x 64 and at half the clip
 * height. The drawing calls other than drawChars set their own clip before drawing, so callers
 * need not restore the clip between them. resetGraphics restores the full view and clears it to
 * black.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int focusX = 0;
    public static int focusY = 0;
    public static int arcWidth = 10;
    public static int arcHeight = 10;
    /**
     * Visible height of the view. setFocus centers on half of it, and resetClipHeight restores it
     * to 130.
     */
    public static int clipHeight = 130;

    public static void setFocus(int unused1, int unused2, int x, int y) {
        focusX = x;
        focusY = y;
        // A focus of (100, 80) with the default clip height of 130 gives a camera of (36, 15), so
        // the focus draws at screen (64, 65).
        cameraX = focusX - 64;
        cameraY = focusY - (clipHeight >> 1);
    }

    public static void resetClipHeight() {
        clipHeight = 130;
    }

    private static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, 128, clipHeight);
    }

    public static void resetGraphics(Graphics graphics) {
        clipToScreen(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, clipHeight);
    }

    /**
     * Shifts by the camera when relative is set. drawText supplies width and height from the
     * font's string width and font height.
     */
    private static void drawTextAligned(Graphics graphics, String text, int x, int y,
                                      int width, int height, int anchor, boolean relative,
                                      Font font) {
        graphics.setFont(font);
        if (relative) {
            x -= cameraX;
            y -= cameraY;
        }

        // The clip is the text's own box, placed to match the anchor.
        switch (anchor) {
            case Graphics.TOP | Graphics.HCENTER:
                graphics.setClip(x - (width >> 1), y, width, height);
                break;
            case Graphics.TOP | Graphics.LEFT:
                graphics.setClip(x, y, width, height);
                break;
            case Graphics.TOP | Graphics.RIGHT:
                graphics.setClip(x - width, y, width, height);
                break;
            // Any other anchor, such as a baseline or vertical-center one, gets the whole view as
            // its clip instead of a text box.
            default:
                clipToScreen(graphics);
        }

        graphics.drawString(text, x, y, anchor);
    }

    // Draws the part of the image that lies inside the given area.
    private static boolean drawImageClipped(Graphics graphics, int areaX, int areaY, int areaWidth,
                                          int areaHeight, Image image, int srcX, int srcY,
                                          int width, int height, int x, int y,
                                          int anchor, boolean relative) {
        // Returns false and draws nothing when the image rectangle lies wholly outside the area.
        // Edges that only touch still count as overlapping, because the tests use >= and <=.
        if (x + width >= areaX && x <= areaX + areaWidth && y + height >= areaY &&
                y <= areaY + areaHeight) {

            // Trimming the left overhang also moves the source start right, so the same pixels
            // stay at the same screen spot. For example, x 5 in an area starting at 10, with width
            // 30, becomes x 10, width 25 and srcX plus 5.
            if (x < areaX) {
                width -= areaX - x;
                srcX += areaX - x;
                x = areaX;
            } else if (x + width > areaX + areaWidth) {
                width = areaX + areaWidth - x;
            }

            if (y < areaY) {
                height -= areaY - y;
                srcY += areaY - y;
                y = areaY;
            } else if (y + height > areaY + areaHeight) {
                height = areaY + areaHeight - y;
            }

            // Checked again after the left trim, because an image wider than the area can overhang
            // both sides and the else branch above handles only one of them.
            if (x + width > areaX + areaWidth) {
                width = areaX + areaWidth - x;
            }

            if (y + height > areaY + areaHeight) {
                height = areaY + areaHeight - y;
            }

            // The trimmed rectangle goes on to drawAlignedImage, which applies the anchor and,
            // when relative is set, the camera shift.
            drawAlignedImage(graphics, image, srcX, srcY, width, height, x,
                             y, anchor, relative);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Public form that always treats coordinates as world coordinates; it returns whether any part
     * fell inside the area.
     */
    public static final boolean drawImageClipped(Graphics graphics, int areaX, int areaY, int areaWidth,
                                               int areaHeight, Image image, int srcX, int srcY,
                                               int width, int height, int x, int y,
                                               int anchor) {
        return drawImageClipped(graphics, areaX, areaY, areaWidth, areaHeight, image, srcX, srcY,
                                width, height, x, y, anchor, true);
    }

    public static final void drawPrimitive(Graphics graphics, int x, int y, int width,
                                         int height, int shape, boolean relative) {
        if (relative) {
            x -= cameraX;
            y -= cameraY;
        }

        // The extra pixel lets outline shapes, which cover width plus one pixels, show their right
        // and bottom edges.
        graphics.setClip(x, y, width + 1, height + 1);
        switch (shape) {
            case 0:
                graphics.fillRect(x, y, width, height);
                break;
            case 1:
                graphics.drawRect(x, y, width, height);
                break;
            case 2:
                // The end point is a position, so it takes the camera shift too, and the view clips.
                clipToScreen(graphics);
                graphics.drawLine(x, y, relative ? width - cameraX : width, relative ? height - cameraY : height);
                break;
            case 3:
                graphics.fillArc(x, y, width, height, 0, 360);
                break;
            case 4:
                // Round rectangles get a clip one pixel larger on every side than the default
                // clip.
                graphics.setClip(x - 1, y - 1, width + 2, height + 2);
                graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
                break;
            case 5:
                graphics.setClip(x - 1, y - 1, width + 2, height + 2);
                graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
                break;
            case 6:
                graphics.drawArc(x, y, width, height, 0, 360);
        }

    }

    /**
     * Returns the pixel width of the widest string in the given font, or 0 for an empty array.
     */
    public static int maxStringWidth(String[] texts, Font font) {
        int maxWidth = 0;

        for (int index = 0; index < texts.length; ++index) {
            int width = font.stringWidth(texts[index]);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    /**
     * Does nothing for a null image. The anchor turns x and y into the top-left corner of the
     * region. For example, HCENTER|VCENTER at (50, 40) with a 20 by 10 region gives the corner
     * (40, 35). TOP|LEFT and any unlisted anchor leave the point as the corner.
     */
    public static final void drawAlignedImage(Graphics graphics, Image image, int srcX, int srcY,
                                         int width, int height, int x, int y,
                                         int anchor, boolean relative) {
        if (image != null) {
            if (relative) {
                x -= cameraX;
                y -= cameraY;
            }
            switch (anchor) {
                case Graphics.HCENTER | Graphics.VCENTER:
                    x -= width >> 1;
                    y -= height >> 1;
                    break;
                case Graphics.VCENTER | Graphics.RIGHT:
                    x -= width;
                    y -= height >> 1;
                    break;
                case Graphics.VCENTER | Graphics.LEFT:
                    y -= height >> 1;
                    break;
                case Graphics.TOP | Graphics.HCENTER:
                    x -= width >> 1;
                    break;
                case Graphics.TOP | Graphics.RIGHT:
                    x -= width;
                    break;
                case Graphics.BOTTOM | Graphics.HCENTER:
                    x -= width >> 1;
                    y -= height;
                    break;
                case Graphics.BOTTOM | Graphics.LEFT:
                    y -= height;
                    break;
                case Graphics.BOTTOM | Graphics.RIGHT:
                    x -= width;
                    y -= height;
            }

            // Clipping to the region means only width by height pixels of the full image appear,
            // even though the whole image is drawn.
            graphics.setClip(x, y, width, height);
            // The corner is already computed.
            graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void drawRegion(Graphics graphics, Image image, int srcX, int srcY,
                                         int width, int height, int x, int y,
                                         int anchor) {
        // Same as drawAlignedImage, with the camera shift always applied.
        drawAlignedImage(graphics, image, srcX, srcY, width, height, x, y, anchor, true);
    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int anchor,
                                      boolean relative, Font font) {
        drawTextAligned(graphics, text, x, y + 0, font.stringWidth(text),
                        font.getHeight(), anchor, relative, font);
    }

    /**
     * Unlike the other text helper, this leaves the current clip unchanged and passes the anchor
     * straight to Graphics.
     */
    public static void drawChars(Graphics graphics, char[] chars, int offset, int length, int x,
                                 int y, int anchor, boolean relative, Font font) {
        if (relative) {
            x -= cameraX;
            y -= cameraY;
        }

        graphics.setFont(font);
        graphics.drawChars(chars, offset, length, x, y, anchor);
    }
}
