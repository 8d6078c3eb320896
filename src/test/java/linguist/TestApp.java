package linguist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test JVM, as a first start in an empty home folder.
 */
public class TestApp {

    private static MainView frame;
    public static String home;
    /** The text of the Focus page right after the start. */
    public static String startFocusText;

    public static synchronized MainView start() throws Exception {
        if (frame == null) {
            home = Files.createTempDirectory("linguist-home").toString();
            System.setProperty("user.home", home);
            MainView.main(new String[0]);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainView)
                    frame = (MainView) f;
            }
            long end = System.currentTimeMillis() + 10000;
            do {
                Thread.sleep(200);
                startFocusText = focusText();
            } while (startFocusText.trim().isEmpty() && System.currentTimeMillis() < end);
        }
        return frame;
    }

    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T call(Callable<T> c) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null)
            throw error[0];
        return (T) result[0];
    }

    /** Waits up to ten seconds for the condition, checked on the event thread. */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** The showing dialog with that title, waited for up to ten seconds; null when none. */
    public static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    found[0] = (JDialog) w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The components of that type in c, in order. */
    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component comp : c.getComponents()) {
            if (type.isInstance(comp))
                list.add(type.cast(comp));
            if (comp instanceof Container)
                list.addAll(find((Container) comp, type));
        }
        return list;
    }

    /** The text of the Focus page. */
    public static String focusText() throws Exception {
        Object pane = frame.getResourceView().getAIResource().getFocusPane();
        WebView view = null;
        for (Field f : pane.getClass().getDeclaredFields()) {
            if (f.getType() == WebView.class) {
                f.setAccessible(true);
                view = (WebView) f.get(pane);
            }
        }
        WebView v = view;
        CompletableFuture<String> text = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                text.complete(String.valueOf(v.getEngine().executeScript("document.body ? document.body.innerText : ''")));
            } catch (Exception ex) {
                text.complete("");
            }
        });
        return text.get(10, TimeUnit.SECONDS);
    }

    /** Waits up to ten seconds for the Focus page to contain s. */
    public static boolean focusShows(String s) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (focusText().contains(s))
                return true;
            Thread.sleep(200);
        }
        return false;
    }

    /** Blanks the Focus page and waits until it is. */
    public static void clearFocus() throws Exception {
        edt(frame.getResourceView().getAIResource()::newChat);
        long end = System.currentTimeMillis() + 10000;
        while (!focusText().trim().isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(100);
    }
}
