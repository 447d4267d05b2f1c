package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.crawler.dialect.GestureDialectUtils;
import com.obvelor.lisa.mobile.crawler.dialect.IGestureDialect;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns a ScreenXml into a compact view-state document and a list of data properties. The gesture
 * dialect is chosen from each screen before it is walked.
 */
public class ScreenProcessor {

	private static Log LOGGER = LogFactory.getLog(ScreenProcessor.class);
    private static final String VIEW_TAG = "View";
    private static final String TITLE_ATTR = "title";
    private static final String PATH_ATTR = "path";
    private static final String NAME_ATTR = "name";

    private IGestureDialect gestureDialect;

    /**
     * Creates the view state xml for the given screen and returns it, or {@code null} if it could
     * not be created.
     */
    public String parseViewState(ScreenXml screenXml) {
        // The dialect must be set before the walk, because isViewTarget and isDataTarget delegate
        // to it.
        this.gestureDialect = GestureDialectUtils.dialectFor(screenXml);
        String viewState = getViewState(screenXml);
        return viewState;
    }

    public List<UIDataProperty> parseDataProperties(ScreenXml screenXml, String pageId) {
        this.gestureDialect = GestureDialectUtils.dialectFor(screenXml);
        final List<UIDataProperty> dataProperties = new ArrayList<>();
        getModelState(screenXml, pageId, screenXml.getXmlDoc().getDocumentElement(), dataProperties);
        return dataProperties;
    }

    /**
     * Copies the given attribute of target to outNode under the same name.
     *
     * @see #addParamIfAvailable(Element, Element, String, String)
     */
    private static void addParamIfAvailable(Element outNode, Element target, String attr) {
        addParamIfAvailable(outNode, target, attr, attr);
    }

    /**
     * Copies the given attribute of target to outNode under the name {@code rename}, if its value
     * is neither empty nor "null".
     *
     * @see #addParamIfAvailable(Element, Element, String)
     */
    private static void addParamIfAvailable(Element outNode, Element target, String attr, String rename) {
        // A missing DOM attribute gives an empty string rather than null, so the emptiness check
        // below is what actually filters it. A literal "null" value is skipped as well.
        if (target.getAttribute(attr) != null) {
            String value = target.getAttribute(attr);
            if (!StringUtils.isEmpty(value) && !value.equals("null")) {
                outNode.setAttribute(rename, value);
            }
        }
    }

    /**
     * Begins the iteration from the documentElement
     *
     * @see #getViewState(ScreenXml, Element, Element)
     */
    private String getViewState(ScreenXml screenXml) {
        String xml = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document xmlDoc = docBuilder.newDocument();
            Element root = xmlDoc.createElement(VIEW_TAG);
            xmlDoc.appendChild(root);
            getViewState(screenXml, screenXml.getXmlDoc().getDocumentElement(), root);

            // On a parser or conversion failure this stays null, as documented for parseViewState.
            xml = XMLUtils.toXML(xmlDoc.getDocumentElement(), true);
        } catch (ParserConfigurationException | IOException e) {
            LOGGER.error("Failed to convert ScreenXml", e);
        }

        return xml;
    }

    /**
     * Iterates through the document; the first label found becomes the title of the output root,
     * and each view target is appended to the output node with its path and name.
     *
     * @param screenXml
     *            Document navigator
     * @param target
     *            current node
     * @param outParent
     *            current output node
     */
    private void getViewState(ScreenXml screenXml, Element target, Element outParent) {

        Document outDoc = outParent.getOwnerDocument();
        Element outRoot = outDoc.getDocumentElement();
        // Only the first label in document order sets the title. That label is not copied as a
        // view node, but its children are still visited.
        if (!outRoot.hasAttribute(TITLE_ATTR) && screenXml.isLabelType(target)) {
            outRoot.setAttribute(TITLE_ATTR, screenXml.getValue(target));
        } else if (isViewTarget(screenXml, target)) {
            // View nodes are all appended flat under the root, because outParent is passed
            // unchanged to the children.
            Element outNode = outDoc.createElement(target.getNodeName());
            outParent.appendChild(outNode);
            String uidXpath = screenXml.getBestXPath(target, false);
            outNode.setAttribute(PATH_ATTR, uidXpath);
            addParamIfAvailable(outNode, target, NAME_ATTR);

        } // end if VIEW_TARGET


        // Recursively call for each child
        if (!screenXml.isKeyboardType(target)) {
            for (Element child : DOMTraversal.childrenOf(target)) {
                getViewState(screenXml, child, outParent);
            }
        }
    }

    private boolean isViewTarget(ScreenXml screenXml, Element target) {
    	return gestureDialect.isViewTarget(screenXml, target);
	}


    private boolean isDataTarget(ScreenXml screenXml, Element target) {
    	return gestureDialect.isDataTarget(screenXml, target);
    }

	/**
     * Identifies data-capable properties in the xml document
     */
    private void getModelState(ScreenXml screenXml, final String pageId, Element target,
            final List<UIDataProperty> dataProperties) {

    	if (isDataTarget(screenXml, target)) {
	        if (screenXml.isTargetVisible(target)) {
	            // The location is the count of visible data targets found so far, in document
	            // order: 0 for the first one, 1 for the second.
	            String pageLocation = Integer.toString(dataProperties.size());
	            String label = screenXml.getLabel(target);
	            String targetType = target.getNodeName();
	            String xpath = screenXml.getBestXPath(target, false);
	            String sample = screenXml.getValue(target);
	            UIDataProperty dataProperty = new UIDataProperty(pageId, pageLocation, label, targetType, xpath, sample);
	            dataProperties.add(dataProperty);
	        }
    	}

        // Recursively call for each child, skipping keyboards
        if (!screenXml.isKeyboardType(target)) {
            for (Element child : DOMTraversal.childrenOf(target)) {
                // Keyboard children are skipped here too, so no key ever shows up as a data
                // property.
                getModelState(screenXml, pageId, child, dataProperties);
            }
        }
    }
}
