/*
 * Part of the web servers stand-in (see StandIn): an HTTP server that the program reaches as its
 * web proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so the addresses in the code stay as they are.
 * It serves the content page, the banner list computed from the banner images, and the images.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class WebStandIn {
    final File web;
    final HttpServer server;

    public WebStandIn(File web, int port) throws IOException {
        this.web = web;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        File banners = new File(web, "banners");
        if ("www.content.example".equals(host) && path.equals("/dynamic/content.php")) {
            send(exchange, 200, "text/html", Files.readAllBytes(new File(web, "content.html").toPath()));
        } else if ("www.vendor.example".equals(host) && path.equals("/banners/banner.php")) {
            Properties links = StandIn.load(new File(banners, "links.properties"));
            File[] images = banners.listFiles((d, n) -> n.endsWith(".png"));
            Arrays.sort(images);
            StringBuilder list = new StringBuilder();
            for (File image : images) {
                list.append("http://www.vendor.example/banners/").append(image.getName()).append(',')
                    .append(links.getProperty(image.getName(), "http://vendor.example")).append('\n');
            }
            send(exchange, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("www.vendor.example".equals(host) && path.startsWith("/banners/")
                   && new File(banners, path.substring(9)).isFile() && !path.contains("..")) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(banners, path.substring(9)).toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
