/*
 * Stand-in for the study server the app's client (org.callatra.bridge) talks to. The real server
 * can't be had, so this small one keeps everything in memory and listens on a loopback port: accounts
 * by e-mail, consent signatures per subpopulation, e-mailed sign-in links (written to its log and
 * kept in a mailbox instead of being sent), sessions, each account's 21-day schedule, activity
 * updates, encrypted uploads (decrypted with the study key and kept), participant updates and
 * data-download requests.
 *
 * Start it with: mvn -B -q compile exec:java -Dexec.mainClass=org.callatra.studyserver.StudyServer
 * (optional -Dexec.args=PORT; the app's settings, res/raw/bridge_config.json, name port 8099).
 */
package org.callatra.studyserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;

/**
 * handle reads a request's body and routes it while holding the server's lock, so routes, getMail,
 * getReceivedUploads and publishSurvey touch the maps one at a time; an Answer becomes its status
 * and message, any other exception a 500, a null result an empty object. route takes PUT /s3/{id}
 * as raw bytes before parsing JSON; sign-up, e-mail link and sign-in need no session, the rest a
 * Bridge-Session token, and all but sign-out and consent signing every required consent, else 412
 * with the session. An upload is created, then PUT with a matching MD5, then completed: decrypted
 * with the study key and unzipped.
 */
public class StudyServer {

    public static final String STUDY_ID = "blood-pressure";

    static final String SESSION_HEADER = "Bridge-Session";

    static final int STUDY_DAYS = 21;

    static final int CLIENT_DATA_MAX_CHARS = 64 * 1024;

    static final List<String> DAILY_TASKS = Arrays.asList("Morning", "Body and Mind", "Night", "Blood Pressure");

    static final List<String> ONE_TIME_TASKS = Arrays.asList("Background Survey", "Baseline", "WatchBaseline",
            "Feedback", "Reminders", "Enhance Profile Physical Health", "Enhance Profile Financial Strain",
            "Enhance Profile Interpersonal Stress", "Enhance Profile Work Stress", "Enhance Profile Social Life",
            "Enhance Profile Past Negative Experiences", "Enhance Profile Early Life",
            "Enhance Profile Current Stress Scale", "Enhance Profile Well Being", "Enhance Profile Well Being 2",
            "Enhance Profile The Future", "Enhance Profile Feelings About Others", "Enhance Profile Personality",
            "Enhance Profile Media Exposure", "Enhance Profile Manage Your Feelings",
            "Enhance Profile Social Perceptions", "Enhance Profile Internet Gaming",
            "Enhance Profile Parenting Experiences", "Enhance Profile Connections With Others");

    /** Subpopulation GUID to whether its consent is required. */
    static final Map<String, Boolean> SUBPOPULATIONS = new LinkedHashMap<String, Boolean>() {{
        put("samsung-blood-pressure", true);
        put("41229cc9-4b57-40a1-adc0-13c5d2b313b7", false);
    }};

    private static final Pattern UPLOAD_COMPLETE = Pattern.compile("/uploads/([^/]+)/complete");
    private static final Pattern UPLOAD_FILE = Pattern.compile("/s3/([^/]+)");
    private static final Pattern CONSENT = Pattern.compile("/subpopulations/([^/]+)/consents/signature");
    private static final Pattern SURVEY = Pattern.compile("/surveys/([^/]+)/revisions/([^/]+)");

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final PrivateKey studyKey;
    private final String baseUrl;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, List<String>> mailbox = new HashMap<>();
    private final Map<String, Upload> pendingUploads = new HashMap<>();
    private final List<ReceivedUpload> receivedUploads = new ArrayList<>();
    private final List<JsonObject> surveys = new ArrayList<>();

    /** An upload as received and decrypted: who sent it and the archive's files by name. */
    public static class ReceivedUpload {
        public final String email;
        public final String name;
        public final Map<String, byte[]> files;

        ReceivedUpload(String email, String name, Map<String, byte[]> files) {
            this.email = email;
            this.name = name;
            this.files = files;
        }
    }

    static class Account {
        final String email;
        final DateTime createdOn = DateTime.now();
        String firstName;
        String lastName;
        String signInToken;
        JsonObject attributes = new JsonObject();
        final Map<String, JsonObject> consents = new HashMap<>();
        final List<JsonObject> activities = new ArrayList<>();
        final List<JsonObject> dataDownloads = new ArrayList<>();

        Account(String email) {
            this.email = email;
        }
    }

