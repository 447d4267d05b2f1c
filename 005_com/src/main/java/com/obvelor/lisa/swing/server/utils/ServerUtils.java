package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.swing.common.testactions.SwingTestAction;

import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the Swing test step on the LISA side.
 */
public class ServerUtils {

    private ServerUtils() {
    }

    public static boolean isUniqueNodeName(String name, String[] testNodeNames) {
        if (testNodeNames != null) {
            for (String testNodeName : testNodeNames) {
                if (testNodeName != null && testNodeName.equals(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The step name for a recorded action: the action's description, numbered if a step already has it.
     */
    public static String generateUniqueNodeName(SwingTestAction testAction, String[] testNodeNames) {
        String baseName = String.valueOf(testAction);
        String name = baseName;
        for (int i = 2; !isUniqueNodeName(name, testNodeNames); i++) {
            name = baseName + " " + i;
        }
        return name;
    }

    /**
     * Text of the child element with the given name, or the default when there is none.
     */
    public static String parseXMLVersion(Element element, String versionElementName, String defaultVersion) {
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && versionElementName.equals(n.getNodeName())) {
                return XMLUtils.getChildText((Element) n);
            }
        }
        return defaultVersion;
    }
}
