package com.obvelor.util.types;

import java.io.Serializable;

/**
 * Two values held together, fixed when the pair is made. Two pairs are equal when both values are
 * equal.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class ImmutablePair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A one;
    private final B two;

    public ImmutablePair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    public A getOne() {
        return one;
    }

    public B getTwo() {
        return two;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ImmutablePair<?, ?> other = (ImmutablePair<?, ?>) obj;
        return (one == null ? other.one == null : one.equals(other.one))
                && (two == null ? other.two == null : two.equals(other.two));
    }

    public int hashCode() {
        return (one == null ? 0 : one.hashCode()) * 31 + (two == null ? 0 : two.hashCode());
    }

    public String toString() {
        return "(" + one + ", " + two + ")";
    }
}
