/*
 * Runs ChatGPTAPI against a JDK HttpServer on a loopback port chosen by the system. Its handler
 * records the path, the Authorization header and the body of each request, and replies with the
 * status and text that the test has placed in static fields. Before each test the address points
 * at this server with a test key and a successful chat answer; after all tests the server stops
 * and the key and address are reset. The speech test instead launches a separate stub program, and
 * it is skipped when espeak-ng is missing.
 */
package linguist.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import linguist.AppPreferences;

/**
 * What ChatGPTAPI sends and how it reports errors, against a service on 127.0.0.1.
 */
class ChatGPTAPITest {

    static HttpServer server;
    /**
     * volatile because the server's handler thread writes these fields and the test thread reads
     * them.
     */
    static volatile String path, auth, body, answer;
    /**
     * requests counts every request handled, so a test can show that none was sent.
     */
    static volatile int code, requests;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests++;
            path = ex.getRequestURI().getPath();
            auth = ex.getRequestHeaders().getFirst("Authorization");
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply uses the answer and code as they stand when the request arrives.
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        AppPreferences.chatGPTKey = "";
        AppPreferences.chatGPTAddress = "https://api.openai.com/v1";
    }

    @BeforeEach
    void prefs() {
        // The address ends in "/v1/", yet the expected path is "/v1/chat/completions", so the
        // trailing slash must not add an empty path segment.
        AppPreferences.chatGPTAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        AppPreferences.chatGPTKey = "k1";
        code = 200;
        // A minimal chat completion whose first choice's content, "Hallo", is what the calls
        // should return.
        answer = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"Hallo\"}}]}";
    }

    /**
     * Insertion order is kept, so the developer message and then the assistant message come before
     * the prompt; each key is used as a role.
     */
    private static LinkedHashMap<String, String> contexts() {
        LinkedHashMap<String, String> contexts = new LinkedHashMap<>();
        contexts.put("developer", "sys");
        contexts.put("assistant", "earlier");
        return contexts;
    }

    /**
     * Joins the message roles with spaces, giving for example "developer assistant user".
     */
    private static String roles(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            sb.append(messages.getJSONObject(i).getString("role")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void chatSendsContextsThenPromptAndReturnsFirstChoice() throws Exception {
        // The second argument becomes the role of the prompt, which is sent as the last message.
        assertEquals("Hallo", new ChatGPTAPI().chat("Translate: hi", "user", contexts()));
        assertEquals("/v1/chat/completions", path);
        assertEquals("Bearer k1", auth);
        JSONObject json = new JSONObject(body);
        assertEquals(ChatGPTAPI.MODEL, json.getString("model"));
        JSONArray messages = json.getJSONArray("messages");
        assertEquals("developer assistant user", roles(messages));
        assertEquals("earlier", messages.getJSONObject(1).getString("content"));
        assertEquals("Translate: hi", messages.getJSONObject(2).getString("content"));
    }

    @Test
    void audioPromptSendsRecordingAndPrompt() throws Exception {
        assertEquals("Hallo", new ChatGPTAPI().audioPrompt("UklGRg==", "Translate", contexts()));
        JSONObject json = new JSONObject(body);
        assertEquals(ChatGPTAPI.AUDIO_MODEL, json.getString("model"));
        JSONArray messages = json.getJSONArray("messages");
        assertEquals("developer assistant user", roles(messages));
        JSONArray content = messages.getJSONObject(2).getJSONArray("content");
        // The user content is an array holding the text part first and the input_audio part
        // second.
        assertEquals("Translate", content.getJSONObject(0).getString("text"));
        JSONObject audio = content.getJSONObject(1).getJSONObject("input_audio");
        assertEquals("UklGRg==", audio.getString("data"));
        assertEquals("wav", audio.getString("format"));
        // Without a prompt only the audio part is sent, so the array has a single entry.
        new ChatGPTAPI().audioPrompt("UklGRg==", null, contexts());
        content = new JSONObject(body).getJSONArray("messages").getJSONObject(2).getJSONArray("content");
        assertEquals(1, content.length());
        assertEquals("input_audio", content.getJSONObject(0).getString("type"));
    }

    @Test
    void serviceErrorIsThrownWithItsMessage() {
        code = 401;
        answer = "{\"error\":{\"message\":\"Incorrect API key provided\",\"type\":\"invalid_request_error\"}}";
        Exception e = assertThrows(Exception.class, () -> new ChatGPTAPI().chat("hi", "user", contexts()));
        // A JSON error body is reported by its error.message.
        assertEquals("Incorrect API key provided", e.getMessage());
        code = 500;
        answer = "busy";
        e = assertThrows(Exception.class, () -> new ChatGPTAPI().speak("hi", "alloy", "m", null));
        // A non-JSON body falls back to the HTTP status line as the message.
        assertEquals("HTTP/1.1 500 Internal Server Error", e.getMessage());
    }

    @Test
    void missingKeyThrowsBeforeAnyRequest() {
        AppPreferences.chatGPTKey = "";
        int before = requests;
        Exception e = assertThrows(Exception.class, () -> new ChatGPTAPI().chat("hi", "user", contexts()));
        assertTrue(e.getMessage().contains("key"), e.getMessage());
        // The request counter is unchanged, so the missing key is rejected before anything is
        // sent.
        assertEquals(before, requests);
    }

    /**
     * Speech from the stand-in in stubs/. Without an audio device the WAV is fetched and read but
     * not played, and speak says "No audio output".
     */
    @Test
    void speakFetchesAndPlaysWavFromStandIn() throws Exception {
        // assumeTrue skips the test, rather than failing it, when espeak-ng is absent.
        assumeTrue(new File("/usr/bin/espeak-ng").exists(), "espeak-ng is not installed");
        int port;
        // Binding port 0 yields a free port number; the socket is closed so the stub can bind that
        // port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = ProcessHandle.current().info().command().orElse("java");
        // Java's single-file source launch runs the stub, and its output is discarded so it never
        // blocks on a full pipe.
        Process stub = new ProcessBuilder(java, "stubs/SpeechStub.java", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The stub gets up to 120 tries of 500 ms, about a minute, to start listening.
            for (int i = 0; i < 120 && !listening(port); i++) {
                Thread.sleep(500);
            }
            AppPreferences.chatGPTAddress = "http://127.0.0.1:" + port + "/v1";
            try {
                // A normal return means the audio played; otherwise the only accepted failure is
                // "No audio output".
                new ChatGPTAPI().speak("Guten Tag", "de", "gpt-4o-mini-tts", "Speak German.");
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("No audio output"), e.getMessage());
            }
        } finally {
            // The stub process is ended even when an assertion fails.
            stub.destroy();
        }
    }

    private static boolean listening(int port) {
        // A connection succeeds only once the stub accepts, and try-with-resources closes it right
        // away.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
