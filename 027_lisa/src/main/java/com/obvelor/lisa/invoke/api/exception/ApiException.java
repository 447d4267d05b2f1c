/*
 * Checked exception that carries three values next to its message: a numeric code, the request
 * text and additional info. The error classes in this package extend it and pass all four values
 * straight through.
 */
package com.obvelor.lisa.invoke.api.exception;

public class ApiException extends Exception
{
    private static final long serialVersionUID = 1L;
    protected int code;
    protected String request;
    protected String additionalInfo;

    public ApiException(int code, String msg, String request, String addInfo)
    {
        super(msg);
        this.code = code;
        this.request = request;
        this.additionalInfo = addInfo;
    }

    public int getCode()
    {
        return code;
    }

    public String getRequest()
    {
        return this.request;
    }

    public String getAdditionalInfo()
    {
        return this.additionalInfo;
    }

}
