/*
 * Runs a one-per-process HTTP server on the loopback address at a fixed port, with /api/ calls
 * routed by path and /images/ calls served from files under the base directory. start() creates
 * and binds it on first use, and every call to start() clears the recorded users, tokens and
 * uploads and rereads the served execution JSON. Each API call resolves its user from an authToken
 * query value or a header token. The sign-in paths hand out a new UUID token; other paths need a
 * known user and either record what was sent or answer from what was recorded. Tests read that
 * state through synchronized copies and can force error statuses or cut image answers short.
 */
package org.brineto.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's back end (app_api_host and app_image_host), which can't be had here: a
 * small HTTP server on this machine's loopback that answers every call the app makes from what
 * the app has sent it. Sign-in is a plain stand-in: any well-formed user name signs in. Drive
 * results are computed from the uploaded chunks. The image host serves the files of
 * stubs/backend/images.
 */
public class BackendServer {
    public static final int PORT = 18765;
    // A template zip's name: the template name, then its version.
    private static final Pattern TEMPLATE_ZIP = Pattern.compile("([A-Za-z_]+)(\\d+)\\.zip");
    private static BackendServer instance;

    private HttpServer mServer;
    private final File mImageDir;
    private final File mExecutionFile;

    // What the app has sent, kept until reset.
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<Integer, List<JSONObject>> mNotes = new HashMap<>();
    private final List<JSONObject> mReceipts = new ArrayList<>();
    private final Map<String, byte[]> mUploadedFiles = new LinkedHashMap<>();
    private final List<DriveChunk> mChunks = new ArrayList<>();
    private final Map<String, List<JSONObject>> mTravels = new HashMap<>();
    private final Map<Integer, Integer> mChosenDevices = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private String mExecution;
    private Headers mLastHeaders;
    private int mDownStatus;
    private int mNextUserId = 1001;
    private volatile int mDropImagesAfter = -1;

    private BackendServer(File baseDir) {
        mImageDir = new File(baseDir, "stubs/backend/images");
        mExecutionFile = new File(baseDir, "src/main/res/raw/obd.json");
    }

