/*
 * Holds the program's settings as public static fields that other classes read and write directly,
 * each starting from a working default when the class loads. load() copies the subset named in
 * STORED from a properties file in the user's home folder onto those fields by reflection,
 * converting each text value by the field's type. save() writes the same subset back as text,
 * which load() can parse again. Fields left out of STORED return to their defaults at each start.
 * MainView.main calls load() before building the window, so the constructor already sees the
 * stored values.
 */
package linguist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * The program's settings, as static fields with working defaults. load() and save() keep the
 * user's preferences in a properties file in the user's home folder.
 */
public class AppPreferences {

    public static String CTTitle = "Linguist";
    /**
     * Read once, when the class initialises, from the look and feel installed at that moment; a
     * look and feel set later does not change laf or linuxGTK.
     */
    public static String laf = UIManager.getLookAndFeel().getName();
    public static boolean linuxGTK = laf.startsWith("GTK");
    /** 0 Windows, 1 Mac, 2 others. */
    public static int operatingSystem = osType(System.getProperty("os.name"));
    public static String fs = File.separator;
    /**
     * Not in STORED, so each start begins with this code; getUserLocale() builds the locale for
     * the menu texts from it.
     */
    public static String language = "en";

    // languages of the prompts {1}..{6}
    public static String firstLanguage = "English";
    public static String secondLanguage = "German";
    public static String thirdLanguage = "French";
    public static String fourthLanguage = "Spanish";
    public static String fifthLanguage = "Italian";
    public static String sixthLanguage = "Polish";

    // sessions
    public static String currentProject = "";
    public static String projectDirectory = "";
    public static String projectLocationDir = "";
    public static String memoryDirectory = "";

    // window and panes
    public static int alpha = -1;
    /**
     * Stored, and applied by the MainView constructor through setAlwaysOnTop.
     */
    public static boolean alwaysOnTop = false;
    public static boolean transparent = false;
    public static float opacity = 1f;
    public static boolean clickToHide = false;
    public static boolean backGrid = false;
    /**
     * Colours are 0xRRGGBB ints as taken by java.awt.Color(int).
     */
    public static int background = 0xFFFFFF;
    public static int foreground = 0x000000;
    /**
     * 0 is taken as unset: MainView.getMainPanelBackgroundColor then uses the look and feel's
     * Panel.background.
     */
    public static int pbackground = 0;
    public static int tbackground = 0;
    public static int tforeground = 0x000000;
    public static String pBackgroundIm = "";
    public static String tBackgroundIm = "";
    public static int borderSize = 4;
    public static String tfontname = "Dialog";
    public static int tfontstyle = 0;
    public static int tfontsize = 16;
    /** Font size of flash and test pages. */
    public static int tfontsize2 = 28;
    public static int tagsfontsize = 12;
    public static int toolBarButtonsFontSize = 13;
    public static int matchColor = 0xFFE680;
    public static int matchColorFont = 0x000000;
    public static int placeablesColor = 0x1E7D32;
    public static int tagColor = 0x8E24AA;
    public static int trackingAddColor = 0x1565C0;
    public static int trackingDeleteColor = 0xC62828;
    public static boolean draganddrop = true;
    public static boolean invisibles = false;
    public static boolean hideTagDetails = false;
    public static boolean formatnumbers = false;
    public static boolean preserveCaseWithReplacement = false;
    public static boolean RTLTarget = false;
    public static boolean noWordSeparatorSourceLanguage = false;
    public static boolean noWordSeparatorTargetLanguage = false;
    public static int editorView = 0;
    public static int gridView = 0;
    public static boolean automaticMatching = false;
    public static boolean skipTranslatedJump = false;
    public static boolean skipReviewedJump = false;
    /** Appended to text grabbed from the clipboard. */
    public static String fca = " ";

    // the Memory view and learning
    public static int pagesizeDefault = 20;
    /**
     * Starts equal to pagesizeDefault; load() sets it to 1 when a stored flash is true.
     */
    public static int pagesize = pagesizeDefault;
    public static boolean flash = false;
    /** 0 none, 1 the right column hidden, 2 the left. */
    public static int hideColumn = 0;
    public static boolean autoFlash = false;
    public static boolean autoScroll = false;
    /**
     * In milliseconds; the Options dialog limits it to 500..60000 in steps of 500.
     */
    public static int autoFlashDuration = 3000;
    public static int pixelsPerSecond = 30;
    public static boolean repetitionSpaced = false;
    public static boolean smartSelection = true;
    public static boolean multipleSelection = false;
    public static boolean memoryLock = false;
    public static boolean testMode = false;
    public static boolean testEnd = false;
    /** 1 and 2 typed answers, 3 recognition. */
    public static int testType = 3;
    /** -1 off, 0 Today, 1 Daily, 2 Weekly, 3 Monthly. */
    public static int testSpaced = -1;
    public static String vocabularyCoreName = "";
    public static int generatePrompt = 0;
    /** 0..20 */
    public static int generatePromptAmount = 10;
    /** 0..5 */
    public static int generatePromptLevel = 0;
    public static String generatePromptTopic = "";
    public static boolean prompter = false;
    public static String textShortcutsFile = "";

