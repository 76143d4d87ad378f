package net.telvelin.forcelink.mobile.util;

import java.util.ArrayList;
import java.util.List;

// Null-safe string helpers used across the app.
public class MobileStringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // Whole numbers only ("30", "-4"), so that a true result can be given to Integer/Long.parseLong.
    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?\\d+");
    }

    public static String capitalize(String s) {
        return isBlank(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // Replaces every occurrence of search; a null replacement counts as "".
    public static String replace(String text, String search, String replacement) {
        if (text == null || search == null || search.isEmpty()) return text;
        return text.replace(search, replacement == null ? "" : replacement);
    }

    // Splits on delimiter, keeping empty pieces ("a,,b" gives a, "", b). Null gives an empty list.
    public static List<String> tokenize(String s, String delimiter) {
        List<String> tokens = new ArrayList<>();
        if (s == null) return tokens;
        int from = 0, at;
        while ((at = s.indexOf(delimiter, from)) >= 0) {
            tokens.add(s.substring(from, at));
            from = at + delimiter.length();
        }
        tokens.add(s.substring(from));
        return tokens;
    }

    // Splits on delimiter except inside quote characters. Quotes stay in a token ("x=='a,b'"),
    // except that a token wholly enclosed in quotes is given without them ("\"5 min\"" -> 5 min).
    public static String[] tokenize(String s, String delimiter, String quote) {
        List<String> tokens = new ArrayList<>();
        if (s == null) return new String[0];
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith(quote, i)) quoted = !quoted;
            if (!quoted && s.startsWith(delimiter, i)) {
                tokens.add(unquote(token.toString(), quote));
                token.setLength(0);
                i += delimiter.length() - 1;
            } else {
                token.append(s.charAt(i));
            }
        }
        tokens.add(unquote(token.toString(), quote));
        return tokens.toArray(new String[0]);
    }

    private static String unquote(String token, String quote) {
        String t = token.trim();
        if (t.length() >= 2 * quote.length() && t.startsWith(quote) && t.endsWith(quote)
                && t.indexOf(quote, quote.length()) == t.length() - quote.length()) {
            return t.substring(quote.length(), t.length() - quote.length());
        }
        return token;
    }

    public static int[] tokenizeParseInt(String s, String delimiter) {
        List<String> tokens = isBlank(s) ? new ArrayList<String>() : tokenize(s, delimiter);
        int[] values = new int[tokens.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(tokens.get(i).trim());
        }
        return values;
    }

    // Comma-separated, e.g. {3, 7} gives "3,7".
    public static String longArrayToString(long[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (long value : values) {
                if (sb.length() > 0) sb.append(',');
                sb.append(value);
            }
        }
        return sb.toString();
    }

    // Cuts s to maxLength characters, marking the cut with "...".
    public static String truncateString(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) return s;
        return s.substring(0, maxLength) + "...";
    }
}
