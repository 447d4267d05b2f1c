package com.obvelor.lisa.remote;

import bsh.Interpreter;

import com.obvelor.lisa.remote.application.IJ2EEAgent;
import com.obvelor.lisa.remote.instrument.IHeapTraversal;
import com.obvelor.lisa.remote.instrument.IHotSwapper;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * Java Agent Interface
 */

public interface IAgent {
    public static final String AGENT_NAME = "Lisa Agent";
    public static final String AGENT_INTERNAL_VERSION = "5.3.1.2";
    /**
     * Created when the interface initializes; agent threads can be grouped under it to tell them
     * apart from application threads.
     */
    public static final ThreadGroup AGENT_GROUP = new ThreadGroup("pathfinder");

    public boolean isDynamicMode();

    /**
     * Returns whether startup succeeded; the arguments carry the agent options, the broker address
     * and the agent name.
     */
    public boolean start(String agentArgs, String brokerUrl, String name);

    public boolean stop();

    public boolean isRunning();

    /**
     * Returns an int, whereas IAgentInfo guids are long; AgentInfo2 widens this value when it is
     * running as an agent.
     */
    public int getGuid();

    public String getVMName();

    public String getVMVersion();

    /**
     * Read once into AgentInfo2's static pid, so the value should stay fixed for the life of the
     * process.
     */
    public int getVMPid();

    public String getCommandLine();

    public IHotSwapper getHotSwapper();

    public Map getAgentProperties();

    public void setAgentProperties(Map properties);

    public Map getVMProperties();

    public ClassLoader[] getClassLoaders();

    public ThreadInfo[] getThreadInfos();

    public String[] getStackTraces();

    public IJ2EEAgent getJ2EEAgent();

    public long getCurrentThreadCpuTime();

    public long getProcessCpuTime();

    public void gc();

    public long getObjectSize(Object obj);

    public String dumpHeap(boolean live);

    /**
     * When wait is false, the returned string may not hold the command's output.
     */
    public String exec(String[] command, boolean wait) throws Throwable;

    public String getLog();

    /**
     * The lines parameter limits how much of the log is returned, while the no-argument form
     * returns it without a limit.
     */
    public String getLog(int lines);

    public Class[] getClasses(boolean all);

    public ClassNode getClassNodes(String pattern);

    public ClassNode getArchiveNodes(URL archive);

    public Map getMatchingClasses(String pattern, boolean flag);

    public Set getClassInfo(String className);

    public String getClassSrc(String className);

    public byte[] getClassBytecode(String className);

    public byte[] getResourceBytes(String resource);

    public Set getInstances(String className);

    public ClassNode getInstancesView(String className);

    public ClassNode getTrackedObjects();

    public ClassNode getObjectGraph(String id, int depth);

    public Map walkAllocations(String className);

    public Object traverse(String className, IHeapTraversal traversal);

    public ClassNode getRootPath(String id, int depth);

    public ClassNode getJNDIRoot();

    public ClassNode getJMXRoot();

    public Object getJMXAttributeValue(String server, String objectName, String attribute);

    /**
     * Replaces the loaded definition of clazz with the given bytecode; getCurrentCachedBytecode
     * returns what is currently held for that class.
     */
    public void hotSwap(Class clazz, byte[] bytecode);

    public void reloadClasspath(Interpreter interpreter);

    public Set getClasspath();

    public Class findClass(String name);

    public InputStream findResourceAsStream(String name);

    public byte[] getCurrentCachedBytecode(Class clazz);

    public Class[] findClasses(String pattern);

    public Class[] findClasses(String pattern, boolean flag);

    public Method findMethod(String className, String methodName, String[] paramTypes);

    public String getAgentDir();

    public byte[] getFile(String path);

    public void fastTrack();

    public void fastReset();

    public void setLogLevel(int level);

    public void startXRecording();

    public void stopXRecording();

    public void startLocalSampling();

    public void stopLocalSampling();

    public void startGlobalSampling();

    /**
     * Unlike local sampling, stopping global sampling returns the collected frame.
     */
    public SamplingFrame stopGlobalSampling();

    public void setLocalSamplingInterval(long interval);

    public void setGlobalSamplingInterval(long interval);

    public void virtualize(String className);

    public void unvirtualize(String className);

    public void virtualizeProtocol(String protocol, Map config);

    public void unvirtualizeProtocol(String protocol, Map config);

    public void startVSERecording();

    public void startVSEPlayback();

    public void startVSEValidation();

    public void stopVSE();

    public void resetVSE();

    public Map getServicePoints();

    public Set getExitPoints();

    public void upload(String path, byte[] data);

    public void uploadFile(String path, byte[] data);

    public void bounce(byte[] jarUpdate, String commandLine) throws Exception;

    public Set findClassesJars(String[] classNames, int mode);

    public File makeJar(String[] classNames, int mode);

    public Set findUsages(String className, String methodName, String signature);

    public void commitRules(String rules);

    public File[] listRoots();

    public File[] listFiles(String dir);

    public Object wrap(Object obj);

    void patch();
}
