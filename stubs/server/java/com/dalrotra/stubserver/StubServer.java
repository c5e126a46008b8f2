// Stands in for the app's PHP server (the scripts under .../clients/app/api/, the payment hash and
// pages, the docs pages and the uploads folder) and for the two Instagram endpoints the app calls.
// Everything is kept in memory; it serves tests and local runs on http://127.0.0.1:PORT.
package com.dalrotra.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String UPLOADS = "/clients/app/api/uploads/";
    private static final int CHAT_COST = 100;
    /** Server-side salt of the payment hash; never leaves the server. */
    private static final String SALT = hex(randomBytes(16));
    private static final Pattern INSTA_USER = Pattern.compile(".*/v1/users/([^/]+)/?");
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private static HttpServer server;
    private static int port;

    // ---- state ----
    static final class User {
        int id, verify, mailFlag, credits;
        String name = "", email = "", passwordHash = "", salt = "", fbId = "", instaId = "", username = "", dob = "",
                gender = "", mobile = "", accessToken = "", profileImg = "", height = "", weight = "", chest = "",
                waist = "", hip = "", fcmId = "", agent = "", verifyKey = "", resetKey = "";
    }
    static final class Consultant { int id; String name, email, profileImg, about; }
    static final class Pack { int id, amount, credits; }
    static final class Chat {
        int id, userId, consId, cost, status = 1, chatFeedback;
        float rating;
        String image, title, desc, created, updated, feedback = "", feedbackDate = "";
        final Map<String, Message> messages = new LinkedHashMap<>();
    }
    /** A chat message as insert_chat stored it. */
    public static final class Message { public String id, from, message, seen, type, status; }
    static final class Purchase { int userId, credits; String transactionId, date, message; }
    static final class Expense { int id, userId, credits; String title, date; }
    static final class Txn { String amount; boolean done; }
    static final class InstaAccount { String id, username, fullName, token; }
    /** A mail the server "sent": kind "verify" or "reset", with its key and link. */
    public static final class Mail {
        public final String kind, to, key, link;
        public final int userId;
        Mail(String kind, String to, int userId, String key, String link) {
            this.kind = kind; this.to = to; this.userId = userId; this.key = key; this.link = link;
        }
    }

    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final Map<Integer, Consultant> consultants = new LinkedHashMap<>();
    private static final Map<Integer, Pack> packs = new LinkedHashMap<>();
    private static final Map<Integer, Chat> chats = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<Expense> expenses = new ArrayList<>();
    private static final List<Mail> mails = new ArrayList<>();
    private static final List<String> appFeedback = new ArrayList<>();
    private static final Map<String, Txn> txns = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, InstaAccount> instaCodes = new HashMap<>();
    private static final Map<String, InstaAccount> instaTokens = new HashMap<>();
    private static int nextUserId, nextChatId, nextExpenseId, nextSeq;

    static { reset(); }

    // ---- public API for tests and the start command ----

    /** Starts the server once (0 = any free port) and returns its port. */
    public static int start(int wantedPort) {
        synchronized (LOCK) {
            if (server != null) return port;
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind 127.0.0.1:" + wantedPort, e);
            }
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            port = server.getAddress().getPort();
            return port;
        }
    }

    public static String url() { return "http://127.0.0.1:" + port; }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(url());
        Thread.currentThread().join();
    }

    /** Drops all users, chats, payments, mails and uploads and loads the seed data again. */
    public static void reset() {
        synchronized (LOCK) {
            users.clear(); consultants.clear(); packs.clear(); chats.clear(); purchases.clear(); expenses.clear();
            mails.clear(); appFeedback.clear(); txns.clear(); uploads.clear(); instaCodes.clear();
            instaTokens.clear();
            nextUserId = 1; nextChatId = 1; nextExpenseId = 1; nextSeq = 1;
            InputStream in = StubServer.class.getResourceAsStream("/consultants.json");
            if (in == null) throw new IllegalStateException("consultants.json is not on the classpath");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("consultants")) {
                JsonObject o = e.getAsJsonObject();
                Consultant c = new Consultant();
                c.id = o.get("id").getAsInt(); c.name = str(o, "name"); c.email = str(o, "email");
                c.profileImg = str(o, "profile_img"); c.about = str(o, "about");
                if (!c.profileImg.startsWith("http")) uploads.put(c.profileImg, PLACEHOLDER_PNG);
                consultants.put(c.id, c);
            }
            for (JsonElement e : seed.getAsJsonArray("packages")) {
                JsonObject o = e.getAsJsonObject();
                Pack p = new Pack();
                p.id = o.get("id").getAsInt(); p.amount = o.get("amount").getAsInt(); p.credits = o.get("credits_amount").getAsInt();
                packs.put(p.id, p);
            }
        }
    }

    public static List<Mail> sentMails() { synchronized (LOCK) { return new ArrayList<>(mails); } }

    /** The key of the last verification mail sent to this address, or null. */
    public static String lastVerifyKey(String email) { Mail m = lastMail("verify", email); return m == null ? null : m.key; }

    /** The reset link of the last forgot-password mail sent to this address, or null. */
    public static String lastResetLink(String email) { Mail m = lastMail("reset", email); return m == null ? null : m.link; }

    /** Lets /oauth/access_token accept this code (once) for the given Instagram account. */
    public static void addInstagramCode(String code, String id, String username, String fullName) {
        synchronized (LOCK) {
            InstaAccount a = new InstaAccount();
            a.id = id; a.username = username; a.fullName = fullName;
            instaCodes.put(code, a);
            uploads.put("insta_" + safeName(id) + ".png", PLACEHOLDER_PNG);
        }
    }

    /** Consultant side: ends a chat (status 0). */
    public static void endChat(int chatId) {
        synchronized (LOCK) {
            Chat c = chats.get(chatId);
            if (c == null) throw new IllegalArgumentException("no chat " + chatId);
            c.status = 0; c.updated = now();
        }
    }

    /** The user's balance, or -1 for an unknown user. */
    public static int credits(int userId) { synchronized (LOCK) { User u = users.get(userId); return u == null ? -1 : u.credits; } }

    /** The id of the user with this e-mail, or 0. */
    public static int userId(String email) { synchronized (LOCK) { User u = byEmail(email); return u == null ? 0 : u.id; } }

    /** The fcm_id the last sign-up or login of this e-mail sent, or null for an unknown e-mail. */
    public static String fcmId(String email) { synchronized (LOCK) { User u = byEmail(email); return u == null ? null : u.fcmId; } }

    /** The stored user with this e-mail, as the scripts answer it (fields by name), or null. */
    public static JsonObject storedUser(String email) { synchronized (LOCK) { User u = byEmail(email); return u == null ? null : userJson(u, "0", ""); } }

    /** The messages insert_chat stored for a chat. */
    public static List<Message> messages(int chatId) {
        synchronized (LOCK) { Chat c = chats.get(chatId); return c == null ? new ArrayList<>() : new ArrayList<>(c.messages.values()); }
    }

    // ---- HTTP plumbing ----

    static final class Req {
        String method, path, host;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject json;

        String p(String key) { String v = params.get(key); return v == null ? "" : v; }
        boolean has(String key) { return !p(key).isEmpty(); }
        String base() { return "http://" + host; }
    }

    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = read(ex);
            synchronized (LOCK) { reply = route(req); }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, obj("code", "1", "message", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null || host.isEmpty() ? "127.0.0.1:" + port : host;
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, type, r);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                r.json = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : r.json.entrySet())
                    if (e.getValue().isJsonPrimitive()) r.params.put(e.getKey(), e.getValue().getAsString());
            } else {
                parseForm(text, r.params);
            }
        }
        return r;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2; // CRLF after the delimiter
            int he = indexOf(body, headEnd, start);
            if (he < 0) break;
            String headers = new String(body, start, he - start, StandardCharsets.UTF_8);
            int end = indexOf(body, next, he + 4);
            if (end < 0) break;
            byte[] content = Arrays.copyOfRange(body, he + 4, end);
            String name = headerParam(headers, "name"), file = headerParam(headers, "filename");
            if (name != null) {
                if (file != null) r.files.put(name, content);
                else r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routing ----

    private static Reply route(Req r) {
        String path = r.path;
        int up = path.indexOf("/uploads/");
        if (up >= 0) return serveUpload(decode(path.substring(up + "/uploads/".length())));
        Matcher im = INSTA_USER.matcher(path);
        if (im.matches()) return instaUser(r, im.group(1));
        if (path.endsWith("/oauth/access_token")) return instaToken(r);
        if (path.endsWith("/payment/") || path.endsWith("/payment")) return paymentPage(r);
        String script = path.substring(path.lastIndexOf('/') + 1);
        switch (script) {
            case "insert_user.php": return json(insertUser(r));
            case "login_user.php": return json(login(r));
            case "update_user.php": return json(updateUser(r));
            case "verifymail.php": return json(verifyMail(r));
            case "forgot_password.php": return json(forgotPassword(r));
            case "reset_password.php": return json(resetPassword(r));
            case "logout.php": return json(logout(r));
            case "consultant_list.php": return json(consultantList(r));
            case "display_credits.php": return json(displayCredits());
            case "get_user_credits.php": return json(userCredits(r));
            case "get_hash.php": return hash(r);
            case "transaction.php": return json(transaction(r));
            case "list_purchase.php": return json(listPurchase(r));
            case "list_expenses.php": return json(listExpenses(r));
            case "create_new_query.php": return json(createQuery(r));
            case "get_chat_list.php": return json(chatList(r));
            case "insert_chat.php": return json(insertChat(r));
            case "insert_feedback.php": return json(insertFeedback(r));
            case "insert_app_feedback.php": return json(appFeedback(r));
            case "consultant_feedback.php": return json(consultantFeedback(r));
            case "upload_image.php": return upload(r, "image", ".jpeg");
            case "upload_audio.php": return upload(r, "audio", ".aac");
            case "error.html": return html("Payment failed", "<p>The payment was not completed. No credits were added.</p>");
            case "terms_and_condition.html": return html("Terms and Conditions",
                    "<p>Credits buy consultations. A query costs " + CHAT_COST + " credits, charged when it is created."
                    + " Credits are not refundable. Be respectful in chats.</p>");
            case "about_us.html": return html("About us",
                    "<p>We connect you with " + consultants.size() + " style consultants who answer your questions in chat.</p>");
            default: return json(404, obj("code", "1", "message", "No such script: " + path));
        }
    }

    // ---- users ----

    private static JsonObject insertUser(Req r) {
        String email = r.p("email").trim(), fb = r.p("fb_id").trim(), insta = r.p("insta_id").trim();
        if (!fb.isEmpty() || !insta.isEmpty()) {
            User u = null;
            for (User x : users.values())
                if ((!fb.isEmpty() && fb.equals(x.fbId)) || (!insta.isEmpty() && insta.equals(x.instaId))) u = x;
            if (u == null && !email.isEmpty()) u = byEmail(email);
            boolean known = u != null;
            if (!known) {
                u = newUser();
                u.email = email;
            }
            if (u.fbId.isEmpty()) u.fbId = fb;
            if (u.instaId.isEmpty()) u.instaId = insta;
            for (String f : new String[]{"name", "username", "dob", "gender", "mobile", "profile_img"})
                if (field(u, f).isEmpty()) setField(u, f, r.p(f));
            u.verify = 1;
            u.accessToken = r.p("access_token");
            u.fcmId = r.p("fcm_id");
            u.agent = r.p("agent");
            return userJson(u, "0", known ? "Welcome back, " + u.name : "Registered successfully");
        }
        if (email.isEmpty() || r.p("password").isEmpty()) return msg("1", "Please enter your e-mail and password");
        if (byEmail(email) != null) return msg("1", "This e-mail is already registered. Please log in.");
        User u = newUser();
        u.email = email;
        for (String f : new String[]{"name", "username", "dob", "gender", "mobile", "profile_img"}) setField(u, f, r.p(f));
        setPassword(u, r.p("password"));
        u.fcmId = r.p("fcm_id");
        u.agent = r.p("agent");
        sendVerifyMail(u, r);
        return userJson(u, "0", "Registered successfully. A verification mail has been sent to " + u.email);
    }

    private static JsonObject login(Req r) {
        User u = byEmail(r.p("email").trim());
        if (u == null || u.passwordHash.isEmpty() || !u.passwordHash.equals(sha("SHA-256", u.salt + r.p("password"))))
            return msg("1", "Invalid e-mail or password");
        if (u.verify == 0) return msg("1", "Please verify your e-mail first. Check your inbox for the link.");
        u.fcmId = r.p("fcm_id");
        u.agent = r.p("agent");
        return userJson(u, "0", "Logged in successfully");
    }

    private static JsonObject updateUser(Req r) {
        User u = user(r.p("id"));
        if (u == null) return msg("1", "Invalid user");
        String email = r.p("email").trim();
        User other = email.isEmpty() ? null : byEmail(email);
        if (other != null && other != u) return msg("1", "This e-mail is already used by another account");
        for (String f : new String[]{"name", "email", "fb_id", "insta_id", "username", "dob", "gender", "mobile",
                "access_token", "height", "weight", "chest", "waist", "hip", "profile_img"})
            if (r.has(f)) setField(u, f, f.equals("email") ? email : r.p(f));
        if (r.has("password")) setPassword(u, r.p("password"));
        byte[] image = r.files.get("profile_img");
        if (image == null && !r.files.isEmpty()) image = r.files.values().iterator().next();
        if (image != null) {
            String name = "profile_" + u.id + "_" + System.currentTimeMillis() + ".jpeg";
            uploads.put(name, image);
            u.profileImg = uploadUrl(r, name);
        }
        return userJson(u, "0", "Profile updated successfully");
    }

    private static JsonObject verifyMail(Req r) {
        if (r.has("verify_user_id")) {
            User u = user(r.p("verify_user_id"));
            if (u == null) return msg("1", "Invalid user");
            if (u.verify == 1) return msg("0", "Your e-mail is already verified");
            if (u.verifyKey.isEmpty() || !u.verifyKey.equals(r.p("verify_key"))) return msg("1", "Invalid or expired verification key");
            u.verify = 1;
            u.verifyKey = "";
            return msg("0", "Your e-mail has been verified. You can log in now.");
        }
        User u = r.has("user_id") ? user(r.p("user_id")) : r.has("email") ? byEmail(r.p("email").trim()) : null;
        if (u == null) return msg("1", r.has("email") ? "No account is registered with this e-mail" : "Invalid user");
        if (u.email.isEmpty()) return msg("1", "There is no e-mail on this account");
        if (u.verify == 1) return msg("0", "Your e-mail is already verified");
        sendVerifyMail(u, r);
        return msg("0", "A verification mail has been sent to " + u.email);
    }

    private static JsonArray forgotPassword(Req r) {
        JsonArray out = new JsonArray();
        User u = byEmail(r.p("email").trim());
        if (u == null || u.passwordHash.isEmpty()) {
            out.add(obj("error", u == null ? "No account is registered with this e-mail" : "This account signs in with Facebook or Instagram"));
            return out;
        }
        u.resetKey = hex(randomBytes(16));
        String link = "http://www.vendor.example/clients/app/api/resetpassword.php?appkey=" + u.resetKey + "&username=" + u.email;
        mails.add(new Mail("reset", u.email, u.id, u.resetKey, link));
        out.add(obj("success", "A link to reset your password has been sent to " + u.email));
        return out;
    }

    private static JsonObject resetPassword(Req r) {
        String name = r.p("username").trim();
        User u = byEmail(name);
        if (u == null) for (User x : users.values()) if (!x.username.isEmpty() && x.username.equals(name)) u = x;
        if (u == null || u.resetKey.isEmpty() || !u.resetKey.equals(r.p("appkey")) || r.p("password").isEmpty())
            return obj("status", "error", "message", "The reset link is invalid or has expired");
        setPassword(u, r.p("password"));
        u.resetKey = "";
        return obj("status", "success", "message", "Your password has been changed");
    }

    private static JsonObject logout(Req r) {
        User u = user(r.p("user_id"));
        if (u == null) return msg("1", "Invalid user");
        u.fcmId = "";
        return msg("0", "Logged out successfully");
    }

    // ---- consultants, packages, credits ----

    private static JsonArray consultantList(Req r) {
        JsonArray out = new JsonArray();
        for (Consultant c : consultants.values())
            out.add(obj("id", c.id, "name", c.name, "email", c.email,
                    "profile_img", c.profileImg.startsWith("http") ? c.profileImg : uploadUrl(r, c.profileImg), "about", c.about));
        return out;
    }

    private static JsonArray displayCredits() {
        JsonArray out = new JsonArray();
        for (Pack p : packs.values()) out.add(obj("id", p.id, "amount", p.amount, "credits_amount", p.credits));
        return out;
    }

    private static JsonObject userCredits(Req r) {
        User u = user(r.p("user_id"));
        if (u == null) return obj("code", 1, "message", "Invalid user. Please log in again.");
        return obj("code", 0, "credits", u.credits);
    }

    private static Reply hash(Req r) {
        String txnid = r.p("txnid"), amount = r.p("amount");
        if (txnid.isEmpty() || number(amount) <= 0) return json(400, obj("error", "txnid and amount are required"));
        Txn t = txns.get(txnid);
        if (t != null && t.done) return json(400, obj("error", "This transaction id has already been used"));
        t = new Txn();
        t.amount = amount;
        txns.put(txnid, t);
        StringBuilder s = new StringBuilder();
        for (String f : new String[]{"txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4", "udf5"})
            s.append(r.p(f)).append('|');
        s.append("|||||").append(SALT);
        return json(obj("payment_hash", sha("SHA-512", s.toString())));
    }

    private static JsonObject transaction(Req r) {
        User u = user(r.p("user_id"));
        if (u == null) return msg("1", "Invalid user");
        JsonObject pay = r.json == null ? null : withKey(r.json, "txnid");
        String txnid = pay == null ? r.p("txnid") : str(pay, "txnid");
        String status = pay == null ? r.p("status") : str(pay, "status");
        String amount = pay == null ? r.p("amount") : str(pay, "amount");
        Pack p = packs.get((int) number(r.p("credit_id")));
        Txn t = txns.get(txnid);
        if (p == null) return msg("2", "Unknown credit package; nothing was credited");
        if (t == null) return msg("2", "Unknown transaction; nothing was credited");
        if (t.done) return msg("2", "This transaction has already been processed");
        if (!"success".equalsIgnoreCase(status)) return msg("2", "The payment was not successful; nothing was credited");
        if (!amount.isEmpty() && number(amount) != number(t.amount)) return msg("2", "The paid amount does not match; nothing was credited");
        if (number(t.amount) < p.amount) return msg("2", "The paid amount is below the package price; nothing was credited");
        t.done = true;
        u.credits += p.credits;
        addPurchase(u.id, txnid, "for sale", p.credits);
        return msg("0", p.credits + " credits have been added to your wallet");
    }

    private static Reply paymentPage(Req r) {
        User u = user(r.p("user_id"));
        Pack p = packs.get((int) number(r.p("credit_id")));
        if (u == null || p == null) return html("Payment", "<p>Invalid request.</p><a href=\"error.html\">Back</a>");
        // No billing stands behind this page: paying answers unpaid and credits nothing.
        return html("Payment", "<p>" + p.credits + " credits for Rs. " + p.amount + "</p>"
                + "<form method=\"post\" action=\"error.html\"><button type=\"submit\">Pay</button></form>"
                + "<a href=\"error.html\">Cancel</a>");
    }

    private static JsonArray listPurchase(Req r) {
        JsonArray out = new JsonArray();
        int id = (int) number(r.p("user_id"));
        for (Purchase p : purchases)
            if (p.userId == id)
                out.add(obj("transaction_id", p.transactionId, "updated_date", p.date, "message", p.message, "credits_amount", p.credits));
        return out;
    }

    private static JsonArray listExpenses(Req r) {
        JsonArray out = new JsonArray();
        int id = (int) number(r.p("user_id"));
        for (Expense e : expenses)
            if (e.userId == id) out.add(obj("id", e.id, "credits_used", e.credits, "chat_title", e.title, "created_date", e.date));
        return out;
    }

    // ---- chats ----

    private static JsonObject createQuery(Req r) {
        User u = user(r.p("user_id"));
        if (u == null) return msg("1", "Invalid user");
        if (u.credits < CHAT_COST) return msg("1", "You need " + CHAT_COST + " credits to ask a query. Please buy credits.");
        Consultant cons = null;
        int fewest = Integer.MAX_VALUE;
        for (Consultant c : consultants.values()) {
            int open = 0;
            for (Chat ch : chats.values()) if (ch.consId == c.id && ch.status == 1) open++;
            if (open < fewest) { fewest = open; cons = c; }
        }
        if (cons == null) return msg("1", "No consultant is available right now");
        u.credits -= CHAT_COST;
        Chat c = new Chat();
        c.id = nextChatId++; c.userId = u.id; c.consId = cons.id; c.cost = CHAT_COST;
        c.image = r.p("image").isEmpty() ? "[]" : r.p("image");
        c.title = r.p("chat_title"); c.desc = r.p("chat_desc");
        c.created = now(); c.updated = c.created;
        chats.put(c.id, c);
        Expense e = new Expense();
        e.id = nextExpenseId++; e.userId = u.id; e.credits = CHAT_COST; e.title = c.title; e.date = c.created;
        expenses.add(e);
        return msg("0", "Your query has been sent to " + cons.name);
    }

    private static JsonArray chatList(Req r) {
        JsonArray out = new JsonArray();
        int id = (int) number(r.p("user_id"));
        for (Chat c : chats.values()) {
            if (c.userId != id) continue;
            boolean fed = c.chatFeedback == 1;
            out.add(obj("id", c.id, "user_id", c.userId, "cons_id", c.consId, "cost", c.cost, "image", c.image,
                    "chat_title", c.title, "chat_desc", c.desc, "status", c.status, "created_date", c.created,
                    "chat_feedback", c.chatFeedback, "updated_timestamp", c.updated,
                    "feedback", fed ? c.feedback : null, "rating", fed ? (Object) c.rating : null));
        }
        return out;
    }

    private static JsonObject insertChat(Req r) {
        Chat c = chats.get((int) number(r.p("chat_id")));
        if (c == null) return msg("1", "Unknown chat");
        String id = r.has("message_id") ? r.p("message_id") : "M" + nextSeq++;
        Message m = c.messages.get(id);
        if (m != null && r.p("message").isEmpty()) {
            m.status = r.p("status");
        } else {
            if (m == null) { m = new Message(); m.id = id; c.messages.put(id, m); }
            m.from = r.p("from"); m.message = r.p("message"); m.seen = r.p("seen"); m.type = r.p("type"); m.status = r.p("status");
        }
        c.updated = now();
        return msg("0", "Message saved");
    }

    private static JsonObject insertFeedback(Req r) {
        Chat c = chats.get((int) number(r.p("chat_id")));
        if (c == null) return msg("1", "Unknown chat");
        c.rating = (float) number(r.p("rating"));
        c.feedback = r.p("feedback");
        c.chatFeedback = 1;
        c.feedbackDate = now();
        return msg("0", "Thank you for your feedback");
    }

    private static JsonObject appFeedback(Req r) {
        User u = user(r.p("user_id"));
        if (u == null) return msg("1", "Invalid user");
        if (r.p("message").trim().isEmpty()) return msg("1", "Please write your feedback");
        appFeedback.add(u.id + ": " + r.p("message"));
        return msg("0", "Thank you for your feedback");
    }

    private static JsonArray consultantFeedback(Req r) {
        JsonArray out = new JsonArray();
        int id = (int) number(r.p("cons_id"));
        for (Chat c : chats.values())
            if (c.consId == id && c.chatFeedback == 1)
                out.add(obj("id", c.id, "feedback", c.feedback, "rating", c.rating, "updated_date", c.feedbackDate));
        return out;
    }

    // ---- uploads ----

    private static Reply upload(Req r, String part, String ext) {
        byte[] data = r.files.get(part);
        if (data == null && !r.files.isEmpty()) data = r.files.values().iterator().next();
        if (data == null) return json(400, obj("code", "1", "message", "No " + part + " part in the request"));
        String name = safeName(r.p("file_name"));
        if (name.isEmpty()) name = part + "_" + System.currentTimeMillis() + "_" + nextSeq++;
        name += ext;
        uploads.put(name, data);
        return json(obj(part, uploadUrl(r, name)));
    }

    private static Reply serveUpload(String name) {
        byte[] data = uploads.get(name);
        if (data == null) return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        String type = name.endsWith(".jpeg") || name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".aac") ? "audio/aac" : "application/octet-stream";
        return new Reply(200, type, data);
    }

    private static String uploadUrl(Req r, String name) { return r.base() + UPLOADS + name; }

    // ---- Instagram stand-in ----

    private static Reply instaToken(Req r) {
        // Only `code` is checked. Instagram's token endpoint also requires and checks `client_id`,
        // `client_secret`, `redirect_uri` and `grant_type`, but these are ignored here, so any
        // request carrying a code that `addInstagramCode` registered gets a token.
        InstaAccount a = instaCodes.remove(r.p("code"));
        if (a == null) return json(400, obj("error_type", "OAuthException", "code", 400, "error_message", "Matching code was not found or was already used."));
        a.token = a.id + "." + hex(randomBytes(12));
        instaTokens.put(a.token, a);
        return json(obj("access_token", a.token, "user", obj("id", a.id, "username", a.username, "full_name", a.fullName,
                "profile_picture", uploadUrl(r, "insta_" + safeName(a.id) + ".png"))));
    }

    private static Reply instaUser(Req r, String id) {
        InstaAccount a = instaTokens.get(r.p("access_token"));
        if (a == null || !(a.id.equals(id) || id.equals("self")))
            return json(400, obj("meta", obj("code", 400, "error_type", "OAuthAccessTokenException", "error_message", "The access_token provided is invalid.")));
        // `bio` and `website` are always empty and the `media`, `follows` and `followed_by` counts
        // are always 0 in this stub, whereas Instagram answers with the account's own values.
        // `profile_picture` points at the placeholder image that `addInstagramCode` stored under
        // this server's uploads.
        return json(obj("data", obj("id", a.id, "username", a.username, "full_name", a.fullName,
                "profile_picture", uploadUrl(r, "insta_" + safeName(a.id) + ".png"), "bio", "", "website", "",
                "counts", obj("media", 0, "follows", 0, "followed_by", 0)), "meta", obj("code", 200)));
    }

    // ---- helpers ----

    private static User newUser() {
        User u = new User();
        u.id = nextUserId++;
        users.put(u.id, u);
        return u;
    }

    private static User user(String id) { return users.get((int) number(id)); }

    private static User byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private static void setPassword(User u, String password) {
        u.salt = hex(randomBytes(8));
        u.passwordHash = sha("SHA-256", u.salt + password);
    }

    private static void sendVerifyMail(User u, Req r) {
        if (u.verifyKey.isEmpty()) u.verifyKey = hex(randomBytes(16));
        u.mailFlag = 1;
        mails.add(new Mail("verify", u.email, u.id, u.verifyKey,
                r.base() + "/clients/app/api/verifymail.php?verify_user_id=" + u.id + "&verify_key=" + u.verifyKey));
    }

    private static Mail lastMail(String kind, String email) {
        synchronized (LOCK) {
            for (int i = mails.size() - 1; i >= 0; i--)
                if (mails.get(i).kind.equals(kind) && mails.get(i).to.equalsIgnoreCase(email)) return mails.get(i);
            return null;
        }
    }

    private static void addPurchase(int userId, String txn, String message, int credits) {
        Purchase p = new Purchase();
        p.userId = userId; p.transactionId = txn; p.message = message; p.credits = credits; p.date = now();
        purchases.add(p);
    }

    private static String field(User u, String f) {
        switch (f) {
            case "name": return u.name;
            case "username": return u.username;
            case "dob": return u.dob;
            case "gender": return u.gender;
            case "mobile": return u.mobile;
            case "profile_img": return u.profileImg;
            default: throw new IllegalArgumentException(f);
        }
    }

    private static void setField(User u, String f, String v) {
        switch (f) {
            case "name": u.name = v; break;
            case "email": u.email = v; break;
            case "fb_id": u.fbId = v; break;
            case "insta_id": u.instaId = v; break;
            case "username": u.username = v; break;
            case "dob": u.dob = v; break;
            case "gender": u.gender = v; break;
            case "mobile": u.mobile = v; break;
            case "access_token": u.accessToken = v; break;
            case "height": u.height = v; break;
            case "weight": u.weight = v; break;
            case "chest": u.chest = v; break;
            case "waist": u.waist = v; break;
            case "hip": u.hip = v; break;
            case "profile_img": u.profileImg = v; break;
            default: throw new IllegalArgumentException(f);
        }
    }

    private static JsonObject userJson(User u, String code, String message) {
        return obj("code", code, "message", message, "id", u.id, "name", u.name, "fb_id", u.fbId, "insta_id", u.instaId,
                "username", u.username, "email", u.email, "dob", u.dob, "gender", u.gender, "mobile", u.mobile,
                "verify", u.verify, "profile_img", u.profileImg, "height", u.height, "weight", u.weight,
                "chest", u.chest, "waist", u.waist, "hip", u.hip, "mail_flag", u.mailFlag);
    }

    /** The first object (depth first) that has the key: the gateway may nest its result. */
    private static JsonObject withKey(JsonObject o, String key) {
        if (o.has(key)) return o;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsString().trim().startsWith("{")) {
                try { v = JsonParser.parseString(v.getAsString()); } catch (RuntimeException ignored) { }
            }
            if (v.isJsonObject()) {
                JsonObject found = withKey(v.getAsJsonObject(), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JsonObject msg(String code, String message) { return obj("code", code, "message", message); }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v));
            o.add((String) kv[i], e);
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double number(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    private static Reply json(JsonElement body) { return json(200, body); }

    // JsonElement.toString keeps JSON nulls (feedback/rating of a chat without feedback).
    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String safeName(String s) { return s == null ? "" : s.replaceAll("[^A-Za-z0-9_.-]", ""); }

    private static String now() { return LocalDateTime.now().format(DATE); }

    private static byte[] randomBytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String sha(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer() { }
}
