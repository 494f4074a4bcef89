// Stand-in for the web services the client calls (version check and download, ISP location, location
// white list, excluded routes, server options, ping monitor, ip-api.com, ip138, baidu): one JDK-only
// server on 127.0.0.1, HTTPS on 443 and HTTP on 80, routing on the Host header and the path and
// answering from the request and the data files in stubs/. Run from the repository root:
//   java stubs/ApiStub.java        (stubs/start.sh does this)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStub {
    static final Path STUBS = Paths.get("stubs");
    static final Path WORK = STUBS.resolve("work");
    static final String DOWNLOAD_PATH = "/download/upgrade.zip";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(WORK.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", ApiStub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("ApiStub listening on 127.0.0.1:443 (https) and :80 (http)");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String caller = ex.getRemoteAddress().getAddress().getHostAddress();
            System.out.println(ex.getRequestMethod() + " " + host + path);

            if (host.matches("ovpn(-test)?\\.corp\\.example") && path.matches("/api_ext/ovpn/checkversion(_test)?")) {
                checkVersion(ex, host);
            } else if (host.matches("ovpn(-test)?\\.corp\\.example") && path.equals(DOWNLOAD_PATH)) {
                send(ex, 200, "application/zip", Files.readAllBytes(WORK.resolve("upgrade.zip")));
            } else if (host.matches("vpn-api(-test)?\\.example") && path.equals("/api_ext/ovpn/ip_api")) {
                String country = country(caller);
                json(ex, country == null ? "{\"code\":1,\"message\":\"unknown address " + caller + "\"}"
                        : "{\"code\":0,\"data\":{\"country_code\":\"" + country + "\"}}");
            } else if (host.matches("vpn-api(-test)?\\.example") && path.equals("/api_ext/ovpn/location_white_list")) {
                String user = query.get("username");
                json(ex, isEmpty(user) ? "{\"code\":1,\"message\":\"username is required\"}"
                        : "{\"code\":0,\"is_in_white_list\":" + (Files.readAllLines(STUBS.resolve("white_list.txt")).contains(user) ? 1 : 0) + "}");
            } else if (host.matches("vpn-api(-test)?\\.example") && path.equals("/api_ext/ovpn/exclude_route_ip")) {
                json(ex, "{\"code\":0,\"data\":" + new String(Files.readAllBytes(STUBS.resolve("exclude_route.json")), StandardCharsets.UTF_8) + "}");
            } else if (host.matches("ovpn(-test)?\\.vendor\\.example") && path.equals("/api_ext/ovpn/oversea/v2/server")) {
                String user = query.get("username");
                json(ex, isEmpty(user) ? "{\"code\":1,\"message\":\"username is required\"}"
                        : "{\"code\":0,\"data\":" + load("server_options.properties").getProperty(user, "[]") + "}");
            } else if (host.matches("ovpn(-test)?\\.vendor\\.example") && path.equals("/api_ext/monitor/ping_data")
                    && ex.getRequestMethod().equals("POST")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                Files.write(WORK.resolve("ping_data.log"), (new String(body, StandardCharsets.UTF_8).replace("\n", " ") + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                json(ex, "{\"code\":0}");
            } else if (host.equals("ip-api.com") && path.startsWith("/json")) {
                // Unlike ip-api.com, which looks up any public address and also the one named
                // after /json/, this always reports on the caller. It knows only the addresses
                // listed in ip_country.properties and answers every other one as a failed reserved
                // range.
                String country = country(caller);
                json(ex, country == null ? "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + caller + "\"}"
                        : "{\"status\":\"success\",\"countryCode\":\"" + country + "\",\"query\":\"" + caller + "\"}");
            } else if (host.equals("www.ip138.com") && path.equals("/")) {
                html(ex, "<html><head><title>www.ip138.com iP查询(搜索iP地址的地理位置)</title></head><body>\n"
                        + "<iframe src=\"http://www.ip138.com/ic.asp\" frameborder=\"0\"></iframe>\n</body></html>\n");
            } else if (host.equals("www.ip138.com") && path.equals("/ic.asp")) {
                String country = country(caller);
                html(ex, "<html><body><p align=\"center\">\n您的IP地址是：[" + caller + "] 来自："
                        + (country == null ? "未知" : country) + "\n</p></body></html>\n");
            } else if (host.equals("www.baidu.com") && path.equals("/")) {
                // Every request for the root path gets a fixed page with status 200, unlike the
                // real site's home page.
                send(ex, 200, "text/html; charset=utf-8", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void checkVersion(HttpExchange ex, String host) throws Exception {
        String local = ex.getRequestHeaders().getFirst("local-version");
        if (isEmpty(local)) {
            json(ex, "{\"code\":-1,\"message\":\"local-version header is required\"}");
            return;
        }
        Properties release = load("release.properties");
        byte[] zip = Files.readAllBytes(WORK.resolve("upgrade.zip"));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            md5.append(String.format("%02x", b));
        }
        boolean force = compare(local, release.getProperty("min_version")) < 0;
        json(ex, "{\"code\":0,\"message\":\"ok\",\"data\":{"
                + "\"new_version\":\"" + release.getProperty("new_version") + "\","
                + "\"change_log\":\"" + escape(release.getProperty("change_log")) + "\","
                + "\"force_update\":" + force + ","
                + "\"file_md5\":\"" + md5 + "\","
                + "\"download_url\":\"https://" + host + DOWNLOAD_PATH + "\"}}");
    }

    /** Compares dotted version numbers, e.g. 1.0.10 is newer than 1.0.9. */
    static int compare(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static String country(String address) throws IOException {
        return load("ip_country.properties").getProperty(address);
    }

    static Properties load(String name) throws IOException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(STUBS.resolve(name), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, String body) throws IOException {
        Charset gb2312 = Charset.forName("GB2312");
        send(ex, 200, "text/html; charset=gb2312", body.getBytes(gb2312));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
