/*
 * Defines a hidden example asset whose real content is a fixed list of parameter specifications,
 * meant for exercising editors. The list covers two asset references, each simple numeric type and
 * boolean, bytes, password, several string display styles, JSON, a string-or-bytes variable, two
 * cloned JMS specs and an int bitmask whose options come from generate(). The inherited spec
 * machinery reads that list through createSpecParameterList. The runtime side does almost nothing:
 * an instance is a plain new Object that is always reported open, and closing it has no effect.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;

/**
 * A asset to test the Editor.
 * 
 */
@AssetClass(
            tag = "Example",
            type = "java.lang.Object",
            categoryI18N = "Example",
            usages = AssetClassUsage.HIDDEN,
            classI18N = "Example",
            descriptionI18N = "Example Asset for testing editors",
            typeI18N = "Object")
public class ExampleAsset extends AbstractSpecRuntimeAsset<Object> {

    /**
     * Shared by every ExampleAsset. Its order is the order of the returned parameter list, because
     * Arrays.asList keeps element order. The numeric defaults sit at each type's maximum (for
     * example Integer.MAX_VALUE and (byte) 127), and the char default is 'q'. The last entry calls
     * generate() while this static field is being initialised; that works because generate reads
     * no static state. The two JMS entries use cloneMetaData() rather than the shared constants
     * themselves.
     */
    private static final SpecParameter<?, ?>[] test = new SpecParameter<?, ?>[] {

        new SpecAsset(
                      "SESSION",
                      "Session",
                      "Descr",
                      "javax.jms.Session",
                      false,
                      Session.class.getName(),
                      new String[] { Connection.class.getName(), ConnectionFactory.class.getName() }),

        new SpecAsset(
                      "CTX",
                      "Context",
                      "Descr",
                      "javax.jms.Context",
                      false,
                      Context.class.getName(),
                      new String[0]),

        new SpecSimplePayload.BooleanSpec("Boolean", "Boolean", "This is a Boolean", Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default Descrip",
                                                                                                                   true)),

        new SpecBytesPayload(
                             "Bytes",
                             "Bytes",
                             "This is a Bytes",
                             Spec.CATEGORY_ADVANCED,
                             false,
                             BytesPayload.class,
                             new FieldValueSpecImpl("Default", "Default Descrip", "jordan was here".getBytes()),
                             SpecBytesPayload.DisplayType.HEXFIELD),

