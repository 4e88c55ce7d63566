package stubs.versioncheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the version-check server that CheckDbInfoFeature asks (the project's backend, not
 * to be had here): a small HTTP server on 127.0.0.1 answering
 * GET /mobileHttpCheckAppversion?majorVersion=N&product=driver_mobile with the JSON
 * {"db_state": ..., "db_prefix": ...} of that major version in the table stubs/versioncheck.tsv
 * (read again for each request; a run may name another table in the system property
 * "versionCheck.table"); an unknown version gets state "undefined" and prefix "".
 * start() also points the app's setting (the system property "checkDbInfo.url") at it.
 */
public class VersionCheckServer {

    public static final String URL_PROPERTY = "checkDbInfo.url";
    private static final String PATH = "/mobileHttpCheckAppversion";
    public static final String TABLE_PROPERTY = "versionCheck.table";
    private static final String TABLE = "stubs/versioncheck.tsv";

    private final HttpServer mServer;

    private VersionCheckServer(HttpServer server) {
        mServer = server;
    }

    /**
     * Starts the server on a free port of 127.0.0.1 and points the app's setting at it.
     */
    public static VersionCheckServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, VersionCheckServer::answer);
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?majorVersion=");
        return new VersionCheckServer(server);
    }

    /**
     * Stops the server and clears the app's setting.
     */
    public void stop() {
        System.clearProperty(URL_PROPERTY);
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String majorVersion = "";
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("majorVersion=")) {
                majorVersion = parameter.substring("majorVersion=".length());
            }
        }
        String[] row = {majorVersion, "undefined", ""};
        for (String line : Files.readAllLines(Paths.get(System.getProperty(TABLE_PROPERTY, TABLE)), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (!line.startsWith("#") && cells.length == 3 && cells[0].equals(majorVersion)) {
                row = cells;
            }
        }
        byte[] body = ("{\"db_state\":\"" + row[1] + "\",\"db_prefix\":\"" + row[2] + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
