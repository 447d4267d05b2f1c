package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/**
 * Premain-Class of the test's agent jar: Agent2.premain's steps after its version check (the build stamps no
 * agent version), in the same order, with the loader map premain makes before that check.
 */
public class AgentLauncher {

    private static void set(String field, Object value) throws Exception {
        Field f = Agent2.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        set("s_classLoaders", Collections.synchronizedMap(new IdentityWeakReferenceMap()));
        set("s_inst", inst);
        Agent.getInstance().setAgent2(new Agent2());
        Agent.getInstance().setUpgradable(false);
        for (Class c : inst.getAllLoadedClasses()) {
            if (c.getClassLoader() != null) {
                if (!c.getName().startsWith("sun.reflect.Generated")) {
                    Agent2.getClassLoaders().put(c.getClassLoader(), Boolean.TRUE);
                }
                ColdSwapper.getInstance().setLoaderByName(c.getName(), c.getClassLoader());
            }
        }
        String[] fargs = new String[3];
        for (String arg : agentArgs.split(",")) {
            String[] kv = arg.split("=", 2);
            fargs[Arrays.asList("name", "token", "url").indexOf(kv[0])] = kv[1];
        }
        set("s_name", fargs[0]);
        set("s_token", fargs[1]);
        set("s_connection", fargs[2]);
        inst.addTransformer(new Agent2Transformer(fargs[0], fargs[1], fargs[2]));
    }
}