    /**
     * The one server of this process, started on first use and emptied of what earlier callers
     * sent.
     */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            BackendServer server = new BackendServer(new File(System.getProperty("enerfy.basedir", ".")));
            server.listen();
            instance = server;
        }
        instance.reset();
        return instance;
    }

    private void listen() throws IOException {
        // Another test run on this machine may hold the port: wait up to 3 minutes for it.
        long giveUp = System.currentTimeMillis() + 180000;
        while (mServer == null) {
            try {
                mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp)
                    throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        mServer.createContext("/api/", this::handleApi);
        mServer.createContext("/images/", this::handleImage);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public synchronized void reset() throws IOException {
        mTokens.clear();
        mUsers.clear();
        mNotes.clear();
        mReceipts.clear();
        mUploadedFiles.clear();
        mChunks.clear();
        mTravels.clear();
        mChosenDevices.clear();
        mRequests.clear();
        mDownStatus = 0;
        mDropImagesAfter = -1;
        mExecution = new String(Files.readAllBytes(mExecutionFile.toPath()), StandardCharsets.UTF_8);
    }

    // ----- What tests and the start example read and set -----

    /** The user object the back end keeps for a user name (created on first sign-in). */
    public synchronized JSONObject user(String username) {
        return mUsers.get(username);
    }

    /** Queues a note for the user's next v2/Notifications poll. */
    public synchronized void addNote(int userId, JSONObject note) {
        mNotes.computeIfAbsent(userId, k -> new ArrayList<>()).add(note);
    }

    public synchronized List<JSONObject> receipts() {
        return new ArrayList<>(mReceipts);
    }

    public synchronized Map<String, byte[]> uploadedFiles() {
        return new LinkedHashMap<>(mUploadedFiles);
    }

    public synchronized List<DriveChunk> chunks() {
        return new ArrayList<>(mChunks);
    }

    public synchronized List<JSONObject> travels(String serialNo) {
        return new ArrayList<>(mTravels.getOrDefault(serialNo, Collections.emptyList()));
    }

    public synchronized Integer chosenDevice(int userId) {
        return mChosenDevices.get(userId);
    }

    /** Paths (with query) of the calls received on both hosts, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The headers of the last API call received. */
    public synchronized Headers lastHeaders() {
        return mLastHeaders;
    }

    /**
     * Answers every API call with this status and no body, as the host does while the service is
     * down; 0 to serve again.
     */
    public synchronized void setDown(int status) {
        mDownStatus = status;
    }

    /** Replaces the execution that getOBDComputers serves. */
    public synchronized void setExecution(String json) {
        mExecution = json;
    }

    /** Image answers break off after that many bytes, as when the network drops (-1: whole). */
    public void dropImagesAfter(int bytes) {
        mDropImagesAfter = bytes;
    }

    // ----- HTTP -----

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                mRequests.add(exchange.getRequestURI().toString());
            }
            Answer answer = route(exchange, path, query, body);
            send(exchange, answer.status, answer.body.getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/images/".length());
        synchronized (this) {
            mRequests.add(exchange.getRequestURI().toString());
        }
        File file = new File(mImageDir, path).getCanonicalFile();
        if (!file.getPath().startsWith(mImageDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        if (mDropImagesAfter >= 0) {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(file.toPath()), 0, mDropImagesAfter);
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    private static class Answer {
        final int status;
        final String body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = String.valueOf(body);
        }
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    /** A body that reports one error: {"errors":[message]}. */
    private static JSONObject errors(String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(message));
    }

    /** A body that reports no errors: {"errors":[]}. */
    private static JSONObject noErrors() throws JSONException {
        return new JSONObject().put("errors", new JSONArray());
    }

    private static Answer error(String message) throws JSONException {
        return ok(errors(message));
    }

    private synchronized Answer route(HttpExchange exchange, String path, Map<String, String> query, byte[] body)
            throws JSONException {
        String headerToken = exchange.getRequestHeaders().getFirst("X-AuthToken");
        if (headerToken == null)
            headerToken = exchange.getRequestHeaders().getFirst("Auth-token");
        String token = query.containsKey("authToken") && mTokens.containsKey(query.get("authToken"))
                ? query.get("authToken") : headerToken;
        String username = token != null ? mTokens.get(token) : null;
        JSONObject user = username != null ? mUsers.get(username) : null;
        String text = new String(body, StandardCharsets.UTF_8);
        mLastHeaders = exchange.getRequestHeaders();
        if (mDownStatus != 0)
            return new Answer(mDownStatus, "");

        switch (path) {
            case "login":
                return signIn(query.get("username"));
            case "loginVia":
                return signIn(query.get("authToken"));
            case "createLogin":
                return signIn(createLoginName(text));
        }
        if (user == null)
            return path.startsWith("v2/") || path.startsWith("DriveService.svc/")
                    ? new Answer(401, errors("Not logged in"))
                    : error("Not logged in");
        int userId = user.getInt("userId");

        switch (path) {
            case "v2/Notifications": {
                List<JSONObject> notes = mNotes.remove(userId);
                return ok(new JSONArray(notes != null ? notes : Collections.emptyList()));
            }
            case "v2/pushregister/receipt":
                mReceipts.add(new JSONObject(text));
                return ok(1);
            case "appTemplates":
                return ok(templates(user.optInt("packageId", 1)));
            case "uploadFile":
                mUploadedFiles.putAll(MultipartForm.files(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                return ok(noErrors());
            case "DriveService.svc/AddDrive4":
                mChunks.add(DriveChunk.parse(userId, text));
                return ok(noErrors());
            case "v2/drive/lastpartial":
                return partial(userId, query.get("boxId"), false);
            case "v2/drive/lastpartial2":
                return partial(userId, null, true);
            case "v2/drive/mini":
                if ("POST".equals(exchange.getRequestMethod())) {
                    JSONObject posted = new JSONObject(text);
                    JSONArray travels = posted.getJSONArray("travels");
                    List<JSONObject> kept = mTravels.computeIfAbsent(posted.getString("serialNo"), k -> new ArrayList<>());
                    for (int i = 0; i < travels.length(); ++i)
                        kept.add(travels.getJSONObject(i));
                    return ok(new JSONObject());
                } else {
                    List<JSONObject> kept = mTravels.get(query.get("serialNo"));
                    if (kept == null || kept.isEmpty())
                        return new Answer(404, errors("No travels"));
                    int last = -1;
                    for (JSONObject travel : kept)
                        last = Math.max(last, travel.getInt("travelId"));
                    return ok(new JSONObject().put("lastTravelId", last));
                }
            case "getOBDComputers":
                return ok(mExecution);
            case "setLatestOBDComputer":
                mChosenDevices.put(userId, Integer.valueOf(query.get("computerId")));
                return ok(noErrors());
            default:
                return new Answer(404, errors("Unknown call " + path));
        }
    }

    private Answer signIn(String username) throws JSONException {
        if (username == null || !username.matches("[\\w.@+-]+"))
            return error("Invalid user name or password");
        JSONObject user = mUsers.get(username);
        if (user == null) {
            user = new JSONObject();
            user.put("userId", mNextUserId++);
            user.put("username", username);
            user.put("sendDriveDataInterval", 300);
            user.put("nonObdTimeout", 7200);
            user.put("packageId", 1);
            user.put("pluginData", new JSONObject().put("insurances", new JSONArray()));
            mUsers.put(username, user);
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, username);
        return ok(new JSONObject().put("authToken", token).put("user", user));
    }

    /**
     * createLogin takes the new user's name from a JSON or form body ("username" or "email").
     */
    private static String createLoginName(String body) {
        try {
            JSONObject json = new JSONObject(body);
            return json.optString("username", json.optString("email", null));
        } catch (JSONException e) {
            Map<String, String> form = parseForm(body);
            return form.containsKey("username") ? form.get("username") : form.get("email");
        }
    }

    /**
     * The package's templates: every zip under images/templates, named by template name and
     * version ("basic1.zip" is template "basic" version 1). The whole package is listed whatever
     * templateVersions the app says it holds; the app skips the versions it has.
     */
    private JSONObject templates(int packageId) throws JSONException {
        JSONArray templates = new JSONArray();
        File[] zips = new File(mImageDir, "templates").listFiles();
        if (zips != null) {
            Arrays.sort(zips);
            for (File zip : zips) {
                Matcher m = TEMPLATE_ZIP.matcher(zip.getName());
                if (!m.matches())
                    continue;
                templates.put(new JSONObject()
                        .put("templateName", m.group(1))
                        .put("templateVersion", Integer.parseInt(m.group(2)))
                        .put("replaceTime", 0)
                        .put("templateUrl", "/templates"));
            }
        }
        JSONObject pkg = new JSONObject().put("packageId", packageId).put("templates", templates);
        return new JSONObject().put("packages", new JSONArray().put(pkg));
    }

    /**
     * The result of the user's latest drive, over all its chunks received: by box (serial
     * number), or the drive still going on (no final chunk yet). 404 when there is none.
     */
    private Answer partial(int userId, String boxId, boolean ongoingOnly) throws JSONException {
        DriveChunk latest = null;
        for (DriveChunk chunk : mChunks) {
            if (chunk.userId != userId || (boxId != null && !boxId.equals(chunk.serialNo)))
                continue;
            if (latest == null || chunk.driveStartTime >= latest.driveStartTime)
                latest = chunk;
        }
        List<DriveChunk> drive = new ArrayList<>();
        boolean finished = false;
        for (DriveChunk chunk : mChunks) {
            if (latest != null && chunk.userId == userId && chunk.driveStartTime == latest.driveStartTime) {
                drive.add(chunk);
                finished |= chunk.finalChunk;
            }
        }
        if (latest == null || (ongoingOnly && finished))
            return new Answer(404, errors("No drive"));
        JSONObject user = null;
        for (JSONObject u : mUsers.values())
            if (u.getInt("userId") == userId)
                user = u;
        boolean insured = user != null && user.getJSONObject("pluginData").getJSONArray("insurances").length() > 0;
        return ok(DriveChunk.result(drive, insured));
    }

    // ----- helpers -----

    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return form;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
