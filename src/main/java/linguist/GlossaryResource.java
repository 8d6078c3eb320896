package linguist;

/**
 * Glossary counters reset when a session closes.
 */
public class GlossaryResource {

    public static int totalEntriesLoaded = 0;
    public static boolean trialMessageDisplayed = false;
}
