/*
 * Checks WebResourceFX's page through its WebView on the JavaFX thread. fx runs a Callable on that
 * thread and waits up to 10 seconds for its result. waitForText polls the page's body text until
 * it contains a given string. One test appends HTML before and after loadHTML and expects both
 * appends after the loaded content, in order. The other makes a selection by script and reads it
 * back from the test thread and from the JavaFX thread.
 */
package linguist.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

/**
 * The Focus pane's page: appends kept until it has loaded, the selection handed back.
 */
class WebResourceFXTest {

    /**
     * Runs c on the JavaFX application thread and blocks the caller for its result; an exception
     * from c completes the future exceptionally, so get throws it wrapped in an
     * ExecutionException, and after 10 seconds get throws a TimeoutException.
     */
    private static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    private static WebEngine engine(WebResourceFX pane) throws Exception {
        // The scene's root must be a WebView, or the cast fails.
        return fx(() -> ((WebView) pane.getScene().getRoot()).getEngine());
    }

    /** The page's text once it contains last, waiting up to 20 s. */
    private static String waitForText(WebResourceFX pane, String last) throws Exception {
        String text = "";
        // 200 tries of 100 ms each give the 20 seconds; when last never appears, the last text
        // read is returned and the caller's assertion fails.
        for (int i = 0; i < 200 && !text.contains(last); i++) {
            Thread.sleep(100);
            // Before the page has a body the script yields an empty string rather than failing.
            text = fx(() -> String.valueOf(((WebView) pane.getScene().getRoot()).getEngine()
                    .executeScript("document.body ? document.body.innerText : ''")));
        }
        return text;
    }

    @Test
    void appendsBeforeThePageHasLoadedAreShownAfterInOrder() throws Exception {
        WebResourceFX pane = new WebResourceFX(null, "Focus", false);
        // This append comes before any page is loaded and must be kept until one is.
        pane.appendHTML("<p>one</p>");
        pane.loadHTML("<html><head></head><body><p>start</p></body></html>");
        // The Java literal holds it\'s with a backslash, and the test expects the page to show
        // it's, so the backslash is consumed on the way into the page.
        pane.appendHTML("<p>it\\'s two</p>");
        String text = waitForText(pane, "two");
        // A missing piece gives indexOf -1, which fails the start >= 0 and ordering checks below.
        int start = text.indexOf("start"), one = text.indexOf("one"), two = text.indexOf("it's two");
        assertTrue(start >= 0 && start < one && one < two, text);
    }

    @Test
    void selectionIsReadOnTheFxThreadAndHandedBack() throws Exception {
        WebResourceFX pane = new WebResourceFX(null, "Focus", false);
        pane.loadHTML("<html><body><p id=\"p\">Guten Tag</p></body></html>");
        waitForText(pane, "Guten Tag");
        WebEngine engine = engine(pane);
        fx(() -> engine.executeScript("var r = document.createRange();"
                + "r.selectNodeContents(document.getElementById('p'));"
                + "window.getSelection().addRange(r);"));
        // Read from the test thread and then from the JavaFX thread; both must give the selected
        // text.
        assertEquals("Guten Tag", pane.getSelection());
        assertEquals("Guten Tag", fx(pane::getSelection));
    }
}
