package com.obvelor.lisaint;

import com.obvelor.util.XMLUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The integration record of one call to the system under test: the transaction it ran, read from
 * or written as a LisaInt XML document.
 */
public class Integrator implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String ROOT_TAG = "LisaInt";

    private TransInfo curTrans;

    public Integrator(TransInfo curTrans)
    {
        this.curTrans = curTrans;
    }

    public TransInfo getCurTrans()
    {
        return curTrans;
    }

    public static Integrator fromXML(String xml) throws Exception
    {
        Element root = XMLUtils.openXMLDocFromStrBuffer(xml).getDocumentElement();
        Element t = XMLUtils.findChildElement(root, TransInfo.TAG);
        return new Integrator(t == null ? null : TransInfo.fromElement(t));
    }

    public String toXML()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(ROOT_TAG).append('>');
        if (curTrans != null)
            curTrans.writeXML(sb);
        sb.append("</").append(ROOT_TAG).append('>');
        return sb.toString();
    }
}
