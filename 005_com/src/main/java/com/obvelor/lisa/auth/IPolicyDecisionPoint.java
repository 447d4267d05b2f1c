package com.obvelor.lisa.auth;

/**
 * Decides whether a feature, named by its id (usually a menu item or action id), is enabled for the
 * current edition, licence and user.
 */
public interface IPolicyDecisionPoint {
    boolean isEnabled(String id);
}
