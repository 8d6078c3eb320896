/*
 * Holds one mutable static welcome text, built by concatenation, with newlines splitting its lines
 * and a blank line after the greeting.
 */
package linguist;

/**
 * Program messages shown in the Focus tab.
 */
public class Messages {

    /**
     * Not final, so any code can replace this text at run time.
     */
    public static String transferMessage = "Welcome! A new session was started for your memory.\n\n"
            + "Copy a word or a phrase in any program: it appears in the box below.\n"
            + "Press Learn (Ctrl+Enter) to add its lines to your Memory, or Enter to talk to the AI.\n"
            + "Next, Previous and the Learn menu take you through your phrases.";
}
