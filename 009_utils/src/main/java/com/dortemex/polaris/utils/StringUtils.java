package com.dortemex.polaris.utils;

public class StringUtils {

    /**
     * null and "" are empty; blanks are not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * The last count parts of str split at separator, e.g. "a.b.Mapper.select" with 2 and '.'
     * gives "Mapper.select". A string with fewer parts is returned whole.
     */
    public static String getLastCountNSeparatorString(String str, int count, char separator) {
        if (isEmpty(str) || count <= 0) {
            return str;
        }
        int index = str.length();
        for (int i = 0; i < count; i++) {
            index = str.lastIndexOf(separator, index - 1);
            if (index < 0) {
                return str;
            }
        }
        return str.substring(index + 1);
    }

    /**
     * Joins the non-null values with ",", e.g. {"k1:10", "k2:20"} gives "k1:10,k2:20".
     */
    public static String concatString(String... values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
