/*
 * Holds the settings of an Oracle AQ JMS step on top of the generic JMS node: the JDBC URL and
 * driver for the connection, plus a schema name for each of the publish, subscribe and reply-to
 * queues. initialize reads them from child elements of the step's XML after the parent has read
 * its own fields, and writeSubXML writes them back under the same tag names. The read side and the
 * write side must therefore change together. The queue engine reads these values through the
 * getters at run time, and the editor sets them through the setters.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

@Step(
    nameKey = "com.obvelor.lisa.esb.oracle.OracleAqJmsStep.name", 
    descriptionKey = "com.obvelor.lisa.esb.oracle.OracleAqJmsStep.description", 
    moduleKey = "com.obvelor.lisa.esb.ModuleESB",
    category = "Oracle",
    controller = "com.obvelor.lisa.esb.oracle.OracleAqJmsStepController",
    editor = "com.obvelor.lisa.esb.oracle.OracleAqJmsStepEditor",
    iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg"
)
public class OracleAqJmsStep extends JMSNode {

    /**
     * Tag names shared by initialize and writeSubXML; renaming one stops saved steps from loading
     * that value.
     */
    public static final String oracleAqJmsUrl_TAG = "oracleAqJmsUrl";
    public static final String oracleAqJmsDriver_TAG = "oracleAqJmsDriver";
    public static final String publishDestinationSchema_TAG = "publishDestinationSchema";
    public static final String subscribeDestinationSchema_TAG = "subscribeDestinationSchema";
    public static final String replyToSchema_TAG = "replyToSchema";
    
    /**
     * initialize always calls the setters with whatever findChildGetItsText returns, so these
     * defaults hold only for a step built in code or in the editor and never loaded from XML.
     */
    @NonNls
    private String oracleAqJmsUrl = "jdbc:oracle:thin:@localhost:1521:orcl";
    @NonNls
    private String oracleAqJmsDriver = "oracle.jdbc.driver.OracleDriver";
    /**
     * Each schema is passed with its queue name to OracleUtilities.getQueue by the engine; it
     * starts as null.
     */
    private String publishDestinationSchema;
    private String subscribeDestinationSchema;
    private String replyToSchema;    

    /**
     * Sets the inherited default connection type to the same value that getConnectionType returns.
     */
    protected void preInitSetup() {
        defConnectionType = "ORACLEAQJMS";
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("esb.oracle.msg.aqjms.step.name");
    }
    
    @Override
    public String getConnectionType() {
        return "ORACLEAQJMS";
    }

    /**
     * The parent reads the common JMS settings first. Any failure while reading the Oracle tags is
     * rethrown as a TestDefException carrying the step name and a classpath message.
     */
    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        super.initialize(test, node);
        try {
            setOracleAqJmsUrl(XMLUtils.findChildGetItsText(node, oracleAqJmsUrl_TAG));
            setOracleAqJmsDriver(XMLUtils.findChildGetItsText(node, oracleAqJmsDriver_TAG));
            setPublishDestinationSchema(XMLUtils.findChildGetItsText(node, publishDestinationSchema_TAG));
            setSubscribeDestinationSchema(XMLUtils.findChildGetItsText(node, subscribeDestinationSchema_TAG));
            setReplyToSchema(XMLUtils.findChildGetItsText(node, replyToSchema_TAG));
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("jms.editor.tdf.classpath"), ex);
        }
    }

    /**
     * Parent tags are written first, then the five Oracle tags in the same order that initialize
     * reads them.
     */
    @Override
    public void writeSubXML(PrintWriter ps) {
        super.writeSubXML(ps);
        XMLUtils.streamTagAndChild(ps, oracleAqJmsUrl_TAG, getOracleAqJmsUrl());
        XMLUtils.streamTagAndChild(ps, oracleAqJmsDriver_TAG, getOracleAqJmsDriver());
        XMLUtils.streamTagAndChild(ps, publishDestinationSchema_TAG, getPublishDestinationSchema());
        XMLUtils.streamTagAndChild(ps, subscribeDestinationSchema_TAG, getSubscribeDestinationSchema());
        XMLUtils.streamTagAndChild(ps, replyToSchema_TAG, getReplyToSchema());
    }

    public String getOracleAqJmsUrl() {
        return oracleAqJmsUrl;
    }

    public void setOracleAqJmsUrl(String oracleAqJmsUrl) {
        this.oracleAqJmsUrl = oracleAqJmsUrl;
    }

    public String getOracleAqJmsDriver() {
        return oracleAqJmsDriver;
    }

    public void setOracleAqJmsDriver(String oracleAqJmsDriver) {
        this.oracleAqJmsDriver = oracleAqJmsDriver;
    }

    public String getPublishDestinationSchema() {
        return publishDestinationSchema;
    }

    public void setPublishDestinationSchema(String publishDestinationSchema) {
        this.publishDestinationSchema = publishDestinationSchema;
    }

    public String getSubscribeDestinationSchema() {
        return subscribeDestinationSchema;
    }

    public void setSubscribeDestinationSchema(String subscribeDestinationSchema) {
        this.subscribeDestinationSchema = subscribeDestinationSchema;
    }

    public String getReplyToSchema() {
        return replyToSchema;
    }

    public void setReplyToSchema(String replyToSchema) {
        this.replyToSchema = replyToSchema;
    }

}
