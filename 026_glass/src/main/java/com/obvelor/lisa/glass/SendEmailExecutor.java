/*
 * Builds and sends an HTML email for a test step from its stored properties and an email
 * connection asset. sendEmail opens a step asset context, clones and evaluates the asset, and
 * opens the clone to get the HtmlEmail. It then resolves {{name}} placeholders in the subject and
 * message, adds To, Cc and Bcc recipients and any attachments, and sends only when the email has a
 * host name and at least one recipient. The finally blocks close the opened asset and then the
 * step context, whether or not sending succeeded.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;


public class SendEmailExecutor {

  @NonNls
  public static final String copyrightNotice = "Copyright " +
          "2014 Sample Software Co.  All rights reserved";

  public void sendEmail(TestExec ts, Map<String, String> properties, Asset<? extends HtmlEmail> asset) throws EmailException, IOException, LisaException {
    String to = properties.get(SendEmailStep.TO_KEY);
    String cc = properties.get(SendEmailStep.CC_KEY);
    String bcc = properties.get(SendEmailStep.BCC_KEY);
    // Only From goes through plain state substitution here; recipients are resolved in
    // parseRecipientList and the subject and message through their {{name}} placeholders.
    String from = getPropertySubstitueValue(properties, SendEmailStep.FROM_KEY, ts);
    String subjectText = properties.get(SendEmailStep.SUBJECT_KEY);
    String messageText = properties.get(SendEmailStep.MESSAGE_KEY);
    String attachmentsStr = properties.get(SendEmailStep.ATTACHMENTS_KEY);

    HtmlEmail email = null;

    // This step context is closed in the inner finally below, even if anything in between throws.
    AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);

    RuntimeAsset<? extends HtmlEmail> clone = null;

    try {
      clone = (RuntimeAsset<? extends HtmlEmail>) AssetUtils.cloneAndEvaluateAsset(context,
              ts,
              (Asset<HtmlEmail>) asset,
              null);

      email = (HtmlEmail) context.getAssetRuntime().openAsset(context, clone, null);

      // The subject gets a null email, so image parameters are skipped there and their {{name}}
      // text stays in the subject; only the message can embed images.
      String subject = parseInBodyParameters(ts, subjectText, null);
      String message = parseInBodyParameters(ts, messageText, email);

      boolean hasAtLeastOneRecipient = false;

      String[] toRecipients = parseRecipientList(ts, to);
      if (toRecipients.length > 0) {
        hasAtLeastOneRecipient = true;
        email.addTo(toRecipients);
      }

      String[] ccRecipients = parseRecipientList(ts, cc);
      if (ccRecipients.length > 0) {
        hasAtLeastOneRecipient = true;
        email.addCc(ccRecipients);
      }

      String[] bccRecipients = parseRecipientList(ts, bcc);
      if (bccRecipients.length > 0) {
        hasAtLeastOneRecipient = true;
        email.addBcc(bccRecipients);
      }

      //handling attachments
      if (StrUtil.isNotEmpty(attachmentsStr)) {
        // Attachment entries are separated by '|'; each entry is trimmed and, when parseInState
        // returns a value, replaced by that trimmed value.
        String[] items = attachmentsStr.split("\\|");
        for (String item : items) {
          item = item.trim();

          String stateValue = ts.parseInState(item);
          if (stateValue != null) {
            item = stateValue.trim();
          }

          EmailAttachment attachment = new EmailAttachment();

          if (item.contains("//")) {
            attachment.setURL(new URL(item));
          } else {
            attachment.setPath(item);
          }

          // The attachment name is the text after the last slash or backslash, so
          // "C:\docs\report.pdf" gives "report.pdf", while "report.pdf" (index -1) is used whole.
          int idx = Math.max(item.lastIndexOf('\\'), item.lastIndexOf('/'));
          String name = idx == -1 ? item : item.substring(idx + 1);

          attachment.setDisposition(EmailAttachment.ATTACHMENT);
          attachment.setName(name);

          email.attach(attachment);
        }
      }

      // With an empty host name or no recipients nothing is sent and no error is raised; the
      // method still returns normally after cleanup.
      if (StrUtil.isNotEmpty(email.getHostName()) && hasAtLeastOneRecipient) {
        email.setSubject(subject);
        email.setFrom(from);

        email.setHtmlMsg(message);
        // The plain-text alternative is a fixed resource string, not a text version of the
        // message.
        email.setTextMsg(GlassModule.resources.get("email.alternative.message"));

        email.send();
      }

    } finally {
      // The asset is closed only if opening it returned an email, and the nested finally still
      // closes the step context if closeAsset throws.
      try {
        if (email != null) {
          context.getAssetRuntime().closeAsset(context, clone, email, null);
        }
      } finally {
        DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
      }
    }
  }

  /**
   * Splits the list on commas and resolves each trimmed piece with parseInState, then splits the
   * result on commas again, so a piece that resolves to "b@x, c@x" adds two addresses. A piece
   * whose resolved value is empty is dropped, and a null or empty list gives an empty array.
   */
  private String[] parseRecipientList(TestExec ts, String list) {
    List<String> vals = new ArrayList<String>();

    if (StrUtil.isNotEmpty(list)) {
      String[] recipientList = list.split(",");

      for (String recipient : recipientList) {
        recipient = recipient.trim();
        String s = ts.parseInState(recipient);
        if (!StrUtil.isEmpty(s)) {
          recipient = s.trim();

          String[] tokens = recipient.split(",");
          for (String token : tokens) {
            token = token.trim();

            if (StrUtil.isNotEmpty(token)) {
              vals.add(token);
            }
          }
        }
      }
    }

    return vals.toArray(new String[0]);
  }

  //if an html email, embeds any BufferedImage state variables
  private String parseInBodyParameters(TestExec ts, String text, HtmlEmail email) throws IOException, EmailException {
    // Placeholders come back sorted and without duplicates, so each one is resolved once and
    // replaced everywhere it occurs.
    SortedSet<String> paramsInBody = getInputs(text);

    for (String param : paramsInBody) {
      String valueToSubInForParam = null;
      Object stateObject = ts.getStateObject(param);

      // A name with no state object keeps its {{name}} text in the output.
      if (stateObject == null) {
        valueToSubInForParam = "{{" + param + "}}";
      } else if (stateObject instanceof BufferedImage) {
        if (email == null) continue;

        BufferedImage image = (BufferedImage) stateObject;
        valueToSubInForParam = "<img src=\"cid:" + embedImage(image, email, param) + "\"/>";
      } else if (param.equals("selenium.last.screenshot")) {
        if (email == null) continue;

        byte[] imageByte = java.util.Base64.getMimeDecoder().decode((stateObject).toString());
        ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
        BufferedImage image = ImageIO.read(bis);
        bis.close();

        valueToSubInForParam = "<img src=\"cid:" + embedImage(image, email, param) + "\"/>";
      } else {
        valueToSubInForParam = stateObject == null ? "" : stateObject.toString();
      }


      if (valueToSubInForParam != null) {
        // quoteReplacement keeps any '$' or '\' in the value literal instead of treating it as a
        // group reference.
        text = text.replaceAll("\\{\\{" + param + "}}", Matcher.quoteReplacement(valueToSubInForParam));
      }
    }

    // Newlines become <br/> and carriage returns are dropped, so "a\r\nb" becomes "a<br/>b"; the
    // subject gets this conversion too.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') {
        sb.append("<br/>");
      } else if (c != '\r') {
        sb.append(c);
      }
    }

    return sb.toString();
  }

  /**
   * Encodes the image as PNG, embeds it in the email under the parameter name and returns the
   * content id that the caller places in the img tag's cid: source.
   */
  private String embedImage(BufferedImage image, HtmlEmail email, String name) throws IOException, EmailException {
    ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
    ImageIO.write(image, "png", imageOut);
    DataSource dataSource = new ByteArrayDataSource(imageOut.toByteArray(), "image/png");
    String cid = email.embed(dataSource, name);

    return cid;
  }

  //parses out the property and does a ts.parseInState on the value
  public String getPropertySubstitueValue(Map<String, String> properties, String propKey, TestExec ts) {
    String propVal = properties.get(propKey);

    if (propVal != null) {
      //do $(state) sub
      propVal = ts.parseInState(propVal);
    }

    return propVal;
  }

  //{{inputName}} are parameter names
  private SortedSet<String> getInputs(String expression) {
    SortedSet<String> inputs = new TreeSet<String>();
    int startVar = expression.indexOf("{{");

    while (startVar >= 0) {
      int endVar = expression.indexOf("}}", startVar);

      if (endVar > 0) {
        String input = expression.substring(startVar + 2, endVar);
        inputs.add(input);
      } else {
        // unterminated "{{": nothing more to collect
        break;
      }

      startVar = expression.indexOf("{{", endVar);
    }

    return inputs;
  }
}
