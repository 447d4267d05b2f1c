/*
 * A string payload that holds only multiset text, either a bare multiset element or one wrapped in
 * a lisa.vse.java.response element. readFromObject applies this check and returns an error message
 * instead of storing text that fails it. writeToXml writes the string as a CDATA Content element.
 * getEditorPlugin hands the payload to MDSPlugin for editing.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

@PayloadClass(tag = MDSPayload.TAG, type = "java.lang.String", 
    usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_VSI, PayloadClassUsage.SELECT_PATH }, 
    searchThisBefore = "com.obvelor.lisa.xml.payload.XmlPayload",
    categoryI18N = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#payload.category.pf", 
    typeI18N = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#payload.type.pf.mds",
    classI18N = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#payload.class.pf.mds", 
    descriptionI18N = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#payload.desc.pf.mds")
public class MDSPayload extends StringPayload {
  @NonNls
  public static final String TAG = "MDSString";

  @NonNls
  static final String MULTISET_START_TAG = "<multiset>"; 
  @NonNls
  static final String MULTISET_END_TAG   = "</multiset>"; 

  // The text is trimmed first. It qualifies either when it starts and ends with the multiset tags,
  // or when the response tags wrap it with a multiset start tag after the first character and a
  // later end tag. For "<lisa.vse.java.response><multiset>…</multiset></lisa.vse.java.response>",
  // s is 24, and e is greater than s.
  private static boolean looksLikeMDS(String value) {
    if (StrUtil.isEmpty(value)) {
      return false;
    }

    value = value.trim();
    int s = value.indexOf(MULTISET_START_TAG); 
    int e = value.lastIndexOf(MULTISET_END_TAG);
    return (value.startsWith(MULTISET_START_TAG) && value.endsWith(MULTISET_END_TAG))
           || (
               value.startsWith("<lisa.vse.java.response>") && value.endsWith("</lisa.vse.java.response>") && (s > 0)
               && (e > s)
               );
  }

  public MDSPayload() {
    super();
  }
  public MDSPayload(String string) {
    super(string);
  }

  public Payload<String> deepClone() {
    return copyTo(new MDSPayload());
  }
  
  // An MDSPayload is unwrapped to its string. A null value is stored, a String must pass
  // looksLikeMDS, and any other object is rejected; on error the stored string is left unchanged.
  public String readFromObject(AssetContext context, Object object) {
    if (object instanceof MDSPayload) {
      object = ((MDSPayload)object).getString();
    }

    String error;
    if ((object == null) || (object instanceof String)) {
      error = (object == null || looksLikeMDS((String)object))? null: ModulePFCoreBridge.resources.get("payload.err.pf.mds");

      if (error == null) {
        setString((String)object);
      }
    }
    else {
      error = ModulePFCoreBridge.resources.get("payload.err.pf.mds");
    }
    
    return error;
  }

  public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
    return new MDSPlugin(context, this);
  }

  public void writeToXml(AssetContext context, PrintWriter writer) {
    String value = getString();

    // A null string writes no element at all.
    if (value == null) {
      return;
    }

    XMLUtils.streamCDATA(writer, "Content", value);
  }

}
