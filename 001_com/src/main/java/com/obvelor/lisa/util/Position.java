package com.obvelor.lisa.util;

/**
 * A one-based line and column position in a text, such as an XML document.
 */
public class Position implements Comparable<Position> {

    private final int lineNumber;
    private final int columnNumber;

    /**
     * @param lineNumber the one-based line number
     * @param columnNumber the one-based column number
     */
    public Position(int lineNumber, int columnNumber) {
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * @return true if this position comes strictly before the given one.
     */
    public boolean isBefore(Position position) {
        return compareTo(position) < 0;
    }

    /**
     * @return true if this position comes strictly after the given one.
     */
    public boolean isAfter(Position position) {
        return compareTo(position) > 0;
    }

    public int compareTo(Position position) {
        if (lineNumber != position.lineNumber) {
            return lineNumber < position.lineNumber ? -1 : 1;
        }
        if (columnNumber != position.columnNumber) {
            return columnNumber < position.columnNumber ? -1 : 1;
        }
        return 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) {
            return false;
        }
        Position other = (Position) obj;
        return lineNumber == other.lineNumber && columnNumber == other.columnNumber;
    }

    public int hashCode() {
        return lineNumber * 31 + columnNumber;
    }

    public String toString() {
        return lineNumber + ":" + columnNumber;
    }
}
