/*
 * Fixes the text UnitConversion produces for byte counts and for millisecond durations.
 */
package com.dortarex.mixin.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UnitConversionTest {

    @Test
    public void fileSizes() {
        assertEquals("0B", UnitConversion.formatFileSize(0));
        assertEquals("512B", UnitConversion.formatFileSize(512));
        assertEquals("1KB", UnitConversion.formatFileSize(1024));
        // 1536 is 1.5 × 1024, so units step by 1024 and one decimal is kept, while whole values
        // such as 1KB drop the .0.
        assertEquals("1.5KB", UnitConversion.formatFileSize(1536));
        assertEquals("1.5MB", UnitConversion.formatFileSize(1572864));
        assertEquals("50MB", UnitConversion.formatFileSize(50 * 1024 * 1024));
        assertEquals("2GB", UnitConversion.formatFileSize(2.0 * 1024 * 1024 * 1024));
    }

    @Test
    public void durations() {
        // Negative input shows as zero. Milliseconds are cut off, so 59999 shows 00:59. Hours
        // appear only from one hour up and are not padded: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("00:00", UnitConversion.formatDuration(-5));
        assertEquals("00:59", UnitConversion.formatDuration(59999));
        assertEquals("01:05", UnitConversion.formatDuration(65000));
        assertEquals("1:02:05", UnitConversion.formatDuration(3725000));
    }
}
