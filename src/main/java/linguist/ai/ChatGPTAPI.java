/*
 * Builds JSON bodies for chat completion, audio-input prompts and text-to-speech, and sends them
 * all through post, which returns the raw answer bytes. Chat and audio-prompt answers are parsed
 * by answer into the first choice's text; speech bytes are parsed as WAV and played. Before
 * sending, post stores its connection in one of two volatile fields, so closeConnection or
 * closeAudioConnection, called from another thread, can disconnect a request that is still
 * running. Context messages keep the LinkedHashMap's insertion order and always come before the
 * new message.
 */
package linguist.ai;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.json.JSONArray;
import org.json.JSONObject;

import linguist.AppPreferences;

/**
 * HTTP client of an OpenAI-compatible service at AppPreferences' address, with its key.
 */
public class ChatGPTAPI {

    public static final String MODEL = "gpt-4o-mini";
    public static final String AUDIO_MODEL = "gpt-4o-audio-preview";

    private volatile HttpURLConnection connection;
    private volatile HttpURLConnection audioConnection;

    /** Chat completion: the contexts (role to text) first, then the prompt as role. */
    public String chat(String prompt, String role, LinkedHashMap<String, String> contexts) throws Exception {
        // Contexts go first, so the new prompt is always the last message; role is passed through
        // unchanged.
        JSONArray messages = messages(contexts);
        messages.put(new JSONObject().put("role", role).put("content", prompt));
        JSONObject body = new JSONObject().put("model", MODEL).put("messages", messages);
        return answer(post("/chat/completions", body, false));
    }

    /** Sends base64 WAV audio with an optional text prompt. */
    public String audioPrompt(String audio, String prompt, LinkedHashMap<String, String> contexts) throws Exception {
        JSONArray content = new JSONArray();
        // With a null prompt, the message holds the audio part alone.
        if (prompt != null) {
            content.put(new JSONObject().put("type", "text").put("text", prompt));
        }
        content.put(new JSONObject().put("type", "input_audio")
                .put("input_audio", new JSONObject().put("data", audio).put("format", "wav")));
        JSONArray messages = messages(contexts);
        messages.put(new JSONObject().put("role", "user").put("content", content));
        // Limiting modalities to text keeps the answer in the shape that answer reads.
        JSONObject body = new JSONObject().put("model", AUDIO_MODEL)
                .put("modalities", new JSONArray().put("text")).put("messages", messages);
        return answer(post("/chat/completions", body, false));
    }

    /**
     * Speech of text as WAV, played on the default output until it ends. Without an output line
     * the fetched speech is not played and an Exception says "No audio output".
     */
    public void speak(String text, String voice, String model, String instructions) throws Exception {
        JSONObject body = new JSONObject().put("model", model).put("input", text).put("voice", voice)
                .put("response_format", "wav");
        if (instructions != null) {
            body.put("instructions", instructions);
        }
        // Passing true records this connection in audioConnection, so closeAudioConnection stops
        // only the speech download.
        byte[] wav = post("/audio/speech", body, true);
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat format = in.getFormat();
        SourceDataLine line;
        try {
            // Any failure to get or open the line is rethrown with the "No audio output" prefix
            // and the cause's message.
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
        } catch (Exception e) {
            throw new Exception("No audio output: " + e.getMessage());
        }
        line.start();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            line.write(buf, 0, n);
        }
        // drain blocks until the buffered sound has played, so speak returns only after playback
        // ends.
        line.drain();
        line.close();
    }

    public void closeConnection() {
        // Reading the volatile field once means the null check and disconnect act on the same
        // connection, even if post replaces it meanwhile.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public void closeAudioConnection() {
        HttpURLConnection c = audioConnection;
        if (c != null) {
            c.disconnect();
        }
    }

    private JSONArray messages(Map<String, String> contexts) {
        JSONArray messages = new JSONArray();
        // A null contexts map gives an empty array; each key becomes the role and each value the
        // content.
        if (contexts != null) {
            for (Map.Entry<String, String> e : contexts.entrySet()) {
                messages.put(new JSONObject().put("role", e.getKey()).put("content", e.getValue()));
            }
        }
        return messages;
    }

    /** The text of the first choice of a chat completion answer. */
    private String answer(byte[] response) {
        JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
        // When the message has no content, optString gives an empty string.
        return json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content");
    }

    /**
     * Posts the JSON body to the path under the service address and returns the answer's bytes.
     * A non-2xx answer throws with the service's error message, else the status line.
     */
    private byte[] post(String path, JSONObject body, boolean audio) throws Exception {
        if (AppPreferences.chatGPTKey == null || AppPreferences.chatGPTKey.isBlank()) {
            throw new Exception("The AI key is not set. Enter it in Options.");
        }
        String address = AppPreferences.chatGPTAddress.replaceAll("/+$", "");
        HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
        // The connection is published before connecting, so a close call can interrupt the write
        // or the wait for an answer.
        if (audio) {
            audioConnection = c;
        } else {
            connection = c;
        }
        c.setRequestMethod("POST");
        // The connect timeout is 30 s and the read timeout is 180 s.
        c.setConnectTimeout(30000);
        c.setReadTimeout(180000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTKey.trim());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request and reads the status.
        int code = c.getResponseCode();
        if (code >= 200 && code < 300) {
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        }
        // Header field 0 is the status line, for example "HTTP/1.1 401 Unauthorized".
        String message = c.getHeaderField(0);
        // getErrorStream can be null, or the body may not be JSON; the exception this causes is
        // caught, and the status line stays as the message.
        try (InputStream in = c.getErrorStream()) {
            JSONObject error = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONObject("error");
            // The service's message replaces the status line only when it is non-empty.
            if (error != null && error.optString("message").length() > 0) {
                message = error.getString("message");
            }
        } catch (Exception e) {
            // No JSON error body: the status line is the message.
        }
        throw new Exception(message);
    }
}