        new SpecSimplePayload.IntSpec("Int", "Int", "This is a int", Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default Descrip", Integer.MAX_VALUE)),

        new SpecSimplePayload.LongSpec("Long", "Long", "This is a Long", Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default Descrip", Long.MAX_VALUE)),

        new SpecStringPayload(
                              "String",
                              "String",
                              "This is a String with a very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very, very long tooltip.",
                              Spec.CATEGORY_ADVANCED,
                              new FieldValueSpecImpl(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0"),
                                                     ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.1"),
                                                     "Default String Value value Hello World")),

        new SpecSimplePayload.ByteSpec("Byte", "Byte", "This is a Byte", Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default Descrip", (byte) 127)),

        new SpecSimplePayload.DoubleSpec("Double", "Double", "This is a Double", Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default Descrip", Double.MAX_VALUE)),

        new SpecSimplePayload.FloatSpec("Float", "Float", "This is a Float", Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default Descrip", Float.MAX_VALUE)),

        new SpecSimplePayload.ShortSpec("Short", "Short", "This is a Short", Spec.CATEGORY_BASIC, new FieldValueSpecImpl("Default", "Default Descrip", Short.MAX_VALUE)),

        new SpecSimplePayload.CharSpec("Char", "Char", "This is a Char", Spec.CATEGORY_BASIC, new FieldValueSpecImpl("Default", "Default Descrip", 'q')),

        new SpecPasswordPayload("Password", "Password", "This is a Password", Spec.CATEGORY_BASIC),

        new SpecStringPayload("DefaultText", "Default Text", "This is Text", Spec.CATEGORY_BASIC, new FieldValueSpecImpl("Text", "Default Descrip", "text")),

        new SpecStringPayload(
                              "MediumText",
                              "Medium Text",
                              "This is Text",
                              Spec.CATEGORY_BASIC,
                              true,
                              StringPayload.class,
                              new FieldValueSpecImpl("Textarea", "Default Descrip", "textarea"),
                              SpecStringPayload.DisplayType.AREA),

        new SpecStringPayload(
                              "SmallText",
                              "Small Text",
                              "This is Text",
                              Spec.CATEGORY_BASIC,
                              true,
                              StringPayload.class,
                              new FieldValueSpecImpl("TestField", "Default Descrip", "textfield"),
                              SpecStringPayload.DisplayType.FIELD),

        new SpecStringPayload(
                              "Json",
                              "JSON",
                              "This is a JSON",
                              Spec.CATEGORY_ADVANCED,
                              true,
                              JSONPayload.class,
                              new FieldValueSpecImpl(
                                                     "Default",
                                                     "Default Descrip",
                                                     "{\n" + 
                                                     "    \"glossary\": {\n" + 
                                                     "        \"title\": \"example glossary\",\n" + 
                                                     "\t\t\"GlossDiv\": {\n" + 
                                                     "            \"title\": \"S\",\n" + 
                                                     "\t\t\t\"GlossList\": {\n" + 
                                                     "                \"GlossEntry\": {\n" + 
                                                     "                    \"ID\": \"SGML\",\n" + 
                                                     "\t\t\t\t\t\"SortAs\": \"SGML\",\n" + 
                                                     "\t\t\t\t\t\"GlossTerm\": \"Standard Generalized Markup Language\",\n" + 
                                                     "\t\t\t\t\t\"Acronym\": \"SGML\",\n" + 
                                                     "\t\t\t\t\t\"Abbrev\": \"ISO 8879:1986\",\n" + 
                                                     "\t\t\t\t\t\"GlossDef\": {\n" + 
                                                     "                        \"para\": \"A meta-markup language, used to create markup languages such as DocBook.\",\n" + 
                                                     "\t\t\t\t\t\t\"GlossSeeAlso\": [\"GML\", \"XML\"]\n" + 
                                                     "                    },\n" + 
                                                     "\t\t\t\t\t\"GlossSee\": \"markup\"\n" + 
                                                     "                }\n" + 
                                                     "            }\n" + 
                                                     "        }\n" + 
                                                     "    }\n" + 
                                                     "}"),
                              SpecStringPayload.DisplayType.DEFAULT),

        new SpecVariablePayload(
                                "Variable",
                                "java.lang.Object",
                                "String or Bytes",
                                "This is a String or Bytes",
                                Spec.CATEGORY_ADVANCED,
                                StringPayload.class,
                                new FieldValueSpecImpl("default", "desc", "Hello World"),
                                new String[] { String.class.getName(), byte[].class.getName() }),

        JmsAssetConstants.FIELD_SPEC_ACKNOWLEDGEMODE.cloneMetaData(),

        IbmMqJmsAssetConstants.FIELD_SPEC_CONNECTION_OPTIONS_JMS.cloneMetaData(),

        new SpecIntMaskPayload("Mask", "Bitmask", "This is a bitmask test", Spec.CATEGORY_ADVANCED, true, new FieldValueSpecImpl("Default", "Default Value",0), generate()),

    };

    /**
     * Builds the bitmask options: one enum entry per bit, each named by the decimal text of its
     * value.
     */
    private static SpecPayload<Integer>[] generate() {
        // Java cannot create an array of a generic type, so a raw SpecPayload array is assigned to
        // the parameterised type and the unchecked warning is suppressed.
        @SuppressWarnings("unchecked")
        SpecPayload<Integer>[] sp = new SpecPayload[15];
        // Starts at bit 0, so the first option is named "1" and has value 1.
        int b = 1;
        // Fifteen iterations give values 1, 2, 4, ... 16384 (2^14), which cover bits 0 to 14 of
        // the mask.
        for (int i = 0; i < sp.length; i++) {
            String name = Integer.toString(b);
            sp[i] = new SpecEnumPayload.IntSpec(name, name, name, Spec.CATEGORY_ADVANCED , b);
            // Doubling moves to the next bit. With a length above 31, the shift would reach
            // Integer.MIN_VALUE and then 0, so the options would stop being distinct single bits.
            b <<= 1;
        }
        return sp;
    }
    
    /**
     * Supplies the static spec array to the base class.
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Arrays.asList returns a fixed-size view backed by the static array, not a copy. Adding
        // to it throws, and setting an element writes into the array that every instance shares.
        return Arrays.asList(test);
    }

    /**
     * Each call yields a distinct new Object. Nothing is opened or held, so this call cannot fail
     * in practice.
     */
    @Override
    public Object createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        return new Object();
    }

    /**
     * Reports open for any instance, so callers never see a need to recreate one.
     */
    @Override
    public boolean isInstanceOpen(AssetContext context, Object instance, ProgressCallback progress) throws LisaException {
        return true;
    }

    /**
     * No-op, because createInstance acquires no resources that would need releasing.
     */
    @Override
    public void closeInstance(AssetContext context, Object instance, ProgressCallback progress) throws LisaException {
    }

    /**
     * Hands a fresh ExampleAsset to the inherited copyTo and returns its result. The spec array
     * itself is static, so it is never copied.
     */
    @Override
    public Asset<Object> deepClone() {
        return copyTo(new ExampleAsset());
    }

    /**
     * Ignores the context, so every instance gets the same fixed name.
     */
    @Override
    public String generateName(AssetContext context) {
        return "Example Asset";
    }

    /**
     * Matches the type attribute given in the class annotation.
     */
    @Override
    public String getType() {
        return Object.class.getName();
    }

}
