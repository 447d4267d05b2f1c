/*
 * Streams a .tst test file through a SAX reader and reports the mobile steps it contains to a
 * MobileStepHandler. A Node element whose type attribute names the WebElementNode class opens a
 * step; inside it, each key element followed by a value element becomes one mobileCommand call.
 * Each closing screen element reports the screenXml, screenJson and screenshot texts gathered
 * since the last screen. DefaultMobileStepHandler ignores every callback, so subclasses override
 * only the ones they need.
 */
package com.obvelor.lisa.mobile.crawler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class LisaTestParser {

    private static final String NODE_TAG = "Node";
    private static final String SCREEN_XML_TAG = "screenXml";
    private static final String SCREEN_JSON_TAG = "screenJson";
    private static final String SCREENSHOT_TAG = "screenshot";
    private static final String SCREEN_TAG = "screen";
    private static final String KEY_TAG = "key";
    private static final String VALUE_TAG = "value";
    private static final String TYPE_ATTR = "type";

    /**
     * Compared case-sensitively with the type attribute, while the Node tag name itself is
     * compared ignoring case.
     */
    private static final String MOBILE_NODE_TYPE = "com.obvelor.lisa.mobile.appium.WebElementNode";

    private static final String TEST_EXT = ".tst";

	/**
	 * No-op base to extend when only some callbacks matter.
	 */
	public static class DefaultMobileStepHandler implements MobileStepHandler {
		@Override
		public void startMobileStep() {
		}

		@Override
		public void endMobileStep() {
		}

		@Override
		public void mobileCommand(String verb, String command) {
		}

		@Override
		public void screen(String xml, String json, String screenshot) {
		}
	}

    public interface MobileStepHandler {

		/**
		 * Called before processing the elements of a mobile WebElementNode
		 */
		void startMobileStep();

		/**
		 * Called after processing the elements of a mobile WebElementNode
		 */
		void endMobileStep();

        /**
         * called for each mobile WebElementNode step command and param
         */
		void mobileCommand(String verb, String command);

        /**
         * called after mobile WebElementNode screen data is parsed
         */
        void screen(String xml, String json, String screenshot);

    }

    /**
     * Parses elements of mobile WebElementNode property/verb steps and notifies handler.
     */
    public void processLisaTestFile(File lisaTest, MobileStepHandler handler) throws SAXException, IOException {
        // Rejects a missing path, a directory, or a name without the .tst suffix before any
        // reading.
        if (!(lisaTest.isFile() && lisaTest.getName().endsWith(TEST_EXT))) {
            throw new IllegalArgumentException();
        }
        XMLReader rdr = XMLReaderFactory.createXMLReader();
        // External general and parameter entities are switched off so the parser does not pull
        // entity content from outside the file.
        rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Handler state lives in this anonymous class, created per call, so each parse starts
        // clean.
        rdr.setContentHandler(new DefaultHandler() {
            boolean inWebElementNode = false;
            // Text is gathered only inside a mobile Node and cleared at every start tag, so it
            // holds just the text after the most recent opening element.
            StringBuffer chars = new StringBuffer();
            // Kept until the next key element, so a value with no key before it gets the last key
            // seen, or null if there was none.
            String paramKey;
            String screenshot;
            String screenXml;
            String screenJson;

            @Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
                if (NODE_TAG.equalsIgnoreCase(localName)
                        && MOBILE_NODE_TYPE.equals(attributes.getValue(TYPE_ATTR))) {
                    inWebElementNode = true;
                    handler.startMobileStep();
                }
                // Without this reset, text of an earlier sibling would leak into the next key or
                // value.
                chars.setLength(0);
            }

            @Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
                // Every closing Node ends the step; endMobileStep is called only when a mobile
                // step was started.
                if (NODE_TAG.equalsIgnoreCase(localName)) {
                    if (inWebElementNode) {
                        handler.endMobileStep();
                    }
                    inWebElementNode = false;
                } else if (SCREEN_XML_TAG.equalsIgnoreCase(localName)) {
                    screenXml = chars.toString();
                } else if (SCREEN_JSON_TAG.equalsIgnoreCase(localName)) {
                    screenJson = chars.toString();
                } else if (SCREENSHOT_TAG.equalsIgnoreCase(localName)) {
                    screenshot = chars.toString();
                } else if (SCREEN_TAG.equalsIgnoreCase(localName)) {
                    // Fires for every screen element, in or out of a mobile step; outside one,
                    // chars is never filled, so the texts passed are empty strings, or null for a
                    // missing child.
                    handler.screen(screenXml, screenJson, screenshot);
                    // Reset so a later screen missing one of its children passes null rather than
                    // this screen's value.
                    screenXml = null;
                    screenJson = null;
                    screenshot = null;
                } else if (inWebElementNode && KEY_TAG.equalsIgnoreCase(localName)) {
                    paramKey = chars.toString();
                } else if (inWebElementNode && VALUE_TAG.equalsIgnoreCase(localName)) {
                    // Pairs the last key text with this value's text, e.g. key "k" then value "v"
                    // gives mobileCommand("k", "v").
                    handler.mobileCommand(paramKey, chars.toString());
                }
            }

            @Override
			public void characters(char[] ch, int start, int length) throws SAXException {
                if (inWebElementNode) {
                    chars.append(ch, start, length);
                }
            }
        });
        // The stream is closed even when parsing throws; SAX and I/O errors propagate to the
        // caller.
        try (FileInputStream in = new FileInputStream(lisaTest)) {
            rdr.parse(new InputSource(in));
        }
    }

}
