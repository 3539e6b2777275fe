/*
 * Stand-in for the theme server, which cannot be had here: a small HTTP server on loopback that
 * serves a folder of theme zips as the app asks for them (see com.selnotro.chameleon.URL):
 *   /theme/list          {"modules":[{"name","icon","local","size"}, ...]}, one entry a zip
 *   /theme/file/<zip>    the zip
 *   /theme/icon/<png>    the theme's icon, <name>.png beside <name>.zip
 * Run it by hand: java stubs/themeserver/ThemeServer.java FOLDER [PORT]   (port 18080 by default)
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ThemeServer {

    public static final int PORT = 18080;

    private final HttpServer server;

    public ThemeServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/theme/list", exchange -> {
            String list = list(folder);
            send(exchange, list == null ? null : list.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/theme/file/", exchange -> sendFile(exchange, folder));
        server.createContext("/theme/icon/", exchange -> sendFile(exchange, folder));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The list of the folder's zips, or null where there is no such folder. */
    static String list(File folder) {
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null) {
            return null;
        }
        Arrays.sort(zips);
        StringBuilder json = new StringBuilder("{\"modules\":[");
        for (int i = 0; i < zips.length; i++) {
            String local = zips[i].getName();
            String name = local.substring(0, local.length() - ".zip".length());
            json.append(i == 0 ? "" : ",").append("{\"name\":").append(quote(name))
                    .append(",\"icon\":").append(quote(name + ".png"))
                    .append(",\"local\":").append(quote(local))
                    .append(",\"size\":").append(quote(String.valueOf(zips[i].length()))).append('}');
        }
        return json.append("]}").toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Sends the folder's file named by the last part of the path, or 404. */
    private static void sendFile(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new ThemeServer(new File(args[0]), port);
        System.out.println("theme server on http://127.0.0.1:" + port + "/ serving " + args[0]);
    }
}
