/*
 * Builds a small certificate hierarchy once and checks the static verification methods against it.
 * A root signs an intermediate CA, which signs a leaf; an impostor with the intermediate's subject
 * but its own key signs a forged certificate. The key store holds the leaf's key with its full
 * chain, and the trust store holds only the root. The tests then vary the stores, the check date
 * and the certificate contents to pin each status, the order of subject lookup and the localized
 * messages. The other tests in this package reuse the static helpers here through a static import.
 */
package net.brirodor.security;

import static net.brirodor.security.CertificateVerificationStatus.*;
import static net.brirodor.security.CertificateVerificationTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.brirodor.util.TimeInterval;

class CertificateVerificationToolTest {

    // Shared with the other tests of this package: certificates made by the library's own builder.
    static final long DAY = 86400000L;
    /**
     * Read once when the class loads, so every validity window and check date in the tests is an
     * offset from the same instant.
     */
    static final long NOW = System.currentTimeMillis();
    static final char[] PW = "store".toCharArray();
    static final CertificateBuilder BUILDER = new CertificateBuilder();

    static KeyPair keys() throws Exception {
        return BUILDER.generateKeyPair("EC", 256);
    }

    /**
     * from * DAY is computed in long because DAY is long, so days(-1, 1) spans from one day before
     * NOW to one day after it.
     */
    static TimeInterval days(int from, int to) {
        return new TimeInterval(new Date(NOW + from * DAY), new Date(NOW + to * DAY));
    }

    static CertificateProfile profile() {
        CertificateProfile p = new CertificateProfile();
        p.setSignatureHashAlgorithmName("SHA-256");
        // Every profile built in one run gets the same serial number, taken from NOW.
        p.setSerialNumber(BigInteger.valueOf(NOW));
        return p;
    }

    /**
     * Marks the subject as a CA through basic constraints, which the key store signers in these
     * chains are expected to carry.
     */
    static CertificateProfile caProfile() {
        CertificateProfile p = profile();
        p.setAddBasicConstraints(true);
        p.setBasicConstraintsIsCA(true);
        return p;
    }

    static X509Certificate selfSigned(String cn, KeyPair k) throws Exception {
        return BUILDER.createSelfSignedCertificate(new X500Principal("CN=" + cn), days(-10, 10), k);
    }

    static X509Certificate issue(X509Certificate issuer, KeyPair issuerKeys, String cn, KeyPair k, int days, CertificateProfile p) throws Exception {
        // The certificate is valid for the given number of days on each side of NOW, so a lifetime
        // of 1 covers NOW minus one day to NOW plus one day.
        return BUILDER.issueCertificate(issuer, issuerKeys.getPrivate(), new X500Principal("CN=" + cn), k.getPublic(), days(-days, days), p);
    }

