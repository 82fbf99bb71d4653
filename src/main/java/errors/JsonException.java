package errors;

/** Thrown when JSON is malformed or does not have the expected shape. */
@SuppressWarnings("serial")
public final class JsonException extends RuntimeException {
    public JsonException(Throwable cause) {
        super(cause);
    }
}
