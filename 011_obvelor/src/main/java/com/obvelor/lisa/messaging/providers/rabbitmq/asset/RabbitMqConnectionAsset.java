/*
 * Builds RabbitMQ client connections from an editable asset description made of four spec
 * parameters: an address list, connection-factory setters, extra client properties and an optional
 * SSL context asset. createInstance turns them into a configured ConnectionFactory and then
 * connects, either to the single host and port or to the full list of addresses. The host and port
 * accessors and the editor plugin all go through getAddress, which adds a first address entry when
 * the list is empty. So reading the host or port can change the asset. The nested AddressPayload
 * holds one host and port pair and turns it into a client Address.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.ca.lisa.core.ssl.asset.SslAssetConstants;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadList;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

/**
 * RabbitMQ Connection asset.  Makes RabbitMQ {@link Connection}s.
 * TODO can we auto generate hostname
 */
@AssetClass(tag = "RabbitMqConnection",
        type = "com.rabbitmq.client.Connection",
        usages = {AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE},
        categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
        typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.type.rabbitmq.connection",
        classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.class.rabbitmq.connection",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.desc.rabbitmq.connection")
public class RabbitMqConnectionAsset extends AbstractSpecRuntimeAsset<Connection> implements Prefixable {

    /**
     * The asset field name label for the RabbitMQ asset
     */
    @NonNls
    public static final String TAG = "RabbitMqConnection";
    /**
     * The asset field name/label for the address list
     */
    @NonNls
    public static final String TAG_ADDRESSLIST = "AddressList";
    /**
     * The field name label for each address parameter
     */
    @NonNls
    public static final String TAG_ADDRESS = "Address";
    /**
     * The host address
     */
    @NonNls
    public static final String TAG_HOST = "Host";
    /**
     * The port label
     */
    @NonNls
    public static final String TAG_PORT = "Port";
    /**
     * The field name label for the extra connection properties
     */
    @NonNls
    public static final String TAG_EXTRA_PROPS = "ExtraProps";
    /**
     * The property spec which maps {@link Connection} client properties and their values into a map
     */
    private static final SpecSimpleMap<Object> MAP_SPEC_CLIENT_PROPERTIES = new SpecSimpleMap<>(TAG_EXTRA_PROPS,
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.0"),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.1"),
            Spec.CATEGORY_ADVANCED, SpecSimpleMap.MAP_SPEC_GENERIC);
    /**
     * The address list spec
     */
    private static final SpecPayloadList<Address> SPEC_ADDRESS_LIST = new SpecPayloadList<>(TAG_ADDRESSLIST,
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.2"),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.3"),
            Spec.CATEGORY_BASIC);

    static {
        // Registers the template for entries of the address list, so each entry is typed as an
        // Address and edited as an AddressPayload. The anonymous subclass supplies the empty
        // payload used when an entry is created without an explicit value.
        SPEC_ADDRESS_LIST.addTemplate(new SpecPayload<Address>(TAG_ADDRESS, "com.rabbitmq.client.Address",
                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.4"),
                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.5"),
                Spec.CATEGORY_BASIC, true, AddressPayload.class, null) {
            @Override
            public Payload<? extends Address> createDefaultPayload() throws LisaException {
                return new AddressPayload();
            }
        });
    }

    /**
     * The address list parameter
     */
    private final SpecPayloadList<Address> addressList = SPEC_ADDRESS_LIST.cloneMetaData();
    /**
     * A list of all the connection factory setters
     */
    private final SpecObjectSetterMap setters = RabbitMqAssetConstants.MAP_SPEC_CONNECTIONFACTORY.cloneMetaData();
    /**
     * A list of all the client properties
     */
    private final SpecSimpleMap<Object> clientProperties = MAP_SPEC_CLIENT_PROPERTIES.cloneMetaData();
    /**
     * A reference to an SSL context asset.
     **/
    private final SpecAsset<SSLContext> sslContext = SslAssetConstants.SPEC_SSLCONTEXT.cloneMetaData();

    // The order of this list is the order the parameters are held in the asset: addresses first,
    // then setters, client properties and the SSL reference.
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(addressList, setters, clientProperties, sslContext);
    }

    @Override
    public String getType() {
        return "com.rabbitmq.client.Connection";
    }

    @Override
    public Asset<Connection> deepClone() {
        // Copies this asset's parameter values into a new, empty instance so the clone shares no
        // parameter objects with this one.
        return copyTo(new RabbitMqConnectionAsset());
    }

    @Override
    public String generateName(AssetContext assetContext) {
        // Builds the display name from the first address's host and port. Through getAddress, this
        // adds an empty address entry when the list has none.
        return ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.6", getHost(), getPort());
    }

    /** Get the first address of the address param, adding one if the list is empty */
    private AddressPayload getAddress() {
        // Lazy creation keeps every caller of getAddress working on an empty list. For example, on
        // a new asset, getPort adds one AddressPayload and returns -1, because no port value is
        // held yet.
        if (addressList.isEmpty()) {
            addressList.addValue(new AddressPayload());
        }
        //noinspection ConstantConditions
        return (AddressPayload) ((SpecPayload) addressList.getSpecParameter(0)).getValue();
    }

    /** Set the host for the address in the address param */
    public void setHost(String host) {
        getAddress().setHost(host);
    }

    /** Get the host for the address in the address param */
    public String getHost() {
        return getAddress().getHost();
    }

    /** Set the port for the address in the address param */
    public void setPort(int port) {
        getAddress().setPort(port);
    }

    /** Get the port for the address in the address param */
    public int getPort() {
        return getAddress().getPort();
    }

    /** Set the username in the setters param */
    public void setUsername(String username) {
        // Stores the value under the "Username" key of the setters map; createInstance later
        // copies the setters map onto the factory through writeToObject.
        setters.setValueInstance("Username", username);
    }

    /** Get the username in the setters param */
    public String getUsername() {
        // The cast assumes the "Username" entry holds a String; any other type throws
        // ClassCastException.
        return (String) setters.getValueInstance("Username");
    }

    /** Set the password in the setters param */
    public void setPassword(String password) {
        setters.setValueInstance("Password", password);
    }

    /** Get the password in the setters param */
    public String getPassword() {
        return (String) setters.getValueInstance("Password");
    }

    // Steps run in a fixed order. Setters are applied first, then the single address, the client
    // properties and SSL. The exception handler is installed last, and only then does the connect
    // call run. Failures while connecting are rethrown as LisaException.
    @Override
    public Connection createInstance(AssetContext assetContext, @Nullable final ProgressCallback progressCallback) throws LisaException {
        if (progressCallback != null) {
            progressCallback.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.7"));
        }

        ConnectionFactory factory = createConnectionFactory();

        // Runs before the single-address step, so any host or port the setters wrote is replaced
        // below when exactly one address is configured.
        setters.writeToObject(assetContext, factory);

        // Only exactly one address is written onto the factory. With none, the factory keeps
        // whatever the setters or its own defaults provide. With two or more, the list is passed
        // to newConnection below.
        if (addressList.size() == 1) {
            AddressPayload address = getAddress();
            factory.setHost(address.getHost());
            factory.setPort(address.getPort());
        }

        // An empty map is skipped, so the factory keeps its own client properties rather than
        // having them replaced by an empty map.
        if (!clientProperties.isEmpty()) {
            final Map<String, Object> clientPropertyMap = new HashMap<>();
            clientProperties.writeToMap(assetContext, clientPropertyMap);
            factory.setClientProperties(clientPropertyMap);
        }

        if (sslContext.getValue() != null) {
            // The SSL context asset is opened through the asset runtime, and progress for that
            // step is mapped into the 0.25 to 0.5 part of the caller's progress range.
            SSLContext ssl = (SSLContext) assetContext.getAssetRuntime().openAsset(assetContext, sslContext.getValue(), ProgressUtils.wrap(progressCallback, 0.25, 0.5));
            factory.useSslProtocol(ssl);
        }

        // The handler is installed before any connection exists, so isInstanceOpen and
        // closeInstance can later check it on the resulting connection.
        RabbitMqUtils.setExceptionHandler(factory);

        try {
            // Zero or one address: connect using only the factory's host and port settings.
            if (addressList.size() <= 1) {
                if (progressCallback != null) {
                    progressCallback.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.8"));
                }

                return factory.newConnection();
            }

            if (progressCallback != null) {
                progressCallback.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.9"));
            }

            // Each AddressPayload is turned into a client Address, with progress mapped into 0.5
            // to 0.6. The array passed to newConnection keeps the list order.
            List<Address> clientAddrs = addressList.createInstance(assetContext, ProgressUtils.wrap(progressCallback, 0.5, 0.6));
            return factory.newConnection(clientAddrs.toArray(new Address[clientAddrs.size()]));
        } catch (IOException | RuntimeException e) {
            // Both IOException and runtime failures become a LisaException carrying the asset's
            // generated name and the cause's message. The original exception stays attached as the
            // cause.
            throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.10", generateName(assetContext), e.getMessage()), e);
        }
    }

    /**
     * Creates the connection factory for this connection; subclasses may override it.
     */
    protected ConnectionFactory createConnectionFactory() {
        // Overriding this lets a subclass supply a differently configured or subclassed factory;
        // every setting above is then applied to that factory.
        return new ConnectionFactory();
    }

    @Override
    public boolean isInstanceOpen(AssetContext assetContext, Connection connection, @Nullable ProgressCallback progressCallback) throws LisaException {
        // Runs the handler check before reporting the open state, so it happens on every
        // open-state query.
        RabbitMqUtils.checkExceptionHandler(connection);
        return connection.isOpen();
    }

    @Override
    public void closeInstance(AssetContext assetContext, Connection connection, @Nullable ProgressCallback progressCallback) throws LisaException {
        try {
            // Closes first and checks the handler afterwards, so anything the handler recorded
            // during close is also seen. Both IOException and runtime failures are wrapped in
            // LisaException.
            connection.close();
            RabbitMqUtils.checkExceptionHandler(connection);
        } catch (IOException | RuntimeException e) {
            throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.str.11", e.getMessage()), e);
        }
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
        // For an editable view, this makes sure a first address exists and looks up the Username
        // and Password setter entries before the editor is built. A read-only view skips this, so
        // viewing does not add entries to the asset.
        if (!readOnly) {
            getAddress();
            setters.getSpecParameter("Username");
            setters.getSpecParameter("Password");
        }

        // The cast below requires the superclass to return a SpecPayloadEditorPluginImpl; any
        // other plugin type would throw ClassCastException.
        PayloadEditorPlugin plugin = super.getEditorPlugin(assetContext, readOnly);

        ((SpecPayloadEditorPluginImpl) plugin).getRuleSet().appendDisplayRule(new GridDisplayRule() {
            @Override
            public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer specParameterList, @Nullable GridDisplayMode previous) {
                // The setters map, the address list and each address are shown embedded in the
                // grid. Every other parameter keeps the mode chosen by earlier rules, passed in as
                // previous.
                if ("RabbitMqSetters".equals(parameter.getTag())) {
                    return GridDisplayMode.EMBEDDED;
                }
                if ("AddressList".equals(parameter.getTag())) {
                    return GridDisplayMode.EMBEDDED;
                }
                if ("Address".equals(parameter.getTag())) {
                    return GridDisplayMode.EMBEDDED;
                }
                return previous;
            }
        });

        return plugin;
    }

    @Override
    public String getPrefix(AssetContext assetContext) {
        // Fixed prefix for every instance, regardless of context.
        return "conn";
    }

    /**
     * RabbitMQ client {@link Address} payload holding a host and a port.
     */
    public static class AddressPayload extends AbstractSpecPayload<Address> {
        /**
         * The raw cast lets the string spec be held as a SpecPayload of String.
         */
        private static final SpecPayload<String> SPEC_HOST = (SpecPayload) new SpecStringPayload(TAG_HOST,
                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.AddressPayload.str.0"),
                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.AddressPayload.str.1"),
                Spec.CATEGORY_BASIC);
        /**
         * The port is an integer spec whose field value spec is built with 5672 and the same
         * resource text for both labels.
         */
        private static final SpecPayload<Integer> SPEC_PORT = (SpecPayload) new SpecSimplePayload.IntSpec(TAG_PORT,
                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.AddressPayload.str.2"),
                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.AddressPayload.str.3"),
                Spec.CATEGORY_BASIC, new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"), ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"), 5672));

        static {
            // Host is marked as requiring a value; the port carries no such flag.
            SPEC_HOST.setRequiresValue(true);
        }

        /**
         * Each payload clones the shared static specs, so edits to one address never affect
         * another.
         */
        private final SpecPayload<String> host = SPEC_HOST.cloneMetaData();
        private final SpecPayload<Integer> port = SPEC_PORT.cloneMetaData();

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            return Arrays.asList(host, port);
        }

        @Override
        public String getType() {
            return "com.rabbitmq.client.Address";
        }

        @Override
        public Payload<Address> deepClone() {
            return copyTo(new AddressPayload());
        }

        public void setHost(String host) {
            this.host.setValueInstance(host);
        }

        public String getHost() {
            return host.getValueInstance();
        }

        public void setPort(int port) {
            this.port.setValueInstance(port);
        }

        public int getPort() {
            final Integer port = this.port.getValueInstance();
            // -1 stands for an unset port, because the held Integer may be null while the return
            // type is a primitive int.
            return port == null? -1 : port;
        }

        @Override
        public String readFromObject(AssetContext assetContext, Object object) {
            // Returns a message string when the object is not an Address and null on success. Only
            // in the success case are host and port both copied.
            if (!(object instanceof Address)) {
                return ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqConnectionAsset.AddressPayload.str.4");
            }

            setHost(((Address) object).getHost());
            setPort(((Address) object).getPort());

           return null;
        }

        @Override
        public Address createInstance(AssetContext assetContext, @Nullable ProgressCallback progressCallback) throws LisaException {
            // Builds a fresh Address on each call. The port is -1 when none is set.
            return new Address(getHost(), getPort());
        }
    }
}
