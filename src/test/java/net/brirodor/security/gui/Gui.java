/*
 * Static helpers shared by the GUI tests. They run code on the Swing event thread and pass its
 * result or failure back to the test thread. They poll a condition there until it holds and read
 * the texts, list rows, tab titles and icon file names that a component tree shows. They find
 * components, buttons and showing windows, look up formatted bundle texts, and make EC key pairs
 * and certificates through one CertificateBuilder. text, icons, run, await and window all read
 * components through get.
 */
package net.brirodor.security.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.x500.X500Principal;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.brirodor.security.CertificateBuilder;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.security.CertificateProfile;
import net.brirodor.util.TimeInterval;

/**
 * Test helpers: work on the event thread, read what components show, wait for it, make certificates.
 */
final class Gui
{
    /**
     * Milliseconds in one hour; DAY builds on it.
     */
    static final long HOUR = 3_600_000L;
    static final long DAY = 24 * HOUR;
    /** Whole seconds, as certificates carry them. */
    static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    static final CertificateBuilder BUILDER = new CertificateBuilder();

    /**
     * A task with a result that may throw any Exception, handed to get.
     */
    interface Call<T>
    {
        T call() throws Exception;
    }

    /**
     * A task without a result, handed to run.
     */
    interface Step
    {
        void run() throws Exception;
    }

    private Gui()
    {
    }

