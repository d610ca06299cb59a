/*
 * Tests the modes of KeyStoreEntrySorter on one store. UNSORTED keeps the aliases() order and
 * BY_ALIAS sorts by alias. DEFAULT and BY_HIERARCHY put trust anchors ahead of the certificates
 * and keys that chain to them. Each sorted entry is printed as alias@position, so the expectations
 * also show which ordering the positions were numbered from.
 */
package net.brirodor.security;

import static net.brirodor.security.CertificateVerificationToolTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyStoreEntrySorterTest {

    /**
     * Prints each entry with the position the sorter gave it. Comparing that position with the
     * entry's index in the result shows which order was numbered.
     */
    private static List<String> sorted(int mode, KeyStore ks) throws Exception {
        List<String> result = new ArrayList<>();
        for (KeyStoreEntryInfo e : new KeyStoreEntrySorter(mode).getSortedEntries(ks)) {
            result.add(e.getAlias() + "@" + e.getPositionInKeyStore());
        }
        return result;
    }

    @Test
    void sortsByAliasAndByHierarchy() throws Exception {
        KeyPair rk = keys(), ik = keys(), lk = keys();
        X509Certificate root = selfSigned("Root", rk);
        X509Certificate inter = issue(root, rk, "Inter", ik, 5, profile());
        KeyStore ks = store();
        // The key's chain runs leaf, then inter, then root, and inter and root are also stored as
        // their own trusted entries.
        ks.setKeyEntry("m-leaf", lk.getPrivate(), PW, new Certificate[] {issue(inter, ik, "Leaf", lk, 1, profile()), inter, root});
        ks.setCertificateEntry("z-root", root);
        ks.setCertificateEntry("b-inter", inter);
        ks.setKeyEntry("a-secret", new SecretKeySpec(new byte[16], "AES"), PW, null);
        ks.setCertificateEntry("c-other", selfSigned("Other", keys()));
        KeyPair lost = keys(), ok = keys();
        // Orphan: its certificate is issued by a self-signed certificate that is never stored, so
        // its issuer can't be placed anywhere in the hierarchy.
        ks.setKeyEntry("d-orphan", ok.getPrivate(), PW, new Certificate[] {issue(selfSigned("Lost", lost), lost, "Orphan", ok, 1, profile())});

        List<String> aliases = Collections.list(ks.aliases());
        List<String> unsorted = new ArrayList<>();
        // Unsorted positions simply count up in aliases() order, for example the first alias gets
        // @0.
        for (String alias : aliases) unsorted.add(alias + "@" + unsorted.size());
        assertEquals(unsorted, sorted(KeyStoreEntrySorter.UNSORTED, ks));
        assertEquals(List.of("a-secret@0", "b-inter@1", "c-other@2", "d-orphan@3", "m-leaf@4", "z-root@5"), sorted(KeyStoreEntrySorter.BY_ALIAS, ks));
        // trusted roots, then the certificates they issued, then key entries, those chained to a placed
        // issuer before those whose issuer is missing; positions from the alias sort
        assertEquals(List.of("c-other@2", "z-root@5", "b-inter@1", "a-secret@0", "m-leaf@4", "d-orphan@3"), sorted(KeyStoreEntrySorter.DEFAULT, ks));
        // hierarchy alone starts from the aliases() order
        assertEquals(List.of("m-leaf", "z-root", "b-inter", "a-secret", "c-other", "d-orphan"), aliases);
        // Positions here are the aliases() indices, for example m-leaf@0, and the roots keep that
        // order too, z-root before c-other.
        assertEquals(List.of("z-root@1", "c-other@4", "b-inter@2", "a-secret@3", "m-leaf@0", "d-orphan@5"), sorted(KeyStoreEntrySorter.BY_HIERARCHY, ks));
    }

    @Test
    void placesEachCertificateBehindItsIssuer() throws Exception {
        KeyPair rk = keys(), ck = keys(), bk = keys();
        X509Certificate root = selfSigned("Root", rk);
        X509Certificate c = issue(root, rk, "C", ck, 5, profile());
        X509Certificate b = issue(c, ck, "B", bk, 3, profile());
        KeyStore ks = store();
        // Stored lowest first: A is issued by B, B by C and C by root. The hierarchy order must
        // therefore run opposite to the alias order to put each issuer ahead of what it issued.
        ks.setCertificateEntry("1-a", issue(b, bk, "A", keys(), 1, profile()));
        ks.setCertificateEntry("2-b", b);
        ks.setCertificateEntry("3-c", c);
        ks.setCertificateEntry("4-root", root);

        // Positions still come from the alias sort, so 1-a keeps @0 although it is placed last.
        assertEquals(List.of("4-root@3", "3-c@2", "2-b@1", "1-a@0"), sorted(KeyStoreEntrySorter.DEFAULT, ks));
    }
}
