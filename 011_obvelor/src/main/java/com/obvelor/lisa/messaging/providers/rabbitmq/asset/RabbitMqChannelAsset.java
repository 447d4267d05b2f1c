/*
 * Supplies a RabbitMQ Channel as a runtime asset built on one Connection parameter. createInstance
 * opens the connection asset through the runtime, creates a channel on it and attaches a listener
 * that logs the shutdown signal. Failures while creating or closing the channel, whether
 * IOException or RuntimeException, are rethrown as LisaException with a localized message and the
 * original as cause. autoConfigure fills the connection from the first asset it is handed,
 * matching the single Connection parameter type in the annotation.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link com.rabbitmq.client.Channel} asset.
 *
 */
@AssetClass(
        tag = "RabbitMqChannel",
        type = "com.rabbitmq.client.Channel",
        usages = { AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE },
        categoryI18N =
                "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
        typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.type.rabbitmq.channel",
        classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.class.rabbitmq.channel",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.desc.rabbitmq.channel"
)
@AutoConfigurableAssetClass(parameterTypes = {"com.rabbitmq.client.Connection"})
public class RabbitMqChannelAsset extends AbstractSpecRuntimeAsset<Channel>
        implements AutoConfigurableAsset<Channel>, Prefixable {

    // Used only by the shutdown listener attached in createInstance.
    private static final Log logger = LogFactory.getLog(RabbitMqChannelAsset.class);

    @NonNls
    public static final String TAG = "RabbitMqChannel";

    @NonNls
    public static final String TAG_CONNECTION = "Connection";

    // Static definition of the connection parameter, restricted to Connection assets; each
    // instance clones it into the connection field.
    private static final SpecAsset<Connection> SPEC_CONNECTION = new SpecAsset<>(
            TAG_CONNECTION,
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.0"),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.1"),
            Spec.CATEGORY_BASIC,
            true,
            "com.rabbitmq.client.Connection");

    private final SpecAsset<Connection> connection = SPEC_CONNECTION.cloneMetaData();

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The connection is the only configurable parameter.
        return Arrays.asList(connection);
    }

    @Override
    public String getType() {
        return "com.rabbitmq.client.Channel";
    }

    @Override
    public Asset<Channel> deepClone() {
        // Copies this asset's parameter values into a fresh instance through copyTo.
        return copyTo(new RabbitMqChannelAsset());
    }

    @Override
    public String generateName(AssetContext context) {
        // The localized name embeds the connection asset's name, so renaming that asset changes
        // this one's generated name.
        return ModuleRabbitMq.resources.get(
                "autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.2",
                AssetUtils.getAssetName(context, connection.getValue()));
    }

    // Stores the connection asset without opening it; createInstance opens it later through the
    // runtime.
    public void setConnection(Asset<? extends Connection> connection) {
        this.connection.setValue(connection);
    }

    public Asset<? extends Connection> getConnection() {
        return connection.getValue();
    }

    @Override
    public Channel createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        // The status is shown before the connection is opened; progress may be null, so it is
        // checked first.
        if (progress != null) {
            progress.setStatus(ModuleRabbitMq.resources.get(
                    "autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.3"));
        }
        // Opening the connection reports progress over 0.0 to 0.5; nothing reports the remaining
        // half.
        Connection c = (Connection) context.getAssetRuntime()
                .openAsset(context,
                        connection.getValue(),
                        ProgressUtils.wrap(progress, 0.0d, 0.5d));
        final Channel channel;
        // IOException and RuntimeException both map to the same message key, so callers only ever
        // see LisaException carrying the original cause.
        try {
            channel = c.createChannel();
        } catch (IOException ioe) {
            throw new LisaException(
                    ModuleRabbitMq.resources.get(
                            "autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.4",
                            ioe.getMessage()),
                    ioe);
        } catch (RuntimeException re) {
            throw new LisaException(
                    ModuleRabbitMq.resources.get(
                            "autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.4",
                            re.getMessage()),
                    re);
        }
        // The RabbitMQ client calls this once the channel shuts down; any signal passed in is
        // logged at error level with its stack trace.
        channel.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                if (cause != null) {
                    logger.error(cause.getMessage(), cause);
                }
            }
        });
        return channel;
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, Channel c, @Nullable ProgressCallback progress) throws LisaException {
        // Delegates to the client's own open state for the channel.
        return c.isOpen();
    }

    @Override
    public void closeInstance(AssetContext context, Channel c, @Nullable ProgressCallback progress) throws LisaException {
        // Close failures are wrapped the same way as creation failures, using their own message
        // key.
        try {
            c.close();
        } catch (IOException ioe) {
            throw new LisaException(
                    ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.5",
                    ioe.getMessage()), ioe);
        } catch (RuntimeException re) {
            throw new LisaException(
                    ModuleRabbitMq.resources.get(
                            "autogen.messaging.providers.rabbitmq.asset.RabbitMqChannelAsset.str.5",
                            re.getMessage()),
                    re);
        }
    }

    @Override
    public boolean autoConfigure(AssetContext context, List<Asset<?>> assetParameters) throws LisaException {
        // Expects at least one element: an empty list throws IndexOutOfBoundsException, and the
        // generic cast is not checked at run time, so a wrongly typed asset surfaces only when the
        // connection is opened.
        connection.setValue((Asset<? extends Connection>) assetParameters.get(0));
        return true;
    }

    @Override
    public String getPrefix(AssetContext context) {
        // Fixed prefix for this asset kind.
        return "channel";
    }
}
