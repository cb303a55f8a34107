/*
 * Every accessor first calls openStore, which reuses the cached store or opens it, and on first
 * run creates it and seeds all nine records, so record IDs 1 to 9 keep a fixed meaning. Getters
 * swallow RMS errors and return defaults: true for the two flags, -1 for the language and null for
 * data. The score flow is isHighScore, then show to put up the name form, then commandAction on
 * save. commandAction inserts the entry with addEntry, clears the saved slot and hands control
 * back to GameScreen. Score rows are turned into and out of bytes through GameTask.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the high score table, the music and vibration flags, the language byte and one saved data
 * slot in the RecordStore "paparazzo", and runs the name entry form after a qualifying score.
 */
public final class HighScoreScreen implements ItemStateListener, CommandListener
{
    /**
     * Sets the record IDs before openStore runs; the store is opened, and seeded if new, right
     * here in the constructor.
     */
    public HighScoreScreen(MIDlet midlet, GameScreen game)
    {
        // Record IDs: recordOffset maps index 0 of setRecordData/getRecordData to record 6, so
        // index 1 would land on record 7, the music flag.
        recordOffset = 6;
        musicRecord = 7;
        vibrationRecord = 8;
        languageRecord = 9;
        
        this.midlet = midlet;
        this.game = game;
        recordStore = openStore();
    }
    
    public final boolean isMusicOn()
    {
        recordStore = openStore();
        try
        {
            // Only a stored 1 means on; a 0 or any other byte reads as off, and an unreadable
            // store or record falls through to the default of on.
            return recordStore.getRecord(musicRecord)[0] == 1;
        }
        catch(Exception e)
        {
        }
        return true;
    }

    public final boolean isVibrationOn()
    {
        recordStore = openStore();
        try
        {
            return recordStore.getRecord(vibrationRecord)[0] == 1;
        }
        catch(Exception e)
        {
        }
        // As with music, vibration defaults to on when its record cannot be read.
        return true;
    }

    public final int getLanguage()
    {
        recordStore = openStore();
        try
        {
            // The stored byte is sign-extended, so the seeded -1 comes back as -1, the same value
            // the failure path returns.
            return recordStore.getRecord(languageRecord)[0];
        }
        catch(Exception e)
        {
        }
        return -1;
    }

    public final void setMusicOn(boolean flag)
    {
        recordStore = openStore();
        try
        {
            byte data[] = new byte[1];
            data[0] = (byte)(flag ? 1 : 0);
            // Overwrites record 7 in place; errors are dropped, so a failed write leaves the old
            // flag and the caller is not told.
            recordStore.setRecord(musicRecord, data, 0, data.length);
        }
        catch(Exception e)
        {
        }
    }

    public final void setVibrationOn(boolean flag)
    {
        recordStore = openStore();
        try
        {
            byte data[] = new byte[1];
            data[0] = (byte)(flag ? 1 : 0);
            recordStore.setRecord(vibrationRecord, data, 0, data.length);
        }
        catch(Exception e)
        {
        }
    }

