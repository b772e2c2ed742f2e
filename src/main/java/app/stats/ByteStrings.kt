package app.stats

import java.nio.charset.StandardCharsets

object ByteStrings {
    /**
     * Converts a UTF-8 encoded ByteArray to a String.
     *
     * @param bs The byte array to decode, or null
     * @return The decoded string, or empty string if bs is null or empty
     */
    fun decodeUtf8(bs: ByteArray?): String {
        // Null and empty input both yield an empty string, never null.
        if (bs == null || bs.isEmpty()) {
            return ""
        }
        return String(bs, StandardCharsets.UTF_8)
    }
}
