package linguist.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import linguist.MainView;

/**
 * A JavaFX WebView in a Swing panel, shown as a tab (or a frame). Scripts for the page
 * (appends, styles) made before it has loaded are kept and run in order once it has.
 */
public class WebResourceFX extends JFXPanel {

    static {
        // Closing a frame or the last FX window must not end the FX thread.
        Platform.setImplicitExit(false);
    }

    private String url;
    private String name;
    private boolean inFrame;
    // Used on the FX thread only.
    private WebView view;
    private boolean loaded = false;
    private final List<String> pending = new ArrayList<>();

    public WebResourceFX(String url, String name, boolean inFrame) {
        this.url = url;
        this.name = name;
        this.inFrame = inFrame;
        // The view exists once the constructor returns.
        CountDownLatch created = new CountDownLatch(1);
        Runnable create = () -> {
            view = new WebView();
            view.getEngine().getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    loaded = true;
                    for (String script : pending) {
                        view.getEngine().executeScript(script);
                    }
                    pending.clear();
                }
            });
            setScene(new Scene(view));
            if (url != null) {
                view.getEngine().load(url);
            }
            created.countDown();
        };
        if (Platform.isFxApplicationThread()) {
            create.run();
        } else {
            Platform.runLater(create);
            try {
                created.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Shows the pane as a tab named name, or in its own frame when inFrame. */
    public void setMainView(MainView topui) {
        SwingUtilities.invokeLater(() -> {
            if (inFrame) {
                JFrame frame = new JFrame(name);
                frame.add(this);
                frame.setSize(800, 600);
                frame.setLocationRelativeTo(topui);
                frame.setVisible(true);
            } else {
                topui.getTabView().addTab(name, this);
            }
        });
    }

    public void loadHTML(String html) {
        Platform.runLater(() -> {
            loaded = false;
            view.getEngine().loadContent(html);
        });
    }

    /** Inserts html (single quotes escaped, no newlines) at the end of the body. */
    public void appendHTML(String html) {
        run("document.body.insertAdjacentHTML('beforeend', '" + html + "');"
                + "window.scrollTo(0, document.body.scrollHeight);");
    }

    /** Replaces the page's styles with style (a style element or bare CSS). */
    public void applyStyle(String style) {
        if (!style.contains("<style")) {
            style = "<style>" + style + "</style>";
        }
        String s = style.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
        run("document.head.querySelectorAll('style').forEach(function(e) { e.remove(); });"
                + "document.head.insertAdjacentHTML('beforeend', '" + s + "');");
    }

    /** The page's selected text, or null. */
    public String getSelection() {
        if (Platform.isFxApplicationThread()) {
            return readSelection();
        }
        String[] result = new String[1];
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result[0] = readSelection();
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    private String readSelection() {
        if (!loaded) {
            return null;
        }
        Object s = view.getEngine().executeScript("window.getSelection().toString()");
        return s instanceof String ? (String) s : null;
    }

    /** Runs the script on the page now when it has loaded, else once it has. */
    private void run(String script) {
        Platform.runLater(() -> {
            if (loaded) {
                view.getEngine().executeScript(script);
            } else {
                pending.add(script);
            }
        });
    }
}
