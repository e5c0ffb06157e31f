/*
 * Checks the support panel: opening it from settings shows the verification failure for the
 * bundled image. It also tests SupportContent's metadata rules and its size-capped read.
 */
package com.elnetia.codexmobile;

import static com.elnetia.codexmobile.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The support panel through SupportContent, then its checks. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void theSupportSheetShowsTheCheckMessageForThePlaceholderImage() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(1);
        click(dialog(), "支持开发者");
        // The bundled image fails the check, so the sheet shows the verification-failure message
        // instead of the image.
        assertNotNull(find(dialog(), "支持素材校验失败"));
    }

    private static String refusal(String metadata) {
        // Calls recipient with a one-byte image and returns the message of the IOException it must
        // throw.
        return assertThrows(IOException.class, () -> SupportContent.recipient(metadata, new byte[]{1})).getMessage();
    }

    @Test
    public void metadataAndReadsAreChecked() throws Exception {
        String hash = "\"sha256\":\"" + SupportContent.IMAGE_SHA256 + "\"";
        assertEquals("支持素材未启用", refusal("{\"enabled\":false,\"asset\":\"wechat.jpg\"," + hash + "}"));
        // A disabled flag or any asset name other than wechat.jpg gives the same not-enabled
        // message.
        assertEquals("支持素材未启用", refusal("{\"enabled\":true,\"asset\":\"other.jpg\"," + hash + "}"));
        // Metadata with the right asset but a different sha256 is reported as a mismatch.
        assertEquals("支持素材配置不匹配", refusal("{\"enabled\":true,\"asset\":\"wechat.jpg\",\"sha256\":\"00\"}"));
        assertEquals(8, SupportContent.read(new ByteArrayInputStream(new byte[8]), 8).length);
        // read accepts exactly the limit, 8 bytes, and refuses 9.
        assertEquals("支持素材过大", assertThrows(IOException.class, () -> SupportContent.read(new ByteArrayInputStream(new byte[9]), 8)).getMessage());
    }
}
