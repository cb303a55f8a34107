import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas the game draws on. It hands paint, keys and commands to GameScreen, and
 * runs the GameTask that each show makes, which counts the vibration down.
 */
public final class GameCanvas extends Canvas {
    public static boolean exitRequested = false;
    /**
     * Set while the more-games screen is up, so that coming back to the menu does not restart
     * the menu music.
     */
    public static boolean skipNextShow = false;
    private final GameScreen screen;
    private final Timer timer = new Timer();

    public GameCanvas(MainMIDlet midlet, SoundPlayer soundPlayer) {
        this.screen = new GameScreen(this, midlet, soundPlayer);
        this.setCommandListener(this.screen);
    }

    /**
     * Full screen, so the soft keys reach keyPressed instead of the commands. Safe to call again.
     */
    public final void initialize() {
        this.setFullScreenMode(true);
    }

    public final void resume() {
        this.screen.start();
    }

    protected final void paint(Graphics graphics) {
        this.screen.paint(graphics);
    }

    protected final void keyPressed(int key) {
        this.screen.keyPressed(key);
    }

    protected final void showNotify() {
        this.screen.onShow();
        this.timer.schedule(GameScreen.session, 100L, 100L);
    }

    protected final void hideNotify() {
        GameScreen.session.cancel();
    }

    /**
     * Shows the image and the description the ad properties name, then comes back here.
     */
    public final void openMoreGames() {
        skipNextShow = true;
        MainMIDlet midlet = GameScreen.mainMidlet;
        Image image = null;
        try {
            image = Image.createImage(midlet.getAppProperty("NAMCO-AD-Img0"));
        } catch (Exception e) {
        }
        Alert alert = new Alert(LanguageResources.moreGamesText, midlet.getAppProperty("NAMCO-AD-Desc0"), image, null);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, this);
    }
}
