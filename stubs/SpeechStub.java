/*
 * A stand-in of the AI service's speech endpoint, for runs and tests on a machine without the
 * real service. It is not the service: it only turns text into speech with Debian's espeak-ng.
 *
 * Start: java stubs/SpeechStub.java [port]   (default port 8089, listens on 127.0.0.1)
 * Point the program at it with the preference chatGPTAddress=http://127.0.0.1:8089/v1 and any
 * non-empty chatGPTKey.
 *
 * POST /v1/audio/speech with a JSON body {"input": text, "voice": name, ...} answers audio/wav
 * made by `espeak-ng -v voice -w out.wav` (the default voice when espeak-ng does not know the
 * name). A request without an Authorization header answers 401, any other path 404, each with
 * an OpenAI-style error body {"error": {"message": ...}}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SpeechStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SpeechStub::handle);
        server.start();
        System.out.println("Speech stand-in on http://127.0.0.1:" + port + "/v1");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestHeaders().getFirst("Authorization") == null) {
                error(ex, 401, "Missing Authorization header.");
            } else if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/v1/audio/speech")) {
                error(ex, 404, "Unknown request: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            } else {
                String text = field(body, "input");
                if (text == null || text.isEmpty()) {
                    error(ex, 400, "No input text.");
                    return;
                }
                byte[] wav = speech(text, field(body, "voice"));
                if (wav == null) {
                    wav = speech(text, null);
                }
                if (wav == null) {
                    error(ex, 500, "espeak-ng failed.");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "audio/wav");
                ex.sendResponseHeaders(200, wav.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(wav);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The WAV espeak-ng makes of text with the voice (default when null), or null on failure. */
    private static byte[] speech(String text, String voice) throws IOException {
        File wav = File.createTempFile("speech", ".wav");
        try {
            List<String> cmd = new ArrayList<>(List.of("espeak-ng", "--stdin", "-w", wav.getPath()));
            if (voice != null) {
                cmd.add(1, "-v");
                cmd.add(2, voice);
            }
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (p.waitFor() != 0 || wav.length() == 0) {
                return null;
            }
            return Files.readAllBytes(wav.toPath());
        } catch (InterruptedException e) {
            return null;
        } finally {
            wav.delete();
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        byte[] b = ("{\"error\": {\"message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"type\": \"invalid_request_error\"}}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** The string value of a top-level JSON field, with its escapes decoded; null when absent. */
    private static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\"");
        if (i < 0) {
            return null;
        }
        i = json.indexOf('"', json.indexOf(':', i + name.length() + 2) + 1);
        if (i < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
