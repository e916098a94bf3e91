// Stand-in for the ad server that the SDK talks to, which can't be had here. It serves, on 127.0.0.1:443
// (https only, stubs/adserver.p12), the config (/q) for the zones in stubs/zones.txt, the
// player page (stubs/android.html), the media files (stubs/media/), and answers /notify and /log. It
// keeps every request it gets, for the tests and the example to read; while not answering, it closes
// each request unanswered. Started in-process, once.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    static final File DIR = new File("stubs");
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static HttpsServer server = null;
    static int configs = 0;
    public static boolean answering = true;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = "adserver".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "adserver.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // androidasync 1.2.4 stalls on a resumed TLS 1.2 session: no tickets, and handle() drops
        // each session after its request, so that every handshake is a full one
        System.setProperty("jdk.tls.server.enableSessionTicketExtension", "false");
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters p) { p.setProtocols(new String[] { "TLSv1.2" }); }
        });
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        ((HttpsExchange) ex).getSSLSession().invalidate();
        if (!answering) {
            ex.close();
            return;
        }
        File file = new File(DIR, path);
        byte[] body;
        if (path.equals("/q")) body = config(query).getBytes("UTF-8");
        else if (path.equals("/static/android.html")) body = Files.readAllBytes(new File(DIR, "android.html").toPath());
        else if (path.startsWith("/media/") && file.isFile()) body = Files.readAllBytes(file.toPath());
        else if (path.equals("/notify") || path.equals("/log")) body = "ok".getBytes("UTF-8");
        else body = null;
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { if (body != null) out.write(body); }
    }

    static synchronized String config(String query) throws IOException {
        Map<String,String[]> served = new HashMap<>();
        for (String line : Files.readAllLines(new File(DIR, "zones.txt").toPath())) {
            if (!line.startsWith("#")) served.put(line.split(" ")[0], line.split(" "));
        }
        List<Map<String,Object>> zones = new ArrayList<>();
        Map<String,Map<String,Object>> medias = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].equals("zone")) continue;
            Map<String,Object> zone = new LinkedHashMap<>();
            zone.put("id", URLDecoder.decode(kv[1], "UTF-8"));
            zones.add(zone);
            String[] z = served.get(zone.get("id"));
            if (z == null) continue;
            zone.put("media", z[1]);
            zone.put("v4vcCost", Integer.valueOf(z[2]));
            Map<String,Object> assets = new TreeMap<>();
            for (File f : new File(DIR, "media/" + z[1]).listFiles()) {
                Map<String,Object> asset = new LinkedHashMap<>();
                asset.put("uri", "/media/" + z[1] + "/" + f.getName());
                asset.put("size", f.length());
                assets.put(f.getName(), asset);
            }
            Map<String,Object> media = new LinkedHashMap<>();
            media.put("id", z[1]);
            media.put("uri", z[3]);
            media.put("assets", assets);
            medias.put(z[1], media);
        }
        Map<String,Object> config = new LinkedHashMap<>();
        config.put("data", Collections.singletonMap("request", String.valueOf(++configs)));
        config.put("medias", medias.values());
        config.put("zones", zones);
        return new Gson().toJson(Collections.singletonMap("data", config));
    }
}
