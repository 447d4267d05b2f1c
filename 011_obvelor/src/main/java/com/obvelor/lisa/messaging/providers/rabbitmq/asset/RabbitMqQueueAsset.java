/*
 * Describes a RabbitMQ queue as a selectable asset built on AbstractRabbitMqQueueAsset, which
 * supplies the parameters listed in createSpecParameterList. Besides exposing those parameters, it
 * derives a display name from the queue, exchange, routing key or channel, in that order. When
 * read back from XML, a queue marked temporary is swapped for a RabbitMqTempQueueAsset. On close,
 * if binding is enabled, it unbinds the queue from its exchange before handing over to the
 * superclass.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.ReadXmlResolveTypeModel;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The type string is QueueInfo, the same class that createInstance and closeInstance work with in
 * this asset class hierarchy.
 */
@AssetClass(tag = RabbitMqQueueAsset.TAG, //
            type = "com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo", //
            usages = { AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE }, //
            categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq", //
            typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.type.rabbitmq.queue", //
            classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.class.rabbitmq.queue", //
            descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.desc.rabbitmq.queue")
public class RabbitMqQueueAsset extends AbstractRabbitMqQueueAsset implements ReadXmlResolveTypeModel<QueueInfo, Asset<QueueInfo>>, Prefixable {
    /** The TAG. */
    @NonNls
    public static final String TAG = "RabbitMqQueue";

    /**
     * Instantiates a new rabbit mq queue asset.
     */
    public RabbitMqQueueAsset() {
        // Delegates to the superclass constructor, which deepClone relies on when it builds its
        // copy.
        super();
    }

    /**
     * Instantiates a new rabbit mq queue asset.
     *
     * @param qi
     *            the qi
     * @param channel
     *            the channel
     */
    public RabbitMqQueueAsset(QueueInfo qi, Asset<? extends Channel> channel) {
        // The superclass takes the queue info and the channel asset.
        super(qi, channel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Only parameters inherited from the superclass appear here, with the queue name, exchange
        // and routing key ahead of the channel.
        return Arrays.asList(queueName, exchange, routingKey, channel, //
                             declareQueue, declareExclusive, declareDurable, declareAutodelete, declareArguments, //
                             bindQueue, bindArguments);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Asset<QueueInfo> deepClone() {
        // The inherited copyTo fills a fresh instance of this same class, so a copy keeps the
        // queue behaviour of this subclass.
        return copyTo(new RabbitMqQueueAsset());
    }

    /** {@inheritDoc} */
    @Override
    public String generateName(AssetContext context) {
        // An explicit queue name wins over every other source.
        String queueName = getQueueName();
        if (queueName != null) {
            return queueName;
        }
        Asset<? extends ExchangeInfo> exchange = this.exchange.getValue();
        if (exchange != null) {
            String exchangeName = AssetUtils.getAssetName(context, exchange);
            String routingKey = getRoutingKey();
            if (exchangeName != null || routingKey != null) {
                // Joins the two names with a slash, or uses whichever one is set. For example,
                // exchange "orders" with key "eu" gives "orders/eu", while key "eu" alone gives
                // "eu".
                return (exchangeName == null) ? routingKey : (routingKey == null) ? exchangeName : exchangeName + '/' + routingKey;
            }
        }
        // When there is no queue name, exchange name or routing key, the channel's asset name is
        // used; with no channel the result is null.
        if (channel.getValue() != null) {
            return AssetUtils.getAssetName(context, channel.getValue());
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Asset<QueueInfo> readXmlResolve(AssetContext context) {
        // Only temporary queues are converted; any other queue is returned unchanged.
        if (isTemp()) {
            RabbitMqTempQueueAsset tqa = new RabbitMqTempQueueAsset();
            try {
                // Copies this asset's parameters into the temp queue asset; if the copy is
                // cancelled, the original asset is kept.
                AssetUtils.copyParameters(context, this, tqa, Convertible.DEFAULT_CALLBACK);
            } catch (ConversionCanceledException e) {
                return this;
            }
            // The info is carried over separately after the parameters.
            tqa.setInfo(getInfo());
            return tqa;
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPrefix(AssetContext context) {
        // Fixed prefix used for queue assets through the Prefixable interface.
        return "queue";
    }

    /** {@inheritDoc} */
    @Override
    public void closeInstance(AssetContext context, QueueInfo instance, @Nullable ProgressCallback progress) throws LisaException {
        // The unbind runs only when binding is enabled; the superclass close always runs
        // afterwards.
        if (isBindQueue()) {
            Channel channel = context.getAssetRuntime().openAsset(context, //
                                                                 this.channel.getValue(), //
                                                                 ProgressUtils.wrap(progress, 0, 0.5));
            // The exchange asset is opened to get its name. Its progress uses the range 0.5 to
            // 0.6, after the channel.
            ExchangeInfo exchangeInfo = context.getAssetRuntime().openAsset(context, //
                                                                            exchange.getValue(), //
                                                                            ProgressUtils.wrap(progress, 0.5, 0.6));
            // The queue name and routing key come from the open QueueInfo instance, not from the
            // asset parameters.
            String queueName = instance.getQueueName();
            String routingKey = instance.getRoutingKey();
            Map<String, Object> bindArgs = bindArguments.createInstance(context, null);
            // A null routing key falls back to the queue name, so queue "q1" with no key is
            // unbound using key "q1".
            if (routingKey == null) {
                routingKey = queueName;
            }

            try {
                // A failed unbind throws before super.closeInstance, so the superclass close is
                // skipped in that case.
                channel.queueUnbind(queueName, exchangeInfo.getExchangeName(), routingKey, bindArgs);
            } catch (IOException | RuntimeException e) {
                throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqQueueAsset.str.0", queueName, exchangeInfo.getExchangeName(), routingKey, e.getMessage()), e //$NON-NLS-1$
                );
            }
        }
        // Runs after any unbind, which is done through the channel opened above.
        super.closeInstance(context, instance, progress);
    }
}
