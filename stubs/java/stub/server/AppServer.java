// Stand-in for the app's image server: a plain HTTP server on 127.0.0.1 serving the placeholder
// files of its folder (PIPOnline/icon|frame|mask, PIPStickers/<folder>) and the frame list
// GET /PIPOnline/frames.json = {"icons": [...]}, built from PIPOnline/icon/iOnline<N>.jpg at request time.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    private static final Pattern ICON_FILE = Pattern.compile("iOnline(\\d+)\\.jpg");
    private static final Pattern FILE_PATH = Pattern.compile(
            "/PIPOnline/icon/iOnline\\d+\\.jpg|/PIPOnline/frame/onlineFrame\\d+\\.png"
                    + "|/PIPOnline/mask/onlineMask\\d+\\.png|/PIPStickers/[A-Za-z0-9_]+/[A-Za-z0-9_]*\\d+\\.png");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;

    private AppServer(HttpServer server, ExecutorService executor, File root) {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    /** Starts serving root on 127.0.0.1:port (port 0 = any free port). */
    public static AppServer start(int port, File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        });
        final AppServer appServer = new AppServer(http, executor, root.getAbsoluteFile());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                appServer.handle(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        return appServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if ("/PIPOnline/frames.json".equals(path)) {
                send(exchange, 200, "application/json", frameListJson().getBytes(StandardCharsets.UTF_8));
            } else if (path != null && FILE_PATH.matcher(path).matches()
                    && new File(root, path.substring(1)).isFile()) {
                String type = path.endsWith(".jpg") ? "image/jpeg" : "image/png";
                send(exchange, 200, type, Files.readAllBytes(new File(root, path.substring(1)).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** {"icons": [<baseUrl>/PIPOnline/icon/iOnline<N>.jpg, ...]} for the icons present, by N. */
    private String frameListJson() {
        List<Integer> ids = new ArrayList<>();
        File[] files = new File(root, "PIPOnline/icon").listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher m = ICON_FILE.matcher(file.getName());
                if (file.isFile() && m.matches()) {
                    ids.add(Integer.parseInt(m.group(1)));
                }
            }
        }
        Collections.sort(ids);
        StringBuilder json = new StringBuilder("{\"icons\": [");
        for (int i = 0; i < ids.size(); i++) {
            json.append(i == 0 ? "" : ", ").append('"').append(getBaseUrl())
                    .append("/PIPOnline/icon/iOnline").append(ids.get(i)).append(".jpg\"");
        }
        return json.append("]}").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Args: [port, default 8089] [folder, default stubs/server-files]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File root = new File(args.length > 1 ? args[1] : "stubs/server-files");
        AppServer appServer = start(port, root);
        System.out.println("AppServer serving " + root.getAbsolutePath() + " at " + appServer.getBaseUrl());
        Thread.currentThread().join();
    }
}
