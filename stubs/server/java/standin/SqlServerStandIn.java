// Stand-in for the company's SQL Server (database ERP_CIE and the dbo procedures the app calls):
// a small TDS 7.1 server on 127.0.0.1 for the jTDS 1.3.1 driver, seeded from stubs/server/erp_cie.csv.
package standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import static java.nio.charset.StandardCharsets.*;

public class SqlServerStandIn {
    public static final Path DATA = Path.of("stubs/server/erp_cie.csv");
    static final String DB = "ERP_CIE";
    static final List<String> MOVES = List.of("Entrada_Turno", "Salida_Comida", "Entrada_Comida",
            "Salida_Turno", "Salida_Permiso", "Entrada_Permiso");
    static final byte[] COLLATION = {9, 4, (byte) 0xD0, 0, 0x34}; // Latin1_General, CI_AS
    // procedure name, then its parameters: type (i int, s nvarchar, b varbinary) and name
    static final String[][] PROCS = {{"Trae_Datos_Persona_Android", "i@usuario"},
            {"Consulta_Huellas_Persona_Android", "i@usuario"},
            {"Guarda_Huella_Digital_Android", "i@usuario", "i@dedo", "b@plantilla"},
            {"Guarda_Movimiento_Personal", "i@usuario", "s@movimiento"},
            {"Valida_Supervisor_Android", "i@usuario", "s@password"}};
    static final String[] SYS_PROCS = {"", "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
            "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
            "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};

    final Path dataFile;
    String user, password;
    final Map<Integer, String[]> people = new HashMap<>();       // nombre, puesto, departamento, activo, foto
    final Map<Integer, String[]> supervisors = new HashMap<>();  // password, permiso
    final Map<Integer, List<String[]>> moves = new HashMap<>();  // movimiento, fecha
    final Map<Integer, TreeMap<Integer, byte[]>> prints = new HashMap<>();
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    ServerSocket server;
    int handles;

    public SqlServerStandIn(Path dataFile) { this.dataFile = dataFile; }

    public SqlServerStandIn() { this(DATA); }

    /** The data file's records: non-blank, non-comment lines split at commas. */
    static List<String[]> records(Path file) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(file, UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) r.add(l.trim().split("\\s*,\\s*", -1));
        return r;
    }

    synchronized void load() throws IOException {
        people.clear(); supervisors.clear(); moves.clear(); prints.clear();
        for (String[] f : records(dataFile)) {
            switch (f[0]) {
                case "login" -> { user = f[1]; password = f[2]; }
                case "persona" -> people.put(Integer.valueOf(f[1]), Arrays.copyOfRange(f, 2, 7));
                case "supervisor" -> supervisors.put(Integer.valueOf(f[1]), new String[]{f[2], f[3]});
                case "movimiento" -> moves.computeIfAbsent(Integer.valueOf(f[1]), k -> new ArrayList<>())
                        .add(new String[]{f[2], f.length > 3 ? f[3] : ""});
                case "huella" -> prints.computeIfAbsent(Integer.valueOf(f[1]), k -> new TreeMap<>())
                        .put(Integer.valueOf(f[2]), f[3].getBytes(UTF_8));
                default -> { }
            }
        }
    }

