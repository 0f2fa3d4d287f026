/*
 * Stand-in for the remoting web server (the public server that hands the app its OpenVPN profile
 * and tells a remote client where its VDS server is; the real one cannot be had). It knows one
 * local server: the VDS stand-in (vdsstub.VdsServer), by its MAC-like name (with or without ':', any
 * case). Served, as the app asks for them:
 *   https://<address>[:<port>]/remoting.py?uid=<id>&srv=false
 *       <id> is the local server's name (a new client) or a client id it issued (the same client):
 *       the profile, with its "#clientID=<id>#" line; "remote" is this server's own address,
 *       "ifconfig" the client's tunnel address from its own pool 10.8.0.0/24 (as an OpenVPN server's
 *       "server" directive), "route-gateway" the VDS stand-in's address (its network is routed into
 *       the tunnel). Unknown <id>: JSON {"err":true,"message":...}.
 *   https://<address>[:<port>]/getmyserver.py?cn=<client id>
 *       {"err":false,"active":true,"ipaddr":<VDS stand-in address>,"port":<its port>};
 *       "active":false while the VDS stand-in is not running; unknown client: {"err":true,...}.
 *   http://<address>/security/lighttpd.crt
 *       the HTTPS certificate (DER), self-signed, made at start with the JDK's keytool.
 * The VDS stand-in holds port 80 of the LAN address, so this server takes the loopback address
 * (port 80 for the certificate, 443 for HTTPS when it can be had, else an ephemeral one).
 * Tests give the app url() as its pref_remoting_server.
 */
package remotingstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import vdsstub.VdsServer;

public final class RemotingServer {
    private static final char[] PASS = "remoting".toCharArray();
    private static HttpServer http;
    private static HttpsServer https;
    private static byte[] certificate;
    private static final Map<String, String> clients = new HashMap<>(); // client id -> tunnel address

    private RemotingServer() {
    }

    /** Makes the certificate and starts HTTP and HTTPS. Does nothing when running. */
    public static synchronized void start() {
        if (https != null) return;
        try {
            InetAddress address = InetAddress.getLoopbackAddress();
            KeyStore keys = makeKeys(address);
            certificate = keys.getCertificate("remoting").getEncoded();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            http.createContext("/security/lighttpd.crt", ex -> reply(ex, certificate));
            try {
                https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            } catch (IOException e) {
                https = HttpsServer.create(new InetSocketAddress(address, 0), 0);
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/remoting.py", ex -> reply(ex, remoting(query(ex, "uid")).getBytes(StandardCharsets.UTF_8)));
            https.createContext("/getmyserver.py", ex -> reply(ex, getMyServer(query(ex, "cn")).getBytes(StandardCharsets.UTF_8)));
            http.start();
            https.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
        clients.clear();
    }

    /** The server's address as the app's pref_remoting_server takes it: https://<address>[:<port>]. */
    public static synchronized String url() {
        int port = https.getAddress().getPort();
        return "https://" + https.getAddress().getAddress().getHostAddress() + (port == 443 ? "" : ":" + port);
    }

    private static synchronized String remoting(String uid) {
        String local = VdsServer.name() == null ? null : VdsServer.name().replace(":", "").toUpperCase();
        String id = uid;
        if (uid == null || (!clients.containsKey(uid) && !uid.replace(":", "").equalsIgnoreCase(local)))
            return "{\"err\": true, \"message\": \"Unknown id " + uid + "\"}";
        if (!clients.containsKey(uid)) {
            id = local + "-" + (clients.size() + 1);
            clients.put(id, "10.8.0." + (clients.size() + 2));
        }
        return "#clientID=" + id + "#\n"
                + "client\n"
                + "dev tun\n"
                + "remote " + https.getAddress().getAddress().getHostAddress() + " 1194\n"
                + "ifconfig " + clients.get(id) + " 255.255.255.0\n"
                + "route-gateway " + VdsServer.address() + "\n";
    }

    private static synchronized String getMyServer(String cn) {
        if (cn == null || !clients.containsKey(cn))
            return "{\"err\": true, \"message\": \"Unknown client " + cn + "\"}";
        if (!VdsServer.isRunning())
            return "{\"err\": false, \"active\": false}";
        return "{\"err\": false, \"active\": true, \"ipaddr\": \"" + VdsServer.address() + "\", \"port\": " + VdsServer.port() + "}";
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    // A self-signed key pair for the address, by the JDK's keytool.
    private static KeyStore makeKeys(InetAddress address) throws Exception {
        File dir = Files.createTempDirectory("remoting").toFile();
        File store = new File(dir, "keys.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "remoting", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=" + address.getHostAddress(), "-ext", "san=ip:" + address.getHostAddress(),
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASS))
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS);
        }
        store.delete();
        dir.delete();
        return keys;
    }
}
