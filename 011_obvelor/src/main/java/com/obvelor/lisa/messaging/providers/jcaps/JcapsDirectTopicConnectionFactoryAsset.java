/*
 * Defines a JCAPS topic connection factory asset, registered through @AssetClass as a
 * javax.jms.ConnectionFactory with the javax.jms.TopicConnectionFactory subtype. The constructor
 * fixes the domain to PUB_SUB in the shared abstract base. deepClone returns super.copyTo applied
 * to a fresh topic instance, and generateName formats the host and an optional port with this
 * class's own resource keys.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.TopicConnectionFactory;

@AssetClass(tag = JcapsDirectTopicConnectionFactoryAsset.TAG,
        type = "javax.jms.ConnectionFactory",
        subTypes = "javax.jms.TopicConnectionFactory",
        categoryI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.category.jcaps",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
        classI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.class.topic.connection.factory",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.desc.topic.connection.factory")
public class JcapsDirectTopicConnectionFactoryAsset extends
        AbstractJcapsDirectConnectionFactoryAsset<TopicConnectionFactory> {

  @NonNls
  public static final String  TAG = "JcapsDirectTopicConnectionFactory";

  public JcapsDirectTopicConnectionFactoryAsset() {
    // PUB_SUB matches the TopicConnectionFactory subtype in the annotation; the queue variant uses
    // POINT_TO_POINT and the generic variant ALL.
    super(JmsDomain.PUB_SUB);
  }

  @Override
  public Asset<TopicConnectionFactory> deepClone() {
    // The target comes from the no-argument constructor, so the clone has the PUB_SUB domain
    // before copyTo receives it.
    return super.copyTo(new JcapsDirectTopicConnectionFactoryAsset());
  }

  @Override
  public String generateName(AssetContext context) {
    final Integer portInteger = getPort();
    // A null port picks the host-only str.1 text; otherwise the port is unboxed, so host mq1 and
    // port 18007 reach str.0 as mq1 and the int 18007.
    if (portInteger != null) {
      final int portInt = portInteger.intValue();
      return ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsDirectTopicConnectionFactoryAsset.str.0",  getHost(), portInt); //$NON-NLS-1$
    } else {
      return ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsDirectTopicConnectionFactoryAsset.str.1",  getHost()); //$NON-NLS-1$
    }
  }
}
