/*
 * ApiException subtype that adds no state of its own. It forwards code, message, request and
 * additional info unchanged to its parent.
 */
package com.obvelor.lisa.invoke.api.exception;

public class AuthenticateBasicRealm extends ApiException
{
    private static final long serialVersionUID = -7611352350382838835L;

    public AuthenticateBasicRealm(int code, String msg, String request, String addInfo) {
        super(code, msg, request, addInfo);
    }
}
