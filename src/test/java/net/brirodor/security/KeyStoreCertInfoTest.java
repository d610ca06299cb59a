/*
 * Checks what KeyStoreCertInfo reads from a certificate: whether it is X.509 and self-signed, and
 * its CRL distribution point, OCSP responder and CA issuers locations. A leaf issued with a
 * profile that sets all three locations must return each one, and a self-signed root without them
 * must return null for each. A second leaf is built after the CRL and OCSP entries are turned off,
 * to show the CA issuers location is still read on its own.
 */
package net.brirodor.security;

import static net.brirodor.security.CertificateVerificationToolTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class KeyStoreCertInfoTest {

    @Test
    void readsSelfSignedAndRevocationLocations() throws Exception {
        KeyPair rk = keys();
        X509Certificate root = selfSigned("Root", rk);
        // These URIs only serve as values written into the certificate and read back out.
        URI crl = URI.create("http://127.0.0.1:8001/ca.crl");
        URI ocsp = URI.create("http://127.0.0.1:8002/ocsp");
        URI issuers = URI.create("http://127.0.0.1:8003/ca.cer");
        CertificateProfile p = profile();
        p.setAddCRLDistributionPoint(true);
        p.setCRLDistributionPoint(crl);
        // Both the OCSP and the CA issuers locations depend on the authority info access flag,
        // which stays on for the second leaf.
        p.setAddAuthorityInfoAccess(true);
        p.setAddOCSPResponderLocation(true);
        p.setOCSPResponderLocation(ocsp);
        p.setAddCAIssuersLocation(true);
        p.setCAIssuersLocation(issuers);
        KeyStoreCertInfo leaf = new KeyStoreCertInfo(issue(root, rk, "Leaf", keys(), 1, p));
        KeyStoreCertInfo self = new KeyStoreCertInfo(root);

        assertTrue(self.isX509Certificate() && self.isSelfSignedX509Certificate());
        assertTrue(leaf.isX509Certificate() && !leaf.isSelfSignedX509Certificate());
        assertEquals(crl, leaf.getCRLDistributionPoint());
        assertEquals(ocsp, leaf.getOCSPResponderLocation());
        assertEquals(issuers, leaf.getCAIssuersLocation());
        assertNull(self.getCRLDistributionPoint());
        assertNull(self.getOCSPResponderLocation());
        assertNull(self.getCAIssuersLocation());

        // each location keeps its own slot when the other one is absent
        p.setAddCRLDistributionPoint(false);
        p.setAddOCSPResponderLocation(false);
        KeyStoreCertInfo issuersOnly = new KeyStoreCertInfo(issue(root, rk, "Other", keys(), 1, p));
        assertNull(issuersOnly.getOCSPResponderLocation());
        assertEquals(issuers, issuersOnly.getCAIssuersLocation());
        assertNull(issuersOnly.getCRLDistributionPoint());
    }
}
