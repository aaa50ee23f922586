// Stand-in for the speech-recognition server, which can't be had here: a small HTTP server on
// 127.0.0.1 that takes a posted 16 kHz mono 16-bit WAV and answers, as text/plain, what Debian's
// pocketsphinx (packages pocketsphinx and pocketsphinx-en-us) hears in it.
// Start it with: java stubs/src/test/java/stub/SpeechServer.java 8765
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Each posted body goes to a temporary WAV that is then deleted; pocketsphinx_continuous's merged
 * output and error text is the reply, with status 500 when it exits non-zero or fails to run, and
 * no body when empty.
 */
public class SpeechServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SpeechServer::recognize);
        server.start();
        return server;
    }

    private static void recognize(HttpExchange exchange) throws IOException {
        File wav = File.createTempFile("speech", ".wav");
        int status = 200;
        String text;
        try {
            Files.copy(exchange.getRequestBody(), wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Process sphinx = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectErrorStream(true).start();
            text = new String(sphinx.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (sphinx.waitFor() != 0) {
                status = 500;
            }
        } catch (IOException | InterruptedException e) {
            status = 500;
            text = e.toString();
        } finally {
            wav.delete();
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("speech server on http://127.0.0.1:" + args[0] + "/");
    }
}
