/*
 * Checks that X500NameTool.splitIntoRDNs turns a principal into pairs of attribute name and value,
 * listed in the order the RDNs are encoded.
 */
package net.brirodor.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import net.brirodor.util.PairOf;

class X500NameToolTest {

    @Test
    void splitsIntoRDNsInEncodedOrder() {
        List<String> pairs = new ArrayList<>();
        for (PairOf<String> rdn : X500NameTool.splitIntoRDNs(new X500Principal("CN=Alice,OU=Dev,OU=Ops,O=Example,C=CH"))) {
            pairs.add(rdn.getFirst() + "=" + rdn.getSecond());
        }
        // The string form lists CN first, but the pairs come out reversed from it, starting at C,
        // with OU=Ops ahead of OU=Dev.
        assertEquals(List.of("C=CH", "O=Example", "OU=Ops", "OU=Dev", "CN=Alice"), pairs);
        // an attribute without a short name keeps its OID
        assertEquals("1.2.3.4", X500NameTool.splitIntoRDNs(new X500Principal("OID.1.2.3.4=x")).get(0).getFirst());
        // a multi-valued RDN
        assertNull(X500NameTool.splitIntoRDNs(new X500Principal("CN=Alice+OU=Dev,C=CH")));
    }
}
