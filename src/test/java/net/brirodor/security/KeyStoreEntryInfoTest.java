/*
 * Checks that a KeyStoreEntryInfo, built around one alias of a KeyStore, reports the entry's kind
 * and unlocks its key only with the right password. It also checks that renames, password changes
 * and new certificate chains are written back into that same KeyStore object. One store holds a
 * private key with a two-certificate chain, a secret key and a trusted certificate. The test reads
 * the store directly after each change to confirm it. The steps run in order, so later assertions
 * depend on the alias and password that earlier steps left behind.
 */
package net.brirodor.security;

import static net.brirodor.security.CertificateVerificationToolTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import net.brirodor.util.Password;

class KeyStoreEntryInfoTest {

    /**
     * Wraps the text's characters in a Password, the type that getKeyInfo and changeKeyPasswordTo
     * take.
     */
    private static Password pw(String text) {
        return new Password(text.toCharArray());
    }

    /**
     * Joins the four kind flags in the order key, private key, secret key, trusted certificate, so
     * one assertion covers all of them. A private key entry gives "truetruefalsefalse".
     */
    private static String kinds(KeyStoreEntryInfo e) throws Exception {
        return "" + e.isKeyEntry() + e.isPrivateKeyEntry() + e.isSecretKeyEntry() + e.isTrustedCertificateEntry();
    }

    @Test
    void entriesUnlockRenameAndRekey() throws Exception {
        KeyPair rk = keys(), lk = keys();
        X509Certificate root = selfSigned("Root", rk);
        X509Certificate leaf = issue(root, rk, "Leaf", lk, 1, profile());
        KeyStore ks = store();
        ks.setKeyEntry("key", lk.getPrivate(), "kpw".toCharArray(), new Certificate[] {leaf, root});
        // A secret key entry has no certificate chain, hence null.
        ks.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), "spw".toCharArray(), null);
        ks.setCertificateEntry("trusted", root);
        // The last argument is the entry's position, returned by getPositionInKeyStore; here it
        // just numbers the three entries.
        KeyStoreEntryInfo key = new KeyStoreEntryInfo(ks, "key", 0);
        KeyStoreEntryInfo secret = new KeyStoreEntryInfo(ks, "secret", 1);
        KeyStoreEntryInfo trusted = new KeyStoreEntryInfo(ks, "trusted", 2);
        assertEquals("truetruefalsefalse", kinds(key));
        assertEquals("truefalsetruefalse", kinds(secret));
        assertEquals("falsefalsefalsetrue", kinds(trusted));
        // The addition moment must equal the store's own creation date for the alias.
        assertEquals(ks.getCreationDate("key"), key.getKeyStoreAdditionMoment());

        // a wrong password leaves the key locked; the right one opens it
        assertThrows(UnrecoverableKeyException.class, () -> key.getKeyInfo(pw("wrong")));
        assertFalse(key.isKeyInfoUnlocked());
        assertNull(key.getUnlockedKeyInfo());
        // After the failed attempt above, the right password still unlocks, so a wrong password
        // leaves the entry usable.
        KeyStoreKeyInfo keyInfo = key.getKeyInfo(pw("kpw"));
        assertTrue(keyInfo.isPrivateKey() && !keyInfo.isSecretKey() && key.isKeyInfoUnlocked());
        // The unlocked info is kept: getUnlockedKeyInfo hands back the very object getKeyInfo
        // returned.
        assertSame(keyInfo, key.getUnlockedKeyInfo());
        KeyStoreKeyInfo secretInfo = secret.getKeyInfo(pw("spw"));
        assertTrue(secretInfo.isSecretKey() && !secretInfo.isPrivateKey());

        // Renaming moves the whole entry, so the certificate and the key, still under its old
        // password, are found under the new alias and not the old one.
        key.changeAliasTo("renamed");
        assertEquals("renamed", key.getAlias());
        assertFalse(ks.containsAlias("key"));
        assertEquals(leaf, ks.getCertificate("renamed"));
        assertNotNull(ks.getKey("renamed", "kpw".toCharArray()));
        // the alias it has, or that alias in another case in this store that ignores case, keeps the entry
        key.changeAliasTo("renamed");
        key.changeAliasTo("Renamed");
        assertEquals("Renamed", key.getAlias());
        assertNotNull(ks.getKey("renamed", "kpw".toCharArray()));
        trusted.changeAliasTo("anchor");
        assertFalse(ks.containsAlias("trusted"));
        assertTrue(ks.isCertificateEntry("anchor"));
        assertEquals(root, ks.getCertificate("anchor"));

        key.changeKeyPasswordTo(pw("npw"), false);
        // New info objects for the alias read the store again rather than a kept unlocked key, so
        // this shows that the stored key itself now needs the new password.
        assertThrows(UnrecoverableKeyException.class, () -> new KeyStoreEntryInfo(ks, "renamed", 0).getKeyInfo(pw("kpw")));
        assertTrue(new KeyStoreEntryInfo(ks, "renamed", 0).getKeyInfo(pw("npw")).isPrivateKey());

        assertEquals(leaf, key.getCertInfo().getCertificate());
        assertEquals(2, key.getChainInfo().length);
        X509Certificate own = selfSigned("Own", lk);
        // A self-signed certificate over the same key pair replaces the two-certificate chain; its
        // first certificate becomes both the cert info and the stored certificate for the alias.
        key.changeKeyCertificateTo(new Certificate[] {own});
        assertEquals(own, key.getCertInfo().getCertificate());
        assertEquals(1, key.getChainInfo().length);
        assertEquals(own, ks.getCertificate("renamed"));
        // the new chain keeps the new password
        assertNotNull(ks.getKey("renamed", "npw".toCharArray()));
    }
}
