/*
 * Describes a keystore file as an editable asset and turns it into a loaded
 * java.security.KeyStore. The four per-instance spec payloads hold type, provider, file name and
 * password; the public setters and getters read and write them, and createInstance reads them
 * through the AssetContext. createInstance first picks how to obtain the KeyStore, then opens the
 * file and loads it. runDiscovery takes an already created instance and saves one
 * KeyStoreKeyManagerAsset per key entry. toSslProps and fromSslProps map the same fields to and
 * from the standard javax.net.ssl system-property names.
 */
package com.ca.lisa.core.ssl.asset;

import com.ca.lisa.core.ssl.ModuleSsl;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DiscoveryAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecFileNamePayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This asset represents managed keystore assets.
 * A keystore asset is what is used as input for keymanagers and trustmanagers in order to obtain a
 * source of keys or trust information.
 */
@AssetClass(tag = KeyStoreAsset.TAG,
            type = "java.security.KeyStore",
            usages = AssetClassUsage.SELECTABLE,
            classI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.name.keystorefile",
            descriptionI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.desc.keystorefile",
            typeI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.type.keystore",
            categoryI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.category.ssl")
public class KeyStoreAsset extends AbstractSpecRuntimeAsset<KeyStore> implements DiscoveryAsset<KeyStore>
{
	/**
	 * Used as tag of the asset
	 */
	public static final String TAG = "KeyStore";
	
	/**
	 * Choices offered for the keystore type. The first choice carries a null value, which
	 * createInstance treats as "use KeyStore.getDefaultType()". The others pass jks, pkcs12 or
	 * jceks straight to KeyStore.getInstance.
	 */
	private static final SpecEnumPayload.StringSpec SPEC_TYPE = new SpecEnumPayload.StringSpec("Type",
		ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.0"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.1"),
			Spec.CATEGORY_ADVANCED, Arrays.asList(
				new FieldValueSpecImpl<String>(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.2"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.3"), null),
				new FieldValueSpecImpl<String>(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.4"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.5"), "jks"),
				new FieldValueSpecImpl<String>(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.6"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.7"), "pkcs12"),
				new FieldValueSpecImpl<String>(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.8"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.9"), "jceks")));

	/**
	 * Required file-name spec, shown in the basic category. Its chooser filter offers the jks and
	 * p12 extensions.
	 */
	private static final SpecPayload<String> SPEC_FILENAME = new SpecFileNamePayload("FileName",
		ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.10"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.11"), Spec.CATEGORY_BASIC, true,
		KeyStoreAsset.class.getSimpleName(), new SimpleFileFilter(new String[]{"jks", "p12"}, "Common Key Store file extensions"));

	private static final SpecPayload<String> SPEC_PASSWORD = new SpecPasswordPayload("Password",
		ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.12"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.13"), Spec.CATEGORY_BASIC);

	
	
	/**
	 * Each instance takes its own payloads from the shared static specs via cloneMetaData. The
	 * accessors below and createInstance use only these fields, never the static specs.
	 */
	private final SpecPayload<String> keystoreType = SPEC_TYPE.cloneMetaData();
	private final SpecPayload<String> provider = SslAssetConstants.SPEC_PROVIDER.cloneMetaData();
	private final SpecPayload<String> fileName = SPEC_FILENAME.cloneMetaData();
	private final SpecPayload<String> password = SPEC_PASSWORD.cloneMetaData();
	
	
	/**
	 * @see com.obvelor.lisa.asset.AbstractSpecRuntimeAsset#createSpecParameterList()
	 */
	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
	{
		// Returns the four payloads in this order as the asset's parameter list. A new payload
		// field must be added here to become one of the asset's parameters.
		return Arrays.asList(keystoreType, provider, fileName, password);
	}
	
	/**
	 * @see com.obvelor.lisa.asset.AbstractAsset#getType()
	 */
	@Override
	public String getType()
	{
		return "java.security.KeyStore";
	}
	
	/**
	 * @see com.obvelor.lisa.asset.RuntimeAsset#deepClone()
	 */
	@Override
	public Asset<KeyStore> deepClone()
	{
		// copyTo fills the fresh instance from this one, so a clone carries the same type,
		// provider, file and password values.
		return copyTo(new KeyStoreAsset());
	}

	/**
	 * @see com.obvelor.lisa.asset.Asset#generateName(com.obvelor.lisa.asset.AssetContext)
	 */
	@Override
	public String generateName(final AssetContext ac)
	{
		// The name is the last element of the configured path. For example, /certs/client.jks
		// gives client.jks. A null or empty file name gives a localized fallback text instead.
		final String file = fileName.getValueInstance();
		if (StrUtil.isEmpty(file))
		{
			return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.29");
		}
		
		Path p = FileSystems.getDefault().getPath(file);
		return p.getFileName().toString();
	}

	public void setKeystoreType(final String keystoreType)
	{
		this.keystoreType.setValueInstance(keystoreType);
	}
	
	public String getKeystoreType()
	{
		return keystoreType.getValueInstance();
	}
	
	
	public void setProvider(final String provider)
	{
		this.provider.setValueInstance(provider);
	}
	
	public String getProvider()
	{
		return provider.getValueInstance();
	}
	
	
	public void setFileName(final String fileName)
	{
		this.fileName.setValueInstance(fileName);
	}
	
	public String getFilename()
	{
		return fileName.getValueInstance();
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
	 * @see RuntimeAsset#createInstance(AssetContext, ProgressCallback)
	 */
	@Override
	public KeyStore createInstance(final AssetContext ac, @Nullable final ProgressCallback progress) throws LisaException
	{
		KeyStore keystore;
		
		// Three cases follow. A null type uses the platform default type and ignores any provider
		// that is set. A type with no provider lets the JCA pick a provider. A type with a
		// provider asks that named provider only, and an unknown provider name fails with
		// NoSuchProviderException.
		final String type = keystoreType.getValueInstance(ac);
		final String provider = this.provider.getValueInstance(ac);
		if (type == null)
		{
			if (progress != null)
			{
			progress.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.14"));
			}
			
			try
			{
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			}
			catch (KeyStoreException e)
			{
				throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.15", e.getMessage()), e);
			}
		}
		else if (provider == null)
		{
			if (progress != null)
			{
				progress.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.16", type));
			}
			
			try
			{
				keystore = KeyStore.getInstance(type);
			}
			catch (KeyStoreException e)
			{
				throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.17", type, e.getMessage()), e);
			}
		}
		else
		{
			if (progress != null)
			{
				progress.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.18", type, provider));
			}
			
			try
			{
				keystore = KeyStore.getInstance(type, provider);
			}
			catch (KeyStoreException e)
			{
				throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.19", type, e.getMessage()), e);
			}
			catch (NoSuchProviderException e)
			{
				throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.20", provider, e.getMessage()), e);
			}
		}
		
		// The file and password are read only after the KeyStore object exists, so an unsupported
		// type or provider fails before the file is opened.
		final String fileName = this.fileName.getValueInstance(ac);
		final String password = this.password.getValueInstance(ac);
		
		if (progress != null)
		{
			// Progress moves to 0.25 before the file is opened and to 0.5 once it is open and
			// loading begins.
			progress.setDeterminate(0.25D);
			progress.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.21", fileName));	 
		}		

		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(fileName);

			if (progress != null)
			{
				progress.setDeterminate(0.5D);
				progress.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.22"));
			}
			
			// A null password is passed to KeyStore.load as a null char array rather than an empty
			// one.
			keystore.load(stream, password == null ? null : password.toCharArray());
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException because it is a subclass of it,
			// so a missing file gets its own message.
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.23", fileName), e);
		}
		catch (IOException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.24", fileName, e.getMessage()), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.25", fileName, e.getMessage()), e);
		}
		catch (CertificateException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.26", fileName, e.getMessage()), e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					// A failure to close the stream is swallowed, so it cannot replace the loaded
					// keystore or an exception already being thrown from the try block.
					stream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return keystore;
	}

	/**
	 * @see com.obvelor.lisa.asset.ui.OptionalEditor#getEditorPlugin(AssetContext, boolean)
	 */
	@Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext ac, final boolean readOnly)
	{
		return new SpecPayloadEditorPluginImpl(ac, this, readOnly);
	}



	/**
	 * @see DiscoveryAsset#runDiscovery(AssetContext, ProgressCallback, Object)
	 */
	@Override
	public void runDiscovery(final AssetContext ac, final ProgressCallback progress, final KeyStore instance) throws LisaException, InterruptedException
	{
		// Walks the aliases of the given instance, not of a keystore created from this asset's
		// fields.
		final Enumeration<String> aliases;
		try
		{
			aliases = instance.aliases();
		}
		catch (KeyStoreException e)
		{
			throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.27", e.getMessage()), e);
		}
		
		while (aliases.hasMoreElements())
		{
			final String alias = aliases.nextElement();
			try
			{
				// Only key entries become key-manager assets, and certificate-only entries are
				// skipped. Each new asset points back to this keystore asset and reuses the
				// keystore password as its key password. The first KeyStoreException stops the
				// walk, and assets already saved stay saved.
				if (instance.isKeyEntry(alias))
				{
					final KeyStoreKeyManagerAsset asset = new KeyStoreKeyManagerAsset();
					asset.setKeystore(this);
					asset.setAlias(alias);
					asset.setPassword(getPassword());
					ac.getAssetDatabase().saveAsset(ac, asset);
				}
			}
			catch (KeyStoreException e)
			{
				throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.28", alias, e.getMessage()), e);
			}
		}
	}
	
	
	
	/**
	 * Builds standard JSSE property entries: the trustStore names when trust is true, the keyStore
	 * names otherwise. The file entry is always put, even with a null value. Type and password are
	 * put only when set, and the provider is not exported. For example, trust=true with file
	 * a.jks, no type and password x gives javax.net.ssl.trustStore=a.jks and
	 * javax.net.ssl.trustStorePassword=x.
	 */
	public Map<String, String> toSslProps(boolean trust)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		map.put(fileProp(trust), getFilename());
		
		final String type = getKeystoreType();
		if (type != null)
		{
			map.put(typeProp(trust), type);
		}
		
		final String pass = getPassword();
		if (pass != null)
		{
			map.put(passProp(trust), pass);
		}
		
		return map;
	}
	
	
	/**
	 * Inverse of toSslProps. It returns null when the map has no file entry for the chosen prefix.
	 * Otherwise it returns a new asset with the file set and, where present, the type and
	 * password; the provider is left unset.
	 */
	public static KeyStoreAsset fromSslProps(Map<String, String> map, boolean trust)
	{
		final String file = map.get(fileProp(trust));
		if (file == null)
		{
			return null;
		}
		
		KeyStoreAsset asset = new KeyStoreAsset();
		asset.setFileName(file);
		
		final String type = map.get(typeProp(trust));
		if (type != null)
		{
			asset.setKeystoreType(type);
		}
		
		final String pass = map.get(passProp(trust));
		if (pass != null)
		{
			asset.setPassword(pass);
		}
		
		return asset;
	}
	
	
	/**
	 * These helpers map the trust flag to the trustStore or keyStore property names, keeping
	 * toSslProps and fromSslProps on identical keys.
	 */
	private static String fileProp(boolean trust)
	{
		return trust ? "javax.net.ssl.trustStore" : "javax.net.ssl.keyStore";
	}
	
	private static String typeProp(boolean trust)
	{
		return trust ? "javax.net.ssl.trustStoreType" : "javax.net.ssl.keyStoreType";
	}
	
	private static String passProp(boolean trust)
	{
		return trust ? "javax.net.ssl.trustStorePassword" : "javax.net.ssl.keyStorePassword";
	}
	
}
