/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the workout site
 * (www.workoutsite.example), the short-link service (api.bit.ly) and the status service
 * (twitter.com). One HTTP server and one HTTPS server, memory only, routed on the Host header;
 * the app reaches them through the proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT;
 * https.proxyHost=127.0.0.1, https.proxyPort=TLS_PORT, a CONNECT tunnel to the HTTPS server).
 * The HTTPS server's certificate, for www.workoutsite.example and twitter.com, is made with the
 * JDK's keytool into KEYSTORE (PKCS12, password "standin") when that file does not exist; the
 * client trusts that file.
 *
 * Run: java stubs/web/StandInServer.java PORT TLS_PORT KEYSTORE
 * Each thing it stores is also printed as one line on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    static final String SITE = "www.workoutsite.example";

    static class Upload {
        int id;
        String email, type, distance, time;
        long date;
        int coords;
        boolean facebookShared;
    }

    static final Map<String, String> users = new HashMap<>();
    static final List<Upload> uploads = new ArrayList<>();
    static final Map<String, String> shortLinks = new HashMap<>();
    static final List<String> statuses = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(args[2]))));
        for (HttpServer s : new HttpServer[] { server, tls }) {
            s.createContext("/", exchange -> {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", "Stand-in error: " + e);
                } finally {
                    exchange.close();
                }
            });
            s.start();
        }
        ServerSocket tunnel = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName("127.0.0.1"));
        Thread connect = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> tunnel(client, tls.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        connect.start();
        System.out.println("StandInServer listening on 127.0.0.1:" + port + ", tunnel on 127.0.0.1:" + args[1]);
    }

    /** The server's key and certificate, made by keytool on first use. */
    static SSLContext sslContext(File keystore) throws Exception {
        char[] password = "standin".toCharArray();
        if (!keystore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            // The certificate is self-signed, so only a client that trusts KEYSTORE accepts it,
            // whereas twitter.com's real certificate chains to a public authority.
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=StandInServer",
                    "-ext", "SAN=dns:" + SITE + ",dns:twitter.com", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
            String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0)
                throw new IOException("keytool failed: " + said);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Answers one CONNECT and then passes the bytes both ways between the client and the HTTPS server. */
    static void tunnel(Socket client, int tlsPort) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", tlsPort)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1;)
                head.append((char) b);
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            up.start();
            server.getInputStream().transferTo(out);
            up.join();
        } catch (Exception e) {
            // either side closed
        }
    }

    static synchronized void route(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();

        // Account data goes over HTTPS only; the public workout pages and short links are plain HTTP too.
        if (!(ex instanceof HttpsExchange) && !path.startsWith("/Workouts/") && !host.equals("api.bit.ly")) {
            send(ex, 403, "text/plain", "HTTPS required");
            return;
        }

        if (host.equals(SITE) && method.equals("POST") && path.equals("/Api/Register")) {
            register(ex);
        } else if (host.equals(SITE) && method.equals("POST") && path.equals("/API/Upload")) {
            upload(ex);
        } else if (host.equals(SITE) && path.equals("/API/Share")) {
            Upload u = find(query.get("user"), query.get("date"));
            if (u == null)
                json(ex, error(4, "Workout not uploaded"));
            else
                json(ex, "{\"errorCode\":0,\"workoutId\":" + u.id + ",\"workoutURL\":\"" + url(u) + "\"}");
        } else if (host.equals(SITE) && path.equals("/API/FacebookShare")) {
            Upload u = byId(query.get("workoutId"));
            if (u == null) {
                json(ex, error(5, "Unknown workout"));
            } else {
                u.facebookShared = true;
                System.out.println("facebook shared: " + u.id);
                json(ex, "{\"errorCode\":0}");
            }
        } else if (host.equals(SITE) && path.startsWith("/Workouts/")) {
            Upload u = byId(path.substring("/Workouts/".length()));
            if (u == null)
                send(ex, 404, "text/plain", "No such workout");
            else
                send(ex, 200, "text/plain", "Workout " + u.id + " by " + u.email + " on " + u.date + ": type " + u.type
                        + ", " + u.distance + " m in " + u.time + " s, " + u.coords + " points");
        } else if (host.equals("api.bit.ly") && path.equals("/shorten")) {
            String longUrl = query.get("longUrl");
            if (longUrl == null || longUrl.isEmpty()) {
                send(ex, 400, "text/plain", "longUrl is required");
            } else {
                // Only longUrl is read and any credentials are ignored, unlike bit.ly, which
                // refuses a shorten request without valid credentials.
                String code = shortLinks.computeIfAbsent(longUrl, k -> Integer.toString(shortLinks.size() + 1000, 36));
                send(ex, 200, "text/plain", "http://bit.ly/" + code);
            }
        } else if (host.equals("twitter.com") && method.equals("POST") && path.equals("/statuses/update.xml")) {
            tweet(ex);
        } else {
            send(ex, 404, "text/plain", "Not found: " + host + path);
        }
    }

    static void register(HttpExchange ex) throws Exception {
        Element info;
        try {
            info = xml(ex.getRequestBody().readAllBytes()).getDocumentElement();
        } catch (Exception e) {
            json(ex, error(3, "Unreadable XML"));
            return;
        }
        String email = text(info, "Email"), password = text(info, "Password");
        if (email.isBlank() || password.isBlank()) {
            json(ex, error(1, "Email and password are required"));
            return;
        }
        users.put(email, password);
        System.out.println("registered: " + email);
        byte[] token = new byte[12];
        random.nextBytes(token);
        ex.getResponseHeaders().add("Set-Cookie",
                "session=" + Base64.getUrlEncoder().withoutPadding().encodeToString(token) + "; Path=/");
        json(ex, "{\"errorCode\":0}");
    }

    static void upload(HttpExchange ex) throws Exception {
        Element workout;
        NodeList coords;
        long date;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Document doc = xml(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());
            workout = (Element) doc.getElementsByTagName("Workout").item(0);
            coords = doc.getElementsByTagName("Coord");
            date = Long.parseLong(workout.getAttribute("date"));
        } catch (Exception e) {
            json(ex, error(3, "Unreadable workout XML"));
            return;
        }
        String email = workout.getAttribute("userId");
        if (!users.containsKey(email)) {
            json(ex, error(2, "Unknown user " + email));
            return;
        }
        Upload u = find(email, String.valueOf(date));
        if (u == null) {
            u = new Upload();
            u.id = uploads.size() + 1;
            uploads.add(u);
        }
        u.email = email;
        u.date = date;
        u.type = workout.getAttribute("workType");
        u.distance = workout.getAttribute("distance");
        u.time = workout.getAttribute("time");
        u.coords = coords.getLength();
        System.out.println("uploaded: " + u.id + " " + email + " " + u.date + " type " + u.type + " " + u.coords + " points");
        json(ex, "{\"errorCode\":0,\"workoutId\":" + u.id + ",\"workoutURL\":\"" + url(u) + "\"}");
    }

    static void tweet(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String credentials = "";
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
        }
        int colon = credentials.indexOf(':');
        if (colon <= 0 || colon == credentials.length() - 1) {
            send(ex, 401, "text/plain", "Could not authenticate you.");
            return;
        }
        String status = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("status");
        if (status == null || status.length() > 140) {
            send(ex, 403, "text/plain", "Status is missing or over 140 characters.");
            return;
        }
        statuses.add(status);
        System.out.println("status: " + status);
        send(ex, 200, "application/xml", "<status><id>" + statuses.size() + "</id><text>"
                + status.replace("&", "&amp;").replace("<", "&lt;") + "</text></status>");
    }

    static Upload find(String email, String date) {
        for (Upload u : uploads)
            if (u.email.equals(email) && String.valueOf(u.date).equals(date))
                return u;
        return null;
    }

    static Upload byId(String id) {
        for (Upload u : uploads)
            if (String.valueOf(u.id).equals(id))
                return u;
        return null;
    }

    static String url(Upload u) {
        return "http://" + SITE + "/Workouts/" + u.id;
    }

    static Document xml(byte[] data) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    static String error(int code, String message) {
        return "{\"errorCode\":" + code + ",\"errorMessage\":\"" + message.replace("\"", "'") + "\"}";
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // JSON answers are sent chunked, with no Content-Length, as a generated page may be.
        ex.sendResponseHeaders(code, type.equals("application/json") ? 0 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
