/*
 * Checks that a revocation record copies completely and that its text form follows its status. One
 * test fills every field of an OCSP REVOKED record and copies it two ways: by assign into a blank
 * record and by duplicate. It compares all ten getter values and equals, then shows the problem
 * list is not shared and that assigning a blank record resets every field. The other test moves
 * one record through its statuses and pins the exact toString text for each.
 */
package net.brirodor.security;

import static net.brirodor.security.CertificateRevocationStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class CertificateRevocationInfoTest {

    /**
     * Gathers the ten getter values into one list, so two records can be compared field by field
     * with a single assertEquals that calls each element's equals.
     */
    private static List<Object> fields(CertificateRevocationInfo i) {
        return Arrays.asList(i.getCheckTime(), i.getStatus(), i.getMechanism(), i.getRevocationInfoProviderDN(),
            i.getRevocationInfoProviderCert(), i.getRevocationInfoTimestamp(), i.getNextRevocationInfoUpdate(),
            i.getRevocationDate(), i.getRevocationReason(), i.getProblemMessages());
    }

    @Test
    void assignAndDuplicateCopyEveryField() throws Exception {
        CertificateRevocationInfo a = new CertificateRevocationInfo(CertificateRevocationMechanism.OCSP, REVOKED);
        a.setRevocationInfoProviderDN(new X500Principal("CN=Responder"));
        // Reuses the shared helper to build a self-signed responder certificate with a fresh EC
        // key pair.
        a.setRevocationInfoProviderCert(CertificateVerificationToolTest.selfSigned("Responder", CertificateVerificationToolTest.keys()));
        a.setRevocationInfoTimestamp(new Date(1000));
        a.setNextRevocationInfoUpdate(new Date(2000));
        a.setRevocationDate(new Date(3000));
        a.setRevocationReason("key compromise");
        a.getProblemMessages().add("late answer");
        CertificateRevocationInfo assigned = new CertificateRevocationInfo();
        assigned.assign(a);
        // Both copy routes, the assigned blank record and the duplicate, must pass the same
        // checks.
        for (CertificateRevocationInfo copy : List.of(assigned, a.duplicate())) {
            assertNotSame(a, copy);
            assertEquals(fields(a), fields(copy));
            assertEquals(a, copy);
        }
        // the problem list is copied, not shared
        a.getProblemMessages().add("second");
        assertEquals(List.of("late answer"), assigned.getProblemMessages());
        // The expected values come from a second fresh record, so assign must also put fields back
        // to their defaults, not only copy values that are set.
        assigned.assign(new CertificateRevocationInfo());
        assertEquals(fields(new CertificateRevocationInfo()), fields(assigned));
    }

    @Test
    void toStringDescribesEachStatus() {
        CertificateRevocationInfo i = new CertificateRevocationInfo();
        assertEquals("UNCHECKED", i.toString());
        i.setStatus(VALID);
        assertEquals("VALID", i.toString());
        i.setStatus(UNVERIFIED);
        // With no problem messages a generic phrase is used; one message is quoted as it stands,
        // and two or more are summed up by their count.
        assertEquals("UNVERIFIED due to: unknown problems during revocation checking", i.toString());
        i.getProblemMessages().add("CRL download failed");
        assertEquals("UNVERIFIED due to: CRL download failed", i.toString());
        i.getProblemMessages().add("OCSP responder unreachable");
        assertEquals("UNVERIFIED due to: 2 problems during revocation checking", i.toString());
        i.setStatus(REVOKED);
        assertEquals("REVOKED", i.toString());
        Date d = new Date(5000);
        i.setRevocationDate(d);
        i.setRevocationReason("superseded");
        // The expected text concatenates d itself, so the record is expected to print the date in
        // Date's own toString form.
        assertEquals("REVOKED as of " + d + " due to: superseded", i.toString());
    }
}
