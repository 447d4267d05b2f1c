/*
 * Keeps one process-wide CORBA ORB and uses it to turn stringified references and CosNaming names
 * into typed stubs. getInstance creates the ORB lazily. If setServer was called first, the
 * constructor also activates the root POA manager and runs the ORB on its own thread. Every lookup
 * goes through resolveCorbaLocURL, which turns a URL or IOR into an object reference, and then
 * through narrow. narrow calls the given Helper class's static narrow method by reflection and
 * checks the result against the expected interface. bind, unbind, resolveName and parseNS each
 * resolve a naming context this way first, then convert slash-separated names with
 * getNameComponent.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.test.Environment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;

/**
 * This singleton is responsible for the talking to CORBA.
 *
 */
public final class CorbaOrbWrapper
{
	private static final Log log = LogFactory.getLog(CorbaOrbWrapper.class.getName());
	/**
	 * The constructor reads this once, so it only affects ORB startup if it is set before the
	 * first getInstance call.
	 */
	private static boolean isServer = false;
	/**
	 * Created under the class lock in getInstance. shutdown never resets it; it only clears the
	 * orb inside it.
	 */
	private static CorbaOrbWrapper ourInstance;

	/**
	 * Set by the constructor and set to null by shutdownOrb. Every resolve and narrow goes through
	 * it.
	 */
	private ORB orb;

	/**
	 * Returns the singleton of the orb.  orb will be startup
	 * if it isn't already.
	 *
	 * @return the orb
	 * @throws CorbaOrbWrapperException if there was a problem with the orb startup
	 */
	public static synchronized CorbaOrbWrapper getInstance() throws CorbaOrbWrapperException {
		// If the constructor throws, ourInstance stays null, so the next call tries to start the
		// ORB again.
		if (ourInstance == null) {
			ourInstance = new CorbaOrbWrapper();
		}
		return ourInstance;
	}

	/**
	 * Tells if we are running in server mode or client mode.  If running
	 * in server mode we startup the orb.  certian things will change
	 * during server mode, otherwise this is used throughout as if
	 * false
	 * @return false is client mode, true if server mode
	 */
	public static boolean isServer() {
		return isServer;
	}

	/**
	 * Used to tell this thing to be in server mode.  This call should
	 * occur before the first call to getInstance()
	 */
	public static void setServer() {
		isServer = true;
	}

	/**
	 * Returns the orb
	 *
	 * @return the orb
	 */
	public synchronized ORB getOrb() {
		return orb;
	}