    public final void setLanguage(int language)
    {
        recordStore = openStore();
        try
        {
            byte data[] = new byte[1];
            // Only the low 8 bits are kept: 200 is stored and read back as -56, so values must
            // stay within -128..127.
            data[0] = (byte)language;
            recordStore.setRecord(languageRecord, data, 0, data.length);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns the cached store when there is one, otherwise opens the existing store, and only if
     * that fails creates and seeds it. On a new store addRecord hands out IDs 1, 2, 3 and so on in
     * call order, so the nine adds below must keep this order to match the IDs set in the
     * constructor. Any failure leaves recordStore null, and each caller then falls into its own
     * catch.
     */
    private RecordStore openStore()
    {
        if(recordStore != null)
            return recordStore;

        try
        {
            recordStore = RecordStore.openRecordStore("paparazzo", false);
        }
        catch(Exception e)
        {
            recordStore = null;
        }

        try
        {
            if(recordStore == null)
            {
                // Records 1-5: high score table, 6: saved data slot, 7-8: music and vibration flags,
                // 9: language
                recordStore = RecordStore.openRecordStore("paparazzo", true);
                for(int i = 1; i <= 5; i++)
                {
                    // Each seed row is the prefix, a space and the rank, then a NUL and the score
                    // text "0"; with prefix "Player" rank 2 gives "Player 2", NUL, "0". The prefix
                    // is read as it is now, so it is empty if no language texts have been loaded
                    // yet.
                    String tempString = LanguageResources.recordNamePrefix + ' ' + i;
                    tempString = new StringBuffer().append(tempString).append('\0').append("0").toString();
                    byte entry[] = encodeUtf8(tempString);
                    recordStore.addRecord(entry, 0, entry.length);
                }

                // A single zero byte, the same content commandAction writes back to clear the
                // slot.
                byte saveSlot[] = new byte[1];
                for(int i = 0; i < 1; i++)
                    recordStore.addRecord(saveSlot, 0, saveSlot.length);

                byte setting[] = new byte[1];

                // Music starts on, and the next record starts vibration on as well.
                setting[0] = 1;
                recordStore.addRecord(setting, 0, setting.length);

                setting[0] = 1;
                recordStore.addRecord(setting, 0, setting.length);

                // Seeded to -1, matching getLanguage's value for "no language".
                setting[0] = -1;
                recordStore.addRecord(setting, 0, setting.length);
            }
        }
        catch(Exception e)
        {
            recordStore = null;
        }
        return recordStore;
    }

    public final boolean isHighScore(int playerScore)
    {
        recordStore = openStore();
        try
        {
            // Only the last row, record 5, is compared; any read error returns false, so no name
            // form is offered.
            GameTask lowestScore = new GameTask(recordStore.getRecord(5));
            if(!lowestScore.isAtLeast(playerScore))
            {
                return true;
            }
        }
        catch(Exception e)
        {
        }
        return false;
    }

    /**
     * Builds a fresh form for each qualifying score and keeps playerScore for commandAction, which
     * reads it when the player saves. nameFieldPending is reset so the first edit of the name runs
     * the one-time step in itemStateChanged.
     */
    public final void show(int playerScore)
    {
        // Name is limited to 8 characters.
        nameField = new TextField(LanguageResources.nameLabelText, "", 8, TextField.ANY);
        saveCommand = new Command(LanguageResources.commandTexts[0], Command.OK, 0);

        nameForm = new Form("");
        nameFieldPending = true;

        nameForm.append(LanguageResources.newHighScoreText);
        nameForm.append(nameField);
        nameForm.setItemStateListener(this);

        this.playerScore = playerScore;
        nameForm.setCommandListener(this);
        nameForm.addCommand(saveCommand);

        Display.getDisplay(midlet).setCurrent(nameForm);
    }

    /**
     * Reads the five rows, then inserts the new entry at the first empty slot or the first row it
     * isAtLeastEntry, shifting lower rows down so the old fifth row drops out. Example: if that
     * first row is index 2, rows 2 and 3 move to indexes 3 and 4, old row 4 is lost and the new
     * entry takes index 2.
     */
    private void addEntry(String name, int score)
    {
        GameTask newHighScore = new GameTask(name, score);
        GameTask highScores[] = new GameTask[5];
        recordStore = openStore();
        for(int i = 1; i <= 5; i++)
            try
            {
                highScores[i - 1] = new GameTask(recordStore.getRecord(i));
            }
            catch(Exception e)
            {
                // A failed read ends reading, leaving this and later slots null, so the insert
                // loop takes the first of them as free.
                break;
            }

        for(int i = 0; i < highScores.length; i++)
            if(highScores[i] == null || newHighScore.isAtLeastEntry(highScores[i]))
            {
                for(int i2 = highScores.length - 1; i2 > i; i2--)
                    highScores[i2] = highScores[i2 - 1];

                highScores[i] = newHighScore;
                break;
            }

        // Rows are written back to records 1 to 5 in order; the first exception, including toBytes
        // on a null row, stops the remaining writes.
        for(int i = 1; i <= 5; i++)
        {
            try
            {
                byte data[] = highScores[i - 1].toBytes();
                recordStore.setRecord(i, data, 0, data.length);
            }
            catch(Exception e)
            {
                break;
            }
        }
    }

    /**
     * Reads recordStore as it stands without calling openStore; any exception ends the loop and
     * leaves the remaining rows null.
     */
    public final String[][] getHighScores()
    {
        String highScores[][] = new String[5][2];
        try
        {
            for(int i = 1; i <= 5; i++)
            {
                GameTask entry = new GameTask(recordStore.getRecord(i));
                highScores[i - 1][0] = entry.name;
                highScores[i - 1][1] = new StringBuffer().append("").append(entry.score).toString();
            }
        }
        catch(Exception e)
        {
        }
        return highScores;
    }

    public static byte[] encodeUtf8(String text)
    {
        byte bytes[];
        try
        {
            // Falls back to the platform default encoding if the runtime lacks UTF-8; decodeUtf8
            // falls back the same way, so bytes written here read back alike on that device.
            bytes = text.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            bytes = text.getBytes();
        }
        return bytes;
    }

    public static String decodeUtf8(byte bytes[])
    {
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(Exception e)
        {
        }
        return new String(bytes);
    }

    public final void setRecordData(int index, byte record[])
    {
        RecordStore rs = openStore();
        try
        {
            // Any RecordStore error is dropped without notice.
            rs.setRecord(index + recordOffset, record, 0, record.length);
        }
        catch(Exception e)
        {
        }
    }

    public final byte[] getRecordData(int index)
    {
        RecordStore rs = openStore();
        try
        {
            // Returns null when the store cannot be opened or the record is missing.
            return rs.getRecord(index + recordOffset);
        }
        catch(Exception e)
        {
        }
        return null;
    }

    public final void itemStateChanged(Item item)
    {
        // Runs only on the first change to nameField after show; clearing nameFieldPending makes
        // later keystrokes skip this.
        if(nameFieldPending && item == nameField)
        {
            nameForm.addCommand(saveCommand);
            nameFieldPending = false;
        }
    }

    public final void commandAction(Command action, Displayable screen)
    {
        // Acts only on the save command from the current name form; the entry is stored before the
        // saved slot is cleared and the high score view is shown.
        if(action == saveCommand && screen == nameForm)
        {
            addEntry(nameField.getString(), playerScore);

            // Index 0 maps to record 6, and a single zero byte matches the seeded empty save slot.
            setRecordData(0, new byte[1]);

            game.hasSavedGame = false;
            game.levelNumber = -1;
            game.showHighScores();
            GameScreen.showDisplay();
            game.selectedRow = 3;

            nameForm.removeCommand(saveCommand);
            game.soundPlayer.play(7);

            // Dropping the references lets the next show build a new form.
            nameForm = null;
            saveCommand = null;
            nameField = null;
        }
    }

    private MIDlet midlet;
    private GameScreen game;
    private RecordStore recordStore;
    /**
     * Added to every index passed to setRecordData and getRecordData.
     */
    private int recordOffset;
    private int musicRecord = -1;
    private int vibrationRecord = -1;
    private int languageRecord = -1;
    private boolean nameFieldPending = true;
    /**
     * Static, so it is shared by every instance.
     */
    public static Form nameForm;
    public TextField nameField;
    public Command saveCommand;
    public int playerScore;

}
