package linguist;

import javax.swing.Timer;

import linguist.xliff.XLIFF;

/**
 * Runs the workflow of the open XLIFF: stepping, flashing and autosave.
 */
public class WorkflowManager {

    public static boolean workflowStarted = false;

    private MainView topui;
    /** 1 while a change waits for autosave. */
    private int autosaveStatus = 0;

    public WorkflowManager(MainView topui) {
        this.topui = topui;
        // saves a pending change every few seconds
        Timer autosave = new Timer(3000, e -> save());
        autosave.start();
    }

    private XLIFF getXLIFF() {
        ProjectView pv = topui.getProjectView();
        Project p = pv == null ? null : pv.getProject();
        return p == null ? null : p.getXLIFF();
    }

    /** The workflow of the open XLIFF, or null. */
    public Workflow getWorkflow() {
        XLIFF x = getXLIFF();
        return x == null ? null : x.getWorkflow();
    }

    /** Shows the unit shown last, or the first. */
    public void start() {
        XLIFF x = getXLIFF();
        if (x == null)
            return;
        workflowStarted = true;
        String id = x.getLastID();
        if (id != null)
            x.getView().edit("#" + id);
        else
            x.getView().setCurrentIndex(0);
        x.getWorkflow().justStarted = true;
    }

    /** The next unit; a running auto flash or scroll stops. In test mode, the next test step. */
    public void nextSegment() {
        XLIFF x = getXLIFF();
        if (x == null)
            return;
        if (x.getView().isTesting()) {
            x.getView().testNext();
            return;
        }
        if (topui.getProjectView().isAutolearning())
            topui.getProjectView().stopAutolearning();
        x.getWorkflow().nextSegment();
    }

    /** The previous unit. In test mode, the previous question. */
    public void reviewPrevious() {
        XLIFF x = getXLIFF();
        if (x == null)
            return;
        if (x.getView().isTesting()) {
            x.getView().testPrevious();
            return;
        }
        if (topui.getProjectView().isAutolearning())
            topui.getProjectView().stopAutolearning();
        x.getWorkflow().previousSegment();
    }

    /** The next unit, back to the first after the last. */
    public void flashNext() {
        XLIFF x = getXLIFF();
        if (x == null)
            return;
        int i = x.getWorkflow().getCurrentPosition() + 1;
        x.getView().setCurrentIndex(i >= x.getView().getUnits().size() ? 0 : i);
    }

    public void appSegment(int mask, boolean b) {
        nextSegment();
    }

    /** Removes the current unit. */
    public void delete() {
        Workflow w = getWorkflow();
        if (w != null)
            w.removeTU();
    }

    /** Saves a pending change. */
    public void endTranslation() {
        save();
    }

    private void save() {
        if (autosaveStatus != 1)
            return;
        autosaveStatus = 0;
        Project p = topui.getProjectView() == null ? null : topui.getProjectView().getProject();
        if (p != null && p.getXLIFF() != null)
            p.saveProject(false);
    }

    public void setAutoSaveStatus(int status) { autosaveStatus = status; }
    public int getAutosaveStatus() { return autosaveStatus; }
}
