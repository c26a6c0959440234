// Stand-in for MapLibre's Expression (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): an operator with its
// arguments, turned into the style-spec array by toArray(); Evaluator applies it to features.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    Expression() {
        this(null);
    }

    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression literal(String string) {
        return new ExpressionLiteral(string);
    }

    public static Expression literal(boolean bool) {
        return new ExpressionLiteral(bool);
    }

    public static Expression literal(Object object) {
        // A primitive array such as an int[] stays a single plain literal here, unlike MapLibre,
        // which turns any array into an array literal.
        return object instanceof Object[] ? literal((Object[]) object) : new ExpressionLiteral(object);
    }

    public static Expression literal(Object[] array) {
        return new ExpressionArray(array);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression get(Expression key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression has(Expression key) {
        return new Expression("has", key);
    }

    public static Expression in(Expression needle, Expression haystack) {
        return new Expression("in", needle, haystack);
    }

    public static Expression match(Expression... input) {
        return new Expression("match", input);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", input);
    }

    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Expression argument : arguments) {
            array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).toValue() : argument.toArray());
        }
        return array.toArray();
    }

    @Override
    public String toString() {
        return Arrays.deepToString(toArray());
    }

    public static class ExpressionLiteral extends Expression {
        protected final Object literal;

        public ExpressionLiteral(Object object) {
            this.literal = object;
        }

        public Object toValue() {
            return literal;
        }

        @Override
        public Object[] toArray() {
            return new Object[]{"literal", literal};
        }

        @Override
        public String toString() {
            return literal instanceof String ? "\"" + literal + "\"" : String.valueOf(literal);
        }
    }

    private static class ExpressionArray extends Expression {
        private final Object[] array;

        ExpressionArray(Object[] array) {
            this.array = array;
        }

        @Override
        public Object[] toArray() {
            return new Object[]{"literal", array};
        }
    }
}
