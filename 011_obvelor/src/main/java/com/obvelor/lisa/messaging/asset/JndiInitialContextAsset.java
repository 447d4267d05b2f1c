/*
 * Holds the settings for a JNDI initial context and moves them between asset XML, JMS test steps
 * and the metadata of a VSE message carrier. The factory, provider URL, principal and credentials
 * are kept in their own fields, and any other environment entries go into `parameters`. Each read
 * method overwrites the four fields. Entries that are read are merged into `parameters` rather
 * than replacing it. Equality and hashing use the canonical URL when one is set, so two assets
 * with different raw URLs can still be treated as one.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class JndiInitialContextAsset implements JndiContextAsset {
  private static Log logger = LogFactory.getLog(JndiInitialContextAsset.class);

  public static final String TAG = "InitialContext";

  private static final String TAG_CANONICAL_URL = "CanonicalUrl";

  private String contextFactory;
  private String url;
  private String username;
  private String password;
  private ParameterList parameters = new ParameterList();

  private String canonicalUrl;
  private String description;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getContextFactory() {
    return contextFactory;
  }

  public void setContextFactory(String contextFactory) {
    this.contextFactory = contextFactory;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public ParameterList getParameters() {
    return parameters;
  }

  public void setParameters(ParameterList parameters) {
    this.parameters = parameters;
  }

  public String getCanonicalUrl() {
    return canonicalUrl;
  }

  public void setCanonicalUrl(String canonicalUrl) {
    this.canonicalUrl = canonicalUrl;
  }

  /**
   * Any one of the three is enough. `readFromXml` moves PROVIDER_URL out of `parameters` into
   * `url`, so the last check only finds a URL that came in through `setParameters` or the custom
   * connection properties of a step.
   */
  public boolean isRemotelyAccessible() {
    // The canonical URL is consulted first, then the `url` field, then the extra parameters.
    return canonicalUrl != null || url != null || parameters.getParameterValue(Context.PROVIDER_URL) != null;
  }

  public String getNamePrefix(AssetContext context) {
    return "jndi";
  }

  public void readFromXml(AssetContext context, Element element) {
    // All properties are loaded into `parameters` first. The four standard JNDI keys are then
    // moved into fields, so that `parameters` ends up holding only the extra environment entries,
    // which `writeToXml` writes after them.
    AssetUtils.readXmlProperties(element, parameters);

    setContextFactory(removeProperty(parameters, Context.INITIAL_CONTEXT_FACTORY));
    setUrl(removeProperty(parameters, Context.PROVIDER_URL));
    setUsername(removeProperty(parameters, Context.SECURITY_PRINCIPAL));
    setPassword(removeProperty(parameters, Context.SECURITY_CREDENTIALS));

    canonicalUrl = XMLUtils.findChildGetItsText(element, TAG_CANONICAL_URL);
  }

  /**
   * Returns the value (null if it is absent) and removes the key, so that the same entry is not
   * stored twice.
   */
  private static String removeProperty(ParameterList pl, String name) {
    String value = pl.getParameterValue(name);
    pl.removeParameter(name);
    return value;
  }

  public void writeToXml(AssetContext context, PrintWriter ps) {
    if (canonicalUrl != null) {
      XMLUtils.streamTagAndChild(ps, TAG_CANONICAL_URL, canonicalUrl);
    }

    if (contextFactory != null) {
      AssetUtils.streamXmlProp(ps, Context.INITIAL_CONTEXT_FACTORY, contextFactory);
    }
    if (url != null) {
      AssetUtils.streamXmlProp(ps, Context.PROVIDER_URL, url);
    }
    if (username != null) {
      AssetUtils.streamXmlProp(ps, Context.SECURITY_PRINCIPAL, username);
    }
    if (password != null) {
      // The password uses the five-argument overload, unlike the other fields.
      AssetUtils.streamXmlProp(ps, Context.SECURITY_CREDENTIALS, password, null, true);
    }

    AssetUtils.streamXmlProperties(ps, parameters);
  }

  public String toString() {
    return contextFactory + ":" + url;
  }

  public Class<? extends Context> getAssetType() {
    return Context.class;
  }

  /**
   * Capture setting from test step node
   */
  public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
    // Steps that are not JMS steps are refused without changing any field.
    if (testNode instanceof JMSNode) {
      JMSNode step = (JMSNode) testNode;
      contextFactory = AssetUtils.evaluateValue(testExec, step.getJndiFactory());
      // The null factory has already been stored in `contextFactory` when this returns false.
      if (contextFactory == null)
        return false;
      url = AssetUtils.evaluateValue(testExec, step.getJndiServerURL());
      username = AssetUtils.evaluateValue(testExec, step.getUser());
      password = AssetUtils.evaluateValue(testExec, step.getPassword());
      ParameterList ccp = step.getCustomConnectionProps();
      // Without an execution the properties are copied as they are. With one, each value is
      // evaluated first. In both cases they are merged into the existing `parameters`, and entries
      // not named by the step are kept.
      if (ccp != null) {
        if (testExec == null)
          parameters.addAll(ccp);
        else {
          for (Parameter parameter : ccp)
            parameters.setParameterValue(parameter.getName(), AssetUtils.evaluateValue(testExec, parameter.getValue()));
        }
      }
      return true;
    }
    return false;
  }

  public TestNode createTestNode(AssetContext context) {
    return null;
  }

  /**
   * Write setting to test step node
   */
  public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
    throws LisaException {
    if (testNode instanceof JMSNode) {
      JMSNode step = (JMSNode) testNode;
      // The prefix is the asset's name in the context plus a dot. For example, an asset named
      // "jms1" gives "jms1.". It is passed with each field key to `getPropertyOrValue` together
      // with `config`.
      String prefix = context.getAssetName(this) + ".";

      step.setJndiFactory(AssetUtils.getPropertyOrValue(contextFactory, prefix, "jndiFactory", config));
      step.setJndiServerURL(AssetUtils.getPropertyOrValue(url, prefix, "jndiServerURL", config));
      step.setUser(AssetUtils.getPropertyOrValue(username, prefix, "user", config));
      step.setPassword(AssetUtils.getPropertyOrValue(password, prefix, "password", config));
      // Custom properties are set on the step's existing list, so properties already on the step
      // that this asset does not name are left in place.
      if (parameters.size() > 0) {
        for (Parameter param : parameters) {
          String value = AssetUtils.getPropertyOrValue(param.getValue(), prefix, param.getKey(), config);
          step.getCustomConnectionProps().setParameterValue(param.getKey(), value);
        }
      }
    } else
      logger.warn("Cannot write JNDI parameters to node type " + (testNode == null ? "null" : testNode.getClass().toString()));
  }

  /**
   * Write setting to a VSE body carrier
   */
  public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
    String prefix = context.getAssetName(this) + ".";

    // The four metadata keys are the same ones that `readFromVseCarrier` reads, so the settings
    // can be written out and read back.
    ParameterList md = carrier.getMetaData();
    md.setParameterValue("jndiFactory", AssetUtils.getPropertyOrValue(contextFactory, prefix,
      "jndiFactory", config));
    md.setParameterValue("jndiServerURL", AssetUtils.getPropertyOrValue(url, prefix,
      "jndiServerURL", config));
    md.setParameterValue("user", AssetUtils.getPropertyOrValue(username, prefix,
      "user", config));
    md.setParameterValue("password", AssetUtils.getPropertyOrValue(password, prefix,
      "password", config));
    // Extra parameters get the "jms.dest.props." prefix in both the metadata key and the lookup
    // key. For example, "foo" becomes "jms.dest.props.foo".
    for (Parameter param : parameters) {
      md.setParameterValue("jms.dest.props." + param.getName(),
        AssetUtils.getPropertyOrValue(param.getValue(), prefix, "jms.dest.props." + param.getName(), config));
    }
  }

  /**
   * Capture settings from VSE message carrier
   */
  public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
    ParameterList md = carrier.getMetaData();
    contextFactory = AssetUtils.evaluateValue(testExec, md.get("jndiFactory"));
    url = AssetUtils.evaluateValue(testExec, md.get("jndiServerURL"));
    username = AssetUtils.evaluateValue(testExec, md.get("user"));
    contextFactory = AssetUtils.evaluateValue(testExec, md.get("jndiFactory"));
    password = AssetUtils.evaluateValue(testExec, md.get("password"));
    // The "jms.dest.props." prefix is removed again on the way in. These values are stored as they
    // are, while the four fields above are evaluated.
    for (Parameter param : md) {
      if (param.getKey().startsWith("jms.dest.props."))
        parameters.setParameterValue(param.getKey().substring("jms.dest.props.".length()), param.getValue());
    }
    // Capture counts as successful if a factory or a URL was found. Username and password alone
    // are not enough.
    return contextFactory != null || url != null;
  }

  public boolean equalsInstance(Object o) {
    return equals(o);
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    JndiInitialContextAsset that = (JndiInitialContextAsset) o;

    // The canonical URL takes the place of `url` when it is set. For example, an asset with
    // canonical "a" and url "b" equals one with no canonical URL and url "a". Username and
    // password are not compared.
    String thisUrl = canonicalUrl != null ? canonicalUrl : url;
    String thatUrl = that.canonicalUrl != null ? that.canonicalUrl : that.url;
    if (thisUrl != null ? !thisUrl.equals(thatUrl) : thatUrl != null)
      return false;
    if (contextFactory != null ? !contextFactory.equals(that.contextFactory) : that.contextFactory != null)
      return false;
    if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null)
      return false;

    return true;
  }

  public int hashCode() {
    // Uses the same three inputs as `equals`, with the same canonical-over-url choice, so equal
    // assets get equal hashes.
    int result = (contextFactory != null ? contextFactory.hashCode() : 0);
    String thisUrl = canonicalUrl != null ? canonicalUrl : url;
    result = 31 * result + (thisUrl != null ? thisUrl.hashCode() : 0);
    result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
    return result;
  }
}
