package com.obvelor.util;

/**
 * One message of a compiler run, as parsed by {@link CompilerFE}.
 */
public class CompilerError {

    private final String file;
    private final int line;
    private final int startColumn;
    private final String message;
    private final String context;

    /**
     * A message that could not be tied to a file and line.
     */
    public CompilerError(String message) {
        this(null, -1, -1, message, null);
    }

    /**
     * @param file the source file
     * @param line the line number
     * @param startColumn the column of the caret, or -1 if unknown
     * @param message the message text
     * @param context the source echo and caret lines that followed the message
     */
    public CompilerError(String file, int line, int startColumn, String message, String context) {
        this.file = file;
        this.line = line;
        this.startColumn = startColumn;
        this.message = message;
        this.context = context;
    }

    public String getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public String getMessage() {
        return message;
    }

    public String getContext() {
        return context;
    }

    @Override
    public String toString() {
        if (file == null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(file).append(':').append(line).append(": ").append(message);
        if (context != null && context.length() > 0) {
            sb.append('\n').append(context);
        }
        return sb.toString();
    }
}
