/*
 * Stand-in for the app's backend server (Config.getBackendBaseUrl(), used by utility.ServerManager):
 * a JDK-only HTTP server on 127.0.0.1 that keeps accounts, their trackers and the trackers'
 * positions in memory and answers the app's requests from that state.
 *
 * Requests: POST /<path>, a form-encoded body. Requests of a logged-in account carry account_id
 * and the header X-Signature = hex HmacSHA256(body, account key). Answers: JSON, status 200, or a
 * 4xx status with {"error": code}.
 * Positions come from a CSV file given at start, one a line: address,timestamp,lat,long,velocity,hdop,fix3d
 * (timestamp in UTC seconds, fix3d 1 or 0, a header line starting with "address" is skipped).
 *
 * Run: java -cp <classes> stubs.backend.BackendServer PORT [POSITIONS_CSV]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    public static class AccountRecord {
        public int id;
        public String email, password, key, language;
        public int pushSound;
        public final Set<String> pushTokens = new HashSet<>();
    }

    public static class DeviceRecord {
        public String address, name, pin, imei, firmware;
        public int owner, type, batteryLevel, motionSensitivity = 100;
        public boolean alarmOn, findOn, lightOn, alarmTriggered, simActivated;
        /** UTC seconds of the last change of alarmTriggered to true. */
        public long alarmTimestamp;
        public int diagnoses, smsRequests;
        /** The last configuration the app sent (device/configuration). */
        public Map<String, String> configuration;
    }

    private static class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<Integer, AccountRecord> accounts = new LinkedHashMap<>();
    private final Map<String, DeviceRecord> devices = new LinkedHashMap<>();
    /** address, id, JSON object of each position, in file order; ids count up from 1. */
    private final List<Object[]> positions = new ArrayList<>();
    private int nextAccountId = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** port 0 takes a free port; positionsFile may be null. */
    public static BackendServer start(int port, File positionsFile) throws IOException {
        BackendServer backend = new BackendServer(port);
        if (positionsFile != null) {
            for (String line : Files.readAllLines(positionsFile.toPath())) {
                String[] f = line.trim().split("\\s*,\\s*");
                if (line.trim().isEmpty() || f[0].equalsIgnoreCase("address")) continue;
                long id = backend.positions.size() + 1;
                backend.positions.add(new Object[] {f[0].toUpperCase(), id, "{\"id\":" + id
                        + ",\"timestamp\":" + Long.parseLong(f[1]) + ",\"lat\":" + Double.parseDouble(f[2])
                        + ",\"long\":" + Double.parseDouble(f[3]) + ",\"velocity\":" + Double.parseDouble(f[4])
                        + ",\"avgVelocity\":0,\"hdop\":" + Double.parseDouble(f[5])
                        + ",\"is3DFix\":\"" + ("1".equals(f[6]) ? 1 : 0) + "\"}"});
            }
        }
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is pointed at (system property pitrack.backend.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized AccountRecord getAccount(String email) {
        for (AccountRecord a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    public synchronized DeviceRecord getDevice(String address) {
        return devices.get(address.toUpperCase());
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("Backend stand-in serving " + backend.getUrl() + " (" + backend.positions.size() + " positions)");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int status = 200;
        String answer;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("profile/")) {
                AccountRecord a = accounts.get(Integer.valueOf(path.substring(8)));
                if (a == null) throw new Refusal(404, "unknown_account");
                answer = "<html><body><h1>Profile</h1><p>" + a.email + "</p></body></html>";
                type = "text/html; charset=utf-8";
            } else {
                answer = answer(path, p, body, exchange.getRequestHeaders().getFirst("X-Signature"));
            }
        } catch (Refusal r) {
            status = r.status;
            answer = "{\"error\":\"" + r.code + "\"}";
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"error\":\"bad_request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p, String body, String signature) {
        AccountRecord a = getAccount(p.get("email"));
        switch (path) {
            case "account/register":
                if (a != null) throw new Refusal(409, "email_taken");
                a = new AccountRecord();
                a.id = nextAccountId++;
                a.email = p.get("email");
                a.password = p.get("password");
                a.language = p.get("language");
                a.key = UUID.randomUUID().toString().replace("-", "");
                accounts.put(a.id, a);
                return "{}";
            case "account/login":
                if (a == null || !a.password.equals(p.get("password"))) throw new Refusal(401, "login");
                if (p.get("registration_id") != null) a.pushTokens.add(p.get("registration_id"));
                return "{\"id\":" + a.id + ",\"key\":" + q(a.key) + ",\"profile_url\":" + q(getUrl() + "profile/" + a.id) + "}";
        }

        a = accounts.get(Integer.valueOf(p.get("account_id")));
        if (a == null || !hmac(body, a.key).equals(signature)) throw new Refusal(401, "signature");
        DeviceRecord d = devices.get(String.valueOf(p.get("address")).toUpperCase());
        switch (path) {
            case "account/update":
                AccountRecord other = getAccount(p.get("email"));
                if (other != null && other != a) throw new Refusal(409, "email_taken");
                a.email = p.get("email");
                a.password = p.get("password");
                return "{}";
            case "account/delete":
                accounts.remove(a.id);
                final int id = a.id;
                devices.values().removeIf(device -> device.owner == id);
                return "{}";
            case "account/sign_out":
                a.pushTokens.remove(p.get("push_token"));
                return "{}";
            case "account/language":
                a.language = p.get("language");
                return "{}";
            case "account/push_sound/set":
                a.pushSound = Integer.parseInt(p.get("push_sound"));
                // fall through: answers the stored value
            case "account/push_sound/get":
                return "{\"push_sound\":" + a.pushSound + "}";
            case "device/add":
                if (d != null && d.owner != a.id) throw new Refusal(409, "device_taken");
                if (d == null) {
                    d = new DeviceRecord();
                    d.address = p.get("address").toUpperCase();
                    d.owner = a.id;
                    String name = p.get("name");
                    d.name = name == null || name.isEmpty() ? "Tracker " + d.address.substring(12) : name;
                    devices.put(d.address, d);
                }
                d.type = Integer.parseInt(p.get("type"));
                d.pin = p.get("pin");
                d.imei = p.get("imei");
                return "{\"name\":" + q(d.name) + "}";
        }

        // a lock is kept on the phone only, so removing one finds nothing to remove
        if (d == null && path.equals("device/remove")) return "{}";
        if (d == null || d.owner != a.id) throw new Refusal(404, "unknown_device");
        switch (path) {
            case "device/remove":
                devices.remove(d.address);
                return "{}";
            case "device/update":
                d.name = p.get("name");
                return "{}";
            case "device/bt_pin":
                d.pin = p.get("pin");
                return "{}";
            case "device/activate_sim":
                d.simActivated = true;
                return "{}";
            case "device/diagnose":
                d.diagnoses++;
                return "{}";
            case "device/sms":
                d.smsRequests++;
                return "{}";
            case "device/configuration":
                p.remove("account_id");
                d.configuration = p;
                if (p.get("firmware") != null) d.firmware = p.get("firmware");
                if (p.get("imei") != null) d.imei = p.get("imei");
                d.batteryLevel = Integer.parseInt(p.get("battery_level"));
                boolean triggered = Boolean.parseBoolean(p.get("alarm_triggered"));
                if (triggered && !d.alarmTriggered) d.alarmTimestamp = System.currentTimeMillis() / 1000;
                d.alarmTriggered = triggered;
                // fall through: the tracker's own switches and sensitivity
            case "device/remote/set":
                d.alarmOn = Boolean.parseBoolean(p.get("alarm_on"));
                d.findOn = Boolean.parseBoolean(p.get("find_on"));
                d.lightOn = Boolean.parseBoolean(p.get("light_on"));
                d.motionSensitivity = Integer.parseInt(p.get("motion_sensitivity"));
                return "{}";
            case "device/remote/get":
                return "{\"address\":" + Long.parseLong(d.address.replace(":", ""), 16) + ",\"name\":" + q(d.name)
                        + (d.imei != null ? ",\"imei\":" + q(d.imei) : "") + ",\"alarm_on\":" + d.alarmOn + ",\"find_on\":" + d.findOn
                        + ",\"light_on\":" + d.lightOn + ",\"motion_sensitivity\":" + d.motionSensitivity
                        + ",\"alarm_triggered\":" + d.alarmTriggered + ",\"battery_level\":" + d.batteryLevel
                        + (d.firmware != null ? ",\"version_current\":" + q(d.firmware) : "") + "}";
            case "device/positions":
                long latestId = Long.parseLong(p.get("latest_id"));
                StringBuilder list = new StringBuilder();
                for (Object[] position : positions) {
                    if (position[0].equals(d.address) && (Long) position[1] > latestId) {
                        list.append(list.length() > 0 ? "," : "").append(position[2]);
                    }
                }
                return "{\"positions\":[" + list + "],\"alarm_triggered\":" + d.alarmTriggered
                        + ",\"alarm_timestamp\":" + d.alarmTimestamp + "}";
        }
        throw new Refusal(404, "unknown_request");
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** As CryptoManager.hmac_sha256: key as UTF-8, text as ASCII, lower-case hex. */
    private static String hmac(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.US_ASCII))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
