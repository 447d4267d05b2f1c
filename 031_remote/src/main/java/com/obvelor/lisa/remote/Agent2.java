package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.HotSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class Agent2 {

    public final static String copyrightNotice = "Copyright 2012-2013 Example Corp.  All rights reserved";

    private static String AGENT_MIN_VERSION = "5.0.9.5";

    private static Instrumentation s_inst;
    private static Map s_classLoaders = null;
    private static boolean s_logInstrumentation = "true".equals(System.getProperty("lisa.log.instrumentation"));
    private static String s_name;
    private static String s_token;
    private static String s_connection;


    public static void premain(String agentArgs, Instrumentation inst) {
        boolean upgradable = false;

        // The upgrade copy runs before the Agent class is probed, so the jar found and appended
        // below is already the replaced one.
        checkForUpgrade();
        try {
            Class.forName("com.obvelor.lisa.remote.Agent");

        } catch (Throwable t) {

            String version = System.getProperty("java.version", "");
            // Splits on dots and underscores, so "1.6.0_45" gives major 1 and minor 6. A major
            // above 1, or major 1 with a minor above 5, marks a Java 6 or newer runtime.
            String [] versions = version.split("\\.|_");
            int majorVersion = versions.length > 0 ? Integer.parseInt(versions[0]) : -1;
            int minorVersion = versions.length > 1 ? Integer.parseInt(versions[1]) : -1;

            String vendor = System.getProperty( "java.vendor", "" );
            String vmName = System.getProperty( "java.vm.name", "");
            boolean isIbm = vmName.toLowerCase().indexOf("ibm") != -1 || vendor.toLowerCase().indexOf("ibm") != -1;
            File jf =  new File(getAgentDir()+File.separator+"LisaAgent.jar");

            boolean jre6OrUp = true;

            // Adding a jar to the bootstrap and system search paths at startup needs the Java 6
            // Instrumentation methods. Older runtimes skip this step and get the extra hint
            // printed below.
            if (majorVersion > 1 || (majorVersion > 0 && minorVersion > 5))
            {
                try
                {
                    if (jf.exists())
                    {
                        JarFile agentJar = new JarFile(jf) ;
                        // Both search paths get the jar, so the agent classes resolve from the
                        // bootstrap loader and from application loaders. Any failure here is
                        // swallowed; the second probe below decides whether startup continues.
                        inst.appendToBootstrapClassLoaderSearch(agentJar);
                        inst.appendToSystemClassLoaderSearch(agentJar);
                        upgradable = true;
                    }
                }
                catch(Throwable tt)
                {
                }
            }
            else
            {
                jre6OrUp = false;
            }

            // Probes again after the jar was appended. If the classes are still missing, the
            // process exits with status 1.
            try {
                Class.forName("com.obvelor.lisa.remote.Agent");
            }
            catch(Throwable tt)
            {
                System.err.println("Agent classes could not be found. Make sure LisaAgent.jar is present in the agent directory.");
                System.err.println("You may try to add it explicitly to the bootstrap classpath using one of the following arguments:");
                if (isIbm) {
                    System.err.println("-Dibm.jvm.bootclasspath=<path to LisaAgent.jar>");
                }
                System.err.println("-Xbootclasspath/p:<path to LisaAgent.jar>");
                System.err.println("-Xbootclasspath/a:<path to LisaAgent.jar>");
                if (!jre6OrUp)
                {
                    System.err.println("");
                    System.err.println("Another solution could be upgrading your Java runtime to be jre6 or up.  The current runtime is jre"+minorVersion+".");
                }
                System.exit(1);
            }
        }

        // Class loaders are keyed by identity and held weakly, so tracking them does not keep them
        // from being collected.
        s_classLoaders = Collections.synchronizedMap(new IdentityWeakReferenceMap());

        String agentVersion = AgentVersion.getAgentVersion();
        int actual = VersionUtils.toInt(agentVersion);
        int required = VersionUtils.toInt(AGENT_MIN_VERSION);

        // Both versions are reduced to ints by VersionUtils before comparing. An older
        // LisaAgent.jar ends the process.
        if (actual < required) {
        	System.out.println("Required DevTest Agent version: "+AGENT_MIN_VERSION+". Actual: "+agentVersion+". Please upgrade LisaAgent.jar. Exiting...");
        	System.exit(1);
        }
        // Must be set before the Agent2 instance is registered, since its instance methods all go
        // through s_inst.
        s_inst = inst;
        Agent.getInstance().setAgent2(new Agent2());
        Agent.getInstance().setUpgradable(upgradable);

        // If listing loaded classes fails, the scan is skipped and startup goes on with an empty
        // list.
        Class[] loaded = new Class[0];
        try {
            loaded = inst.getAllLoadedClasses();
        } catch (Throwable t) {
            // ignore
        }

        for (int i = 0; i < loaded.length; i++) {
            // Bootstrap classes report a null loader and are left out of both maps.
            if (loaded[i].getClassLoader() != null)
            {
                // Loaders for generated reflection accessor classes are kept out of the loader
                // map. Their classes are still recorded by name in ColdSwapper.
                if (!loaded[i].getName().startsWith("sun.reflect.Generated")) {
                    s_classLoaders.put(loaded[i].getClassLoader(), Boolean.TRUE);
                }
                ColdSwapper.getInstance().setLoaderByName(loaded[i].getName(), loaded[i].getClassLoader());
            }
        }

        String[] fargs = new String[3];
        // Arguments look like "name=a,token=b,url=c". The split limit of 2 keeps any '=' inside a
        // value. Unknown keys and items without '=' are ignored, and a repeated key keeps the last
        // value.
        String[] args = agentArgs != null ? agentArgs.split(",") : new String[0];
        for (int i = 0; i < args.length; i++) {
            String[] keyVal = args[i].split("=", 2);
            if (keyVal.length == 2) {
                if ("name".equals(keyVal[0])) {
                    fargs[0] = keyVal[1];
                } else if ("token".equals(keyVal[0])) {
                    fargs[1] = keyVal[1];
                } else if ("url".equals(keyVal[0])) {
                    fargs[2] = keyVal[1];
                }
            }
        }
        // Only name is required; token and url may stay null.
        if (fargs[0] == null) {
        	System.out.println("Must specify name for the agent. Exiting...");
        	System.exit(1);
        }
        if (s_logInstrumentation) Log.getLogger().debug("Loading Transformer...");
        // The static name, token and connection fields are set here, in the same step that builds
        // the transformer.
        Agent2Transformer transformer = new Agent2Transformer(s_name = fargs[0], s_token = fargs[1], s_connection = fargs[2]);
        if (s_logInstrumentation) Log.getLogger().debug("Transformer loaded...");
        // The transformer is added last, so it sees only classes loaded after the agent state
        // above is in place.
        inst.addTransformer(transformer);
    }

    public static void agentmain(String agentArgs) {
        // no-op
    }

    public static void main(String args[]) {
        System.out.println("DevTest Agent: " + AgentVersion.getAgentVersion());
    }

    public void hotSwap(Class clazz, byte[] classfileBuffer) {
        if (s_logInstrumentation) Log.getLogger().debug("[" + Thread.currentThread().getName() + "] HotSwapping " + clazz.getName());
        // AgentSM and System are always refused here and never passed to redefineClasses.
        if (AgentSM.class.equals(clazz) || System.class.equals(clazz)) {
            Log.getLogger().warn(clazz + " is not allowed to be hostswapped");
            return;
        }
        try {
            // set the bytes for java to swap
            s_inst.redefineClasses(new ClassDefinition(clazz, classfileBuffer));
        } catch (Throwable e) {
            // Expected redefinition failures are logged as warnings and dropped. Any other
            // Throwable is logged as an error; none are rethrown to the caller.
            if (e instanceof UnsupportedOperationException && e.getMessage().startsWith("class redefinition failed")) {
                Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.toString());
                return;
            } else if (e instanceof UnmodifiableClassException) {
                Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.toString());
                return;
            } else if (e instanceof InternalError && e.getCause() instanceof UnmodifiableClassException) {
                Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.getCause().toString());
                return;
            } else if (e instanceof VerifyError) {
                Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.toString());
                return;
            } else {
                Log.getLogger().error("hotSwap " + clazz.getName(), e);
            }
        }
    }

    public static String getName() {
        return s_name;
    }

    public static String getToken() {
        return s_token;
    }

    public static String getConnection() {
        return s_connection;
    }

    static Map getClassLoaders() {
        return s_classLoaders;
    }

    public long getObjectSize(Object o) {
        return s_inst.getObjectSize(o);
    }

    public List getLoadedClassLoaders() {
        Set keySet;
        // Callers receive a copy of the keys, so they never iterate the live synchronized map.
        synchronized (s_classLoaders) {
            keySet = s_classLoaders.keySet();
        }
        return new ArrayList(keySet);
    }

    public List getLoadedClasses() {
        return Arrays.asList(s_inst.getAllLoadedClasses());
    }

    public Object getClassNodes(String fromPath) {
        ClassNode root = new ClassNode();
        Class[] loaded = s_inst.getAllLoadedClasses();
        for (int i = 0; i < loaded.length; i++) {
            root.addPath(loaded[i].getName(), loaded[i].getModifiers());
        }
        return root;
    }

    static void processDelayedRules() {
        // Socket intercepts are always registered. Servlet intercepts are added only when
        // HttpServlet is already loaded. processRules then applies everything registered.
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket", "bind", "(Ljava/net/SocketAddress;)V", true);
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket", "connect", "(Ljava/net/SocketAddress;I)V", true);
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket", "close", "()V", true);
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.SocketInputStream", "read", "([BII)I", true);
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.SocketOutputStream", "socketWrite", "([BII)V", true);

        // TODO: Generalize
        if (Agent.getInstance().findClasses("javax.servlet.http.HttpServlet").length > 0) {
            Rules.addIntercept("javax.servlet.http.HttpServlet", "service", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
            Rules.addIntercept("javax.servlet.http.HttpServlet", "doGet", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", true);
            Rules.addIntercept("javax.servlet.http.HttpServlet", "doPost", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", true);
        }

        ((HotSwapper) Agent.getInstance().getHotSwapper()).processRules();
    }

    // Directory of the jar containing this class, or the working directory if it cannot be found
    public static String getAgentDir() {
        // Looks up this class's own .class resource. Inside a jar the path looks like
        // "file:/opt/a/LisaAgent.jar!/com/...", which yields "/opt/a/LisaAgent.jar".
        String classFile = '/' + Agent2.class.getName().replace('.', '/') + ".class";
        String jarUrl = Agent2.class.getResource(classFile).getFile();
        if (jarUrl.length() > "file:".length() && jarUrl.indexOf('!') != -1) {
            String jarPath = jarUrl.substring("file:".length(), jarUrl.indexOf('!'));
            // Only %3a and %20 are decoded; other escapes stay as they are.
            if (jarPath != null && jarPath.indexOf("%3a") != -1) {
                jarPath = jarPath.replaceAll("%3a", ":");
            }
            if (jarPath != null && jarPath.indexOf("%20") != -1) {
                jarPath = jarPath.replaceAll("%20", " ");
            }
            File jarFile = new File(jarPath);
            if (jarFile.exists()) {
                return jarFile.getParentFile().getAbsolutePath();
            }
        }
        // This working-directory fallback is used when the class is not loaded from a jar, or the
        // jar path does not exist.
        return System.getProperty("user.dir");
    }

    private static void checkForUpgrade()
    {
        String agentDir = getAgentDir();

        File oldJar = new File(agentDir+File.separator+"LisaAgent.jar");
        File newJar =  new File(agentDir+File.separator+"LisaAgent.jar.upgrade");

        // A pending "LisaAgent.jar.upgrade" is copied over LisaAgent.jar.
        if (newJar.exists())
        {
            System.out.println("Updating to new agent jar: "+newJar);

            FileChannel source = null;
            FileChannel dest = null;
            try {
                try {
                    source = new FileInputStream(newJar).getChannel();
                    dest = new FileOutputStream(oldJar).getChannel();
                    dest.transferFrom(source, 0, source.size());
                    System.out.println("LisaAgent.jar updated");
                }
                finally
                {
                    if(source != null) {
                        source.close();
                    }
                    if(dest != null) {
                        dest.close();
                    }
                }
                // The upgrade file is deleted only once the copy completed, so a failed open
                // or copy leaves it in place for the next start.
                newJar.delete();
            }
            catch(IOException ioe)
            {
                System.out.println("IOException:"+ioe);
            }
        }
    }
}
