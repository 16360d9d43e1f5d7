/*
 * A ReplacementTransformationMethod whose two arrays pair each ASCII lowercase letter with its
 * uppercase form by position, so 'a' to 'z' render as 'A' to 'Z'.
 */
package com.baidu.wifiblecollector.net;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows lower-case letters as upper case. Only the display changes; the text itself is not.
 */
public class InputTransformation extends ReplacementTransformationMethod {

    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
