package com.obvelor.lisa.dynexec.corba;

import com.obvelor.util.StrUtil;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Shows the bindings of a CORBA name service reached by an iiop provider URL, read through the
 * ORB; with no URI given, the context's provider URL is used.
 */
public class CorbaNameServiceBrowserPanel extends SunAppServerNameServiceBrowserPanel {

    @Override
    public void refresh(Context ctx, String uri) throws NamingException {
        super.refresh(ctx, StrUtil.isEmpty(uri) ? getRootTreeName(ctx) : uri);
    }
}
