package allowlist;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the allow-list server that LinkManager.initWiteList asks, which can't be reached
 * here. It answers POST /equipment/getAllowList on a free loopback port: it reads appSoleCode
 * from the JSON body and looks it up in stubs/allow-list.properties (app code = device names).
 * A known code answers {"code":"0","msg":…,"list":[names]}, an unknown one code "1" and a msg.
 * Not packaged.
 */
public class AllowListServer {

    private final HttpServer server;

    private AllowListServer(HttpServer server) {
        this.server = server;
    }

    public static AllowListServer start(String dataFile) throws IOException {
        Properties appCodes = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            appCodes.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/equipment/getAllowList", exchange -> {
            String answer;
            try (InputStream body = exchange.getRequestBody()) {
                String appSoleCode = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8))
                        .optString("appSoleCode");
                String names = appCodes.getProperty(appSoleCode);
                answer = names == null
                        ? new JSONObject().put("code", "1").put("msg", "unknown appSoleCode").toString()
                        : new JSONObject().put("code", "0").put("msg", "success")
                                .put("list", new JSONArray(Arrays.asList(names.split(",")))).toString();
            } catch (JSONException e) {
                answer = "{\"code\":\"2\",\"msg\":\"bad request\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return new AllowListServer(server);
    }

    /** The address to give LinkManager.allowListUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/equipment/getAllowList";
    }

    public void stop() {
        server.stop(0);
    }
}
