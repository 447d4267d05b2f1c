/*
 * Describes the IBM MQ message descriptor (MQMD) as a table of header field templates. Each
 * template pairs a spec (name, label, category, and for enums or masks the allowed values) with
 * accessors that copy one field to and from an MQMessage. The static initializer fills one shared
 * template map in MQMD field order, passing the byte width of each field. Every instance starts
 * from cloneMetaData of that map, and its typed getters and setters read and write per-instance
 * values by tag through fieldMap. The nested DateTimeField converts the 16-character put date and
 * time text to and from epoch milliseconds in GMT.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqUtils;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The type parameter C is only passed up to AbstractIbmMqHeaderPayload; nothing in this class uses
 * it. The MQMD-specific parts live here: the field templates, the struct and format identifiers,
 * and the typed accessors. Subclasses add only what their concrete payload needs on top of this.
 */
public abstract class AbstractIbmMqmdHeaderPayload<C> extends AbstractIbmMqHeaderPayload<C> {

    /**
     * Shared by the accessors and DateTimeField. It logs a trace line when a message ID is read
     * from an MQMessage and a warning when put date and time text fails to parse.
     */
    private static final Log logger = LogFactory.getLog(AbstractIbmMqmdHeaderPayload.class);

    /**
     * Category label, loaded from the module's resources, that groups the identity-context fields:
     * user ID, accounting token and application identity data. Fields tagged with it are
     * registered next to each other in the static block.
     */
    public static final String CATEGORY_ID_CONTEXT = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.0");

    /**
     * Category label for the origin-context fields: put application type, put application name,
     * put date and time, and application origin data. These four are registered one after another
     * in the static block.
     */
    public static final String CATEGORY_ORIGIN_CONTEXT = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.195");

    /**
     * Category label for the grouping and segmentation fields: group ID, sequence number, offset,
     * message flags and original length. These close the template sequence.
     */
    public static final String CATEGORY_GROUP_SEG = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.1");

    /** Payload part tag */
    @NonNls
    public static final String TAG_MQMD_PROPERTIES = "MQMD";

    /**
     * Each TAG_ constant has two uses. It is the name given to its field's spec in
     * SPEC_HEADER_MAP, and it is the key the typed getters and setters below pass to fieldMap.
     * Changing one value therefore renames the field and changes every lookup of it together.
     */
    @NonNls
    public static final String TAG_MESSAGE_TYPE = "MessageType";

    @NonNls
    public static final String TAG_MESSAGE_ID = "MessageId";

    @NonNls
    public static final String TAG_CORRELATION_ID = "CorrelationId";

    @NonNls
    public static final String TAG_APPLICATION_ID_DATA = "ApplicationIdData";

    @NonNls
    public static final String TAG_APPLICATION_ORIGIN_DATA = "ApplicationOriginData";

    @NonNls
    public static final String TAG_PUT_APPLICATION_NAME = "PutApplicationName";

    @NonNls
    public static final String TAG_BACKOUT_COUNT = "BackoutCount";

    @NonNls
    public static final String TAG_ENCODING = "Encoding";

    @NonNls
    public static final String TAG_EXPIRY = "Expiry";

    @NonNls
    public static final String TAG_FEEDBACK = "Feedback";

    @NonNls
    public static final String TAG_ORIGINAL_LENGTH = "OriginalLength";

    @NonNls
    public static final String TAG_MESSAGE_FLAGS = "MessageFlags";

    @NonNls
    public static final String TAG_MESSAGE_SEQUENCE_NUMBER = "MessageSequenceNumber";

    @NonNls
    public static final String TAG_PERSISTENCE = "Persistence";

    @NonNls
    public static final String TAG_PRIORITY = "Priority";

    @NonNls
    public static final String TAG_PUT_APPLICATION_TYPE = "PutApplicationType";

    @NonNls
    public static final String TAG_REPORT = "Report";

    /**
     * One tag covers what MQMD stores as a separate put date and put time. DateTimeField reads and
     * writes the two as a single 16-character value and holds it as epoch milliseconds.
     */
    @NonNls
    public static final String TAG_PUT_DATE_TIME = "PutDateTime";

    @NonNls
    public static final String TAG_GROUP_ID = "GroupId";

    @NonNls
    public static final String TAG_ACCOUNTING_TOKEN = "AccountingToken";

    @NonNls
    public static final String TAG_USER_ID = "UserId";

    @NonNls
    public static final String TAG_OFFSET = "Offset";

    /**
     * Reply-to queue name tag. Its template stores up to 48 characters and maps to
     * MQMessage.replyToQueueName.
     */
    @NonNls
    public static final String TAG_REPLYTOQUEUENAME = "ReplyToQueueName";

    /**
     * Tag for the field whose accessors map to MQMessage.replyToQueueManagerName. The tag lacks
     * the Name suffix that the MQMessage field and the setter carry.
     */
    @NonNls
    public static final String TAG_REPLYTOQUEUEMANAGER = "ReplyToQueueManager";

