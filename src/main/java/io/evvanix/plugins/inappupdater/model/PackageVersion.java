/*
 * Parses and compares dotted-number versions. create is the only way to build one, so every
 * instance holds at least one number. Comparison pads the shorter list with zeros, and equals and
 * hashCode follow the same rule, so "1.0" and "1" are equal and hash alike. toString returns the
 * text exactly as it was parsed.
 */
package io.evvanix.plugins.inappupdater.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A version made of dotted numbers, such as "1.0.2". Missing parts count as 0, so "1.0" equals
 * "1.0.0".
 */
public class PackageVersion {

    private final String text;
    private final List<Integer> numbers;

    private PackageVersion(String text, List<Integer> numbers) {
        this.text = text;
        this.numbers = numbers;
    }

    /**
     * Returns null when the text is not dotted numbers.
     */
    public static PackageVersion create(String text) {
        // Rejects null, empty text, signs, spaces and stray dots, such as "1." or "1..2".
        if (text == null || !text.matches("[0-9]+(\\.[0-9]+)*")) {
            return null;
        }
        List<Integer> numbers = new ArrayList<Integer>();
        for (String part : text.split("\\.")) {
            // Integer.valueOf throws NumberFormatException for a part above 2147483647, which the
            // pattern does not rule out.
            numbers.add(Integer.valueOf(part));
        }
        return new PackageVersion(text, numbers);
    }

    private int compareTo(PackageVersion other) {
        int length = Math.max(numbers.size(), other.numbers.size());
        for (int i = 0; i < length; i++) {
            // Example: comparing 1.2 with 1.2.1 checks 1 against 1 and 2 against 2, then the
            // padded 0 against 1, so 1.2.1 is larger.
            int mine = i < numbers.size() ? numbers.get(i) : 0;
            int theirs = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean largerThan(PackageVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PackageVersion && compareTo((PackageVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        int last = numbers.size();
        // Trailing zeros are dropped so that versions that compare equal, such as 1.0.0 and 1, get
        // the same hash.
        while (last > 0 && numbers.get(last - 1) == 0) {
            last--;
        }
        return numbers.subList(0, last).hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
