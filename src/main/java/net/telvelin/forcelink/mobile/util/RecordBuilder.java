/*
 * Appends values one at a time through field(), which puts the field delimiter only between
 * fields. The order of the append calls is the field order that a reader must follow with the
 * matching next calls of StringRecordEnumeration. toString gives the record built so far.
 */
package net.telvelin.forcelink.mobile.util;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;

// Builds a model's string record: fields joined by the field delimiter, array items by the item delimiter.
// Delimiters and line breaks inside text are replaced by the tokens of AbstractMobileModel.specialCharReplacements;
// a null text is written as "null" (StringRecordEnumeration reads it back as null).
public class RecordBuilder {

    private final String fieldDelimiter;
    private final String itemDelimiter;
    private final StringBuilder sb = new StringBuilder();
    /**
     * True until the first field is written, so that no delimiter comes before it.
     */
    private boolean first = true;

    public RecordBuilder(String fieldDelimiter, String itemDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
        this.itemDelimiter = itemDelimiter;
    }

    public static String escape(String s) {
        if (s == null) return "null";
        // Replacements are applied in array order, and the reader undoes them in reverse order.
        // Reordering the table changes how existing records read back.
        for (String[] r : AbstractMobileModel.specialCharReplacements) {
            if (s.contains(r[0])) s = s.replace(r[0], r[1]);
        }
        return s;
    }

    private RecordBuilder field(String raw) {
        if (!first) sb.append(fieldDelimiter);
        first = false;
        sb.append(raw);
        return this;
    }

    public RecordBuilder append(String s) {
        return field(escape(s));
    }

    public RecordBuilder append(long l) {
        return field(Long.toString(l));
    }

    public RecordBuilder append(int i) {
        return field(Integer.toString(i));
    }

    public RecordBuilder append(double d) {
        // Double.toString, e.g. "1.5", which parseDouble reads back.
        return field(Double.toString(d));
    }

    public RecordBuilder append(boolean b) {
        return field(Boolean.toString(b));
    }

    /**
     * Example: {"a", "b"} with item delimiter ";" gives "a;b". A null or empty array gives an
     * empty field, which the reader returns as an empty array. A null element is written as
     * "null".
     */
    public RecordBuilder append(String[] a) {
        StringBuilder s = new StringBuilder();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (i > 0) s.append(itemDelimiter);
                s.append(escape(a[i]));
            }
        }
        return field(s.toString());
    }

    /**
     * Not escaped, because a long's text holds only digits and a minus sign.
     */
    public RecordBuilder append(long[] a) {
        StringBuilder s = new StringBuilder();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (i > 0) s.append(itemDelimiter);
                s.append(a[i]);
            }
        }
        return field(s.toString());
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
