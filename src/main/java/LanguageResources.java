/*
 * Holds every user-visible string as public static fields and loads them from a per-language
 * binary resource chosen by a bit flag. hasLanguageChoice must run first, since it fills
 * availableMask and languageCount through initAvailability, and setLanguage refuses to load while
 * the count is 0. setLanguage opens the matching /text_xx.bin resource, sets currentLocale and
 * currentLanguage, and loadTexts then reads the strings with readUTF in one fixed sequence that
 * must match the file. Bit flags map to positions in languageNames and languageCodes through
 * getLanguageIndex.
 */
import java.io.DataInputStream;


/**
 * LanguageResources provides text string resources for different languages.
 * Loads string tables from binary files and manages language selection.
 */
public final class LanguageResources
{

    // Language state
    private static short availableMask = 0;
    /**
     * Set to 5 by initAvailability; 0 means availability has not been computed yet.
     */
    private static short languageCount = 0;
    /**
     * Open only during setLanguage; loadTexts and the read helpers read from it and need it
     * non-null.
     */
    private static DataInputStream input = null;
    /**
     * Holds the bit flag passed to setLanguage, such as 8 for German, not an array index; -1 when
     * nothing is loaded or the last load failed.
     */
    private static int currentLanguage = -1;

    // Standard text fields
    public static String recordNamePrefix = "";
    public static String newHighScoreText = "";
    public static String nameLabelText = "";
    public static String moreGamesText = "";
    public static String restedText = "";
    public static String washedText = "";
    public static String howToPlayText = "";
    public static String boughtText = "";
    public static String noCashText = "";
    public static String noTimeText = "";
    public static String cantCarryText = "";
    public static String alreadyOwnedText = "";
    public static String controlsText = "";
    public static String itemsText = "";
    public static String tipsText = "";
    public static String loadingText = "";

    // String array fields
    public static String menuTexts[] = new String[6];
    /**
     * Array lengths set how many strings loadTexts reads into each, so changing a length shifts
     * every later read from the file.
     */
    public static String commandTexts[] = new String[10];
    public static String optionTexts[] = new String[5];
    public static String homeServiceTexts[] = new String[3];
    public static String scoreTexts[] = new String[6];
    public static String helpTopicTexts[] = new String[4];
    public static String starNames[] = new String[10];
    public static String dayNames[] = new String[7];
    public static String dayPartNames[] = new String[3];
    public static String labelTexts[] = new String[4];
    public static String remarkTexts[] = new String[8];
    public static String resultTexts[] = new String[4];
    public static String notNeededTexts[] = new String[3];
    public static String quitConfirmTexts[] = new String[3];
    public static String warningTexts[] = new String[3];
    public static String tipTexts[] = new String[3];
    public static String reactionTexts[] = new String[9];
    public static String toolNames[] = new String[4];
    public static String creditTexts[] = new String[6];

    /**
     * Order is English, Spanish, French, German, Italian, the same order getLanguageIndex counts
     * bit flags in.
     */
    public static String languageNames[] =
    {
        "English","Español","Français","Deutsch","Italiano"
    };

    /**
     * Set by setLanguage before the texts are read, so it already holds the new code if loading
     * then fails.
     */
    public static String currentLocale;
     
    /**
     * Same order as languageNames; setLanguage picks by position, so bit 16 uses index 1, "es".
     */
    public static final String languageCodes[] =
    {
        "en", "es", "fr", "de", "it"
    };



    // Language loading

    public static int setLanguage(int langId)
    {
        // Takes a single bit flag (1, 2, 4, 8 or 16), not an index; returns 0 on success and -1 on
        // any failure, with the stack trace printed and currentLanguage reset to -1.
        try
        {
            // languageCount stays 0 until hasLanguageChoice has run initAvailability, so calling
            // this first always fails.
            if(languageCount == 0)
                throw new Exception(("NO LANGUAGE AVAIBLE!"));
            switch(langId)
            {
            case 1: // English
                if((availableMask & 1) == 0)
                    throw new Exception(("ENLISH LANGUAGE IS UNAVAIBLE!"));
                // getResourceAsStream on String's class loads from the root of the application
                // jar; a missing file gives a null stream, so the first read in loadTexts throws
                // and the method returns -1.
                input = new DataInputStream(("").getClass().getResourceAsStream("/text_en.bin"));
                currentLocale = languageCodes[0]; // en
                break;

            case 2: // French
                if((availableMask & 2) == 0)
                    throw new Exception(("FRENCH LANGUAGE IS UNAVAIBLE!"));
                input = new DataInputStream(("").getClass().getResourceAsStream("/text_fr.bin"));
                currentLocale = languageCodes[2]; // fr
                break;

            case 4: // Italian
                if((availableMask & 4) == 0)
                    throw new Exception(("ITALIAN LANGUAGE IS UNAVAIBLE!"));
                input = new DataInputStream(("").getClass().getResourceAsStream("/text_it.bin"));
                currentLocale = languageCodes[4]; // it
                break;

            case 8: // German
                if((availableMask & 8) == 0)
                    throw new Exception(("GERMAN LANGUAGE IS UNAVAIBLE!"));
                input = new DataInputStream(("").getClass().getResourceAsStream("/text_de.bin"));
                currentLocale = languageCodes[3]; // de
                break;

            case 16: // Spanish
                if((availableMask & 16) == 0)
                    throw new Exception(("SPANISH LANGUAGE IS UNAVAIBLE!"));
                input = new DataInputStream(("").getClass().getResourceAsStream("/text_es.bin"));
                currentLocale = languageCodes[1]; // es
                break;

            default:
                throw new Exception(("INCORRECT LANGUAGE ID!"));
            }
            // Set before loading and reset to -1 by the catch if loadTexts throws; texts already
            // read by then keep their new values.
            currentLanguage = langId;
            LanguageResources.loadTexts();
            input.close();
            input = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            currentLanguage = -1;
            return -1;
        }
        return 0;
    }

