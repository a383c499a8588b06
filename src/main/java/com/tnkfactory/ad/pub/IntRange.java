/*
 * Stores two int bounds and a direction that is 0 when from exceeds to and 1 otherwise, so equal
 * bounds count as direction 1.
 */
package com.tnkfactory.ad.pub;

public final class IntRange {
    public final int to;
    public final int from;
    public final int direction;

    public IntRange(int from, int to) {
        this.from = from;
        this.to = to;

        if (from > to) {
            direction = 0;
        } else {
            direction = 1;
        }
    }
}
