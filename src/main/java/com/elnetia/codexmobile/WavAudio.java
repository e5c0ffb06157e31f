package com.elnetia.codexmobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RIFF/WAVE header that ShadowRecorder writes in front of its 16 kHz mono 16-bit PCM.
 */
final class WavAudio {
    private WavAudio() {}

    /**
     * The 44-byte header for total bytes of PCM data.
     */
    static byte[] header(int total) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + total)
                .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt(total).array();
    }
}