	private CorbaOrbWrapper() throws CorbaOrbWrapperException {
		try {
			Properties properties = new Properties();
			String[] args = new String[0];
			// Empty args and properties leave the choice of ORB implementation and its settings to
			// system properties and the platform default.
			orb = ORB.init(args, properties);
			log.debug("ORB init complete");
			if (isServer()) {
				// Only server mode needs the POA. Its manager must be activated before objects
				// registered with it can receive requests.
				org.omg.CORBA.Object poaObj = orb.resolve_initial_references(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaOrbWrapper.str.0"));
				POA rootPOA = POAHelper.narrow(poaObj);
				rootPOA.the_POAManager().activate();
				log.debug("ORB initialized");
				// orb.run blocks until the ORB is shut down, so it runs on a separate thread to
				// let the constructor return. The log line after it marks the end of that run.
				new Thread(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaOrbWrapper.str.1")) {
					public void run() {
						log.debug("ORB starting");
	                    orb.run();
						log.debug("ORB shutdown");
	                }
				}.start();

			}
		} catch (InvalidName invalidName) {
			log.error("Unable to init Corba ORB", invalidName);
			throw new CorbaOrbWrapperException(invalidName);
		} catch (AdapterInactive adapterInactive) {
			log.error("Unable to init Corba ORB", adapterInactive);
			throw new CorbaOrbWrapperException(adapterInactive);
		}
	}

    /**
     * Should be called on shutdown of LISA to shutdown the ORB.
     */
    public static void shutdown(){
        // Does nothing if getInstance was never called. ourInstance is kept, so a later
        // getInstance returns this same wrapper with its orb cleared.
        if(ourInstance != null) {
            ourInstance.shutdownOrb();
        }        
    }

    private synchronized void shutdownOrb(){
        if(orb != null) {
            // false means shutdown does not wait for in-progress requests to complete before
            // destroy is called.
            orb.shutdown(false);

            try{
                // Failures from destroy are only logged, so orb is still cleared below.
                orb.destroy();
            }catch(Exception e){
                log.error("Unable to destry orb", e);
            }
        }

        orb = null;
    }

	/**
	 * Creates each intermediate context along a slash path, then binds the object under the full
	 * path, relative to the context named by nameCtxIOR. For "a/b/c" it calls bind_new_context for
	 * "a" and "a/b", ignoring AlreadyBound, then rebind for "a/b/c", which replaces any existing
	 * binding there.
	 */
	public void bind(String nameCtxIOR, String name, org.omg.CORBA.Object obj) throws CorbaOrbWrapperException, NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed {

		NamingContext namingContext = (NamingContext) resolveCorbaLocURL(nameCtxIOR, NamingContextHelper.class, NamingContext.class);

		StringTokenizer stringTokenizer = new StringTokenizer(name, "/");
		StringBuffer partial = new StringBuffer();
		while (stringTokenizer.hasMoreTokens()) {
			partial.append(stringTokenizer.nextToken());
			if (stringTokenizer.hasMoreTokens()) {
				try {
					// partial holds the whole path so far, so each context is created at its full
					// depth below the root context, not as a single component.
					namingContext.bind_new_context(getNameComponent(partial.toString()));
				} catch (AlreadyBound ex) {
					// ok
				}
				partial.append("/");
			} else {
				namingContext.rebind(getNameComponent(partial.toString()), obj);
			}
		}
	}

	/**
	 * Removes only the final binding. Contexts created by bind along the path stay in place.
	 */
	public void unbind(String nameCtxIOR, String name) throws CorbaOrbWrapperException, NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed {

		NamingContext namingContext = (NamingContext) resolveCorbaLocURL(nameCtxIOR,
		    NamingContextHelper.class,  NamingContext.class);

		NameComponent[] nameComponent = getNameComponent(name);
		namingContext.unbind(nameComponent);
	}

	/**
	 * Splits on '/' and then on the first '.' of each token into id and kind, so "a/b.c.d" becomes
	 * {id a, kind ""} and {id b, kind c.d}. StringTokenizer drops empty segments, so "a//b" gives
	 * two components.
	 */
	public static NameComponent[] getNameComponent(String name) {
		StringTokenizer stringTokenizer = new StringTokenizer(name, "/");
		int count = 0;
		// countTokens sizes the array before any token is consumed, so the count equals the number
		// of loop passes.
		NameComponent[] nc = new NameComponent[stringTokenizer.countTokens()];
		while (stringTokenizer.hasMoreTokens()) {
			String token = stringTokenizer.nextToken();
			int sep = token.indexOf(".");
			if (sep == -1) {
				nc[count] = new NameComponent(token, "");
			} else {
				nc[count] = new NameComponent(token.substring(0, sep), token.substring(sep + 1));
			}
			count++;
		}
		return nc;
	}

	/**
	 * Reverses getNameComponent: ids are joined by '/' and ".kind" is added only for non-empty
	 * kinds, so {a, ""},{b, c} gives "a/b.c".
	 */
	public static String getStringFromNameComponent(NameComponent[] name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length; i++) {
			NameComponent nameComponent = name[i];
			sb.append(nameComponent.id);
			if (nameComponent.kind != null && nameComponent.kind.length() > 0) {
				sb.append(".").append(nameComponent.kind);
			}
			if ((i + 1) < name.length) {
				sb.append("/");
			}
		}
		return sb.toString();
	}

	public Object resolveName(String nameCtxIOR, String name, String helper, String iface) throws CorbaOrbWrapperException, NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed, ClassNotFoundException {
		// Both classes are loaded and initialized through Environment's class loader. The helper
		// must provide a public static narrow(org.omg.CORBA.Object).
		return resolveNameWithClasses(nameCtxIOR, name, Class.forName(helper, true, Environment.getClassLoader()), Class.forName(iface, true, Environment.getClassLoader()));
	}

	private Object
            resolveNameWithClasses(String nameCtxIOR, String name, Class helper, Class iface)
			throws CorbaOrbWrapperException, NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed {

		NamingContext namingContext = (NamingContext) resolveCorbaLocURL(nameCtxIOR,
		    NamingContextHelper.class,  NamingContext.class);

		log.debug("Looking up: " + name + " of type " + iface);

		// The name is resolved relative to the context given by nameCtxIOR, and the raw reference
		// is then narrowed to the requested interface.
		return narrow(
                namingContext.resolve(getNameComponent(name)),
                helper,
                iface);
	}

	public Object resolveCorbaLocURL(String url, String helper, String iface) throws CorbaOrbWrapperException, ClassNotFoundException {
		// Loads helper and iface by name first, so a missing class surfaces as
		// ClassNotFoundException rather than as a wrapper exception.
		return resolveCorbaLocURL(url, Class.forName(helper, true, Environment.getClassLoader()), Class.forName(iface, true, Environment.getClassLoader()));
	}

