/*
 * Runs the application lifecycle. The constructor records the single instance for static lookups.
 * startApp builds the sound player once and reads optional descriptor properties for a more-games
 * entry and ending splashes. It then creates or reinitializes the main canvas, resumes it and
 * shows it. pauseApp flags GameScreen to shut down only while the canvas is the current screen,
 * and destroyApp saves progress through GameScreen's instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    private GameCanvas mainScreen;
    public static MainMIDlet itself = null;
    private SoundPlayer soundPlayer;
    private boolean moreGamesAvailable;
    public static boolean isEndingSplashEnabled = false;
    public static final String[] splashKeys = {"NAMCO-SPLASH-Img",
                                               "NAMCO-SPLASH-Text"};

    public MainMIDlet() {
        itself = this;
    }

    public static MainMIDlet getInstance() {
        return itself;
    }

    public void startApp() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(this);
        }
        Displayable current = Display.getDisplay(this).getCurrent();
        moreGamesAvailable = checkGetMoreGames();
        isEndingSplashEnabled = checkEndingSplashesStatus();
        GameScreen.shuttingDown = false;
        // A null current screen means nothing has been shown yet, so the canvas is built.
        // Returning to the canvas or to the name form reinitializes the existing canvas. Any other
        // current screen only has the canvas resumed.
        if (current == null) { //first time launch
            mainScreen = new GameCanvas(this, soundPlayer);
            mainScreen.initialize();
        } else if (current == mainScreen || current == HighScoreScreen.nameForm) { //after name form displays, or when doing resume on pause
            mainScreen.initialize();
        }
        mainScreen.resume();
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    public void pauseApp() {
        if (Display.getDisplay(this).getCurrent() == mainScreen) {
            GameScreen.shuttingDown = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.instance.saveProgress();
    }

    /**
     * True when either the first advertisement image property or the first description property is
     * set.
     */
    public boolean checkGetMoreGames() {
        boolean image = getInstance().getAppProperty("NAMCO-AD-Img0") != null;
        if (image) {
            return true;
        } else {
            return getInstance().getAppProperty("NAMCO-AD-Desc0") != null;
        }
    }

    /**
     * True when at least one of the two splash properties, image or text, is present.
     */
    public static boolean checkEndingSplashesStatus() {
        if (getInstance().getAppProperty(splashKeys[0]) == null
                && getInstance().getAppProperty(splashKeys[1]) == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean hasGetMoreGames() {
        return moreGamesAvailable;
    }
}
