/*
 * Defines the "usr" folder payload of an RFH2 header as a map of user properties whose keys are
 * free-form and whose values take one of several typed templates. A single static map spec,
 * SPEC_MAP_USR, is created and then configured by the static block before any instance exists.
 * Each new payload is built from that spec's cloneMetaData() result, and deepClone makes a fresh
 * instance and fills it through copyTo.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

/**
 * Registers the class under the tag "usr" with a string payload type, offered only where this
 * payload is chosen on purpose (SELECT_SPECIFIC); display text comes from the named resource keys.
 */
@PayloadClass(tag = Rfh2UsrFolderPayload.TAG, type = "java.lang.String", usages = PayloadClassUsage.SELECT_SPECIFIC, categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq", typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string", classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2.usr", descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2.usr")
public class Rfh2UsrFolderPayload
  extends AbstractRfh2FolderPayload
{
  /**
   * Same literal that getRootTag returns, so the two must be changed together.
   */
  public static final String TAG = "usr";
  /**
   * Static field initializers and static blocks run in textual order, so this map exists, without
   * key, value or template specs, until the static block below finishes configuring it.
   */
  public static final Rfh2PropertyFolderMap SPEC_MAP_USR = new Rfh2PropertyFolderMap("Props", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.0", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.1", new String[0]), Spec.CATEGORY_BASIC);
  
  public Rfh2UsrFolderPayload()
  {
    // Builds the payload from the result of SPEC_MAP_USR.cloneMetaData() rather than passing the
    // shared static map itself.
    super(SPEC_MAP_USR.cloneMetaData());
  }
  
  public Payload<String> deepClone()
  {
    // The clone starts as a new, freshly configured instance, and copyTo then carries this
    // payload's contents onto it.
    return copyTo(new Rfh2UsrFolderPayload());
  }
  
  public String getRootTag()
  {
    // Root element tag for the folder; matches TAG.
    return "usr";
  }
  
  /**
   * Runs once, after SPEC_MAP_USR is assigned and before any constructor can call cloneMetaData,
   * so every instance sees the finished key, value and template setup.
   */
  static
  {
    SPEC_MAP_USR.setKeySpec(new AbstractSpecImpl("Key", "Specifies the key", Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.setValueSpec(new AbstractSpecImpl("Value", "Specifies the value", Spec.CATEGORY_BASIC));
    // Keys are not limited to a predefined list, so any property name can be entered.
    SPEC_MAP_USR.setAllowCustomKeys(true);
    // Nine value templates are added here and below: String, Boolean, Integer, Long, Byte, Short,
    // Float, Double and Binary.
    SPEC_MAP_USR.addTemplate(new SpecStringPayload("String", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.2", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.3", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.BooleanSpec("Boolean", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.4", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.5", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.IntSpec("Integer", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.6", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.7", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.LongSpec("Long", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.8", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.9", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.ByteSpec("Byte", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.10", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.11", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.ShortSpec("Short", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.12", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.13", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.FloatSpec("Float", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.14", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.15", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecSimplePayload.DoubleSpec("Double", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.16", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.17", new String[0]), Spec.CATEGORY_BASIC));
    SPEC_MAP_USR.addTemplate(new SpecBytesPayload("Binary", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.18", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload.str.19", new String[0]), Spec.CATEGORY_BASIC));
  }
}