    // AI
    public static String chatGPTAddress = "https://api.openai.com/v1";
    public static String chatGPTKey = "";
    public static String chatGPTPromptSystem = "";
    /** Slot 0..9 of the prompt used by Speak and by translated selections. */
    public static int chatGPTDefaultPrompt = 0;
    /** 0 off, 1 responses, 2 selections. */
    public static int chatGPTAction = 0;
    /** 0 off, 1 responses, 2 selections. */
    public static int speakTTS = 0;
    public static int chatGPTModelTTS = 0;
    public static String chatGPTVoiceTTS = "alloy";
    public static boolean hidePromptBar = false;
    public static int countAIPrompts = 0;
    /**
     * {1} and {2} stand for the first and second prompt languages listed above.
     */
    public static String chatGPTPromptM0 = "*Translate* into {2}:";
    public static String chatGPTPromptM1 = "*Explain* the grammar of this {1} phrase in {2}:";
    public static String chatGPTPromptM2 = "Give three *examples* of this {1} phrase in sentences, with their {2} translation:";
    public static String chatGPTPromptM3 = "*Correct* this {1} text and explain the mistakes in {2}:";
    public static String chatGPTPromptM4 = "Give {1} *synonyms* of this word or phrase:";
    /**
     * Slots M5..M9 start empty; like M0..M4 they are in STORED, so edited text survives a restart.
     */
    public static String chatGPTPromptM5 = "";
    public static String chatGPTPromptM6 = "";
    public static String chatGPTPromptM7 = "";
    public static String chatGPTPromptM8 = "";
    public static String chatGPTPromptM9 = "";

    public static int licenseActivation = 0;

    /** The preferences load() reads and save() writes. */
    private static final String[] STORED = {"firstLanguage", "secondLanguage", "thirdLanguage",
        "fourthLanguage", "fifthLanguage", "sixthLanguage", "currentProject", "projectDirectory",
        "projectLocationDir", "memoryDirectory", "flash", "hideColumn", "autoFlash", "autoScroll",
        "autoFlashDuration", "repetitionSpaced", "smartSelection", "multipleSelection", "memoryLock",
        "testType", "testSpaced", "vocabularyCoreName", "generatePrompt", "generatePromptAmount",
        "generatePromptLevel", "generatePromptTopic", "prompter", "textShortcutsFile",
        "chatGPTAddress", "chatGPTKey", "chatGPTPromptSystem", "chatGPTDefaultPrompt",
        "chatGPTAction", "speakTTS", "chatGPTVoiceTTS", "hidePromptBar", "countAIPrompts",
        "chatGPTPromptM0", "chatGPTPromptM1", "chatGPTPromptM2", "chatGPTPromptM3",
        "chatGPTPromptM4", "chatGPTPromptM5", "chatGPTPromptM6", "chatGPTPromptM7",
        "chatGPTPromptM8", "chatGPTPromptM9", "tfontsize", "alwaysOnTop"};

    /**
     * Case-insensitive prefix test: "Windows 11" gives 0, "Mac OS X" gives 1, "Linux" gives 2.
     */
    static int osType(String os) {
        os = os.toLowerCase();
        if (os.startsWith("windows"))
            return 0;
        else if (os.startsWith("mac"))
            return 1;
        return 2;
    }

    public static Locale getUserLocale() {
        return new Locale(language);
    }

    public static File getPreferencesFile() {
        return new File(System.getProperty("user.home"), ".linguist.properties");
    }

    /**
     * Reads the stored preferences; a missing file keeps the defaults.
     */
    public static void load() {
        // Without a file the method returns here, so every field keeps its default.
        File file = getPreferencesFile();
        if (!file.exists())
            return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
            // A name absent from the file is skipped and keeps its current value.
            for (String name : STORED) {
                String v = p.getProperty(name);
                if (v == null)
                    continue;
                // getField finds only public fields, so each STORED name must match a public
                // static field exactly. A mismatch throws, and the catch below stops the loop
                // there.
                Field f = AppPreferences.class.getField(name);
                // Conversion follows the field type. An int that does not parse throws
                // NumberFormatException, leaving the names before it applied and the rest at their
                // defaults. Boolean.parseBoolean gives false for any text except "true" in any
                // case. String fields take the text as it is.
                if (f.getType() == int.class)
                    f.setInt(null, Integer.parseInt(v));
                else if (f.getType() == boolean.class)
                    f.setBoolean(null, Boolean.parseBoolean(v));
                else
                    f.set(null, v);
            }
        } catch (Exception ex) {
            // The failure is only logged; the program goes on with whatever was loaded before it.
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
        // This also runs after a failed load, so a flash value read before the failure still sets
        // one item per page.
        if (flash)
            pagesize = 1;
    }

    /**
     * Overwrites the whole file with the STORED fields only.
     */
    public static void save() {
        Properties p = new Properties();
        try (OutputStream out = new FileOutputStream(getPreferencesFile())) {
            for (String name : STORED) {
                // get(null) reads the static field; String.valueOf gives "true"/"false" and
                // decimal ints, the forms load() parses back.
                p.setProperty(name, String.valueOf(AppPreferences.class.getField(name).get(null)));
            }
            // CTTitle becomes the header comment of the file.
            p.store(out, CTTitle);
        } catch (Exception ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
