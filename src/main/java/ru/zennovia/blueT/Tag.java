/*
 * Holds a text with an int value, both set by the constructor.
 */
package ru.zennovia.blueT;

public final class Tag {
    public String text;
    public int value;

    public Tag(String str, int val) {
        text = str;
        value = val;
    }
}
