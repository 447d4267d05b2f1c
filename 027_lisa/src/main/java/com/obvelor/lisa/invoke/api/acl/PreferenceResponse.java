package com.obvelor.lisa.invoke.api.acl;

/**
 * A user's preferences in a preference list response.
 */
public class PreferenceResponse extends Preference {
}
