package net.brirodor.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Tools for performing secure hashes.
 *
 */
public final class SecureHashTool {

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    private SecureHashTool() {
    }

    // ------------------------------------------------------------------------
    // Public Interface
    // ------------------------------------------------------------------------       
    /**
     * Formats bytes as a colon separated hex fingerprint.
     *
     * @param pHash The bytes to format.
     *
     * @return The formatted hash or an empty string if nothing is provided.
     */
    public static String formatAsFingerprint(byte[] pHash) {
        // A null array is passed with length 0, so the result is "".
        return formatAsFingerprint(pHash, 0, pHash == null ? 0 : pHash.length);
    }

    /**
     * Formats bytes as a colon separated hex fingerprint.
     *
     * @param pBuffer The buffer storing the data to format.
     * @param pOffset The offset of where to begin.
     * @param pLength The length of the data.
     *
     * @return The formatted hash or an empty string if nothing is provided.
     */
    public static String formatAsFingerprint(byte[] pBuffer, int pOffset, int pLength) {
        // The capacity allows two hex digits and a colon per byte of the whole buffer, even when
        // only part of it is formatted.
        StringBuilder result = new StringBuilder(3 * (pBuffer != null ? pBuffer.length : 0));

        // A null buffer, a negative offset or a length of zero or less yields "".
        if ((pBuffer != null) && (pOffset >= 0) && (pLength > 0)) {
            int stopIndex = pOffset + pLength;
            for (int i = pOffset; i < stopIndex; ++i) {
                byte eachByte = pBuffer[i];
                // Masking maps a negative byte into 0..255: byte -1 becomes 255 and prints as
                // "FF".
                int eachByteAsInt = 0x00FF & ((int) eachByte);
                String eachByteAsHex = Integer.toHexString(eachByteAsInt);

                if (result.length() > 0) {
                    result.append(":");
                }

                // Single digits are padded to two. 0x0A gives "a", printed "0A", so {0x0A, 0xFF}
                // formats as "0A:FF".
                if (eachByteAsHex.length() < 2) {
                    result.append("0");
                }

                result.append(eachByteAsHex.toUpperCase());
            }
        }

        return result.toString();
    }

    /**
     * The MD5 Fingerprint
     *
     * @param pBuffer the buffer to generate a fingerprint for
     *
     * @return The MD5 as a fingerprint
     */
    public static String getFingerprintMD5(byte[] pBuffer) {
        return formatAsFingerprint(hashMD5(pBuffer));
    }

    /**
     * The SHA1 Fingerprint
     *
     * @param pBuffer the buffer to generate a fingerprint for
     *
     * @return The SHA1 as a fingerprint
     */
    public static String getFingerprintSHA1(byte[] pBuffer) {
        return formatAsFingerprint(hashSHA1(pBuffer));
    }

    /**
     * The SHA-256 Fingerprint
     *
     * @param pBuffer the buffer to generate a fingerprint for
     *
     * @return The SHA-256 as a fingerprint
     */
    public static String getFingerprintSHA256(byte[] pBuffer) {
        return formatAsFingerprint(hashSHA256(pBuffer));
    }

    /**
     * The MD5 Hash
     *
     * @param pBuffer the buffer to generate a hash for
     *
     * @return The MD5 Hash
     */
    public static byte[] hashMD5(byte[] pBuffer) {
        try {
            // The checked exception is converted to IllegalStateException, because callers cannot
            // choose another algorithm here.
            return hash(pBuffer, "MD5");
        } catch (NoSuchAlgorithmException nae) {
            throw new IllegalStateException("MD5 hash algorithm not available: " + nae, nae);
        }
    }

    /**
     * The SHA1 Hash
     *
     * @param pBuffer the buffer to generate a hash for
     *
     * @return The SHA1 Hash
     */
    public static byte[] hashSHA1(byte[] pBuffer) {
        try {
            return hash(pBuffer, "SHA1");
        } catch (NoSuchAlgorithmException nae) {
            throw new IllegalStateException("SHA1 hash algorithm not available: " + nae, nae);
        }
    }

    /**
     * The SHA-256 Hash
     *
     * @param pBuffer the buffer to generate a hash for
     *
     * @return The SHA-256 Hash
     */
    public static byte[] hashSHA256(byte[] pBuffer) {
        try {
            return hash(pBuffer, "SHA-256");
        } catch (NoSuchAlgorithmException nae) {
            throw new IllegalStateException("SHA-256 hash algorithm not available: " + nae, nae);
        }
    }

    /**
     * Hashes the contents in a buffer.
     *
     * @param pBuffer the buffer to hash.
     * @param pAlgorithm the algorithm to use.
     *
     * @return the hashed bytes.
     *
     * @throws NoSuchAlgorithmException if the algorithm does not exist.
     */
    public static byte[] hash(byte[] pBuffer, String pAlgorithm) throws NoSuchAlgorithmException {
        // create the digest
        MessageDigest md = MessageDigest.getInstance(pAlgorithm);
        // pass in the buffer contents
        md.update(pBuffer);
        // produce final result
        // The output length depends on the algorithm: 16 bytes for MD5, 20 for SHA-1 and 32 for
        // SHA-256. The fingerprints are therefore 47, 59 and 95 characters long.
        return md.digest();

    }
}
