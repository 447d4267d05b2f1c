/*
 * Package-private checked exception that carries only an underlying cause.
 */
package com.obvelor.lisa.ejb;

class NotEJBHomeException extends Exception {

  public NotEJBHomeException(Throwable cause) {
    // Message becomes the cause's toString, or null without a cause.
    super(cause);
  }

} // NotEJBHomeException
