/*
 * Describes a TIBCO admin connection as an asset that can be saved: URL, username and password,
 * plus optional nested JNDI context and connection factory assets. The runtime steps
 * (createInstance, isInstanceOpen, closeInstance, runDiscovery) delegate to TibjmsAdminUtils and
 * pass this asset along where needed. evaluate substitutes test state into the three strings in
 * place. readFromXml and writeToXml map the same fields to child elements, with the password
 * encrypted on disk, and equals/hashCode compare only the three strings.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.AbstractRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DiscoveryAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;
import com.tibco.tibjms.admin.TibjmsAdmin;

import java.io.PrintWriter;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@AssetClass(tag = "TibjmsAdmin", type = "com.tibco.tibjms.admin.TibjmsAdmin", categoryI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.category.tibco", typeI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.type.tibco.admin", classI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.class.tibco.admin", descriptionI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.desc.tibco.admin")
public class TibjmsAdminAsset extends AbstractRuntimeAsset<TibjmsAdmin> implements DiscoveryAsset<TibjmsAdmin> {
    private static final Log logger = LogFactory.getLog(TibjmsAdminAsset.class);

    /**
     * Element names shared by writeToXml and readFromXml; renaming one breaks reading assets saved
     * under the old name.
     */
    private static String TAG_URL = "URL";
    private static String TAG_USERNAME = "Username";
    private static String TAG_PASSWORD = "Password";
    private static String TAG_CONTEXT = "Context";
    private static String TAG_CONNECTONFACTORY = "ConnectionFactory";

    private String username;
    private String password;
    private String url;

    /**
     * Optional nested assets; when null, no element is written for them and deepClone leaves the
     * copy's field null.
     */
    private Asset<? extends Context> jndiAsset;
    private AbstractTibcoDirectConnectionFactoryAsset<?> connectionFactoryAsset;

    @Override
    public String getType() {
        return "com.tibco.tibjms.admin.TibjmsAdmin";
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Asset<? extends Context> getJndiAsset() {
        return jndiAsset;
    }

    public void setJndiAsset(Asset<? extends Context> jndiAsset) {
        this.jndiAsset = jndiAsset;
    }

    public AbstractTibcoDirectConnectionFactoryAsset<?> getConnectionFactoryAsset() {
        return connectionFactoryAsset;
    }

    public void setConnectionFactoryAsset(AbstractTibcoDirectConnectionFactoryAsset<?> connectionFactoryAsset) {
        this.connectionFactoryAsset = connectionFactoryAsset;
    }

    @Override
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // Each value is replaced by its parsed form on this object, so the unparsed text is gone
        // afterwards and a second evaluate works on strings that were already substituted.
        url = testExec.parseInState(url);
        username = testExec.parseInState(username);
        password = testExec.parseInState(password);
    }

    @Override
    public Asset<TibjmsAdmin> deepClone() {
        TibjmsAdminAsset copy = new TibjmsAdminAsset();
        copy.url = url;
        copy.username = username;
        copy.password = password;

        // The strings are shared, since Java strings are immutable; the nested assets are cloned
        // through their own deepClone, so the copy does not share them with this asset.
        if (jndiAsset != null) {
            copy.jndiAsset = (Asset<? extends Context>) jndiAsset.deepClone();
        }
        if (connectionFactoryAsset != null) {
            copy.connectionFactoryAsset = (AbstractTibcoDirectConnectionFactoryAsset<?>) connectionFactoryAsset.deepClone();
        }

        return copy;
    }

    public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
        // Only loads the admin class through its spec.
        TibcoAssetConstants.CLASS_SPEC_TIBJMSADMIN.loadClass();
    }

    @Override
    public TibjmsAdmin createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        return TibjmsAdminUtils.createTibJmsAdmin(url, username, password);
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, TibjmsAdmin instance, ProgressCallback progress) throws LisaException {
        // The result is true whenever ping returns normally; an exception from ping propagates
        // instead of producing false.
        TibjmsAdminUtils.ping(context, instance, this);
        return true;
    }

    @Override
    public void closeInstance(AssetContext context, TibjmsAdmin instance, ProgressCallback progress) throws LisaException {
        TibjmsAdminUtils.close(context, instance, this);
    }

    public void readFromXml(AssetContext context, Element element) throws LisaException {
        url = XMLUtils.findChildGetItsText(element, TAG_URL);
        username = XMLUtils.findChildGetItsText(element, TAG_USERNAME);
        // If decryption fails, the error is only logged and password keeps the value it had before
        // the call, which is null on a new asset.
        try {
            password = AssetUtils.decrypt(XMLUtils.findChildGetItsText(element, TAG_PASSWORD));
        } catch (Exception e) {
            logger.error("Error decrypting password: " + e.getMessage(), e);
        }
        // The nested context and connection factory are read through the registry and stored on
        // this asset.
        Element contextElement = XMLUtils.findChildElement(element, TAG_CONTEXT);
        if (contextElement != null) {
            // The registry reads the nested element, given the expected asset type, and the result
            // is cast to the field's type.
            jndiAsset = (Asset<? extends Context>) context.getAssetClassRegistry().readAssetFromXml(context, contextElement, "javax.naming.Context");
        }
        Element cfElement = XMLUtils.findChildElement(element, TAG_CONNECTONFACTORY);
        if (cfElement != null) {
            connectionFactoryAsset = (AbstractTibcoDirectConnectionFactoryAsset<?>) context.getAssetClassRegistry().readAssetFromXml(context, cfElement, "javax.jms.ConnectionFactory");
        }
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // Each string is written only when non-null, so a null field produces no element and
        // readFromXml finds no child for it.
        if (url != null) {
            XMLUtils.streamTagAndChild(ps, TAG_URL, url);
        }
        if (username != null) {
            XMLUtils.streamTagAndChild(ps, TAG_USERNAME, username);
        }
        if (password != null) {
            // A failed encryption is logged and the Password element is left out, so the asset is
            // saved without a password instead of failing the write.
            try {
                XMLUtils.streamTagAndChild(ps, TAG_PASSWORD, AssetUtils.encrypt(password));
            } catch (Exception e) {
                logger.error("Error encrypting password: " + e.getMessage(), e);
            }
        }
        if (jndiAsset != null) {
            // The nested asset is wrapped in its own Context or ConnectionFactory element, which
            // is the element readFromXml looks for.
            XMLUtils.streamOpenTag(ps, TAG_CONTEXT);
            context.getAssetClassRegistry().writeAssetToXml(context, ps, jndiAsset);
            XMLUtils.streamCloseTag(ps, TAG_CONTEXT);
        }
        if (connectionFactoryAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_CONNECTONFACTORY);
            context.getAssetClassRegistry().writeAssetToXml(context, ps, connectionFactoryAsset);
            XMLUtils.streamCloseTag(ps, TAG_CONNECTONFACTORY);
        }
    }

    @Override
    public void runDiscovery(AssetContext context, ProgressCallback progress, TibjmsAdmin instance) throws LisaException, InterruptedException {
        TibjmsAdminUtils.runDiscovery(context, progress, instance, this);
    }

    @Override
    public String generateName(AssetContext context) {
        return ModuleTibco.resources.get("asset.name.tibco.admin", new String[]{url});
    }

    /**
     * Equality uses password, url and username only; two assets with the same three strings are
     * equal even when their nested JNDI or connection factory assets differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TibjmsAdminAsset that = (TibjmsAdminAsset) o;

        if (password != null ? !password.equals(that.password) : that.password != null) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }
        if (username != null ? !username.equals(that.username) : that.username != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiplier of 31, a null field
        // counting as 0; with all three null the result is 0.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
