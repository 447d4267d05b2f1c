/*
 * Describes a RabbitMQ queue asset whose declaration flags are fixed: the queue is always
 * declared, non-durable, exclusive and auto-deleted. Exchange, routing key, channel, declare
 * arguments, bind flag and bind arguments come from spec parameters. An optional temporary queue
 * name is kept beside them. That name is cloned, written to and read from XML ahead of the
 * superclass content, and compared only in equalsInstance. Auto-configuration fills in just the
 * channel, taken from the first parameter asset.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An asset that declares a temporary queue: non-durable, exclusive and
 * auto-deleted.
 */
@AssetClass(
        tag            = RabbitMqTempQueueAsset.TAG, 
        type           = "com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo",
        usages         = {AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE},
        categoryI18N   = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
        typeI18N       = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.type.rabbitmq.queue",
        classI18N      = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.class.rabbitmq.tempqueue",
        descriptionI18N= "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.desc.rabbitmq.tempqueue")
@AutoConfigurableAssetClass(parameterTypes={"com.rabbitmq.client.Channel"})
public class RabbitMqTempQueueAsset extends AbstractRabbitMqQueueAsset implements AutoConfigurableAsset<QueueInfo>, InstanceDifferentiatedAsset<QueueInfo>, Prefixable {

    // Element tag that the asset class annotation registers for this asset.
    @NonNls
	public static final String TAG = "RabbitMqTempQueue";

    // Child element that holds tempQueueName in the asset XML.
    @NonNls
    private static final String TAG_TEMPQUEUENAME = "TempQueueName";

    // Null means no name element is written; it is left out of equals and hashCode.
    private String              tempQueueName;

    @Override
	protected List<? extends SpecParameter<?,?>> createSpecParameterList() {
        // The durability, exclusivity and auto-delete flags are absent here because the overrides
        // below return constants.
        return Arrays.asList(exchange, routingKey, channel, declareArguments, bindQueue, bindArguments );
    }

	@Override
	public Asset<QueueInfo> deepClone() {
		// The name is set before copyTo so the returned copy carries both it and the state copyTo
		// handles.
		RabbitMqTempQueueAsset copy = new RabbitMqTempQueueAsset();
		copy.tempQueueName = this.tempQueueName;
		return copyTo(copy);
	}
  

	public String getTempQueueName() {
		return tempQueueName;
	}
	
	public void setTempQueueName(String tempQueueName) {
		this.tempQueueName = tempQueueName;
	}
 
	/** 
	 * Builds a display name from the exchange, routing key or channel.
	 */
	@Override
	public String generateName(AssetContext context) {
		// With an exchange named "orders" and routing key "eu", str.0 is used with both values. A
		// named exchange without a key uses str.1 with the exchange name. An unnamed exchange with
		// a key uses str.1 with the key.
		Asset<? extends ExchangeInfo> exchangeAsset = this.exchange.getValue();
        if (exchangeAsset != null) {
            String exchNameStr = AssetUtils.getAssetName(context, exchangeAsset);
            String routingKey = getRoutingKey();

            if (exchNameStr != null) {
                if (routingKey != null) {
                    return ModuleRabbitMq.resources.get(
                    		"autogen.messaging.providers.rabbitmq.asset.RabbitMqTempQueueAsset.str.0", 
                    		exchNameStr, routingKey
                    );
                }
                else {
                    return ModuleRabbitMq.resources.get(
                    		"autogen.messaging.providers.rabbitmq.asset.RabbitMqTempQueueAsset.str.1", 
                    		exchNameStr
                    );
                }
            } 
            else {
                if (routingKey != null) {
                    return ModuleRabbitMq.resources.get(
                    		"autogen.messaging.providers.rabbitmq.asset.RabbitMqTempQueueAsset.str.1", 
                    		routingKey
                    );
                }
            }
        }
        // Reached with no exchange, or with an exchange that has neither a name nor a routing key;
        // str.2 is the fallback when no channel is set either.
        if (channel.getValue() != null) {
            String chanNameStr = AssetUtils.getAssetName(context, channel.getValue());
            return ModuleRabbitMq.resources.get(
            		"autogen.messaging.providers.rabbitmq.asset.RabbitMqTempQueueAsset.str.1", 
            		chanNameStr
            );
        }
        else {
            return ModuleRabbitMq.resources.get(
            		"autogen.messaging.providers.rabbitmq.asset.RabbitMqTempQueueAsset.str.2"
            );
        }
    }

	// These four constants define the temporary queue, whatever the parameters hold.
	@Override
    public boolean isDeclareQueue() {
        return true;
    }

	@Override
    public boolean isDeclareDurable() {
        return false;
    }

	@Override
    public boolean isDeclareExclusive() {
        return true;
    }

	@Override
    public boolean isDeclareAutodelete() {
        return true;
    }

	
	 /**
     * Configure the parameters so the asset can create itself
     * 
     * @param context the asset context
     * @param assetParameters the parameter assets; the first one is the channel
     * @throws LisaException if this is misconfigured
     */
    public boolean autoConfigure(AssetContext context, List<Asset<?>> assetParameters) throws LisaException {
    	// Needs at least one parameter, or get(0) throws; the unchecked cast trusts the Channel
    	// type given in the auto-configurable annotation.
    	channel.setValue((Asset<? extends com.rabbitmq.client.Channel>) assetParameters.get(0));
        return true;
    }

	/**
	 * Reads this from {@link Element e}.
	 * 
	 * @param context
	 *            the context
	 * @param e
	 *            the XML element
	 * @throws LisaException
	 *             if anything unexpected happens
	 */
	@Override
    public void readFromXml(AssetContext context, Element e) throws LisaException {
		// The own child element is read before the superclass parses the rest of the same element.
		tempQueueName = XMLUtils.findChildGetItsText(e, TAG_TEMPQUEUENAME);
		super.readFromXml(context, e);
	}

	@Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
		// Skipping a null name keeps the output free of an empty element.
		if (tempQueueName != null) {
			XMLUtils.streamTagAndChild(ps, TAG_TEMPQUEUENAME, tempQueueName);
		}
		super.writeToXml(context, ps);
	}

	@Override
	public boolean equalsInstance(Asset<?> o) {
		// Instances equal under equals can still differ here when their temp queue names differ;
		// for example "a" versus null gives false.
		if (!super.equals(o)) {
			return false;
		}
		RabbitMqTempQueueAsset e = (RabbitMqTempQueueAsset) o;
		return tempQueueName!=null ? tempQueueName.equals(e.tempQueueName) : e.tempQueueName==null;
	}

	public String getPrefix(AssetContext context) {
		// Same prefix for every context.
		return "tempqueue";
	}

	@Override
	public boolean equals(Object o) {
		// Delegating keeps equals and hashCode consistent, both ignoring tempQueueName.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
}
