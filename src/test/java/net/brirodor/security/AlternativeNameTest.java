package net.brirodor.security;

import static net.brirodor.security.CertificateBuilderTest.altName;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnUTF8String;
import net.brirodor.security.gui.PKCS10ViewerPanel;
import net.brirodor.util.lang.Message;

class AlternativeNameTest {

    private static final String LISTED = "DNS:www.example.com, X.500:CN=Alice, O=Example, URI:http://www.example.com/alice, "
        + "IP:127.0.0.1, OID:1.2.3.4, Other:1.3.6.1.4.1.311.20.2.3=alice@example.com";

    @Test
    void encodesDecodesAndLists() throws Exception {
        AlternativeName name = altName();
        assertTrue(name.isValid());
        byte[] encoded = name.getEncoded();
        AlternativeName decoded = new AlternativeName(encoded);
        assertEquals(name, decoded);
        assertEquals(name.hashCode(), decoded.hashCode());
        // an extension value still wrapped in its OCTET STRING
        assertEquals(name, new AlternativeName(AsnTool.encode(new AsnOctetString(encoded))));
        AlternativeName ipv6 = new AlternativeName(InetAddress.getByName("::1"));
        assertEquals(ipv6, new AlternativeName(ipv6.getEncoded()));

        assertEquals("EMAIL:alice@example.com, " + LISTED, name.toString());
        assertEquals("RFC822: alice@example.com|DNS: www.example.com|X.500: CN=Alice, O=Example|URI: http://www.example.com/alice|"
            + "IP: 127.0.0.1|OID: 1.2.3.4|Other: 1.3.6.1.4.1.311.20.2.3=alice@example.com",
            name.format(new Message(PKCS10ViewerPanel.class, "subject_alt_name"), "|"));
    }

    @Test
    void validityRules() throws Exception {
        assertFalse(new AlternativeName().isValid());
        assertThrows(AsnException.class, () -> new AlternativeName().getEncoded());
        assertTrue(new AlternativeName("alice.b@mail.example.com", true).isValid());
        for (String email : new String[] {"alice", "alice@", "alice@example", "@example.com", "a b@example.com"}) {
            assertFalse(new AlternativeName(email, true).isValid(), email);
        }
        for (String dns : new String[] {"localhost", "www..example.com", "www example.com", "www.example.com."}) {
            assertFalse(new AlternativeName(dns).isValid(), dns);
        }
        // [7] with a five-byte address, listed as its bytes
        AlternativeName fiveBytes = new AlternativeName(new byte[] {0x30, 7, (byte) 0x87, 5, 1, 2, 3, 4, 5});
        assertFalse(fiveBytes.isValid());
        assertEquals("IP:0102030405", fiveBytes.toString());
        assertEquals("IP: 0102030405", fiveBytes.format(new Message(PKCS10ViewerPanel.class, "subject_alt_name"), "|"));
        // an other-name with only its type or only its value, also beside a valid name
        AlternativeName half = new AlternativeName("www.example.com");
        half.setOtherName(new AsnObjectIdentifier("1.2.3.4"), null);
        assertFalse(half.isValid());
        half.setOtherName(null, new AsnUTF8String("x"));
        assertFalse(half.isValid());
        // not a GeneralNames sequence
        assertThrows(AsnException.class, () -> new AlternativeName(new byte[] {2, 1, 0}));
    }
}