    /**
     * Shared template map for the MQMD part, tagged TAG_MQMD_PROPERTIES, with a resource label and
     * description, in the advanced category. The static block below registers every field template
     * on it. This class otherwise only reads it in the constructor, where each instance takes
     * cloneMetaData from it.
     */
    private static final HeaderFieldMap SPEC_HEADER_MAP = new HeaderFieldMap(TAG_MQMD_PROPERTIES,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.3"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.4"), Spec.CATEGORY_ADVANCED);

    /**
     * Message ID as a 24-byte field in the advanced category. The same object is registered in the
     * static block, so this public constant and the map entry are one instance.
     */
    public static final HeaderFieldMap.BytesField FIELD_MESSAGE_ID = new HeaderFieldMap.BytesField(new SpecBytesPayload(TAG_MESSAGE_ID,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.38"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.101"), Spec.CATEGORY_ADVANCED),
            24) {

        @Override
        public byte[] getFromObject(Object obj) {
            // Returns the MQMessage's own array without copying it, so later changes to either
            // side are visible to the other. The length read in the trace line below needs the
            // array to be non-null when trace logging is on.
            byte[] messageId = ((MQMessage) obj).messageId;
            // The guard means the concatenated message is only built when trace output is enabled.
            if (logger.isTraceEnabled()) {
                logger.trace("Read message ID, " + messageId.length + " bytes");
            }
            return messageId;
        }

        // Stores the given array itself on the message, with no copy and no length check against
        // the 24 bytes. A value that is not a byte[] fails the cast with ClassCastException.
        @Override
        public void setOnObject(Object obj, Object messageId) throws LisaException {
            ((MQMessage) obj).messageId = (byte[]) messageId;
        }
    };

    /**
     * Correlation ID, also 24 bytes, but filed in the basic category, whereas the message ID is
     * advanced. Like the message ID, it is a public constant that is also registered in the static
     * block.
     */
    public static final HeaderFieldMap.BytesField FIELD_CORRELATION_ID = new HeaderFieldMap.BytesField(new SpecBytesPayload(TAG_CORRELATION_ID,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.44"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.102"), Spec.CATEGORY_BASIC),
            24) {

        @Override
        public byte[] getFromObject(Object obj) {
            // Hands back the live array from the message, not a copy.
            return ((MQMessage) obj).correlationId;
        }

        @Override
        public void setOnObject(Object obj, Object correlationId) throws LisaException {
            ((MQMessage) obj).correlationId = (byte[]) correlationId;
        }
    };

    /**
     * Group ID, 24 bytes, in the group/segment category. It opens the block of grouping fields
     * registered after application origin data, where the MQMD version 2 fields begin.
     */
    public static final HeaderFieldMap.BytesField FIELD_GROUP_ID = new HeaderFieldMap.BytesField(new SpecBytesPayload(TAG_GROUP_ID,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.169"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.170"), CATEGORY_GROUP_SEG),
            24) {

        @Override
        public byte[] getFromObject(Object obj) {
            return ((MQMessage) obj).groupId;
        }

        @Override
        public void setOnObject(Object obj, Object groupId) throws LisaException {
            ((MQMessage) obj).groupId = (byte[]) groupId;
        }
    };

    /**
     * Message sequence number as a plain int in the group/segment category, with no list of
     * choices attached.
     */
    public static final HeaderFieldMap.IntField FIELD_SEQUENCE_NUMBER = new HeaderFieldMap.IntField(
            new SpecSimplePayload.IntSpec(TAG_MESSAGE_SEQUENCE_NUMBER, ModuleIbmMq.resources
                    .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.171"), ModuleIbmMq.resources
                    .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.172"), CATEGORY_GROUP_SEG)) {

        @Override
        public Integer getFromObject(Object obj) {
            // Boxes the primitive field. The matching setter unboxes, so it needs a non-null
            // Integer and throws ClassCastException for any other type.
            return Integer.valueOf(((MQMessage) obj).messageSequenceNumber);
        }

        @Override
        public void setOnObject(Object obj, Object messageSequenceNumber) throws LisaException {
            ((MQMessage) obj).messageSequenceNumber = ((Integer) messageSequenceNumber).intValue();
        }

    };

    /**
     * Offset as a plain int in the group/segment category. It is registered right after the
     * sequence number, following the MQMD order.
     */
    public static final HeaderFieldMap.IntField FIELD_OFFSET = new HeaderFieldMap.IntField(
            new SpecSimplePayload.IntSpec(TAG_OFFSET, ModuleIbmMq.resources
                    .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.173"), ModuleIbmMq.resources
                    .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.174"), CATEGORY_GROUP_SEG)) {

        @Override
        public Integer getFromObject(Object obj) {
            // The same boxing and unboxing pattern as the sequence number: the setter below needs
            // a non-null Integer.
            return Integer.valueOf(((MQMessage) obj).offset);
        }

        @Override
        public void setOnObject(Object obj, Object offset) throws LisaException {
            ((MQMessage) obj).offset = ((Integer) offset).intValue();
        }

    };

    /**
     * Character set field built on the inherited SPEC_CCSID spec rather than a spec defined here.
     * The typed getter and setter reach it with the literal key "CharacterSet", not with a
     * constant of this class.
     */
    public static final HeaderFieldMap.IntField FIELD_CCSID = new HeaderFieldMap.IntField(SPEC_CCSID) {

        @Override
        public Integer getFromObject(Object obj) {
            return Integer.valueOf(((MQMessage) obj).characterSet);
        }

        @Override
        public void setOnObject(Object obj, Object characterSet) throws LisaException {
            ((MQMessage) obj).characterSet = ((Integer) characterSet).intValue();
        }

    };

    /**
     * Encoding is a bit mask made of three sub-choices, integer, decimal and float, with
     * MQENC_NATIVE as its default worth 273. The listed values add up: 273 = 1 (integer normal) +
     * 16 (decimal normal) + 256 (float IEEE normal). A reversed integer, reversed decimal and
     * normal float combination would be 2 + 32 + 256 = 290. Each group also lists an undefined
     * choice worth 0.
     */
    public static final HeaderFieldMap.IntField FIELD_ENCODING = new HeaderFieldMap.IntField(new SpecIntMaskPayload(TAG_ENCODING,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.73"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.74"), Spec.CATEGORY_ADVANCED, false,
            new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_NATIVE", ModuleIbmMq.resources
                    .get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources
                    .get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), Spec.CATEGORY_ADVANCED, Integer.valueOf(273)),
            new SpecPayload[] { new SpecEnumPayload.IntSpec(
                    "MQENC_INTEGER", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.75"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.76"), Spec.CATEGORY_ADVANCED,
                    Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_INTEGER_NORMAL",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.77"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.78"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(1)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_INTEGER_REVERSED",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.79"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.80"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(2)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_INTEGER_UNDEFINED",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.81"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.82"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(0)))), new SpecEnumPayload.IntSpec(
                    "MQENC_DECIMAL", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.83"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.84"), Spec.CATEGORY_ADVANCED,
                    Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_DECIMAL_NORMAL",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.77"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.78"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(16)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_DECIMAL_REVERSED",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.79"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.80"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(32)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_DECIMAL_UNDEFINED",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.81"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.85"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(0)))), new SpecEnumPayload.IntSpec(
                    "MQENC_FLOAT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.86"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.87"), Spec.CATEGORY_ADVANCED,
                    Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_FLOAT_IEEE_NORMAL",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.77"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.78"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(256)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_FLOAT_IEEE_REVERSED",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.79"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.80"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(512)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_FLOAT_S390",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.88"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.89"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(768)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                            "MQENC_FLOAT_UNDEFINED",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.81"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.90"),
                            Spec.CATEGORY_ADVANCED, Integer.valueOf(0))))})) {

        @Override
        public Integer getFromObject(Object obj) {
            // Copies the whole encoding int as is. Neither this getter nor the setter below checks
            // the value against the mask choices.
            return Integer.valueOf(((MQMessage) obj).encoding);
        }

        @Override
        public void setOnObject(Object obj, Object encoding) throws LisaException {
            ((MQMessage) obj).encoding = ((Integer) encoding).intValue();
        }

    };

    static {
        // Version is an enum with choices 2 and 1, with version 2 listed first. Its spec name
        // "Version" is also the literal key used by getVersion and setVersion, so the name and
        // those keys must stay identical.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(
                new SpecEnumPayload.IntSpec("Version",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.5"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.6"), Spec.CATEGORY_ADVANCED,
                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQMD_VERSION_2", "2",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.7"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(2)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQMD_VERSION_1", "1",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.8"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(1))))) {

                    @Override
                    public Integer getFromObject(Object obj) {
                        // Reads through MQMessage.getVersion() rather than a public field, unlike
                        // the other accessors in this file.
                        return Integer.valueOf(((MQMessage) obj).getVersion());
                    }

                    @Override
                    public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                        // Delegates to IbmMqUtils.setMQMessageVersion instead of assigning a
                        // field, so every version change on an MQMessage goes through that helper.
                        // The value must be an Integer.
                        IbmMqUtils.setMQMessageVersion((MQMessage) obj, (Integer) fieldValue);
                    }

                });
        // Report is a bit mask with a default of 0 and one sub-choice per option group. Within the
        // exception, expiration, COA and COD groups, the richer options contain the plainer bits.
        // For COA, 256 is plain, 768 (256 + 512) adds data, and 1792 (768 + 1024) adds full data.
        // The groups use separate bits, so exception with data plus plain COA gives 50331648 + 256
        // = 50331904.
        SPEC_HEADER_MAP
                .addTemplate(new HeaderFieldMap.IntField(
                        new SpecIntMaskPayload(TAG_REPORT,
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.9"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.10"),
                                Spec.CATEGORY_ADVANCED,
                                false,
                                new FieldValueSpecImpl(ModuleIbmMq.resources.get(
                                        "autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                                        ModuleIbmMq.resources
                                                .get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), Integer
                                                .valueOf(0)),
                                new SpecPayload[] { new SpecEnumPayload.IntSpec(
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.11"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.11"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.12"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_NONE",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.13"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_EXCEPTION",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.11"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.14"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(16777216)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_EXCEPTION_WITH_DATA",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.15"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.16"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(50331648)), new ReflectionFieldValueSpec(
                                                IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_EXCEPTION_WITH_FULL_DATA",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.17"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.18"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(117440512)))), new SpecEnumPayload.IntSpec(
                                        "Expiration",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.19"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.20"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_NONE",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.13"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_EXPIRATION", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.11"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.21"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(2097152)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_EXPIRATION_WITH_DATA", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.15"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.22"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(6291456)), new ReflectionFieldValueSpec(
                                                IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_EXPIRATION_WITH_FULL_DATA",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.17"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.23"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(14680064)))), new SpecEnumPayload.IntSpec(
                                        "COA",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.24"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.25"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_NONE",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.13"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_COA", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.11"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.26"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(256)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_COA_WITH_DATA", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.15"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.27"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(768)), new ReflectionFieldValueSpec(
                                                IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_COA_WITH_FULL_DATA",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.17"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.28"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(1792)))),
                                new SpecEnumPayload.IntSpec(
                                        "COD",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.29"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.30"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_NONE",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.13"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_COD", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.11"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.31"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(2048)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_COD_WITH_DATA", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.15"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.32"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(6144)), new ReflectionFieldValueSpec(
                                                IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_COD_WITH_FULL_DATA",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.17"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.33"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(14336)))),
                                new SpecEnumPayload.IntSpec(
                                        "PAN",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.34"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.35"),
                                        Spec.CATEGORY_ADVANCED,
                                        new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_PAN",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.34"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.34"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(1))), new SpecEnumPayload.IntSpec(
                                        "NAN",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.36"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.37"),
                                        Spec.CATEGORY_ADVANCED,
                                        new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_NAN",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.36"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.36"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(2))), new SpecEnumPayload.IntSpec(
                                        "MSG_ID",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.38"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.39"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_NEW_MSG_ID",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.40"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.41"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                                "MQRO_PASS_MSG_ID", ModuleIbmMq.resources
                                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.42"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.43"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(128)))), new SpecEnumPayload.IntSpec(
                                        "CORREL_ID",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.44"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.45"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_COPY_MSG_ID_TO_CORREL_ID",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.46"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.47"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(
                                                IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_PASS_CORREL_ID",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.48"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.49"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(64)))), new SpecEnumPayload.IntSpec(
                                        "Disposition",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.50"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.51"),
                                        Spec.CATEGORY_ADVANCED,
                                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_DEAD_LETTER_Q",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.52"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.53"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(
                                                IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_DISCARD_MSG",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.54"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.55"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(134217728)))), new SpecEnumPayload.IntSpec(
                                        "MQRO_PASS_DISCARD_AND_EXPIRY",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.56"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.57"),
                                        Spec.CATEGORY_ADVANCED,
                                        new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_PASS_DISCARD_AND_EXPIRY",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.56"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.56"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(16384))), new SpecEnumPayload.IntSpec(
                                        "MQRO_ACTIVITY",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.58"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.59"),
                                        Spec.CATEGORY_ADVANCED,
                                        new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRO_ACTIVITY",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.58"),
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.58"),
                                                Spec.CATEGORY_ADVANCED, Integer.valueOf(4))) })) {

                    @Override
                    public Integer getFromObject(Object obj) {
                        // The combined report int travels as one value; nothing in these accessors
                        // splits it into its groups. Because the first choice in the message ID,
                        // correlation ID and disposition groups is 0, a report of 0 reads as those
                        // first choices in each group.
                        return Integer.valueOf(((MQMessage) obj).report);
                    }

                    @Override
                    public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                        ((MQMessage) obj).report = ((Integer) fieldValue).intValue();
                    }

                });
        // Message type enum with four choices, listed in this order: datagram 8, request 1, reply
        // 2 and report 4. Plain int fields carry the value on the message.
        SPEC_HEADER_MAP
                .addTemplate(new HeaderFieldMap.IntField(
                        new SpecEnumPayload.IntSpec(TAG_MESSAGE_TYPE,
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.60"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.61"),
                                Spec.CATEGORY_ADVANCED,
                                Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQMT_DATAGRAM",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.62"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.63"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(8)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMT_REQUEST", ModuleIbmMq.resources
                                                .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.64"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.65"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(1)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMT_REPLY",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.66"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.67"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(2)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMT_REPORT",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.9"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.68"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(4))))) {

                    @Override
                    public Integer getFromObject(Object obj) {
                        // Boxes the message type. The setter below unboxes it with no check
                        // against the four listed values.
                        return Integer.valueOf(((MQMessage) obj).messageType);
                    }

                    @Override
                    public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                        ((MQMessage) obj).messageType = ((Integer) fieldValue).intValue();
                    }

                });
        // Expiry as a plain int spec with no choice list. The accessors copy it between the spec
        // value and MQMessage.expiry.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(
                new SpecSimplePayload.IntSpec(TAG_EXPIRY, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.69"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.70"), Spec.CATEGORY_ADVANCED)) {

            @Override
            public Integer getFromObject(Object obj) {
                return Integer.valueOf(((MQMessage) obj).expiry);
            }

            @Override
            public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                ((MQMessage) obj).expiry = ((Integer) fieldValue).intValue();
            }

        });
        // Feedback as a plain int spec with no choice list. It is registered directly after
        // Expiry, following the MQMD order.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(
                new SpecSimplePayload.IntSpec(
                        TAG_FEEDBACK,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.71"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.72"),
                        Spec.CATEGORY_ADVANCED)) {

            @Override
            public Integer getFromObject(Object obj) {
                return Integer.valueOf(((MQMessage) obj).feedback);
            }

            @Override
            public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                ((MQMessage) obj).feedback = ((Integer) fieldValue).intValue();
            }

        });
        // The shared encoding and CCSID templates are added here, after Feedback and before
        // Format, which keeps the MQMD field sequence.
        SPEC_HEADER_MAP.addTemplate(FIELD_ENCODING);
        SPEC_HEADER_MAP.addTemplate(FIELD_CCSID);
        // Format as an 8-character string field built on the inherited SPEC_FORMAT spec. getFormat
        // and setFormat reach it with the literal key "Format".
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(SPEC_FORMAT, 8) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).format;
            }

            @Override
            public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                ((MQMessage) obj).format = (String) fieldValue;
            }

        });
        // Priority as a plain int spec with no choice list. It follows Format in the sequence.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(new SpecSimplePayload.IntSpec(TAG_PRIORITY,
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.91"),
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.92"), Spec.CATEGORY_ADVANCED)) {

            @Override
            public Integer getFromObject(Object obj) {
                return Integer.valueOf(((MQMessage) obj).priority);
            }

            @Override
            public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                ((MQMessage) obj).priority = ((Integer) fieldValue).intValue();
            }

        });
        // Persistence enum with three choices: not persistent 0, persistent 1 and persistence as
        // the queue definition 2.
        SPEC_HEADER_MAP
                .addTemplate(new HeaderFieldMap.IntField(
                        new SpecEnumPayload.IntSpec(
                                TAG_PERSISTENCE,
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.93"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.94"),
                                Spec.CATEGORY_ADVANCED,
                                Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPER_NOT_PERSISTENT",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.95"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.96"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQPER_PERSISTENT",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.97"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.98"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(1)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQPER_PERSISTENCE_AS_Q_DEF",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.99"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.100"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(2))))) {

                    @Override
                    public Integer getFromObject(Object obj) {
                        // Boxes the persistence int. The setter below requires a non-null Integer.
                        return Integer.valueOf(((MQMessage) obj).persistence);
                    }

                    @Override
                    public void setOnObject(Object obj, Object fieldValue) throws LisaException {
                        ((MQMessage) obj).persistence = ((Integer) fieldValue).intValue();
                    }

                });
        // The message ID and correlation ID templates are added through their public constants.
        // This places them after Persistence, in MQMD order.
        SPEC_HEADER_MAP.addTemplate(FIELD_MESSAGE_ID);
        SPEC_HEADER_MAP.addTemplate(FIELD_CORRELATION_ID);
        // Backout count as a plain int spec. It follows the two 24-byte identifiers.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(
                new SpecSimplePayload.IntSpec(
                        TAG_BACKOUT_COUNT,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.103"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.104"),
                        Spec.CATEGORY_ADVANCED)) {

            @Override
            public Integer getFromObject(Object obj) {
                return Integer.valueOf(((MQMessage) obj).backoutCount);
            }

            @Override
            public void setOnObject(Object obj, Object backoutCount) throws LisaException {
                ((MQMessage) obj).backoutCount = ((Integer) backoutCount).intValue();
            }

        });
        // Reply-to queue name as a 48-character string in the advanced category. The accessors
        // copy the String reference both ways.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(
                new SpecStringPayload(
                        TAG_REPLYTOQUEUENAME,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.105"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.106"),
                        Spec.CATEGORY_ADVANCED), 48) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).replyToQueueName;
            }

            @Override
            public void setOnObject(Object obj, Object replyToQueueName) throws LisaException {
                ((MQMessage) obj).replyToQueueName = (String) replyToQueueName;
            }

        });
        // Reply-to queue manager name, also 48 characters. It is stored on
        // MQMessage.replyToQueueManagerName under the shorter tag.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(
                new SpecStringPayload(
                        TAG_REPLYTOQUEUEMANAGER,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.107"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.108"),
                        Spec.CATEGORY_ADVANCED), 48) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).replyToQueueManagerName;
            }

            @Override
            public void setOnObject(Object obj, Object replyToQueueManagerName) throws LisaException {
                ((MQMessage) obj).replyToQueueManagerName = (String) replyToQueueManagerName;
            }

        });
        // User ID, 12 characters, the first of the identity-context fields.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(
                new SpecStringPayload(
                        TAG_USER_ID,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.109"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.110"), CATEGORY_ID_CONTEXT),
                12) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).userId;
            }

            @Override
            public void setOnObject(Object obj, Object userId) throws LisaException {
                ((MQMessage) obj).userId = (String) userId;
            }

        });
        // Accounting token, a 32-byte array in the identity-context category. Both accessors pass
        // the array itself, not a copy.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.BytesField(
                new SpecBytesPayload(
                        TAG_ACCOUNTING_TOKEN,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.111"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.112"),
                        CATEGORY_ID_CONTEXT), 32) {

            @Override
            public byte[] getFromObject(Object obj) {
                return ((MQMessage) obj).accountingToken;
            }

            @Override
            public void setOnObject(Object obj, Object accountingToken) throws LisaException {
                ((MQMessage) obj).accountingToken = (byte[]) accountingToken;
            }

        });
        // Application identity data, 32 characters, the last of the identity-context fields.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(
                new SpecStringPayload(
                        TAG_APPLICATION_ID_DATA,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.113"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.114"),
                        CATEGORY_ID_CONTEXT), 32) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).applicationIdData;
            }

            @Override
            public void setOnObject(Object obj, Object applicationIdData) throws LisaException {
                ((MQMessage) obj).applicationIdData = (String) applicationIdData;
            }

        });
        // Put application type enum in the origin-context category. Its choices use values between
        // 0 (no context) and 31, plus -1 for unknown, and MQAT_DEFAULT is listed first.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(
                new SpecEnumPayload.IntSpec(
                        TAG_PUT_APPLICATION_TYPE,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.115"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.116"),
                        CATEGORY_ORIGIN_CONTEXT,
                        Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_DEFAULT",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.117"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(28)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_BROKER",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.103"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.118"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(26)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                "MQAT_CICS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.119"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.120"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(1)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_CICS_BRIDGE",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.121"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.122"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(21)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                "MQAT_CICS_VSE",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.123"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.124"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(10)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_DOS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.125"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.126"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(5)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_DQM",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.127"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.128"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(29)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_IMS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.129"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.130"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(3)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_IMS_BRIDGE",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.131"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.132"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(19)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_JAVA",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.133"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.134"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(28)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_NOTES_AGENT",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.135"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.136"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(22)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_NSK",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.137"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.138"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(13)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_OS2",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.139"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.140"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(4)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_OS400",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.141"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.142"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(8)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_QMGR",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.129"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.143"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(7)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_UNIX",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.144"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.145"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(6)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_VMS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.146"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.146"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(12)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_VOS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.147"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.148"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(14)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_WINDOWS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.149"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.150"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(9)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                "MQAT_WINDOWS_NT",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.151"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.152"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(11)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_WLM",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.153"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.154"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(31)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_XCF",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.155"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.156"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(20)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_ZOS",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.157"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.158"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(2)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQAT_UNKNOWN",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.159"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.160"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(-1)), new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC,
                                "MQAT_NO_CONTEXT",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.161"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.162"),
                                Spec.CATEGORY_ADVANCED, Integer.valueOf(0))))) {

                    @Override
                    public Integer getFromObject(Object obj) {
                        // Boxes the stored type. The setter below writes any Integer it receives
                        // without matching it against the list.
                        return Integer.valueOf(((MQMessage) obj).putApplicationType);
                    }

                    @Override
                    public void setOnObject(Object obj, Object putApplicationType) throws LisaException {
                        ((MQMessage) obj).putApplicationType = ((Integer) putApplicationType).intValue();
                    }

                });
        // Put application name, 28 characters, in the origin-context category.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(
                new SpecStringPayload(TAG_PUT_APPLICATION_NAME,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.163"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.164"),
                        CATEGORY_ORIGIN_CONTEXT), 28) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).putApplicationName;
            }

            @Override
            public void setOnObject(Object obj, Object putApplicationName) throws LisaException {
                ((MQMessage) obj).putApplicationName = (String) putApplicationName;
            }

        });
        // Put date and time uses DateTimeField over a LongSpec. In the field map the value is a
        // Long of epoch milliseconds, while MQMessage holds a GregorianCalendar.
        SPEC_HEADER_MAP.addTemplate(new DateTimeField(new SpecSimplePayload.LongSpec(TAG_PUT_DATE_TIME,
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.165"),
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.166"), CATEGORY_ORIGIN_CONTEXT)) {

            @Override
            public Long getFromObject(Object obj) {
                // Reading the calendar once lets the next line test it and convert it without a
                // second field access.
                GregorianCalendar putDateTime = ((MQMessage) obj).putDateTime;
                // A message without a put time yields null instead of failing.
                return putDateTime == null ? null : Long.valueOf(putDateTime.getTimeInMillis());
            }

            // Needs a non-null Long. Null or any other type fails on the cast or the unboxing.
            @Override
            public void setOnObject(Object obj, Object putDateTime) throws LisaException {
                // Creates a fresh calendar in the JVM default zone. Only the instant is set from
                // the milliseconds, so the zone affects how the calendar presents fields, not the
                // moment it holds.
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(((Long) putDateTime).longValue());
                ((MQMessage) obj).putDateTime = cal;
            }

        });
        // Application origin data, 4 characters. It is the last origin-context field and the last
        // field of MQMD version 1.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(
                new SpecStringPayload(TAG_APPLICATION_ORIGIN_DATA,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.167"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.168"),
                        CATEGORY_ORIGIN_CONTEXT), 4) {

            @Override
            public String getFromObject(Object obj) {
                return ((MQMessage) obj).applicationOriginData;
            }

            @Override
            public void setOnObject(Object obj, Object applicationOriginData) throws LisaException {
                ((MQMessage) obj).applicationOriginData = (String) applicationOriginData;
            }

        });
        // The group ID, sequence number and offset constants follow here, opening the
        // group/segment fields in MQMD order.
        SPEC_HEADER_MAP.addTemplate(FIELD_GROUP_ID);
        SPEC_HEADER_MAP.addTemplate(FIELD_SEQUENCE_NUMBER);
        SPEC_HEADER_MAP.addTemplate(FIELD_OFFSET);
        // Message flags mask with default MQMF_NONE worth 0. Each flag has its own bit:
        // segmentation allowed 1, segment 2, last segment 4, message in group 8, and last message
        // in group 16. Setting segment, last segment and last message in group gives 2 + 4 + 16 =
        // 22. The segmentation group's inhibited choice is 0.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(new SpecIntMaskPayload(TAG_MESSAGE_FLAGS,
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.175"),
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.176"), CATEGORY_GROUP_SEG, false,
                new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQMF_NONE",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), Spec.CATEGORY_ADVANCED,
                        Integer.valueOf(0)),
                new SpecPayload[] {
                        new SpecEnumPayload.IntSpec(
                                "MQMF_SEGMENTATION",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.177"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.178"),
                                Spec.CATEGORY_ADVANCED,
                                Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQMF_SEGMENTATION_INHIBITED", ModuleIbmMq.resources
                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.179"), ModuleIbmMq.resources
                                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.180"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(0)), new ReflectionFieldValueSpec(
                                        IbmMqAssetConstants.CLASS_SPEC_MQC, "MQMF_SEGMENTATION_ALLOWED", ModuleIbmMq.resources
                                                .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.181"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.182"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(1)))),
                        new SpecEnumPayload.IntSpec(
                                "MQMF_MSG_IN_GROUP",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.183"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.184"),
                                Spec.CATEGORY_ADVANCED,
                                new ReflectionFieldValueSpec(
                                        IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMF_MSG_IN_GROUP",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.185"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.185"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(8))),
                        new SpecEnumPayload.IntSpec(
                                "MQMF_LAST_MSG_IN_GROUP",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.186"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.187"),
                                Spec.CATEGORY_ADVANCED,
                                new ReflectionFieldValueSpec(
                                        IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMF_LAST_MSG_IN_GROUP",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.188"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.188"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(16))),
                        new SpecEnumPayload.IntSpec(
                                "MQMF_SEGMENT",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.189"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.190"),
                                Spec.CATEGORY_ADVANCED,
                                new ReflectionFieldValueSpec(
                                        IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMF_SEGMENT",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.189"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.189"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(2))),
                        new SpecEnumPayload.IntSpec(
                                "MQMF_LAST_SEGMENT",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.191"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.192"),
                                Spec.CATEGORY_ADVANCED,
                                new ReflectionFieldValueSpec(
                                        IbmMqAssetConstants.CLASS_SPEC_MQC,
                                        "MQMF_LAST_SEGMENT",
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.191"),
                                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.191"),
                                        Spec.CATEGORY_ADVANCED, Integer.valueOf(4))) })) {

            @Override
            public Integer getFromObject(Object obj) {
                // The whole flags int is copied both ways without being split into its bits.
                return Integer.valueOf(((MQMessage) obj).messageFlags);
            }

            @Override
            public void setOnObject(Object obj, Object messageFlags) throws LisaException {
                ((MQMessage) obj).messageFlags = ((Integer) messageFlags).intValue();
            }

        });
        // Original length as a plain int spec. It closes the group/segment fields and the template
        // sequence.
        SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(
                new SpecSimplePayload.IntSpec(TAG_ORIGINAL_LENGTH, ModuleIbmMq.resources
                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.193"), ModuleIbmMq.resources
                        .get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.194"), CATEGORY_GROUP_SEG)) {

            @Override
            public Integer getFromObject(Object obj) {
                return Integer.valueOf(((MQMessage) obj).originalLength);
            }

            @Override
            public void setOnObject(Object obj, Object originalLength) throws LisaException {
                ((MQMessage) obj).originalLength = ((Integer) originalLength).intValue();
            }

        });
    }

    /**
     * Header field for the MQMD put date and time. It takes 16 characters in the byte data and
     * holds a Long of epoch milliseconds in the field map. It overrides the byte length, the read
     * and the write, and keeps one GMT formatter per thread.
     */
    protected static class DateTimeField extends HeaderFieldMap.HeaderFieldTemplateEntry {

        /**
         * Passes the given spec on to the base template entry and adds no state of its own.
         */
        public DateTimeField(SpecPayload<?> templateParameter) {
            super(templateParameter);
        }

        @Override
        public int getByteLength() {
            // Sixteen characters: eight for the date digits and eight for the time as hours,
            // minutes, seconds and hundredths of a second.
            return 16;
        }

        /**
         * Reads a 16-character string from data and converts it to epoch milliseconds. It returns
         * null when the text is empty or does not parse. The context and progress arguments are
         * not used.
         */
        @Override
        public Long readFrom(AssetContext context, @Nullable ProgressCallback progress, ByteBuffer data) {
            // The third argument of readString is passed as false for this field.
            String string = IbmMqHeaderUtils.readString(data, 16, false);
            // Blank put date and time text means no value, not an error.
            if (StrUtil.isEmpty(string)) {
                return null;
            }

            // For example, text ending in hundredths "45" becomes "450" after the appended zero.
            // The 17 digits then match the yyyyMMddHHmmssSSS pattern exactly, so the last three
            // digits parse as milliseconds.
            try {
                // the header holds hundredths of a second; pad to milliseconds
                Date date = getPutDateTimeFormat().parse(string + "0");
                return Long.valueOf(date.getTime());

            } catch (ParseException e) {
                // A malformed value is logged together with its text and returned as null instead
                // of being thrown to the caller.
                logger.warn("Unable to parse put date time \"" + string + "\": " + e.getMessage());
                return null;
            }
        }

        /**
         * Formats the Long value as GMT text and writes it into data as a 16-character field. A
         * null value is passed on as a null string, so writeString decides what an absent put time
         * looks like.
         */
        @Override
        public ByteBuffer writeTo(AssetContext context,
                @Nullable ProgressCallback progress, ByteBuffer data,
                Object value) {
            String string;
            if (value == null) {
                string = null;
            } else {
                // Any value that is not a Long fails here with ClassCastException.
                Long timestamp = (Long) value;
                // DateFormat.format(Object) accepts a Number as milliseconds. The pattern produces
                // 17 characters (8 for the date, 6 for the time, 3 for milliseconds), one more
                // than the 16 passed to writeString, which decides how the text fits the field.
                string = getPutDateTimeFormat().format(timestamp);
            }

            // The result of writeString is returned as this method's result.
            return IbmMqHeaderUtils.writeString(data, string, 16);
        }

        /**
         * SimpleDateFormat keeps mutable state while formatting and parsing and is not
         * thread-safe. Each thread therefore gets its own instance, created lazily by
         * getPutDateTimeFormat.
         */
        private static final ThreadLocal<DateFormat> putDateTimeFormatTL = new ThreadLocal<DateFormat>();

        /**
         * Returns this thread's formatter, creating and caching it on first use. After that, every
         * call on the same thread returns the same instance.
         */
        private static DateFormat getPutDateTimeFormat() {
            DateFormat putDateTimeFormat = putDateTimeFormatTL.get();
            if (putDateTimeFormat == null) {
                putDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // GMT makes the text independent of the JVM default zone, so reading and writing
                // on differently configured machines agree on the same instant.
                putDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                putDateTimeFormatTL.set(putDateTimeFormat);
            }
            return putDateTimeFormat;
        }

    }

    /**
     * Short structure identifier handed to the superclass through getStructId.
     */
    @NonNls
    private static final String STRUCT_ID = "MD"; //$NON-NLS-1$

    /**
     * Format name handed to the superclass through getFormatId. Its value equals
     * TAG_MQMD_PROPERTIES.
     */
    @NonNls
    private static final String FORMAT = "MQMD"; //$NON-NLS-1$

    /**
     * Lower-case prefix handed to the superclass through getVseMetaDataPrefix.
     */
    @NonNls
    private static final String VSE_METADATA_PREFIX = "mqmd"; //$NON-NLS-1$

    /**
     * Protected, and the class is abstract, so only subclasses create instances. Each one starts
     * from cloneMetaData of the shared template map instead of the shared map itself.
     */
    protected AbstractIbmMqmdHeaderPayload() {
        super(SPEC_HEADER_MAP.cloneMetaData());
    }

    /**
     * This override and the two after it only return this class's constants. The code that calls
     * these hooks decides how the values are used.
     */
    @Override
    protected String getStructId() {
        return STRUCT_ID;
    }

    @Override
    protected String getFormatId() {
        return FORMAT;
    }

    @Override
    protected String getVseMetaDataPrefix() {
        return VSE_METADATA_PREFIX;
    }

    /**
     * The typed getters and setters below read and write this instance's fieldMap by key. Each
     * getter casts to the type its template stores, so a key holding another type fails with
     * ClassCastException.
     */
    public Integer getVersion() {
        return (Integer) fieldMap.getValueInstance("Version");
    }

    /**
     * Takes a primitive and boxes it, so this setter, like the other int setters, cannot store
     * null.
     */
    public void setVersion(int value) {
        fieldMap.setValueInstance("Version", Integer.valueOf(value));
    }

    /**
     * Returns the raw int, to be compared with the enum values above, such as 8 for datagram or 1
     * for request.
     */
    public Integer getMessageType() {
        return (Integer) fieldMap.getValueInstance(TAG_MESSAGE_TYPE);
    }

    public void setMessageType(int value) {
        fieldMap.setValueInstance(TAG_MESSAGE_TYPE, Integer.valueOf(value));
    }

    /**
     * Returns whatever array the map holds for the message ID. No copy is made in this method.
     */
    public byte[] getMessageId() {
        return (byte[]) fieldMap.getValueInstance(TAG_MESSAGE_ID);
    }

    /**
     * Stores the caller's array as is. Its length is not checked here against the 24-byte width of
     * the field.
     */
    public void setMessageId(byte[] value) {
        fieldMap.setValueInstance(TAG_MESSAGE_ID, value);
    }

    /**
     * Returns the correlation ID array held in the map, without copying it.
     */
    public byte[] getCorrelationId() {
        return (byte[]) fieldMap.getValueInstance(TAG_CORRELATION_ID);
    }

    /**
     * Stores the array reference directly, with no length check against the 24-byte field.
     */
    public void setCorrelationId(byte[] value) {
        fieldMap.setValueInstance(TAG_CORRELATION_ID, value);
    }

    /**
     * Returns the identity data text. Nothing in this accessor enforces the 32-character width.
     */
    public String getApplicationIdData() {
        return (String) fieldMap.getValueInstance(TAG_APPLICATION_ID_DATA);
    }

    /**
     * Stores the text as given. Width handling belongs to the StringField template with its length
     * of 32.
     */
    public void setApplicationIdData(String value) {
        fieldMap.setValueInstance(TAG_APPLICATION_ID_DATA, value);
    }

    /**
     * Returns origin data, a field whose template length is only 4.
     */
    public String getApplicationOriginData() {
        return (String) fieldMap.getValueInstance(TAG_APPLICATION_ORIGIN_DATA);
    }

    public void setApplicationOriginData(String value) {
        fieldMap.setValueInstance(TAG_APPLICATION_ORIGIN_DATA, value);
    }

    /**
     * Uses the literal key "CharacterSet", not a constant of this class, because FIELD_CCSID is
     * built on the inherited SPEC_CCSID.
     */
    public Integer getCcsid() {
        return (Integer) fieldMap.getValueInstance("CharacterSet");
    }

    public void setCcsid(int value) {
        fieldMap.setValueInstance("CharacterSet", Integer.valueOf(value));
    }

    /**
     * Uses the literal key "Format" for the field built on the inherited SPEC_FORMAT, with its
     * 8-character width.
     */
    public String getFormat() {
        return (String) fieldMap.getValueInstance("Format");
    }

    public void setFormat(String value) {
        fieldMap.setValueInstance("Format", value);
    }

    /**
     * Returns the put application name, a 28-character template field.
     */
    public String getPutApplicationName() {
        return (String) fieldMap.getValueInstance(TAG_PUT_APPLICATION_NAME);
    }

    public void setPutApplicationName(String value) {
        fieldMap.setValueInstance(TAG_PUT_APPLICATION_NAME, value);
    }

    /**
     * Returns the backout count as held in this instance's map.
     */
    public Integer getBackoutCount() {
        return (Integer) fieldMap.getValueInstance(TAG_BACKOUT_COUNT);
    }

    public void setBackoutCount(int value) {
        fieldMap.setValueInstance(TAG_BACKOUT_COUNT, Integer.valueOf(value));
    }

    /**
     * Returns the combined mask int, for example 273 for the native default listed in
     * FIELD_ENCODING.
     */
    public Integer getEncoding() {
        return (Integer) fieldMap.getValueInstance(TAG_ENCODING);
    }

    /**
     * Takes an already combined mask. For a reversed integer, reversed decimal and normal float
     * combination, pass 2 + 32 + 256 = 290.
     */
    public void setEncoding(int value) {
        fieldMap.setValueInstance(TAG_ENCODING, Integer.valueOf(value));
    }

    /**
     * Returns the expiry as the plain int stored under TAG_EXPIRY.
     */
    public Integer getExpiry() {
        return (Integer) fieldMap.getValueInstance(TAG_EXPIRY);
    }

    public void setExpiry(int value) {
        fieldMap.setValueInstance(TAG_EXPIRY, Integer.valueOf(value));
    }

    /**
     * Returns the feedback int with no mapping to named values.
     */
    public Integer getFeedback() {
        return (Integer) fieldMap.getValueInstance(TAG_FEEDBACK);
    }

    public void setFeedback(int value) {
        fieldMap.setValueInstance(TAG_FEEDBACK, Integer.valueOf(value));
    }

    /**
     * Returns the original length, one of the group/segment fields.
     */
    public Integer getOriginalLength() {
        return (Integer) fieldMap.getValueInstance(TAG_ORIGINAL_LENGTH);
    }

    public void setOriginalLength(int value) {
        fieldMap.setValueInstance(TAG_ORIGINAL_LENGTH, Integer.valueOf(value));
    }

    /**
     * Returns the combined flags; for example, 22 holds segment 2, last segment 4 and last message
     * in group 16.
     */
    public Integer getMessageFlags() {
        return (Integer) fieldMap.getValueInstance(TAG_MESSAGE_FLAGS);
    }

    public void setMessageFlags(int value) {
        fieldMap.setValueInstance(TAG_MESSAGE_FLAGS, Integer.valueOf(value));
    }

    /**
     * Returns the sequence number within a group.
     */
    public Integer getMessageSequenceNumber() {
        return (Integer) fieldMap.getValueInstance(TAG_MESSAGE_SEQUENCE_NUMBER);
    }

    public void setMessageSequenceNumber(int value) {
        fieldMap.setValueInstance(TAG_MESSAGE_SEQUENCE_NUMBER, Integer.valueOf(value));
    }

    /**
     * Returns 0, 1 or 2 when the value came from one of the listed persistence choices.
     */
    public Integer getPersistence() {
        return (Integer) fieldMap.getValueInstance(TAG_PERSISTENCE);
    }

    public void setPersistence(int value) {
        fieldMap.setValueInstance(TAG_PERSISTENCE, Integer.valueOf(value));
    }

    /**
     * Returns priority as a plain int, with no choice list to check it against.
     */
    public Integer getPriority() {
        return (Integer) fieldMap.getValueInstance(TAG_PRIORITY);
    }

    public void setPriority(int value) {
        fieldMap.setValueInstance(TAG_PRIORITY, Integer.valueOf(value));
    }

    /**
     * Returns the raw put application type, where -1 stands for unknown and 0 for no context among
     * the listed choices.
     */
    public Integer getPutApplicationType() {
        return (Integer) fieldMap.getValueInstance(TAG_PUT_APPLICATION_TYPE);
    }

    public void setPutApplicationType(int value) {
        fieldMap.setValueInstance(TAG_PUT_APPLICATION_TYPE, Integer.valueOf(value));
    }

    /**
     * Returns the report mask as one int; each group's choice is part of the same value.
     */
    public Integer getReport() {
        return (Integer) fieldMap.getValueInstance(TAG_REPORT);
    }

    /**
     * Takes the combined report value, for example 50331648 + 256 = 50331904 for exception with
     * data plus plain COA.
     */
    public void setReport(int value) {
        fieldMap.setValueInstance(TAG_REPORT, Integer.valueOf(value));
    }

    /**
     * Returns epoch milliseconds, the Long that DateTimeField.readFrom produces from the header
     * text.
     */
    public Long getPutDateTime() {
        return (Long) fieldMap.getValueInstance(TAG_PUT_DATE_TIME);
    }

    /**
     * Takes epoch milliseconds and boxes them. DateTimeField formats the value in GMT when the
     * header is written.
     */
    public void setPutDateTime(long value) {
        fieldMap.setValueInstance(TAG_PUT_DATE_TIME, Long.valueOf(value));
    }

    /**
     * Returns the group ID array held in the map, without copying it.
     */
    public byte[] getGroupId() {
        return (byte[]) fieldMap.getValueInstance(TAG_GROUP_ID);
    }

    public void setGroupId(byte[] value) {
        fieldMap.setValueInstance(TAG_GROUP_ID, value);
    }

    /**
     * Returns the accounting token array held in the map, a 32-byte field in the template.
     */
    public byte[] getAccountingToken() {
        return (byte[]) fieldMap.getValueInstance(TAG_ACCOUNTING_TOKEN);
    }

    public void setAccountingToken(byte[] value) {
        fieldMap.setValueInstance(TAG_ACCOUNTING_TOKEN, value);
    }

    /**
     * Returns the reply-to queue name, with a 48-character template width.
     */
    public String getReplyToQueueName() {
        return (String) fieldMap.getValueInstance(TAG_REPLYTOQUEUENAME);
    }

    public void setReplyToQueueName(String value) {
        fieldMap.setValueInstance(TAG_REPLYTOQUEUENAME, value);
    }

    /**
     * Reads the reply-to queue manager name under TAG_REPLYTOQUEUEMANAGER. The matching setter is
     * setReplyToQueuemanagerName.
     */
    public String getReplyToQueuemanager() {
        return (String) fieldMap.getValueInstance(TAG_REPLYTOQUEUEMANAGER);
    }

    public void setReplyToQueuemanagerName(String value) {
        fieldMap.setValueInstance(TAG_REPLYTOQUEUEMANAGER, value);
    }

    /**
     * Returns the user ID, whose template width is 12 characters.
     */
    public String getUserId() {
        return (String) fieldMap.getValueInstance(TAG_USER_ID);
    }

    public void setUserId(String value) {
        fieldMap.setValueInstance(TAG_USER_ID, value);
    }

    /**
     * Returns the offset, one of the group/segment fields registered after the sequence number.
     */
    public Integer getOffset() {
        return (Integer) fieldMap.getValueInstance(TAG_OFFSET);
    }

    public void setOffset(int value) {
        fieldMap.setValueInstance(TAG_OFFSET, Integer.valueOf(value));
    }

}
