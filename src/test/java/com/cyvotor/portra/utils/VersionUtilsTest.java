/*
 * Checks that VersionUtils.compareTo compares dot-separated parts as numbers, so 1.10 beats 1.9
 * and 2 is below 10, and that missing parts count as zero, so 1.0 equals 1.0.0.
 */
package com.cyvotor.portra.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionUtilsTest {
    @Test
    public void comparesPartsAsNumbersWithMissingPartsZero() {
        assertEquals(-1, VersionUtils.compareTo("1.2.0", "1.3.0"));
        assertEquals(1, VersionUtils.compareTo("1.10", "1.9"));
        assertEquals(-1, VersionUtils.compareTo("2", "10"));
        assertEquals(0, VersionUtils.compareTo("1.0", "1.0.0"));
        assertEquals(1, VersionUtils.compareTo("1.0.1", "1.0"));
    }
}
