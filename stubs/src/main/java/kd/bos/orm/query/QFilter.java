/* Stand-in for the host platform: a query filter over stored data, evaluated on flat rows. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.Expr;

public class QFilter {

    private record Part(boolean and, QFilter filter) {
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final Expr expr;
    private final List<Part> parts = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Expr expr) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expr = expr;
    }

    public static QFilter of(String expression) {
        return new QFilter(expression, null, null, Expr.parse(expression));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            parts.add(new Part(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            parts.add(new Part(false, filter));
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expr);
        parts.forEach(p -> copy.parts.add(new Part(p.and(), p.filter().copy())));
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only: the property paths this filter reads. */
    public Set<String> columns() {
        Set<String> columns = new HashSet<>(expr != null ? expr.columns() : Set.of(property));
        parts.forEach(p -> columns.addAll(p.filter().columns()));
        return columns;
    }

    /** Stand-in only: whether a flat row (property path -> value) passes, parts joined left to right. */
    public boolean test(Function<String, Object> row) {
        boolean result = expr != null ? Expr.isTrue(expr.eval(row)) : matches(row.apply(property));
        for (Part p : parts) {
            result = p.and() ? result && p.filter().test(row) : result || p.filter().test(row);
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return v != null && in(v);
            case "not in":
                return v != null && !in(v);
            case "like":
                return v != null && like(v);
            case "not like":
                return v != null && !like(v);
            default:
        }
        if (value == null) {
            return "=".equals(cp) ? v == null : "!=".equals(cp) && v != null;
        }
        if (v == null) {
            return false;
        }
        int c = Expr.compare(v, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return values.stream().anyMatch(x -> x != null && Expr.compare(v, x) == 0);
    }

    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expr != null ? property : property + " " + cp + " "
                + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        parts.forEach(p -> sb.append(p.and() ? " AND (" : " OR (").append(p.filter()).append(')'));
        return sb.toString();
    }
}
