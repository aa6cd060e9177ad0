// Stub: a small HTTP server standing in for the podcast server, serving the data files in stubs/data.
package com.melrolio.HCSBBibleFreeApp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the podcast server, which can't be had: a small HTTP server on 127.0.0.1:8089 (the
 * address the resource arrays name) that serves the data files of stubs/data (on the test class path
 * under {@code stubdata/}, else read from the file system at stubs/data):
 *
 * <ul>
 *   <li>{@code /feed.xml}: an RSS 2.0 feed whose enclosures point back at this server;
 *   <li>{@code /audio/episodeN.mp3}: short MP3 files (audio/mpeg);
 *   <li>{@code /stream}: the live stream (audio/mpeg), and {@code /7.html} its Shoutcast v1 status page;
 *   <li>{@code /page.html} and {@code /audio/notaudio.mp3}: an HTML page (text/html).
 * </ul>
 *
 * URL paths map to data files of the same path, or as routes.properties says. Anything else is 404.
 * A test can point a path at another data file (or at none, for a 404) with {@link #route} and
 * see which paths were requested with {@link #requests()}.
 */
public final class PodcastServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8089;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;

    private static final String CLASS_PATH_DIR = "stubdata/";
    private static final String FILE_SYSTEM_DIR = "stubs/data";
    private static final String NO_FILE = "";

    private static HttpServer server;
    private static ExecutorService executor;
    private static final Map<String, String> routes = new ConcurrentHashMap<>();
    private static final Map<String, String> testRoutes = new ConcurrentHashMap<>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private PodcastServer() {
    }

    /** Starts the server if it is not running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        loadRoutes();
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        } catch (BindException e) {
            // Another copy of this class (another Robolectric sandbox of the same run) serves already.
            System.err.println("[stub server] port " + PORT + " in use, assuming the stub server runs: " + e);
            return;
        }
        created.createContext("/", PodcastServer::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-podcast-server");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.start();
        server = created;
    }

    /** Stops the server if this class started it. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /**
     * Serves the URL path from another data file (a path under stubs/data), or answers 404 for it when
     * dataFile is null. Lasts until {@link #resetRoutes()}.
     */
    public static void route(String urlPath, String dataFile) {
        testRoutes.put(urlPath, dataFile == null ? NO_FILE : dataFile);
    }

    /** Drops the routes set with {@link #route}. */
    public static void resetRoutes() {
        testRoutes.clear();
    }

    /** The URL paths requested so far, in order. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** How many times the URL path was requested. */
    public static int requestCount(String urlPath) {
        return Collections.frequency(requests(), urlPath);
    }

    public static void clearRequests() {
        requests.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String file = dataFileFor(path);
            byte[] body = "GET".equals(exchange.getRequestMethod()) ? read(file) : null;
            if (body == null) {
                byte[] notFound = "404 Not Found\n".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(404, notFound.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(notFound);
                }
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The data file for a URL path, or null. */
    private static String dataFileFor(String urlPath) {
        String file = testRoutes.get(urlPath);
        if (file == null) {
            file = routes.get(urlPath);
        }
        if (file == null) {
            file = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
        }
        if (file.isEmpty() || file.endsWith("/") || file.equals("routes.properties")
                || ("/" + file + "/").contains("/../")) {
            return null;
        }
        return file;
    }

    private static String contentType(String file) {
        String name = file.toLowerCase();
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "text/xml; charset=UTF-8";
        } else if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    private static void loadRoutes() throws IOException {
        byte[] data = read("routes.properties");
        routes.clear();
        if (data != null) {
            Properties properties = new Properties();
            properties.load(new java.io.ByteArrayInputStream(data));
            for (String name : properties.stringPropertyNames()) {
                routes.put(name, properties.getProperty(name).trim());
            }
        }
    }

    /** The bytes of a data file, from the class path or else the file system; null if it is missing. */
    private static byte[] read(String file) throws IOException {
        if (file == null) {
            return null;
        }
        ClassLoader loader = PodcastServer.class.getClassLoader();
        URL url = loader == null ? null : loader.getResource(CLASS_PATH_DIR + file);
        if (url != null && "file".equals(url.getProtocol()) && new File(url.getPath()).isDirectory()) {
            return null;
        }
        InputStream in = url == null ? null : url.openStream();
        if (in == null) {
            File onDisk = new File(new File(System.getProperty("basedir", "."), FILE_SYSTEM_DIR), file);
            if (!onDisk.isFile()) {
                return null;
            }
            in = new FileInputStream(onDisk);
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
