package com.cyvotor.portra.utils;

public class VersionUtils {
    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0. Returns -1 when
     * version is lower than target, 0 when equal and 1 when higher, e.g. "1.2.0" against "1.3.0"
     * gives -1 and "1.10" against "1.9" gives 1.
     */
    public static int compareTo(String version, String target) {
        String[] v = version.split("\\.");
        String[] t = target.split("\\.");
        for (int i = 0; i < Math.max(v.length, t.length); i++) {
            int a = i < v.length ? Integer.parseInt(v[i].trim()) : 0;
            int b = i < t.length ? Integer.parseInt(t[i].trim()) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