    static class Upload {
        final Account account;
        final JsonObject request;
        byte[] content;

        Upload(Account account, JsonObject request) {
            this.account = account;
            this.request = request;
        }
    }

    /** An error answer: its HTTP status and message. */
    static class Answer extends Exception {
        final int status;
        final JsonObject body;

        Answer(int status, String message) {
            this(status, message, new JsonObject());
        }

        Answer(int status, String message, JsonObject body) {
            super(message);
            this.status = status;
            this.body = body;
            body.addProperty("message", message);
        }
    }

    private StudyServer(int port) throws Exception {
        studyKey = loadStudyKey();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /** Starts the stand-in on the loopback port; 0 picks a free one. */
    public static StudyServer start(int port) throws Exception {
        return new StudyServer(port);
    }

    public static void main(String[] args) throws Exception {
        StudyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        log("Study server stand-in listening on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The messages "e-mailed" to the address, oldest first. */
    public synchronized List<String> getMail(String email) {
        return new ArrayList<>(mailbox.getOrDefault(email.toLowerCase(Locale.ROOT), Collections.emptyList()));
    }

    public synchronized List<ReceivedUpload> getReceivedUploads() {
        return new ArrayList<>(receivedUploads);
    }

    /** Publishes a revision of a survey; returns its createdOn. */
    public synchronized DateTime publishSurvey(String guid, String identifier, String name) {
        JsonObject survey = new JsonObject();
        DateTime createdOn = DateTime.now();
        survey.addProperty("guid", guid);
        survey.addProperty("identifier", identifier);
        survey.addProperty("name", name);
        survey.addProperty("createdOn", createdOn.toString());
        surveys.add(survey);
        return createdOn;
    }

    private static void log(String message) {
        System.out.println("[study server] " + message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            synchronized (this) {
                body = route(exchange, request);
            }
            status = 200;
        } catch (Answer answer) {
            status = answer.status;
            body = answer.body;
        } catch (Exception e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e));
            body = error;
        }
        byte[] out = (body == null ? "{}" : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(out);
        }
    }

    private JsonElement route(HttpExchange exchange, byte[] requestBytes) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ("PUT".equals(method) && (m = UPLOAD_FILE.matcher(path)).matches()) {
            return receiveUploadFile(m.group(1), requestBytes, exchange.getRequestHeaders().getFirst("Content-MD5"));
        }
        String json = new String(requestBytes, StandardCharsets.UTF_8);
        JsonElement request = json.isEmpty() ? new JsonObject() : new JsonParser().parse(json);
        if ("POST".equals(method) && "/auth/signUp".equals(path)) {
            return signUp(request.getAsJsonObject());
        } else if ("POST".equals(method) && "/auth/email".equals(path)) {
            return requestEmailSignIn(request.getAsJsonObject());
        } else if ("POST".equals(method) && "/auth/email/signIn".equals(path)) {
            return signIn(request.getAsJsonObject());
        }
        String token = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        Account account = token == null ? null : sessions.get(token);
        if (account == null) {
            throw new Answer(401, "Not signed in.");
        }
        if ("POST".equals(method) && "/auth/signOut".equals(path)) {
            sessions.remove(token);
            return null;
        } else if ("POST".equals(method) && (m = CONSENT.matcher(path)).matches()) {
            return signConsent(account, token, m.group(1), request.getAsJsonObject());
        }
        requireConsents(account, token);
        if ("GET".equals(method) && "/activities".equals(path)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            return getActivities(account, DateTime.parse(query.get("startTime")), DateTime.parse(query.get("endTime")));
        } else if ("POST".equals(method) && "/activities".equals(path)) {
            return updateActivities(account, request.getAsJsonArray());
        } else if ("POST".equals(method) && "/participants/self".equals(path)) {
            return updateParticipant(account, request.getAsJsonObject());
        } else if ("POST".equals(method) && "/participants/self/dataDownload".equals(path)) {
            return requestDataDownload(account, request.getAsJsonObject());
        } else if ("POST".equals(method) && "/uploads".equals(path)) {
            return createUpload(account, request.getAsJsonObject());
        } else if ("POST".equals(method) && (m = UPLOAD_COMPLETE.matcher(path)).matches()) {
            return completeUpload(m.group(1));
        } else if ("GET".equals(method) && (m = SURVEY.matcher(path)).matches()) {
            return getSurvey(m.group(1), m.group(2));
        }
        throw new Answer(404, "No such call: " + method + " " + path);
    }

