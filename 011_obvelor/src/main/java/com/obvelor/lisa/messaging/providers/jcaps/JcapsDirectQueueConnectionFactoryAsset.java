/*
 * Defines a JCAPS queue connection factory asset, registered through @AssetClass as a
 * javax.jms.ConnectionFactory with the javax.jms.QueueConnectionFactory subtype. The constructor
 * fixes the domain to POINT_TO_POINT in the shared abstract base. deepClone returns super.copyTo
 * applied to a fresh queue instance, and generateName formats the host and an optional port with
 * this class's own resource keys.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.QueueConnectionFactory;

@AssetClass(tag = JcapsDirectQueueConnectionFactoryAsset.TAG,
        type = "javax.jms.ConnectionFactory",
        subTypes = "javax.jms.QueueConnectionFactory",
        categoryI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.category.jcaps",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
        classI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.class.queue.connection.factory",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.desc.queue.connection.factory")
public class JcapsDirectQueueConnectionFactoryAsset extends
        AbstractJcapsDirectConnectionFactoryAsset<QueueConnectionFactory> {

  @NonNls
  public static final String TAG = "JcapsDirectQueueConnectionFactory";

  public JcapsDirectQueueConnectionFactoryAsset() {
    // POINT_TO_POINT matches the QueueConnectionFactory subtype in the annotation; the topic
    // variant uses PUB_SUB and the generic variant ALL.
    super(JmsDomain.POINT_TO_POINT);
  }

  @Override
  public Asset<QueueConnectionFactory> deepClone() {
    // Creating the target with the no-argument constructor gives the clone the POINT_TO_POINT
    // domain before copyTo receives it.
    return super.copyTo(new JcapsDirectQueueConnectionFactoryAsset());
  }

  @Override
  public String generateName(AssetContext context) {
    final Integer portInteger = getPort();
    // With no port, only the host goes into the str.1 text; with port 18007 and host mq1, str.0
    // receives mq1 and 18007 as an int.
    if (portInteger != null) {
      final int portInt = portInteger.intValue();
      return ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsDirectQueueConnectionFactoryAsset.str.0",  getHost(), portInt); //$NON-NLS-1$
    } else {
      return ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsDirectQueueConnectionFactoryAsset.str.1",  getHost()); //$NON-NLS-1$
    }
  }
}
