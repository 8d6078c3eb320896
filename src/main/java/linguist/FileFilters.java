package linguist;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Filters of the open dialogs, from descriptions such as "LC Session (*.xlf)".
 */
public class FileFilters {

    /**
     * Adds a filter for each description in list and one for description, which is selected.
     */
    public void setFileFilters(String[] list, String description, JFileChooser chooser) {
        for (String s : list)
            chooser.addChoosableFileFilter(makeFilter(s));
        chooser.setFileFilter(makeFilter(description));
    }

    private FileNameExtensionFilter makeFilter(String description) {
        String ext = description.substring(description.lastIndexOf("*.") + 2, description.lastIndexOf(')'));
        return new FileNameExtensionFilter(description, ext);
    }
}
