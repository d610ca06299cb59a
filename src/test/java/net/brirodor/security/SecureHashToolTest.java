/*
 * Checks SecureHashTool's digests and its fingerprint format, which is colon-separated pairs of
 * upper-case hex digits. The digest cases hash the ASCII bytes of a three-letter string. The range
 * cases format a hand-made four-byte array.
 */
package net.brirodor.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class SecureHashToolTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

    @Test
    void hashesAndFingerprints() throws Exception {
        assertEquals("90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72", SecureHashTool.getFingerprintMD5(ABC));
        assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", SecureHashTool.getFingerprintSHA1(ABC));
        assertEquals("BA:78:16:BF:8F:01:CF:EA:41:41:40:DE:5D:AE:22:23:B0:03:61:A3:96:17:7A:9C:B4:10:FF:61:F2:00:15:AD",
            SecureHashTool.getFingerprintSHA256(ABC));
        // An unknown algorithm name surfaces as NoSuchAlgorithmException rather than as an empty
        // or null result.
        assertThrows(NoSuchAlgorithmException.class, () -> SecureHashTool.hash(ABC, "NO-SUCH-HASH"));
    }

    @Test
    void fingerprintOfRange() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
        // Offset 1 with length 2 takes 0xFF and 0x00, giving "FF:00"; the full array shows that
        // 0x0A keeps its leading zero.
        assertEquals("FF:00", SecureHashTool.formatAsFingerprint(bytes, 1, 2));
        assertEquals("0A:FF:00:7F", SecureHashTool.formatAsFingerprint(bytes));
        // nothing to format gives an empty string
        assertEquals("", SecureHashTool.formatAsFingerprint(null));
        // A negative offset or a zero length also gives an empty string instead of an exception.
        assertEquals("", SecureHashTool.formatAsFingerprint(bytes, -1, 2));
        assertEquals("", SecureHashTool.formatAsFingerprint(bytes, 0, 0));
    }
}
