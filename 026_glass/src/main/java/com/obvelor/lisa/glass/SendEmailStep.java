/*
 * Defines a test step that sends an HTML email through SendEmailExecutor. initialize reads an
 * optional EmailConnection asset, the seven message properties and the onError target from the
 * step's XML, and writeSubXML writes the same tags back. execute turns any failure into a
 * node-failed event aimed at the onError step instead of throwing, and always raises a request
 * event that carries the properties. clone gives the copy its own property map and a deep-cloned
 * asset.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.mail.HtmlEmail;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey = "email.step.name", descriptionKey = "email.step.description", moduleKey = "com.obvelor.lisa.glass.GlassModule", category = {"Selenium", "utilNodes"}, controller = "com.obvelor.lisa.glass.SendEmailStepController", editor = "com.obvelor.lisa.glass.SendEmailStepEditor", iconSmall = "com.obvelor.lisa.glass.GlassModule#icon.tctree.mail", iconLarge = "com.obvelor.lisa.glass.GlassModule#icon.tctree.mail.lg")
public class SendEmailStep extends TestNode implements StepWithErrorHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright " +
            "2014 Sample Software Co.  All rights reserved";
    
    public static final String FROM_KEY = "From";
    public static final String TO_KEY = "To";
    public static final String CC_KEY = "Cc";
    public static final String BCC_KEY = "Bcc";
    public static final String SUBJECT_KEY = "Subject";
    public static final String MESSAGE_KEY = "Message";
    public static final String ATTACHMENTS_KEY = "Attachments";

    private static final String ERROR_NODE = "onError";
    // initialize replaces this default with the text of the onError element.
    private String errorNode = "abort";
    // These keys are both the XML tag names read by initialize and the lookup keys used by
    // SendEmailExecutor.
    private String[] propertyKeys = {FROM_KEY, TO_KEY, CC_KEY, BCC_KEY, SUBJECT_KEY, MESSAGE_KEY, ATTACHMENTS_KEY};
    // A TreeMap makes writeSubXML emit the tags in key order: Attachments, Bcc, Cc, From, Message,
    // Subject, To.
    private SortedMap<String, String> properties = new TreeMap<String, String>();

    private Asset<? extends HtmlEmail> emailConnRefAsset;
    private static final String CONNECTION_ASSET_TAG = "EmailConnection";


    public String getTypeName() throws Exception {
        return GlassModule.resources.get("email.step.name");
    }


    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public void initialize(TestCase test, Element node) throws TestDefException {
        // Without an EmailConnection element the asset field keeps its current value, which is
        // null on a new step.
        Element element = XMLUtils.findChildElement(node, CONNECTION_ASSET_TAG);

        if (element != null) {
            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            this.emailConnRefAsset = (Asset<? extends HtmlEmail>) context.getAssetClassRegistry()
                    .readAssetFromXml(context, element, HtmlEmail.class.getName());
        }

        // Every key is put into the map, so after initialize all seven keys are present even when
        // their tags are missing.
        for (String propertyKey : propertyKeys) {
            String value = StrUtil.safeString(XMLUtils.findChildGetItsText(node, propertyKey));
            properties.put(propertyKey, value);
        }

        errorNode = XMLUtils.findChildGetItsText(node, ERROR_NODE);
    }

    protected void execute(TestExec ts) throws TestRunException {
        try {
            // Any exception from sending, I/O or asset handling is caught here and reported as a
            // failure routed to the onError step.
            new SendEmailExecutor().sendEmail(ts, getProperties(), emailConnRefAsset);
        } catch (Exception e) {
            String msg = LisaException.exceptionToString(GlassModule.resources.get("email.send.failed", e.getMessage()),
                    getName(), e.getMessage(), e, true);
            raiseNodeFailedEvent(ts, getOnError(), getName(), msg, e);
            return;
        } finally {
          // This runs on both success and failure, so the request event always records the
          // properties that were used.
          ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), getProperties().toString());
        }
    }

    public void writeSubXML(PrintWriter pw) {
        // The EmailConnection tag is always written and stays empty when there is no asset.
        XMLUtils.streamOpenTag(pw, CONNECTION_ASSET_TAG);
        if (emailConnRefAsset != null) {

            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            context.getAssetClassRegistry().writeAssetToXml(context, pw, emailConnRefAsset);
        }

        XMLUtils.streamCloseTag(pw, CONNECTION_ASSET_TAG);

        // Each map entry is written under its own key, so a key outside propertyKeys would be
        // written but not read back by initialize.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            XMLUtils.streamTagAndChild(pw, property.getKey(), property.getValue());
        }

        XMLUtils.streamTagAndChild(pw, ERROR_NODE, errorNode);
    }

    // This returns the live map, so changes made through it alter the step directly.
    public SortedMap<String, String> getProperties() {
        return properties;
    }

    // The same map instance is kept and refilled, so earlier references from getProperties see the
    // new contents.
    public void setProperties(Map<String, String> newProperties) {
        properties.clear();
        properties.putAll(newProperties);
    }

    public String getOnError() {
        return errorNode;
    }

    public void setOnError(String node) {
        errorNode = node;
    }

    public Asset<? extends HtmlEmail> getEmailConnRefAsset() {
        return emailConnRefAsset;
    }

    public void setEmailConnRefAsset(Asset<? extends HtmlEmail> emailConnRefAsset) {
        this.emailConnRefAsset = emailConnRefAsset;
    }

    @SuppressWarnings({"unchecked", "CloneDoesntCallSuperClone"})
    public Object clone() throws CloneNotSupportedException {
        super.clone();
        // The properties map is copied so the clone does not share it with the original; the asset
        // is deep-cloned.
        SendEmailStep clone = (SendEmailStep) super.clone();
        // A fresh TreeMap stops the clone and the original from sharing property edits.
        clone.properties = new TreeMap<String, String>(this.properties);

        clone.emailConnRefAsset = this.emailConnRefAsset == null ? null : (Asset) emailConnRefAsset.deepClone();

        return clone;
    }
}
