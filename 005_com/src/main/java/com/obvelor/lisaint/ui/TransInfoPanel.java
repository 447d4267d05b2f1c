package com.obvelor.lisaint.ui;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Shows the integration XML of a step's transaction as a tree.
 */
public class TransInfoPanel extends JPanel
{
    private static Log log = LogFactory.getLog("com.obvelor.lisaint.ui.TransInfoPanel");

    private DOMTree intParsedTree = new DOMTree();
    private Document intXML;

    public TransInfoPanel()
    {
        super(new BorderLayout());
        add(new JScrollPane(intParsedTree), BorderLayout.CENTER);
    }

    public void setTransInfo(TransInfo ti, TestNodeInfo tni)
    {
        try
        {
            intXML = XMLUtils.openXMLDocFromStrBuffer(new Integrator(ti).toXML());
        }
        catch (Exception e)
        {
            log.error("Cannot read the integration XML: " + e.getMessage(), e);
            intXML = null;
        }
        intParsedTree.setDocument(intXML);
    }

    public void setTransInfo(TransInfo ti, TestNodeInfo tni, TestExec ts)
    {
        setTransInfo(ti, tni);
    }

    public Document getIntXML()
    {
        return intXML;
    }

    public DOMTree getIntParsedTree()
    {
        return intParsedTree;
    }

    public boolean isShowingDOMTree()
    {
        return intParsedTree.isShowing();
    }
}
