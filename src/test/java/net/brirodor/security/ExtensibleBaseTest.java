/*
 * Exercises the custom extension container and the extension value type. The first test adds
 * extensions, checks that duplicates are refused, then replaces, copies and removes them, checking
 * insertion order, equals and hashCode along the way. Once the last extension is removed, the
 * object must equal a new empty one, and getCustomExtensions must return null. The second test
 * pins Extension equality to OID, criticality and value bytes, and checks that getValue hands out
 * a copy.
 */
package net.brirodor.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExtensibleBaseTest {

    @Test
    void addReplaceRemove() {
        ExtensibleBase base = new ExtensibleBase();
        // The two-argument constructor is expected to mean non-critical, as extensionEquality
        // checks.
        Extension a = new Extension("1.2.3", new byte[] {1});
        Extension b = new Extension("1.2.4", true, new byte[] {2});
        // Replace works only for an OID that is already present, so on an empty object it throws.
        assertThrows(IllegalArgumentException.class, () -> base.replaceCustomExtension(a));
        base.addCustomExtension(a);
        base.addCustomExtension(b);
        // an OID already present is refused, and the object stays as it was
        assertThrows(IllegalArgumentException.class, () -> base.addCustomExtension(new Extension("1.2.3", new byte[] {9})));
        assertThrows(IllegalArgumentException.class, () -> base.replaceCustomExtension(new Extension("1.2.5", new byte[] {3})));
        assertSame(a, base.getCustomExtension("1.2.3"));
        List<Extension> inOrder = new ArrayList<>();
        // Iteration follows the order of addition, a before b.
        for (Extension e : base.getCustomExtensions()) inOrder.add(e);
        assertEquals(List.of(a, b), inOrder);

        Extension a2 = new Extension("1.2.3", true, new byte[] {7});
        // Replacing swaps the entry in place and keeps the count at two.
        base.replaceCustomExtension(a2);
        assertSame(a2, base.getCustomExtension("1.2.3"));
        assertEquals(2, base.getCustomExtensionCount());

        // The copy stays at two extensions after the original is emptied, so it holds its own
        // collection rather than sharing one.
        ExtensibleBase copy = new ExtensibleBase(base);
        assertEquals(base, copy);
        assertEquals(base.hashCode(), copy.hashCode());

        // Removing an OID that is not present is ignored without an exception.
        base.removeCustomExtension("1.2.9");
        base.removeCustomExtension("1.2.3");
        assertFalse(base.hasCustomExtension("1.2.3"));
        assertNotEquals(copy, base);
        base.removeCustomExtension("1.2.4");
        // emptied: the same as an object that never had extensions
        assertFalse(base.hasCustomExtensions());
        assertNull(base.getCustomExtensions());
        assertEquals(new ExtensibleBase(), base);
        assertEquals(new ExtensibleBase().hashCode(), base.hashCode());
        assertEquals(2, copy.getCustomExtensionCount());
    }

    @Test
    void extensionEquality() {
        Extension e = new Extension("1.2.3", new byte[] {4, 1, 0});
        assertEquals(new Extension("1.2.3", false, new byte[] {4, 1, 0}), e);
        assertEquals(new Extension("1.2.3", false, new byte[] {4, 1, 0}).hashCode(), e.hashCode());
        assertNotEquals(new Extension("1.2.3", true, new byte[] {4, 1, 0}), e);
        assertNotEquals(new Extension("1.2.4", new byte[] {4, 1, 0}), e);
        // Writing into the returned array leaves the stored value unchanged, so getValue must
        // return a copy.
        e.getValue()[0] = 0;
        assertArrayEquals(new byte[] {4, 1, 0}, e.getValue());
    }
}
