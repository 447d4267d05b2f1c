package com.obvelor.lisa.mobile.utils.tuple;

public class Tuple2<T, U> extends Tuple1<T> {

    public U _2;

    public Tuple2(final T _1, final U _2) {
        super(_1);
        this._2 = _2;
    }

    /**
     * Index 2 is the second slot; any other index goes to Tuple1.get.
     */
    public Object get(final int i) {
        switch (i) {
        case 2:
            return _2;
        default:
            return super.get(i);
        }
    }

    public int size() {
        return 2;
    }
}
