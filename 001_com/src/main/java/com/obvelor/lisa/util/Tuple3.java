package com.obvelor.lisa.util;

/**
 * Implements a tuple of 3 elements.
 *
 * @param <S> the type of the first element
 * @param <T> the type of the second element
 * @param <U> the type of the third element
 */
public class Tuple3<S, T, U> {

    private final S first;
    private final T second;
    private final U third;

    public Tuple3(S first, T second, U third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public S getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    public U getThird() {
        return third;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Tuple3)) {
            return false;
        }
        Tuple3<?, ?, ?> o = (Tuple3<?, ?, ?>) obj;
        return eq(first, o.first) && eq(second, o.second) && eq(third, o.third);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        int h = first == null ? 0 : first.hashCode();
        h = h * 31 + (second == null ? 0 : second.hashCode());
        return h * 31 + (third == null ? 0 : third.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
