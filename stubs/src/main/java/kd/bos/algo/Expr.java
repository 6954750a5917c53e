/* Stand-in for the host platform: the expression engine behind DataSet and the query service. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public final class Expr {
    private static final Map<String, List<Expr>> CACHE = new ConcurrentHashMap<>();
    private final Expression expr;
    private final String name;

    private Expr(Expression expr, String name) {
        this.expr = expr;
        this.name = name;
    }

    public static Expr parse(String text) {
        List<Expr> list = parseSelect(text);
        if (list.size() != 1) {
            throw new IllegalArgumentException("one expression expected: " + text);
        }
        return list.get(0);
    }

    public static List<Expr> parseSelect(String... items) {
        List<Expr> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(CACHE.computeIfAbsent(item, Expr::parseList));
        }
        return list;
    }

    private static List<Expr> parseList(String text) {
        List<SelectItem<?>> items;
        try {
            items = ((PlainSelect) CCJSqlParserUtil.parse("SELECT " + text)).getSelectItems();
        } catch (JSQLParserException | ClassCastException e) {
            throw new IllegalArgumentException("cannot parse expression: " + text, e);
        }
        List<Expr> list = new ArrayList<>();
        for (SelectItem<?> item : items) {
            Expression e = item.getExpression();
            String alias = item.getAlias() == null ? null : item.getAlias().getName();
            if (alias == null && e instanceof IntervalExpression && ((IntervalExpression) e).getExpression() instanceof Column) {
                alias = ((IntervalExpression) e).getIntervalType();
                e = ((IntervalExpression) e).getExpression();
            }
            if (alias == null) {
                alias = e instanceof Column ? ((Column) e).getFullyQualifiedName()
                        : items.size() == 1 ? text.trim() : e.toString();
            }
            list.add(new Expr(e, alias));
        }
        return list;
    }

    public String name() {
        return name;
    }

    /** The column name when the expression is a bare column, else null. */
    String column() {
        return expr instanceof Column ? ((Column) expr).getFullyQualifiedName() : null;
    }

    public Set<String> columns() {
        Set<String> names = new LinkedHashSet<>();
        expr.accept(new ExpressionVisitorAdapter<Void>() {
            @Override
            public <S> Void visit(Column column, S context) {
                names.add(column.getFullyQualifiedName());
                return null;
            }
        }, null);
        return names;
    }

    public Object eval(Function<String, Object> resolver) {
        return eval(expr, resolver);
    }

    private static Object eval(Expression e, Function<String, Object> r) {
        if (e instanceof NullValue) {
            return null;
        } else if (e instanceof LongValue) {
            return ((LongValue) e).getValue();
        } else if (e instanceof DoubleValue) {
            return new BigDecimal(e.toString());
        } else if (e instanceof StringValue) {
            return ((StringValue) e).getValue();
        } else if (e instanceof Column) {
            return r.apply(((Column) e).getFullyQualifiedName());
        } else if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return eval(((ExpressionList<?>) e).get(0), r);
        } else if (e instanceof AndExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return isTrue(eval(b.getLeftExpression(), r)) && isTrue(eval(b.getRightExpression(), r));
        } else if (e instanceof OrExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return isTrue(eval(b.getLeftExpression(), r)) || isTrue(eval(b.getRightExpression(), r));
        } else if (e instanceof IsNullExpression) {
            IsNullExpression n = (IsNullExpression) e;
            return (eval(n.getLeftExpression(), r) == null) != n.isNot();
        } else if (e instanceof InExpression) {
            return in((InExpression) e, r);
        } else if (e instanceof CaseExpression) {
            CaseExpression c = (CaseExpression) e;
            for (WhenClause w : c.getWhenClauses()) {
                if (isTrue(eval(w.getWhenExpression(), r))) {
                    return eval(w.getThenExpression(), r);
                }
            }
            return c.getElseExpression() == null ? null : eval(c.getElseExpression(), r);
        } else if (e instanceof net.sf.jsqlparser.expression.Function) {
            return function((net.sf.jsqlparser.expression.Function) e, r);
        } else if (e instanceof CastExpression) {
            CastExpression c = (CastExpression) e;
            Object v = eval(c.getLeftExpression(), r);
            if ("date".equalsIgnoreCase(c.getColDataType().getDataType())) {
                return v instanceof String ? parseDate((String) v) : v;
            }
        } else if (e instanceof BinaryExpression) {
            return binary((BinaryExpression) e, r);
        }
        throw new IllegalArgumentException("unsupported expression: " + e);
    }

    private static Object binary(BinaryExpression b, Function<String, Object> r) {
        Expression le = b.getLeftExpression();
        Expression re = b.getRightExpression();
        if ((b instanceof EqualsTo || b instanceof NotEqualsTo) && (le instanceof NullValue || re instanceof NullValue)) {
            Object v = eval(le instanceof NullValue ? re : le, r);
            return (v == null) == (b instanceof EqualsTo);
        }
        Object x = eval(le, r);
        Object y = eval(re, r);
        if (b instanceof Addition && (x instanceof String || y instanceof String)) {
            return (x == null ? "" : String.valueOf(x)) + (y == null ? "" : String.valueOf(y));
        }
        if (b instanceof Addition || b instanceof Subtraction || b instanceof Multiplication || b instanceof Division) {
            BigDecimal p = Row.toBigDecimal(x);
            BigDecimal q = Row.toBigDecimal(y);
            if (p == null || q == null) {
                return null;
            } else if (b instanceof Addition) {
                return p.add(q);
            } else if (b instanceof Subtraction) {
                return p.subtract(q);
            } else if (b instanceof Multiplication) {
                return p.multiply(q);
            }
            return q.signum() == 0 ? null : p.divide(q, MathContext.DECIMAL128);
        }
        if (x == null || y == null) {
            return b instanceof EqualsTo || b instanceof NotEqualsTo || b instanceof GreaterThan || b instanceof GreaterThanEquals
                    || b instanceof MinorThan || b instanceof MinorThanEquals ? Boolean.FALSE : unsupported(b);
        }
        int c = compare(x, y);
        if (b instanceof EqualsTo) {
            return c == 0;
        } else if (b instanceof NotEqualsTo) {
            return c != 0;
        } else if (b instanceof GreaterThan) {
            return c > 0;
        } else if (b instanceof GreaterThanEquals) {
            return c >= 0;
        } else if (b instanceof MinorThan) {
            return c < 0;
        } else if (b instanceof MinorThanEquals) {
            return c <= 0;
        }
        return unsupported(b);
    }

    private static Object unsupported(Expression e) {
        throw new IllegalArgumentException("unsupported expression: " + e);
    }

    private static Object in(InExpression e, Function<String, Object> r) {
        Object v = eval(e.getLeftExpression(), r);
        if (v == null || !(e.getRightExpression() instanceof ExpressionList)) {
            return v == null ? Boolean.FALSE : unsupported(e);
        }
        boolean found = false;
        for (Expression item : (ExpressionList<?>) e.getRightExpression()) {
            Object w = eval(item, r);
            if (w != null && compare(v, w) == 0) {
                found = true;
                break;
            }
        }
        return found != e.isNot();
    }

    private static Object function(net.sf.jsqlparser.expression.Function f, Function<String, Object> r) {
        List<Expression> ps = new ArrayList<>();
        if (f.getParameters() != null) {
            f.getParameters().forEach(p -> ps.add((Expression) p));
        }
        String fn = f.getName().toLowerCase();
        if ("datedif".equals(fn) && ps.size() == 3) {
            Date a = Row.toDate(eval(ps.get(0), r));
            Date b = Row.toDate(eval(ps.get(1), r));
            if (a == null || b == null) {
                return null;
            }
            ZoneId zone = ZoneId.systemDefault();
            return ChronoUnit.DAYS.between(a.toInstant().atZone(zone).toLocalDate(), b.toInstant().atZone(zone).toLocalDate());
        } else if ("to_char".equals(fn) && ps.size() == 2) {
            Date d = Row.toDate(eval(ps.get(0), r));
            return d == null ? null : new SimpleDateFormat(String.valueOf(eval(ps.get(1), r))).format(d);
        } else if ("round".equals(fn) && ps.size() == 2) {
            BigDecimal v = Row.toBigDecimal(eval(ps.get(0), r));
            Integer n = Row.toInteger(eval(ps.get(1), r));
            return v == null || n == null ? null : v.setScale(n, RoundingMode.HALF_UP);
        }
        return unsupported(f);
    }

    static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return v instanceof Number ? Row.toBigDecimal(v) : null;
    }

    public static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }
}
