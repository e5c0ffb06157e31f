/*
 * Accepts a support image only when its metadata enables it, names the expected asset and hash,
 * and the image bytes themselves hash to the pinned SHA-256. read loads those bytes from a stream
 * under a size cap, and recipient then checks them.
 */
package com.elnetia.codexmobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class SupportContent {
    static final String IMAGE_SHA256 =
        "ca2eb399dd9a536e92d92809368d14c0054d654017645440af153b39f66d21ae";

    static String recipient(String metadata, byte[] image) throws Exception {
        JSONObject value = new JSONObject(metadata);
        if (!value.optBoolean("enabled")
            || !"wechat.jpg".equals(value.optString("asset"))) {
            throw new IOException("支持素材未启用");
        }
        if (!IMAGE_SHA256.equals(value.optString("sha256"))) {
            throw new IOException("支持素材配置不匹配");
        }
        // Hex-encodes the digest in lowercase, two digits per byte, to compare it with the pinned
        // constant. The b & 0xff mask keeps negative bytes from sign-extending.
        StringBuilder actual = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) {
            actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        if (!IMAGE_SHA256.equals(actual.toString())) {
            throw new IOException("支持素材校验失败");
        }
        return value.getString("recipient_label");
    }

    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before writing, so output never exceeds maxBytes, and a stream of
            // exactly maxBytes passes.
            if (output.size() + read > maxBytes) throw new IOException("支持素材过大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
