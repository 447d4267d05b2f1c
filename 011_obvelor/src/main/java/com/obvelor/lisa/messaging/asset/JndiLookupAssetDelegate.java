/*
 * Pairs a JNDI lookup name with the context asset it should be looked up in, for use inside other
 * assets. The nested context asset is always read and written through the `AssetContext`, in XML
 * inside a "Context" element and otherwise from a test node or VSE carrier. Two comparisons are
 * offered: `equals` uses the context asset's `equals`, and `equalsInstance` uses its
 * `equalsInstance`.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.naming.Context;

import org.w3c.dom.Element;

public class JndiLookupAssetDelegate<C> {
  private static final String TAG_CONTEXT = "Context";
  private static final String TAG_NAME = "Name";

  private Asset<? extends Context> jndiContextAsset;
  private String lookupName;

  public Asset<? extends Context> getJndiContextAsset() {
    return jndiContextAsset;
  }

  public void setJndiContextAsset(Asset<? extends Context> jndiContextAsset) {
    this.jndiContextAsset = jndiContextAsset;
  }

  public String getLookupName() {
    return lookupName;
  }

  public void setLookupName(String lookupName) {
    this.lookupName = lookupName;
  }

  public void readFromXml(AssetContext context, Element element) {
    // A missing "Name" child still replaces any earlier name with whatever `findChildGetItsText`
    // gives for it. The context asset, by contrast, is replaced only when a "Context" element is
    // present.
    lookupName = XMLUtils.findChildGetItsText(element, TAG_NAME);

    Element contextElement = XMLUtils.findChildElement(element, TAG_CONTEXT);
    if (contextElement != null) {
      jndiContextAsset = context.readAssetFromXml(contextElement, Context.class);
    }
  }

  public void writeToXml(AssetContext context, PrintWriter ps) {
    if (lookupName != null) {
      XMLUtils.streamTagAndChild(ps, TAG_NAME, lookupName);
    }
    if (jndiContextAsset != null) {
      // The nested asset is wrapped in a "Context" element, which is where `readFromXml` looks for
      // it.
      XMLUtils.streamOpenTag(ps, TAG_CONTEXT);
      context.writeAssetToXml(ps, jndiContextAsset);
      XMLUtils.streamCloseTag(ps, TAG_CONTEXT);
    }
  }

  public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec, String lookupName) {
    // The field is overwritten even when nothing is found. The name is stored only on success, so
    // a failed read leaves the previous name with a null context.
    jndiContextAsset = context.readAssetFromNode(testNode, testExec, Context.class);
    if (jndiContextAsset != null) {
      setLookupName(lookupName);
      return true;
    }
    return false;
  }

  public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
    // The lookup name is not touched here and must be set by the caller.
    jndiContextAsset = context.readAssetFromVseCarrier(carrier, testExec, Context.class);
    return jndiContextAsset != null;
  }

  public String toString() {
    return lookupName + "@" + (jndiContextAsset != null ? jndiContextAsset.toString() : "null");
  }

  public boolean equalsInstance(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    JndiLookupAssetDelegate<?> that = (JndiLookupAssetDelegate<?>) o;

    // The nested asset is compared with `equalsInstance` rather than `equals`, so whether two
    // delegates match depends on the nested asset's own rule for that.
    if (jndiContextAsset != null ? !jndiContextAsset.equalsInstance(that.jndiContextAsset) : that.jndiContextAsset != null)
      return false;
    if (lookupName != null ? !lookupName.equals(that.lookupName) : that.lookupName != null)
      return false;

    return true;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    JndiLookupAssetDelegate<?> that = (JndiLookupAssetDelegate<?>) o;

    if (jndiContextAsset != null ? !jndiContextAsset.equals(that.jndiContextAsset) : that.jndiContextAsset != null)
      return false;
    if (lookupName != null ? !lookupName.equals(that.lookupName) : that.lookupName != null)
      return false;

    return true;
  }

  public int hashCode() {
    int result = (jndiContextAsset != null ? jndiContextAsset.hashCode() : 0);
    result = 31 * result + (lookupName != null ? lookupName.hashCode() : 0);
    return result;
  }
}
