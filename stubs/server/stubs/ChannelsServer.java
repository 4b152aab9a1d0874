// Stand-in for the channels server behind https://channels.example, which cannot be had here.
// A JDK-only HTTPS server on 127.0.0.1:443, started by the tests: /key.php answers a fresh key on
// each call, /ch.php the channel list it was given, and it hosts the streams of those channels,
// made here as silent AAC: an HLS playlist with one segment where the last path segment holds
// "m3u8", a progressive ADTS stream for any other path. A channel whose URL ends in '?' is served
// only with a key that it gave (403 otherwise); an unknown path gets 404. The JVM's hosts file
// points channels.example here, and its default SSLContext serves the build's key store (pom.xml).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class ChannelsServer {
    private static final Pattern CHANNEL_URL = Pattern.compile("\"url\"\\s*:\\s*\"https://channels\\.example(/[^\"?]*)(\\??)\"");
    private static final byte[] PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.aac\n#EXT-X-ENDLIST\n"
            .getBytes(StandardCharsets.UTF_8);
    /** Each ADTS frame: a 7-byte header (AAC-LC, 44.1 kHz, mono, 13 bytes long) and 6 bytes of silence. */
    private static final byte[] FRAME = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, (byte) 0xBF, (byte) 0xFC,
            0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
    private static final byte[] SILENCE = silence();

    public static final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** Every request URI it was sent, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static volatile String channels;
    private static HttpsServer server;

    /** The channel list of stubs/channels.json. */
    public static String defaultChannels() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/channels.json")), StandardCharsets.UTF_8);
    }

    /** Serves channelsJson at /ch.php, or answers it with 500 when it is null. */
    public static void start(String channelsJson) throws Exception {
        channels = channelsJson;
        keys.clear();
        requests.clear();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ChannelsServer::handle);
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().toString());
        int status = 200;
        byte[] body = new byte[0];
        if (path.equals("/key.php")) {
            String key = UUID.randomUUID().toString();
            keys.add(key);
            body = key.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ch.php")) {
            status = channels == null ? 500 : 200;
            body = channels == null ? body : channels.getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            Matcher url = CHANNEL_URL.matcher(channels == null ? "" : channels);
            while (url.find()) {
                String channelPath = url.group(1);
                String folder = channelPath.substring(0, channelPath.lastIndexOf('/') + 1);
                boolean hls = channelPath.substring(folder.length()).contains("m3u8");
                if (channelPath.equals(path)) {
                    boolean allowed = url.group(2).isEmpty() || (query != null && keys.contains(query));
                    status = allowed ? 200 : 403;
                    body = !allowed ? body : hls ? PLAYLIST : SILENCE;
                    break;
                }
                if (hls && path.equals(folder + "seg0.aac")) {
                    status = 200;
                    body = SILENCE;
                    break;
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** About ten seconds of silent AAC. */
    private static byte[] silence() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 430; i++) {
            out.write(FRAME, 0, FRAME.length);
        }
        return out.toByteArray();
    }
}
