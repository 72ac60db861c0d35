package com.evsadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the EvsaDex server, which is not part of this repository: a small HTTP server on
 * 127.0.0.1 (a free port) for runs and tests. It serves the endpoints the app calls, hands out
 * commands queued by the run once each, and records every request (path and JSON body).
 */
public final class FindServerStub implements AutoCloseable {

    /** One request as it arrived. */
    public static final class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, ArrayDeque<String>> pendingCmds = new HashMap<>();
    private final Map<String, JSONArray> seekPings = new HashMap<>();
    private final Map<String, JSONArray> meshInbox = new HashMap<>();

    public FindServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The serverOrigin to hand to the app. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues a command for pending-cmd of that install. */
    public synchronized void queueCmd(String installId, String cmd) {
        pendingCmds.computeIfAbsent(installId, k -> new ArrayDeque<>()).add(cmd);
    }

    /** Queues a seek ping of that kind for the space. */
    public synchronized void queueSeekPing(String spaceCode, String kind) throws JSONException {
        seekPings.computeIfAbsent(spaceCode, k -> new JSONArray()).put(new JSONObject().put("kind", kind));
    }

    /** Queues a mesh find_cmd for the space. */
    public synchronized void queueMeshCmd(String spaceCode, String cmd, long ts) throws JSONException {
        JSONObject payload = new JSONObject().put("type", "find_cmd").put("cmd", cmd).put("ts", ts);
        meshInbox.computeIfAbsent(spaceCode, k -> new JSONArray())
                .put(new JSONObject().put("payload", payload).put("at", ts));
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        int code;
        try {
            code = "POST".equals(ex.getRequestMethod()) ? answer(path, raw, reply) : 405;
        } catch (JSONException e) {
            code = 400;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Records the request and fills the reply; returns the status code. */
    private synchronized int answer(String path, String raw, JSONObject reply) throws JSONException {
        JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        requests.add(new Request(path, body));
        if (path.equals("/api/find-som/pending-cmd")) {
            ArrayDeque<String> queue = pendingCmds.get(body.optString("install_id"));
            String cmd = queue != null ? queue.poll() : null;
            reply.put("has_cmd", cmd != null);
            if (cmd != null) reply.put("cmd", cmd);
        } else if (path.startsWith("/api/space-presence/")) {
            String space = path.substring("/api/space-presence/".length());
            JSONArray pings = seekPings.remove(space);
            JSONArray mesh = meshInbox.remove(space);
            reply.put("seek_pings", pings != null ? pings : new JSONArray());
            reply.put("mesh_inbox", mesh != null ? mesh : new JSONArray());
        } else if (path.equals("/api/find-som/presence") || path.equals("/api/find-som/loc-ping")
                || path.equals("/api/find-som/ack-stop") || path.equals("/api/find-som/push-register")
                || path.equals("/api/space/push/register-wake")) {
            reply.put("ok", true);
        } else {
            return 404;
        }
        return 200;
    }
}
