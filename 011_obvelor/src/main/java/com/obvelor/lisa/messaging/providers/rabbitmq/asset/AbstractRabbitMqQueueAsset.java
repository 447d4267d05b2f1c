/*
 * Models a RabbitMQ queue as a configurable asset: a queue name, an optional exchange asset, a
 * routing key, and flags and argument maps that control declaring and binding. createInstance
 * opens the inherited channel parameter, then either checks that the queue exists or declares it,
 * then, if an exchange is set, opens it and may bind the queue to it, and returns a QueueInfo. An
 * empty queue name makes the asset temporary, which forces auto-delete, takes the name the broker
 * returns from the declare, and switches to a runtime policy that reuses instances only at MODEL
 * scope. setExchangeOnly skips both the declare and the bind. Before an instance is created,
 * evaluate passes a manually chosen channel on to the exchange asset.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Abstract queue asset.
 */
public abstract class AbstractRabbitMqQueueAsset extends AbstractRabbitMqEntityAsset<QueueInfo> {

    /**
     * Category labels read from the module's resources; the declare-related and bind-related
     * parameters below are grouped under these two labels, while name, exchange and routing key
     * stay in the basic category.
     */
    private static final String CATEGORY_DECLARE = ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.0" );
    private static final String CATEGORY_BIND    = ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.1" );

