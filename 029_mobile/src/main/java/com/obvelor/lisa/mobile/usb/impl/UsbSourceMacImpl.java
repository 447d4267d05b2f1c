/*
 * Lists USB devices on macOS by running system_profiler for SPUSBDataType in XML form, parsing the
 * property-list output and turning each dict found under an array into a UsbDeviceImpl. The parsed
 * list is cached as an unmodifiable list in the shared INSTANCE until clearCache resets it, and
 * all public methods are synchronized on that instance. Vendor and product IDs are stored in lower
 * case with "0x" removed.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbVendor;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class UsbSourceMacImpl extends SourceImpl<UsbDevice> {

    /**
     * Fixed at true, so debug output and the device-count message are always produced by this
     * source.
     */
    private static final boolean DEBUG = true;
    
    public static final UsbSourceMacImpl INSTANCE = new UsbSourceMacImpl();
    
    /**
     * Null means nothing is cached; after a completed query it holds the unmodifiable result, even
     * when that result is empty.
     */
    private List<UsbDevice> cached = null;

    protected UsbSourceMacImpl() {
        super();
    }

    @Override
    public synchronized void clearCache() {
        debug("clearCache: begin");
        super.clearCache();
        cached = null;
        debug("clearCache: end");
    }

    /**
     * Walks a plist dict's children in order, pairing each key element with the next string
     * element. Whitespace text nodes are skipped, and values of other element types are ignored
     * without clearing the pending key, so a later key simply replaces it. For example,
     * <key>_name</key><string>Hub</string> yields "_name" mapped to "Hub".
     */
    protected Map<String, Object> convertDictToMap(final NodeList dict) {
        final Map<String, Object> result = new HashMap<>();
        String key = null;
        for(int index = 0;index < dict.getLength();index++) {
            final Node node = dict.item(index);
            if(node instanceof Text) {
                continue;
            }
            if("key".equals(node.getNodeName())) {
                key = node.getTextContent();
            }
            else if(key != null && "string".equals(node.getNodeName())) {
                final String value = node.getTextContent();
                result.put(key, value);
                key = null;
            }
        }
        return result;
    }

    @Override
    public synchronized boolean isCached() {
        return cached != null || super.isCached();
    }
    
    @Override
    protected boolean isDebugEnabled() {
        return DEBUG;
    }

    @Override
    public synchronized List<UsbDevice> query() {
        debug("getAttachedDevicesOnMac: begin");
        // A cached list is returned as is, so repeated calls skip the system_profiler run until
        // clearCache.
        if(cached != null) {
            debug("getAttachedDevicesOnMac: end, cached");
            return cached;
        }
        final List<UsbDevice> result = new ArrayList<>();
        try {
            final ProcessBuilder builder = new ProcessBuilder("/usr/sbin/system_profiler", "-xml", "SPUSBDataType"); // - XML format SPUSBDataType(USB)
            final StringBuilder sb = new StringBuilder();
            final Process process = builder.start();
            // The whole output is read before waitFor, so the child process cannot stall on a full
            // output pipe.
            try(InputStream is = process.getInputStream()) {
                try(InputStreamReader isr = new InputStreamReader(is)) {
                    try(BufferedReader br = new BufferedReader(isr)) {
                        String line;
                        while((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\n');
                        }
                    }
                }
            }
            process.waitFor();
            final String xml = sb.toString();
            debug(String.format("getAttachedDevicesOnMac: system_profiler returns: %s", xml));
            final ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
            final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or fetch the external DTD
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            final Document doc = docBuilder.parse(bis);
            final XPathFactory xPathfactory = XPathFactory.newInstance();
            final XPath xpath = xPathfactory.newXPath();
            // The XPath matches dicts inside arrays at any depth, so nested entries are visited as
            // well as top-level ones.
            final XPathExpression xPathExpression = xpath.compile("//array/dict");
            final NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            for(int i = 0;i < nodes.getLength();i++) {
                final Node node = nodes.item(i);
                if(!(node instanceof NodeList)) {
                    continue;
                }
                final Map<String, Object> properties = convertDictToMap((NodeList)node);
                final String name = (String) properties.get("_name");
                String serialNumber = (String) properties.get("serial_num");
                // Missing serial, product or vendor values become "" instead of dropping the
                // entry, so only a missing _name skips a device below.
                if(serialNumber == null) {
                    serialNumber = "";
                }
                serialNumber = serialNumber.toLowerCase();
                String productId = (String) properties.get("product_id");
                if(productId == null) {
                    productId = "";
                }
                // For example, a product_id of "0x12ab" becomes "12ab"; replaceAll removes every
                // "0x" occurrence, not only a leading one.
                productId = productId.replaceAll("0x", "");
                productId = productId.toLowerCase();
                String vendorId = (String) properties.get("vendor_id");
                if(vendorId == null) {
                    vendorId = "";
                }
                // The vendor string can carry text after a space, as in "0x1234  (vendor name)",
                // so only the first token is kept, which the next steps turn into "1234".
                final String[] columns = vendorId.split(" ");
                if(columns.length > 0) {
                    vendorId = columns[0];
                }
                vendorId = vendorId.replaceAll("0x", "");
                vendorId = vendorId.toLowerCase();
                // The symbolic value apple_vendor_id, which has no numeric form, is replaced by
                // the ID held in UsbVendor.Default.APPLE.
                if(vendorId.equals("apple_vendor_id")) {
                    vendorId = UsbVendor.Default.APPLE.getID();
                }
                // Only name can still be null here, since the other two values were defaulted to
                // "".
                if(name == null || productId == null || serialNumber == null) {
                    continue;
                }
                final UsbDeviceImpl device = new UsbDeviceImpl();
                device.setVendorId(vendorId);
                device.setProductId(productId);
                device.setSerialNumber(serialNumber);
                device.setName(name);
                result.add(device);
            } // for
            if(DEBUG) {
                debug(String.format("getAttachedDevicesOnMac: found %d attached USB devices", result.size()));
            }
        }
        catch(final IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
            // Parse and I/O failures are logged and then fall through, so whatever was collected,
            // possibly nothing, is cached until clearCache.
            error("getAttachedDevicesOnMac: an error occurred while retrieving the list of attached USB devices:", e);
        }
        catch(final InterruptedException e) {
            // The interrupt status is restored, and the partial list is returned without being
            // cached, so the next query runs system_profiler again.
            Thread.currentThread().interrupt();
            error("getAttachedDevicesOnMac: an error occurred while retrieving the list of attached USB devices:", e);
            return Collections.unmodifiableList(result);
        }
        debug("getAttachedDevicesOnMac: end");
        cached = Collections.unmodifiableList(result);
        return cached;
    }

}
