package net.brirodor.security;

import static net.brirodor.security.CertificateRevocationCheckTool.checkCRL;
import static net.brirodor.security.CertificateRevocationCheckTool.checkOCSP;
import static net.brirodor.security.CertificateRevocationStatus.REVOKED;
import static net.brirodor.security.CertificateRevocationStatus.UNCHECKED;
import static net.brirodor.security.CertificateRevocationStatus.UNVERIFIED;
import static net.brirodor.security.CertificateRevocationStatus.VALID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import net.brirodor.net.ocsp.CRLReason;
import net.brirodor.util.EnumHelper;
import net.brirodor.util.TimeInterval;

/**
 * CRL and OCSP checks against the test's own server on 127.0.0.1, fed with BouncyCastle-made data.
 */
@Timeout(120)
class CertificateRevocationCheckToolTest
{
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    /** RFC 5280 code of keyCompromise. */
    private static final int KEY_COMPROMISE = 1;
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle(CertificateRevocationCheckTool.class.getName());

    /** What the server answers on one path: the body for the request's body, null for 404. */
    private interface Answer
    {
        byte[] apply(byte[] request) throws Exception;
    }

    private static final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private static HttpServer server;
    // Whole seconds, as CRLs and OCSP responses carry them; times keep an hour or more off the clock.
    private static final long now = System.currentTimeMillis() / 1000 * 1000;
    private static final Date revokedAt = new Date(now - 2 * HOUR);
    private static KeyPair caKeys;
    private static KeyPair otherKeys;
    private static X509Certificate ca;
    private static X509Certificate good;
    private static X509Certificate revoked;
    private static X509Certificate unknown;
    private static KeyStore trustStore;

    @BeforeAll
    static void start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body;
            try
            {
                Answer answer = answers.get(path);
                body = answer == null ? null : answer.apply(exchange.getRequestBody().readAllBytes());
            }
            catch (Exception e)
            {
                body = null;
            }
            if (body == null)
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        CertificateBuilder builder = new CertificateBuilder();
        caKeys = builder.generateKeyPair("EC", 256);
        otherKeys = builder.generateKeyPair("EC", 256);
        ca = builder.createSelfSignedCertificate(new X500Principal("CN=Test CA, O=Example"), new TimeInterval(new Date(now - 10 * DAY), new Date(now + 10 * DAY)), caKeys);
        good = issue(builder, 2);
        revoked = issue(builder, 3);
        unknown = issue(builder, 4);
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    private static X509Certificate issue(CertificateBuilder builder, int serial) throws Exception
    {
        CertificateProfile profile = new CertificateProfile();
        profile.setSignatureHashAlgorithmName("SHA-256");
        profile.setSerialNumber(BigInteger.valueOf(serial));
        profile.setAddCRLDistributionPoint(true);
        profile.setCRLDistributionPoint(uri("/crl"));
        profile.setAddAuthorityInfoAccess(true);
        profile.setAddOCSPResponderLocation(true);
        profile.setOCSPResponderLocation(uri("/ocsp"));
        return builder.issueCertificate(
            ca, caKeys.getPrivate(), new X500Principal("CN=Holder " + serial), otherKeys.getPublic(),
            new TimeInterval(new Date(now - DAY), new Date(now + DAY)), profile);
    }

