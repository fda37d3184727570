// Stand-in: the bank's auth service, a small HTTP server on 127.0.0.1 for the start command and the tests.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.crypto.digests.KeccakDigest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps accounts, users, OTPs, pending logins and operations in memory and answers every endpoint the app
 * calls. Accounts and phone numbers are given by whoever starts it; the FIDO UAF part is {@link UafServer}.
 */
public final class AuthService {

    public static final String PENDING = "PENDING", DONE = "DONE", CANCELLED = "CANCELLED", TIMEOUT = "TIMEOUT";

    /** A bank account that may register. */
    public static final class Account {
        public final String accountNo, partialDocId, name, birth, phone;
        public final Map<String, String> platforms = new LinkedHashMap<>();
        String otp;

        Account(String accountNo, String partialDocId, String name, String birth, String phone) {
            this.accountNo = accountNo;
            this.partialDocId = partialDocId;
            this.name = name;
            this.birth = birth;
            this.phone = phone;
        }
    }

    /** A registered device user (the app's fidoId). */
    public static final class User {
        public final String id;
        public final List<String> accounts = new ArrayList<>();
        public String deviceToken;

        User(String id) {
            this.id = id;
        }
    }

    /** A login that a bank platform asks the user to approve. */
    public static final class Login {
        public final long operationId;
        public final String userId, subscriberApplicationId, appUserId, transaction;
        public final Date created = new Date();
        public volatile String status = PENDING;

        Login(long operationId, String userId, String subscriberApplicationId, String appUserId, String transaction) {
            this.operationId = operationId;
            this.userId = userId;
            this.subscriberApplicationId = subscriberApplicationId;
            this.appUserId = appUserId;
            this.transaction = transaction;
        }
    }

    public final UafServer uaf;
    public final Map<String, String> appConfig = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<Long, Login> logins = new ConcurrentHashMap<>();
    public int maxAccounts = 3;
    public final Set<String> failing = ConcurrentHashMap.newKeySet(); // endpoints that answer with a service error

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // href -> {userId, operationId}
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // jwt -> userId
    private final List<Login> history = new ArrayList<>();
    private long nextId = 100001;

    private AuthService(HttpServer server, String appId) {
        this.server = server;
        this.uaf = new UafServer(appId);
        for (String p : new String[]{"MULTI_ACCOUNT", "OPERATION_HISTORY", "MAINMENU_DESCRIPTION"}) appConfig.put(p, "ENABLE");
        for (String p : new String[]{"REG_BY_BIRTH", "MULTI_OTP", "PLATFORM_LOGINS"}) appConfig.put(p, "DISABLE");
    }

    /** Starts on 127.0.0.1 at a free port; appId "" lets the app use its facet ID. */
    public static AuthService start(String appId) throws IOException {
        return start(appId, false);
    }

