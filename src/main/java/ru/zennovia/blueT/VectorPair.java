/*
 * Two public Vectors held side by side; getCount returns zero.
 */
package ru.zennovia.blueT;

import java.util.Vector;

public final class VectorPair {
    public Vector first;
    public Vector second;

    public static int getCount() {
        return 0;
    }
}
