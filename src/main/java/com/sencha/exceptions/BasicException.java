package com.sencha.exceptions;

import com.sencha.util.StringUtil;

import java.text.MessageFormat;

/**
 * The exception class upon which all Sencha Exception are based. In addition to being an exception, this class provides helper
 * methods to spawn new exceptions.
 */
public class BasicException extends RuntimeException {
    /**
     * Constructor. Creates an exception with no message or underlying exception.
     */
    public BasicException() {
    }

    /**
     * Constructor. Creates an exception, whose message is produced by applying a {@link java.text.MessageFormat} to the
     * parameters given.
     *
     * @param message  the message format
     * @param messageArgs the format arguments
     */
    public BasicException(String message, Object... messageArgs) {
        // With no format arguments the message is kept verbatim, so braces or apostrophes in a
        // plain message are not read as MessageFormat syntax.
        super(format(message, messageArgs));
    }

    /**
     * Constructor. Creates an exception that wraps an exception.
     *
     * @param ex the underlying exception
     */
    public BasicException(Throwable ex) {
        super(ex);
    }

    /**
     * Constructor. Creates an exception that wraps an exception, whose message is produced by applying a {@link
     * java.text.MessageFormat} to the parameters given.
     *
     * @param ex         the underlying exception
     * @param message  the message format
     * @param messageArgs the format arguments
     */
    public BasicException(Throwable ex, String message, Object... messageArgs) {
        super(format(message, messageArgs), ex);
    }

    /**
     * Raise this exception to calling function. This exception can then be caught in the usual way.
     * @return Nothing; the return type only allows {@code throw ex.raise()}.
     */
    public BasicException raise() {
        // Always throws; callers write "throw ex.raise()" so the compiler sees the branch end.
        throw this;
    }

    /**
     * Raise a throwable as a {@code BasicException}: it is wrapped (see {@link #wrap}) and thrown.
     * @param ex The throwable to raise.
     * @return Nothing; the return type only allows {@code throw BasicException.raise(ex)}.
     */
    public static BasicException raise(Throwable ex) {
        throw wrap(ex);
    }

    /**
     * Wrap a throwable with a {@code BasicException}
     * @param ex The throwable to wrap.
     * @return A {@code BasicException} that is propagated as is, or a {@code BasicException} that wraps {@code ex}
     */
    public static BasicException wrap(Throwable ex) {
        // An existing BasicException is returned as is, so wrapping never nests one BasicException
        // inside another.
        if (ex instanceof BasicException) {
            return (BasicException)ex;
        }

        // The cause's message is passed with no arguments, so it is copied literally rather than
        // parsed as a format; a null message stays null.
        return new BasicException(ex, ex.getMessage());
    }

    /**
     * Format the message of an exception message that includes message and arguments as a format message.
     *
     * @param format a {@link java.text.MessageFormat} format value.
     * @param args the message arguments
     * @return if arguments are supplied, the formatted message; else, just the format.
     */
    private static String format(String format, Object[] args) {
        // MessageFormat runs only when at least one argument is given: ("Algorithm {0} not found",
        // "X") becomes "Algorithm X not found", while "it's {0}" with no arguments is returned
        // unchanged.
        return (args.length < 1) ? format : MessageFormat.format(format, args);
    }

    /**
     * Formats an exception stack trace.
     *
     * @param out the output string to which the stack is added
     * @param indent the prefix added to each stack line
     * @param stack the stack trace lines as an array of {@code StackTraceElement}s
     * @return the input {@code StringBuilder}
     */
    public static StringBuilder format(StringBuilder out, String indent, StackTraceElement[] stack) {
        for (StackTraceElement el : stack) {
            // One line per frame: the indent, "  at ", the frame text and a line break.
            out.append(indent).append("  at ").append(el.toString()).append(StringUtil.NewLine);
        }

        return out;
    }

    /**
     * Formats an exception stack trace.
     *
     * @param out the output string to which the stack is added
     * @param stack the stack trace lines as an array of {@code StackTraceElement}s
     * @return the input {@code StringBuilder}
     */
    public static StringBuilder format(StringBuilder out, StackTraceElement[] stack) {
        // Defaults the indent to three spaces.
        return BasicException.format(out, "   ", stack);
    }

    /**
     * Return a formatted stack trace.
     *
     * @param ex the exception whose underlying exception and message will be formatted
     * @param indent the prefix added to each stack line
     * @return the formatted message and stack trace
     */
    public static String stringify(Exception ex, String indent) {
        StringBuilder buf = new StringBuilder();
        String cr = StringUtil.NewLine;

        // Output is the message line, then this exception's frames, then one "Caused by:" line and
        // frame block per cause, outermost first.
        buf.append(ex.getMessage()).append(cr);
        format(buf, indent, ex.getStackTrace());

        Throwable cause = ex;
        // Walks getCause() until it returns null.
        while ((cause = cause.getCause()) != null) {
            buf.append(indent).append("Caused by: ").append(cause.getMessage()).append(cr);
            format(buf, indent, cause.getStackTrace());
        }

        return buf.toString();
    }

    /**
     * Return a stack trace.
     *
     * @param ex the exception whose underlying exception and message will be formatted
     * @return the formatted message and stack trace
     */
    public static String stringify(Exception ex) {
        return stringify(ex, "   ");
    }

    /**
     * Does nothing; marks places where an exception is deliberately ignored.
     */
    public void ignore() {
    }
}
