/*
 * Pulls a session id out of a SWIFT message held as XML. The constructor parses the text, finds
 * the block4 child of the first node and keeps, in document order, each child whose name ends in
 * 70E, 20C or 26H and has non-empty text. getSessionId then tries those fields in the fixed order
 * 70E, 20C, 26H, returns the first id it can build in the form reference/number, and stores it in
 * mSessionId. If parsing fails or block4 is absent, mFields stays null and getSessionId returns
 * null.
 */
package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SwiftDataProtocolStateful {
  @NonNls
  public final static String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
  
  private static final String XML_PAYLOAD = "block4";
  private static final String SWIFT_FIELD_70E = "70E";
  private static final String SWIFT_FIELD_20C = "20C";
  private static final String SWIFT_FIELD_26H = "26H";

  /**
   * Example: a 70E value containing SPRO///MSGREF/AB123456/789 yields AB123456 and 789, and find()
   * lets the match start anywhere in the value.
   */
  private static Pattern pattern_70E = Pattern.compile("SPRO///\\w*REF/(\\w{2}\\d{6})/([0-9]*)");
  /**
   * Both 20C patterns are applied with matches(), so the whole value must begin with the
   * qualifier; for example, :RELA//ABC gives ABC.
   */
  private static Pattern pattern_20C_mesgRef = Pattern.compile(":RELA//(.+)");
  private static Pattern pattern_20C_dealRef = Pattern.compile(":TRRF//(.+)");
  /**
   * Unlike 70E, 26H needs no prefix, so XY123456/42 anywhere in the value gives XY123456 and 42.
   */
  private static Pattern pattern_26H = Pattern.compile("(\\w{2}\\d{6})/([0-9]*)");

  private List<SwiftField> mFields = null;
  private String mSessionId;

  private class SwiftField {
    public String name;
    public String value;
  }

  SwiftDataProtocolStateful(String xml) {
    Document doc;
    try {
      doc = XMLUtils.openXMLDocFromStrBuffer(xml, null);
    } catch (IOException e) {
      return;
    } catch (SAXException e) {
      return;
    }

    Node message = doc.getFirstChild();
    if (message == null) {
      // Error situation.
      return;
    }

    Node payload = XMLUtils.findChildElement((Element) message, XML_PAYLOAD);
    if (payload == null) {
      // Error situation.
      return;
    }

    List<Node> elements = XMLUtils.getChildNodeList(payload, false);

    mFields = new ArrayList<SwiftField>();
    for (Node element : elements) {
      SwiftField field = new SwiftField();
      field.name = element.getNodeName();
      // Only the part after the last underscore is compared, so an element named field_70E counts
      // as 70E, and a name without an underscore is kept whole.
      int sep = field.name.lastIndexOf('_');
      if (sep > -1) {
        field.name = field.name.substring(sep+1);
      }
      if (field.name.equals(SWIFT_FIELD_70E) || field.name.equals(SWIFT_FIELD_20C) || field.name.equals(SWIFT_FIELD_26H)) {
        field.value = element.getTextContent();
        if (field.value != null && !field.value.isEmpty()) {
          mFields.add(field);
        }
      }
    }
  }

  public String getSessionId() {
    // Covers both a constructor that stopped early, which leaves the list null, and a block4 with
    // no usable fields.
    if (mFields == null || mFields.size() == 0) {
      return null;
    }

    // Find field 70E
    if (getSessionIdFromField70E()) {
      return mSessionId;
    }

    // Find field 20C
    if (getSessionIdFromField20C()) {
      return mSessionId;
    }

    // Find field 26H
    if (getSessionIdFromField26H()) {
      return mSessionId;
    }

    return null;
  }

  private boolean getSessionIdFromField70E() {
    for (SwiftField field : mFields) {
      if (field.name.equals(SWIFT_FIELD_70E)) {
        Matcher matcher = pattern_70E.matcher(field.value);
        if (matcher.find()) {
          String mesgRef = matcher.group(1);
          String dealRef = matcher.group(2);
          if (dealRef == null) {
            dealRef = "";
          }
          // A match with no digits after the slash still keeps the separator, giving for example
          // AB123456/.
          mSessionId = mesgRef + '/' + dealRef; // No restrictions for now
          return true;
        }
      }
    }

    return false;
  }

  private boolean getSessionIdFromField20C() {
    String mesgRef = null;
    String dealRef = null;
    for (SwiftField field : mFields) {
      if (field.name.equals(SWIFT_FIELD_20C)) {
        if (mesgRef == null) {
          Matcher matcher = pattern_20C_mesgRef.matcher(field.value);
          // A field that supplies the message reference is not also tested for a deal reference,
          // and only the first match of each qualifier counts, so later ones are ignored.
          if (matcher.matches()) {
            mesgRef = matcher.group(1); // No restrictions for now
            continue;
          }
        }
        if (dealRef == null) {
          Matcher matcher = pattern_20C_dealRef.matcher(field.value);
          if (matcher.matches()) {
            dealRef = matcher.group(1); // No restrictions for now
          }
        }
      }
    }

    if (mesgRef == null && dealRef == null) {
      return false;
    }

    // Either half may be missing: only :TRRF//XYZ gives /XYZ, and only :RELA//ABC gives ABC/.
    if (mesgRef == null) {
      mesgRef = "";
    }
    if (dealRef == null) {
      dealRef = "";
    }

    mSessionId = mesgRef + '/' + dealRef; // No restrictions for now
    return true;
  }

  private boolean getSessionIdFromField26H() {
    for (SwiftField field : mFields) {
      if (field.name.equals(SWIFT_FIELD_26H)) {
        Matcher matcher = pattern_26H.matcher(field.value);
        if (matcher.find()) {
          String mesgRef = matcher.group(1);
          String dealRef = matcher.group(2);
          if (dealRef == null) {
            dealRef = "";
          }
          mSessionId = mesgRef + '/' + dealRef; // No restrictions for now
          return true;
        }
      }
    }

    return false;
  }
}
