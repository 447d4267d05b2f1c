/*
 * Registers interception rules for a fixed set of framework, server lifecycle and agent dispatch
 * methods. It adds no handling beyond what AbstractInterceptor provides.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;

public class MiscInterceptor extends AbstractInterceptor {

	public MiscInterceptor() {
		super();
	}

	/**
	 * Each call names a class, a method or "*", a JVM descriptor or "*", and the same false flag
	 * the other interceptors pass.
	 */
	protected void loadRules() {
		Rules.addIntercept(
			"net.sf.cglib.core.AbstractClassGenerator",
			"create",
			"(Ljava/lang/Object;)Ljava/lang/Object;",
			false);

		// Struts Actions
		Rules.addIntercept(
			"org.apache.struts.action.Action",
			"*",
			"*",
			false);

		// org.springframework.aop.framework.JdkDynamicAopProxy.invoke
		Rules.addIntercept(
			"org.springframework.aop.framework.JdkDynamicAopProxy",
			"invoke",
			"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;",
			false);

		// GWT
		Rules.addIntercept(
			"com.google.gwt.user.server.rpc.RPC",
			"encodeResponse",
			"(Ljava/lang/Class;Ljava/lang/Object;ZILcom/google/gwt/user/server/rpc/SerializationPolicy;)Ljava/lang/String;",
			false);

		// A "*" descriptor matches every overload of the named method.
		Rules.addIntercept("com.plumtree.openkernel.http.IOKHttpRequest","submit", "*", false);

		// Both the normal and the forced shutdown paths are hooked, so either one is seen.
		Rules.addIntercept("weblogic.server.ServerLifeCycleRuntime","shutdown", "*", false);
		Rules.addIntercept("weblogic.server.ServerLifeCycleRuntime","forceShutdown", "*", false);

		// Capture offchannel communication
		Rules.addIntercept("com.obvelor.lisa.testremote.standalone.Dispatcher","localDispatch", "(ILcom/obvelor/lisa/testremote/CmdMap;)Ljava/lang/Object;", false);
		// Both the local and remote dispatch paths are hooked, each with its exact descriptor.
		Rules.addIntercept("com.obvelor.lisa.testremote.standalone.Dispatcher","remoteDispatch", "(Lcom/obvelor/lisa/testremote/CmdMap;)Ljava/lang/Object;", false);
	}
}
