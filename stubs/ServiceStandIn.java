// Stand-in for the two outside services, at the very URLs that the app names: the speech service
// of QwenAsrClient (dashscope.aliyuncs.com, dashscope-intl.aliyuncs.com), which hands the WAV to
// Debian's pocketsphinx_continuous, and the metrics service of ProductMetrics (metrics.example).
// HTTPS on 127.0.0.1:443 with its own certificate (stubs/standin.p12); the test JVM maps the names
// to it with -Djdk.net.hosts.file=stubs/hosts and trusts the certificate with
// -Djavax.net.ssl.trustStore.
package com.elnetia.codexmobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceStandIn {
    private final String key;
    /** Each installation's delivered events, and the deletion token it first came with. */
    final Map<String, JSONArray> events = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpsServer server;

    ServiceStandIn(String key) { this.key = key; }

    void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/compatible-mode/v1/chat/completions", exchange -> answer(exchange, true));
        server.createContext("/metrics/v1/", exchange -> answer(exchange, false));
        server.start();
    }

    void stop() { if (server != null) server.stop(0); }

    private void answer(HttpExchange exchange, boolean speech) {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (speech) speech(exchange, body);
            else metrics(exchange, body);
        } catch (Exception e) {
            try { ComputerHost.send(exchange, 400, "{\"error\":\"bad request\"}"); } catch (Exception ignored) {}
        }
    }

    private void speech(HttpExchange exchange, JSONObject body) throws Exception {
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            ComputerHost.send(exchange, 401, "{\"error\":\"invalid api key\"}");
            return;
        }
        String data = body.getJSONArray("messages").getJSONObject(0).getJSONArray("content").getJSONObject(0)
                .getJSONObject("input_audio").getString("data");
        String prefix = "data:audio/wav;base64,";
        if (!"qwen3-asr-flash".equals(body.optString("model")) || !data.startsWith(prefix)) {
            ComputerHost.send(exchange, 400, "{\"error\":\"unsupported model or audio\"}");
            return;
        }
        File wav = File.createTempFile("standin-", ".wav");
        try {
            Files.write(wav.toPath(), Base64.getDecoder().decode(data.substring(prefix.length())));
            // Recognition runs locally through pocketsphinx_continuous on the decoded WAV, whereas
            // the real DashScope service transcribes with the named Qwen ASR model, so transcripts
            // here differ in wording and quality from those the app gets in use.
            Process recognizer = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String transcript = new String(recognizer.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            recognizer.waitFor();
            JSONObject message = new JSONObject().put("content", transcript);
            // The reply carries only choices[0].message.content, whereas the real
            // OpenAI-compatible endpoint also returns fields such as id, model and usage, so code
            // that reads more than the message content finds nothing here.
            ComputerHost.send(exchange, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", message))).toString());
        } finally {
            wav.delete();
        }
    }

    private synchronized void metrics(HttpExchange exchange, JSONObject body) throws Exception {
        String installation = body.optString("installation"), token = body.optString("deletion_token");
        if (!"pocket".equals(body.optString("product")) || installation.isEmpty() || !token.matches("[0-9a-f]{64}")) {
            ComputerHost.send(exchange, 400, "{\"error\":\"bad identity\"}");
            return;
        }
        boolean forget = exchange.getRequestURI().getPath().endsWith("/forget");
        if (!token.equals(tokens.getOrDefault(installation, token)) || !forget && !exchange.getRequestURI().getPath().endsWith("/events")) {
            ComputerHost.send(exchange, 403, "{\"error\":\"forbidden\"}");
            return;
        }
        if (forget) {
            tokens.remove(installation);
            events.remove(installation);
        } else {
            tokens.put(installation, token);
            JSONArray batch = body.getJSONArray("events"), kept = events.computeIfAbsent(installation, k -> new JSONArray());
            for (int i = 0; i < batch.length(); i++) kept.put(batch.getJSONObject(i));
        }
        ComputerHost.send(exchange, 200, "{}");
    }
}
