/*
 * Stand-in for the taxi dispatch server and its photo/audio HTTP server, for runs and tests on
 * this machine only. It is not the real server and decides nothing itself: it answers the client
 * with the lines a reply file (or a test) gives and pushes what a person types or a test sends.
 * It binds the loopback address only and calls no other address.
 *
 * TCP (default port 4990): one text line per command. AUTH is answered with ret="OK" only for the
 * login and password it was started with; any other login is refused and its connection closed.
 * Any other command is answered, by its first four characters, with the lines of the reply file;
 * NOOP is echoed unless the file says otherwise.
 * Every line typed on standard input is pushed at once to every logged-in client.
 *
 * HTTP (default port 4991, the sample INFO's JPPS): PutPicture, GetPicture, GetAudio,
 * GET_RADIO_AUDIO and PUT_RADIO_AUDIO... (Basic auth with the same login and password); what is
 * put is kept in memory and in the store folder, and what is got comes back by key. POST
 * /error_report.php stores a crash report or log. Other paths serve files of the www folder.
 *
 * Reply file: "PREFIX> line" answers a client command starting with PREFIX with that line (several
 * lines per prefix are sent in order); "AUTH> line" lines follow a successful login; "PREFIX>"
 * alone answers nothing; "#" starts a comment. In reply lines and in served .json files,
 * ${HOST}, ${TCP_PORT}, ${HTTP_PORT}, ${LOGIN} and ${NOW} (dd.MM.yyyy HH:mm:ss) are replaced;
 * in reply lines ${NAME} is also replaced by the value of NAME="..." in the client's line.
 *
 * Start from the project root:
 *   java stubs/server/dispatch/DispatchServer.java [--port 4990] [--http-port 4991]
 *        [--login demo] [--password demo] [--replies stubs/server/replies.txt]
 *        [--www stubs/server/www] [--store DIR]
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {
    public static final int DEFAULT_TCP_PORT = 4990;
    public static final int DEFAULT_HTTP_PORT = 4991;
    static final String SERVER_VERSION = "1.7.0.0";
    static final String AUTH_ERROR = "Wrong login or password";
    static final Pattern VAR = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");

    private final int tcpPortWanted;
    private final int httpPortWanted;
    private final String login;
    private final String password;
    private final Path www;
    private Path store;

    private final Map<String, List<String>> replies = new LinkedHashMap<>();
    private final List<String> lines = new ArrayList<>();
    private final BitSet awaited = new BitSet();
    private final List<String> reports = new ArrayList<>();
    private final Map<String, Stored> stored = new LinkedHashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private int nextClientId = 1;
    private int nextPictureKey = 2000;
    private int nextRadioKey = 100;

    private ServerSocket serverSocket;
    private HttpServer httpServer;
    private ExecutorService httpExecutor;
    private volatile boolean running;

    /** A file that was put: its bytes and content type. */
    static class Stored {
        final byte[] data;
        final String contentType;

        Stored(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** One part of a multipart body. */
    static class Part {
        String name = "";
        String fileName;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One connected client; writes are serialized. */
    class Client {
        final int id;
        final Socket socket;
        final OutputStream out;
        volatile boolean authorised;

        Client(int id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                log("[c" + id + " >] " + line);
                return true;
            } catch (IOException e) {
                log("[c" + id + "] write failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * @param tcpPort      dispatch port, 0 for any free port
     * @param httpPort     photo/audio HTTP port, 0 for any free port
     * @param repliesFile  reply file, or null for none (AUTH and NOOP are still answered)
     * @param wwwDir       folder served over HTTP, or null for stubs/server/www when it exists
     */
    public DispatchServer(int tcpPort, int httpPort, String login, String password, Path repliesFile, Path wwwDir)
            throws IOException {
        this.tcpPortWanted = tcpPort;
        this.httpPortWanted = httpPort;
        this.login = login;
        this.password = password;
        if (wwwDir == null && Files.isDirectory(Paths.get("stubs", "server", "www")))
            wwwDir = Paths.get("stubs", "server", "www");
        this.www = wwwDir == null ? null : wwwDir.toAbsolutePath().normalize();
        if (repliesFile != null)
            loadReplies(repliesFile);
    }

    /** Folder where put files and reports are written; call before start(). Default: a temp folder. */
    public void setStore(Path dir) {
        store = dir;
    }

    public synchronized void start() throws IOException {
        if (running)
            return;
        if (store == null)
            store = Files.createTempDirectory("dispatch-store");
        Files.createDirectories(store);
        InetAddress lo = InetAddress.getLoopbackAddress();

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(lo, tcpPortWanted));

        httpServer = HttpServer.create(new InetSocketAddress(lo, httpPortWanted), 0);
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-http");
            t.setDaemon(true);
            return t;
        });
        httpServer.setExecutor(httpExecutor);
        httpServer.createContext("/", this::handleHttp);
        httpServer.start();
        running = true;

        Thread acceptThread = new Thread(this::acceptLoop, "dispatch-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("[server] TCP " + host() + ":" + getTcpPort() + ", HTTP " + host() + ":" + getHttpPort()
                + ", login \"" + login + "\", store " + store);
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        if (httpServer != null)
            httpServer.stop(0);
        if (httpExecutor != null)
            httpExecutor.shutdownNow();
        synchronized (clients) {
            for (Client c : clients) {
                try {
                    c.socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
    }

    public int getTcpPort() {
        return serverSocket == null ? tcpPortWanted : serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer == null ? httpPortWanted : httpServer.getAddress().getPort();
    }

    /**
     * Sends a line at once to every connected client that has logged in (${HOST}, ${HTTP_PORT}...
     * are replaced); returns how many got it.
     */
    public int push(String line) {
        line = expand(stripEol(line), null);
        List<Client> to = new ArrayList<>();
        synchronized (clients) {
            for (Client c : clients)
                if (c.authorised)
                    to.add(c);
        }
        int n = 0;
        for (Client c : to)
            if (c.send(line))
                n++;
        return n;
    }

    /** Adds or replaces the answer to a command prefix; no lines means "answer nothing". */
    public void reply(String prefix, String... replyLines) {
        List<String> l = new ArrayList<>();
        for (String s : replyLines)
            if (s != null && !s.isEmpty())
                l.add(s);
        synchronized (replies) {
            replies.put(prefix.toUpperCase(Locale.ROOT), l);
        }
    }

    /** All lines clients sent so far, in arrival order. */
    public List<String> received() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * Waits for the first client line starting with prefix (case-insensitive) that no earlier call
     * returned. Returns it, or null after timeoutMs.
     */
    public String awaitLine(String prefix, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (int i = 0; i < lines.size(); i++) {
                    String l = lines.get(i);
                    if (!awaited.get(i) && l.regionMatches(true, 0, prefix, 0, prefix.length())) {
                        awaited.set(i);
                        return l;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** What was put under a key: "picture:<KEY>" (PutPicture) or "radio:<KEY>" (PUT_RADIO_AUDIO); null if none. */
    public byte[] stored(String key) {
        synchronized (stored) {
            Stored s = stored.get(key);
            return s == null ? null : s.data;
        }
    }

    /** Keys of everything put so far, in order. */
    public List<String> storedKeys() {
        synchronized (stored) {
            return new ArrayList<>(stored.keySet());
        }
    }

    /** Crash reports and logs posted to /error_report.php, one "field=value" text each. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    // ------------------------------------------------------------------------------------ TCP

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (running)
                    log("[server] accept failed: " + e.getMessage());
                return;
            }
            try {
                s.setTcpNoDelay(true);
                Client c;
                synchronized (clients) {
                    c = new Client(nextClientId++, s);
                    clients.add(c);
                }
                log("[c" + c.id + "] connected from " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> clientLoop(c), "dispatch-client-" + c.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                log("[server] client setup failed: " + e.getMessage());
            }
        }
    }

    private void clientLoop(Client c) {
        try (InputStream in = c.socket.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while (true) {
                b = in.read();
                if (b == -1 || b == '\n') {
                    if (buf.size() > 0 || b == '\n')
                        onLine(c, stripEol(new String(buf.toByteArray(), StandardCharsets.UTF_8)));
                    buf.reset();
                    if (b == -1)
                        break;
                } else
                    buf.write(b);
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            synchronized (clients) {
                clients.remove(c);
            }
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
            log("[c" + c.id + "] disconnected");
        }
    }

    private void onLine(Client c, String line) {
        if (line.isEmpty())
            return;
        log("[c" + c.id + " <] " + line);
        String prefix = line.length() >= 4 ? line.substring(0, 4).toUpperCase(Locale.ROOT) : line.toUpperCase(Locale.ROOT);

        // Answer first, then record, so a test that saw the line also sees its effect (e.g. login).
        if (prefix.equals("AUTH")) {
            if (login.equals(value(line, "JLogin")) && password.equals(value(line, "JPassword"))) {
                c.authorised = true;
                c.send("AUTH ret=\"OK\" SERVERVERSION=\"" + SERVER_VERSION + "\"");
                for (String r : repliesFor("AUTH"))
                    c.send(expand(r, line));
            } else {
                c.authorised = false;
                c.send("AUTH ret=\"" + AUTH_ERROR + "\"");
                // As a server does, end the connection after refusing a login; the client logs in
                // again on its reconnect, with the password it has then.
                try {
                    c.socket.shutdownOutput();
                    c.socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        } else if (c.authorised) {
            List<String> r;
            boolean configured;
            synchronized (replies) {
                configured = replies.containsKey(prefix);
                r = configured ? new ArrayList<>(replies.get(prefix)) : new ArrayList<>();
            }
            if (!configured && prefix.equals("NOOP"))
                c.send(line);
            for (String s : r)
                c.send(expand(s, line));
        }

        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    private List<String> repliesFor(String prefix) {
        synchronized (replies) {
            List<String> r = replies.get(prefix);
            return r == null ? new ArrayList<>() : new ArrayList<>(r);
        }
    }

    private void loadReplies(Path file) throws IOException {
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String l = raw.strip();
            if (l.isEmpty() || l.startsWith("#"))
                continue;
            int gt = l.indexOf('>');
            if (gt <= 0) {
                System.err.println(file + ":" + n + ": no \"PREFIX>\", line ignored");
                continue;
            }
            String prefix = l.substring(0, gt).strip().toUpperCase(Locale.ROOT);
            String text = l.substring(gt + 1).strip();
            synchronized (replies) {
                List<String> list = replies.computeIfAbsent(prefix, k -> new ArrayList<>());
                if (!text.isEmpty())
                    list.add(text);
            }
        }
    }

    /** Value of name="..." in a line, read the way the client reads it (first match, up to the next quote). */
    static String value(String line, String name) {
        int p = line.indexOf(name + "=\"");
        if (p == -1)
            return "";
        String rest = line.substring(p + name.length() + 2);
        int q = rest.indexOf('"');
        return q == -1 ? rest : rest.substring(0, q);
    }

    /** Replaces ${...} in a reply line: server values first, then fields of the client's line. */
    private String expand(String text, String clientLine) {
        Matcher m = VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = serverVar(m.group(1));
            if (v == null)
                v = clientLine == null ? "" : value(clientLine, m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String serverVar(String name) {
        switch (name) {
            case "HOST":
                return host();
            case "TCP_PORT":
                return Integer.toString(getTcpPort());
            case "HTTP_PORT":
                return Integer.toString(getHttpPort());
            case "LOGIN":
                return login;
            case "NOW":
                return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
            default:
                return null;
        }
    }

    private static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    // ----------------------------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();

            // The radio upload puts its parameters after "&" with no "?": /PUT_RADIO_AUDIO&DIRECTION=2&KEY=0...
            String path = rawPath;
            Map<String, String> params = new LinkedHashMap<>();
            int amp = rawPath.indexOf('&');
            if (amp >= 0) {
                path = rawPath.substring(0, amp);
                parseUrlEncoded(rawPath.substring(amp + 1), params);
            }
            if (ex.getRequestURI().getRawQuery() != null)
                parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
            Map<String, Part> parts = new LinkedHashMap<>();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/"))
                parts = parseMultipart(body, ct);
            else if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
                parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), params);
            for (Part p : parts.values())
                if (p.fileName == null)
                    params.put(p.name, p.text());

            String cmd = path.startsWith("/") ? path.substring(1) : path;
            switch (cmd.toUpperCase(Locale.ROOT)) {
                case "PUTPICTURE":
                case "GETPICTURE":
                case "GETAUDIO":
                case "GET_RADIO_AUDIO":
                case "PUT_RADIO_AUDIO":
                    if (!authorised(ex)) {
                        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dispatch\"");
                        respond(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8), method + " " + rawPath);
                        return;
                    }
                    fileEndpoint(ex, method, rawPath, cmd.toUpperCase(Locale.ROOT), params, parts);
                    return;
                case "ERROR_REPORT.PHP":
                    errorReport(ex, method, rawPath, params);
                    return;
                default:
                    staticFile(ex, method, rawPath, path);
            }
        } catch (RuntimeException e) {
            respond(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "error " + e);
        } finally {
            ex.close();
        }
    }

    private boolean authorised(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6))
            return false;
        try {
            String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            return up.equals(login + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void fileEndpoint(HttpExchange ex, String method, String rawPath, String cmd,
                              Map<String, String> params, Map<String, Part> parts) throws IOException {
        String what = method + " " + rawPath;
        String key = params.getOrDefault("KEY", "").trim();
        switch (cmd) {
            case "PUTPICTURE": {
                Part p = parts.get("IMAGE");
                if (p == null) {
                    respond(ex, 400, "text/plain", "no IMAGE part".getBytes(StandardCharsets.UTF_8), what);
                    return;
                }
                // The driver's photo: kept under the photo key INFO gives (PHK), so GetPicture KEY=PHK shows it.
                int k = photoKey();
                String type = p.contentType == null || p.contentType.startsWith("application/octet-stream")
                        ? mimeOf(p.fileName == null ? ".jpg" : p.fileName) : p.contentType;
                put("picture:" + k, new Stored(p.data, type), "picture-" + k + ext(type, ".jpg"));
                respond(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8),
                        what + " -> stored picture:" + k + " (" + p.data.length + " bytes)");
                return;
            }
            case "PUT_RADIO_AUDIO": {
                Part p = parts.get("FILEBODY");
                if (p == null) {
                    respond(ex, 400, "text/plain", "no FILEBODY part".getBytes(StandardCharsets.UTF_8), what);
                    return;
                }
                int k;
                synchronized (stored) {
                    k = nextRadioKey++;
                }
                String type = p.contentType == null ? "audio/mp4" : p.contentType;
                put("radio:" + k, new Stored(p.data, type), "radio-" + k + ext(type, ".mp4"));
                respond(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8),
                        what + " -> stored radio:" + k + " (" + p.data.length + " bytes, DIRECTION="
                                + params.getOrDefault("DIRECTION", "") + " DRIVER=" + params.getOrDefault("DRIVER", "")
                                + " GROUP=" + params.getOrDefault("GROUP", "") + "); to deliver it type: RADN KEY=\""
                                + k + "\" DRIVER=\"1\" CALLSIGN=\"1\"");
                return;
            }
            case "GETPICTURE":
                serveStoredOrFile(ex, what, "picture:" + key, "picture", key);
                return;
            case "GET_RADIO_AUDIO":
                serveStoredOrFile(ex, what, "radio:" + key, "radio", key);
                return;
            case "GETAUDIO":
                serveStoredOrFile(ex, what, null, "audio", key);
                return;
            default:
                respond(ex, 404, "text/plain", new byte[0], what);
        }
    }

    /** The PHK of the INFO reply, or the next free picture key. */
    private int photoKey() {
        for (String l : repliesFor("INFO")) {
            try {
                int k = Integer.parseInt(value(l, "PHK").trim());
                if (k > 0)
                    return k;
            } catch (NumberFormatException e) {
                // no usable PHK in this line
            }
        }
        synchronized (stored) {
            return nextPictureKey++;
        }
    }

    private void put(String key, Stored s, String fileName) throws IOException {
        synchronized (stored) {
            stored.remove(key);
            stored.put(key, s);
        }
        Files.write(store.resolve(fileName), s.data);
    }

    private void serveStoredOrFile(HttpExchange ex, String what, String storedKey, String folder, String key)
            throws IOException {
        if (storedKey != null) {
            Stored s;
            synchronized (stored) {
                s = stored.get(storedKey);
            }
            if (s != null) {
                respond(ex, 200, s.contentType, s.data, what + " KEY=" + key + " -> " + storedKey);
                return;
            }
        }
        if (www != null && key.matches("[0-9A-Za-z_-]+")) {
            Path dir = www.resolve(folder);
            for (String e : new String[]{".wav", ".jpg", ".png", ".mp4", ".mp3", ".3gp"}) {
                Path f = dir.resolve(key + e);
                if (Files.isRegularFile(f)) {
                    respond(ex, 200, mimeOf(f.toString()), Files.readAllBytes(f), what + " KEY=" + key + " -> " + www.relativize(f));
                    return;
                }
            }
        }
        respond(ex, 404, "text/plain", "no such key".getBytes(StandardCharsets.UTF_8), what + " KEY=" + key + " -> not found");
    }

    private void errorReport(HttpExchange ex, String method, String rawPath, Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        String text = sb.toString();
        int n;
        synchronized (reports) {
            reports.add(text);
            n = reports.size();
        }
        Files.write(store.resolve("report-" + n + ".txt"), text.getBytes(StandardCharsets.UTF_8));
        respond(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8),
                method + " " + rawPath + " -> report-" + n + ".txt\n" + text.strip());
    }

    private void staticFile(HttpExchange ex, String method, String rawPath, String path) throws IOException {
        String what = method + " " + rawPath;
        String rel = URLDecoder.decode(path, StandardCharsets.UTF_8);
        while (rel.startsWith("/"))
            rel = rel.substring(1);
        Path f = www == null || rel.isEmpty() ? null : www.resolve(rel).normalize();
        if (f == null || !f.startsWith(www) || !Files.isRegularFile(f)) {
            respond(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), what);
            return;
        }
        byte[] data = Files.readAllBytes(f);
        if (f.toString().endsWith(".json"))
            data = expand(new String(data, StandardCharsets.UTF_8), null).getBytes(StandardCharsets.UTF_8);
        // ApkUpdater sets doOutput on its GET, which some URL stacks turn into a POST: serve files for any method.
        respond(ex, 200, mimeOf(f.toString()), data, what);
    }

    private void respond(HttpExchange ex, int code, String type, byte[] data, String logText) throws IOException {
        log("[http] " + logText + " (" + code + ")");
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/x-wav";
        if (n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static String ext(String type, String dflt) {
        switch (type.split(";")[0].trim().toLowerCase(Locale.ROOT)) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "audio/mp4": return ".mp4";
            case "audio/mpeg": return ".mp3";
            case "audio/3gpp": return ".3gp";
            case "audio/x-wav": return ".wav";
            default: return dflt;
        }
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty())
                continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /** Minimal multipart/form-data reader: split on the boundary, read each part's headers. */
    static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!bm.find())
            return parts;
        String delim = "--" + bm.group(2);
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int i = s.indexOf(delim);
        while (i >= 0) {
            int start = i + delim.length();
            if (s.startsWith("--", start))
                break;
            if (s.startsWith("\r\n", start))
                start += 2;
            int end = s.indexOf("\r\n" + delim, start);
            if (end < 0)
                break;
            String raw = s.substring(start, end);
            int hEnd = raw.indexOf("\r\n\r\n");
            if (hEnd >= 0) {
                Part p = new Part();
                for (String h : raw.substring(0, hEnd).split("\r\n")) {
                    String hl = h.toLowerCase(Locale.ROOT);
                    if (hl.startsWith("content-disposition:")) {
                        Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
                        if (nm.find())
                            p.name = nm.group(1);
                        Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
                        if (fm.find())
                            p.fileName = fm.group(1);
                    } else if (hl.startsWith("content-type:"))
                        p.contentType = h.substring(13).trim();
                }
                p.data = raw.substring(hEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(p.name, p);
            }
            i = end + 2;
        }
        return parts;
    }

    // ----------------------------------------------------------------------------------- misc

    private static String stripEol(String s) {
        int e = s.length();
        while (e > 0 && (s.charAt(e - 1) == '\r' || s.charAt(e - 1) == '\n'))
            e--;
        return s.substring(0, e);
    }

    private static synchronized void log(String s) {
        System.out.println(s);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_TCP_PORT;
        int httpPort = DEFAULT_HTTP_PORT;
        String login = "demo";
        String password = "demo";
        Path repliesFile = Paths.get("stubs", "server", "replies.txt");
        Path www = null;
        Path store = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (a.equals("-h") || a.equals("--help") || v == null) {
                System.out.println("usage: java stubs/server/dispatch/DispatchServer.java [--port 4990] [--http-port 4991]"
                        + " [--login demo] [--password demo] [--replies stubs/server/replies.txt]"
                        + " [--www stubs/server/www] [--store DIR]");
                System.exit(a.equals("-h") || a.equals("--help") ? 0 : 2);
            }
            i++;
            switch (a) {
                case "--port": port = Integer.parseInt(v); break;
                case "--http-port": httpPort = Integer.parseInt(v); break;
                case "--login": login = v; break;
                case "--password": password = v; break;
                case "--replies": repliesFile = Paths.get(v); break;
                case "--www": www = Paths.get(v); break;
                case "--store": store = Paths.get(v); break;
                default:
                    System.err.println("unknown option " + a);
                    System.exit(2);
            }
        }
        if (!Files.isRegularFile(repliesFile)) {
            System.err.println("no reply file " + repliesFile + ": only AUTH and NOOP are answered");
            repliesFile = null;
        }
        DispatchServer server = new DispatchServer(port, httpPort, login, password, repliesFile, www);
        if (store != null)
            server.setStore(store);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("[server] type a line to push it to every logged-in client; Ctrl-C stops");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank())
                continue;
            int n = server.push(line.strip());
            if (n == 0)
                log("[server] no logged-in client: line not sent");
        }
        // Standard input closed (e.g. started in the background): keep serving until killed.
        Thread.currentThread().join();
    }
}