    static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store, and a KeyStore must be loaded before
        // entries can be set.
        ks.load(null, null);
        return ks;
    }

    static KeyPair rootKeys, interKeys;
    static X509Certificate root, inter, leaf, impostor, forged;
    static KeyStore keyStore, trustStore;

    @BeforeAll
    static void chain() throws Exception {
        rootKeys = keys();
        interKeys = keys();
        KeyPair leafKeys = keys(), impostorKeys = keys();
        root = selfSigned("Root", rootKeys);
        inter = issue(root, rootKeys, "Inter", interKeys, 5, caProfile());
        // Lifetimes shrink down the chain: root ±10 days, intermediate ±5, leaf ±1. A check date
        // two days away therefore fails only on the leaf.
        leaf = issue(inter, interKeys, "Leaf", leafKeys, 1, profile());
        // same subject as the intermediate, other key: what it signs does not match the real one
        impostor = selfSigned("Inter", impostorKeys);
        forged = issue(impostor, impostorKeys, "Forged", keys(), 1, profile());
        keyStore = store();
        // The chain is stored leaf first and root last, which lets the verifier find the leaf's
        // issuers inside this one entry.
        keyStore.setKeyEntry("leaf", leafKeys.getPrivate(), PW, new Certificate[] {leaf, inter, root});
        trustStore = store();
        trustStore.setCertificateEntry("root", root);
    }

    @Test
    void statusFollowsChainStoresAndDate() throws Exception {
        KeyStoreCertInfo info = new KeyStoreCertInfo(leaf);
        KeyStore interOnly = store();
        interOnly.setCertificateEntry("inter", inter);
        assertEquals(TRUSTED, getCertificateVerificationStatus(info, keyStore, trustStore));
        // The intermediate chains straight to the trusted root, so a null key store is accepted
        // here.
        assertEquals(TRUSTED, getCertificateVerificationStatus(new KeyStoreCertInfo(inter), null, trustStore));
        // Without a trust store the same chain gives VERIFIED instead of TRUSTED.
        assertEquals(VERIFIED, getCertificateVerificationStatus(info, keyStore));
        assertEquals(VERIFIED, getCertificateVerificationStatusUnchecked(info, keyStore));
        // With an empty key store the leaf's issuer cannot be found anywhere, so the expected
        // status is UNKNOWN_SIGNER.
        assertEquals(UNKNOWN_SIGNER, getCertificateVerificationStatusUnchecked(info, store(), trustStore));
        // The chain stops at the intermediate and no trust store is given; the expected status for
        // this case is INVALID_SIGNER.
        assertEquals(INVALID_SIGNER, getCertificateVerificationStatus(info, interOnly, null));
        // NOW plus 2 days is past the leaf's end of NOW plus 1 day, and NOW minus 2 days is before
        // its start. NOW plus half a day lies inside all three windows, so that check gives
        // TRUSTED.
        assertEquals(EXPIRED, getCertificateVerificationStatusUnchecked(info, keyStore, trustStore, new Date(NOW + 2 * DAY)));
        assertEquals(NOT_YET_VALID, getCertificateVerificationStatusUnchecked(info, keyStore, trustStore, new Date(NOW - 2 * DAY)));
        assertEquals(TRUSTED, getCertificateVerificationStatusUnchecked(info, keyStore, trustStore, new Date(NOW + DAY / 2)));

        // a signer from the key store must be a CA whose key may sign certificates
        CertificateProfile signOnly = caProfile();
        signOnly.setAddBasicKeyUsage(true);
        signOnly.setBasicKeyUsageDigitalSignature(true);
        // The root signs two holders: one without CA basic constraints, and one CA whose key usage
        // allows only digital signature. A certificate signed by either must come out
        // INVALID_SIGNER.
        for (CertificateProfile holderProfile : new CertificateProfile[] {profile(), signOnly}) {
            KeyPair holderKeys = keys();
            // A holder lifetime of 3 days covers the ±1 day window of the certificate it signs.
            X509Certificate holder = issue(root, rootKeys, "Holder", holderKeys, 3, holderProfile);
            KeyStore holderStore = store();
            holderStore.setCertificateEntry("holder", holder);
            X509Certificate signed = issue(holder, holderKeys, "Signed", keys(), 1, profile());
            assertEquals(INVALID_SIGNER, getCertificateVerificationStatus(new KeyStoreCertInfo(signed), holderStore, trustStore));
        }

        CertificateProfile p = profile();
        // Adds a critical custom extension, and the otherwise trusted chain is then expected to
        // give UNSUPPORTED.
        p.addCustomExtension(new Extension("1.3.6.1.4.1.99999.1", true, new byte[] {5, 0}));
        KeyStoreCertInfo odd = new KeyStoreCertInfo(issue(inter, interKeys, "Odd", keys(), 1, p));
        assertEquals(UNSUPPORTED, getCertificateVerificationStatus(odd, keyStore, trustStore));

        // A null certificate info yields INVALID rather than an exception.
        assertEquals(INVALID, getCertificateVerificationStatus(null, keyStore, trustStore));
        KeyStoreCertInfo bad = new KeyStoreCertInfo(forged);
        // The forged certificate names the intermediate as its issuer but was signed with the
        // impostor's key, so it fails against the real intermediate. The checked method turns this
        // into INVALID, while the Unchecked variant lets the SignatureException through.
        assertEquals(INVALID, getCertificateVerificationStatus(bad, keyStore, trustStore));
        assertThrows(SignatureException.class, () -> getCertificateVerificationStatusUnchecked(bad, keyStore, trustStore));
    }

    @Test
    void findSubjectPrefersDirectMatchesAndTheKeyStore() throws Exception {
        X500Principal interName = inter.getSubjectX500Principal();
        KeyStore others = store();
        others.setCertificateEntry("impostor", impostor);
        // The intermediate is found as a member of the leaf's stored chain, and the leaf is found
        // as the entry's own certificate.
        assertEquals(inter, findSubject(interName, keyStore));
        assertEquals(leaf, findSubject(leaf.getSubjectX500Principal(), keyStore));
        // When two stores are given, a match in the first one wins; the impostor is found only
        // when the first store is empty.
        assertEquals(inter, findSubject(interName, keyStore, others));
        assertEquals(impostor, findSubject(interName, store(), others));
        assertNull(findSubject(new X500Principal("CN=Nobody"), keyStore, others));
        // A null name gives null rather than an exception.
        assertNull(findSubject(null, keyStore, others));
        // a later alias holding the subject as its own certificate wins over a chain member
        KeyStore both = store();
        both.setKeyEntry("a", keyStore.getKey("leaf", PW), PW, keyStore.getCertificateChain("leaf"));
        both.setCertificateEntry("b", impostor);
        assertEquals(impostor, findSubject(interName, both));
    }

    @Test
    void statusTextsComeFromTheBundles() throws Exception {
        ResourceBundle texts = ResourceBundle.getBundle("net.brirodor.security.CertificateVerificationStatus");
        Set<String> seen = new HashSet<>();
        // Each enum constant must have a bundle text under its own name, and the set size check
        // proves that no two statuses share a text.
        for (CertificateVerificationStatus s : values()) {
            assertEquals(texts.getString(s.name()), getCertificateVerificationStatusMessage(s));
            seen.add(getCertificateVerificationStatusMessage(s));
        }
        assertEquals(values().length, seen.size());
        KeyStoreCertInfo info = new KeyStoreCertInfo(leaf);
        // The message overloads run the same verification and return the bundle text for the
        // resulting status.
        assertEquals(texts.getString("TRUSTED"), getCertificateVerificationStatusMessage(info, keyStore, trustStore));
        assertEquals(texts.getString("VERIFIED"), getCertificateVerificationStatusMessage(info, keyStore));

        KeyStoreCertInfo bad = new KeyStoreCertInfo(forged);
        Exception x = assertThrows(SignatureException.class, () -> getCertificateVerificationStatusUnchecked(bad, keyStore, trustStore));
        String error = ResourceBundle.getBundle("net.brirodor.security.CertificateVerificationTool").getString("verification_error");
        // For a signature failure the message is the verification_error pattern filled with the
        // exception's message. That exception is captured from the Unchecked call on the same
        // inputs.
        assertEquals(MessageFormat.format(error, x.getMessage()), getCertificateVerificationStatusMessage(bad, keyStore, trustStore));
    }
}
