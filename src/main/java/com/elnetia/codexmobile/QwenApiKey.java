/*
 * Cleans a pasted API key. It removes format characters, trims whitespace, strips wrapping quotes
 * and Authorization:/Bearer prefixes, then throws IllegalArgumentException if the result is empty,
 * overlong or not printable ASCII. Null or blank input returns an empty string instead, which
 * callers treat as no key set.
 */
package com.elnetia.codexmobile;

final class QwenApiKey {
    private QwenApiKey() {}

    static String normalize(String source) {
        if (source == null) return "";
        StringBuilder filtered = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // Drops invisible format-category characters such as zero-width joiners that copying
            // can carry along.
            if (Character.getType(c) != Character.FORMAT) filtered.append(c);
        }
        String value = trim(filtered.toString());
        if (value.isEmpty()) return "";
        // Strip pasted quotes, "Authorization:" and "Bearer" prefixes, repeatedly.
        for (int i = 0; i < 5; i++) {
            String previous = value;
            value = trim(unquote(value));
            if (value.regionMatches(true, 0, "Authorization:", 0, 14)) value = trim(value.substring(14));
            // Bearer must be followed by a space or the end of the text, so a key like Bearerabc
            // is kept whole.
            if (value.regionMatches(true, 0, "Bearer", 0, 6)
                    && (value.length() == 6 || space(value.charAt(6)))) {
                value = trim(value.substring(6));
            }
            value = trim(unquote(value));
            if (value.equals(previous)) break;
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException("没有找到 Key 的值，请重新复制完整 Key");
        }
        if (value.length() > 4096) {
            throw new IllegalArgumentException("内容过长，请只粘贴 API Key 的值");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Allows only ASCII 33 to 126, which rules out spaces, control characters and
            // full-width characters.
            if (c < 33 || c > 126) {
                throw new IllegalArgumentException("Key 中仍有空白、换行或全角字符，请重新复制完整的值");
            }
        }
        return value;
    }

    private static boolean space(char c) {
        // Matches both Java whitespace and Unicode space separators such as the no-break space.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static String trim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && space(value.charAt(start))) start++;
        while (end > start && space(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }

    /**
     * Removes a single pair of matching straight, backtick or curly quotes.
     */
    private static String unquote(String value) {
        if (value.length() < 2) return value;
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        if ((first == '"' && last == '"')
                || (first == '\'' && last == '\'')
                || (first == '`' && last == '`')
                || (first == '“' && last == '”')
                || (first == '‘' && last == '’')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
