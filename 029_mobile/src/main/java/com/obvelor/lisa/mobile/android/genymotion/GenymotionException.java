/*
 * Checked exception for Genymotion failures, with the four usual Exception constructors that pass
 * a message, a cause, both or neither to the superclass.
 */
package com.obvelor.lisa.mobile.android.genymotion;

public class GenymotionException extends Exception {
    
    private static final long serialVersionUID = 1871903043581000529L;
    
    public GenymotionException() {
        super();
    }
    
    public GenymotionException(String message) {
        super(message);
    }
    
    public GenymotionException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public GenymotionException(Throwable cause) {
        super(cause);
    }
    
}
