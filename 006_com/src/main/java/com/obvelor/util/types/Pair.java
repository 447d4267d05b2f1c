package com.obvelor.util.types;

import java.io.Serializable;

/**
 * Two values held together that can be changed after the pair is made. Two pairs are equal when
 * both values are equal, so a pair must not be changed while it is a key in a hash map.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private A one;
    private B two;

    public Pair() {
    }

    public Pair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    public A getOne() {
        return one;
    }

    public void setOne(A one) {
        this.one = one;
    }

    public B getTwo() {
        return two;
    }

    public void setTwo(B two) {
        this.two = two;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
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
