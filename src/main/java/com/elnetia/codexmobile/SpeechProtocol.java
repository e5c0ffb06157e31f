/*
 * Builds a non-streaming speech-recognition request body around a base64 WAV data URL, extracts
 * recognized text from the reply, and maps HTTP failure statuses to user-facing messages.
 */
package com.elnetia.codexmobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SpeechProtocol {
    static JSONObject request(String dataUrl) throws JSONException {
        return request(dataUrl, "en");
    }

    /**
     * Language must be "en", "zh" or empty, and an empty language leaves the language key out of
     * asr_options. The data URL may be at most 5,200,000 characters, prefix included.
     */
    static JSONObject request(String dataUrl, String language) throws JSONException {
        if (!"en".equals(language) && !"zh".equals(language)
            && !"".equals(language)) {
            throw new IllegalArgumentException("不支持的识别语言");
        }
        if (!dataUrl.startsWith("data:audio/wav;base64,")
            || dataUrl.length() > 5_200_000) {
            throw new IllegalArgumentException("无效录音");
        }
        JSONObject audio = new JSONObject()
            .put("type", "input_audio")
            .put("input_audio", new JSONObject().put("data", dataUrl));
        // Every request sets enable_itn to false.
        JSONObject options = new JSONObject().put("enable_itn", false);
        if (!language.isEmpty()) {
            options.put("language", language);
        }
        return new JSONObject()
            .put("model", "qwen3-asr-flash")
            .put("stream", false)
            .put("messages", new JSONArray().put(new JSONObject()
                .put("role", "user")
                .put("content", new JSONArray().put(audio))))
            .put("asr_options", options);
    }

    /**
     * Reads choices[0].message.content. Missing keys, and trimmed text that is empty or over
     * 12,000 characters, all surface as JSONException.
     */
    static String transcript(String body) throws JSONException {
        String text = new JSONObject(body).getJSONArray("choices")
            .getJSONObject(0).getJSONObject("message")
            .getString("content").trim();
        if (text.isEmpty() || text.length() > 12_000) {
            throw new JSONException("没有有效识别文本");
        }
        return text;
    }

    static String error(int status) {
        if (status == 401 || status == 403) {
            return "千问语音 Key 无效或没有模型权限，请检查所选地域的 Key 和语音模型权限。";
        }
        if (status == 429) return "千问语音额度不足或请求过快，请稍后重试。";
        if (status == 400) return "语音服务未接受这段录音，请重新录音。";
        // Any other status, such as 500, falls through to this generic retry message.
        return "在线语音识别暂不可用，请稍后重试。可点击重试识别，或重新录音。";
    }
}
