package com.obvelor.lisa.util;

import com.obvelor.util.types.ImmutablePair;

/**
 * Implements a tuple of 2 elements.
 *
 * @param <S> the type of the first element of the two-tuple
 * @param <T> the type of the second element of the two-tuple
 */
public class Tuple2<S, T> extends ImmutablePair<S,T>{

    /**
     * Stores the pair through ImmutablePair; getFirst and getSecond are aliases for getOne and
     * getTwo.
     */
    public Tuple2(S first, T second) {
        super(first,second);
    }

    public S getFirst(){
    	return getOne();
    }
    
    public T getSecond(){
    	return getTwo();
    }
    
    /**
     * A null element prints as "null", e.g. Tuple2{first=a, second=null}.
     */
    public String toString(){
    	return "Tuple2{first="+getFirst()+", second="+getSecond()+"}";
    }

}
