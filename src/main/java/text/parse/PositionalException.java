/*
 * Parse error whose message can include the parser position; with a nested cause set,
 * printStackTrace prints the message and the cause's trace instead of its own.
 */
package text.parse;

import java.io.PrintStream;

import runtime.Checks;

public final class PositionalException extends Exception {

    public Throwable cause;

    public PositionalException(final String message) {
        super(message);
    }

    public PositionalException(final String message, final PullParser parser) {
        super(new StringBuilder().append(message == null ? "" : message.concat(" "))
                .append(parser == null ? "" : "(position:" + parser.getPositionDescription() + ") ")
                .append("").toString());
        if (parser != null) {
            parser.getLineNumber();
            parser.getColumnNumber();
        }
        this.cause = null;
    }

    @Override
    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            PrintStream err = System.err; // Read the field once.
            Checks.checkNotNullExpressionValue(err, "err");
            // Locking System.err keeps the header line and the nested trace together for other
            // writers that lock it too.
            synchronized (err) {
                System.err.println(getMessage()+"; nested exception is:");
                Throwable cause = this.cause;
                Checks.checkNotNull(cause);
                cause.printStackTrace();
            }
        }
    }
}
