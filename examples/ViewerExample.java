import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.brirodor.security.KeyStoreCertInfo;
import net.brirodor.security.KeyStoreEntryInfo;
import net.brirodor.security.PKCS10CertificateRequest;
import net.brirodor.security.gui.JceCRLViewerPanel;
import net.brirodor.security.gui.JceCertViewerPanel;
import net.brirodor.security.gui.JceCodeSignerPanel;
import net.brirodor.security.gui.PKCS10ViewerPanel;
import net.brirodor.util.Password;
import net.brirodor.util.ReplacementMapper;

/**
 * Opens the matching viewer for a file in a window. Arguments: a certificate (DER or PEM), a CRL,
 * a PKCS#10 request or a signed JAR; or a key store, an alias and the password.
 */
public class ViewerExample {

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                JFrame frame = new JFrame(args[0]);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(viewer(args));
                frame.setSize(700, 600);
                frame.setVisible(true);
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot show " + args[0], e);
            }
        });
    }

    private static JComponent viewer(String[] args) throws Exception {
        File file = new File(args[0]);
        if (args.length == 3) {
            KeyStore store = KeyStore.getInstance(file, args[2].toCharArray());
            List<String> aliases = Collections.list(store.aliases());
            KeyStoreEntryInfo entry = new KeyStoreEntryInfo(store, args[1], aliases.indexOf(args[1]));
            if (store.isKeyEntry(args[1])) {
                entry.getKeyInfo(new Password(args[2].toCharArray()), true);
            }
            JceCertViewerPanel panel = certViewer();
            panel.setCertificate(entry.getCertInfo(), entry);
            return panel;
        }
        if (file.getName().endsWith(".jar")) {
            // a JAR entry knows its signers once it has been read to the end
            Set<CodeSigner> signers = new LinkedHashSet<>();
            try (JarFile jar = new JarFile(file)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        in.readAllBytes();
                    }
                    if (entry.getCodeSigners() != null) {
                        signers.addAll(Arrays.asList(entry.getCodeSigners()));
                    }
                }
            }
            JceCodeSignerPanel panel = new JceCodeSignerPanel();
            panel.getCertViewer().loadSettings("viewer", new ReplacementMapper());
            panel.setCodeSigners(signers.toArray(new CodeSigner[0]));
            return panel;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try {
            JceCertViewerPanel panel = certViewer();
            panel.setCertificate(new KeyStoreCertInfo(factory.generateCertificate(new ByteArrayInputStream(data))));
            return panel;
        } catch (CertificateException notACertificate) {
            // try the next kind
        }
        try {
            JceCRLViewerPanel panel = new JceCRLViewerPanel();
            panel.setCRL(factory.generateCRL(new ByteArrayInputStream(data)));
            return panel;
        } catch (CRLException notACRL) {
            // try the next kind
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.startsWith("-----BEGIN")) {
            data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
        }
        PKCS10ViewerPanel panel = new PKCS10ViewerPanel();
        panel.setRequest(new PKCS10CertificateRequest(data));
        return panel;
    }

    /** A certificate viewer that checks against the JDK's trust store. */
    private static JceCertViewerPanel certViewer() {
        JceCertViewerPanel panel = new JceCertViewerPanel();
        panel.loadSettings("viewer", new ReplacementMapper());
        return panel;
    }
}
