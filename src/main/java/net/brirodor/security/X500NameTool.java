package net.brirodor.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnStringValue;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnSequence;
import net.brirodor.asn.value.AsnSet;
import net.brirodor.util.PairOf;

/**
 * Utility to ease working with/analyzing X500 names.
 * 
 */
public final class X500NameTool {

    /** Maps object identifiers to their attribute type names. */
    private static final Map<String, String> oidNames;
    static {
        // Keys are dotted-decimal OID strings. An OID not listed here is reported under its dotted
        // form rather than a short name.
        oidNames = new HashMap<String, String>();
        oidNames.put("0.9.2342.19200300.100.1.25", "DC"); // domain component
        oidNames.put("0.9.2342.19200300.100.1.1", "UID"); // user id
        oidNames.put("1.2.840.113549.1.9.1", "EMAILADDRESS"); // RFC-822 mail address
        oidNames.put("2.5.4.3", "CN"); // common name
        oidNames.put("2.5.4.4", "SN"); // surname
        oidNames.put("2.5.4.5", "serialNumber"); // serial number
        oidNames.put("2.5.4.6", "C"); // country
        oidNames.put("2.5.4.7", "L"); // locality name
        oidNames.put("2.5.4.8", "ST"); // state or province name
        oidNames.put("2.5.4.9", "STREET"); // street address
        oidNames.put("2.5.4.10", "O"); // organization name
        oidNames.put("2.5.4.11", "OU"); // organizational unit name
        oidNames.put("2.5.4.12", "title"); // title
        oidNames.put("2.5.4.41", "name"); // full name
        oidNames.put("2.5.4.42", "givenName"); // given name, first name, Vorname
        oidNames.put("2.5.4.43", "initials"); // initials
        oidNames.put("2.5.4.46", "dnQualifier"); // distinguished name qualifier
    }

    /**
     * Utility class cannot be instantiated.
     */
    private X500NameTool() {
    }

    /**
     * Splits the given principal's name into the RDNs (relative distinguished names).
     * 
     * @param principal
     *            principal to split
     * @return RDNs list or {@code null} if the given principal's name cannot be split (e.g. invalid ASN schema)
     */
    public static List<PairOf<String>> splitIntoRDNs(final X500Principal principal) {
        // now decode the distinguished name ('name') into **relative** distinguished name parts the AsnStructure way
        try {
            // A null principal throws NullPointerException here, which is not caught. Only
            // AsnException is turned into a null result.
            final AsnValue decodeTree = AsnTool.decodeOne(principal.getEncoded());
            // If the top level is anything other than a sequence, the result is null rather than
            // an empty list.
            final AsnSequence seq = (decodeTree instanceof AsnSequence ? (AsnSequence) decodeTree : null);
            if (seq == null) {
                return null;
            } else {
                // process the relative distinguished names (seq contains sets of rdns)
                final int count = seq.size();
                // The list keeps the RDN order of the DER encoding. That is the reverse of the
                // order in the RFC 2253 string form of the name.
                final List<PairOf<String>> list = new ArrayList<>(count);

                // ================
                // NOTE: For now, the part of the decoding tree we are expecting looks like this:
                //
                // AsnSequence
                // {
                // 0: AsnSet
                // {
                // 0: AsnSequence
                // {
                // 0: AsnObjectIdentifier (OID)
                // 1: AsnStringValue (value)
                // }
                // }
                // 1: AsnSet { ... }
                // ... and so on.
                // }
                // ================

                for (int i = 0; i < count; i++) {
                    final AsnValue setVal = seq.get(i);
                    final AsnSet set = (setVal instanceof AsnSet ? (AsnSet) setVal : null);
                    if (set != null) {
                        // A multi-valued RDN (several attributes in one set) makes the whole
                        // result null, not a partial list.
                        if (set.size() == 1) {
                            final AsnValue asnSeqVal = set.get(0);
                            final AsnSequence asnSeq = (asnSeqVal instanceof AsnSequence ? (AsnSequence) asnSeqVal : null);
                            if (asnSeq != null) {
                                if (asnSeq.size() == 2) {
                                    final AsnValue oidVal = asnSeq.get(0);
                                    final AsnObjectIdentifier oid = (oidVal instanceof AsnObjectIdentifier ? (AsnObjectIdentifier) oidVal : null);
                                    // Any malformed RDN rejects the whole name. The result is
                                    // either complete or null.
                                    if (oid == null) {
                                        return null;
                                    }
                                    final AsnValue valVal = asnSeq.get(1);
                                    // The attribute value must decode as a string type. Any other
                                    // value type rejects the name.
                                    final AsnStringValue val = (valVal instanceof AsnStringValue ? (AsnStringValue) valVal : null);
                                    if (val == null) {
                                        return null;
                                    }
                                    final String oidString = oid.toString();
                                    String name = oidNames.get(oidString);
                                    if (name == null) {
                                        name = oidString;
                                    }
                                    // Duplicates are kept. Two OU attributes give two pairs, in
                                    // encoded order.
                                    list.add(new PairOf<>(name, val.getValue()));
                                } else {
                                    return null; // each member of the set must have exactly **two** members
                                }
                            } else {
                                return null; // member of set **must** be a sequence
                            }
                        } else {
                            return null; // multi-valued not expected
                        }
                    } else {
                        return null; // RDN must be a Set; in case of multiple attributes in one RDN, multiple ASN values must be in the Set
                    }
                }
                // An empty RDN sequence yields an empty list, not null.
                return list;
            }
        } catch (AsnException ex) {
            // A decode failure is reported the same way as a structure mismatch.
            return null;
        }
    }

}