    /** With https, the server shows a certificate that no app trusts (stubs/host/standin/untrusted.p12). */
    public static AuthService start(String appId, boolean https) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer http = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(untrustedTls()));
        AuthService s = new AuthService(http, appId);
        s.routes();
        http.start();
        return s;
    }

    /** The base URL to give the app. */
    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort()
                + "/r2fas-cass";
    }

    private static SSLContext untrustedTls() throws IOException {
        try (var in = new java.io.FileInputStream("stubs/host/standin/untrusted.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public Account addAccount(String accountNo, String partialDocId, String name, String birth, String phone) {
        Account a = new Account(accountNo, partialDocId, name, birth, phone);
        accounts.put(accountNo, a);
        return a;
    }

    /** The OTP last sent by SMS to the account's phone. */
    public String lastOtp(String accountNo) {
        return accounts.get(accountNo).otp;
    }

    /** A platform asks the account's user to approve a login; transaction may be null. */
    public synchronized Login requestLogin(String accountNo, String subscriberApplicationId, String appUserId,
                                           String transaction) {
        User user = userOf(accountNo);
        Login l = new Login(nextId++, user.id, subscriberApplicationId, appUserId, transaction);
        logins.put(l.operationId, l);
        return l;
    }

    public User userOf(String accountNo) {
        for (User u : users.values()) if (u.accounts.contains(accountNo)) return u;
        return null;
    }

    private void routes() {
        post("getAppConfig", in -> {
            JsonArray list = new JsonArray();
            appConfig.forEach((k, v) -> list.add(obj("paramName", k, "paramValue", v)));
            JsonObject out = new JsonObject();
            out.add("appConfig", list);
            return out;
        });
        post("requestTandC", in -> obj("tc_en", "<p style=\"color:#333333\">Terms and conditions</p><p>Fees: 0.5% a month</p>",
                "tc_tw", "<p>條款及細則</p>", "tc_cn", "<p>条款及细则</p>"));
        post("requestAboutUs", in -> obj("aboutus_en", "<p style=\"color:#333333\">About us</p>", "aboutus_tw", "<p>關於我們</p>",
                "aboutus_cn", "<p>关于我们</p>"));
        post("verifyUser", this::sendOtp);
        post("sendOtp", this::sendOtp);
        post("startRegSinglePolicy", this::startRegistration);
        post("startReg", this::startRegistration);
        post("contRegSinglePolicy", this::continueRegistration);
        post("contReg", this::continueRegistration);
        post("getLogin", in -> {
            Account a = accounts.get(str(in, "accountNo"));
            if (a == null) return result(-1);
            JsonArray list = new JsonArray();
            a.platforms.forEach((app, appUser) -> list.add(operation(app, appUser, new Date(), "REGISTERED")));
            JsonObject out = result(0);
            out.add("platformlogins", list);
            return out;
        });
        post("startLogin", this::startLogin);
        post("contLogin", this::continueLogin);
        post("contLogin2", this::continueLogin2);
        post("cancelLoginAuth", in -> {
            Login l = logins.get(Long.valueOf(str(in, "operationId")));
            if (l == null || !l.userId.equals(str(in, "fidoId"))) return obj("resultCode", 1);
            synchronized (l) {
                switch (l.status) {
                    case PENDING:
                        l.status = CANCELLED;
                        return obj("resultCode", 0);
                    case TIMEOUT:
                        return obj("resultCode", 3);
                    case DONE:
                        return obj("resultCode", 4);
                    default:
                        return obj("resultCode", 5);
                }
            }
        });
        post("startQuickLogin", in -> {
            JsonArray ids = new JsonArray();
            for (JsonElement id : in.getAsJsonArray("srvUserIds")) {
                if (users.containsKey(id.getAsString())) ids.add(id);
            }
            if (ids.size() == 0) return error("No registered user");
            String userId = ids.get(0).getAsString();
            JsonObject out = obj("authReqHref", session(userId, null), "jwt", token(userId),
                    "fidoAuthReqMsg", uaf.authenticationRequest(userId, null, UafServer.SILENT));
            out.add("srvUserIds", ids);
            return out;
        });
        post("contQuickLogin", in -> {
            String[] s = sessions.remove(str(in, "authReqHref"));
            if (s == null || !s[0].equals(str(in, "srvUserId"))) return error("Unknown request");
            UafServer.Result r = uaf.verifyAuthentication(str(in, "fidoAuthRespMsg"));
            JsonObject out = obj("fidoRespCode", r.code, "fidoRespMsg", r.code == UafServer.OK ? "OK" : "Failed",
                    "fidoAuthRespMsg", str(in, "fidoAuthRespMsg"));
            Login l = oldestPending(s[0]);
            out.addProperty("result", l == null ? "LOGIN_NONE" : r.code == UafServer.OK ? finish(l) : "LOGIN_ERROR");
            return out;
        });
        post("deregistration", in -> {
            User u = users.remove(str(in, "fido_id"));
            JsonObject out = new JsonObject();
            out.add("fidoDeregistrationRequests", u == null ? new JsonArray() : deregistrations(u.id));
            return out;
        });
        post("deregistrationRequest", this::verificationRequests);
        post("delaccountRequest", this::verificationRequests);
        post("getOperationRequest", this::verificationRequests);
        post("deregistrationResponse", in -> {
            String userId = verifyBoth(in);
            if (userId == null) return error("Authentication failed");
            users.remove(userId);
            JsonObject out = obj("fido_id", userId);
            out.add("fidoDeregistrationRequests", deregistrations(userId));
            return out;
        });
        post("delaccountResponse", in -> {
            String userId = verifyBoth(in);
            if (userId == null) return error("Authentication failed");
            User u = users.get(userId);
            JsonObject out = obj("fido_id", userId);
            if (!u.accounts.remove(str(in, "accountNo"))) {
                out.addProperty("result", -1);
            } else if (u.accounts.isEmpty()) {
                users.remove(userId);
                out.addProperty("result", 1);
                out.add("fidoDeregistrationRequests", deregistrations(userId));
            }
            return out;
        });
        post("getOperationResponse", in -> {
            String userId = verifyBoth(in);
            if (userId == null) return error("Authentication failed");
            return operations(userId);
        });
        post("getToken", in -> users.containsKey(str(in, "fido_id")) ? obj("jwt", token(str(in, "fido_id")))
                : error("No such user"));
        post("getOperation", in -> {
            String userId = tokens.get(String.valueOf(str(in, "jwt")));
            if (!users.containsKey(str(in, "fido_id"))) return result(-1);
            return str(in, "fido_id").equals(userId) ? operations(userId) : result(-3);
        });
        post("getAccount", in -> {
            User u = users.get(str(in, "fidoId"));
            if (u == null) return result(-1);
            JsonArray list = new JsonArray();
            for (String no : u.accounts) list.add(obj("name", accounts.get(no).name, "accountNo", no));
            JsonObject out = result(0);
            out.addProperty("isMaxAcc", u.accounts.size() >= maxAccounts ? 1 : 0);
            out.add("accounts", list);
            return out;
        });
        post("addAccount", in -> users.containsKey(str(in, "fidoId")) ? sendOtp(in) : result(-1));
        post("resendOtp", in -> users.containsKey(str(in, "fidoId")) ? sendOtp(in) : result(-1));
        post("addAccount2", in -> {
            User u = users.get(str(in, "fidoId"));
            Account a = accounts.get(str(in, "accountNo"));
            if (u == null || a == null) return result(-2);
            if (!takeOtp(a, str(in, "otp"))) return result(-1);
            if (!u.accounts.contains(a.accountNo)) u.accounts.add(a.accountNo);
            return result(0);
        });
    }

    /** verifyUser, sendOtp, addAccount and resendOtp: checks the account holder, then sends a new OTP. */
    private JsonObject sendOtp(JsonObject in) {
        Account a = accounts.get(String.valueOf(str(in, "accountNo")));
        if (a == null) return result(-1);
        if (!a.partialDocId.equalsIgnoreCase(String.valueOf(str(in, "partialDocId")))) return result(-9);
        if (str(in, "birth") != null && !str(in, "birth").equals(a.birth)) return result(-8);
        if (str(in, "birth") == null && str(in, "name") != null && !str(in, "name").equalsIgnoreCase(a.name)) {
            return result(-1);
        }
        if (a.phone == null) return result(-2);
        a.otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        JsonObject out = result(0);
        JsonArray contacts = new JsonArray();
        contacts.add(obj("contactType", "SMS", "contact", "****" + a.phone.substring(Math.max(0, a.phone.length() - 4))));
        out.add("contactList", contacts);
        out.addProperty("smsMobileNo", a.phone);
        out.addProperty("validSec", 120);
        return out;
    }

    /** The app sends the OTP's Keccak-512 digest; an OTP is good once. */
    private boolean takeOtp(Account a, String hashed) {
        if (a.otp == null) return false;
        KeccakDigest d = new KeccakDigest(512);
        byte[] otp = a.otp.getBytes(StandardCharsets.UTF_8);
        d.update(otp, 0, otp.length);
        byte[] out = new byte[64];
        d.doFinal(out, 0);
        boolean ok = Base64.getEncoder().encodeToString(out).equals(hashed);
        if (ok) a.otp = null;
        return ok;
    }

    private JsonObject startRegistration(JsonObject in) {
        Account a = accounts.get(String.valueOf(str(in, "accountNo")));
        if (a == null || !takeOtp(a, str(in, "otp"))) return error("Wrong OTP");
        User u = userOf(a.accountNo);
        String userId;
        synchronized (this) {
            userId = u != null ? u.id : String.valueOf(nextId++);
        }
        String href = session(userId, a.accountNo);
        return obj("srvUserId", userId, "regChalHref", href, "fidoRegReqMsg", uaf.registrationRequest(userId));
    }

    private JsonObject continueRegistration(JsonObject in) {
        String[] s = sessions.remove(String.valueOf(str(in, "regChalHref")));
        if (s == null || !s[0].equals(str(in, "srvUserId"))) return error("Unknown registration");
        UafServer.Result r = uaf.verifyRegistration(str(in, "fidoRegRespMsg"));
        if (r.code == UafServer.OK) {
            User u = users.computeIfAbsent(s[0], User::new);
            if (!u.accounts.contains(s[1])) u.accounts.add(s[1]);
            u.deviceToken = str(in, "deviceToken1");
        }
        return obj("srvUserId", s[0], "fidoRegRespMsg", str(in, "fidoRegRespMsg"), "fidoRespCode", r.code,
                "fidoRespMsg", r.code == UafServer.OK ? "OK" : "Registration failed");
    }

    private JsonObject startLogin(JsonObject in) {
        String userId = str(in, "jwt") != null ? tokens.get(str(in, "jwt"))
                : in.has("srvUserIds") && in.getAsJsonArray("srvUserIds").size() > 0
                ? in.getAsJsonArray("srvUserIds").get(0).getAsString() : null;
        JsonArray list = new JsonArray();
        JsonObject out = new JsonObject();
        if (userId != null && users.containsKey(userId)) {
            for (Login l : logins.values()) {
                if (!l.userId.equals(userId) || !PENDING.equals(l.status)) continue;
                JsonObject o = obj("subscriberId", "r2fas", "subscriberApplicationId", l.subscriberApplicationId,
                        "subscriberApplicationUserId", l.appUserId, "operationId", l.operationId);
                o.addProperty("created", date(l.created));
                list.add(o);
            }
            if (list.size() > 0) {
                out.addProperty("authReqHrefSil", session(userId, null));
                out.addProperty("fidoAuthReqMsgSil", uaf.authenticationRequest(userId, null, UafServer.SILENT));
            }
            out.addProperty("jwt", token(userId));
        }
        out.add("loginAccounts", list);
        return out;
    }

    private JsonObject continueLogin(JsonObject in) {
        String[] s = sessions.remove(String.valueOf(str(in, "authReqHrefSil")));
        if (s == null) return error("Unknown request");
        Login l = logins.get(in.get("operationId").getAsLong());
        if (l == null || !l.userId.equals(s[0])) return error("Unknown operation");
        UafServer.Result r = uaf.verifyAuthentication(str(in, "fidoAuthRespMsgSil"));
        JsonObject out = obj("fidoRespCodeSil", r.code, "fidoRespMsgSil", r.code == UafServer.OK ? "OK" : "Failed",
                "fidoAuthRespMsgSil", str(in, "fidoAuthRespMsgSil"));
        if (r.code == UafServer.OK) {
            out.addProperty("authReqHref", session(s[0], String.valueOf(l.operationId)));
            out.addProperty("fidoAuthReqMsg", uaf.authenticationRequest(s[0], l.transaction,
                    UafServer.FINGERPRINT, UafServer.PIN));
        }
        return out;
    }

    private JsonObject continueLogin2(JsonObject in) {
        String[] s = sessions.remove(String.valueOf(str(in, "authReqHref")));
        if (s == null || s[1] == null) return error("Unknown request");
        Login l = logins.get(Long.valueOf(s[1]));
        UafServer.Result r = uaf.verifyAuthentication(str(in, "fidoAuthRespMsg"));
        String result = r.code != UafServer.OK ? "LOGIN_ERROR" : !PENDING.equals(l.status) ? "LOGIN_TIMEOUT" : finish(l);
        if (r.code == UafServer.OK) users.get(s[0]).deviceToken = str(in, "deviceToken1");
        return obj("result", result, "fidoRespCode", r.code, "fidoRespMsg", r.code == UafServer.OK ? "OK" : "Failed",
                "fidoAuthRespMsg", str(in, "fidoAuthRespMsg"));
    }

    /** Approves a pending login; tests call it for a login approved on another device. */
    public String finish(Login l) {
        synchronized (l) {
            if (!PENDING.equals(l.status)) return "LOGIN_TIMEOUT";
            l.status = DONE;
        }
        synchronized (history) {
            history.add(l);
        }
        return "LOGIN_DONE";
    }

    private Login oldestPending(String userId) {
        Login oldest = null;
        for (Login l : logins.values()) {
            if (PENDING.equals(l.status) && l.userId.equals(userId)
                    && (oldest == null || l.operationId < oldest.operationId)) oldest = l;
        }
        return oldest;
    }

    /** The silent and the user authentication requests that guard deregistration and the history. */
    private JsonObject verificationRequests(JsonObject in) {
        String userId = str(in, "fido_id");
        if (!users.containsKey(userId)) return error("No such user");
        return obj("silentfidoAuthenticationRequest", uaf.authenticationRequest(userId, null, UafServer.SILENT),
                "silentauthenticationRequestId", session(userId, null),
                "fidoAuthenticationRequest", uaf.authenticationRequest(userId, null, UafServer.FINGERPRINT, UafServer.PIN),
                "authenticationRequestId", session(userId, null));
    }

    /** Both responses must verify for the user given as login; returns that user, or null. */
    private String verifyBoth(JsonObject in) {
        String[] silent = sessions.remove(String.valueOf(str(in, "silentRequestId")));
        String[] user = sessions.remove(String.valueOf(str(in, "authenticationRequestId")));
        String login = str(in, "login");
        if (silent == null || user == null || !silent[0].equals(login) || !user[0].equals(login)
                || !users.containsKey(login)) return null;
        if (uaf.verifyAuthentication(str(in, "fidoSilentResponse")).code != UafServer.OK
                || uaf.verifyAuthentication(str(in, "fidoAuthenticationResponse")).code != UafServer.OK) return null;
        return login;
    }

    private JsonArray deregistrations(String userId) {
        JsonArray list = new JsonArray();
        list.add(obj("fidoDeregistrationRequest", uaf.deregistrationRequest(userId)));
        return list;
    }

    private JsonObject operations(String userId) {
        JsonArray list = new JsonArray();
        synchronized (history) {
            for (Login l : history) {
                if (l.userId.equals(userId)) list.add(operation(l.subscriberApplicationId, l.appUserId, l.created, "SUCCESS"));
            }
        }
        JsonObject out = result(0);
        out.add("operations", list);
        return out;
    }

    private JsonObject operation(String app, String appUser, Date created, String status) {
        return obj("created", date(created), "operationStatus", status, "retrieved", date(new Date()),
                "subscriberApplicationId", app, "subscriberApplicationUserId", appUser);
    }

    private String session(String userId, String extra) {
        String href = Long.toString(Math.abs(random.nextLong()));
        sessions.put(href, new String[]{userId, extra});
        return href;
    }

    /** A JWT standing for the user, as the service hands out (and puts in a login QR code). */
    public String token(String userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String jwt = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(jwt, userId);
        return jwt;
    }

    private static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(d);
    }

    private static JsonObject result(int result) {
        return obj("result", result);
    }

    /** Non-200 replies carry the error in the reply class's own shape. */
    private static JsonObject error(String message) {
        JsonObject out = obj("errorMessage", message);
        out.addProperty("error", true);
        return out;
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private void post(String name, Function<JsonObject, JsonObject> handler) {
        server.createContext("/r2fas-cass/public/api/v1/" + name,
                exchange -> respond(exchange, failing.contains(name) ? in -> error("Service unavailable") : handler));
    }

    private static void respond(HttpExchange exchange, Function<JsonObject, JsonObject> handler) throws IOException {
        JsonObject out;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = handler.apply(JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            out = error(String.valueOf(e));
        }
        if (out.has("error")) status = 400;
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