    private static URI uri(String path)
    {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static URI closedPort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/x");
        }
    }

    private static ContentSigner signer(PrivateKey key) throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /** A CRL in the CA's name, listing the revoked certificate, signed with the key. */
    private static byte[] crl(PrivateKey key, long thisUpdate, long nextUpdate) throws Exception
    {
        X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), new Date(thisUpdate));
        builder.setNextUpdate(new Date(nextUpdate));
        builder.addCRLEntry(revoked.getSerialNumber(), revokedAt, KEY_COMPROMISE);
        return builder.build(signer(key)).getEncoded();
    }

    private static X509CRL parse(byte[] crl) throws Exception
    {
        return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
    }

    /**
     * An OCSP responder in the responder's name that answers from the request's certificate IDs
     * (revoked and unknown by serial, else good), signed with the key; serialShift answers for other
     * serials; with embed, the responder's certificate goes into the answer.
     */
    private static Answer ocsp(X509Certificate responder, PrivateKey key, int serialShift, boolean embed)
    {
        return request ->
        {
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(responder.getSubjectX500Principal().getEncoded())));
            for (Req req : new OCSPReq(request).getRequestList())
            {
                CertificateID id = req.getCertID();
                BigInteger serial = id.getSerialNumber();
                CertificateStatus status = serial.equals(revoked.getSerialNumber()) ? new RevokedStatus(revokedAt, KEY_COMPROMISE)
                    : serial.equals(unknown.getSerialNumber()) ? new UnknownStatus() : CertificateStatus.GOOD;
                builder.addResponse(CertificateID.deriveCertificateID(id, serial.add(BigInteger.valueOf(serialShift))),
                    status, new Date(now - HOUR), new Date(now + DAY));
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer(key), embed ? new X509CertificateHolder[] {new JcaX509CertificateHolder(responder)} : null, new Date(now - HOUR))).getEncoded();
        };
    }

    /** Asserts the status and that a problem message shows each key's text, whatever its argument. */
    private static void assertProblems(CertificateRevocationStatus status, CertificateRevocationInfo info, String... keys)
    {
        assertEquals(status, info.getStatus(), info::toString);
        for (String key : keys)
        {
            String[] parts = new MessageFormat(TEXTS.getString(key)).format(new Object[] {"\u0001"}).split("\u0001", -1);
            assertTrue(info.getProblemMessages().stream().anyMatch(m -> m.startsWith(parts[0]) && m.endsWith(parts[parts.length - 1])),
                key + " not in " + info.getProblemMessages());
        }
    }

    @Test
    void crlFromDistributionPointIsCachedUntilItsNextUpdate() throws Exception
    {
        answers.put("/crl", request -> crl(caKeys.getPrivate(), now - HOUR, now + DAY));
        hits.remove("/crl");
        URI point = new KeyStoreCertInfo(revoked).getCRLDistributionPoint();
        assertEquals(uri("/crl"), point);
        Map<URI, CRL> cache = new HashMap<>();

        CertificateRevocationInfo info = checkCRL(revoked, point, cache, trustStore, null);
        assertEquals(REVOKED, info.getStatus(), info::toString);
        assertEquals(CertificateRevocationMechanism.CRL, info.getMechanism());
        assertEquals(revokedAt, info.getRevocationDate());
        assertEquals(EnumHelper.formatGui(CRLReason.KEY_COMPROMISE), info.getRevocationReason());
        assertEquals(ca.getSubjectX500Principal(), info.getRevocationInfoProviderDN());
        assertEquals(ca, info.getRevocationInfoProviderCert());
        assertEquals(new Date(now - HOUR), info.getRevocationInfoTimestamp());
        assertEquals(new Date(now + DAY), info.getNextRevocationInfoUpdate());

        info = checkCRL(good, new KeyStoreCertInfo(good).getCRLDistributionPoint(), cache, trustStore, null);
        assertEquals(VALID, info.getStatus(), info::toString);
        assertEquals(null, info.getRevocationDate());
        assertTrue(info.getProblemMessages().isEmpty(), info.getProblemMessages()::toString);
        assertEquals(1, hits.get("/crl").get());

        cache.put(point, parse(crl(caKeys.getPrivate(), now - 3 * DAY, now - 2 * DAY)));
        assertEquals(VALID, checkCRL(good, point, cache, trustStore, null).getStatus());
        assertEquals(2, hits.get("/crl").get());
        assertEquals(new Date(now + DAY), ((X509CRL)cache.get(point)).getNextUpdate());
    }

    @Test
    void crlObjectGivesTheSameStatuses() throws Exception
    {
        X509CRL crl = parse(crl(caKeys.getPrivate(), now - HOUR, now + DAY));
        CertificateRevocationInfo info = checkCRL((Certificate)revoked, (CRL)crl, trustStore, null);
        assertEquals(REVOKED, info.getStatus(), info::toString);
        assertEquals(revokedAt, info.getRevocationDate());
        assertEquals(VALID, checkCRL(good, crl, trustStore, null).getStatus());
        // The issuer may come from the key store as well.
        assertEquals(VALID, checkCRL(good, crl, null, trustStore).getStatus());

        // A CRL of another kind is asked itself.
        CRL other = new CRL("other")
        {
            @Override
            public boolean isRevoked(Certificate cert)
            {
                return cert == revoked;
            }

            @Override
            public String toString()
            {
                return "other";
            }
        };
        assertEquals(REVOKED, checkCRL((Certificate)revoked, other, null, null).getStatus());
        assertEquals(VALID, checkCRL((Certificate)good, other, null, null).getStatus());
    }

    @Test
    void crlProblems() throws Exception
    {
        answers.put("/empty.crl", request -> new byte[0]);
        assertProblems(UNVERIFIED, checkCRL(good, uri("/none.crl"), null, trustStore, null),
            "problem_crl_download_failed", "problem_crl_unavailable");
        assertProblems(UNVERIFIED, checkCRL(good, closedPort(), new HashMap<>(), trustStore, null),
            "problem_crl_download_failed", "problem_crl_unavailable");
        assertProblems(UNVERIFIED, checkCRL(good, uri("/empty.crl"), null, trustStore, null), "problem_crl_unavailable");

        X509CRL crl = parse(crl(caKeys.getPrivate(), now - HOUR, now + DAY));
        assertProblems(UNVERIFIED, checkCRL(good, crl, null, null),
            "problem_crl_signature_unverified", "problem_crl_revocation_info_untrustworthy");
        assertProblems(UNVERIFIED, checkCRL(good, parse(crl(otherKeys.getPrivate(), now - HOUR, now + DAY)), trustStore, null),
            "problem_crl_has_invalid_signature", "problem_crl_revocation_info_untrustworthy");
        assertProblems(UNVERIFIED, checkCRL(revoked, parse(crl(otherKeys.getPrivate(), now - HOUR, now + DAY)), trustStore, null),
            "problem_crl_has_invalid_signature", "problem_crl_revocation_info_untrustworthy");
        assertProblems(VALID, checkCRL(good, parse(crl(caKeys.getPrivate(), now - 8 * DAY, now + DAY)), trustStore, null),
            "problem_revocation_info_is_old");
    }

    @Test
    void ocspAsksTheResponder() throws Exception
    {
        answers.put("/ocsp", ocsp(ca, caKeys.getPrivate(), 0, false));
        URI responder = new KeyStoreCertInfo(good).getOCSPResponderLocation();
        assertEquals(uri("/ocsp"), responder);

        CertificateRevocationInfo info = checkOCSP(good, responder, trustStore, null);
        assertEquals(VALID, info.getStatus(), info::toString);
        assertEquals(CertificateRevocationMechanism.OCSP, info.getMechanism());
        assertEquals(ca.getSubjectX500Principal(), info.getRevocationInfoProviderDN());
        assertEquals(ca, info.getRevocationInfoProviderCert());
        assertEquals(new Date(now - HOUR), info.getRevocationInfoTimestamp());
        assertEquals(new Date(now + DAY), info.getNextRevocationInfoUpdate());
        assertTrue(info.getProblemMessages().isEmpty(), info.getProblemMessages()::toString);

        info = checkOCSP((Certificate)revoked, new KeyStoreCertInfo(revoked).getOCSPResponderLocation(), null, trustStore);
        assertEquals(REVOKED, info.getStatus(), info::toString);
        assertEquals(revokedAt, info.getRevocationDate());
        assertEquals(EnumHelper.formatGui(CRLReason.KEY_COMPROMISE), info.getRevocationReason());

        assertEquals(UNVERIFIED, checkOCSP(unknown, responder, trustStore, null).getStatus());
    }

    @Test
    void ocspProblems() throws Exception
    {
        URI responder = uri("/ocsp");
        assertProblems(UNVERIFIED, checkOCSP(good, responder, null, null), "problem_ocsp_requires_issuer");
        for (int status : new int[] {1, 2, 3, 5, 6})
        {
            answers.put("/ocsp", request -> new OCSPRespBuilder().build(status, null).getEncoded());
            assertProblems(UNVERIFIED, checkOCSP(good, responder, trustStore, null), "problem_ocsp_unsuccessful." + status);
        }
        answers.put("/ocsp", ocsp(ca, otherKeys.getPrivate(), 0, false));
        assertProblems(UNVERIFIED, checkOCSP(revoked, responder, trustStore, null), "problem_ocsp_response_signature_invalid");
        answers.put("/ocsp", ocsp(ca, caKeys.getPrivate(), 1, false));
        assertProblems(UNVERIFIED, checkOCSP(revoked, responder, trustStore, null), "problem_ocsp_response_doesnt_match_request");
        assertProblems(UNVERIFIED, checkOCSP(good, closedPort(), trustStore, null), "problem_ocsp_error", "problem_ocsp_error_caused_by");
        // a responder that sends its own certificate, issued by a CA in neither store, vouches for nothing
        KeyPair strangerKeys = CertificateVerificationToolTest.keys();
        X509Certificate stranger = CertificateVerificationToolTest.issue(CertificateVerificationToolTest.selfSigned("Nobody", otherKeys), otherKeys,
            "Stranger", strangerKeys, 1, CertificateVerificationToolTest.profile());
        answers.put("/ocsp", ocsp(stranger, strangerKeys.getPrivate(), 0, true));
        assertProblems(UNVERIFIED, checkOCSP(good, responder, trustStore, null), "problem_ocsp_response_signer_unverified");
        assertProblems(UNVERIFIED, checkOCSP(revoked, responder, trustStore, null), "problem_ocsp_response_signer_unverified");

        Certificate other = new Certificate("other")
        {
            @Override
            public byte[] getEncoded()
            {
                return new byte[0];
            }

            @Override
            public void verify(PublicKey key)
            {
            }

            @Override
            public void verify(PublicKey key, String sigProvider)
            {
            }

            @Override
            public String toString()
            {
                return "other";
            }

            @Override
            public PublicKey getPublicKey()
            {
                return null;
            }
        };
        assertProblems(UNCHECKED, checkOCSP(other, responder, trustStore, null), "problem_ocsp_undefined");
    }

    @Test
    void storesAreTakenInTheOrderTheParametersName() throws Exception
    {
        // The trust store holds A1, a CA whose own issuer is in neither store; the key store holds A2,
        // issued by A1, which issued the checked certificate and signs the CRL and the OCSP answers.
        KeyPair rootKeys = CertificateVerificationToolTest.keys(), a1Keys = CertificateVerificationToolTest.keys(), a2Keys = CertificateVerificationToolTest.keys();
        X509Certificate root = CertificateVerificationToolTest.selfSigned("Root", rootKeys);
        X509Certificate a1 = CertificateVerificationToolTest.issue(root, rootKeys, "A1", a1Keys, 5, CertificateVerificationToolTest.profile());
        X509Certificate a2 = CertificateVerificationToolTest.issue(a1, a1Keys, "A2", a2Keys, 3, CertificateVerificationToolTest.profile());
        X509Certificate checked = CertificateVerificationToolTest.issue(a2, a2Keys, "Checked", otherKeys, 1, CertificateVerificationToolTest.profile());
        KeyStore trusted = CertificateVerificationToolTest.store();
        trusted.setCertificateEntry("a1", a1);
        KeyStore keyStore = CertificateVerificationToolTest.store();
        keyStore.setCertificateEntry("a2", a2);

        X509v2CRLBuilder crl = new JcaX509v2CRLBuilder(a2.getSubjectX500Principal(), new Date(now - HOUR));
        crl.setNextUpdate(new Date(now + DAY));
        CertificateRevocationInfo info = checkCRL(checked, parse(crl.build(signer(a2Keys.getPrivate())).getEncoded()), trusted, keyStore);
        assertEquals(VALID, info.getStatus(), info::toString);
        assertTrue(info.getProblemMessages().isEmpty(), info.getProblemMessages()::toString);

        answers.put("/ocsp-a2", ocsp(a2, a2Keys.getPrivate(), 0, false));
        info = checkOCSP(checked, uri("/ocsp-a2"), trusted, keyStore);
        assertEquals(VALID, info.getStatus(), info::toString);
        assertTrue(info.getProblemMessages().isEmpty(), info.getProblemMessages()::toString);
    }

    @Test
    void everyProblemKeyHasItsText() throws IOException
    {
        String source = Files.readString(Path.of("src/main/java/net/brirodor/security/CertificateRevocationCheckTool.java"));
        Matcher call = Pattern.compile("formatMessage\\(\"([\\w.]+)\"(,?)").matcher(source);
        int calls = 0;
        while (call.find())
        {
            String key = call.group(1);
            boolean withArgument = !call.group(2).isEmpty();
            for (String suffix : key.endsWith(".") ? new String[] {"1", "2", "3", "5", "6"} : new String[] {""})
            {
                assertEquals(withArgument, TEXTS.getString(key + suffix).contains("{0}"), key + suffix);
            }
            calls++;
        }
        assertTrue(calls >= 25, "found " + calls + " calls");
    }
}
