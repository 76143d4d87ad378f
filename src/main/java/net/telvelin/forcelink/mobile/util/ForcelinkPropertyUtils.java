/*
 * Parses and evaluates an expression in one recursive-descent pass, computing each value as it is
 * read rather than building a tree. The three public methods parse the whole text and then convert
 * the result to a truth value, to text or to a number. Values are Double, Boolean, String or null,
 * and truth, text, number and compare decide how every operator treats mixed kinds. A syntax
 * error, a missing operand or a non-number in arithmetic throws an Exception naming the
 * expression.
 */
package net.telvelin.forcelink.mobile.util;

// Evaluates the expressions of inspection rules, e.g. "'A'=='A'", "7 > 5 && 3 <= 4",
// "${12} * 2" once its fields are substituted, or "x > 5 ? 'High' : 'Low'".
// Literals: numbers, 'text' or "text", true, false, null; a bare word stands for its own text.
// Operators: ?: || && ! == != < <= > >= + - * / % and ( ), also or and not eq ne lt le gt ge div mod.
// Values that both read as numbers compare and add as numbers; otherwise as text (+ joins).
public class ForcelinkPropertyUtils {

    public static boolean evaluateBoolean(String expr) throws Exception {
        return truth(new Parser(expr).parse());
    }

    public static String evaluateExpr(String expr) throws Exception {
        return text(new Parser(expr).parse());
    }

    /**
     * A Boolean result counts as 1 or 0, and quoted text that reads as a number is accepted, so
     * "'12'" gives 12.0, while "'abc'" throws.
     */
    public static double evaluateDouble(String expr) throws Exception {
        Object value = new Parser(expr).parse();
        Double d = number(value);
        if (d == null) throw new Exception("'" + text(value) + "' is not a number");
        return d;
    }

