package com.obvelor.lisa.xml.xpath;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.xml.XMLEditorPanel;
import com.obvelor.lisa.xml.XMLXPathUtils;
import com.obvelor.util.XMLUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Panel under the XML editor where an XPath can be typed and run against the XML in the editor;
 * the result (or the error) is shown below.
 */
public class XPathEditorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private XMLEditorPanel xmlEditorPanel;
    private final JTextField xpathField = new JTextField();
    private final JButton runButton = new JButton(ModuleLegacy.resources.get("editor.xmlxpath.runxpath"));
    private final JTextArea resultArea = new JTextArea(5, 40);

    public XPathEditorPanel() {
        super(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(5, 5, 5, 5));
        JPanel top = new JPanel(new BorderLayout(5, 0));
        top.add(xpathField, BorderLayout.CENTER);
        top.add(runButton, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        resultArea.setEditable(false);
        add(new JScrollPane(resultArea), BorderLayout.CENTER);
        ActionListener run = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runXPath();
            }
        };
        runButton.addActionListener(run);
        xpathField.addActionListener(run);
    }

    /**
     * Sets the editor whose XML the XPath runs against.
     */
    public void setXmlEditorPanel(XMLEditorPanel xmlEditorPanel) {
        this.xmlEditorPanel = xmlEditorPanel;
    }

    public String getXPath() {
        return xpathField.getText();
    }

    public void setXPath(String xpath) {
        xpathField.setText(xpath);
    }

    /**
     * @return the prefixes declared in the document, with their namespace URIs
     */
    private static Map<String, String> namespaces(Document document) {
        Map<String, String> map = new HashMap<String, String>();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            NamedNodeMap attributes = all.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node a = attributes.item(j);
                if (a.getNodeName().startsWith("xmlns:") && !map.containsKey(a.getNodeName().substring(6))) {
                    map.put(a.getNodeName().substring(6), a.getNodeValue());
                }
            }
        }
        return map;
    }

    private void runXPath() {
        if (xmlEditorPanel == null) {
            return;
        }
        try {
            Document document = XMLUtils.openXMLDocFromStrBuffer(xmlEditorPanel.getText(), false);
            String result = XMLXPathUtils.makeStringResponse(XMLXPathUtils.executeXPath(xpathField.getText(), document, namespaces(document)));
            resultArea.setText(result);
        } catch (Exception e) {
            resultArea.setText(String.valueOf(e.getMessage()));
        }
        resultArea.setCaretPosition(0);
    }
}
