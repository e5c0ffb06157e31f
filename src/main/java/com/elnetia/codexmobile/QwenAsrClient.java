/*
 * Sends a recorded WAV file to a speech-recognition chat-completions endpoint and returns the
 * transcript. transcribe cleans the key with QwenApiKey.normalize and checks the file. It then
 * embeds the file as a base64 data URI in a request built by SpeechProtocol, posts it, and parses
 * the reply with SpeechProtocol. A Cancellation shared with another thread is checked between
 * steps and can disconnect the live connection, and Transport lets the connection factory be
 * replaced.
 */
package com.elnetia.codexmobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class QwenAsrClient {
    interface Transport {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final Transport transport;

    QwenAsrClient() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    QwenAsrClient(Transport transport) {
        this.transport = transport;
    }

    static URL endpoint(String region) throws MalformedURLException {
        // Only beijing and singapore are accepted, and singapore selects the international host.
        // Any other value, null included, throws IllegalArgumentException.
        if (!"beijing".equals(region) && !"singapore".equals(region)) {
            throw new IllegalArgumentException("请选择北京或新加坡地域");
        }
        String host = "singapore".equals(region) ? "dashscope-intl" : "dashscope";
        return new URL("https://" + host + ".aliyuncs.com/compatible-mode/v1/chat/completions");
    }

    /**
     * 1,920,044 is a 44-byte WAV header plus 1,920,000 PCM bytes, which is 60 s of 16 kHz mono
     * 16-bit audio, the same cap ShadowRecorder uses.
     */
    static final int MAX_BYTES = 1_920_044;

    String transcribe(File recording, String rawApiKey, String region, String selectedLanguage,
                      Cancellation task) throws Exception {
        // normalize throws IllegalArgumentException for a malformed key, while an empty result
        // means no key was entered.
        String apiKey = QwenApiKey.normalize(rawApiKey);
        if (apiKey.isEmpty()) throw new IOException("请先在语音设置中填写千问 API Key");
        task.check();
        if (recording.length() < 44 || recording.length() > MAX_BYTES) {
            throw new IOException("录音大小不正确，请重新录音");
        }
        byte[] wav;
        try (InputStream in = new FileInputStream(recording)) {
            // The file length was checked before reading, and readBounded enforces the cap again
            // in case the file grew in between.
            wav = readBounded(in, MAX_BYTES);
        }
        // Require a complete RIFF/WAVE header.
        if (wav.length < 44 || wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F'
                || wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') {
            throw new IOException("录音文件不完整，请重新录音");
        }
        // Base64 grows the data by about 4/3, so the largest recording becomes roughly 2.56 MB of
        // request text.
        String dataUri = "data:audio/wav;base64," + Base64.getEncoder().encodeToString(wav);
        byte[] request = SpeechProtocol.request(dataUri, selectedLanguage)
                .toString().getBytes(StandardCharsets.UTF_8);
        task.check();
        HttpURLConnection connection = transport.open(endpoint(region));
        // Published before any I/O so cancel() can disconnect during connect, write or read.
        task.connection = connection;
        try {
            task.check();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(45_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                task.check();
                out.write(request);
            }
            int status = connection.getResponseCode();
            task.check();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is turned into a message by SpeechProtocol.error, and
                // the response body is not read.
                throw new IOException(SpeechProtocol.error(status));
            }
            byte[] response;
            try (InputStream in = connection.getInputStream()) {
                // The reply is capped at 150,000 bytes.
                response = readBounded(in, 150_000);
            }
            task.check();
            return SpeechProtocol.transcript(new String(response, StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            throw new IOException("千问识别超时，录音暂时保留，可重试识别。", e);
        } finally {
            connection.disconnect();
            // Clears the field only if it still refers to this connection.
            if (task.connection == connection) task.connection = null;
        }
    }

    static final class Cancellation {
        /**
         * cancelled never resets, so a Cancellation cannot be reused once cancelled.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        void check() throws InterruptedIOException {
            if (cancelled) throw new InterruptedIOException("已取消识别");
        }
        void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                // Disconnecting may block, so it runs off the caller's thread.
                new Thread(current::disconnect, "pocket-asr-cancel").start();
            }
        }
    }

    /**
     * Throws as soon as the total would pass the maximum, while exactly the maximum is accepted.
     * Example: with a limit of 150000, after 147456 bytes a further 4096-byte read would reach
     * 151552 and throws.
     */
    static byte[] readBounded(InputStream in, int maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (out.size() + count > maximum) throw new IOException("语音服务返回内容过大，请重试");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
