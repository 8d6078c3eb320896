/*
 * Shows the current learning or translation project in a read-only HTML pane and manages the
 * project's life cycle: creating a blank XLIFF session, loading one from disk in a background
 * worker, opening one through a file or folder chooser, and tearing it down again. Loading always
 * replaces the `project` field first. When the worker succeeds, it decides whether to resume the
 * last edited unit, start the workflow or run spaced repetition. Two Swing timers drive the
 * auto-learning modes: one steps through units one at a time, the other scrolls the viewport at a
 * fixed pixel rate. The static `autoflashing` and `autoscrolling` flags and several
 * `AppPreferences` fields coordinate these timers with the Learn menu, the right-click popup, the
 * mouse and key handlers and the hyperlink listener. The menu and the popup share the same
 * check-box items, which move between the two containers as the popup opens and closes.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import linguist.ai.AIResource;
import linguist.html.CTHTMLEditorKit;
import linguist.ui.GridPanel;
import linguist.ui.HighlightCaret;
import linguist.ui.UITools;
import linguist.vocabulary.CoreA1;
import linguist.vocabulary.CoreA2;
import linguist.vocabulary.PromptGenerator;
import linguist.vocabulary.VocabularyChooser;
import linguist.xliff.FileBody;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * Field initializers run before the constructor body, so every `Action` and `ItemListener`
 * declared further down already exists when the constructor builds the menus that use them.
 */
public class ProjectView extends GridPanel {

      /**
       * Null while no session is open. It is replaced by `createProject` or `prepareProject` and
       * set back to null at the end of `closeProject`. `next`, `previous`,
       * `searchCurrentDuplicates`, `showProjectMessage`, the auto modes and several listeners
       * dereference it without a check, so they need an open project.
       */
      private Project project;
      private MainView topui;
      private JTextPane projectTextPane;
      /**
       * True while the pointer is over a hyperlink or one has just been activated. A plain single
       * click then returns early in `mouseClicked`, so clicking a link does not also toggle the
       * auto-learning pause.
       */
      private boolean linkEntered;
      /**
       * Created lazily, once, and reused, so the listener that `adjustVerticalScrollBar(false)`
       * removes is the same instance that was added.
       */
      private AdjustmentListener gridOneAjustmentListener;
      /**
       * Read only by the scroll-bar listener. When it is false, every adjustment pins the vertical
       * scroll bar to its maximum.
       */
      private boolean adjustmentType = true;

      /**
       * Static, so the flag is shared by every instance. It is true only between `startAutoScroll`
       * and `stopAutoScroll`. Pausing leaves it set, which is how `resumeAutoScroll` and
       * `pauseAutoLearning` tell a paused session from no session.
       */
      public static boolean autoscrolling = false;
      /**
       * Same contract as `autoscrolling`, but for the flash mode: set in `startAutoFlash`, cleared
       * only in `stopAutoFlash`, and left true while the flash timer is paused.
       */
      public static boolean autoflashing = false;

      private JPopupMenu popUpMenu;
      /**
       * Values: 0 idle, 1 popup showing, 2 popup just hidden. `mouseClicked` ignores clicks while
       * the value is 1. At 2 it swallows exactly one click and resets to 0, so the click that
       * dismisses the popup does not pause auto-learning or flush a selection. Menu actions and
       * item listeners reset it to 0.
       */
      private int popUpState = 0;
      private JMenu menuLearn;
      private JCheckBoxMenuItem flashBox;
      private JCheckBoxMenuItem hideRightColumnBox;
      private JCheckBoxMenuItem hideLeftColumnBox;
      private JCheckBoxMenuItem spacedRepetitionBox;
      private JMenuItem autoFlashMenu;
      private JMenuItem autoScrollMenu;
      private JMenuItem dailyDoseItem;
      private JMenuItem coreVocabularyA1Item;
      private JMenuItem coreVocabularyA2Item;
      private JMenuItem removePermanentPhrasesItem;

      /**
       * Created on the first `startAutoFlash` and reused afterwards. `pauseAutoFlash`,
       * `resumeAutoFlash` and `stopAutoFlash` only stop and start this single instance.
       */
      private Timer flashTimer;