	private synchronized Object resolveCorbaLocURL(String url, Class helper, Class iface) throws CorbaOrbWrapperException {
		try {
			log.debug("Resolving url " + url);

			// string_to_object accepts the stringified IOR:, corbaloc: and corbaname: forms.
			org.omg.CORBA.Object objLogin = orb.string_to_object(
                    url);

			if (objLogin == null) {
                throw new CorbaOrbWrapperException(
                        ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaOrbWrapper.str.2",url));
			}
			return narrow(objLogin, helper, iface);
		} catch (Exception ex) {
            // Exceptions from string_to_object and from narrow are wrapped again here with a
            // message naming the URL.
            throw new CorbaOrbWrapperException(
                    ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaOrbWrapper.str.3",url), ex);
		}
	}

	private synchronized Object
		narrow(org.omg.CORBA.Object objLogin, Class helper,	Class iface)
        throws CorbaOrbWrapperException 
    {
		try {
		    // The Helper's narrow is static, which is why invoke below passes null as the target.
		    Method m = helper.getMethod("narrow", new Class[]{org.omg.CORBA.Object.class});

			Object result = m.invoke(null, new Object[]{objLogin});
			// The narrowed object must be an instance of iface, otherwise the class names of both
			// are reported.
			if (!iface.isAssignableFrom(result.getClass())) {
                throw new CorbaOrbWrapperException(
                    ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaOrbWrapper.str.5",iface.getName(), result.getClass().getName()));
			} else {
			    // The reference is stringified and parsed with IOR only to log its profile details
			    // at debug level.
			    String iorString = orb.object_to_string((org.omg.CORBA.Object) result);
				log.debug("iorString = " + iorString);

			    log.debug(new IOR(iorString).toDebug());
				return result;
			}

		} catch (IllegalAccessException e) {
			log.error("Attempting to narrow " + objLogin, e);
			throw new CorbaOrbWrapperException(e);
		} catch (IllegalArgumentException e) {
			log.error("Attempting to narrow " + objLogin, e);
			throw new CorbaOrbWrapperException(e);
		} catch (NoSuchMethodException e) {
			log.error("Attempting to narrow " + objLogin, e);
			throw new CorbaOrbWrapperException(e);
		} catch (SecurityException e) {
			log.error("Attempting to narrow " + objLogin, e);
			throw new CorbaOrbWrapperException(e);
		} catch (InvocationTargetException e) {
			// The cause is unwrapped, so callers see the exception thrown by the Helper's narrow
			// itself, such as a type mismatch.
			throw new CorbaOrbWrapperException(e.getCause());
		}
	}

	/**
	 * Returns a tree: each element is an NSBinding for an object or an NSContext whose children
	 * hold its contents. Top-level entries have a null parent.
	 */
	public List parseNS(String nameCtxIOR) throws CorbaOrbWrapperException, NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed {
		NamingContext namingContext = (NamingContext)
            resolveCorbaLocURL(nameCtxIOR, NamingContextHelper.class,
                NamingContext.class);

		return parseNS0(namingContext, null);
	}

	private List parseNS0(NamingContext namingContext, NSContext parent) throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, CorbaOrbWrapperException {
		List children = new ArrayList();
		BindingIteratorHolder bi = new BindingIteratorHolder();
		BindingListHolder bl = new BindingListHolder();
		// Integer.MAX_VALUE asks for every binding in a single list, which is why the iterator
		// returned in bi is not read.
		namingContext.list(java.lang.Integer.MAX_VALUE, bl, bi);

		Binding[] bindings = bl.value;

		for (int i = 0; i < bindings.length; i++) {
			Binding binding = bindings[i];
			if (BindingType.nobject == binding.binding_type) {
				children.add(new NSBinding(parent, getStringFromNameComponent(binding.binding_name)));
			} else if (BindingType.ncontext == binding.binding_type) {
				NSContext context = new NSContext(parent, getStringFromNameComponent(binding.binding_name));
				// Descends depth-first into each sub-context, narrowed through
				// NamingContextHelper, and attaches the result as that context's children.
				List list = parseNS0(
                    (NamingContext) narrow(namingContext.resolve(binding.binding_name),
                        org.omg.CosNaming.NamingContextHelper.class,
                        org.omg.CosNaming.NamingContext.class), context);
				context.setChildren(list);
				children.add(context);
			}
		}

		return children;
	}

	/**
	 * Logs a parseNS tree at debug level, indenting two spaces per context depth.
	 */
	public static void printBindings(List list) {
        printBindings(list, "");
	}

    private static void printBindings(List list, String tabs) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof NSContext) {
                NSContext context = (NSContext) o;
                log.debug(tabs + "context = " + context);
                printBindings(context.getChildren(), tabs + "  ");
            } else if (o instanceof NSBinding) {
                NSBinding binding = (NSBinding) o;
                log.debug(tabs + "binding = " + binding);
            }
        }
    }
}
