/*
 * Turns a CORBA reference string and an interface class name into either a live stub or a
 * dynamic-execution object that records the same lookup as calls. The string picks the route.
 * corbaname: URLs and IOR strings with a '#' name part go through a naming service with
 * resolveName; anything else is resolved directly with resolveCorbaLocURL. The Helper class name
 * is the interface name plus "Helper" in each route. The ComplexObj variants record getInstance on
 * a CorbaFinder object and a resolve call on its result. getResolveCall and
 * getCorbaObjectFromFullObj later walk that same two-level chain to reach the stub. The string
 * helpers split corbaname: URLs and build a readable summary of an IOR.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class CorbaUtils {
	private static final Log log = LogFactory.getLog(CorbaUtils.class.getName());

	public static ComplexObj generateComplexObject(TestExec testExec, String objIOR, String className)
	  throws NotFound, InvalidName, CannotProceed, CorbaOrbWrapperException, ClassNotFoundException
    {

		// Resolves the reference, then wraps the stub in a ComplexObj that holds it as its value,
		// with no calls recorded.
		org.omg.CORBA.Object object = generateCorbaObject2(testExec, objIOR, className);
        return generateComplexObject(object);
	}

	public static ComplexObj generateComplexObject(org.omg.CORBA.Object object) {
		// The dynamic object is typed by the stub's runtime class, not by the requested interface
		// name.
		ComplexObj d = (ComplexObj) DynObject.makeDynObjectOf(object.getClass());
		d.setValue(object);
		return d;
	}

	public static org.omg.CORBA.Object generateCorbaObject2(TestExec testExec, String objIOR, String className)
	  throws NotFound, InvalidName, CannotProceed, CorbaOrbWrapperException, ClassNotFoundException
    {

		// Example: "corbaname::host:2809#a/b" resolves "a/b" in the context at
		// "corbaloc::host:2809". For "IOR:...#a/b", the part before '#' is used as the naming
		// context.
		if (objIOR.startsWith("corbaname:")) {
			return createNameServerCorbaObj(testExec, getCorbaLocFromCorbaName(objIOR), getNameFromCorbaName(objIOR), className);
		} else if (objIOR.startsWith("IOR:") && objIOR.indexOf('#') > -1) {
			return createNameServerCorbaObj(testExec, getIORFromIORName(objIOR), getNameFromCorbaName(objIOR), className);
		} else {
			return createDirectCorbaObj(testExec, objIOR, className);
		}
	}

	/**
	 * Returns the recorded call chain instead of a stub. Unlike generateCorbaObject2, its routes
	 * do not pass the strings through parseInState.
	 */
	public static ComplexObj generateCorbaObject(TestExec testExec, String objIOR, String className) throws DynExecEx, ClassNotFoundException {

		if (objIOR.startsWith("corbaname:")) {
			return createNameServerDynObj(testExec, getCorbaLocFromCorbaName(objIOR), getNameFromCorbaName(objIOR), className);
		} else if (objIOR.startsWith("IOR:") && objIOR.indexOf('#') > -1) {
			return createNameServerDynObj(testExec, getIORFromIORName(objIOR), getNameFromCorbaName(objIOR), className);
		} else {
			return createDirectDynObj(testExec, objIOR, className);
		}
	}

	private static org.omg.CORBA.Object createDirectCorbaObj(TestExec testExec, String ior, String serviceClass) throws CorbaOrbWrapperException, ClassNotFoundException {
		// Only the reference is passed through parseInState; the class name is used as given.
		return (org.omg.CORBA.Object) CorbaOrbWrapper.getInstance().resolveCorbaLocURL(testExec.parseInState(ior), "" + serviceClass + "Helper", serviceClass);
	}

	private static ComplexObj createDirectDynObj(TestExec testExec, String ior, String serviceClass) throws ClassNotFoundException, DynExecEx {
		// CorbaFinder is loaded through Environment's class loader, so the object is built for the
		// class that loader sees.
		ComplexObj d = (ComplexObj) DynObject.makeDynObjectOf(Class.forName(CorbaFinder.class.getName(), true, Environment.getClassLoader()));

		Callable callable = d.findCall("getInstance", new Class[]{});
		Call call = (Call) callable.makeExecutableCall();
		// getInstance runs immediately, and its result, the finder instance as a ComplexObj,
		// becomes the target of the resolve call.
		call.execute(testExec);
		d.addCall(call);

		ComplexObj orb = (ComplexObj) call.getResult();

        // The Class-typed overload is chosen, so the Helper and interface are loaded here and
        // passed as values. A missing class fails before any remote call.
        Callable resCall = orb.findCall("resolveCorbaLocURL", new Class[]{String.class, Class.class, Class.class});
		Call resolve = (Call) resCall.makeExecutableCall();
		resolve.setParameter(0, DynObject.makeDynObjectFrom(String.class, ior));
		resolve.setParameter(1, DynObject.makeDynObjectFrom(Class.class, Class.forName("" + serviceClass + "Helper", true, Environment.getClassLoader())));        
		resolve.setParameter(2, DynObject.makeDynObjectFrom(Class.class, Class.forName(serviceClass, true, Environment.getClassLoader())));
		resolve.execute(testExec);
		// A failed resolve is thrown instead of recorded, so only a successful call is added to
		// the chain.
		if (resolve.didCallThrowEx()) {
			throw resolve.getCallEx();
		}
		// Adding resolve to orb, not to d, builds the chain d, then getInstance result, then
		// resolve, which getResolveCall reads.
		orb.addCall(resolve);

		return d;
	}

	private static org.omg.CORBA.Object createNameServerCorbaObj(TestExec testExec, String nsIOR, String name, String serviceClass) throws ClassNotFoundException, CorbaOrbWrapperException, NotFound, InvalidName, CannotProceed {
		return (org.omg.CORBA.Object) CorbaOrbWrapper.getInstance().resolveName(testExec.parseInState(nsIOR), testExec.parseInState(name), "" + serviceClass + "Helper", serviceClass);
	}

	private static ComplexObj createNameServerDynObj(TestExec testExec, String nsIOR, String name, String serviceClass)
			throws ClassNotFoundException, DynExecEx {
		ComplexObj d = (ComplexObj) DynObject.makeDynObjectOf(Class.forName(CorbaFinder.class.getName(),true, Environment.getClassLoader()));

		Callable callable = d.findCall("getInstance", new Class[]{});
		Call call = (Call) callable.makeExecutableCall();
		call.execute(testExec);
		d.addCall(call);

		ComplexObj orb = (ComplexObj) call.getResult();

		// The string overload is chosen here, so the Helper and interface names are loaded inside
		// resolveName when it executes.
		Callable resCall = orb.findCall("resolveName", new Class[]{String.class, String.class, String.class, String.class});
		Call resolve = (Call) resCall.makeExecutableCall();
		resolve.setParameter(0, DynObject.makeDynObjectFrom(String.class, nsIOR));
		resolve.setParameter(1, DynObject.makeDynObjectFrom(String.class, name));
		resolve.setParameter(2, DynObject.makeDynObjectFrom(String.class, "" + serviceClass + "Helper"));
		resolve.setParameter(3, DynObject.makeDynObjectFrom(String.class, serviceClass));
		resolve.execute(testExec);
		if (resolve.didCallThrowEx()) {
			throw resolve.getCallEx();
		}
		orb.addCall(resolve);

		return d;
	}

	private static Call getResolveCall(ComplexObj fullObj, TestExec ts) throws DynExecEx {
		// Expects the chain built above: the first call on fullObj yields the finder, and the
		// finder's first call is the resolve. Only the first call is run on demand; the resolve
		// call is returned unrun.
		Call one = fullObj.getCalls().get(0);
		if (!one.isCallMade()) {
			one.execute(ts);
		}
		if (one.didCallThrowEx()) {
			throw one.getCallEx();
		}

		Call two = one.getResult().getCalls().get(0);
		return two;
	}

    /**
     * Used to xfer the calls from one full object to another.  Clones
     * of the calls made on the resolved corba object of the first
     * object are added to the resolved corba object of the second.
     */
    public void xferCalls(ComplexObj from, ComplexObj to, TestExec ts) throws DynExecEx, CloneNotSupportedException {
        // Both chains are reached through getResolveCall, which runs their first call if needed.
        // The calls keep their recorded order.
        List calls = getResolveCall(from, ts).getResult().getCalls();

        for(Iterator iterator = calls.iterator(); iterator.hasNext();) {
            Call call = (Call) iterator.next();
            getResolveCall(to, ts).getResult().addCall((Call) call.clone());
        }
    }

	public static ComplexObj getCorbaObjectFromFullObj(ComplexObj fullObj, TestExec ts) throws DynExecEx {
		Call c = getResolveCall(fullObj, ts);

		// Runs the resolve only if it has not run yet; otherwise its stored result or exception is
		// reused.
		if (!c.isCallMade()) {
			c.execute(ts);
		}
		if (c.didCallThrowEx()) {
			throw c.getCallEx();
		}

		return (ComplexObj) c.getResult();
	}

    /**
     * Used to obtain the result of the last call made on the object.
     *
     * @param fullObj The full object from the grid cell
     * @return the result of the last call, or the object itself if no calls were made
     */
    public static DynObject getLastCall(ComplexObj fullObj) {

		int size = fullObj.getCalls().size();
		if (size == 0) {
			return fullObj;
		}
		return fullObj.getCalls().get(size - 1).getResult();
	}

	public static boolean isClassAvailable(String className) {
		try {
			// Any Exception from loading, such as ClassNotFoundException, results in false.
			Class.forName(className, true, Environment.getClassLoader());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static String getCorbaLocFromCorbaName(String url) {

		// The prefix is cut by length without a check, so url must start with "corbaname:".
		// Example: "corbaname::host:2809#a/b" gives "corbaloc::host:2809"; without '#' the whole
		// remainder is kept.
		url = url.substring("corbaname:".length());
		int delimiterIndex = url.indexOf('#');
		String corbalocString = null;
		if (delimiterIndex != -1) {
			corbalocString = "corbaloc:" + url.substring(0, delimiterIndex) + "";
		} else {
			corbalocString = "corbaloc:" + url.substring(0, url.length()) + "";
		}
		return corbalocString;
	}

	public static String getNameFromCorbaName(String url) {

		int delimiterIndex = url.indexOf('#');
		// Returns everything after the first '#'. With no '#', indexOf gives -1, so the whole
		// string is returned.
		return url.substring(delimiterIndex + 1);
	}

	public static String getIORFromIORName(String url) {
		int delimiterIndex = url.indexOf('#');
		if (delimiterIndex != -1) {
			return url.substring(0, delimiterIndex);
		} else {
			return url;
		}
	}

	/**
	 * corbaloc:, corbaname: and unrecognized strings come back unchanged. For an IOR, each profile
	 * becomes major.minor@host:port/key plus any '#name' suffix, and profiles are joined by
	 * commas. Then " | class | original" is appended. If IOR parsing throws, the original string
	 * is returned.
	 */
	public static String getNiceIORString(String oldIOR, String classname) {
		if (oldIOR.startsWith("corbaloc:")) {
			return oldIOR;
		} else if (oldIOR.startsWith("corbaname:")) {
			return oldIOR;
		} else if (oldIOR.startsWith("IOR:")) {
			String name = "";
			if(oldIOR.contains("#"))
			    name = oldIOR.substring(oldIOR.indexOf("#"));
			try {
				IOR ior = new IOR(oldIOR);
				long numProfiles = ior.getNumProfiles();
				StringBuffer sb = new StringBuffer();
				for (long i = 0; i < numProfiles; i++) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append(ior.getProfileMajorVersion(i)).append(".").append(ior.getProfileMinorVersion(i)).append("@").append(ior.getProfileIP(i)).append(":").append(ior.getProfilePort(i)).append("/").append(stringifyKey(ior.getProfileKey(i))).append(name);
				}
				sb.append(" | ").append(classname).append(" | ").append(oldIOR);
				return sb.toString();
			} catch (Exception e) {
				log.debug("Unable to parse IOR into it's parts", e);
				return oldIOR;
			}
		} else {
			return oldIOR;
		}
	}

	/**
	 * Keeps only letters, digits and space characters of the object key so it prints readably.
	 * Other characters are dropped, not escaped.
	 */
	private static String stringifyKey(String key){
		StringBuilder results = new StringBuilder(key.length());
		char[] chars = key.toCharArray();

		for(int i = 0; i < chars.length; i++){
			char c = chars[i];
			if(Character.isLetterOrDigit(c) || Character.isSpaceChar(c)){
				results.append(c);
			}
		}

		return results.toString();
	}

    @NonNls
	public static void main(String[] args) {
		System.out.println(getNiceIORString("IOR:00ffffff0000001d49444c3a536d4775692f536d477569496e746572666163653a312e30000dda70000000010000000000000030000100000000000d31302e33302e3130302e3633004d456e000000144f4fabac00000000000000010000000000007fff", "Class"));
		System.out.println(getNiceIORString("IOR:00ffffff0000001d49444c3a536d4775692f536d477569496e746572666163653a312e30000dda70000000010000000000000030000100000000000d31302e33302e3130302e3633004d456e000000144f4fabac00000000000000010000000000007fff#foo/bar", "Class"));

		// SampleNSNode
		System.out.println(getNiceIORString("IOR:000000000000002b49444c3a6f6d672e6f72672f436f734e616d696e672f4e616d696e67436f6e746578744578743a312e300000000000010000000000000096000102000000000931302e302e322e330000cb2000000045afabcb00000000206348848b00000001000000000000000200000008526f6f74504f41000000000d544e616d65536572766963650000000000000008000000010000000114000000000000020000000100000020000000000001000100000002050100010001002000010109000000010001010000000026000000020002", "Class"));
		// Test Node
		System.out.println(getNiceIORString("IOR:000000000000001b49444c3a546573742f54657374496e746572666163653a312e300000000000010000000000000082000102000000000931302e302e322e330000f6e700000031afabcb000000002063585f8900000001000000000000000100000008526f6f74504f410000000008000000010000000014000000000000020000000100000020000000000001000100000002050100010001002000010109000000010001010000000026000000020002", "Class"));
	}
}