      public ProjectView(MainView parent) {
            super();

            topui = parent;

            // An alpha of -1 selects the opaque style. Any other value makes the panel non-opaque
            // and translucent. It keeps the RGB of `pbackground` and takes the alpha from the
            // preference: a value of 128, for example, paints the background colour half
            // see-through over whatever lies behind.
            if(AppPreferences.alpha != -1)
            {
                  setOpaque(false);
                  setGrid(true);
                  setTransparent(true);
                  Color c = new Color(AppPreferences.pbackground);
                  Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                  setBackground(color);
            }
            else {
                  setOpaque(true);
                  // A zero `pbackground` preference keeps the look-and-feel default background
                  // instead of copying the main panel colour.
                  if(AppPreferences.pbackground != 0) 
                        setBackground(topui.getMainPanelBackgroundColor());
                  setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, topui.getMainPanelBackgroundColor().brighter()));
            }
            setLayout(new BorderLayout());
            // The order is required. `setMenuLearn` creates `flashBox` and the two column boxes,
            // and the popup listener installed by `setPopup` moves those same objects, so
            // `setPopup` must come after it.
            createProjectTextPane();
            setMenuLearn();
            setPopup();
       }

      /**
       * Returns the menu built once in the constructor. Three of its check boxes are temporarily
       * taken away while the popup is visible and put back when it hides.
       */
      public JMenu getMenuLearn()
      {
            return menuLearn;
      }

      /**
       * Each label comes from the `linguist/Bundle` resource bundle in the user's locale.
       * `hideColumn` 1 pre-selects the right-column box, 2 the left one, and any other value
       * neither.
       */
      private void setMenuLearn()
      {
            dailyDoseItem = new JMenuItem(dailyDoseAction);
            coreVocabularyA1Item = new JMenuItem(coreVocabularyActionA1);
            coreVocabularyA2Item = new JMenuItem(coreVocabularyActionA2);
            removePermanentPhrasesItem = new JMenuItem(removePermanentPhrasesAction);
            autoFlashMenu = new JMenuItem(autoFlashAction);
            autoScrollMenu = new JMenuItem(autoScrollAction);

            flashBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FLASH"));
            // The selected state is set before the listener is added, so seeding the box from
            // preferences does not fire `flashItemListener`. That listener would otherwise refresh
            // a project that may not exist yet. The same order holds for the other three boxes.
            flashBox.setSelected(AppPreferences.flash);
            flashBox.addItemListener(flashItemListener);

            hideRightColumnBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HIDE RIGHT COLUMN"));
            if(AppPreferences.hideColumn == 1)
                  hideRightColumnBox.setSelected(true);
            // The listener field is spelled `righColumnItemListener` and must be referenced with
            // that spelling.
            hideRightColumnBox.addItemListener(righColumnItemListener);

            hideLeftColumnBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HIDE LEFT COLUMN"));
            if(AppPreferences.hideColumn == 2)
                  hideLeftColumnBox.setSelected(true);
            hideLeftColumnBox.addItemListener(leftColumnItemListener);

            spacedRepetitionBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SPACED REPETITIONS"));
            spacedRepetitionBox.setSelected(AppPreferences.repetitionSpaced);
            spacedRepetitionBox.addItemListener(spacedLearningItemListener);

            // Menu order: three discovery items, then spaced repetition and its clear item, then
            // the two auto modes, then the three display toggles that the popup borrows.
            menuLearn = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LEARN"));
            menuLearn.add(dailyDoseItem);
            menuLearn.add(coreVocabularyA1Item);
            menuLearn.add(coreVocabularyA2Item);
            menuLearn.addSeparator();
            menuLearn.add(spacedRepetitionBox);
            menuLearn.add(removePermanentPhrasesItem);
            menuLearn.addSeparator();
            menuLearn.add(autoFlashMenu);
            menuLearn.add(autoScrollMenu);
            menuLearn.addSeparator();
            menuLearn.add(flashBox);
            menuLearn.add(hideRightColumnBox);
            menuLearn.add(hideLeftColumnBox);
      }

      /**
       * Builds the right-click menu. The auto-scroll and auto-flash entries reuse the same
       * `Action` objects as the Learn menu, so both menus run identical handlers with identical
       * labels.
       */
      private void setPopup()
      {
            popUpMenu = new JPopupMenu();

            JMenuItem itemSRS = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SPACED REPETITIONS"));
            itemSRS.addActionListener(new ActionListener(){
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                        // The state is reset to 0 so that the next click in the pane is handled
                        // normally after choosing this item.
                        popUpState = 0;
                        // Flips the preference first. `setSpacedLearning` then updates the Learn
                        // menu box, and if that box's state actually changes,
                        // `spacedLearningItemListener` fires and applies the new value to the
                        // current XLIFF. Example: preference false becomes true, the box becomes
                        // selected, and the listener closes any open test and calls
                        // `spacedRepetition(true)`.
                        AppPreferences.repetitionSpaced = !AppPreferences.repetitionSpaced;
                        setSpacedLearning(AppPreferences.repetitionSpaced);
                  }
            });

            popUpMenu.add(itemSRS);
            popUpMenu.addSeparator();
            popUpMenu.add(autoFlashAction);
            popUpMenu.add(autoScrollAction);
            popUpMenu.addSeparator();

            // A Swing component can have only one parent. Adding the three boxes to the popup
            // removes them from `menuLearn`, and adding them back to the menu on hide returns
            // them. The user therefore sees one set of boxes with a single shared selected state
            // in whichever menu is open.
            popUpMenu.addPopupMenuListener(new PopupMenuListener(){
                  @Override
                  public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                  {
                        popUpState = 1;
                        popUpMenu.add(flashBox);
                        popUpMenu.add(hideRightColumnBox);
                        popUpMenu.add(hideLeftColumnBox);
                  }
                  @Override
                  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
                  {
                        popUpState = 2;
                        menuLearn.add(flashBox);
                        menuLearn.add(hideRightColumnBox);
                        menuLearn.add(hideLeftColumnBox);
                  }
                  @Override
                  public void popupMenuCanceled(PopupMenuEvent e)
                  {
                        // Marks the popup as just closed so `mouseClicked` swallows the dismissing
                        // click, as it does after a normal hide.
                        popUpState = 2;
                  }
            });
      }

      private void showPopUp(Component comp, int x, int y)
      {
            // Coordinates are relative to `comp`, which the mouse handlers pass as the component
            // that received the popup trigger.
            popUpMenu.show(comp, x, y);
      }


      /**
       * The way the top scroll pane is auto-adjusted in either a 1up or a grid view layout.
       */
      public void setAdjustmentType(boolean multiple)
      {
            // The flag is read live by the listener on every adjustment, so changing it takes
            // effect without re-registering anything.
            adjustmentType = multiple;
      }

      private void adjustVerticalScrollBar(boolean adjust)
      {
            // Walks pane → viewport → scroll pane. This relies on `createProjectTextPane` having
            // wrapped the pane in a `JScrollPane`. The watermark viewport it may install keeps the
            // same two-level nesting.
            JScrollPane sourceScroll = (JScrollPane) projectTextPane.getParent().getParent();

            if(adjust) {

                  if(gridOneAjustmentListener == null)
                  {
                        gridOneAjustmentListener = new AdjustmentListener(){
                              @Override
                              public void adjustmentValueChanged(AdjustmentEvent e)
                              {
                                    if(!adjustmentType)
                                    {
                                          // Forcing the value to the maximum makes the view stick
                                          // to the bottom whenever the content grows or the user
                                          // scrolls. This happens only while `adjustmentType` is
                                          // false.
                                          e.getAdjustable().setValue(e.getAdjustable().getMaximum());
                                    }
                              }
                        };
                  }
                  sourceScroll.getVerticalScrollBar().addAdjustmentListener(gridOneAjustmentListener);
            }
            else {
                  if(gridOneAjustmentListener != null) {
                        sourceScroll.getVerticalScrollBar().removeAdjustmentListener(gridOneAjustmentListener);
                  }
            }
      }



      /**
       * Gets the project started and loaded
       */
      public void startProject() {

            // create project with a new XLIFF
            createProject();

            // Loads the services in the resource loader before the clipboard watcher and the
            // prompter are enabled, after the blank session has been created.
            ResourceLoader loader = topui.getResourceLoader();
            loader.loadServices();

            topui.getResourceView().setClipboardSensitive(true);

            if(AppPreferences.prompter)
            {
                  topui.getSourceView().updatePrompter();

                  // get the text shortcuts, if any
                  if(AppPreferences.textShortcutsFile != null && AppPreferences.textShortcutsFile.length() > 0)
                  {
                        TextShortcuts ts = topui.getResourceView().getTextShortcuts();
                        if(ts != null)
                              ts.loadShortcuts();
                  }
            }
      }

      /**
       * Resolution order: an existing file or folder named by `currentProject` is loaded in the
       * background through `prepareProject`. Otherwise a new blank session is created and saved
       * under the configured or default location.
       */
      public void loadProject() {

            boolean createFile = true;
            if(AppPreferences.currentProject != null && AppPreferences.currentProject.length() > 0)
            {
                  File file = new File(AppPreferences.currentProject);
                  if(file.exists())
                  {
                        // A session file sets the project directory to its parent folder. A folder
                        // (glued project) becomes the directory itself. Example:
                        // `/home/u/work/a.xlf` gives `/home/u/work`.
                        if(!file.isDirectory())
                              AppPreferences.projectDirectory = file.getParent();
                        else
                              AppPreferences.projectDirectory = file.getPath();
                        System.out.println("Loading session: " + AppPreferences.currentProject);
                        prepareProject(AppPreferences.currentProject);
                        createFile = false;
                  }
            }

            if(createFile)
            {
                  // The default location is a fixed application folder under the user's home. When
                  // `operatingSystem` is 0 and a `Documents` folder exists under home, the folder
                  // is placed inside `Documents` instead.
                  if(AppPreferences.projectLocationDir.length() > 0)
                        AppPreferences.projectDirectory = AppPreferences.projectLocationDir;
                  else {
                        String loc = System.getProperty("user.home") + AppPreferences.fs + "LanguageCracker";
                        if(AppPreferences.operatingSystem == 0)
                        {
                              String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                              File f = new File(wloc);
                              if(f.exists()) 
                                    loc = wloc + AppPreferences.fs + "LanguageCracker";
                        }
                        AppPreferences.projectDirectory = loc;
                  }
                  // `startProject` may already have created the blank project, so a new one is
                  // made only when none exists, before it is written with `createFile(false)`.
                  if(project == null)
                        createProject();
                  project.createFile(false);

                  AIResource gpt = topui.getResourceView().getAIResource();

                  // The transfer message is shown in the AI resource panel only on this new-file
                  // path, not when an existing session was loaded.
                  String d = Messages.transferMessage;
                  gpt.showProgramMessage(d);
            }
      }

      /**
       * Does nothing without an open project. The teardown order matters: the project is marked
       * closed and autosave is reset first, and the `project` field is cleared near the end,
       * because `resetProjectTextPane` still reads it.
       */
      public void closeProject()
      {
            if(project != null) {

                  project.setClosed(true);

                  topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);

                  topui.setTitle(AppPreferences.CTTitle);
                  project.removeWorkflow();

                  project.cancelGluedWorkflows();

                  // Two layouts are handled. With a project list (several XLIFF documents), each
                  // `XLIFF` entry is emptied and entries of other types are skipped. Without one,
                  // the single XLIFF's own files are emptied the same way. Each file loses its
                  // translation units, is detached from its parent, and the matching translatable
                  // in the resource view is removed.
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null)
                  {
                        List projects = project.getProjects();

                        if(projects != null) {
                              Iterator it = projects.iterator();
                              while(it.hasNext())
                              {
                                    Object object = it.next();
                                    if(object instanceof XLIFF) {
                                          XLIFF x = (XLIFF) object;
                                          List files = x.getFiles();
                                          Iterator itt = files.iterator();
                                          while(itt.hasNext())
                                          {
                                                XliffFile file = (XliffFile) itt.next();
                                                FileBody body = file.getBody();
                                                if(body != null)
                                                      body.getTransUnits().clear();
                                                x.removeChild(file);

                                                // check and remove the translatable
                                                String opath = file.getTranslatablePath();
                                                // Only files that record a translatable path have a
                                                // translatable to remove. The lookup can still
                                                // return null, and then nothing is removed.
                                                if(opath != null)
                                                {
                                                      Translatable tr = topui.getResourceView().getTranslatable(opath);
                                                      if(tr != null)
                                                            topui.getResourceView().removeTranslatable(tr);
                                                }
                                          }
                                    }
                              }
                              // The list is cleared after its loop, so the next session starts
                              // with no stale documents.
                              projects.clear();
                        }
                        else {
                              List files = xliff.getFiles();
                              Iterator it = files.iterator();
                              while(it.hasNext())
                              {
                                    XliffFile file = (XliffFile) it.next();
                                    FileBody body = file.getBody();
                                    if(body != null)
                                          body.getTransUnits().clear();
                                    xliff.removeChild(file);

                                    // check and remove the translatable
                                    String opath = file.getTranslatablePath();
                                    if(opath != null)
                                    {
                                          Translatable tr = topui.getResourceView().getTranslatable(opath);
                                          if(tr != null)
                                                topui.getResourceView().removeTranslatable(tr);
                                    }
                              }
                        }
                  }
                  // Resets the state shared with the rest of the UI: units in view, loader lists,
                  // the office document resource, the machine-translation cache, the static
                  // project name and the project memory.
                  project.clearUnitsInView();
                  topui.getResourceLoader().getResourceLoaderList().clear();
                  topui.getResourceLoader().getDocumentLoaderList().clear();
                  topui.getResourceView().closeOOResource();
                  topui.getResourceView().clearMTCache();
                  Project.userProjectName = null;
                  Project.getProjectMemory().clear();

                  project.getTags().clear();

                  // Must run while `project` is still set, because `resetProjectTextPane` clears
                  // the view of `project.getXLIFF()`.
                  resetProjectTextPane();

                  project.setTitleForUnit(-1);
                  project.setTitleFocusTab("Focus");

                  WorkflowManager.workflowStarted = false;
                  Segmentation segmentation = topui.getSegmentation();
                  if (segmentation != null)
                        segmentation.setFilterSegmenation(null);

                  project = null;

                  // The static counters are shared across sessions, so they go back to 0 here and
                  // the next project's unit and file numbering starts fresh.
                  XLIFF.unitCounter = 0;
                  XLIFF.fileCounter = 0;
                  XLIFF.firstPassCounter = 0;
                  GlossaryResource.totalEntriesLoaded = 0;
                  GlossaryResource.trialMessageDisplayed = false;
            }
      }

      /**
       * Creates a new project session
       */
      public void newProject() {

            // Ends any running translation and records the last session's resources before the
            // `project` field is replaced with a new blank session that is saved at once.
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            topui.getResourceLoader().createLastSessionResourcesList();
            
            createProject();
            project.createFile(false);

            if(AppPreferences.prompter)
                  topui.getSourceView().updatePrompter();
      }


      /**
       * `mode` 2 starts in the memory directory and records the chosen file's folder there.
       * `folder` true asks for a directory (a glued project) instead of a file. The chooser `mode`
       * only labels the file filter on the Swing path.
       */
      public void openProject(final int mode, final boolean folder) {

            topui.setAlwaysOnTop(false);

            final String dir;

            // check for directory of last projects or last MY memories chosen by user
            if(mode == 2 && AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) 
                  dir = AppPreferences.memoryDirectory;
            else if(AppPreferences.projectLocationDir != null && AppPreferences.projectLocationDir.length() > 0) 
                  dir = AppPreferences.projectLocationDir;
            else if(AppPreferences.projectDirectory != null && AppPreferences.projectDirectory.length() > 0) 
                  dir = AppPreferences.projectDirectory;
            else 
                  dir = System.getProperty("user.home");

            // Click-to-hide is switched off while the chooser is open. The original value captured
            // in `cth` is restored on both paths after the dialog closes, so a dialog click cannot
            // hide the window.
            final boolean cth = AppPreferences.clickToHide;
            if(cth)
                  AppPreferences.clickToHide = false;

            // When `operatingSystem` is not 2, the JavaFX choosers are used. They must be created
            // and shown on the JavaFX application thread, so the dialog runs through
            // `Platform.runLater`, and its result is handed back to the Swing event thread.
            if(AppPreferences.operatingSystem != 2)
            {
                  Platform.runLater(new Runnable(){
                        @Override
                        public void run()
                        {
                              try {
                                    final File file;
                                    if(!folder)
                                    {
                                          FileChooser fileChooser = new FileChooser();
                                          // Only `*.xlf` is offered as a filter, but the accept
                                          // check on the EDT also takes the other listed
                                          // extensions if the user types or picks such a name.
                                          fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLIFF Files", "*.xlf"));
                                          if(dir.length() > 0)
                                          {
                                                File f = new File(dir);
                                                // The initial directory is set only for an existing,
                                                // readable folder. Otherwise the chooser opens at
                                                // its own default location.
                                                if(f.isDirectory() && f.canRead())
                                                      fileChooser.setInitialDirectory(f);
                                          }
                                          // Returns null when the dialog is cancelled. The check
                                          // on `file` below then skips loading, but the window
                                          // flags are still restored.
                                          file = fileChooser.showOpenDialog(null);
                                    }
                                    else 
                                    {
                                          DirectoryChooser fileChooser = new DirectoryChooser();
                                          if(dir.length() > 0)
                                          {
                                                File f = new File(dir);
                                                if(f.isDirectory() && f.canRead())
                                                      fileChooser.setInitialDirectory(f);
                                          }
                                          file = fileChooser.showDialog(null);
                                    }

                                    // it should be run on the EDT (to reach MainView)
                                    SwingUtilities.invokeLater(new Runnable(){
                                          @Override
                                          public void run()
                                          {
                                                if(cth)
                                                      AppPreferences.clickToHide = true;
                                                if(AppPreferences.alwaysOnTop)
                                                      topui.setAlwaysOnTop(true);
                                                if(file != null) 
                                                {
                                                      String name = file.getName().toLowerCase();
                                                      // The check is case-insensitive because the name was
                                                      // lowercased. Example: `Notes.XLF` becomes
                                                      // `notes.xlf` and is accepted, while `notes.txt` is
                                                      // silently ignored. Any chosen directory passes as a
                                                      // glued project.
                                                      if(file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp") || name.endsWith(".sdlppx") || name.endsWith(".mqxlz") || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf"))
                                                      {
                                                            String path = file.getPath();

                                                            if(mode == 2)
                                                                  AppPreferences.memoryDirectory = file.getParent();
                                                            else if(!file.isDirectory()) 
                                                                  AppPreferences.projectDirectory = file.getParent();
                                                            else 
                                                                  AppPreferences.projectDirectory = file.getPath();

                                                            // The current translation is ended and the old
                                                            // session closed before `currentProject` is
                                                            // overwritten. `loadProject` then reads that
                                                            // preference to open the new path.
                                                            topui.getWorkflowView().getWorkflowManager().endTranslation();
                                                            topui.getProjectView().closeProject();

                                                            AppPreferences.currentProject = path;
                                                            loadProject();
                                                      }
                                                }
                                          }
                                    });
                              }
                              catch(Exception ex)
                              {
                                    // Chooser failures are reported in a message dialog on the
                                    // EDT, because they happen on the JavaFX thread.
                                    final String s = ex.getMessage();
                                    SwingUtilities.invokeLater(new Runnable(){
                                          @Override
                                          public void run()
                                          {
                                                JOptionPane.showMessageDialog(topui, s);
                                          }
                                    });
                              }
                        }
                  });
            }
            else {
                  // Swing fallback: the dialog is modal and runs on the caller's thread.
                  // `FILES_AND_DIRECTORIES` lets a glued project folder be chosen as well as a
                  // single file.
                  JFileChooser jFileChooser = new JFileChooser();
                  jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                  String[] pro = { "LC Session (*.xlf)" };
                  FileFilters filters = new FileFilters();

                  if(mode == 0)
                        filters.setFileFilters(pro, "LC Session (*.xlf)", jFileChooser);
                  else if(mode == 1)
                        filters.setFileFilters(pro, "SDLPPX Projects (*.sdlppx)", jFileChooser);
                  else if(mode == 2)
                        filters.setFileFilters(pro, "TMX Projects (*.tmx)", jFileChooser);

                  File file = new File(dir);
                  // Clearing the selected file stops a previous selection from being preselected
                  // before the dialog switches to the starting directory.
                  jFileChooser.setSelectedFile(new File(""));
                  jFileChooser.setCurrentDirectory(file);
                  jFileChooser.repaint();
                  int returnVal = jFileChooser.showOpenDialog(topui);
                  if(JFileChooser.APPROVE_OPTION == returnVal) {
                        file = jFileChooser.getSelectedFile();
                        String name = file.getName().toLowerCase();
                        if(file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp") || name.endsWith(".sdlppx") || name.endsWith(".mqxlz") || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf"))
                        {
                              String path = file.getPath();

                              if(mode == 2)
                                    AppPreferences.memoryDirectory = file.getParent();
                              else if(!file.isDirectory()) 
                                    AppPreferences.projectDirectory = file.getParent();
                              else 
                                    AppPreferences.projectDirectory = file.getPath();

                              topui.getWorkflowView().getWorkflowManager().endTranslation();
                              topui.getProjectView().closeProject();

                              AppPreferences.currentProject = path;
                              loadProject();
                        }
                  }
                  if(cth)
                        AppPreferences.clickToHide = true;
                  if(AppPreferences.alwaysOnTop)
                        topui.setAlwaysOnTop(true);           
            }

      }


      /**
       * Returns true at once when no project is open or autosave status is above 0. Otherwise it
       * asks the user. Yes schedules the save for a later EDT turn and returns true at once, so
       * the caller continues before the save has run. No returns true. Cancel and closing the
       * dialog both return false.
       */
      private boolean okToAbandon() {

            if(project == null)
                  return true;

            String title = project.getName();
            if(title == null || title.length() == 0)
                  title = "CafeTran Espresso";

            int autosaveStatus = topui.getWorkflowView().getWorkflowManager().getAutosaveStatus();

            if(autosaveStatus > 0)
                  return true;
            else {
                  
                  int value = JOptionPane.showConfirmDialog(topui,
                        ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE PROJECT?"),
                        title,
                        JOptionPane.YES_NO_CANCEL_OPTION);
                  switch(value) {
                  case JOptionPane.YES_OPTION:
                        SwingUtilities.invokeLater(new Runnable(){
                              @Override
                              public void run()
                              {
                                    project.saveProject(false);
                              }
                        });
                        return true;
                  case JOptionPane.NO_OPTION:
                        return true;
                  case JOptionPane.CANCEL_OPTION:
                        return false;
                  }
                  return false;
            }
      }

      /**
       * Builds an empty XLIFF 1.2 root carrying the OASIS namespace plus the `lc`, `text` and
       * `learn` extension namespaces. The `isCrackerXLIFF` flag marks it as the application's own
       * format. The project is created with a null path, so it has no file until `createFile` or a
       * save.
       */
      private void createProject() {
            project = new Project(topui, null);

            String type = "version";
            String value = "1.2";
            XLIFF xliff = new XLIFF();
            xliff.isCrackerXLIFF = true;
            xliff.setName("xliff");
            xliff.setAttribute(type, value);
            xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
            xliff.setAttribute("xmlns:lc", "urn:languagecracker:lc");
            xliff.setAttribute("xmlns:text", "urn:languagecracker:text");
            xliff.setAttribute("xmlns:learn", "urn:languagecracker:learn");
            project.setXLIFF(xliff);
      }

      public Project getProject() {
            return project;
      }

      /**
       * This prepares an object of the passed project to the GUI, and run the rest of operations in the background.
       */
      public void prepareProject(final String path) {

            // The new `Project` replaces the field before the worker starts, so UI calls made
            // during loading already see the new, still empty session.
            project = new Project(topui, path);
            resetProjectTextPane();

            // A lowercased copy is used only for prefix and extension tests. The original `path`
            // is kept for building the `URI` and `File`, which are case-sensitive.
            final String lcpath = path.toLowerCase();

            MySwingWorker worker = new MySwingWorker() {  

                  private boolean success = false;

                  @Override
                  public Object construct() {

                        // `construct` runs off the event thread. It loads placeables and the
                        // project data, and records only a success flag for `finished` to act on.
                        Placeables.loadPlaceables();
                        File file = null;
                        // Paths given as `http:` or `file:` URLs are parsed as a URI and converted
                        // with `new File(URI)`, which accepts only absolute `file` URIs.
                        if(lcpath.startsWith("http:") || lcpath.startsWith("file:"))
                        {
                              URI uri;
                              try {
                                    uri = new URI(path);
                              } catch (URISyntaxException ex) {
                                    Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);

                                    SwingUtilities.invokeLater(new Runnable(){

                                          @Override
                                          public void run()
                                          {
                                                JOptionPane.showMessageDialog(topui, "Bad URI syntax");
                                          }
                                    });
                                    return null;
                              }
                              file = new File(uri);
                        }
                        else 
                              file = new File(path);
                        // A directory is tested first, so any folder is loaded as a glued project
                        // regardless of its name. Then `.sdlppx` packages and `.ctp`/`.mqxlz`
                        // archives are unpacked by their own loaders, and every other path is
                        // loaded as an XLIFF-style file.
                        if(file.isDirectory())
                              success = project.loadGlueProject(file);
                        else if(lcpath.endsWith(".sdlppx"))
                              success = project.makeZippedSDLProject(file);
                        else if(lcpath.endsWith(".ctp") || lcpath.endsWith(".mqxlz"))
                              success = project.makeZippedCTProject(file);
                        else 
                              success = project.loadProject(file);
                        return null;  
                  }  

                  @Override
                  public void finished() {  

                        // Only a successful load continues. After `chooseFile`, a project list
                        // means a multi-document session: its title comes from the XLIFF path, or
                        // the project path if that is null, and the file list is shown instead of
                        // a unit.
                        if(success)
                        {
                              project.chooseFile();
                              XLIFF xliff = project.getXLIFF();
                              if(xliff != null) {
                                    List projects = project.getProjects();
                                    if(projects != null) {
                                          String p = xliff.getPath();
                                          if(p == null)
                                                p = project.getProjectPath();
                                          project.setTitleSession(p);
                                          project.showFiles();
                                    }
                                    else {
                                          // Single-document session: the title, source references
                                          // and skeleton are set up only when a current file
                                          // exists. The branches below then choose what to show
                                          // first.
                                          XliffFile xfile = xliff.getCurrentFile();
                                          if(xfile != null)
                                          {
                                                String name = project.getName();
                                                project.setTitleSession(name);
                                                project.checkSourceFilesReferences();
                                                project.openSkeleton(xfile);
                                          }

                                          // Glue mode "true": glued workflow on. No glued units
                                          // shows a warning and the files dialog. Otherwise the
                                          // last edited unit is reopened, or the view mode is
                                          // refreshed when no ID was stored. Example: last ID "12"
                                          // opens anchor "#12".
                                          String gmode = xliff.getGlueMode();
                                          if(gmode != null && gmode.equals("true")) {
                                                project.setGluedWorkflow(true);
                                                String id = xliff.getLastID();
                                                if(xliff.getView().getGluedUnits().isEmpty())
                                                {
                                                      JOptionPane.showMessageDialog(topui, 
                                                            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FOUND NO SEGMENTS"));
                                                      xliff.getView().getMenu().showFilesDialog();
                                                }
                                                else if(id != null) 
                                                      project.edit("#" + id);
                                                else 
                                                      project.updateViewMode(AppPreferences.gridView);
                                          }
                                          else if(gmode != null && gmode.equals("false") && xfile != null) {
                                                String id = xfile.getLastID();
                                                if(id != null) 
                                                      project.edit("#" + id);
                                                else 
                                                      topui.getWorkflowView().next();
                                          }
                                          // here re-open last accessed TU and start the workflow
                                          else if(AppPreferences.repetitionSpaced) {
                                                topui.getWorkflowView().getWorkflowManager().start();
                                                xliff.spacedRepetition(true);
                                          }
                                          else {
                                                String lastID = xliff.getLastID();
                                                if(lastID != null) 
                                                      project.edit("#" + lastID);
                                                else 
                                                      topui.getWorkflowView().getWorkflowManager().start();
                                          }
                                    }
                              }
                        }
                  }  
            };  
            worker.start();
      }

      public JTextPane getProjectPane() {
            return projectTextPane;
      }

      /**
       * All the glossary and reference methods share one guard: an open project, an XLIFF not
       * produced by an external tool, and a first file whose `tool-id` starts with a fixed prefix.
       * Only file index 0 stores these links. Each change marks the XLIFF unsaved and sets
       * autosave status 1 so the next autosave writes it.
       */
      void setGlossary(String rhref, String ruid)
      {
            if(project != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null && !xliff.isExternalToolXLIFF)
                  {
                        XliffFile pfile = xliff.getFile(0);
                        if(pfile != null)
                        {
                              String val = pfile.getAttribute("tool-id");
                              if(val != null && val.startsWith("CafeTran")) {
                                    pfile.addGlossary(rhref, ruid);
                                    xliff.saved = false;
                                    topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                              }
                        }
                  }
            }
      }

      /**
       * Same guard and dirty marking as `setGlossary`. Nothing happens when any guard fails.
       */
      public void removeGlossary(String rhref)
      {
            if(project != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null && !xliff.isExternalToolXLIFF) 
                  {
                        XliffFile pfile = xliff.getFile(0);
                        if(pfile != null)
                        {
                              String val = pfile.getAttribute("tool-id");
                              if(val != null && val.startsWith("CafeTran")) {
                                    pfile.removeGlossary(rhref);
                                    xliff.saved = false;
                                    topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                              }
                        }
                  }
            }
      }

      /**
       * Same guard and dirty marking as `setGlossary`, but the reference list is changed instead
       * of the glossary list.
       */
      public void setReference(String rhref, String ruid)
      {
            if(project != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null && !xliff.isExternalToolXLIFF)
                  {
                        XliffFile pfile = xliff.getFile(0);
                        if(pfile != null)
                        {
                              String val = pfile.getAttribute("tool-id");
                              if(val != null && val.startsWith("CafeTran")) {
                                    pfile.addReference(rhref, ruid);
                                    xliff.saved = false;
                                    topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                              }
                        }
                  }
            }
      }

      /**
       * A read, so it neither marks the XLIFF unsaved nor touches autosave. It returns null when
       * any guard fails or the first file has no reference with that ID.
       */
      public String getReference(String ruid)
      {
            String ref = null;
            if(project != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null && !xliff.isExternalToolXLIFF) 
                  {
                        XliffFile pfile = xliff.getFile(0);
                        if(pfile != null)
                        {
                              String val = pfile.getAttribute("tool-id");
                              if(val != null && val.startsWith("CafeTran"))
                                    ref = pfile.getReference(ruid);
                        }
                  }
            }
            return ref;
      }

      /**
       * Same guard and dirty marking as `setGlossary`.
       */
      public void removeReference(String rhref)
      {
            if(project != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null && !xliff.isExternalToolXLIFF) 
                  {
                        XliffFile pfile = xliff.getFile(0);
                        if(pfile != null)
                        {
                              String val = pfile.getAttribute("tool-id");
                              if(val != null && val.startsWith("CafeTran")) {
                                    pfile.removeReference(rhref);
                                    xliff.saved = false;
                                    topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                              }
                        }
                  }
            }
      }

      /**
       * Same guard and dirty marking as `setGlossary`. The first file drops its office-document
       * reference.
       */
      public void removeLibreOfficeReference()
      {
            if(project != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null && !xliff.isExternalToolXLIFF) 
                  {
                        XliffFile pfile = xliff.getFile(0);
                        if(pfile != null)
                        {
                              String val = pfile.getAttribute("tool-id");
                              if(val != null && val.startsWith("CafeTran")) {
                                    pfile.removeLibreOfficeReference();
                                    xliff.saved = false;
                                    topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                              }
                        }
                  }
            }
      }

      /**
       * The pane always exists after construction, so in practice this requires an open project.
       * It clears the view of the project's current XLIFF, if any.
       */
      public void resetProjectTextPane()
      {
            if(projectTextPane != null) {
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null) 
                        xliff.getView().clearContents();
            }
      }


      private void createProjectTextPane() {

            projectTextPane = new JTextPane();
            // The custom HTML editor kit must be registered before the content type is set.
            // `setContentType` then installs that kit instead of the default HTML one.
            projectTextPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
            projectTextPane.setDragEnabled(false);
            projectTextPane.setContentType("text/html");
            // Other code can read this client property to tell the project pane apart from other
            // text components.
            projectTextPane.putClientProperty("type", "project");

            Graphics g = projectTextPane.getGraphics();
            Graphics2D g2d = null;
            if(g instanceof Graphics2D) 
            {
                  g2d = (Graphics2D) g;
                  g2d.addRenderingHints( new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
            }

           Color pbackground = null;
            // Custom colours are applied when a background colour or a background image is
            // configured. The caret is drawn in the background colour, so it blends into the
            // read-only pane. Selections use a fixed RGB(130, 67, 111) with white text.
            if(AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0 ) {
                  pbackground = new Color(AppPreferences.background);
                  Color pforeground = new Color(AppPreferences.foreground);
                  Color selection = new Color(130, 67, 111);

                  projectTextPane.setCaretColor(pbackground);
                  projectTextPane.setBackground(pbackground);
                  projectTextPane.setForeground(pforeground);
                  projectTextPane.setSelectedTextColor(Color.WHITE);
                  projectTextPane.setSelectionColor(selection);
            }            

            // The highlight caret is installed only when the look-and-feel preference equals that
            // exact name.
            if(AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS"))
                  projectTextPane.setCaret(new HighlightCaret());

            projectTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));

            projectTextPane.addHyperlinkListener(new ProjectHyperactive());
            projectTextPane.addFocusListener(new FocusAdapter(){
                  @Override
                  public void focusGained(FocusEvent e){
                        // Registers this pane with the main view as the focused text component
                        // whenever it gains focus.
                        topui.setFocusedTextComponent((JTextComponent) e.getComponent());
                  }  
            });

            projectTextPane.addMouseListener(new MouseAdapter(){

                  @Override
                  public void mousePressed(MouseEvent evt) {
                        // The popup trigger is tested on both press and release, because Swing
                        // platforms report it on different events.
                        if(evt.isPopupTrigger())
                              showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                  }

                  @Override
                  public void mouseReleased(MouseEvent evt) {
                        if(evt.isPopupTrigger())
                              showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                        else {
                              // Release without a popup trigger: only a non-empty selection is
                              // processed. It may be widened to whole words, is passed through
                              // `parseTags`, and is then either queued for a multiple selection or
                              // acted on at once.
                              boolean ctrl = UITools.isShortcutDown(evt);
                              JTextPane pane = (JTextPane) evt.getSource();
                              String sel = pane.getSelectedText();
                              if(sel != null)
                              {
                                    int mod = evt.getModifiersEx();
                                    int cc = evt.getClickCount();
                                    // Widening applies only to a left-button single click without
                                    // Alt, with smart selection on, and only for languages whose
                                    // words are separated.
                                    if((mod & InputEvent.ALT_DOWN_MASK)  != InputEvent.ALT_DOWN_MASK && cc < 2 && AppPreferences.smartSelection && evt.getButton() == MouseEvent.BUTTON1)
                                    {
                                          if(!AppPreferences.noWordSeparatorSourceLanguage)
                                          {
                                                // extend the selection to whole words
                                                try {
                                                      int spos = Utilities.getWordStart(pane, pane.getSelectionStart());
                                                      // Using `end - 1` makes the end word the one
                                                      // containing the last selected character. Example:
                                                      // in "hello world", selecting "ell" (2–5) widens to
                                                      // "hello" (0–5). With `getWordEnd(5)` the space
                                                      // would count instead.
                                                      int epos = Utilities.getWordEnd(pane, pane.getSelectionEnd()-1);
                                                      pane.setSelectionStart(spos);
                                                      pane.setSelectionEnd(epos);
                                                      sel = pane.getSelectedText();
                                                } catch(BadLocationException ex) {
                                                      ex.printStackTrace();
                                                }
                                          }
                                    }
                                    sel = XMLHelper.parseTags(sel);
                                    ResourceView rview = topui.getResourceView();
                                    // Holding the platform shortcut key, or having multiple
                                    // selection switched on, adds the text to the AI panel's
                                    // queue. Otherwise a value of 2 in the AI-action and speech
                                    // preferences translates and speaks the selection right away.
                                    if(ctrl || AppPreferences.multipleSelection)
                                          rview.getAIResource().addMultipleSelection(sel);
                                    else {
                                          if(AppPreferences.chatGPTAction == 2)
                                                rview.translateAI(sel);
                                          if(AppPreferences.speakTTS == 2)
                                                rview.speak(sel);
                                    }
                              }
                        }
                  }
                  @Override
                  public void mouseClicked(MouseEvent evt) 
                  {
                        // Popup gating: clicks are ignored while the popup is open, and the single
                        // click that closed it is consumed.
                        if(popUpState == 1)
                              return;
                        else if(popUpState == 2) {
                              popUpState = 0;
                              return;
                        }

                        int c = evt.getClickCount();
                        // A single click first sends any queued multiple selection, which
                        // `getMultipleSelection(true)` retrieves, to translation and speech. Only
                        // with an empty queue does the click hide the tooltip and toggle
                        // pause/resume of auto-learning. Clicks on links and in test mode are
                        // excluded from that toggle.
                        if(c == 1) {
                              ResourceView rview = topui.getResourceView();
                              String sel = rview.getAIResource().getMultipleSelection(true);
                              if(sel != null) {
                                    if(AppPreferences.chatGPTAction == 2)
                                          rview.translateAI(sel);
                                    if(AppPreferences.speakTTS == 2)
                                          rview.speak(sel);
                              }
                              else {
                                    hideTooltip();
                                    if(linkEntered || AppPreferences.testMode)
                                          return;
                                    pauseAutoLearning();
                              }
                        }
                  }
            });
            projectTextPane.addKeyListener(new KeyAdapter() {
                  @Override
                  public void keyPressed(KeyEvent e) {
                        int keycode = e.getKeyCode();
                        // The space bar toggles the auto-learning pause in the same way as a plain
                        // click, except in test mode.
                        if(keycode == KeyEvent.VK_SPACE) {
                              if(!AppPreferences.testMode)
                                    pauseAutoLearning();
                        }
                  }
            });

            // `JEditorPane` delivers hyperlink events only when it is not editable, so
            // `ProjectHyperactive` depends on this call.
            projectTextPane.setEditable(false);

            JScrollPane sourceScroll = new JScrollPane(projectTextPane);
            // With horizontal scrolling disabled, the HTML content wraps to the viewport width and
            // the auto-scroller moves only vertically.
            sourceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            if(pbackground != null)
                  sourceScroll.setBackground(pbackground);
            sourceScroll.setOpaque(false);
            sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
            sourceScroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));

            // The watermark is used only in the opaque style (alpha -1) with an existing image
            // file. The standard viewport is replaced by a `ScrollPaneWatermark` that holds the
            // pane, and the image URL is passed to the main view.
            if(AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) 
            {
                  File file = new File(AppPreferences.pBackgroundIm);
                  if(file.exists())
                  {
                        // These casts succeed because the `JScrollPane` constructor above has
                        // already placed the pane in a viewport inside that scroll pane.
                        JViewport vp = (JViewport) projectTextPane.getParent();
                        JScrollPane scroll = (JScrollPane) vp.getParent();

                        ScrollPaneWatermark viewport = new ScrollPaneWatermark(); 

                        URL url;
                        try {
                              url = file.toURI().toURL();
                              viewport.setView(projectTextPane);
                              viewport.setOpaque(false);

                              scroll.setViewport(viewport);
                              topui.setBackgroudImage(url, viewport);
                        } catch (MalformedURLException ex) {
                              ex.printStackTrace();
                        }
                  }
            }
            add(sourceScroll, BorderLayout.CENTER);
      }

      /**
       * Falls back to the JVM default locale both when no project is open and when the project has
       * no target locale.
       */
      public Locale getProjectTargetLocale() {

            Locale loc;
            if(project != null)
            {
                  loc = project.getLocale();
                  if(loc == null)
                        loc = Locale.getDefault();
            }
            else 
                  loc = Locale.getDefault();
            return loc;
      }

      /**
       * The default locale is used only when no project is open. A project without a source locale
       * returns null from here.
       */
      public Locale getProjectLocale() {

            Locale loc;
            if(project != null)
            {
                  loc = project.getSrcLocale();
            }
            else 
                  loc = Locale.getDefault();
            return loc;
      }

      public void saveProject() {
            // The save is deferred to a later EDT turn. The null check inside the runnable covers
            // a project closed in the meantime.
            SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run()
                  {
                        if(project != null) 
                              project.saveProject(false);
                  }
            });
      }

      public void saveAsProject() {
            if(project != null) 
                  project.saveProjectAs();
      }

      public void exportProjectAs(final int as) {

            // Without a project the user is told at once. The deferred export checks for null
            // again because the session could be closed before it runs.
            if(project == null)
            {
                  // no project start, so can't be saved
                  JOptionPane.showMessageDialog(topui, 
                        ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT!"));
                  return;
            }
            SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run()
                  {
                        if(project != null)
                              project.exportProject(as);
                  }
            });
      }

      public void next() {
            project.nextTUS();
      }

      public void previous() {
            project.previousTUS();
      }

      /**
       * Requires an open project. It searches the resource view for units sharing the source text
       * of the workflow's current check unit, and does nothing when there is no such unit.
       */
      public void searchCurrentDuplicates()
      {
            ResourceView rv = topui.getResourceView();
            XLIFF xliff = project.getXLIFF();
            if(xliff != null)
            {
                  // get current active translatable (if any)
                  XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
                  if(tu != null)
                  {
                        String s = tu.getSourceText();
                        rv.searchForDuplicateUnits(s);
                  }
            }
      }

      public void searchEntry(String s, String r, int mode) {
            if(project != null) 
                  project.searchProjectFile(s, r, mode);
      }

      /**
       * Turns a 1-based number typed by the user into the 0-based unit anchor. Example: "5"
       * becomes index 4 and anchor "#4", which opens if 4 is below the current unit count.
       * Non-numbers, 0, negatives and having no project return false silently. Numbers past the
       * end show a message and return false.
       */
      boolean goToTU(final String s) 
      {
            int no = -1;
            try {
                  no = Integer.parseInt(s);
            }catch(NumberFormatException ex) {
                  return false;
            }
            if(no > 0)
            {
                  no = no - 1;
                  final String unitAnchor = "#" + Integer.toString(no);

                  if(project != null) 
                  {
                        int number = project.getCurrentUnitsNumber();
                        if(no < number) 
                        {
                              project.edit(unitAnchor, no);
                              return true;
                        }
                        else {
                              JOptionPane.showMessageDialog(this, "Segment number " + s + " not found");
                        }
                  }
            }
            return false;
      }

      /**
       * Splits at the first dash and passes both numbers to the project unchanged, without the
       * 1-based adjustment that `goToTU` makes. Example: "3-7" views from 3 to 7. Input without a
       * dash, with spaces, or with a leading dash such as "-3-5" fails parsing and returns false.
       */
      boolean viewRange(final String s)
      {
            int dashIndex = s.indexOf('-');
            if(dashIndex != -1)
            {
                  String first = s.substring(0, dashIndex);
                  String second = s.substring(dashIndex + 1);

                  int from = -1;
                  try {
                        from = Integer.parseInt(first);
                  } catch(NumberFormatException ex) {
                        return false;
                  }
                  int to;
                  try {
                        to = Integer.parseInt(second);
                  } catch(NumberFormatException ex) {
                        return false;
                  }

                  if(project != null) {
                        project.viewRange(from, to);
                        return true;
                  }
            }
            return false;
      }

      public void showProjectMessage(String mes)
      {
            // Replaces the whole document body with the given HTML and moves the caret to the top.
            // Any exception is ignored. The XLIFF view is then told that the view type changed,
            // which needs an open project.
            HTMLDocument doc = (HTMLDocument) projectTextPane.getDocument();
            try {
                  doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                  projectTextPane.setCaretPosition(0);
            }
            catch(Exception e) {
                  // ignored
            }

            XLIFF xlf = project.getXLIFF();
            if(xlf != null)
                  xlf.getView().viewTypeChanged();
      }

      public void scrollToSegment(final int dot)
      {
            SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run()
                  {
                        try {
                              // Places the segment about one third down the visible area. Example:
                              // visible height 600 and segment top at 900 give a target rectangle
                              // starting at 700 and 600 tall. Scrolling it into view puts the view
                              // top at 700, so the segment sits 200 px, one third, below the top.
                              Rectangle2D r0 = projectTextPane.modelToView2D(dot);
                              Rectangle r = projectTextPane.getVisibleRect(); 
                              int w = (int)r.getWidth();
                              int h = (int)r.getHeight();
                              int x = (int)r.getX();
                              int y0 = (int)r0.getY();
                              r = new Rectangle(x,y0-(h/3),w,h);
                              projectTextPane.scrollRectToVisible(r);
                        } catch(BadLocationException ex) {
                              Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                  }
            });
      }

      /**
       * Changes only an existing timer. Before the first `startAutoFlash` there is none, and that
       * first start reads `AppPreferences.autoFlashDuration` instead.
       */
      public void setAutoFlashSpeed(int delay) {
            if(flashTimer != null)
                  flashTimer.setDelay(delay);
      }

      public void startAutoFlash() {
            // No flashing in test mode or when the view holds no learn unit. Flashing and
            // scrolling are made exclusive through the preferences. A page size of 1 makes each
            // flash step show a single unit.
            if(AppPreferences.testMode)
                  return;

            if(!getProject().hasLearnUnitInView())
                  return;

            topui.getTargetView().setButtonLearnState(true);
            AppPreferences.autoFlash = true;
            AppPreferences.autoScroll = false;
            autoflashing = true;
            AppPreferences.pagesize = 1;

            if(flashTimer == null) {
                  // Each tick advances the workflow by one flash step, and the first step waits
                  // 500 ms. Later starts reuse this timer, including any delay set by
                  // `setAutoFlashSpeed`.
                  flashTimer = new Timer(AppPreferences.autoFlashDuration, (ActionEvent e) -> {
                        WorkflowView flow = topui.getWorkflowView();
                        flow.flashNext();
                  });
                  flashTimer.setInitialDelay(500);
                  flashTimer.start();
            }
            else {
                  flashTimer.start();
            }
      }

      public void pauseAutoFlash() {
            // Pause and resume act only during an active flash session. Stopping the timer keeps
            // the instance, so resume restarts it after its 500 ms initial delay.
            if(!autoflashing)
                        return;
            if(flashTimer != null)
            {
                  flashTimer.stop();
            }
      }

      public void resumeAutoFlash() {
            if(!autoflashing)
                        return;
            if(flashTimer != null)
                  flashTimer.start();
      }

      public void stopAutoFlash() {
            if(!autoflashing)
                        return;
            autoflashing = false;
            // The page size returns to the default unless flash mode is on, which itself uses 1.
            // Afterwards spaced repetition runs again, unless it is off or a test is open, in
            // which case the view is just refreshed. Both paths need an open project.
            if(!AppPreferences.flash)
                  AppPreferences.pagesize = AppPreferences.pagesizeDefault;
            if(flashTimer != null)
                  flashTimer.stop();
            topui.getTargetView().setButtonLearnState(false);
            if(AppPreferences.repetitionSpaced && !AppPreferences.testMode)
                  getProject().getXLIFF().spacedRepetition(true);
            else 
                  getProject().refreshView();
      }


      // autoscroll helpers
      private int delay = 0;
      /**
       * Nanosecond timestamp of the first tick in the current scroll run. -1 means the next tick
       * starts a new elapsed-time clock.
       */
      private long start = -1;
      /**
       * View y offset the current run starts from. `resumeAutoScroll` sets it to where the view
       * stands, so resuming continues from the current position.
       */
      private int startY = 0;
      /**
       * Set when the bottom is reached. On the next tick it makes the timer restart, adding a
       * pause at the top before scrolling resumes.
       */
      private boolean repeat = false;

      private Timer scrollTimer;

      public void startAutoScroll() {
            // Needs at least 5 units. The page size becomes the whole unit count, so every unit is
            // rendered in one long page that the timer scrolls. The view jumps to the first unit,
            // and scrolling begins after 3000 ms.
            if(AppPreferences.testMode)
                  return;

            int size = getProject().getCurrentUnitsNumber();
            if(size < 5)
                  return;

            AppPreferences.pagesize = size;
            topui.getTargetView().setButtonLearnState(true);
            AppPreferences.autoScroll = true;
            AppPreferences.autoFlash = false;
            autoscrolling = true;

            start = -1;
            getProject().edit("#0");

            JViewport vp = (JViewport) projectTextPane.getParent();

            startY = 0;
            delay = 3000;
            repeat = false;

            if(scrollTimer == null) {
                  // A delay of 0 makes the timer fire continuously. Each tick sets the view to
                  // `startY + pixelsPerSecond × elapsed seconds`. Example: 40 px/s, 2.5 s after
                  // the start, from y 0, gives y 100. The viewport captured here on first creation
                  // is also used by later starts.
                  scrollTimer = new Timer(0, (ActionEvent e) -> {
                        if(start == -1)
                              start = System.nanoTime();
                        float elapsedSeconds = (System.nanoTime() - start) / 1000000000F;
                        // `maxY` is the furthest the view can scroll down. When the content fits
                        // in the viewport it is 0 or below, and every tick counts as reaching the
                        // end.
                        int maxY = projectTextPane.getHeight() - vp.getHeight();
                        int y = startY + (int) ((float) AppPreferences.pixelsPerSecond * elapsedSeconds);
                        // Runs on the first tick after the 3-second end pause. The view has just
                        // been reset to y 0 (elapsed ≈ 0). Restarting with the 3000 ms initial
                        // delay adds a second pause at the top before scrolling goes on.
                        if(repeat)
                        {
                              repeat = false;
                              start = -1;
                              ((Timer)e.getSource()).stop();
                              ((Timer)e.getSource()).start();
                        }
                        // At the bottom: the view stays there for the 3000 ms initial delay. The
                        // clock and base are reset so the next tick jumps back to the top.
                        if(y >= maxY)
                        {
                              ((Timer)e.getSource()).stop();
                              start = -1;
                              startY = 0;
                              repeat = true;
                              ((Timer)e.getSource()).setInitialDelay(3000);
                              ((Timer)e.getSource()).start();
                        }
                        vp.setViewPosition(new Point(0, y));
                  });
                  scrollTimer.setInitialDelay(delay);
                  scrollTimer.start();
            }
            else {
                  // A later start reuses the timer and applies the 3-second lead-in again, since
                  // `resumeAutoScroll` may have left the initial delay at 0.
                  scrollTimer.setInitialDelay(delay);
                  scrollTimer.start();
            }
      }

      public void pauseAutoScroll() {
            // Like the flash controls, pause only stops the timer and keeps `autoscrolling` true
            // so a resume is possible.
            if(!autoscrolling)
                  return;
            if(scrollTimer != null)
                  scrollTimer.stop(); 
      }

      public void resumeAutoScroll() {
            if(!autoscrolling)
                  return;
            if(scrollTimer != null)
            {
                  // to adjust for not completely even scrolling
                  JViewport vp = (JViewport) projectTextPane.getParent();
                  // The elapsed clock restarts from the current view offset with no initial delay,
                  // so scrolling continues from the current position at once.
                  Point pstart = vp.getViewPosition();
                  startY = pstart.y;
                  start = -1;
                  delay = 0;
                  scrollTimer.setInitialDelay(delay);
                  scrollTimer.start();
            }
      }

      public void stopAutoScroll() {
            if(!autoscrolling)
                  return;
            autoscrolling = false;
            // With flash mode on the page size goes back to 1, otherwise to the default. The view
            // then opens the last unit: index count − 1, skipped when the count is 0 and the index
            // is -1.
            if(!AppPreferences.flash)
                  AppPreferences.pagesize = AppPreferences.pagesizeDefault;
            else 
                  AppPreferences.pagesize = 1;

            // scroll to last unit
            int last = getProject().getCurrentUnitsNumber() - 1;
            if(last != -1)
                  getProject().edit("#" + Integer.toString(last));

            topui.getTargetView().setButtonLearnState(false);
            if(scrollTimer != null)
                  scrollTimer.stop();
      }

      /**
       * True while either auto mode is active, including while it is paused.
       */
      public boolean isAutolearning() {
            if(!autoscrolling && !autoflashing)
                  return false;
            return true;
      }

      public void stopAutolearning() {
            // Both stop methods do nothing unless their own mode is active, so calling both is
            // harmless.
            stopAutoFlash();
            stopAutoScroll();
      }

      public void startAutolearning() {
            // Switches to the Memory tab, then restarts whichever mode the preferences last
            // recorded. Flash takes priority if both are set.
            topui.getTabView().selectTab("Memory");
            if(AppPreferences.autoFlash)
                  startAutoFlash();
            else if(AppPreferences.autoScroll)
                  startAutoScroll();
      }
      
      /**
       * Toggles pause for the active mode and returns true when that mode has a timer. Pausing
       * flash also shows the current unit's tooltip near the pane's centre-left (one third across,
       * half down). Resuming hides it and repaints first. Returns false when neither mode is
       * active.
       */
      public boolean pauseAutoLearning()
      {
            if(autoflashing)
            {
                  if(flashTimer != null) {
                        if(flashTimer.isRunning())
                        {
                              pauseAutoFlash();
                              // show tooltip for current TU
                              XLIFF xliff = project.getXLIFF();
                              if(xliff != null) {
                                    XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
                                    if(tu != null)
                                    {
                                          setTUTooltip(tu);
                                          showTUTooltip(projectTextPane.getWidth()/3, projectTextPane.getHeight()/2);
                                    }
                              }
                        }
                        else {
                              hideTooltip();
                              projectTextPane.repaint();
                              resumeAutoFlash();
                        }
                        return true;
                  }
            }
            else if(autoscrolling) {
                  if(scrollTimer != null) {
                        if(scrollTimer.isRunning())
                              pauseAutoScroll();
                        else
                              resumeAutoScroll();
                        return true;
                  }
            }
            return false;
      }

      public void scrollToTop() {
            // The scroll-bar change is deferred to a later EDT turn. Both helpers need the pane to
            // sit in a viewport inside a scroll pane.
            JViewport vp = (JViewport) projectTextPane.getParent();
            final JScrollPane scroll = (JScrollPane) vp.getParent();
            SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run()
                  {
                        JScrollBar bar = scroll.getVerticalScrollBar();
                        bar.setValue(bar.getMinimum());
                  }
            });
      }

      public void scrollToBottom() {
            JViewport vp = (JViewport) projectTextPane.getParent();
            final JScrollPane scroll = (JScrollPane) vp.getParent();
            SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run()
                  {
                        JScrollBar bar = scroll.getVerticalScrollBar();
                        // Setting the maximum still shows the last page, because the scroll-bar
                        // model limits value plus visible extent to the maximum.
                        bar.setValue(bar.getMaximum());
                  }
            });
      }

      private void setTUTooltip(XLIFFUnit tu)
      {
            // Tooltip text is 2 pt smaller than the font in use: the flash font while flashing,
            // otherwise the normal text font. Example: a flash font of 20 gives 18 pt.
            int fsize;
            if(autoflashing)
                  fsize = AppPreferences.tfontsize2 - 2;
            else 
                  fsize = AppPreferences.tfontsize - 2;

            String t;
            // Outside test mode, `hideColumn` 1 (set by the hide-right box) puts the unit's target
            // text in the tooltip, and 2 (hide-left box) the source text. Newlines become `<br>`
            // inside an HTML body. In all other cases the unit's context is used.
            if(AppPreferences.hideColumn == 1 && !AppPreferences.testMode)
            {
                  t = tu.getTargetText();
                  t = t.replace("\n", "<br>");
                  t = "<html><body style='font-size:" + fsize + "pt; font-weight: normal'>" + t + "</body></html>";
            }
            else if(AppPreferences.hideColumn == 2 && !AppPreferences.testMode)
            {
                  t = tu.getSourceText();
                  t = t.replace("\n", "<br>");
                  t = "<html><body style='font-size:" + fsize + "pt; font-weight: normal'>" + t + "</body></html>";
            }
            else 
                  t = tu.getContext();

            // An empty text leaves whatever tooltip the pane already had.
            if(!t.isEmpty())
                  projectTextPane.setToolTipText(t);
      }

      private void showTUTooltip(int x, int y)
      {
            // simulate a mouse movement to show the tooltip
            ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(projectTextPane, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
      }

      private void hideTooltip()
      {
            // Clearing the text and sending a synthetic exit event dismisses a tooltip that is
            // already on screen.
            projectTextPane.setToolTipText(null);
            ToolTipManager.sharedInstance().mouseExited(new MouseEvent(projectTextPane, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
      }


      /**
       * In test mode this closes the test, and during auto-learning it stops that mode. Otherwise
       * the current unit is removed. The unit count is read after the removal: with spaced
       * repetition and no units left, repetition runs again to refill the view. Otherwise, if no
       * learn unit remains, the unit title is reset with -1.
       */
      Action removePhraseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                  if(AppPreferences.testMode) {
                        getProject().closeTest();
                        return;
                  }           
                  else if(topui.getProjectView().isAutolearning()) {
                        stopAutolearning();
                        return;
                  }
                  Project project = getProject();
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null) 
                  {
                        xliff.getWorkflow().removeTU();
                        topui.getTabView().selectTab("Memory");
                        int i = project.getCurrentUnitsNumber();

                        if(AppPreferences.repetitionSpaced && i == 0)
                              xliff.spacedRepetition(true);
                        // after removing the current learning TU, check if there are still some other in the learning setting
                        else if(!project.hasLearnUnitInView())
                              project.setTitleForUnit(-1);
                  }
            }
      };

      Action nextAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEXT")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                  // In test mode the answer status is reset to 0 before moving, so the next unit
                  // does not inherit the previous answer's state.
                  if(AppPreferences.testMode) 
                        topui.getProjectView().getProject().setAnswerStatus(0);
                  WorkflowView flow = topui.getWorkflowView();
                  flow.next();
            }
      };
      Action previousAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                  // Same reset as in `nextAction`, before moving back.
                  if(AppPreferences.testMode)  
                        topui.getProjectView().getProject().setAnswerStatus(0);
                  WorkflowView flow = topui.getWorkflowView();
                  flow.previous();
            }
      };

      Action refreshPhraseAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REFRESH")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                  // Outside test mode and auto-learning, the source text of the AI panel's current
                  // language unit is sent for AI translation again, but only when it is non-empty.
                  if(AppPreferences.testMode) 
                        getProject().closeTest();
                  else if(topui.getProjectView().isAutolearning()) 
                        stopAutolearning();
                  else {
                        AIResource ai = topui.getResourceView().getAIResource();
                        XLIFFUnit lu = ai.getLanguageUnit();
                        if(lu != null) 
                        {
                              String s = lu.getSourceText();
                              if(s.length() > 0)
                                    topui.getResourceView().translateAI(s);
                        }
                  }
            }
      };

      Action autoScrollAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO SCROLL")) {

            @Override
            public void actionPerformed(ActionEvent e) {

                  // Toggles auto-scroll. A running flash session is stopped first, so only one
                  // mode is active at a time. `stopAutoFlash` does nothing unless flashing is
                  // active.
                  popUpState = 0;
                  topui.getTabView().selectTab("Memory");
                  if(!autoscrolling) {
                        if(AppPreferences.autoFlash)
                              stopAutoFlash();
                        startAutoScroll();
                  }
                  else
                        stopAutoScroll();
            }
      };

      Action autoFlashAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO FLASH")) {

            @Override
            public void actionPerformed(ActionEvent e) {

                  // Mirror of the auto-scroll toggle: a running scroll session is stopped before
                  // flashing starts.
                  popUpState = 0;
                  topui.getTabView().selectTab("Memory");
                  if(!autoflashing) {
                        if(AppPreferences.autoScroll)
                              stopAutoScroll();
                        startAutoFlash();
                  }
                  else 
                        stopAutoFlash();
            }
      };

      Action removePermanentPhrasesAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLEAR MONTHLY REPETITIONS")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                  // Requires an open project.
                  getProject().removePermanentPhrases();
            }
      };

      Action dailyDoseAction = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DISCOVER DAILY")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                  // A new prompt generator and dialog are created on each use, so no state carries
                  // over between uses.
                  PromptGenerator pg = new PromptGenerator(topui);
                  pg.showPromptDialog();
            }
      };

      Action coreVocabularyActionA1 = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CORE VOCABULARY") + " A1") {
            @Override
            public void actionPerformed(ActionEvent e) {
                  // The A1 and A2 actions differ only in which vocabulary map is passed to a fresh
                  // chooser dialog.
                  CoreA1 core = new CoreA1();
                  VocabularyChooser vchooser = new VocabularyChooser(topui);
                  vchooser.setVocabularyMap(core.getVocabularyMap());
                  vchooser.showCoreVocabularyDialog();
            }
      };
      Action coreVocabularyActionA2 = new AbstractAction(
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CORE VOCABULARY") + " A2") {
            @Override
            public void actionPerformed(ActionEvent e) {
                  CoreA2 core = new CoreA2();
                  VocabularyChooser vchooser = new VocabularyChooser(topui);
                  vchooser.setVocabularyMap(core.getVocabularyMap());
                  vchooser.showCoreVocabularyDialog();
            }
      };

      ItemListener flashItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                  popUpState = 0;
                  topui.getTabView().selectTab("Memory");
                  int state = e.getStateChange();
                  // Flash mode shows one unit per page, and turning it off restores the default
                  // page size. The refresh needs an open project.
                  if(state == ItemEvent.SELECTED) {
                        AppPreferences.flash = true;
                        AppPreferences.pagesize = 1;
                  }
                  else {
                        AppPreferences.flash = false;
                        AppPreferences.pagesize = AppPreferences.pagesizeDefault;
                  }
                  Project project = getProject();
                  project.refreshView();
            }
      };

      ItemListener righColumnItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                  popUpState = 0;
                  topui.getTabView().selectTab("Memory");

                  int state = e.getStateChange();
                  // The two column boxes exclude each other. Example: with left hidden (2),
                  // selecting right sets 1 and deselects the left box. The left listener then sees
                  // `hideColumn` 1, keeps it, and performs the refresh, so this listener skips its
                  // own refresh. Deselecting right resets to 0 only if left has not taken over.
                  if(state == ItemEvent.SELECTED) 
                        AppPreferences.hideColumn = 1;
                  else {
                        if(AppPreferences.hideColumn != 2)
                              AppPreferences.hideColumn = 0;
                  }

                  if(AppPreferences.hideColumn == 1 && hideLeftColumnBox.isSelected())
                        hideLeftColumnBox.setSelected(false);
                  else {
                        Project project = getProject();
                        project.refreshView();
                  }
            }
      };

      ItemListener leftColumnItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                  popUpState = 0;
                  topui.getTabView().selectTab("Memory");

                  int state = e.getStateChange();
                  // Mirror of the right-column listener, with values swapped: 2 for left, and a
                  // reset to 0 only when the right box does not hold 1.
                  if(state == ItemEvent.SELECTED)
                        AppPreferences.hideColumn = 2;
                  else {
                        if(AppPreferences.hideColumn != 1)
                              AppPreferences.hideColumn = 0;
                  } 

                  if(AppPreferences.hideColumn == 2 && hideRightColumnBox.isSelected()) 
                        hideRightColumnBox.setSelected(false);
                  else {
                        Project project = getProject();
                        project.refreshView();
                  }
            }           
      };

      ItemListener spacedLearningItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                  popUpState = 0;
                  topui.getTabView().selectTab("Memory");

                  int state = e.getStateChange();
                  if(state == ItemEvent.SELECTED) {
                        // Turning spaced repetition on also closes an open test. The current XLIFF
                        // is then told the new value, which needs an open project.
                        AppPreferences.repetitionSpaced = true;
                        // exit test mode, if open
                        if(AppPreferences.testMode)
                              getProject().closeTest();
                  }
                  else {
                        AppPreferences.repetitionSpaced = false;
                  }
                  project.getXLIFF().spacedRepetition(AppPreferences.repetitionSpaced);
            }
      };

      public void setSpacedLearning(boolean set)
      {
            // A check-box menu item fires its item listener only when the state actually changes,
            // so this triggers `spacedLearningItemListener` only if `set` differs from the box's
            // current state.
            spacedRepetitionBox.setSelected(set);
      }

      private Timer repetitionTimer;

      public void startRepetitionTimer(int delay) {
            if(repetitionTimer == null) {
                  // Repeats every `delay` ms. Each tick runs spaced repetition only while the
                  // preference is on, and the timer keeps ticking while it is off. A later call
                  // changes both the first and the repeat delay, and restarts the timer if it was
                  // stopped.
                  repetitionTimer = new Timer(delay, (ActionEvent e) -> {
                        if(AppPreferences.repetitionSpaced)
                              project.getXLIFF().spacedRepetition(true);
                  });
                  repetitionTimer.start();
            }
            else {
                  repetitionTimer.setInitialDelay(delay);
                  repetitionTimer.setDelay(delay);
                  if(!repetitionTimer.isRunning())
                        repetitionTimer.start();
            }
      }

      public void stopRepetitionTimer() {
            // Stopping keeps the timer, so a later `startRepetitionTimer` reuses it with the new
            // delay.
            if(repetitionTimer != null) 
                  repetitionTimer.stop();
      }

      class ProjectHyperactive implements HyperlinkListener {  

            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                  // While the pointer is over a link, a running auto mode is paused so the content
                  // stays still for reading. Leaving the link resumes the mode and clears the
                  // tooltip.
                  if(e.getEventType() == HyperlinkEvent.EventType.EXITED)
                  {
                        linkEntered = false;
                        if(autoflashing)
                              resumeAutoFlash();
                        else if(autoscrolling)
                              resumeAutoScroll();
                        projectTextPane.setToolTipText(null);
                  }
                  else if(e.getEventType() == HyperlinkEvent.EventType.ENTERED)
                  {
                        linkEntered = true;
                        if(autoflashing)
                              pauseAutoFlash();
                        else if(autoscrolling)
                              pauseAutoScroll();

                        // Fixed link descriptions get fixed tooltip texts. Any other description
                        // is treated as a one-character prefix followed by a unit ID. Example:
                        // "#12" looks up unit "12" in the view and shows its tooltip.
                        String s = e.getDescription();
                        if(s.equals("reps_all"))
                        {
                              String tt = "Show all repetitions";
                              projectTextPane.setToolTipText(tt);
                        }
                        else if(s.equals("remove_monthly_reps"))
                        {
                              String tt = "Clear monthly repetitions";
                              projectTextPane.setToolTipText(tt);
                        }
                        else if(s.equals("remove_correct"))
                        {
                              String tt = "Remove correct answers";
                              projectTextPane.setToolTipText(tt);
                        }
                        else if(s.equals("learn"))
                              projectTextPane.setToolTipText("Keep learning the phrases");
                        else if(s.equals("test"))
                              projectTextPane.setToolTipText("Keep testing the phrases");
                        else  {
                              String tuid = s.substring(1);
                              XLIFFUnit tu = getProject().getXLIFF().getView().getUnitInView(tuid);
                              if(tu != null)
                                    setTUTooltip(tu);
                        }
                  }
                  else if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                  {
                        linkEntered = true;
                        String s = e.getDescription();
                        // Fixed descriptions toggle spaced repetition, clear monthly repetitions,
                        // remove correct answers, or switch between test and learning.
                        if(s.equals("reps_all"))
                        {
                              AppPreferences.repetitionSpaced = !AppPreferences.repetitionSpaced;
                              setSpacedLearning(AppPreferences.repetitionSpaced);
                        }                                                   
                        else if(s.equals("remove_monthly_reps"))
                              getProject().removePermanentPhrases();
                        else if(s.equals("remove_correct"))
                              getProject().removeCorrectAnswers();
                        else if(s.equals("test"))
                              getProject().continueTest();
                        else if(s.equals("learn"))
                              getProject().closeTest();
                        else if(s.startsWith("filter_mode"))
                        {
                              // The mode is the text after the last underscore. Example:
                              // "filter_mode_3" gives 3. The current lookup is rerun with that
                              // find mode, and the previous mode is restored afterwards, but only
                              // when there is lookup text.
                              String mode = s.substring(s.lastIndexOf('_') + 1);
                              int filter = Integer.valueOf(mode);
                              String string = topui.getResourceView().getLookUpText();
                              if(string.length() > 0)
                              {
                                    int previousMode = topui.getResourceView().getFindMode();
                                    topui.getResourceView().setFindMode(filter);
                                    topui.getResourceView().lookUpResource(string, null, null);
                                    topui.getResourceView().setFindMode(previousMode);
                              }
                        }
                        else if(s.startsWith("#"))
                        {
                              // Anchor links open the unit on a later EDT turn. The project is
                              // checked again because it may have been closed by then.
                              SwingUtilities.invokeLater(new Runnable(){
                                    @Override
                                    public void run()
                                    {
                                          if(project != null)
                                                project.edit(s);
                                    }
                              });
                        }
                        else if(s.startsWith("$"))
                        {
                              // A `$` prefix carries a numeric index that is set without applying
                              // filters. Example: "$5" selects index 5.
                              String ss = s.substring(1);
                              int index = Integer.parseInt(ss);
                              project.setCurrentTUIndexNoFilter(index);
                        }
                        else if(s.startsWith("file")) 
                        {
                              try {
                                    // `file` URIs open in the resource viewer only when the file
                                    // exists. Syntax errors are logged under the `PromptEditor`
                                    // logger.
                                    File file = new File(new URI(s));
                                    if(file.exists())
                                          topui.getResourceView().viewFile(file);
                              } catch(URISyntaxException ex) {
                                    Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
                              }
                        }
                        else if(s.startsWith("http")) 
                        {
                              URI uri;
                              try {
                                    uri = new URI(s);
                                    topui.getResourceView().browse(uri);
                              } catch(URISyntaxException ex) {
                                    Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
                              }
                        }
                        else if(s.startsWith("www")) 
                        {
                              URI uri;
                              String s2 = "http://" + s;
                              try {
                                    uri = new URI(s2);
                                    topui.getResourceView().browse(uri);
                              } catch(URISyntaxException ex) {
                                    Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
                              }
                        }
                  }
            }
      }
}
