package com.obvelor.lisaint;

import java.io.Serializable;

/**
 * One property (key and value) that the system under test reported for a transaction.
 */
public class LisaProp implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String key;
    private String val;

    public LisaProp(String key, String val)
    {
        this.key = key;
        this.val = val;
    }

    public String getKey()
    {
        return key;
    }

    public String getVal()
    {
        return val;
    }
}