    private static void initAvailability()
    {
        // Marks all five languages available; the bit values must match the cases in setLanguage.
        languageCount = 0; // no language is available yet

        // mark every language as available
        availableMask |= 1;  // English
        availableMask |= 2;  // French
        availableMask |= 8;  // German
        availableMask |= 4;  // Italian
        availableMask |= 16;  // Spanish

        languageCount = 5;

    }

    public static String[] getLanguageNames()
    {
        return copyStrings(languageNames);
    }

    /** Get language index from language bit flag */
    public static short getLanguageIndex(short bit)
    {
        /*
         * 0x1 = ENGLISH 0x2 = FRENCH 0x4 = ITALIAN 0x8 = GERMAN 0x10 = SPANISH
         */

        if((availableMask & bit) == 0)
            return -1;

        // Counts set bits in languageNames order (1, 16, 2, 8, 4) until the requested bit; with
        // all bits set, bit 8 passes 1, 16 and 2 and returns 3, Deutsch. A value that is not a
        // single flag, such as 3, passes the mask test but matches no check and returns -1.
        short index = 0;
        if((availableMask & 1) != 0)
        {
            if(bit == 1)
                return 0;
            index++;
        }
        if((availableMask & 16) != 0)
        {
            if(bit == 16)
                return index;
            index++;
        }
        if((availableMask & 2) != 0)
        {
            if(bit == 2)
                return index;
            index++;
        }
        if((availableMask & 8) != 0)
        {
            if(bit == 8)
                return index;
            index++;
        }
        if((availableMask & 4) != 0)
            if(bit == 4)
                return index;
        return -1;
    }

    public static boolean hasLanguageChoice()
    {
        // Fills availability on the first call; with all five languages set this returns true.
        if(languageCount == 0)
        {
            initAvailability();
        }
        if(languageCount > 1)
            return true;
        return false;
    }

    /** Get bitmask of available languages */
    public static short getAvailableMask()
    {
        return availableMask;
    }

    /** Get current language ID */
    public static int getLanguage()
    {
        return currentLanguage;
    }

    private static void readStrings(String strings[]) throws Exception
    {
        // Reads exactly strings.length entries into the given array, overwriting it in place.
        for(int i = 0; i < strings.length; i++)
            strings[i] = unescape(input.readUTF());

    }

    private static String readString() throws Exception
    {
        return unescape(input.readUTF());
    }

    private static String unescape(String text)
    {
        // A '|' in the resource text stands for a line break.
        return text.replace('|', '\n');
    }

    private static void loadTexts() throws Exception
    {
        // Each read consumes the next entry, so this order is the file format; adding or removing
        // a read shifts every text after it.
        recordNamePrefix = readString();
        loadingText = readString();
        readStrings(starNames);
        readStrings(commandTexts);
        // This entry is read only to keep the stream in step and is discarded.
        readString();
        readStrings(reactionTexts);
        readStrings(toolNames);
        readStrings(tipTexts);
        readStrings(warningTexts);
        readStrings(quitConfirmTexts);
        readStrings(menuTexts);
        moreGamesText = readString();
        readStrings(optionTexts);
        readStrings(homeServiceTexts);
        readStrings(scoreTexts);
        readStrings(resultTexts);
        newHighScoreText = readString();
        nameLabelText = readString();
        noCashText = readString();
        noTimeText = readString();
        readStrings(helpTopicTexts);
        howToPlayText = readString();
        controlsText = readString();
        itemsText = readString();
        tipsText = readString();
        boughtText = readString();
        restedText = readString();
        washedText = readString();
        alreadyOwnedText = readString();
        cantCarryText = readString();
        readStrings(notNeededTexts);
        readStrings(remarkTexts);
        readStrings(dayNames);
        readStrings(dayPartNames);
        readStrings(labelTexts);
        readStrings(creditTexts);
        // Only homeServiceTexts have en dashes replaced with plain hyphens.
        for (int i = 0; i < homeServiceTexts.length; i++)
        {
            homeServiceTexts[i] = homeServiceTexts[i].replace('\u2013','-');
        }
    }

    public static String getAboutText()
    {
        // Name and version come from the application properties of GameScreen.mainMidlet.
        return new StringBuffer().append(GameScreen.mainMidlet.getAppProperty("MIDlet-Name")).append(" v").append(GameScreen.mainMidlet.getAppProperty("MIDlet-Version")).append("\n©2005 Studio\nwww.studio.example\n\n").toString();
    }

    /** Create copy of string array */
    public static final String[] copyStrings(String theStrings[])
    {
        // Each element is rebuilt through StringBuffer, so a null element comes out as the text
        // "null"; callers get a new array and can change it without touching the source.
        int numStrings = theStrings.length;
        String myStrings[] = new String[numStrings];
        for(int i = 0; i < numStrings; i++)
        {
            myStrings[i] = new String(new StringBuffer().append(theStrings[i]).append("").toString());
        }

        return myStrings;
    }
}
