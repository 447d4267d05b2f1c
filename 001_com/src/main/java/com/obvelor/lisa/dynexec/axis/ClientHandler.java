/*
 * A composite Axis handler that holds handlers added to it and forwards init and invoke to each of
 * them in the order they were added. The same MessageContext passes through all of them.
 */
package com.obvelor.lisa.dynexec.axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class ClientHandler extends BasicHandler 
{
    private List handlers = new ArrayList(5);
    
    public ClientHandler()
    {
    }    

    public void addHandler(Handler h)
    {
        // Null handlers are dropped here, so init and invoke never meet a null entry.
        if (h != null)
            this.handlers.add(h);
    }

    public void init()
    {
        Iterator i = handlers.iterator();
        while (i.hasNext()) {
            Handler h = (Handler)i.next();
            h.init();
        }
    }

    public void invoke(MessageContext msgContext) throws AxisFault
    {
        Iterator i = handlers.iterator();
        while (i.hasNext()) {
            Handler h = (Handler)i.next();
            // The first handler that throws AxisFault stops the loop, and the remaining handlers
            // are not invoked.
            h.invoke(msgContext);
        }
    }
}