    public int start(int port) throws IOException {
        load();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> {
                        try (s) { new Session(s).run(); } catch (Exception ignored) { } finally { sockets.remove(s); }
                    });
                }
            } catch (IOException ignored) { }
        });
        return server.getLocalPort();
    }

    public void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
    }

    static void daemon(Runnable r) { Thread t = new Thread(r, "sql-standin"); t.setDaemon(true); t.start(); }

    /** Movement names stored for a person, oldest first (for tests). */
    public synchronized List<String> movimientos(int usuario) {
        List<String> r = new ArrayList<>();
        for (String[] m : moves.getOrDefault(usuario, List.of())) r.add(m[0]);
        return r;
    }

    /** The stored template of a person's finger, or null (for tests). */
    public synchronized byte[] huella(int usuario, int dedo) {
        return prints.getOrDefault(usuario, new TreeMap<>()).get(dedo);
    }

    String[] active(Object u) {
        String[] p = people.get(u);
        return p != null && "1".equals(p[3]) ? p : null;
    }

    String next(Object u) {
        List<String[]> l = moves.getOrDefault(u, List.of());
        int i = l.size() - 1;
        if (i >= 0 && l.get(i)[0].equals("Salida_Permiso")) return "Entrada_Permiso";
        while (i >= 0 && l.get(i)[0].endsWith("_Permiso")) i--;
        return MOVES.get((MOVES.indexOf(i < 0 ? "Salida_Turno" : l.get(i)[0]) + 1) % 4);
    }

    /** A SQL Server error, sent as an ERROR token. */
    static class Fail extends RuntimeException {
        final int number, severity;
        Fail(int number, int severity, String msg) { super(msg); this.number = number; this.severity = severity; }
        Fail(int number, String msg) { this(number, 16, msg); }
    }

    /** Token stream of one response; remembers the last DONE so the end can clear its "more" bit. */
    static class Tokens extends ByteArrayOutputStream {
        int lastDone = -1;
        Tokens b(int v) { write(v); return this; }
        Tokens s(int v) { write(v); write(v >> 8); return this; }
        Tokens i(int v) { return s(v).s(v >> 16); }
        Tokens u(String x) { writeBytes(x.getBytes(UTF_16LE)); return this; }
        Tokens bv(String x) { return b(x.length()).u(x); }
        Tokens w(byte[] d) { writeBytes(d); return this; }
        Tokens tok(int token, Tokens body) { b(token).s(body.size()); writeBytes(body.toByteArray()); return this; }
        Tokens env(int type, String now, String old) { return tok(0xE3, new Tokens().b(type).bv(now).bv(old)); }
        Tokens done(int token, int status, int rows) { lastDone = count; return b(token).s(status).s(0).i(rows); }
        Tokens error(Fail f) {
            String m = f.getMessage();
            return tok(0xAA, new Tokens().i(f.number).b(1).b(f.severity).s(m.length()).u(m).bv("STANDIN").bv("").s(1));
        }
        byte[] finish() {
            if (lastDone < 0) done(0xFD, 0, 0);
            buf[lastDone + 1] &= ~1;
            return toByteArray();
        }
    }

    /** One client connection. */
    class Session {
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, String> prepared = new HashMap<>();
        Tokens t = new Tokens();
        int type, packet = 4096;

        Session(Socket s) throws IOException {
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new BufferedOutputStream(s.getOutputStream());
        }

        byte[] read() throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            int status;
            do {
                byte[] h = new byte[8];
                in.readFully(h);
                type = h[0];
                status = h[1];
                byte[] d = new byte[((h[2] & 255) << 8 | h[3] & 255) - 8];
                in.readFully(d);
                m.writeBytes(d);
            } while ((status & 1) == 0);
            return m.toByteArray();
        }

        void send(byte[] d) throws IOException {
            int n = 0, id = 1;
            do {
                int len = Math.min(packet - 8, d.length - n);
                out.write(new byte[]{4, (byte) (n + len == d.length ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0x35, (byte) id++, 0});
                out.write(d, n, len);
                n += len;
            } while (n < d.length);
            out.flush();
            t = new Tokens();
        }

        void run() throws IOException {
            byte[] m = read();
            if (type == 0x12) { // PRELOGIN: version 8.0.1888, no encryption
                send(new byte[]{0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 8, 0, 7, 0x60, 0, 0, 2});
                m = read();
            }
            if (type != 0x10 || !login(m)) return;
            while (true) {
                m = read();
                // Packet types other than batches, RPCs and attentions, such as bulk load or
                // transaction manager requests, are refused here, while SQL Server handles them.
                try {
                    if (type == 1) run(new String(m, UTF_16LE), Map.of(), false); // language batch
                    else if (type == 3) rpc(ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN));
                    else if (type == 6) t.done(0xFD, 0x20, 0);
                    else throw new Fail(4002, "Unsupported packet type " + type);
                } catch (Fail f) {
                    t.error(f).done(type == 3 ? 0xFE : 0xFD, 3, 0);
                } catch (RuntimeException e) {
                    t.error(new Fail(8009, "Malformed request: " + e)).done(0xFD, 3, 0);
                }
                send(t.finish());
            }
        }

        String field(ByteBuffer b, byte[] m, int at) {
            return new String(m, b.getShort(at) & 0xFFFF, (b.getShort(at + 2) & 0xFFFF) * 2, UTF_16LE);
        }

        boolean login(byte[] m) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
            String u = field(b, m, 40), db = field(b, m, 68);
            byte[] p = new byte[(b.getShort(46) & 0xFFFF) * 2];
            for (int i = 0, o = b.getShort(44) & 0xFFFF; i < p.length; i++) {
                int x = (m[o + i] ^ 0xA5) & 255;
                p[i] = (byte) (x << 4 | x >> 4);
            }
            int size = b.getInt(8);
            boolean ok = u.equalsIgnoreCase(user) && new String(p, UTF_16LE).equals(password);
            // An empty database name lands in ERP_CIE here, while SQL Server uses the login's
            // default database.
            if (!ok || !db.isEmpty() && !db.equalsIgnoreCase(DB)) {
                t.error(ok ? new Fail(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.")
                        : new Fail(18456, 14, "Login failed for user '" + u + "'.")).done(0xFD, 2, 0);
                send(t.finish());
                return false;
            }
            t.env(1, DB, "master").tok(0xE3, new Tokens().b(7).b(5).w(COLLATION).b(0))
                    .tok(0xAD, new Tokens().b(1).b(0x71).b(0).b(0).b(1).bv("Microsoft SQL Server").b(8).b(0).b(7).b(0x60));
            if (size >= 512 && size <= 32767) packet = size;
            t.env(4, "" + packet, "4096").done(0xFD, 0, 0);
            send(t.finish());
            return true;
        }

        void rpc(ByteBuffer b) {
            while (b.hasRemaining()) {
                int n = b.getShort() & 0xFFFF;
                String name = n == 0xFFFF ? SYS_PROCS[b.getShort()] : text(b, n * 2, UTF_16LE);
                b.getShort(); // option flags
                List<Object> v = new ArrayList<>();
                while (b.hasRemaining() && (b.get(b.position()) & 255) < 0x80) {
                    // RPC parameter names are skipped and values are taken by position, while SQL
                    // Server binds named parameters by their names.
                    b.position(b.position() + 1 + 2 * b.get()); // parameter name
                    b.get(); // status
                    v.add(value(b));
                }
                if (b.hasRemaining()) b.get(); // batch separator
                Integer handle = null;
                switch (name.toLowerCase()) {
                    case "sp_prepare" -> prepared.put(handle = ++handles, (String) v.get(2));
                    case "sp_execute" -> {
                        String sql = prepared.get(v.get(0));
                        if (sql == null) throw new Fail(8179, "Could not find prepared statement with handle " + v.get(0) + ".");
                        run(sql, vars(v, 1), true);
                    }
                    case "sp_executesql" -> run((String) v.get(0), vars(v, 2), true);
                    case "sp_unprepare" -> prepared.remove(v.get(0));
                    // Cursor procedures such as sp_cursoropen, and sp_prepexec, reach this branch
                    // and fail as unknown procedures, while SQL Server runs them.
                    default -> call(name, v);
                }
                t.b(0x79).i(0);
                if (handle != null) t.b(0xAC).s(0).b(0).b(1).s(0).s(0).b(0x26).b(4).b(4).i(handle); // RETURNVALUE
                t.done(0xFE, 1, 0);
            }
        }

        Map<String, Object> vars(List<Object> v, int from) {
            Map<String, Object> m = new HashMap<>();
            for (int i = from; i < v.size(); i++) m.put("@P" + (i - from), v.get(i));
            return m;
        }

        String text(ByteBuffer b, int n, Charset cs) {
            byte[] d = new byte[n];
            b.get(d);
            return new String(d, cs);
        }

        /** An RPC parameter value as jTDS sends it: TYPE_INFO then the data. */
        Object value(ByteBuffer b) {
            int type = b.get() & 255, n;
            switch (type) {
                case 0x26, 0x68 -> { // INTN, BITN
                    b.get();
                    n = b.get();
                    long x = 0;
                    for (int i = 0; i < n; i++) x |= (b.get() & 255L) << 8 * i;
                    return n == 0 ? null : n == 8 ? (Object) x : (Object) (int) x;
                }
                case 0xE7, 0xEF, 0xA7, 0xAF, 0xA5, 0xAD -> { // (N)VARCHAR, (N)CHAR, VARBINARY, BINARY
                    b.getShort();
                    if (type != 0xA5 && type != 0xAD) b.position(b.position() + 5);
                    n = b.getShort() & 0xFFFF;
                    if (n == 0xFFFF) return null;
                }
                case 0x63, 0x23, 0x22 -> { // NTEXT, TEXT, IMAGE
                    b.getInt();
                    if (type != 0x22) b.position(b.position() + 5);
                    n = b.getInt();
                    if (n == 0) return null;
                }
                // Other types, such as datetime, float or decimal, are refused here, while SQL
                // Server accepts them.
                default -> throw new Fail(8016, "Unsupported parameter data type 0x" + Integer.toHexString(type) + ".");
            }
            if (type == 0xA5 || type == 0xAD || type == 0x22) {
                byte[] d = new byte[n];
                b.get(d);
                return d;
            }
            return text(b, n, type == 0xE7 || type == 0xEF || type == 0x63 ? UTF_16LE : Charset.forName("windows-1252"));
        }

        /** Runs SQL text; "@Pn" names the RPC's values. */
        void run(String sql, Map<String, Object> vars, boolean inProc) {
            // Every semicolon and line break ends a statement here, including those inside quotes,
            // while SQL Server parses the batch as a whole.
            for (String st : sql.split("[\r\n;]+")) {
                st = st.trim();
                String up = st.toUpperCase(Locale.ROOT);
                if (st.isEmpty()) continue;
                // These statements get a bare DONE and have no effect here, while SQL Server sets
                // options, branches, or opens and ends transactions for them.
                if (up.matches("(SET|IF|BEGIN|COMMIT|ROLLBACK|END)\\b.*")) t.done(inProc ? 0xFF : 0xFD, 1, 0);
                else if (up.startsWith("USE ")) {
                    String db = st.substring(4).replaceAll("[\\[\\]\\s]", "");
                    if (!db.equalsIgnoreCase(DB))
                        throw new Fail(911, "Database '" + db + "' does not exist. Make sure that the name is entered correctly.");
                    t.env(1, DB, DB).done(inProc ? 0xFF : 0xFD, 1, 0);
                } else if (up.equals("SELECT @@MAX_PRECISION") || up.matches("SELECT\\s+-?\\d+")) {
                    rows(inProc, new String[]{"i"}, List.<Object[]>of(new Object[]{up.contains("@") ? 38 : Integer.valueOf(up.substring(6).trim())}));
                } else if (up.matches("EXEC(UTE)?\\s+\\S+.*")) {
                    String[] p = st.split("\\s+", 3);
                    List<Object> args = new ArrayList<>();
                    if (p.length > 2) for (String a : p[2].split(",(?=(?:[^']*'[^']*')*[^']*$)")) args.add(literal(a.trim(), vars));
                    call(p[1], args);
                    if (!inProc) t.b(0x79).i(0).done(0xFE, 1, 0);
                } else throw new Fail(102, "Incorrect syntax near '" + st.split("\\s")[0] + "'.");
            }
        }

        Object literal(String a, Map<String, Object> vars) {
            String up = a.toUpperCase(Locale.ROOT);
            if (a.startsWith("@")) {
                if (!vars.containsKey(a)) throw new Fail(137, "Must declare the scalar variable \"" + a + "\".");
                return vars.get(a);
            }
            if (up.matches("N?'.*'")) return a.substring(a.indexOf('\'') + 1, a.length() - 1).replace("''", "'");
            if (up.matches("0X([0-9A-F]{2})*")) return HexFormat.of().parseHex(a.substring(2));
            if (up.equals("NULL")) return null;
            // Only these literal forms are read, with integers of at most nine digits, while SQL
            // Server also takes ten-digit ints, decimals and expressions.
            if (a.matches("-?\\d{1,9}")) return Integer.valueOf(a);
            throw new Fail(102, "Incorrect syntax near '" + a + "'.");
        }

        /** Calls a procedure of ERP_CIE.dbo by name (optionally qualified) with positional arguments. */
        void call(String name, List<Object> args) {
            String[] parts = name.replaceAll("[\\[\\]]", "").split("\\.");
            String[] proc = null;
            // The schema part of a qualified name is never checked, while SQL Server looks the
            // procedure up in the named schema.
            for (String[] p : PROCS)
                if (p[0].equalsIgnoreCase(parts[parts.length - 1]) && (parts.length < 3 || parts[0].equalsIgnoreCase(DB)))
                    proc = p;
            if (proc == null) throw new Fail(2812, "Could not find stored procedure '" + name + "'.");
            if (args.size() >= proc.length)
                throw new Fail(8144, "Procedure or function " + proc[0] + " has too many arguments specified.");
            Object[] a = new Object[proc.length - 1];
            for (int i = 0; i < a.length; i++) {
                char want = proc[i + 1].charAt(0);
                if (i >= args.size())
                    throw new Fail(201, "Procedure or function '" + proc[0] + "' expects parameter '" + proc[i + 1].substring(1) + "', which was not supplied.");
                Object v = args.get(i);
                if (want == 's' && v instanceof Number) v = v.toString();
                try {
                    if (want == 'i' && (v instanceof String || v instanceof Long)) v = Integer.valueOf(v.toString().trim());
                } catch (NumberFormatException e) { throw new Fail(8114, "Error converting " + v + " to int."); }
                if (v != null && !(want == 'i' ? v instanceof Integer : want == 's' ? v instanceof String : v instanceof byte[]))
                    throw new Fail(206, "Operand type clash: " + v.getClass().getSimpleName() + " is incompatible with " + proc[i + 1].substring(1));
                a[i] = v;
            }
            synchronized (SqlServerStandIn.this) {
                String[] p = active(a[0]);
                List<Object[]> rows = new ArrayList<>();
                String[] cols = {"iexito"};
                switch (proc[0]) {
                    case "Trae_Datos_Persona_Android" -> {
                        cols = new String[]{"iusuario", "itotal_usuarios", "snombre_persona", "sfoto_base64",
                                "snombre_puesto", "snombre_departamento", "ssiguiente_movimiento"};
                        rows.add(p == null ? new Object[]{a[0], 0, null, null, null, null, null}
                                : new Object[]{a[0], 1, p[0], p[4].isEmpty() ? null : p[4], p[1], p[2], next(a[0])});
                    }
                    case "Consulta_Huellas_Persona_Android" -> {
                        cols = new String[]{"iusuario", "idedo", "bplantilla"};
                        prints.getOrDefault(a[0], new TreeMap<>()).forEach((k, v) -> rows.add(new Object[]{a[0], k, v}));
                    }
                    case "Guarda_Huella_Digital_Android" -> {
                        boolean ok = p != null && a[1] != null && (int) a[1] >= 1 && (int) a[1] <= 10 && a[2] != null && ((byte[]) a[2]).length > 0;
                        if (ok) prints.computeIfAbsent((Integer) a[0], k -> new TreeMap<>()).put((Integer) a[1], ((byte[]) a[2]).clone());
                        rows.add(new Object[]{ok ? 1 : 0});
                    }
                    case "Guarda_Movimiento_Personal" -> {
                        boolean ok = p != null && a[1] != null && MOVES.contains(a[1]);
                        if (ok) moves.computeIfAbsent((Integer) a[0], k -> new ArrayList<>())
                                .add(new String[]{(String) a[1], LocalDateTime.now().withNano(0).toString()});
                        rows.add(new Object[]{ok ? 1 : 0});
                    }
                    default -> { // Valida_Supervisor_Android
                        String[] s = supervisors.get(a[0]);
                        boolean ok = p != null && s != null && s[0].equals(a[1]);
                        cols = new String[]{"iexito", "ipermiso"};
                        rows.add(new Object[]{ok ? 1 : 0, ok && "1".equals(s[1]) ? 1 : 0});
                    }
                }
                rows(true, cols, rows);
            }
        }

        /** COLMETADATA, ROWs and DONE(INPROC); a column is its type letter (i, s, b) and name. */
        void rows(boolean inProc, String[] cols, List<Object[]> rows) {
            t.b(0x81).s(cols.length);
            for (String c : cols) {
                t.s(0).s(1); // user type, flags: nullable
                if (c.charAt(0) == 'i') t.b(0x26).b(4);
                else if (c.charAt(0) == 's') t.b(0xE7).s(8000).w(COLLATION);
                else t.b(0xA5).s(8000);
                t.bv(c.substring(1));
            }
            for (Object[] r : rows) {
                t.b(0xD1);
                for (int i = 0; i < r.length; i++) {
                    Object v = r[i];
                    if (v instanceof Integer x) t.b(4).i(x);
                    else if (v == null && cols[i].charAt(0) == 'i') t.b(0);
                    else if (v == null) t.s(0xFFFF);
                    else {
                        byte[] d = v instanceof String s ? s.getBytes(UTF_16LE) : (byte[]) v;
                        t.s(d.length).w(d);
                    }
                }
            }
            t.done(inProc ? 0xFF : 0xFD, 0x11, rows.size());
        }
    }
}
