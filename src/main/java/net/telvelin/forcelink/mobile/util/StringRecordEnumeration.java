/*
 * Splits the whole record on the field delimiter at the start, then hands out the fields in order
 * through one cursor shared by every next method. Callers must read the fields in the order
 * RecordBuilder appended them. Text fields are unescaped, and numeric fields treat an empty field
 * or "null" as 0.
 */
package net.telvelin.forcelink.mobile.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;

// Reads back, field by field, a record written by RecordBuilder with the same delimiters.
public class StringRecordEnumeration implements Enumeration<String> {

    private final String[] fields;
    private final String itemDelimiter;
    private int pos = 0;

    public StringRecordEnumeration(String record, String fieldDelimiter, String itemDelimiter) {
        // The limit -1 keeps trailing empty fields, so "a||" split on "|" gives three fields.
        // Pattern.quote makes a delimiter such as "|" literal instead of a regex.
        this.fields = record == null ? new String[0] : record.split(Pattern.quote(fieldDelimiter), -1);
        this.itemDelimiter = itemDelimiter;
    }

    public static String unescape(String s) {
        if (s == null || "null".equals(s)) return null;
        String[][] r = AbstractMobileModel.specialCharReplacements;
        // Undoes the replacements in reverse order of RecordBuilder.escape.
        for (int i = r.length - 1; i >= 0; i--) {
            if (s.contains(r[i][1])) s = s.replace(r[i][1], r[i][0]);
        }
        return s;
    }

    private String raw() {
        // Reading past the last field throws, naming the field count.
        if (pos >= fields.length) throw new NoSuchElementException("record has " + fields.length + " fields");
        return fields[pos++];
    }

    private static boolean isEmpty(String s) {
        return s.length() == 0 || "null".equals(s);
    }

    @Override
    public boolean hasMoreElements() {
        return pos < fields.length;
    }

    @Override
    public String nextElement() {
        return unescape(raw());
    }

    public long nextLong() {
        String s = raw().trim();
        // Trimmed first, so " 42 " gives 42; non-numeric text throws NumberFormatException.
        return isEmpty(s) ? 0 : Long.parseLong(s);
    }

    public int nextInteger() {
        String s = raw().trim();
        return isEmpty(s) ? 0 : Integer.parseInt(s);
    }

    public double nextDouble() {
        String s = raw().trim();
        return isEmpty(s) ? 0 : Double.parseDouble(s);
    }

    public boolean nextBoolean() {
        // Any text other than "true" in any letter case, including an empty field, reads as false.
        return "true".equalsIgnoreCase(raw().trim());
    }

    public String[] nextStringArray() {
        String s = raw();
        // Not trimmed, so only a truly empty field gives an empty array; " " gives one item.
        if (s.length() == 0) return new String[0];
        String[] items = s.split(Pattern.quote(itemDelimiter), -1);
        for (int i = 0; i < items.length; i++) {
            items[i] = unescape(items[i]);
        }
        return items;
    }

    public long[] nextLongArray() {
        String s = raw().trim();
        if (isEmpty(s)) return new long[0];
        String[] items = s.split(Pattern.quote(itemDelimiter), -1);
        long[] a = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            // A blank item reads as 0, and any other non-numeric item throws
            // NumberFormatException.
            a[i] = items[i].trim().length() == 0 ? 0 : Long.parseLong(items[i].trim());
        }
        return a;
    }
}
