package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse;
import com.obvelor.lisa.ejb.EJBNode;
import com.obvelor.lisa.ejb.OfflineEJBNode;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.exception.ErrorCode;
import com.obvelor.lisa.pathfinder.exception.PathfinderException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.CommunicationException;
import javax.naming.Context;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for creating EJB baseline steps using the EJB
 * client invokable code to create an EJB step.
 * <p>
 */
public class EjbExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder<EjbBaselineBuildSession> {

	private static final Log LOG = LogFactory.getLog(EjbExpandedBaselineBuilder.class);
	private static final String CALL_RESPONSE = "call_response";
	private static final Map<Class<?>, Class<?>> PRIMITIVE_CLASSES;
	static {
		PRIMITIVE_CLASSES = new HashMap<Class<?>, Class<?>>();
		PRIMITIVE_CLASSES.put(byte.class, Byte.class);
		PRIMITIVE_CLASSES.put(char.class, Character.class);
		PRIMITIVE_CLASSES.put(double.class, Double.class);
		PRIMITIVE_CLASSES.put(float.class, Float.class);
		PRIMITIVE_CLASSES.put(int.class, Integer.class);
		PRIMITIVE_CLASSES.put(long.class, Long.class);
		PRIMITIVE_CLASSES.put(short.class, Short.class);
		PRIMITIVE_CLASSES.put(boolean.class, Boolean.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TestNode createStep(final TestCase test, final TransactionFrame frame, final String stepName) throws LisaException {
		final EjbInfo info = new EjbInfo(this.session, frame);
		if(!frame.isClientInvokable()) {
			final String errMsg = ModulePathfinder.resources.get("pathfinder.server.console.StatefulEJBStepBuilder.clientInvokable.error", new String[]{"EJB frame is not client invokable."});
			throw new PathfinderException(ErrorCode.ERR_EJB_NOT_CLIENT_INVOKE, errMsg, new Throwable(errMsg));
		}
		final OfflineEJBNode ejbNode = createEJBStep();
		ejbNode.setName(getStepName(frame));

		setJNDIInfo(info, ejbNode);
		try {
			populateFromLiveHandle(frame, info, ejbNode);
			addXMLConversionFilter(ejbNode);
			setupResponseComparison(ejbNode, frame);
			test.addNode(ejbNode);
		} catch (final ClassNotFoundException | NoClassDefFoundError ce) {
			final String errMsg = ModulePathfinder.resources.get("pathfinder.server.console.EjbExpandedBaselineBuilder.fallback.text.ClassNotFound", new String[]{ce.getMessage()});
			throw new PathfinderException(ErrorCode.ERR_EJB_CLASS_NOT_FOUND, errMsg);
		} catch (final ClassCastException cce) {
			final String errMsg = ModulePathfinder.resources.get("pathfinder.server.console.EjbExpandedBaselineBuilder.fallback.text.ClassCastEx", new String[]{});
			throw new PathfinderException(ErrorCode.ERR_EJB_CLASS_NOT_FOUND, errMsg);
		} catch (final CommunicationException cue) {
			final String errMsg = ModulePathfinder.resources.get("pathfinder.server.console.StatefulEJBStepBuilder.communication.error", new String[]{});
			throw new PathfinderException(ErrorCode.ERR_EJB_COMMUNICATION_FAIL, errMsg);
		} catch (final Exception e) {
			LOG.warn("Unable to create the LISA EJB test step.");
			final String errMsg = ModulePathfinder.resources.get("pathfinder.server.console.EjbExpandedBaselineBuilder.fallback.text", new String[]{});
			throw new PathfinderException(ErrorCode.ERR_EJB_CLASS_NOT_FOUND, errMsg);
		}
		ejbNode.setDocumentation(info.getDocumentation());
		return ejbNode;
	}

	/**
	 * Adds the filter to convert the object returned by the java call to XML
	 * used as the actual response.
	 *
	 * @param ejbNode The node to add the property to.
	 */
	private void addXMLConversionFilter(final TestNode ejbNode) {
		final FilterConvertObjToLastResponse filter = new FilterConvertObjToLastResponse();
		filter.setValueToFilterPropKey(CALL_RESPONSE);
		filter.setToXML(true);
		filter.setToPFXML(true);

		ejbNode.getFilters().add(filter);
	}

	/**
	 * Creates the base EJB test step.
	 *
	 * @return The EJB test step implementation.
	 */
	private static OfflineEJBNode createEJBStep() {
		final OfflineEJBNode ejbNode = new OfflineEJBNode();
		ejbNode.setKeepEJBHomeRef(false);
		ejbNode.setKeepEJBRef(true);
		ejbNode.setEJBLocalInterface(false);
		return ejbNode;
	}

	/**
	 * Updates the {@link OfflineEJBNode} with the jndi information for the EJB
	 * taken from the given {@link EjbInfo}.
	 *
	 * @param info
	 *          The EJBInfo that pertains to the transaction.
	 * @param ejbNode
	 *          The {@link OfflineEJBNode} representation of the EJB.
	 */
	private void setJNDIInfo(final EjbInfo info, final OfflineEJBNode ejbNode) {
		try (final ConfigEditSession session = new ConfigEditSession(this.configuration)) {
			final String jndiFactory = session.toProperty("JNDIFACTORY", info.getJndiFactory());
			final String jndiUrl = session.toUrlWithProperties(info.getJndiUrl(), "EJBSERVER", "EJBPORT");

			final String jndiPkgPrefixes = session.toProperty("JNDIPKGPREFIXES", info.getJndiPkgPrefixes());
			if(StringUtils.isEmpty(jndiFactory) && StringUtils.isEmpty(jndiPkgPrefixes)) {
				LOG.warn("Factory class name and JNDI URL Package prefixes are empty");
			}

			ejbNode.setJndiFactory(jndiFactory);
			ejbNode.setJndiServerURL(jndiUrl);
			ejbNode.setJndiName(info.getJndiName());
			ejbNode.setJndiPkgPrefixes(jndiPkgPrefixes);
			ejbNode.setUser(info.getPrincipal());
			ejbNode.setPassword(info.getCredentials());
			ejbNode.setHomelessSessionBean(info.isEjb3());
		}
	}

	/**
	 * Populates the given test node from the client
	 *
	 * @param frame The transaction frame
	 * @param ii The information about the EJB
	 * @param ejbNode The node that should be populated
	 */
	private void populateFromLiveHandle(final TransactionFrame frame, final EjbInfo ii, final OfflineEJBNode ejbNode) throws Exception {
		final ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(Environment.getClassLoader());

			// get the objects from the envirnoment
			final TestExec exec = TestExec.makeSimpleTestExec();
			final Context ctx = EJBNode.getContext(exec, ii.getJndiUrl(), ii.getJndiFactory(), ii.getJndiPkgPrefixes(), ii.getPrincipal(), ii.getCredentials());
			Object objectToDecorate = null;
			Class<?> realClass;
			final Class<?>[] paramTypes = deriveArgumentTypes(frame.getSignature());
			final Object[] args = getArguments(frame);

			if(ii.isEjb3()) {
				// Get the stateless interface
				objectToDecorate = EJBNode.getRemoteReference(exec, ctx, ii.getJndiName());
				realClass = objectToDecorate.getClass();
			} else {
				// Get the home and use reflection if we need the normal remote interface
				// We'll use this "live" handle to just 'introspect' what we need
				// then we will create an offline one that won't write to the bootstrapers
				final EJBHome home = EJBNode.getHome(exec, ctx, ii.getJndiName(), null);
				final Class<?> homeClass = home.getEJBMetaData().getHomeInterfaceClass();
				final Method crMeth = homeClass.getMethod("create");
				ejbNode.setHomeCall(new Call(null, crMeth));
				realClass = home.getEJBMetaData().getRemoteInterfaceClass();
			}

			// Create ComplexObj for the call
			final ComplexObj cobj = new ComplexObj(realClass, objectToDecorate);

			// Create the method using reflection from the real class
			final Method meth = realClass.getMethod(frame.getMethod(), paramTypes);

			// Create the DynExec Call object
			final Call call = new Call(cobj, meth);

			for(int i = 0; i < paramTypes.length; i++) {
				call.setParameter(i, EjbSupport.toDynObject(paramTypes[i], args[i]));
			}

			call.setReturnPropKey(CALL_RESPONSE);
			cobj.addCall(call);
			ejbNode.setEjb(cobj);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	/**
	 * Sets up the node with the appropriate comparison for verifying the actual
	 * response matches the expected response for the node.
	 *
	 * @param ejbNode The node to add the response comparison to.
	 * @throws Exception Something went wrong processing the parameters
	 */
	private void setupResponseComparison(final OfflineEJBNode ejbNode, final TransactionFrame frame) throws Exception {
		final String response = frame.getResponse();

		// TODO try to escape response?
		addResponseAssertion(ejbNode, response, response, false);
	}

	// Parses the parameter part of a VM method signature into classes
	private Class<?>[] deriveArgumentTypes(final String sig) throws Exception {
		final int par = sig.lastIndexOf(')');
		return vmToClass(sig.substring(1, par));
	}
    private Class<?>[] vmToClass(final String sig) throws Exception {
        final List<Class<?>> list = new ArrayList<Class<?>>();

        int arrayDims = 0;
        for (int index = 0; index < sig.length(); ++index) {
            final char type = sig.charAt(index);
            if (type == '[') {
                arrayDims++;
            } else {
                Class<?> componentType = getPrimitive(type);
                if (componentType == null) {
                    if (type != 'L') {
                        throw new InternalError("Should never get here.");
                    }

                    final int absIndex = sig.indexOf(';', index);
                    final String name = sig.substring(index + 1, absIndex).replace('/', '.');
                    componentType = Class.forName(name, false, Dependencies.getClassLoader());
                    index = absIndex;
                }
                if (arrayDims > 0) {
                    componentType = toArrayClass(componentType, arrayDims);
                    arrayDims = 0;
                }

                list.add(componentType);
            }
        }

        return list.toArray(new Class[list.size()]);
    }
    private static Class<?> getPrimitive(final char type) {
        switch (type) {
            case 'Z': {
                return boolean.class;
            }
            case 'B': {
                return byte.class;
            }
            case 'C': {
                return char.class;
            }
            case 'S': {
                return short.class;
            }
            case 'I': {
                return int.class;
            }
            case 'F': {
                return float.class;
            }
            case 'J': {
                return long.class;
            }
            case 'D': {
                return double.class;
            }
            case 'V': {
                return void.class;
            }
            default: {
                return null;
            }
        }
    }
    private static Class<?> toArrayClass(final Class<?> baseType, final int arrayDims) {
    	int[] dims = new int[arrayDims];
		Arrays.fill(dims, 0);

		return Array.newInstance(baseType, dims).getClass();
    }

	private Object[] getArguments(final TransactionFrame frame) {
		return (Object[]) XStreamFactory.newFullTransactionStream().fromXML(frame.getRequest());
	}

}
