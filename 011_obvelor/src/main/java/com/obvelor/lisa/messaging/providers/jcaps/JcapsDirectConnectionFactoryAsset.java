/*
 * Defines a JCAPS connection factory asset that covers both JMS domains, registered through
 * @AssetClass under the JcapsDirectConnectionFactory tag with javax.jms.ConnectionFactory as its
 * type. The constructor gives JmsDomain.ALL to the shared abstract base. deepClone returns
 * super.copyTo applied to a fresh instance, and generateName builds a name from the host and, when
 * present, the port.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.ConnectionFactory;

@AssetClass(tag = JcapsDirectConnectionFactoryAsset.TAG, type = "javax.jms.ConnectionFactory",
        categoryI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.category.jcaps",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
        classI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.class.connection.factory",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#asset.desc.connection.factory")
public class JcapsDirectConnectionFactoryAsset extends
        AbstractJcapsDirectConnectionFactoryAsset<ConnectionFactory> {

  @NonNls
  public static final String TAG = "JcapsDirectConnectionFactory";
  
  public JcapsDirectConnectionFactoryAsset() {
    // ALL sets this class apart from the queue and topic variants, which pass POINT_TO_POINT and
    // PUB_SUB.
    super(JmsDomain.ALL);
  }

  @Override
  public Asset<ConnectionFactory> deepClone() {
    // Builds the target through the no-argument constructor, so the copy has the ALL domain before
    // copyTo receives it.
    return super.copyTo(new JcapsDirectConnectionFactoryAsset());
  }

  @Override
  public String generateName(AssetContext context) {
    final Integer portInteger = getPort();
    // A null port selects the host-only resource text (str.1); otherwise, for example, host mq1
    // with port 18007 passes both values to str.0, the port as an unboxed int.
    if (portInteger != null) {
      final int portInt = portInteger.intValue();
      return ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsDirectConnectionFactoryAsset.str.0",  getHost(), portInt); //$NON-NLS-1$
    } else {
      return ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsDirectConnectionFactoryAsset.str.1",  getHost()); //$NON-NLS-1$
    }
  }
}
