/*
 * Describes a RabbitMQ exchange as a configurable asset and opens it into an ExchangeInfo. Static
 * spec templates define each parameter's name, label, description and category; each instance
 * clones their metadata into its own fields, and createSpecParameterList exposes these together
 * with the inherited channel parameter. createInstance reads those fields in a fixed order: it
 * opens the channel asset, then either declares the exchange or checks passively that it exists,
 * then optionally binds it to a source exchange. Every broker failure is rethrown as a
 * LisaException, and the result carries only the exchange name.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The Class RabbitMqExchangeAsset.
 */
@AssetClass(tag = RabbitMqExchangeAsset.TAG, //
            type = "com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo", //
            usages = { AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE }, //
            categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq", //
            typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.type.rabbitmq.exchange", //
            classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.class.rabbitmq.exchange", //
            descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.desc.rabbitmq.exchange")
public class RabbitMqExchangeAsset extends AbstractRabbitMqEntityAsset<ExchangeInfo> implements Prefixable {
    /** The TAG. */
    @NonNls
    public static final String TAG = "RabbitMqExchange";

    /** The category for all declaration related spec parameters */
    private static final String CATEGORY_DECLARE = "Exchange Declaration";

    /** The category for all binding related spec parameters */
    private static final String CATEGORY_BIND = "Exchange Bind";

    /** The exchange name spec. */
    private static final SpecPayload<String> SPEC_EXCHANGE = //
    new SpecStringPayload( //
                           "ExchangeName", //
                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.0"), //
                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.1"), //
                           SpecParameter.CATEGORY_BASIC);

    /**
     * Whether the exchange is declared on instance creation.
     */
    private static final SpecPayload<Boolean> SPEC_DECLARE_EXCHANGE = new SpecSimplePayload.BooleanSpec( //
                                                                                                        "Declare", //
                                                                                                        ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.2"), //
                                                                                                        ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.3"), //
                                                                                                        CATEGORY_DECLARE);

    /** The declaration type (e.g. direct, fanout, topic or headers) */
    private static final SpecPayload<String> SPEC_DECLARE_TYPE = //
    new SpecEnumPayload.StringSpec( //
                                    "DeclareType", //
                                    ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.67"), //
                                    ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.4"), //
                                    CATEGORY_DECLARE, Arrays.asList( //
                                    new FieldValueSpecImpl( //
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.5"), //$NON-NLS-1$
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.6"), //$NON-NLS-1$
                                                            "direct"), //$NON-NLS-1$
                                    new FieldValueSpecImpl( //
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.7"), //$NON-NLS-1$
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.8"), //$NON-NLS-1$
                                                            "fanout"), //$NON-NLS-1$
                                    new FieldValueSpecImpl( //
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.9"), //$NON-NLS-1$
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.10"), //$NON-NLS-1$
                                                            "topic"), //$NON-NLS-1$
                                    new FieldValueSpecImpl( //
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.11"), //$NON-NLS-1$
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.12"), //$NON-NLS-1$
                                                            "headers"))); //$NON-NLS-1$

    // Template for the durable flag passed to exchangeDeclare; it only takes effect when
    // SPEC_DECLARE_EXCHANGE is true, and its label comes from a key in the queue asset's resource
    // group.
    private static final SpecPayload<Boolean> SPEC_DECLARE_DURABLE = new SpecSimplePayload.BooleanSpec( //
                                                                                                        "DeclareDurable", ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.10"), //$NON-NLS-1$
                                                                                                        ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.13"), //$NON-NLS-1$
                                                                                                        CATEGORY_DECLARE);

    // Template for the auto-delete flag passed to exchangeDeclare; like the other declaration
    // flags, createInstance reads it only on the declaring branch.
    private static final SpecPayload<Boolean> SPEC_DECLARE_AUTODELETE = new SpecSimplePayload.BooleanSpec( //
                                                                                                          "DeclareAutoDelete", //$NON-NLS-1$
                                                                                                          ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.14"), //$NON-NLS-1$
                                                                                                          ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.14"), //$NON-NLS-1$
                                                                                                          CATEGORY_DECLARE);

    // Template for the internal flag passed as the fifth argument of exchangeDeclare.
    private static final SpecPayload<Boolean> SPEC_DECLARE_INTERNAL = new SpecSimplePayload.BooleanSpec( //
                                                                                                         "DeclareInternal", ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.15"), //$NON-NLS-1$
                                                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.16"), //$NON-NLS-1$
                                                                                                         CATEGORY_DECLARE);

    /** The arguments used when declaring the exchange. */
    private static final SpecSimpleMap<Object> SPEC_DECLARE_ARGUMENTS = new SpecSimpleMap<>( //
                                                                                             "DeclareArgs", //$NON-NLS-1$
                                                                                             ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.16"), //$NON-NLS-1$
                                                                                             ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.17"), //$NON-NLS-1$
                                                                                             CATEGORY_DECLARE,//
                                                                                             SpecSimpleMap.MAP_SPEC_GENERIC);

    // Template for the switch that makes createInstance bind this exchange to the exchange chosen
    // in SPEC_BIND_SOURCE after declaring or checking it.
    private static final SpecPayload<Boolean> SPEC_BIND_EXCHANGE = new SpecSimplePayload.BooleanSpec( //
                                                                                                      "BindExchange", //$NON-NLS-1$
                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.18"), //$NON-NLS-1$
                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.19"), //$NON-NLS-1$
                                                                                                      CATEGORY_BIND);

    // Template for the source exchange of the binding. It is itself an asset of type ExchangeInfo,
    // so createInstance opens it through the asset runtime to learn the source exchange name.
    private static final SpecAsset<ExchangeInfo> SPEC_BIND_SOURCE = new SpecAsset<>( //
                                                                                     "BindSource", //$NON-NLS-1$
                                                                                     ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.20"), //$NON-NLS-1$
                                                                                     ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.21"), //$NON-NLS-1$
                                                                                     CATEGORY_BIND, false,
                                                                                     "com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo");

    // Template for the routing key used by exchangeBind; it is filed under the basic category
    // rather than CATEGORY_BIND.
    private static final SpecPayload<String> SPEC_BIND_ROUTINGKEY = new SpecStringPayload( //
                                                                                           "BindRoutingKey", //$NON-NLS-1$
                                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.22"), //$NON-NLS-1$
                                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.23"), //$NON-NLS-1$
                                                                                           SpecParameter.CATEGORY_BASIC);

    /** The arguments used when binding the exchange. */
    private static final SpecSimpleMap<Object> SPEC_BIND_ARGUMENTS = new SpecSimpleMap<>( //
                                                                                          "BindArgs", //$NON-NLS-1$
                                                                                          ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.20"), //$NON-NLS-1$
                                                                                          ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.24"), //$NON-NLS-1$
                                                                                          CATEGORY_BIND,//
                                                                                          SpecSimpleMap.MAP_SPEC_GENERIC);

    /** The exchange name. */
    private final SpecPayload<String> exchangeName = SPEC_EXCHANGE.cloneMetaData();

    /** Whether the exchange is declared. */
    private final SpecPayload<Boolean> declareExchange = SPEC_DECLARE_EXCHANGE.cloneMetaData();

    // Per-instance exchange type, passed as the type argument of exchangeDeclare; its choices are
    // the four values listed in SPEC_DECLARE_TYPE.
    private final SpecPayload<String> declareType = SPEC_DECLARE_TYPE.cloneMetaData();

    // Per-instance durable flag; it is unboxed to a boolean in createInstance.
    private final SpecPayload<Boolean> declareDurable = SPEC_DECLARE_DURABLE.cloneMetaData();

    // Per-instance auto-delete flag; it is unboxed to a boolean in createInstance.
    private final SpecPayload<Boolean> declareAutodelete = SPEC_DECLARE_AUTODELETE.cloneMetaData();

    // Per-instance internal flag; it is unboxed to a boolean in createInstance.
    private final SpecPayload<Boolean> declareInternal = SPEC_DECLARE_INTERNAL.cloneMetaData();

    // Per-instance declaration arguments; createInstance turns them into the Map given to
    // exchangeDeclare.
    private final SpecSimpleMap<Object> declareArguments = SPEC_DECLARE_ARGUMENTS.cloneMetaData();

    // Per-instance bind switch, read through isBindExchange.
    private final SpecPayload<Boolean> bindExchange = SPEC_BIND_EXCHANGE.cloneMetaData();

    // Per-instance source exchange asset; both constructors also link it to the channel parameter.
    private final SpecAsset<ExchangeInfo> bindSource = SPEC_BIND_SOURCE.cloneMetaData();

    // Per-instance routing key for exchangeBind; its value is passed to the broker as it stands.
    private final SpecPayload<String> bindRoutingKey = SPEC_BIND_ROUTINGKEY.cloneMetaData();

    // Per-instance bind arguments; createInstance turns them into the Map given to exchangeBind,
    // and getBindArguments returns this same object.
    private final SpecSimpleMap<Object> bindArguments = SPEC_BIND_ARGUMENTS.cloneMetaData();

    /**
     * Instantiates a new rabbit mq exchange asset.
     */
    public RabbitMqExchangeAsset() {
        // Registers bindSource as the autopopulate source of the inherited channel parameter.
        // deepClone builds its copy through this constructor, so each copy gets the same link.
        channel.setAutopopulateSource(bindSource);
    }

    /**
     * Instantiates a new rabbit mq exchange asset.
     *
     * @param ei
     *            the ei
     * @param channelAsset
     *            the channel
     */
    public RabbitMqExchangeAsset(ExchangeInfo ei, Asset<? extends Channel> channelAsset) {
        // Makes the same link as the no-arg constructor, since this constructor does not delegate
        // to it.
        channel.setAutopopulateSource(bindSource);

        // Only the exchange name is taken from the ExchangeInfo; every declare and bind parameter
        // keeps the default from its cloned template.
        setExchangeName(ei.getExchangeName());
        // Stores the given channel asset in the inherited channel parameter, which createInstance
        // later opens.
        setChannel(channelAsset);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.asset.util.AbstractSpecEnabled#
     * createSpecParameterList()
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Lists the inherited channel first, then the name, then the declaration parameters, then
        // the bind parameters. Only the instance fields appear here, never the static templates.
        return Arrays.asList(channel, exchangeName, declareExchange, //
                             declareType, declareDurable, declareAutodelete, declareInternal, declareArguments, //
                             bindExchange, bindSource, bindRoutingKey, bindArguments);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.asset.Asset#getType()
     */
    @Override
    public String getType() {
        // Matches the type string in the @AssetClass annotation and in the SPEC_BIND_SOURCE
        // declaration, so one exchange asset can serve as the bind source of another.
        return "com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.asset.Asset#deepClone()
     */
    @Override
    public Asset<ExchangeInfo> deepClone() {
        // The copy starts as a new instance, built with the no-arg constructor so that the
        // channel-to-bindSource link exists, before the inherited copyTo fills it from this asset.
        return copyTo(new RabbitMqExchangeAsset());
    }

    /**
     * Gets the exchange name.
     * 
     * @return the exchange name
     */
    public String getExchangeName() {
        // Returns the current value of the exchangeName parameter; generateName and createInstance
        // both read it here.
        return exchangeName.getValueInstance();
    }

    /**
     * Sets the exchange name.
     * 
     * @param exchangeName
     *            the new exchange name
     */
    public void setExchangeName(String exchangeName) {
        // Writes into this instance's own parameter field, not into the static SPEC_EXCHANGE
        // template.
        this.exchangeName.setValueInstance(exchangeName);
    }

    /**
     * Sets whether to bind exchange to a source exchange or not.
     */
    public void setBindExchange(boolean bindExchange) {
        // Only records the choice; the binding itself happens in createInstance.
        this.bindExchange.setValueInstance(bindExchange);
    }

    /**
     * Returns whether to bind exchange to a source exchange or not.
     */
    public boolean isBindExchange() {
        // The Boolean parameter value is unboxed to a primitive here.
        return bindExchange.getValueInstance();
    }

    /** @return the bind arguments */
    public SpecSimpleMap<Object> getBindArguments() {
        // Returns the live parameter object, so callers that change it change what createInstance
        // passes to exchangeBind.
        return bindArguments;
    }

    /**
     * Checks if is declare exchange.
     * 
     * @return true, if is declare exchange
     */
    public boolean isDeclareExchange() {
        // Reads the same parameter that createInstance uses to choose between a real and a passive
        // declaration.
        return declareExchange.getValueInstance();
    }

    /**
     * Sets whether to declare exchange or not.
     * 
     * @param declareExchange
     *            true if exchange is declared on instance creation otherwise
     *            false
     */
    public void setDeclareExchange(boolean declareExchange) {
        // True sends exchangeDeclare with the declaration parameters on createInstance; false only
        // checks that the exchange already exists.
        this.declareExchange.setValueInstance(declareExchange);
    }

    /** @return the exchange type */
    public String getDeclareType() {
        // Returns the exchange type that createInstance passes to exchangeDeclare.
        return declareType.getValueInstance();
    }

    /** @param exchangeName set the exchange type */
    public void setDeclareType(String exchangeName) {
        // Stores the value in declareType, even though the parameter is named exchangeName.
        this.declareType.setValueInstance(exchangeName);
    }

    /** {@inheritDoc} */
    @Override
    public String generateName(AssetContext context) {
        // Names the asset after its exchange; the result is null when no exchange name is set.
        return getExchangeName();
    }

    /** {@inheritDoc} */
    @Override
    public ExchangeInfo createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        // Opens the channel asset first, because each later step talks to the broker through it.
        // Its progress is mapped into the range 0 to 0.5.
        Channel channel = context.getAssetRuntime().openAsset(context, //
                                                             this.channel.getValue(), //
                                                             ProgressUtils.wrap(progress, 0, 0.5));

        // The name is read once and reused for the declaration, the bind and the returned
        // ExchangeInfo.
        String exchangeName = getExchangeName();
        // The local variable shadows the field of the same name; later lines use
        // this.declareExchange to reach the field.
        boolean declareExchange = this.declareExchange.getValueInstance();
        // Not declaring means the exchange must already exist. The passive declaration asks the
        // broker to confirm that and creates nothing.
        if (!declareExchange) {
            // The declare and passive calls sit in separate try blocks so that each failure maps
            // to its own resource message.
            try {
                // In the RabbitMQ client this throws IOException when the named exchange does not
                // exist, so a missing exchange fails createInstance before any binding is
                // attempted.
                channel.exchangeDeclarePassive(exchangeName);
            } catch (IOException | RuntimeException e) {
                // Both checked and runtime failures become a LisaException that carries the
                // exchange name and the cause's message; the original exception is kept as the
                // cause.
                throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.25", exchangeName, e.getMessage()), e); //$NON-NLS-1$
            }
        } else {
            // The declaration parameters are read only on this branch, so their values are ignored
            // when declareExchange is false.
            String type = declareType.getValueInstance();
            boolean exDurable = declareDurable.getValueInstance();
            boolean exAutoDelete = declareAutodelete.getValueInstance();
            boolean exInternal = declareInternal.getValueInstance();
            // The argument map is built through the asset context, so configured values are
            // resolved in that context; no progress callback is passed.
            Map<String, Object> exArgs = declareArguments.createInstance(context, null);
            try {
                // Arguments follow the RabbitMQ client order: name, type, durable, autoDelete,
                // internal, then arguments. For example, a durable fanout named "events" becomes
                // exchangeDeclare("events", "fanout", true, false, false, args).
                channel.exchangeDeclare(//
                                        exchangeName, //
                                        type, //
                                        exDurable, //
                                        exAutoDelete, //
                                        exInternal, //
                                        exArgs);
            } catch (IOException | RuntimeException e) {
                // Same wrapping as the passive case, but with its own resource message for a
                // failed declaration.
                throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.26", exchangeName, e.getMessage()), e); //$NON-NLS-1$
            }
        }

        // Binding is checked only after the exchange is known to exist, either declared just now
        // or confirmed passively.
        boolean bindExchange = isBindExchange();
        // A missing exchange name skips the bind step even when binding is enabled.
        if ((bindExchange) && (exchangeName != null)) {
            // Opens the source exchange asset to obtain its name. Its progress uses the range 0.5
            // to 0.6, after the channel.
            ExchangeInfo sourceInfo = context.getAssetRuntime().openAsset(context, //
                                                                          this.bindSource.getValue(), //
                                                                          ProgressUtils.wrap(progress, 0.5, 0.6));
            // This routing key is passed to exchangeBind as it stands, with no default
            // substituted.
            String bindRoutingKey = this.bindRoutingKey.getValueInstance();
            // The bind argument map is built through the asset context, in the same way as the
            // declaration arguments.
            Map<String, Object> bindArgs = bindArguments.createInstance(context, null);

            // The bind call has its own try block so its error message can name both exchanges and
            // the routing key.
            try {
                // The RabbitMQ client takes the destination first, so this exchange receives
                // messages that the source exchange routes with the given key.
                channel.exchangeBind(exchangeName, sourceInfo.getExchangeName(), bindRoutingKey, bindArgs);
            } catch (IOException | RuntimeException e) {
                // The message carries this exchange's name, the source name, the routing key and
                // the cause's message, with the cause kept.
                throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset.str.27", exchangeName, sourceInfo.getExchangeName(), bindRoutingKey, e.getMessage()), e);
                                                                                                                                 //$NON-NLS-1$
            }
        }

        // The returned ExchangeInfo is built from the name alone; the type, flags and binding are
        // not kept in it.
        return new ExchangeInfo(exchangeName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPrefix(AssetContext context) {
        // Fixed prefix used for exchange assets through the Prefixable interface.
        return "exchange";
    }
}
