// Stand-in for the Roku device (a device, not rebuilt): on 127.0.0.1 only, it answers ECP over
// HTTP on port 8060 and SSDP M-SEARCHes for roku:ecp on UDP port 1900, and prints each request it
// gets. Its channels are apps.xml beside this file.
// Start: java stubs/device/roku/RokuDevice.java    (from the project root)
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RokuDevice {
    public static final Path HOME = Paths.get("stubs", "device", "roku");
    /** Each request as printed: method, path and decoded query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Each request's query as it came, still encoded. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    private final byte[] apps;
    private final List<String> appIds = new ArrayList<>();
    private final HttpServer http;
    private final DatagramSocket ssdp;

    public RokuDevice() throws IOException {
        apps = Files.readAllBytes(HOME.resolve("apps.xml"));
        Matcher id = Pattern.compile("<app id=\"([^\"]+)\"").matcher(new String(apps, StandardCharsets.UTF_8));
        while (id.find()) {
            appIds.add(id.group(1));
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 8060), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(loopback, 1900));
        Thread responder = new Thread(this::answerSearches, "ssdp");
        responder.setDaemon(true);
        responder.start();
    }

    public void stop() {
        http.stop(0);
        ssdp.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = method + " " + path + (query == null ? "" : " " + URLDecoder.decode(query, StandardCharsets.UTF_8));
        System.out.println(line);
        requests.add(line);
        queries.add(String.valueOf(query));
        exchange.getRequestBody().readAllBytes();
        byte[] body = new byte[0];
        int status = 200;
        String type = "text/plain";
        if (method.equals("GET") && path.equals("/query/apps")) {
            body = apps;
            type = "text/xml";
        } else if (method.equals("GET") && path.startsWith("/query/icon/")) {
            // Every id gets the same icon.png, where a real Roku serves each channel's own icon.
            body = Files.readAllBytes(HOME.resolve("icon.png"));
            type = "image/png";
        } else if (method.equals("POST") && path.startsWith("/launch/")) {
            // A launch only answers 200 or 404 by whether the id is in apps.xml; no channel
            // starts, unlike on a real Roku.
            status = appIds.contains(path.substring(8)) ? 200 : 404;
        } else if (!method.equals("POST") || !(path.startsWith("/keypress/") || path.equals("/input/15985"))) {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        byte[] answer = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
                + "LOCATION: http://127.0.0.1:8060/\r\nUSN: uuid:roku:ecp:STANDIN0001\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
                if (text.startsWith("M-SEARCH") && text.contains("roku:ecp")) {
                    System.out.println("SSDP M-SEARCH from " + search.getAddress().getHostAddress() + ":" + search.getPort());
                    ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new RokuDevice();
        System.out.println("Roku stand-in: ECP on http://127.0.0.1:8060/, SSDP on udp 127.0.0.1:1900");
    }
}
