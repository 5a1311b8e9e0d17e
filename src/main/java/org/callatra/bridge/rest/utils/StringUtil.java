/*
 * Static string helpers: a case-insensitive membership test over an array, where a null target
 * matches only a null element, and a delimiter join of an array.
 */
package org.callatra.bridge.rest.utils;

public class StringUtil {

    public static boolean containsIgnoreCase(String elements[], String target) {
        for(String element : elements) {
            if (target == null && element == null) { // unlikely but not impossible
                return true;
            }
            // equalsIgnoreCase returns false for a null element, so a non-null target never
            // matches a null entry.
            if (target != null && target.equalsIgnoreCase(element)) {
                return true;
            }
        }
        return false;
    }

    public static String join(String[] strings, String delimiter) {
        final int l = strings.length;
        // An empty array gives "" instead of a lone delimiter; a null entry is appended as the
        // text "null".
        if (l == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[0]);
        for (int i=1; i < l; i++) {
            sb.append(delimiter);
            sb.append(strings[i]);
        }
        return sb.toString();
    }
}