    /**
     * Static specs are shared templates; each instance gets its own parameter objects through
     * cloneMetaData in the field initializers further down.
     */
    private static final SpecPayload<String> SPEC_QUEUENAME =
        new SpecStringPayload(
            "Name",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.2" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.3" ),
            SpecParameter.CATEGORY_BASIC
        );
    /**
     * Exchange parameter holding an asset that yields ExchangeInfo; createInstance checks it for
     * null, so a queue may have no exchange at all.
     */
    private static final SpecAsset<ExchangeInfo> SPEC_EXCHANGE =
        new SpecAsset<ExchangeInfo>(
            "Exchange",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.4" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.5" ),
            SpecParameter.CATEGORY_BASIC,
            false,
            "com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo"
        );
    private static final SpecPayload<String> SPEC_ROUTINGKEY =
        new SpecStringPayload(
            "RoutingKey",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.6" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.7" ),
            SpecParameter.CATEGORY_BASIC
        );
    private static final SpecPayload<Boolean> SPEC_DECLARE_QUEUE =
        new SpecSimplePayload.BooleanSpec(
            "Declare",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.8" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.9" ),
            CATEGORY_DECLARE
        );
    private static final SpecPayload<Boolean> SPEC_DECLARE_DURABLE =
        new SpecSimplePayload.BooleanSpec(
            "DeclareDurable",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.10" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.11" ),
            CATEGORY_DECLARE
        );
    private static final SpecPayload<Boolean> SPEC_DECLARE_EXCLUSIVE =
        new SpecSimplePayload.BooleanSpec(
            "DeclareExclusive",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.12" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.13" ),
            CATEGORY_DECLARE
        );
    private static final SpecPayload<Boolean> SPEC_DECLARE_AUTODELETE =
        new SpecSimplePayload.BooleanSpec(
            "DeclareAutoDelete",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.14" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.15" ),
            CATEGORY_DECLARE
        );
    /**
     * Entries of this map become the arguments map passed to queueDeclare; it is only read when
     * the Declare flag is on.
     */
    private static final SpecSimpleMap<Object> SPEC_DECLARE_ARGUMENTS =
        new SpecSimpleMap<Object>(
            "DeclareArgs",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.16" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.17" ),
            CATEGORY_DECLARE,
            SpecSimpleMap.MAP_SPEC_GENERIC
        );
    private static final SpecPayload<Boolean> SPEC_BIND_QUEUE =
        new SpecSimplePayload.BooleanSpec(
            "Bind",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.18" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.19" ),
            CATEGORY_BIND
        );
    /**
     * Entries of this map become the arguments map passed to queueBind; it is only read when Bind
     * is on and an exchange is set.
     */
    private static final SpecSimpleMap<Object> SPEC_BIND_ARGUMENTS =
        new SpecSimpleMap<Object>(
            "BindArgs",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.20" ),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.21" ),
            CATEGORY_BIND,
            SpecSimpleMap.MAP_SPEC_GENERIC
        );

    /**
     * Returned by getRuntimePolicy for temporary queues: whatever reuse depth the profile asks
     * for, the search depth is fixed at MODEL.
     */
    public static final RuntimePolicy TEMP_DEST_RUNTIME_POLICY = new RuntimePolicyAdapter() {
        public RuntimeScope getReuseSearchDepth(AssetContext context, Asset<?> asset, RuntimeScope profileReuse) {
            return RuntimeScope.MODEL;
        }
    };

    /**
     * Per-instance parameters; the getters and setters below read and write their instance values,
     * and createInstance reads them through those getters.
     */
    protected final SpecPayload<String> queueName = SPEC_QUEUENAME.cloneMetaData();
    protected final SpecAsset<ExchangeInfo> exchange = SPEC_EXCHANGE.cloneMetaData();
    protected final SpecPayload<String> routingKey = SPEC_ROUTINGKEY.cloneMetaData();
    protected final SpecPayload<Boolean> declareQueue = SPEC_DECLARE_QUEUE.cloneMetaData();
    protected final SpecPayload<Boolean> declareDurable = SPEC_DECLARE_DURABLE.cloneMetaData();
    protected final SpecPayload<Boolean> declareExclusive = SPEC_DECLARE_EXCLUSIVE.cloneMetaData();
    protected final SpecPayload<Boolean> declareAutodelete = SPEC_DECLARE_AUTODELETE.cloneMetaData();
    protected final SpecSimpleMap<Object> declareArguments = (SpecSimpleMap) SPEC_DECLARE_ARGUMENTS.cloneMetaData();
    protected final SpecPayload<Boolean> bindQueue = SPEC_BIND_QUEUE.cloneMetaData();
    protected final SpecSimpleMap<Object> bindArguments = (SpecSimpleMap) SPEC_BIND_ARGUMENTS.cloneMetaData();

    protected AbstractRabbitMqQueueAsset() {
        // Registers the exchange parameter as the channel parameter's autopopulate source; the
        // other constructor repeats this because it does not call this one.
        channel.setAutopopulateSource(exchange);
    }

    /**
     * Creates the asset from existing queue info.
     * @param qi Queue info
     * @param channelAsset Channel asset
     */
    protected AbstractRabbitMqQueueAsset(QueueInfo qi, Asset<? extends Channel> channelAsset) {
        this.channel.setAutopopulateSource(exchange);

        setQueueName(qi.getQueueName());

        // The exchange asset is only built when the queue info carries an exchange, so the result
        // shares the given channel asset; otherwise the exchange stays unset and createInstance
        // ignores exchanges.
        if (qi.getExchange() != null) {
            setExchange(new RabbitMqExchangeAsset(qi.getExchange(), channelAsset));
        }
        setRoutingKey(qi.getRoutingKey());
        setChannel(channelAsset);
    }

    @Override
    public String getType() {
        // Names the QueueInfo class that createInstance returns.
        return "com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo";
    }

    public String getQueueName() {
        return queueName.getValueInstance();
    }

    public void setQueueName(String queueName) {
        this.queueName.setValueInstance(queueName);
    }

    public Asset<? extends ExchangeInfo> getExchange() {
        return exchange.getValue();
    }

    public void setExchange(Asset<? extends ExchangeInfo> exchange) {
        this.exchange.setValue(exchange);
    }

    public String getRoutingKey() {
        return routingKey.getValueInstance();
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey.setValueInstance(routingKey);
    }

    public void setDeclareQueue(boolean declareQueue) {
        this.declareQueue.setValueInstance(declareQueue);
    }

    public boolean isDeclareQueue() {
        return declareQueue.getValueInstance();
    }

    public void setDeclareDurable(boolean declareDurable) {
        this.declareDurable.setValueInstance(declareDurable);
    }

    public boolean isDeclareDurable() {
        return declareDurable.getValueInstance();
    }

    public void setDeclareExclusive(boolean declareExclusive) {
        this.declareExclusive.setValueInstance(declareExclusive);
    }

    public boolean isDeclareExclusive() {
        return declareExclusive.getValueInstance();
    }

    public void setDeclareAutodelete(boolean declareAutodelete) {
        this.declareAutodelete.setValueInstance(declareAutodelete);
    }

    public boolean isDeclareAutodelete() {
        return declareAutodelete.getValueInstance();
    }

    /**
     * Returns the live parameter object itself, so callers edit this asset's declare arguments
     * directly.
     */
    public SpecSimpleMap<Object> getDeclareArguments() {
        return declareArguments;
    }

    public void setBindQueue(boolean bindQueue) {
        this.bindQueue.setValueInstance(bindQueue);
    }

    
    public boolean isBindQueue() {
        return bindQueue.getValueInstance();
    }

    /**
     * Returns the live bind-arguments parameter, as with getDeclareArguments.
     */
    public SpecSimpleMap<Object> getBindArguments() {
        return bindArguments;
    }

    /**
     * Runs the inherited evaluation first; then, if the channel was chosen explicitly rather than
     * automatically, hands that channel to the exchange asset so the queue and its exchange use
     * the same channel asset.
     */
    public void evaluate(AssetContext context, TestExec exec, ProgressCallback pcb) throws LisaException {
        super.evaluate(context, exec, pcb);
        if (!channel.isAutomatic()) {
            Asset<? extends ExchangeInfo> exch = exchange.getValue();
            if (exch instanceof RabbitMqExchangeAsset) {
                ((RabbitMqExchangeAsset) exch).setChannel(channel.getValue());
            }
        }
    }
    
    /**
     * Plain field rather than a spec parameter; it is not exposed as a configurable parameter but
     * is included in equals and hashCode.
     */
    private boolean exchangeOnly;

    /**
     * Set to true to use only the exchange of this asset, i.e. no queue declaration, queue binding.
     * @param exchangeOnly <code>true</code> if only the exchange should be used
     */
    public void setExchangeOnly(boolean exchangeOnly) {
        this.exchangeOnly = exchangeOnly;
    }
    
    /**
     * Progress is split into two bands: opening the channel reports into 0 to 0.5, opening the
     * exchange into 0.5 to 0.6.
     */
    public QueueInfo createInstance(AssetContext context, @Nullable ProgressCallback pcb) throws LisaException {
        // open the channel
        Channel channel = (Channel) context.getAssetRuntime().openAsset(context, this.channel.getValue(), ProgressUtils.wrap(pcb, 0d, 0.5d));

        String queueNameStr = getQueueName();
        // A null name is treated as empty, so both the passive check and the declare get a
        // non-null string; an empty name in a declare asks the broker to generate one.
        if (queueNameStr == null) {
            queueNameStr = "";
        }
        String routingKeyStr = getRoutingKey();

        if (!exchangeOnly) {
            boolean declareBool = isDeclareQueue();
            // Without Declare the queue must already exist: queueDeclarePassive fails for a
            // missing queue, and the failure is rethrown as a LisaException that carries the queue
            // name and cause message.
            if (!declareBool) {
                try {
                    channel.queueDeclarePassive(queueNameStr);
                } catch (IOException | RuntimeException e) {
                    throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.22" , new String[] {queueNameStr, e.getMessage()}), e);
                }
            } else {
                boolean autodeleteBool = isDeclareAutodelete();
                boolean durableBool = isDeclareDurable();
                boolean exclusiveBool = isDeclareExclusive();

                // The map is built only on the declare path, so the declare arguments have no
                // effect when the queue is just checked.
                Map<String, Object> qArgs = getDeclareArguments().createInstance(context, null);

                // A temporary queue is always declared auto-delete, even when the flag is off; the
                // status line is only reported when a progress callback was given.
                if (isTemp() && !autodeleteBool) {
                    if (pcb != null) {
                        pcb.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.23" ));
                    }
                    autodeleteBool = true;
                }

                AMQP.Queue.DeclareOk qok;
                try {
                    qok = channel.queueDeclare(queueNameStr, durableBool, exclusiveBool, autodeleteBool, qArgs);
                } catch (IOException | RuntimeException e) {
                    // Declare failures name the asset rather than the queue, since for a temporary
                    // queue the name is still empty at this point.
                    throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.24" , new Object[] {AssetUtils.getAssetName(context, this), e.getMessage()}), e);
                }

                // in case a temp queue was declared, update the queue name to the generated one
                queueNameStr = qok.getQueue();
            }

        }
        // Stays null when no exchange asset is set; the returned QueueInfo then has no exchange.
        ExchangeInfo exchangeInfo = null;

        if (exchange.getValue() != null) {
            // In exchange-only mode the exchange is opened for its info but nothing is bound, and
            // the queue name remains whatever was configured, possibly empty.
            if (exchangeOnly) {
                exchangeInfo = (ExchangeInfo) context.getAssetRuntime().openAsset(context, exchange.getValue(), ProgressUtils.wrap(pcb, 0.5d, 0.6d));
            } else {
                boolean bindBool = isBindQueue();
                if (bindBool && queueNameStr != null) {
                    // get exchange info first
                    exchangeInfo = (ExchangeInfo) context.getAssetRuntime().openAsset(context, exchange.getValue(), ProgressUtils.wrap(pcb, 0.5d, 0.6d));

                    Map<String, Object> bindArgs = bindArguments.createInstance(context, null);

                    // With no routing key the queue name is used, e.g. queue "orders" is bound
                    // with key "orders"; the defaulted key is also what the returned QueueInfo
                    // carries.
                    if (routingKeyStr == null) {
                        routingKeyStr = queueNameStr;
                    }
                    try {
                        channel.queueBind(queueNameStr, exchangeInfo.getExchangeName(), routingKeyStr, bindArgs);
                    } catch (IOException | RuntimeException e) {
                        throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.25" , new Object[]{queueNameStr, exchangeInfo.getExchangeName(), routingKeyStr, e.getMessage()}), e);
                    }
                } else {
                    // When not binding, the exchange asset is not opened; only its configured name
                    // is copied, which requires the exchange to be a RabbitMqExchangeAsset.
                    exchangeInfo = new ExchangeInfo(((RabbitMqExchangeAsset) exchange.getValue()).getExchangeName());
                }
            }
        }

        // For a declared temporary queue this carries the broker-generated name, not the empty
        // configured one.
        return new QueueInfo(queueNameStr, exchangeInfo, routingKeyStr);

    }

    public RuntimePolicy getRuntimePolicy() {
        // Temporary queues get the fixed MODEL reuse policy; named queues use the inherited
        // policy.
        if (isTemp()) {
            return TEMP_DEST_RUNTIME_POLICY;
        }
        return super.getRuntimePolicy();
    }

    public boolean isTemp() {
        // A queue is temporary exactly when the configured name counts as empty to
        // StrUtil.isEmpty, the same case in which createInstance lets the broker pick the name.
        return StrUtil.isEmpty(getQueueName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so instances of two different subclasses are never equal
        // even with the same settings.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Parameter comparison is left to the superclass; this class only adds the exchangeOnly
        // flag.
        if (!super.equals(o)) {
            return false;
        }

        AbstractRabbitMqQueueAsset that = (AbstractRabbitMqQueueAsset) o;

        return exchangeOnly == that.exchangeOnly;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds in exchangeOnly the same way equals compares it, keeping equal objects' hashes
        // equal.
        result = 31 * result + (exchangeOnly ? 1 : 0);
        return result;
    }
}
