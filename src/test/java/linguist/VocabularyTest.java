/*
 * Drives the core vocabulary chooser, the Add to Memory dialog and the Discover daily dialog on
 * the shared frame. The actions are started with invokeLater, so the test thread goes on to find
 * each dialog by title through TestApp.dialog. Added words are detected by comparing the project's
 * unit source texts before and after. Preferences changed for a test are put back in finally
 * blocks, and the AI resource is swapped for a capturing one and then restored.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import linguist.ai.AIResource;
import linguist.ui.BreathingRippleKodoButton;
import linguist.vocabulary.CoreA2;
import linguist.vocabulary.VocabularyChooser;

public class VocabularyTest {

    /**
     * Reads on the event thread the source text of every unit in the current project's XLIFF, in
     * order.
     */
    private static List<String> sources(MainView frame) throws Exception {
        return TestApp.call(() -> frame.getProjectView().getProject().getXLIFF().getUnits().stream()
                .map(u -> u.getSourceText()).collect(Collectors.toList()));
    }

    /**
     * Buttons are found by component name, because their label carries a number prefix such as "3.
     * Prepositions"; get throws when none matches.
     */
    private static BreathingRippleKodoButton button(JDialog dialog, String name) {
        return TestApp.find(dialog.getContentPane(), BreathingRippleKodoButton.class).stream()
                .filter(b -> name.equals(b.getName())).findFirst().get();
    }

    @Test
    public void englishChunkAddsTheCheckedAndEditedWords() throws Exception {
        MainView frame = TestApp.start();
        // With English the chunk leads to the Add to Memory dialog; the next test shows another
        // language reaching the licence check instead.
        AppPreferences.firstLanguage = "English";
        int before = sources(frame).size();
        SwingUtilities.invokeLater(() -> frame.getProjectView().coreVocabularyActionA1.actionPerformed(null));
        JDialog chooser = TestApp.dialog("Core vocabulary - English");
        BreathingRippleKodoButton chunk = button(chooser, "Prepositions");
        String title = chunk.getText();
        assertTrue(title.endsWith(". Prepositions"));
        SwingUtilities.invokeLater(chunk::doClick);

        JDialog add = TestApp.dialog("Add to Memory");
        List<JCheckBox> boxes = TestApp.find(add.getContentPane(), JCheckBox.class);
        List<JTextField> fields = TestApp.find(add.getContentPane(), JTextField.class);
        // One checkbox and one field stand for each of the chunk's ten words.
        assertEquals(10, boxes.size());
        assertEquals("about", fields.get(0).getText());
        TestApp.edt(() -> {
            // The second word, which the assertions below show to be "above", is left out, and the
            // third is edited before OK.
            boxes.get(1).setSelected(false);
            fields.get(2).setText("across the street");
            TestApp.find(add.getContentPane(), JButton.class).stream()
                    .filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
        });
        assertTrue(TestApp.waitFor(() -> !add.isShowing()));
        // Ten words minus the one unchecked leaves nine new units, in dialog order, so the edited
        // word lands at index 1.
        List<String> added = sources(frame).subList(before, before + 9);
        assertEquals("about", added.get(0));
        assertEquals("across the street", added.get(1));
        assertFalse(added.contains("above"));
        // The preference holds the full numbered title of the chosen chunk.
        assertEquals(title, AppPreferences.vocabularyCoreName);

        // The chosen chunk is marked the next time; Escape closes the dialog.
        SwingUtilities.invokeLater(() -> frame.getProjectView().coreVocabularyActionA1.actionPerformed(null));
        JDialog again = TestApp.dialog("Core vocabulary - English");
        BreathingRippleKodoButton marked = button(again, "Prepositions");
        // The chunk chosen last time is shown with this green background.
        assertEquals(new Color(27, 90, 46), marked.getBackground());
        TestApp.edt(() -> marked.dispatchEvent(new KeyEvent(marked, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(TestApp.waitFor(() -> !again.isShowing()));
    }

    @Test
    public void otherLanguageChunkReachesTheLicenceCheck() throws Exception {
        MainView frame = TestApp.start();
        // Preferences are static and shared with later tests, hence the reset to English in
        // finally.
        AppPreferences.firstLanguage = "Spanish";
        try {
            int before = sources(frame).size();
            SwingUtilities.invokeLater(() -> frame.getProjectView().coreVocabularyActionA2.actionPerformed(null));
            JDialog chooser = TestApp.dialog("Core vocabulary - Spanish");
            BreathingRippleKodoButton chunk = button(chooser, "Useful phrases");
            // The page is blanked first so that focusShows can only succeed on a message produced
            // by this click.
            TestApp.clearFocus();
            SwingUtilities.invokeLater(chunk::doClick);
            assertTrue(TestApp.focusShows("license isn't activated"));
            // Nothing is added to the project when the licence check stops the chunk.
            assertEquals(before, sources(frame).size());
        } finally {
            AppPreferences.firstLanguage = "English";
        }
    }

    @Test
    public void chunksCloseAtTenAndAShortRestJoinsTheLast() throws Exception {
        MainView frame = TestApp.start();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Joining with "\n " gives 23 words that, after the first, carry a leading space, and U
        // gets 24 words.
        map.put("T", IntStream.range(0, 23).mapToObj(i -> "t" + i).collect(Collectors.joining("\n ")));
        map.put("U", IntStream.range(0, 24).mapToObj(i -> "u" + i).collect(Collectors.joining("\n ")));
        VocabularyChooser chooser = new VocabularyChooser(frame);
        chooser.setVocabularyMap(map);
        // The chooser is built directly with this map, so the chunking can be checked without the
        // menu action.
        SwingUtilities.invokeLater(chooser::showCoreVocabularyDialog);
        JDialog dialog = TestApp.dialog("Core vocabulary - " + AppPreferences.firstLanguage);
        List<BreathingRippleKodoButton> buttons = TestApp.find(dialog.getContentPane(), BreathingRippleKodoButton.class);
        assertEquals(Arrays.asList("1. T", "2. T", "3. U", "4. U", "5. U"),
                buttons.stream().map(JButton::getText).collect(Collectors.toList()));
        // T's 23 words make 10 and then 13, as the last 3 join the previous chunk; U's 24 make 10,
        // 10 and 4, as a rest of 4 stands alone.
        assertEquals(Arrays.asList(10, 13, 10, 10, 4), buttons.stream()
                .map(b -> ((String) b.getClientProperty("words")).split("\n").length).collect(Collectors.toList()));
        // The second T chunk starts at the eleventh word, stored as "t10" without its leading
        // space.
        assertEquals("t10", ((String) buttons.get(1).getClientProperty("words")).split("\n")[0]);
        TestApp.edt(dialog::dispose);
    }

    @Test
    public void noWordRepeatsInsideOneA2List() {
        for (String list : new CoreA2().getVocabularyMap().values()) {
            // Each word is trimmed before comparing, so words differing only by surrounding spaces
            // count as repeats.
            List<String> words = Arrays.stream(list.split("\n")).map(String::trim).collect(Collectors.toList());
            assertEquals(words.size(), words.stream().distinct().count(), list.substring(0, 20));
        }
    }

    /** Keeps the prompt that Discover daily hands on. */
    static class PromptCapture extends AIResource {
        String prompt;

        @Override
        public void promptLearn(String s) {
            // The override records the prompt and does not call the superclass, so nothing goes
            // further.
            prompt = s;
        }
    }

    @Test
    public void discoverDailyBuildsThePromptFromTheChoices() throws Exception {
        MainView frame = TestApp.start();
        List<DefaultResource> list = frame.getResourceLoader().getResourceLoaderList();
        AIResource ai = frame.getResourceView().getAIResource();
        PromptCapture capture = new PromptCapture();
        SwingUtilities.invokeLater(() -> frame.getProjectView().dailyDoseAction.actionPerformed(null));
        JDialog dialog = TestApp.dialog("Discover daily");
        List<JComboBox> combos = TestApp.find(dialog.getContentPane(), JComboBox.class);
        JTextField topic = TestApp.find(dialog.getContentPane(), JTextField.class).get(0);
        BreathingRippleKodoButton start = TestApp.find(dialog.getContentPane(), BreathingRippleKodoButton.class).get(0);
        try {
            TestApp.edt(() -> {
                list.add(capture);
                // The capture is appended and selected by its index, the last one in the list.
                frame.getResourceView().setAIResource(list.size() - 1);
                // The two selections correspond to the saved generatePrompt of 1 and
                // generatePromptLevel of 2 and to the "short phrases" and "B1" wording expected in
                // the prompt.
                combos.get(0).setSelectedIndex(2);
                combos.get(1).setSelectedIndex(1);
                // A blank topic becomes "random" in the prompt, while the saved topic is the empty
                // string.
                topic.setText("  ");
                // Clicking in the same task ensures the capture is already selected when Start
                // runs.
                start.doClick();
            });
            assertEquals("Generate a list of " + AppPreferences.generatePromptAmount + " short phrases in "
                    + AppPreferences.firstLanguage + " at B1 - Intermediate level of language learning."
                    + " The category/topic for the list is \"random\".", capture.prompt);
            assertEquals(1, AppPreferences.generatePrompt);
            assertEquals(2, AppPreferences.generatePromptLevel);
            assertEquals("", AppPreferences.generatePromptTopic);
        } finally {
            TestApp.edt(() -> {
                list.remove(capture);
                // Re-adding the original resource at the end lets the last-index selection restore
                // it.
                list.add(ai);
                frame.getResourceView().setAIResource(list.size() - 1);
            });
        }
        // With the real AI resource, Start reaches the licence check.
        TestApp.edt(() -> topic.setText("food"));
        TestApp.clearFocus();
        SwingUtilities.invokeLater(start::doClick);
        assertTrue(TestApp.focusShows("license isn't activated"));
        // The topic is saved even though the licence check stops the request.
        assertEquals("food", AppPreferences.generatePromptTopic);
        TestApp.edt(dialog::dispose);
    }
}