    private JsonElement signUp(JsonObject request) throws Answer {
        checkStudy(request);
        String email = string(request, "email").toLowerCase(Locale.ROOT);
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(email);
            accounts.put(email, account);
            createSchedule(account);
            mailSignInLink(account, "verifyEmail.html");
        }
        return null;
    }

    private JsonElement requestEmailSignIn(JsonObject request) throws Answer {
        checkStudy(request);
        mailSignInLink(findAccount(string(request, "email")), "startSession.html");
        return null;
    }

    private JsonElement signIn(JsonObject request) throws Answer {
        checkStudy(request);
        Account account = findAccount(string(request, "email"));
        if (account.signInToken == null || !account.signInToken.equals(string(request, "token"))) {
            throw new Answer(401, "The sign-in token is not valid.");
        }
        account.signInToken = null;
        String sessionToken = UUID.randomUUID().toString();
        sessions.put(sessionToken, account);
        requireConsents(account, sessionToken);
        return session(account, sessionToken);
    }

    private JsonElement signConsent(Account account, String token, String guid, JsonObject signature) throws Answer {
        if (!SUBPOPULATIONS.containsKey(guid)) {
            throw new Answer(404, "Subpopulation not found.");
        }
        signature.addProperty("signedOn", DateTime.now().toString());
        account.consents.put(guid, signature);
        return session(account, token);
    }

    private JsonElement getActivities(Account account, DateTime start, DateTime end) {
        JsonArray items = new JsonArray();
        for (JsonObject activity : account.activities) {
            boolean oneTime = !activity.has("expiresOn");
            if (oneTime || (DateTime.parse(string(activity, "scheduledOn")).isBefore(end)
                    && DateTime.parse(string(activity, "expiresOn")).isAfter(start))) {
                items.add(activity);
            }
        }
        JsonObject list = new JsonObject();
        list.add("items", items);
        return list;
    }

    private JsonElement updateActivities(Account account, JsonArray updates) throws Answer {
        for (JsonElement element : updates) {
            JsonObject update = element.getAsJsonObject();
            JsonObject activity = null;
            for (JsonObject candidate : account.activities) {
                if (string(candidate, "guid").equals(string(update, "guid"))) {
                    activity = candidate;
                }
            }
            if (activity == null) {
                throw new Answer(404, "Activity not found.");
            }
            if (update.has("clientData") && update.get("clientData").toString().length() > CLIENT_DATA_MAX_CHARS) {
                throw new Answer(400, "Client data too large for " + string(update, "guid"));
            }
            for (String field : Arrays.asList("startedOn", "finishedOn", "clientData")) {
                if (update.has(field)) {
                    activity.add(field, update.get(field));
                }
            }
        }
        return null;
    }

    private JsonElement updateParticipant(Account account, JsonObject participant) {
        if (participant.has("firstName")) {
            account.firstName = string(participant, "firstName");
        }
        if (participant.has("lastName")) {
            account.lastName = string(participant, "lastName");
        }
        if (participant.has("attributes")) {
            account.attributes = participant.getAsJsonObject("attributes");
        }
        return null;
    }

    private JsonElement requestDataDownload(Account account, JsonObject range) {
        account.dataDownloads.add(range);
        mail(account.email, "Your study data from " + string(range, "startDate") + " to "
                + string(range, "endDate") + ": " + account.activities.size() + " activities, "
                + countUploads(account) + " uploads.");
        return null;
    }

    private JsonElement createUpload(Account account, JsonObject request) {
        String id = UUID.randomUUID().toString();
        pendingUploads.put(id, new Upload(account, request));
        JsonObject session = new JsonObject();
        session.addProperty("id", id);
        session.addProperty("url", baseUrl + "s3/" + id);
        return session;
    }

    private JsonElement receiveUploadFile(String id, byte[] content, String md5) throws Exception {
        Upload upload = pendingUploads.get(id);
        if (upload == null) {
            throw new Answer(404, "Upload not found.");
        }
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
        if (!digest.equals(md5) || !digest.equals(string(upload.request, "contentMd5"))) {
            throw new Answer(400, "Content-MD5 does not match the upload.");
        }
        upload.content = content;
        return null;
    }

    private JsonElement completeUpload(String id) throws Exception {
        Upload upload = pendingUploads.get(id);
        if (upload == null || upload.content == null) {
            throw new Answer(400, "Upload " + id + " has no file.");
        }
        CMSEnvelopedData envelope = new CMSEnvelopedData(upload.content);
        RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
        byte[] zip = recipient.getContent(new JceKeyTransEnvelopedRecipient(studyKey).setProvider(new BouncyCastleProvider()));
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                files.put(entry.getName(), readAll(in));
            }
        }
        pendingUploads.remove(id);
        receivedUploads.add(new ReceivedUpload(upload.account.email, string(upload.request, "name"), files));
        log("Upload " + string(upload.request, "name") + " from " + upload.account.email + ": " + files.keySet());
        return null;
    }

    private JsonElement getSurvey(String guid, String revision) throws Answer {
        JsonObject found = null;
        for (JsonObject survey : surveys) {
            if (string(survey, "guid").equals(guid) && ("published".equals(revision)
                    || DateTime.parse(string(survey, "createdOn")).isEqual(DateTime.parse(revision)))) {
                found = survey;
            }
        }
        if (found == null) {
            throw new Answer(404, "Survey not found.");
        }
        return found;
    }

    private void createSchedule(Account account) {
        for (String task : ONE_TIME_TASKS) {
            account.activities.add(activity(task, account.createdOn, null));
        }
        DateTime day = account.createdOn.withTimeAtStartOfDay();
        for (int i = 0; i < STUDY_DAYS; i++, day = day.plusDays(1)) {
            for (String task : DAILY_TASKS) {
                account.activities.add(activity(task, day, day.plusDays(1)));
            }
        }
    }

    private static JsonObject activity(String task, DateTime scheduledOn, DateTime expiresOn) {
        JsonObject activity = new JsonObject();
        activity.addProperty("guid", UUID.randomUUID() + ":" + scheduledOn);
        activity.addProperty("scheduledOn", scheduledOn.toString());
        if (expiresOn != null) {
            activity.addProperty("expiresOn", expiresOn.toString());
        }
        JsonObject taskReference = new JsonObject();
        taskReference.addProperty("identifier", task);
        JsonObject info = new JsonObject();
        info.addProperty("label", task);
        info.add("task", taskReference);
        activity.add("activity", info);
        return activity;
    }

    private void requireConsents(Account account, String sessionToken) throws Answer {
        for (Map.Entry<String, Boolean> subpopulation : SUBPOPULATIONS.entrySet()) {
            if (subpopulation.getValue() && !account.consents.containsKey(subpopulation.getKey())) {
                throw new Answer(412, "Consent is required before continuing.", session(account, sessionToken));
            }
        }
    }

    private JsonObject session(Account account, String sessionToken) {
        JsonObject session = new JsonObject();
        session.addProperty("sessionToken", sessionToken);
        session.addProperty("email", account.email);
        session.addProperty("createdOn", account.createdOn.toString());
        session.addProperty("firstName", account.firstName);
        session.addProperty("lastName", account.lastName);
        session.add("attributes", account.attributes);
        JsonObject statuses = new JsonObject();
        for (Map.Entry<String, Boolean> subpopulation : SUBPOPULATIONS.entrySet()) {
            JsonObject status = new JsonObject();
            status.addProperty("subpopulationGuid", subpopulation.getKey());
            status.addProperty("required", subpopulation.getValue());
            status.addProperty("consented", account.consents.containsKey(subpopulation.getKey()));
            statuses.add(subpopulation.getKey(), status);
        }
        session.add("consentStatuses", statuses);
        return session;
    }

    private void mailSignInLink(Account account, String page) {
        account.signInToken = UUID.randomUUID().toString().replace("-", "");
        try {
            mail(account.email, "http://localhost/" + page + "?email="
                    + URLEncoder.encode(account.email, "UTF-8") + "&token=" + account.signInToken);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void mail(String email, String message) {
        mailbox.computeIfAbsent(email, k -> new ArrayList<>()).add(message);
        log("mail to " + email + ": " + message);
    }

    private int countUploads(Account account) {
        int count = 0;
        for (ReceivedUpload upload : receivedUploads) {
            count += upload.email.equals(account.email) ? 1 : 0;
        }
        return count;
    }

    private Account findAccount(String email) throws Answer {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            throw new Answer(404, "Account not found.");
        }
        return account;
    }

    private static void checkStudy(JsonObject request) throws Answer {
        if (!STUDY_ID.equals(string(request, "study"))) {
            throw new Answer(400, "Unknown study.");
        }
    }

    private static String string(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static PrivateKey loadStudyKey() throws Exception {
        try (InputStream in = StudyServer.class.getResourceAsStream("study_private_key.pem")) {
            String pem = new String(readAll(in), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }
}
