/*
 * Prints each recorded proxy transaction, and each warning or error message with its throwable, to
 * standard output.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.ProxyTrans;

class TestProxyListener implements ProxyListener
{
	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd. All rights reserved";


    @Override
	public void newTrans(ProxyTrans trans)
    {
        System.out.println(trans.toString());
    }

	/**
	 * Warnings and errors print identically: the message, a colon, a space, then the throwable's
	 * toString form.
	 */
	public void warning(String msg, Throwable tw)
    {
        System.out.println (msg+": "+tw.toString());
    }


    public void error(String msg, Throwable tw)
    {
        System.out.println (msg+": "+tw.toString());
    }
}
