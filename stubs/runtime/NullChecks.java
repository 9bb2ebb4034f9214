// Stand-in for the runtime's null checks: the one check that the files call.
package runtime;

public final class NullChecks {
    private NullChecks() {}

    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
