/*
 * Finds the text at a given index in a language file by reading its UTF strings in order, so tests
 * can compare it with the game's menu texts.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads the entries of a language file the way LanguageResources.loadTexts does.
 */
final class Texts {
    static final int MENU_NEW_GAME = 46;

    static String entry(String language, int index) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/text_" + language + ".bin"));
        try {
            String text = null;
            // Index 46 reads 47 strings and keeps the last; a shorter file ends in EOFException.
            for (int i = 0; i <= index; i++) {
                text = in.readUTF();
            }
            return text.replace('|', '\n');
        } finally {
            in.close();
        }
    }
}
