/*
 * Drives the running program's Focus pane through its user interface and checks what Focus shows.
 * Each test starts the program with TestApp.start, acts on the Swing event thread through
 * TestApp.edt, reads values back through TestApp.call and polls Focus with TestApp.focusShows. The
 * Voice test runs a local HTTP server whose speech handler holds each request on a latch until the
 * test releases it, and points AppPreferences at that server. The prompt editor test turns an edit
 * menu item on and turns it off again in finally.
 */
package linguist.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import linguist.AppPreferences;
import linguist.MainView;
import linguist.TestApp;

/**
 * The Focus tab's jobs through the running program.
 */
class FocusTest {

    /**
     * Text that Focus must show when a prompt is sent while the licence is not activated.
     */
    private static final String LICENCE = "license isn't activated";

    @Test
    void promptButtonAndSendPromptShowLicenceMessage() throws Exception {
        MainView frame = TestApp.start();
        AIResource ai = TestApp.call(() -> frame.getResourceView().getAIResource());
        // Component 0 of the prompts panel is cast to JButton, so the panel must hold a button
        // first; the target text is set before the click so the prompt has something to send.
        TestApp.edt(() -> {
            frame.getTargetPane().setText("Guten Tag");
            ((JButton) ai.getPromptsPanel().getComponent(0)).doClick();
        });
        assertTrue(TestApp.focusShows(LICENCE));
        // Clearing Focus makes the second check fail unless sendPrompt writes the message again.
        TestApp.clearFocus();
        TestApp.edt(() -> {
            frame.getTargetPane().setText("Hallo");
            frame.getTargetView().sendPrompt();
        });
        assertTrue(TestApp.focusShows(LICENCE));
        // After sendPrompt the target pane is expected to be empty.
        assertEquals("", TestApp.call(() -> frame.getTargetPane().getText()));
    }

    /**
     * Voice speaks through the service; the error of the last of two Voice requests shows in Focus
     * even when a refused chat came in and the first request ended while it ran.
     */
    @Test
    void voiceButtonShowsServiceErrorAfterRefusedChat() throws Exception {
        MainView frame = TestApp.start();
        AIResource ai = TestApp.call(() -> frame.getResourceView().getAIResource());
        TestApp.clearFocus();
        // Released once per request that reaches the handler, so the test knows a request is in
        // flight before it goes on.
        Semaphore arrived = new Semaphore(0);
        CountDownLatch[] answers = {new CountDownLatch(1), new CountDownLatch(1)};
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the address below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets two handlers block on their latches at the same time; the second
        // request is not held up by the first.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/audio/speech", ex -> {
            // getAndIncrement gives 0 for the first request and 1 for the second; Math.min caps
            // the index at 1, so a third request would share the second latch.
            CountDownLatch answer = answers[Math.min(requests.getAndIncrement(), 1)];
            arrived.release();
            try {
                // The 20-second limit bounds the wait if the test never counts down; an interrupt
                // is ignored and the error answer is still sent.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] b = "{\"error\":{\"message\":\"Speech service busy\"}}".getBytes(StandardCharsets.UTF_8);
            // A 503 with an error body whose message the test later expects in Focus.
            ex.sendResponseHeaders(503, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        AppPreferences.chatGPTKey = "test";
        AppPreferences.chatGPTAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
        // Selects all of the target text, marks the target pane as the focused text component and
        // clicks every toolbar button labelled "Voice".
        Runnable voice = () -> {
            frame.getTargetPane().setText("Guten Tag");
            frame.getTargetPane().selectAll();
            frame.setFocusedTextComponent(frame.getTargetPane());
            for (JButton b : TestApp.find(frame.getTargetView().getToolBar(), JButton.class)) {
                if ("Voice".equals(b.getText()))
                    b.doClick();
            }
        };
        try {
            TestApp.edt(voice);
            // Waits until the first request has reached the server before the second click.
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            TestApp.edt(voice);
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            // A refused chat comes in while both speech requests are still pending.
            TestApp.edt(() -> {
                frame.getTargetPane().setText("Hallo");
                frame.getTargetView().sendPrompt();
            });
            assertTrue(TestApp.focusShows(LICENCE));
            // Ends the first request while the second still waits, so only the second one's error
            // should be left in Focus.
            answers[0].countDown();
            // The first request ends while the second still waits for its answer.
            Thread.sleep(1000);
            answers[1].countDown();
            assertTrue(TestApp.focusShows("Speech service busy"));
        } finally {
            // Restores the preferences and stops the server so later tests do not reach it.
            AppPreferences.chatGPTKey = "";
            AppPreferences.chatGPTAddress = "https://api.openai.com/v1";
            server.stop(0);
        }
    }


    @Test
    void promptEditorKeepsEditedPromptOnOkOnly() throws Exception {
        MainView frame = TestApp.start();
        AIResource ai = TestApp.call(() -> frame.getResourceView().getAIResource());
        // The first checkbox item in the first menu, or null when the menu has none.
        JCheckBoxMenuItem edit = TestApp.call(() -> {
            for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (c instanceof JCheckBoxMenuItem)
                    return (JCheckBoxMenuItem) c;
            }
            return null;
        });
        TestApp.edt(edit::doClick);
        try {
            // Once edit mode is on, Focus shows text about the languages in the prompts.
            assertTrue(TestApp.focusShows("The languages in the prompts"));
            // Component 4 of the prompts panel is the button labelled "Antonyms".
            JButton button = (JButton) ai.getPromptsPanel().getComponent(4);
            editPrompt(button, "Give {1} *antonyms* of:", "OK");
            // Polls until the edited text has reached the preference; the button label stays
            // unchanged after the edit.
            assertTrue(TestApp.waitFor(() -> "Give {1} *antonyms* of:".equals(AppPreferences.chatGPTPromptM4)));
            assertEquals("Antonyms", TestApp.call(button::getText));
            // Cancel must leave the preference as it was after OK.
            editPrompt(button, "changed", "Cancel");
            assertEquals("Give {1} *antonyms* of:", AppPreferences.chatGPTPromptM4);
        } finally {
            // Clicking again turns edit mode off for any test that runs later.
            TestApp.edt(edit::doClick);
        }
    }

    /** Clicks the prompt button in edit mode, types text into the editor and closes it. */
    private static void editPrompt(JButton button, String text, String close) throws Exception {
        // Queued without waiting, so the test thread can go on to look for the dialog even if the
        // click does not return until the dialog closes.
        SwingUtilities.invokeLater(button::doClick);
        JDialog dialog = TestApp.dialog("Edit prompt");
        assertNotNull(dialog);
        TestApp.edt(() -> {
            // Writes into the first text area of the dialog, then clicks every button whose label
            // matches close.
            TestApp.find(dialog.getContentPane(), JTextArea.class).get(0).setText(text);
            for (JButton b : TestApp.find(dialog.getContentPane(), JButton.class)) {
                if (close.equals(b.getText()))
                    b.doClick();
            }
        });
        // Waits until the dialog is no longer showing.
        assertTrue(TestApp.waitFor(() -> !dialog.isShowing()));
    }
}