    /** The call's result, computed on the event thread. */
    @SuppressWarnings("unchecked")
    static <T> T get(Call<T> call) throws Exception
    {
        // On the event thread, invokeAndWait would throw an Error, so the call runs directly; this
        // lets helpers nest, as text does inside get.
        if (SwingUtilities.isEventDispatchThread())
        {
            return call.call();
        }
        // Slot 0 takes the result and slot 1 anything thrown. The array carries both out of the
        // lambda, whose captured locals must be effectively final.
        Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result[0] = call.call();
            }
            catch (Throwable t)
            {
                // Throwable also catches assertion errors raised inside the call, so they fail the
                // test instead of being lost on the event thread.
                result[1] = t;
            }
        });
        if (result[1] != null)
        {
            // Rethrown on the test thread as a plain Exception whose message is the original's
            // toString and whose cause is kept.
            throw new Exception(String.valueOf(result[1]), (Throwable)result[1]);
        }
        return (T)result[0];
    }

    static void run(Step step) throws Exception
    {
        get(() ->
        {
            step.run();
            return null;
        });
    }

    /** Waits up to 30 s until the condition, read on the event thread, holds. */
    static void await(Call<Boolean> condition, String what) throws Exception
    {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. It is then checked every 50 ms, and fail's AssertionFailedError ends the loop once
        // 30 s have passed.
        for (long end = System.currentTimeMillis() + 30_000; !get(condition); Thread.sleep(50))
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
        }
    }

    /** What the component and everything in it shows (texts, tab titles, list rows), one a line. */
    static String text(Component component) throws Exception
    {
        return get(() ->
        {
            StringBuilder sb = new StringBuilder();
            collect(component, sb);
            return sb.toString();
        });
    }

    /**
     * Depth-first walk. A component's own text comes first, then its list rows, then its tab
     * titles, then its children in container order. Null or empty texts are skipped, but rows and
     * titles are written even when empty. A JTabbedPane is also a Container, so its tab contents
     * follow its titles.
     */
    private static void collect(Component c, StringBuilder sb)
    {
        String s = (c instanceof JTextComponent) ? ((JTextComponent)c).getText()
            : (c instanceof JLabel) ? ((JLabel)c).getText()
            : (c instanceof AbstractButton) ? ((AbstractButton)c).getText() : null;
        if (s != null && !s.isEmpty())
        {
            sb.append(s).append('\n');
        }
        if (c instanceof JList)
        {
            for (String row : rows((JList<?>)c))
            {
                sb.append(row).append('\n');
            }
        }
        if (c instanceof JTabbedPane)
        {
            for (int i = 0; i < ((JTabbedPane)c).getTabCount(); i++)
            {
                sb.append(((JTabbedPane)c).getTitleAt(i)).append('\n');
            }
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container)c).getComponents())
            {
                collect(child, sb);
            }
        }
    }

    /** The rows of a list as its renderer shows them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<String> rows(JList list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
            Component row = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
            rows.add(((JLabel)row).getText());
        }
        return rows;
    }

    /** What the tab titled by {@code tab.<name>} in the class's bundle shows. */
    static String tab(Component root, Class<?> cls, String name) throws Exception
    {
        return text(tabComponent(root, cls, name));
    }

    /**
     * Looks the localized title up in the class's bundle and searches for it in the first
     * JTabbedPane found depth-first. If no tab has that title, the assertion fails and names it.
     */
    static Component tabComponent(Component root, Class<?> cls, String name) throws Exception
    {
        String title = msg(cls, "tab." + name);
        JTabbedPane tabs = find(root, JTabbedPane.class).get(0);
        int index = get(() -> tabs.indexOfTab(title));
        assertTrue(index >= 0, title);
        return tabs.getComponentAt(index);
    }

    /**
     * Depth-first with the parent before its children; root itself is included when it matches the
     * class.
     */
    static <T extends Component> List<T> find(Component root, Class<T> cls)
    {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root))
        {
            found.add(cls.cast(root));
        }
        if (root instanceof Container)
        {
            for (Component child : ((Container)root).getComponents())
            {
                found.addAll(find(child, cls));
            }
        }
        return found;
    }

    static JButton button(Component root, String text)
    {
        // The first button in depth-first order whose text equals the given text. If there is
        // none, the AssertionError carries the text.
        return find(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    /** The file names of the icons that the labels show. */
    static Set<String> icons(Component root) throws Exception
    {
        return get(() ->
        {
            Set<String> names = new TreeSet<>();
            for (JLabel label : find(root, JLabel.class))
            {
                // For an ImageIcon loaded from a URL, the description is that URL, and the part
                // after the last slash is the file name. The TreeSet sorts the names, so toString
                // gives a fixed order for assertions.
                if (label.getIcon() instanceof ImageIcon && ((ImageIcon)label.getIcon()).getDescription() != null)
                {
                    String url = ((ImageIcon)label.getIcon()).getDescription();
                    names.add(url.substring(url.lastIndexOf('/') + 1));
                }
            }
            return names;
        });
    }

    /** The shown window of the class, waited for. */
    static <T extends Window> T window(Class<T> cls) throws Exception
    {
        // The list fills only on the poll that finds a showing window, because the condition
        // returns true at once then; the first such window is returned.
        List<T> shown = new ArrayList<>();
        await(() ->
        {
            for (Window w : Window.getWindows())
            {
                if (cls.isInstance(w) && w.isShowing())
                {
                    shown.add(cls.cast(w));
                }
            }
            return !shown.isEmpty();
        }, cls.getSimpleName());
        return shown.get(0);
    }

    /** Disposes every window, so a failed test leaves no dialog for the next one. */
    static void disposeWindows() throws Exception
    {
        run(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /** The text under the key in the class's bundle, formatted with the arguments. */
    static String msg(Class<?> cls, String key, Object... args)
    {
        // The bundle's base name is the class's full name, and the text is used as a MessageFormat
        // pattern. Expected strings are thus formatted just as the panels format theirs.
        return new MessageFormat(ResourceBundle.getBundle(cls.getName()).getString(key)).format(args);
    }

    static String compact(X509Certificate cert)
    {
        // The subject DN string passed through getCompactDN, as the panels' chain lists show
        // issuers.
        return CertificateInspectionTool.getCompactDN(cert.getSubjectDN().getName());
    }

    static KeyPair keys() throws Exception
    {
        return BUILDER.generateKeyPair("EC", 256);
    }

    static X509Certificate selfSigned(String dn, KeyPair keys) throws Exception
    {
        // Valid from 30 days before NOW until 30 days after, so it is valid while any test runs.
        return BUILDER.createSelfSignedCertificate(new X500Principal(dn), new TimeInterval(new Date(NOW - 30 * DAY), new Date(NOW + 30 * DAY)), keys);
    }

    /**
     * SHA-256 signatures with the given serial; everything else stays as a new CertificateProfile
     * has it.
     */
    static CertificateProfile profile(long serial)
    {
        CertificateProfile profile = new CertificateProfile();
        profile.setSignatureHashAlgorithmName("SHA-256");
        profile.setSerialNumber(BigInteger.valueOf(serial));
        return profile;
    }

    /**
     * from and to are epoch milliseconds for the validity interval; the CA's private key signs,
     * and dn becomes the subject of key.
     */
    static X509Certificate issue(X509Certificate ca, KeyPair caKeys, String dn, PublicKey key, long from, long to, CertificateProfile profile) throws Exception
    {
        return BUILDER.issueCertificate(ca, caKeys.getPrivate(), new X500Principal(dn), key, new TimeInterval(new Date(from), new Date(to)), profile);
    }
}
