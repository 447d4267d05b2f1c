/*
 * Edits an MDSPayload by splitting its string into a prefix, the multiset section and a suffix,
 * and passing only the multiset section to MultiDataSetEditor. getComponent builds the editor
 * lazily and records prefix and suffix, and clearComponent drops the editor. toXML, doHasChanged
 * and doUpdatePayload then rebuild the full string from the three parts.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;

public final class MDSPlugin extends AbstractNoncompactEditorPlugin {
  private static final String    DEFAULT_PREFIX = "<lisa.vse.java.response>\n<lisa.vse.java.response.result>\n";
  private static final String    DEFAULT_SUFFIX = "\n</lisa.vse.java.response.result>\n<lisa.vse.java.response.arg>\n</lisa.vse.java.response.arg>\n</lisa.vse.java.response>";

  private MDSPayload        payload;
  private MultiDataSetEditor editor;
  private String             prefix;
  private String             suffix;

  public MDSPlugin(AssetContext ctx, MDSPayload payload) {
    super(ctx);

    this.payload = payload;
  }

  /**
   * An empty payload gets the default response wrapper. Otherwise it is split at the first
   * multiset tags: "<r><multiset>x</multiset></r>" gives s 3 and e 25, with prefix "<r>" and
   * suffix "</r>".
   */
  public JComponent getComponent() {
    if (editor == null) {
      String temp = payload.getString();
      String value;

      if (StrUtil.isEmpty(temp)) {
        value = null;
        prefix = DEFAULT_PREFIX;
        suffix = DEFAULT_SUFFIX;
      }
      else {
        int s = temp.indexOf(MDSPayload.MULTISET_START_TAG);
        int e = temp.indexOf(MDSPayload.MULTISET_END_TAG) + MDSPayload.MULTISET_END_TAG.length();
        prefix = temp.substring(0, s);
        suffix = temp.substring(e);
        value = temp.substring(s, e);
      }

      editor = new MultiDataSetEditor(value);
    }

    return editor;
  }

  protected void clearComponent() {
    editor = null;
  }

  private String toXML() {
    String temp;
    
    // An empty editor yields null. Otherwise, when the XML ends with a newline and the suffix
    // starts with one, a single newline is kept at the joint.
    if (editor.isEmpty()) {
      temp = null;
    }
    else {
      temp = editor.toXML();

      if (!StrUtil.isEmpty(temp)) {
        temp = prefix + temp;
        if (temp.endsWith("\n") && suffix.startsWith("\n")) {
          temp += suffix.substring(1);
        }
        else {
          temp += suffix;
        }
      }
    }
    
    return temp;
  }

  /**
   * Invalid editor content counts as a change; otherwise the rebuilt text is compared with the
   * stored string.
   */
  protected boolean doHasChanged() {
    return editor != null && (editor.isEditorValid() != null ||
           StringPlugin.areDifferent(payload.getString(), toXML()));
  }
  protected void doUpdatePayload() {
    // Invalid content leaves the payload untouched, and an empty result is stored as null.
    if (editor != null && editor.isEditorValid() == null) {
      String value = toXML();

      if (StrUtil.isEmpty(value)) {
        value = null;
      }
      
      payload.setString(value);
    }
  }

  protected String doIsEditorValid() {
    return null;
  }
}
