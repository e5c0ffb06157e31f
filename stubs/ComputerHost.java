// Stand-in for the host that the app pairs with, which serves the user's computers. It keeps the
// computers, projects and tasks of stubs/computers.json in memory and answers the host's protocol
// (README) on a loopback port; the pairing code is given at start.
package com.elnetia.codexmobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ComputerHost {
    private final String code;
    private final Set<String> tokens = new HashSet<>();
    final JSONArray computers;
    private HttpServer server;

    ComputerHost(String code) throws IOException, JSONException {
        this.code = code;
        computers = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/computers.json")), StandardCharsets.UTF_8)).getJSONArray("computers");
    }

    /** Starts on a free loopback port and returns the address to pair with. */
    String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, new JSONObject().toString());
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if ("POST".equals(method) && "pair".equals(path[0])) {
            if (!code.equals(body.optString("code"))) {
                error(exchange, 403, "配对码不正确");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, new JSONObject().put("token", token).toString());
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            error(exchange, 401, "未配对");
            return;
        }
        if (path.length == 1 && "computers".equals(path[0]) && "GET".equals(method)) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < computers.length(); i++) {
                JSONObject computer = computers.getJSONObject(i);
                list.put(new JSONObject().put("id", computer.getString("id")).put("name", computer.getString("name")));
            }
            send(exchange, 200, new JSONObject().put("computers", list).toString());
            return;
        }
        int index = path.length > 1 && "computers".equals(path[0]) ? find(computers, path[1]) : -1;
        if (index < 0) {
            error(exchange, 404, "没有这台电脑");
            return;
        }
        JSONObject computer = computers.getJSONObject(index);
        String call = method + " " + (path.length > 2 ? path[2] : "");
        if ("DELETE ".equals(call)) {
            computers.remove(index);
            send(exchange, 200, "{}");
        } else if ("GET tasks".equals(call)) {
            send(exchange, 200, new JSONObject().put("items", tasks(computer)).toString());
        } else if ("GET projects".equals(call)) {
            send(exchange, 200, new JSONObject().put("items", projects(computer)).toString());
        } else if ("POST handoff".equals(call)) {
            handoff(exchange, computer, body);
        } else {
            error(exchange, 404, "没有这个接口");
        }
    }

    private void handoff(HttpExchange exchange, JSONObject computer, JSONObject body) throws Exception {
        String text = body.optString("text").trim();
        if (text.isEmpty()) {
            error(exchange, 400, "指令是空的");
            return;
        }
        JSONArray tasks = computer.getJSONArray("tasks");
        JSONObject task;
        if (body.has("task_id")) {
            int index = find(tasks, body.getString("task_id"));
            if (index < 0) {
                error(exchange, 404, "没有这个任务");
                return;
            }
            task = tasks.getJSONObject(index);
        } else {
            JSONArray projects = projects(computer);
            int index = find(projects, body.optString("project_id"));
            String cwd = body.optString("cwd");
            if (index < 0 || !contains(projects.getJSONObject(index).getJSONArray("availableRoots"), cwd)) {
                error(exchange, 400, "这个目录不在项目的可用目录中");
                return;
            }
            task = new JSONObject().put("id", "t" + UUID.randomUUID()).put("title", text.split("\n")[0]).put("cwd", cwd);
            tasks.put(task);
        }
        if (!task.has("messages")) task.put("messages", new JSONArray());
        task.getJSONArray("messages").put(text);
        task.put("updated_at", System.currentTimeMillis());
        send(exchange, 200, new JSONObject().put("task", task).toString());
    }

    /** The tasks, newest first, each with the project that holds its folder. */
    private JSONArray tasks(JSONObject computer) throws JSONException {
        JSONArray projects = projects(computer);
        List<JSONObject> result = new ArrayList<>();
        JSONArray tasks = computer.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONObject item = new JSONObject().put("id", task.getString("id")).put("title", task.getString("title"))
                    .put("cwd", task.getString("cwd")).put("updated_at", task.getLong("updated_at"));
            for (int p = 0; p < projects.length(); p++) {
                if (contains(projects.getJSONObject(p).getJSONArray("taskIds"), task.getString("id"))) item.put("project_id", projects.getJSONObject(p).getString("id"));
            }
            result.add(item);
        }
        result.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("updated_at")).reversed());
        return new JSONArray(result);
    }

    /**
     * The seeded projects with the roots that are folders on this machine, and an inferred
     * project for each folder of a task that lies in no project's roots.
     */
    private JSONArray projects(JSONObject computer) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray seeded = computer.getJSONArray("projects");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject project = seeded.getJSONObject(i);
            result.put(new JSONObject().put("id", project.getString("id")).put("name", project.getString("name"))
                    .put("roots", project.getJSONArray("roots")).put("inferred", false).put("taskIds", new JSONArray()));
        }
        JSONArray tasks = computer.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            String cwd = tasks.getJSONObject(i).getString("cwd");
            JSONObject owner = null;
            for (int p = 0; p < result.length() && owner == null; p++) {
                JSONArray roots = result.getJSONObject(p).getJSONArray("roots");
                for (int r = 0; r < roots.length(); r++) {
                    if (cwd.equals(roots.getString(r)) || cwd.startsWith(roots.getString(r) + "/")) owner = result.getJSONObject(p);
                }
            }
            if (owner == null) {
                owner = new JSONObject().put("id", "inferred:" + cwd).put("name", new File(cwd).getName())
                        .put("roots", new JSONArray().put(cwd)).put("inferred", true).put("taskIds", new JSONArray());
                result.put(owner);
            }
            owner.getJSONArray("taskIds").put(tasks.getJSONObject(i).getString("id"));
        }
        for (int p = 0; p < result.length(); p++) {
            JSONObject project = result.getJSONObject(p);
            JSONArray roots = project.getJSONArray("roots"), available = new JSONArray();
            for (int r = 0; r < roots.length(); r++) if (new File(roots.getString(r)).isDirectory()) available.put(roots.getString(r));
            project.put("availableRoots", available).put("available", available.length() > 0)
                    .put("taskCount", project.getJSONArray("taskIds").length());
        }
        return result;
    }

    private static int find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return i;
        return -1;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) if (values.getString(i).equals(value)) return true;
        return false;
    }

    private static void error(HttpExchange exchange, int status, String message) throws Exception {
        send(exchange, status, new JSONObject().put("error", message).toString());
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
