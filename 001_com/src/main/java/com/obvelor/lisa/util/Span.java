package com.obvelor.lisa.util;

/**
 * A stretch of text between two {@link Position}s: the start position is inside the span, the
 * end position is just past its last character.
 */
public class Span {

    private final Position startPosition;
    private final Position endPosition;

    public Span(Position startPosition, Position endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public Position getStartPosition() {
        return startPosition;
    }

    public Position getEndPosition() {
        return endPosition;
    }

    /**
     * @return true if the position lies at or after the start and before the end of this span.
     */
    public boolean contains(Position position) {
        if (position == null) {
            return false;
        }
        return !position.isBefore(startPosition) && position.isBefore(endPosition);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Span)) {
            return false;
        }
        Span other = (Span) obj;
        return startPosition.equals(other.startPosition) && endPosition.equals(other.endPosition);
    }

    public int hashCode() {
        return startPosition.hashCode() * 31 + endPosition.hashCode();
    }

    public String toString() {
        return "[" + startPosition + " - " + endPosition + ")";
    }
}
