package linguist;

import javax.swing.SwingUtilities;

/**
 * construct() runs on a new thread, then finished() on the event thread.
 */
public abstract class MySwingWorker {

    public abstract Object construct();

    public void finished() {
    }

    public void start() {
        Thread t = new Thread(() -> {
            try {
                construct();
            } finally {
                SwingUtilities.invokeLater(this::finished);
            }
        });
        t.start();
    }
}
