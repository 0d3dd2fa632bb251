// Stand-in for the company's servers as a whole: starts the SQL Server stand-in and the web API stand-in
// on 127.0.0.1 (ports from args or -Dsql.port / -Dapi.port, 0 = any free; data file from -Ddata.file).
package standin;

import java.io.IOException;
import java.nio.file.Path;

public class StandIns {
    public final SqlServerStandIn sql;
    public final WebApiStandIn api;
    final int sqlPort, apiPort;

    StandIns(SqlServerStandIn sql, int sqlPort, WebApiStandIn api, int apiPort) {
        this.sql = sql; this.sqlPort = sqlPort; this.api = api; this.apiPort = apiPort;
    }

    public static StandIns startAll(int sqlPort, int apiPort) throws IOException {
        return startAll(sqlPort, apiPort, Path.of(System.getProperty("data.file", SqlServerStandIn.DATA.toString())));
    }

    public static StandIns startAll(int sqlPort, int apiPort, Path dataFile) throws IOException {
        SqlServerStandIn sql = new SqlServerStandIn(dataFile);
        int sp = sql.start(sqlPort);
        WebApiStandIn api = new WebApiStandIn("127.0.0.1", sp, dataFile);
        try {
            return new StandIns(sql, sp, api, api.start(apiPort));
        } catch (IOException e) {
            sql.stop();
            throw e;
        }
    }

    public int sqlPort() { return sqlPort; }

    public int apiPort() { return apiPort; }

    public String apiBaseUrl() { return "http://127.0.0.1:" + apiPort + "/"; }

    public void stop() { api.stop(); sql.stop(); }

    public static void main(String[] args) throws Exception {
        StandIns s = startAll(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sql.port", 14330),
                args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("api.port", 18080));
        System.out.println("SQL Server stand-in: 127.0.0.1:" + s.sqlPort() + " (database " + SqlServerStandIn.DB + ")");
        System.out.println("Web API stand-in: " + s.apiBaseUrl());
        Thread.currentThread().join();
    }
}
