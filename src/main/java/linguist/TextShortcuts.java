package linguist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text shortcuts read from AppPreferences.textShortcutsFile: lines "shortcut TAB text".
 */
public class TextShortcuts {

    private Map<String, String> shortcuts = new LinkedHashMap<>();

    /** Reads the shortcuts file (UTF-8) anew; lines without a tab are skipped. */
    public void loadShortcuts() {
        shortcuts.clear();
        try {
            for (String line : Files.readAllLines(Paths.get(AppPreferences.textShortcutsFile), StandardCharsets.UTF_8)) {
                int i = line.indexOf('\t');
                if (i > 0)
                    shortcuts.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        } catch (IOException e) {
            System.err.println("Text shortcuts not read: " + e);
        }
    }

    /** Shortcut -> text. */
    public Map<String, String> getShortcuts() {
        return shortcuts;
    }
}
