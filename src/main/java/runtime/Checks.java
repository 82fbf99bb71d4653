/*
 * Routes its many check names into two helpers, one for parameters and one for expression values,
 * so each message format lives in one place.
 */
package runtime;

/**
 * Null and equality checks that the compiled Kotlin code calls: each check throws
 * NullPointerException when the value is null.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * Two nulls count as equal, a null against a non-null does not, and otherwise the first
     * value's equals() decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Integer.compare gives a negative, zero or positive result without subtracting, so extreme
     * values cannot overflow.
     */
    public static int compare(int first, int second) {
        return Integer.compare(first, second);
    }

    /** Returns the value, or throws when it is null. */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /**
     * A null value for "uri" fails with "Parameter specified as non-null is null: uri".
     */
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkParameter(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkParameterIsNotNull(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkParameterNotNull(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    /**
     * A null result for "getString()" fails with "getString() must not be null".
     */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkExpressionValue(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpression(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }
}
