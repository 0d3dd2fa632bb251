// Stand-in for the company's web API behind TSApi: GET /ts (the SQL Server stand-in's connection data)
// and GET /versions/ts_ayudasvisuales (the latest app version), as JSON on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebApiStandIn {
    final String sqlHost;
    final int sqlPort;
    final Path dataFile;
    HttpServer http;

    public WebApiStandIn(String sqlHost, int sqlPort, Path dataFile) {
        this.sqlHost = sqlHost;
        this.sqlPort = sqlPort;
        this.dataFile = dataFile;
    }

    public int start(int port) throws IOException {
        String user = "", password = "", version = "";
        for (String[] f : SqlServerStandIn.records(dataFile)) {
            if (f[0].equals("login")) { user = f[1]; password = f[2]; }
            if (f[0].equals("version") && newer(f[1], version)) version = f[1];
        }
        String ts = json("server", sqlHost, "port", "" + sqlPort, "database", SqlServerStandIn.DB, "user", user, "password", password);
        String last = json("version", version);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), body = !x.getRequestMethod().equals("GET") ? null
                    : path.equals("/ts") ? ts : path.equals("/versions/ts_ayudasvisuales") ? last : null;
            byte[] d = (body == null ? json("error", "not found") : body).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(body == null ? 404 : 200, d.length);
            x.getResponseBody().write(d);
            x.close();
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() { if (http != null) http.stop(0); }

    /** Whether dotted version a is above b, comparing the numbers in order. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q;
        }
        return b.isEmpty();
    }

    static String json(String... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            s.append(i > 0 ? "," : "").append(q(kv[i])).append(':').append(q(kv[i + 1]));
        return s.append('}').toString();
    }

    static String q(String v) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toCharArray())
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return s.append('"').toString();
    }
}
