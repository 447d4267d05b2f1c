/*
 * Swing editor for a GenericHeader, built as a vertical split with a namespace prefix/URI table
 * above an XML editor for the fragment. display loads a header's list and fragment into the two
 * parts. save copies the edited fragment text back into the header.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class GenericHeaderEditor extends javax.swing.JSplitPane
{
    private ParametersJTablePanel ns;
    private NetBeansEditorPanel xml;

    public GenericHeaderEditor()
    {
        setup();
    }

    private void setup()
    {
        ns = new ParametersJTablePanel(false);
        // Column titles for the namespace table come from the localized resources.
        ns.getTableModel().setColumnNames(ModuleWS.resources.get("autogen.dynexec.axis.GenericHeaderEditor.str.0"), ModuleWS.resources.get("autogen.dynexec.axis.GenericHeaderEditor.str.1"));
        ns.setPopupCommandsEnabled(true);

        xml = new NetBeansEditorPanel(EditorType.XML);
        xml.setSize(200, 200);
        xml.setEditable(true);

        // Both title labels also come from the resources; each sits above its component in a
        // BorderLayout panel.
        Component nst = ClientUtils.makeTitleLabel(ModuleWS.resources.get("autogen.dynexec.axis.GenericHeaderEditor.str.2"));
        Component xmlt = ClientUtils.makeTitleLabel(ModuleWS.resources.get("autogen.dynexec.axis.GenericHeaderEditor.str.3"));

        JPanel nsp = new JPanel(new BorderLayout());
        nsp.add(nst, BorderLayout.NORTH);
        nsp.add(ns,  BorderLayout.CENTER);

        JPanel xmlp = new JPanel(new BorderLayout());
        xmlp.add(xmlt, BorderLayout.NORTH);
        xmlp.add(xml,  BorderLayout.CENTER);

        setOrientation(JSplitPane.VERTICAL_SPLIT);
        setTopComponent(nsp);
        setBottomComponent(xmlp);
        // The divider starts 140 pixels from the top, which gives the namespace table a fixed
        // initial height.
        setDividerLocation(140);
    }

    public void display(GenericHeader hdr)
    {
        ns.setParameters(hdr.getNs());
        xml.setText(StrUtil.safeString(hdr.getXML()));
    }

    public String isEditorValid()
    {
        return null;
    }

    public void save(GenericHeader hdr)
    {
        hdr.setXML(xml.getText());
    }
}
