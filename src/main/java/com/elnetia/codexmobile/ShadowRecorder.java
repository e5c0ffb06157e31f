/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a temporary WAV file in the app cache,
 * capped at 60 seconds. start opens the AudioRecord and starts a writer thread. finish stops
 * recording so the writer fills in the header and reports the file, while cancel discards it. The
 * writer posts level updates and the final ready or failed callback to the main looper, and
 * current decides whether a session's result is still wanted. A session that is no longer current
 * has its file deleted without a callback.
 */
package com.elnetia.codexmobile;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class ShadowRecorder {
    /**
     * All callbacks are posted to the main looper. After ready, the recorder no longer deletes the
     * file.
     */
    interface Result {
        void ready(File wav);
        default void level(float normalized) {}
        void failed(String message);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session current;

    ShadowRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean isRecording() { return current != null; }

    void start(Result result) throws IOException {
        // Any earlier session is discarded first, so at most one session is current.
        cancel();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.isMicrophoneMute()) {
            throw new IOException("系统麦克风已关闭，请在手机设置中打开麦克风。");
        }
        Session session = new Session();
        // 16 kHz mono 16-bit PCM.
        int minimum = AudioRecord.getMinBufferSize(
                16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("此手机无法初始化录音");
        try {
            session.audio = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(16000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimum, 8192))
                    .build();
            if (session.audio.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException();
            session.file = File.createTempFile(
                    "pocket-voice-", ".wav", context.getCacheDir());
            session.audio.startRecording();
            if (session.audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException();
            }
            // current is set only after the recorder is initialized, the file is created and
            // recording has started.
            current = session;
            new Thread(() -> write(session, result), "pocket-voice-recording").start();
        } catch (Exception e) {
            // Any failure releases the recorder and deletes the temp file before the single
            // generic error is thrown.
            if (session.audio != null) session.audio.release();
            if (session.file != null) session.file.delete();
            throw new IOException("无法开始录音，请检查麦克风权限或其他 App 是否占用麦克风。");
        }
    }

    private void write(Session session, Result result) {
        boolean ready = false;
        try (RandomAccessFile out = new RandomAccessFile(session.file, "rw")) {
            // Reserve room for the WAV header, written once the length is known.
            out.write(new byte[44]);
            byte[] buffer = new byte[4096];
            int total = 0;
            long deadline = SystemClock.elapsedRealtime() + 60000L;
            // 1,920,000 bytes is 16000 samples/s × 2 bytes × 60 s. The loop also ends at the 60 s
            // deadline or once running is cleared.
            while (session.running && total < 1920000) {
                if (SystemClock.elapsedRealtime() >= deadline) break;
                // Limits each read so total never exceeds the cap.
                int limit = Math.min(buffer.length, 1920000 - total);
                int read = session.audio.read(buffer, 0, limit);
                if (read < 0) {
                    // A negative read is an error code. Because finish and cancel stop the
                    // recorder, a negative read is treated as a failure only while the session is
                    // still running.
                    if (session.running) throw new IOException();
                    break;
                }
                if (read <= 0) continue;
                out.write(buffer, 0, read);
                total += read;
                // RMS of the little-endian 16-bit samples, scaled for the level meter.
                double sum = 0;
                for (int i = 0; i + 1 < read; i += 2) {
                    // Example: the bytes 0x00, 0x80 form 0x8000, which is -32768, giving a sample
                    // of -1.0.
                    int value = (short) (buffer[i] & 0xff | buffer[i + 1] << 8);
                    double sample = value / 32768.0;
                    sum += sample * sample;
                }
                // Scaled by 5 so quiet speech still moves the meter: an RMS of 0.1 shows 0.5, and
                // anything from 0.2 upward shows 1.
                float level = Math.min(1f,
                        (float) Math.sqrt(sum / Math.max(1, read / 2)) * 5f);
                main.post(() -> { if (current == session && session.running && !session.discard) result.level(level); });
            }
            out.seek(0);
            out.write(WavAudio.header(total));
            // 32000 bytes is one second of audio, and anything shorter counts as a failure. The
            // header is still written for a short recording.
            ready = total >= 32000;
        } catch (Exception ignored) {
        } finally {
            session.running = false;
            try { session.audio.stop(); } catch (Exception ignored) {}
            session.audio.release();
        }
        boolean success = ready;
        main.post(() -> {
            // A cancelled or replaced session's file is deleted without any callback.
            if (current != session || session.discard) {
                session.file.delete();
                return;
            }
            current = null;
            if (success) result.ready(session.file);
            else {
                session.file.delete();
                result.failed("录音太短或麦克风中断，请录制至少一秒后重试。");
            }
        });
    }

    void finish() {
        // current stays set so the writer's posted completion still delivers the file, and stop
        // makes the pending read return.
        Session session = current;
        if (session == null) return;
        session.running = false;
        try { session.audio.stop(); } catch (Exception ignored) {}
    }

    void cancel() {
        // current is cleared at once, so isRecording turns false immediately and the writer's
        // completion deletes the file.
        Session session = current;
        if (session == null) return;
        session.discard = true;
        session.running = false;
        current = null;
        try { session.audio.stop(); } catch (Exception ignored) {}
    }

    private static final class Session {
        AudioRecord audio;
        File file;
        /**
         * running and discard are volatile because the caller's thread writes them and the writer
         * thread reads them.
         */
        volatile boolean running = true;
        volatile boolean discard = false;
    }
}
