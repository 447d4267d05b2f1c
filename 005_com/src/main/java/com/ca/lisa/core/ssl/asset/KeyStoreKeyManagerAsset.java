/*
 * Builds a KeyManager array from a keystore asset, an optional key alias and a key password.
 * createInstance loads the keystore through the inherited keystore parameter and initialises a
 * default-algorithm KeyManagerFactory with the password. When an alias is set, it wraps the first
 * manager so client authentication always presents that alias. The asset is created either by
 * KeyStoreAsset.runDiscovery or by autoConfigure, both of which copy the keystore password into
 * this asset.
 */
package com.ca.lisa.core.ssl.asset;

import com.ca.lisa.core.ssl.ModuleSsl;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.test.LisaException;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Asset used for obtaining key managers given a keystore, an alias within and a password.
 */
@AssetClass(
	tag = KeyStoreKeyManagerAsset.TAG,
	type = "[Ljavax.net.ssl.KeyManager;",
	usages = AssetClassUsage.SELECTABLE,
	classI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.name.keymanager",
	descriptionI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.desc.keymanager",
	typeI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.type.keymanager",
	categoryI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.category.ssl")
@AutoConfigurableAssetClass(parameterTypes =
{
	"java.security.KeyStore"
})

public class KeyStoreKeyManagerAsset extends AbstractManagerAsset<KeyManager[]> implements AutoConfigurableAsset<KeyManager[]>
{
	public static final String TAG = "KeyManager";
	
	private static final SpecPayload<String> SPEC_ALIAS = new SpecStringPayload(
		"Alias", ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.0"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.1"),
		Spec.CATEGORY_ADVANCED, false, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD);
	// Reuses KeyStoreAsset's label resource for the password but has its own description, and sits
	// in the advanced category.
	private static final SpecPayload<String> SPEC_PASSWORD = new SpecPasswordPayload("Password",
		ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.12"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.2"), Spec.CATEGORY_ADVANCED);
	
	private final SpecPayload<String> alias = SPEC_ALIAS.cloneMetaData();
	private final SpecPayload<String> password = SPEC_PASSWORD.cloneMetaData();
	
	
	/**
	 * @see com.obvelor.lisa.asset.AbstractSpecRuntimeAsset#createSpecParameterList()
	 */
	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
	{
		// keystore is the inherited keystore parameter and comes first, followed by alias and
		// password.
		return Arrays.asList(keystore, alias, password);
	}
	
	
	public void setAlias(final String alias)
	{
		this.alias.setValueInstance(alias);
	}
	
	public String getAlias()
	{
		return alias.getValueInstance();
	}
	
	
	public void setPassword(final String password)
	{
		this.password.setValueInstance(password);
	}
	
	public String getPassword()
	{
		return password.getValueInstance();
	}
	
	
	/**
	 * @see com.obvelor.lisa.asset.AbstractAsset#getType()
	 */
	@Override
	public String getType()
	{
		return "[Ljavax.net.ssl.KeyManager;";
	}
	
	/**
	 * @see com.obvelor.lisa.asset.RuntimeAsset#deepClone()
	 */
	@Override
	public Asset<KeyManager[]> deepClone()
	{
		return copyTo(new KeyStoreKeyManagerAsset());
	}
	
	
	/**
	 * @see com.obvelor.lisa.asset.Asset#generateName(com.obvelor.lisa.asset.AssetContext)
	 */
	@Override
	public String generateName(final AssetContext ac)
	{
		// Prefixes the base name with the alias. For example, alias mykey and base name X give
		// mykey@X, and a null alias renders as the text null.
		return alias.getValueInstance() + "@" + super.generateName(ac);
	}
	
	/**
	 * @see com.obvelor.lisa.asset.RuntimeAsset#createInstance(com.obvelor.lisa.asset.AssetContext, ProgressCallback)
	 */
	@Override
	public KeyManager[] createInstance(final AssetContext ac, @Nullable final ProgressCallback pc) throws LisaException
	{
		// The keystore is created first, with a progress callback wrapped to the range 0.0 to
		// 0.25.
		final KeyStore keystore = createKeystoreInstance(ac, ProgressUtils.wrap(pc, 0.0D, 0.25D));
		final String alias = this.alias.getValueInstance(ac);
		final String password = this.password.getValueInstance(ac);
		
		final KeyManagerFactory kmf;
		try
		{
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.3", e.getMessage()), e);
		}
		
		try
		{
			// KeyManagerFactory.init takes one password for recovering the keys in the store. A
			// wrong password surfaces as UnrecoverableKeyException, whose message names the alias.
			kmf.init(keystore, password == null ? null : password.toCharArray());
		}
		catch (KeyStoreException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.4", e.getMessage()), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.5", e.getMessage()), e);
		}
		catch (UnrecoverableKeyException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.6", alias, e.getMessage()), e);
		}
		
		final KeyManager[] managers = kmf.getKeyManagers();
		// With no alias, the factory's managers are returned unchanged and the JSSE default alias
		// selection applies. With an alias, only the first manager is replaced, and it must be an
		// X509KeyManager or creation fails.
		if (alias != null)
		{
			if (managers[0] instanceof X509KeyManager)
			{
				managers[0] = new ExplicitAliasX509KeyManager((X509KeyManager) managers[0], alias);
			}
			else
			{
				throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.7", managers[0].getClass()), null);
			}
		}
		
		return managers;
	}


	/**
	 * @see com.obvelor.lisa.asset.AutoConfigurableAsset#autoConfigure(com.obvelor.lisa.asset.AssetContext, java.util.List)
	 */
	@Override
	public boolean autoConfigure(final AssetContext ac, final List<Asset<?>> params) throws LisaException
	{
		// params.get(0) is the single KeyStore-typed asset declared in
		// @AutoConfigurableAssetClass. The password is copied only when that asset is a
		// KeyStoreAsset, and other keystore assets leave the password unchanged.
		final Asset<? extends KeyStore> keystore = (Asset<? extends KeyStore>) params.get(0);
		setKeystore(keystore);
		if (keystore instanceof KeyStoreAsset)
		{
			setPassword(((KeyStoreAsset) keystore).getPassword());
		}
		
		return true; //always return true in "auto config"
	}

	
	
	
	/**
	 * Key manager that always picks the configured alias for client authentication
	 * and delegates everything else.
	 */
	private static class ExplicitAliasX509KeyManager implements X509KeyManager
	{
		/**
		 * Holds the factory-built manager that does all the real work, and the alias to force on
		 * the client side.
		 */
		private final X509KeyManager delegate;
		private final String keyAlias;
		
		private ExplicitAliasX509KeyManager(final X509KeyManager delegate, final String keyAlias)
		{
			this.delegate = delegate;
			this.keyAlias = keyAlias;
		}
		
		@Override
		public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket)
		{
			// Returns the configured alias for every request, whatever key types or issuers are
			// asked for. The alias is not checked against the store here, so a missing alias shows
			// up only when its chain or key is fetched.
			return keyAlias;
		}
		
		@Override
		public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket)
		{
			// Server-side selection and every lookup below go to the delegate unchanged.
			return delegate.chooseServerAlias(keyType, issuers, socket);
		}
		
		@Override
		public X509Certificate[] getCertificateChain(final String alias)
		{
			return delegate.getCertificateChain(alias);
		}
		
		@Override
		public String[] getClientAliases(final String keyType, final Principal[] issuers)
		{
			return delegate.getClientAliases(keyType, issuers);
		}
		
		@Override
		public PrivateKey getPrivateKey(final String alias)
		{
			return delegate.getPrivateKey(alias);
		}
		
		@Override
		public String[] getServerAliases(final String keyType, final Principal[] issuers)
		{
			return delegate.getServerAliases(keyType, issuers);
		}
	}
	
	
}