    /**
     * Quoted text '1' is false even though the number 1 is true, because only text reading true,
     * in any case, counts.
     */
    static boolean truth(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Double) return (Double) v != 0;
        return v != null && "true".equalsIgnoreCase(v.toString().trim());
    }

    static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Double) {
            double d = (Double) v;
            // Whole numbers print without a decimal part, so 12.0 gives "12" and 2.5 gives "2.5";
            // infinities and NaN keep Java's spelling.
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return v.toString();
    }

    static Double number(Object v) {
        if (v instanceof Double) return (Double) v;
        if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
        try {
            // Text is trimmed first, so " 7 " is 7.0; text that is not a number gives null, which
            // makes callers fall back to text.
            return v == null ? null : Double.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compare(Object a, Object b) {
        Double x = number(a), y = number(b);
        // When both sides read as numbers, "10" > "9" holds; otherwise the texts are compared,
        // where "10" < "9" and null counts as "".
        if (x != null && y != null) return Double.compare(x, y);
        return text(a).compareTo(text(b));
    }

    private static class Parser {
        private final String s;
        private int pos;
        private String token;

        /**
         * Reading the first token here means token always holds the next unread token, which each
         * rule inspects before consuming it.
         */
        Parser(String s) throws Exception {
            this.s = s == null ? "" : s;
            next();
        }

        Object parse() throws Exception {
            Object v = ternary();
            // The whole text must be used up: "1 2" stops after 1 and throws on '2'.
            if (token != null) throw new Exception("unexpected '" + token + "' in " + s);
            return v;
        }

        /**
         * The tokenizer has already joined two-character operators, so take("<") does not match
         * "<=".
         */
        private boolean take(String... options) throws Exception {
            for (String option : options) {
                if (option.equals(token)) {
                    next();
                    return true;
                }
            }
            return false;
        }

        /**
         * Right-associative, so a ? b : c ? d : e is a ? b : (c ? d : e). Both branches are
         * evaluated before one is chosen, so an error in the unused branch still throws.
         */
        private Object ternary() throws Exception {
            Object condition = or();
            if (!take("?")) return condition;
            Object yes = ternary();
            if (!take(":")) throw new Exception("':' expected in " + s);
            Object no = ternary();
            return truth(condition) ? yes : no;
        }

        /**
         * Both sides are always evaluated and the result is a Boolean. The levels below bind ever
         * tighter (equality, relation, sum, product, unary) and each loops left to right, so a - b
         * - c is (a - b) - c.
         */
        private Object or() throws Exception {
            Object v = and();
            while (take("||", "or")) {
                Object w = and();
                v = truth(v) || truth(w);
            }
            return v;
        }

        private Object and() throws Exception {
            Object v = equality();
            while (take("&&", "and")) {
                Object w = equality();
                v = truth(v) && truth(w);
            }
            return v;
        }

        private Object equality() throws Exception {
            Object v = relation();
            while (true) {
                // 'A' == 'A' compares texts and is true; '7' == 7 compares numbers and is true.
                if (take("==", "eq")) v = compare(v, relation()) == 0;
                else if (take("!=", "ne")) v = compare(v, relation()) != 0;
                else return v;
            }
        }

        private Object relation() throws Exception {
            Object v = sum();
            while (true) {
                if (take("<", "lt")) v = compare(v, sum()) < 0;
                else if (take("<=", "le")) v = compare(v, sum()) <= 0;
                else if (take(">", "gt")) v = compare(v, sum()) > 0;
                else if (take(">=", "ge")) v = compare(v, sum()) >= 0;
                else return v;
            }
        }

        private Object sum() throws Exception {
            Object v = product();
            while (true) {
                if (take("+")) {
                    Object w = product();
                    Double x = number(v), y = number(w);
                    // 1 + 2 is 3.0, '12' + 1 is 13.0, and 'a' + 2 is "a2", because 2.0 prints as
                    // 2.
                    v = x != null && y != null ? (Object) (x + y) : text(v) + text(w);
                } else if (take("-")) {
                    v = arithmetic(v, product(), '-');
                } else {
                    return v;
                }
            }
        }

        private Object product() throws Exception {
            Object v = unary();
            while (true) {
                if (take("*")) v = arithmetic(v, unary(), '*');
                else if (take("/", "div")) v = arithmetic(v, unary(), '/');
                else if (take("%", "mod")) v = arithmetic(v, unary(), '%');
                else return v;
            }
        }

        private Object arithmetic(Object a, Object b, char op) throws Exception {
            Double x = number(a), y = number(b);
            // Unlike +, these operators need two numbers: 'a' - 1 throws. Division by zero follows
            // double rules, so 1 / 0 gives Infinity.
            if (x == null || y == null) throw new Exception("not a number: '" + text(x == null ? a : b) + "' in " + s);
            switch (op) {
                case '-': return x - y;
                case '*': return x * y;
                case '/': return x / y;
                default: return x % y;
            }
        }

        private Object unary() throws Exception {
            if (take("!", "not")) return !truth(unary());
            if (take("-")) return arithmetic(0.0, unary(), '-');
            if (take("(")) {
                Object v = ternary();
                if (!take(")")) throw new Exception("')' expected in " + s);
                return v;
            }
            String t = token;
            if (t == null) throw new Exception("value expected at the end of " + s);
            next();
            char c = t.charAt(0);
            // The tokenizer guarantees the same quote at both ends, and stripping them turns 'A'
            // into A; there are no escapes.
            if (c == '\'' || c == '"') return t.substring(1, t.length() - 1);
            // A run such as 1.2.3 makes Double.valueOf throw NumberFormatException.
            if (Character.isDigit(c) || c == '.') return Double.valueOf(t);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            if (Character.isLetter(c) || c == '_') return t;
            throw new Exception("unexpected '" + t + "' in " + s);
        }

        // Reads the next token into token, null at the end.
        private void next() throws Exception {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            if (pos >= s.length()) {
                token = null;
                return;
            }
            int start = pos;
            char c = s.charAt(pos);
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, pos + 1);
                if (end < 0) throw new Exception("unclosed quote in " + s);
                pos = end + 1;
            } else if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            } else if (Character.isLetter(c) || c == '_') {
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) pos++;
            } else {
                // Any other character, such as a single = or $, becomes a one-character token that
                // the parser rejects.
                String two = s.length() >= pos + 2 ? s.substring(pos, pos + 2) : "";
                pos += two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("&&") || two.equals("||") ? 2 : 1;
            }
            token = s.substring(start, pos);
        }
    }
}
