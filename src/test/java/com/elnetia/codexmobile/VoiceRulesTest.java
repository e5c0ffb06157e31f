/*
 * Tests the pieces voice input rests on, without the UI. QwenApiKey.normalize cleans or rejects
 * pasted keys. SpeechProtocol builds requests, reads transcripts and maps HTTP statuses to
 * messages. QwenAsrClient checks a WAV file and then posts it through a connection factory, which
 * the test points at a loopback server that always answers 429. ShadowRecorder is fed through
 * ShadowAudioRecord and must reject a short recording.
 */
package com.elnetia.codexmobile;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The rules that voice input rests on: the key, the speech protocol, the client and the recorder. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {
    private static String refusal(String key) {
        // Returns the message of the IllegalArgumentException that normalize must throw.
        return assertThrows(IllegalArgumentException.class, () -> QwenApiKey.normalize(key)).getMessage();
    }

    @Test
    public void apiKeysAreUnwrappedOrRefused() {
        // Surrounding spaces, quotes, an Authorization header and the Bearer prefix are removed.
        assertEquals("sk-1", QwenApiKey.normalize(" \"Authorization: Bearer sk-1\" "));
        // Curly quotes and a zero-width space are removed as well.
        assertEquals("sk-1", QwenApiKey.normalize("“sk\u200b-1”"));
        // "Bearer" with no separator after it is kept as part of the key.
        assertEquals("BearerX", QwenApiKey.normalize("BearerX"));
        // A blank input normalizes to an empty string instead of an error.
        assertEquals("", QwenApiKey.normalize(" \t"));
        assertEquals("没有找到 Key 的值，请重新复制完整 Key", refusal("'Bearer'"));
        // 4097 characters is over the length cap.
        assertEquals("内容过长，请只粘贴 API Key 的值", refusal(new String(new char[4097]).replace('\0', 'k')));
        // Non-ASCII characters inside the key are refused.
        assertEquals("Key 中仍有空白、换行或全角字符，请重新复制完整的值", refusal("sk-密钥"));
    }

    @Test
    public void speechRequestsAndAnswersAreChecked() throws Exception {
        // "fr" is refused as a language, and "audio/mp3" is refused even with an accepted
        // language.
        assertThrows(IllegalArgumentException.class, () -> SpeechProtocol.request("data:audio/wav;base64,AA", "fr"));
        assertThrows(IllegalArgumentException.class, () -> SpeechProtocol.request("data:audio/mp3;base64,AA", "en"));
        // An empty language leaves language out of asr_options.
        assertFalse(SpeechProtocol.request("data:audio/wav;base64,AA", "").getJSONObject("asr_options").has("language"));
        assertEquals("zh", SpeechProtocol.request("data:audio/wav;base64,AA", "zh").getJSONObject("asr_options").getString("language"));
        // Content is trimmed. Blank content or content over 12000 characters throws JSONException.
        assertEquals("hi", SpeechProtocol.transcript("{\"choices\":[{\"message\":{\"content\":\" hi \"}}]}"));
        assertThrows(JSONException.class, () -> SpeechProtocol.transcript("{\"choices\":[{\"message\":{\"content\":\"  \"}}]}"));
        assertThrows(JSONException.class, () -> SpeechProtocol.transcript("{\"choices\":[{\"message\":{\"content\":\"" + new String(new char[12001]).replace('\0', 'a') + "\"}}]}"));
        // 401 and 403 share one message, and so do 500 and 502.
        assertEquals(SpeechProtocol.error(401), SpeechProtocol.error(403));
        assertEquals("千问语音额度不足或请求过快，请稍后重试。", SpeechProtocol.error(429));
        assertEquals("语音服务未接受这段录音，请重新录音。", SpeechProtocol.error(400));
        assertEquals(SpeechProtocol.error(502), SpeechProtocol.error(500));
    }

    @Test
    public void theClientRefusesBadRecordingsAndReportsTheStatus() throws Exception {
        // Port 0 lets the system pick a free loopback port. The handler reads the body, then
        // answers 429 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        server.start();
        // Keeps each request's path but sends it to the local server's host and port.
        QwenAsrClient client = new QwenAsrClient(url -> (HttpURLConnection) new URL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + url.getPath()).openConnection());
        File wav = File.createTempFile("rules", ".wav");
        try {
            Files.write(wav.toPath(), new byte[44]);
            // 44 bytes of zeros, with no audio after them, is refused as incomplete before any
            // request is made.
            assertEquals("录音文件不完整，请重新录音", assertThrows(IOException.class, () -> client.transcribe(wav, "sk-1", "beijing", "", new QwenAsrClient.Cancellation())).getMessage());
            Files.write(wav.toPath(), new byte[QwenAsrClient.MAX_BYTES + 1]);
            // One byte over MAX_BYTES is refused for its size.
            assertEquals("录音大小不正确，请重新录音", assertThrows(IOException.class, () -> client.transcribe(wav, "sk-1", "beijing", "", new QwenAsrClient.Cancellation())).getMessage());
            Files.write(wav.toPath(), WavAudio.header(2));
            Files.write(wav.toPath(), new byte[2], java.nio.file.StandardOpenOption.APPEND);
            // A header for 2 data bytes plus those 2 bytes passes the checks. The request is sent
            // and the 429 becomes SpeechProtocol's message.
            assertEquals(SpeechProtocol.error(429), assertThrows(IOException.class, () -> client.transcribe(wav, "sk-1", "singapore", "en", new QwenAsrClient.Cancellation())).getMessage());
            QwenAsrClient.Cancellation cancelled = new QwenAsrClient.Cancellation();
            cancelled.cancel();
            // A cancellation set before the call ends it with InterruptedIOException.
            assertThrows(InterruptedIOException.class, () -> client.transcribe(wav, "sk-1", "beijing", "en", cancelled));
        } finally {
            wav.delete();
            server.stop(0);
        }
    }

    @Test
    public void aRecordingUnderOneSecondFails() throws Exception {
        // A one-element array so the anonymous source can update the count the test waits on.
        int[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Hands out 16000 bytes in total, then returns 0 for every later read.
                int count = Math.min(size, 16000 - fed[0]);
                fed[0] += count;
                return count;
            }
        });
        String[] outcome = {null};
        ShadowRecorder recorder = new ShadowRecorder(RuntimeEnvironment.getApplication());
        recorder.start(new ShadowRecorder.Result() {
            public void ready(File wav) { outcome[0] = "ready"; }
            public void failed(String message) { outcome[0] = message; }
        });
        Screens.await(() -> fed[0] == 16000);
        // Finishes only after the whole feed has been read, so the short length comes from the
        // audio itself.
        recorder.finish();
        Screens.await(() -> outcome[0] != null);
        assertEquals("录音太短或麦克风中断，请录制至少一秒后重试。", outcome[0]);
        ShadowAudioRecord.clearSource();
    }
}
