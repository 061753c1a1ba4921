/*
 * Tests how PackageVersion parses and orders versions: text that is not whole numbers joined by
 * single dots gives null, parts compare as numbers, and trailing parts that are missing count as
 * zero.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.evvanix.plugins.inappupdater.model.PackageVersion;

import org.junit.Test;

public class PackageVersionTest {

    @Test
    public void textThatIsNotDottedNumbersGivesNull() {
        assertNull(PackageVersion.create(null));
        assertNull(PackageVersion.create(""));
        // An empty part between two dots, or a suffix such as "-beta", makes the whole text
        // unparseable rather than cutting it short.
        assertNull(PackageVersion.create("1..0"));
        assertNull(PackageVersion.create("1.0-beta"));
        assertEquals("1.2.3", PackageVersion.create("1.2.3").toString());
    }

    @Test
    public void partsCompareAsNumbersAndMissingPartsCountAsZero() {
        // The parts compare as numbers, not as text: 10 beats 9 in the third part, although "10"
        // sorts before "9" as a string.
        assertTrue(PackageVersion.create("1.0.10").largerThan(PackageVersion.create("1.0.9")));
        assertTrue(PackageVersion.create("2.0").largerThan(PackageVersion.create("1.9.9")));
        assertFalse(PackageVersion.create("1.0.9").largerThan(PackageVersion.create("1.0.10")));
        assertTrue(PackageVersion.create("1.0.0.1").largerThan(PackageVersion.create("1.0")));
        // Equal versions must also hash alike, so hashCode has to ignore trailing zero parts as
        // equals does; neither of the two counts as larger.
        assertEquals(PackageVersion.create("1.0"), PackageVersion.create("1.0.0"));
        assertEquals(PackageVersion.create("1.0").hashCode(), PackageVersion.create("1.0.0").hashCode());
        assertFalse(PackageVersion.create("1.0").largerThan(PackageVersion.create("1.0.0")));
        assertFalse(PackageVersion.create("1.0.1").equals(PackageVersion.create("1.0")));
    }
}
