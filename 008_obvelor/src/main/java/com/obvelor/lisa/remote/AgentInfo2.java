package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.serializers.AgentInfoMarshaller;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Agent information wrapper
 */

public class AgentInfo2 implements IAgentInfo {
    public static final String copyrightNotice = "Copyright 2012-2013 Example Corp.  All rights reserved";
    private static final String CL_TEMPLATE = "{0} {1} -classpath {2} -Djava.library.path={3} {4} {5}";
    private static final String VSE_MARKER = "com.obvelor.lisa.coordinator.VirtualServiceEnvironment";
    private static final String SIM_MARKER = "com.obvelor.lisa.coordinator.SimulatorServer";
    private static final String LW_MARKER = "com.obvelor.lisa.gui";
    private static final String BROKER_MARKER = "com.obvelor.lisa.remote.BrokerMarker";
    /**
     * Shared by every instance; getToken reads it by agent name when running in a console process.
     * The map wrapper synchronizes only single get and put calls.
     */
    private static final transient Map s_tokenMap = Collections.synchronizedMap(new HashMap());
    private static long s_guid;
    private static String s_name;
    private static String s_machine;
    private static String s_ip;
    private static String s_exe;
    private static String s_workingDir;
    private static String s_agentDir;
    private static String s_classpath;
    private static String s_libpath;
    private static String s_vmArgs;
    private static String s_args;
    private static String s_mainClass;
    private static String s_version;
    private static String s_os;
    private static String s_jvmName;
    private static String s_jvmVersion;
    private static int s_flags;
    private static long s_runtimeFlags;
    private static int s_pid;
    private static final long serialVersionUID = -100343514337938798L;
    /**
     * Read once at class load, so a later change to the MQ_MIRROR_STARTED system property has no
     * effect.
     */
    private static boolean s_mirrorMq = Boolean.getBoolean("MQ_MIRROR_STARTED");
    private long m_guid;
    private String m_name;
    private String m_machine;
    private String m_ip;
    private String m_exe;
    private String m_workingDir;
    private String m_agentDir;
    private String m_classpath;
    private String m_libpath;
    private String m_vmArgs;
    private String m_args;
    private String m_mainClass;
    private String m_version;
    private String m_os;
    private String m_jvmName;
    private String m_jvmVersion;
    private int m_flags;
    private long m_runtimeFlags;
    private int m_pid;
    private transient Date m_generationTime;
    private transient String m_token;

    static {
        s_exe = System.getProperty("exe4j.moduleName", "java");
        s_workingDir = System.getProperty("user.dir");
        s_agentDir = FileUtils.getAgentDir();
        s_classpath = System.getProperty("java.class.path");
        s_libpath = System.getProperty("java.library.path");
        s_vmArgs = StringUtils.concat(ThreadUtils.getVMArguments().toArray(), " ");
        s_args = StringUtils.concat(ThreadUtils.getArgs(), " ");
        s_ip = SocketUtils.getFirstNonLoopbackAddress(false);
        s_machine = SocketUtils.getFirstNonLoopbackHostName(false);
        s_mainClass = ThreadUtils.getMainClass();
        s_version = AgentVersion.getAgentVersion();
        s_pid = Agent.getInstance().getVMPid();
        s_os = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
        s_jvmName = Agent.getInstance().getVMName() + " (" + System.getProperty("java.vm.name") + ")";
        s_jvmVersion = System.getProperty("java.version") + " (" + Agent.getInstance().getVMVersion() + ")";
        // A process that is neither pure Java nor a running agent is treated as a console (flag
        // 2), and its role is found by inspecting the call stack.
        if(!Agent.getInstance().isPureJava() && !Agent.getInstance().isRunning()) {
            s_flags = 2;
            String prefix = "";
            // Only the first matching branch applies, so a stack holding several markers gets one
            // role bit and one prefix. The mirror case adds a prefix but no role bit.
            if(s_mirrorMq) {
                prefix = "MQMirror:";
            } else if(JMSConnectionConstants.isStandalone()) {
                s_flags |= 8;
                prefix = "Dev:";
            } else if(ThreadUtils.stackContains(VSE_MARKER, false)) {
                s_flags |= 16;
                prefix = "VSE:";
            } else if(ThreadUtils.stackContains(LW_MARKER, false)) {
                s_flags |= 32;
                prefix = "LW:";
            } else if(ThreadUtils.stackContains(SIM_MARKER, false)) {
                s_flags |= 64;
                prefix = "Sim:";
            } else if(ThreadUtils.stackContains(BROKER_MARKER, false)) {
                s_flags |= 4;
                prefix = "Broker:";
            }
            // The lisa.console.name property overrides the derived name entirely, prefix included;
            // for example "VSE:" + user "bob" on host "h1" gives "VSE:bob@h1".
            s_name = System.getProperty("lisa.console.name", prefix + System.getProperty("user.name") + "@" + s_machine);
            // The guid comes from the name's hash, so two consoles with the same name get the same
            // guid and compare equal when either pid is -1.
            s_guid = (long) s_name.hashCode();
        } else {
            // Agent branch: identity comes from the running Agent, and the debug (65536) and heap
            // (131072) runtime bits are set only here.
            s_flags = 1;
            String token = Agent.getInstance().getClearToken();
            if (token != null && token.length() > 0) {
                s_flags |= 512;
            }
            s_name = Agent.getInstance().getName();
            s_guid = Agent.getInstance().getGuid();
            if (Boolean.valueOf(System.getProperty("lisa.agent.debug", "false")).booleanValue()) {
                s_runtimeFlags |= 65536;
            }

            if (Boolean.valueOf(System.getProperty("lisa.agent.heap", "false")).booleanValue()) {
                s_runtimeFlags |= 131072;
            }
        }

    }

    /**
     * The static setters below change only s_runtimeFlags; instances already built keep their
     * copied m_runtimeFlags. Each clear mask is the bit's complement, for example -3 is ~2.
     */
    public static void setDispatching(boolean on) {
        if(on) {
            s_runtimeFlags |= 2;
        } else {
            s_runtimeFlags &= -3;
        }

    }

    public static void setVSERecording(boolean on) {
        if(on) {
            s_runtimeFlags |= 4;
        } else {
            s_runtimeFlags &= -5;
        }

    }

    public static void setVSEPlayingBack(boolean on) {
        if(on) {
            s_runtimeFlags |= 8;
        } else {
            s_runtimeFlags &= -9;
        }

    }

    public static void setVSEValidating(boolean on) {
        if(on) {
            s_runtimeFlags |= 16;
        } else {
            s_runtimeFlags &= -17;
        }

    }

    public static void setCPULocalProfiling(boolean on) {
        if(on) {
            s_runtimeFlags |= 32;
        } else {
            s_runtimeFlags &= -33;
        }

    }

    public static void setCPUGlobalProfiling(boolean on) {
        if(on) {
            s_runtimeFlags |= 64;
        } else {
            s_runtimeFlags &= -65;
        }

    }

    public static void setAllocationTracking(boolean on) {
        if(on) {
            s_runtimeFlags |= 128;
        } else {
            s_runtimeFlags &= -129;
        }

    }

    public static void setDeadlocked(boolean on) {
        if(on) {
            s_runtimeFlags |= 256;
        } else {
            s_runtimeFlags &= -257;
        }

    }

    public static void setGCThrashing(boolean on) {
        if(on) {
            s_runtimeFlags |= 512;
        } else {
            s_runtimeFlags &= -513;
        }

    }

    public static void setOOMHeap(boolean on) {
        if(on) {
            s_runtimeFlags |= 1024;
        } else {
            s_runtimeFlags &= -1025;
        }

    }

    public static void setOOMPermGen(boolean on) {
        if(on) {
            s_runtimeFlags |= 2048;
        } else {
            s_runtimeFlags &= -2049;
        }

    }

    public static void setCPUThrashing(boolean on) {
        if(on) {
            s_runtimeFlags |= 4096;
        } else {
            s_runtimeFlags &= -4097;
        }

    }

    public static void setExceptionThrashing(boolean on) {
        if(on) {
            s_runtimeFlags |= 8192;
        } else {
            s_runtimeFlags &= -8193;
        }

    }

    public static void setFlooding(boolean on) {
        if(on) {
            s_runtimeFlags |= 16384;
        } else {
            s_runtimeFlags &= -16385;
        }

    }

    public static void setConfigured(boolean on) {
        if(on) {
            s_runtimeFlags |= 262144;
        } else {
            s_runtimeFlags &= -262145;
        }

    }

    /**
     * There is no way to clear this bit, so once a process is shutting down the flag stays set.
     */
    public static void setShuttingDown() {
        s_runtimeFlags |= 32768;
    }

    /**
     * Recomputes s_name with the "Broker:" prefix but leaves s_guid unchanged, so the guid still
     * reflects the name chosen at class load.
     */
    public static void setInBrokerProcess() {
        s_flags |= 4;
        s_name = System.getProperty("lisa.console.name", "Broker:" + System.getProperty("user.name") + "@" + s_machine);
    }

    public static void setGlobalMainClass(String mainClass) {
        s_mainClass = mainClass == null?"":mainClass;
    }

    public static void setMainArgs(String[] args) {
        s_args = StringUtils.concat(args, " ");
    }

    public static void setToken(String name, String token) {
        s_tokenMap.put(name, token);
    }

    public static Map getTokenMap() {
        return s_tokenMap;
    }

    /**
     * Snapshots the current static state, then always marks the instance running (runtime bit 1).
     */
    public AgentInfo2() {
        m_guid = s_guid;
        m_name = s_name;
        m_machine = s_machine;
        m_ip = s_ip;
        m_exe = s_exe;
        m_workingDir = s_workingDir;
        m_agentDir = s_agentDir;
        m_classpath = s_classpath;
        m_libpath = s_libpath;
        m_vmArgs = s_vmArgs;
        m_args = s_args;
        m_mainClass = s_mainClass;
        m_version = s_version;
        m_os = s_os;
        m_jvmName = s_jvmName;
        m_jvmVersion = s_jvmVersion;
        m_flags = s_flags;
        m_generationTime = new Date();
        m_runtimeFlags = s_runtimeFlags;
        m_pid = s_pid;
        this.setRunning(true);
    }

    public long getGuid() {
        return this.m_guid;
    }

    public void setGuid(long guid) {
        this.m_guid = guid;
    }

    public String getName() {
        // A null name reads as "???", while setName stores "" for null, so "???" appears only when
        // the static name was never assigned.
        return this.m_name != null?this.m_name:"???";
    }

    public void setName(String name) {
        this.m_name = name == null?"":name;
    }

    public String getVersion() {
        return this.m_version;
    }

    public String getOS() {
        return this.m_os;
    }

    public void setOS(String os) {
        this.m_os = os == null?"":os;
    }

    public String getJVMName() {
        return this.m_jvmName;
    }

    public void setJVMName(String name) {
        this.m_jvmName = name == null?"":name;
    }

    public String getJVMVersion() {
        return this.m_jvmVersion;
    }

    public void setJVMVersion(String version) {
        this.m_jvmVersion = version == null?"":version;
    }

    public boolean isRunning() {
        return (this.m_runtimeFlags & 1L) == 1L;
    }

    public void setRunning(boolean running) {
        if(running) {
            this.m_runtimeFlags |= 1L;
        } else {
            this.m_runtimeFlags &= -2L;
        }

    }

    public void setVersion(String version) {
        this.m_version = version == null?"":version;
    }

    public int getFlags() {
        return this.m_flags;
    }

    public void setFlags(int flags) {
        this.m_flags = flags;
    }

    public boolean isAgent() {
        return (this.m_flags & 1) == 1;
    }

    public void setAgent(boolean agent) {
        if(agent) {
            this.m_flags |= 1;
        } else {
            this.m_flags &= -2;
        }

    }

    public boolean isConsole() {
        return (this.m_flags & 2) == 2;
    }

    public void setConsole(boolean console) {
        if(console) {
            this.m_flags |= 2;
        } else {
            this.m_flags &= -3;
        }

    }

    public boolean isBroker() {
        return (this.m_flags & 4) == 4;
    }

    public void setBroker(boolean broker) {
        if(broker) {
            this.m_flags |= 4;
            // This changes the static name, not this instance's m_name, so it affects only
            // instances built later.
            s_name = System.getProperty("lisa.console.name", "Broker:" + System.getProperty("user.name") + "@" + s_machine);
        } else {
            this.m_flags &= -5;
        }

    }

    public boolean isDev() {
        return (this.m_flags & 8) == 8;
    }

    public boolean isVSE() {
        return (this.m_flags & 16) == 16;
    }

    public boolean isLW() {
        return (this.m_flags & 32) == 32;
    }

    public boolean isSimulator() {
        return (this.m_flags & 64) == 64;
    }

    /**
     * Bit 256 separates Java from .NET; it is never set from the statics shown, so local instances
     * report Java.
     */
    public boolean isJava() {
        return (this.m_flags & 256) == 0;
    }

    public boolean isDotNet() {
        return (this.m_flags & 256) == 256;
    }

    public boolean isProtected() {
        return (this.m_flags & 512) == 512;
    }

    public long getRuntimeFlags() {
        return this.m_runtimeFlags;
    }

    public void setRuntimeFlags(long runtimeFlags) {
        this.m_runtimeFlags = runtimeFlags;
    }

    public boolean isDispatching() {
        return (this.m_runtimeFlags & 2L) == 2L;
    }

    public boolean isVSERecording() {
        return (this.m_runtimeFlags & 4L) == 4L;
    }

    public boolean isVSEPlayingBack() {
        return (this.m_runtimeFlags & 8L) == 8L;
    }

    public boolean isVSEValidating() {
        return (this.m_runtimeFlags & 16L) == 16L;
    }

    public boolean isCPULocalProfiling() {
        return (this.m_runtimeFlags & 32L) == 32L;
    }

    public boolean isCPUGlobalProfiling() {
        return (this.m_runtimeFlags & 64L) == 64L;
    }

    public boolean isAllocationTracking() {
        return (this.m_runtimeFlags & 128L) == 128L;
    }

    public boolean isDeadlocked() {
        return (this.m_runtimeFlags & 256L) == 256L;
    }

    public boolean isGCThrashing() {
        return (this.m_runtimeFlags & 512L) == 512L;
    }

    public boolean isOOMHeap() {
        return (this.m_runtimeFlags & 1024L) == 1024L;
    }

    public boolean isOOMPermGen() {
        return (this.m_runtimeFlags & 2048L) == 2048L;
    }

    public boolean isCPUThrashing() {
        return (this.m_runtimeFlags & 4096L) == 4096L;
    }

    public boolean isExceptionThrashing() {
        return (this.m_runtimeFlags & 8192L) == 8192L;
    }

    public boolean isFlooding() {
        return (this.m_runtimeFlags & 16384L) == 16384L;
    }

    /**
     * True if any alarm bit from 256 through 16384 is set; the recording, profiling and dispatch
     * bits do not count.
     */
    public boolean isInAlarm() {
        return this.isDeadlocked() || this.isGCThrashing() || this.isOOMHeap() || this.isOOMPermGen() || this.isCPUThrashing() || this.isExceptionThrashing() || this.isFlooding();
    }

    public String getMachine() {
        return this.m_machine;
    }

    public void setMachine(String machine) {
        this.m_machine = machine == null?"":machine;
    }

    public String getIp() {
        return this.m_ip;
    }

    public void setIp(String ip) {
        this.m_ip = ip == null?"":ip;
    }

    public String getExe() {
        return this.m_exe;
    }

    public void setExe(String exe) {
        this.m_exe = exe == null?"":exe;
    }

    public String getWorkingDir() {
        return this.m_workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.m_workingDir = workingDir == null?"":workingDir;
    }

    public String getAgentDir() {
        return this.m_agentDir;
    }

    public void setAgentDir(String agentDir) {
        // Unlike the other setters, null is stored as given and not turned into "".
        this.m_agentDir = agentDir;
    }

    public String getClasspath() {
        return this.m_classpath;
    }

    public void setClasspath(String classpath) {
        this.m_classpath = classpath == null?"":classpath;
    }

    public String getLibpath() {
        return this.m_libpath;
    }

    public void setLibpath(String libpath) {
        this.m_libpath = libpath == null?"":libpath;
    }

    public String getVmArgs() {
        return this.m_vmArgs;
    }

    public String getVMArg(String name) {
        if (this.m_vmArgs == null) {
            return null;
        }
        String[] args = this.m_vmArgs.trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("-D" + name + "=")) {
                return a.substring(name.length() + 3);
            }
            if (a.startsWith("-" + name)) {
                String v = a.substring(name.length() + 1);
                return v.startsWith("=") || v.startsWith(":") ? v.substring(1) : v;
            }
        }
        return null;
    }

    public void setVmArgs(String vmArgs) {
        this.m_vmArgs = vmArgs == null?"":vmArgs;
    }

    public String getArgs() {
        return this.m_args;
    }

    public void setArgs(String args) {
        this.m_args = args == null?"":args;
    }

    public String getMainClass() {
        // A null main class falls back to the Bootstrap class name; setMainClass(null) stores ""
        // instead, which bypasses this fallback.
        return this.m_mainClass != null?this.m_mainClass:"com.obvelor.lisa.remote.Bootstrap";
    }

    public void setMainClass(String mainClass) {
        this.m_mainClass = mainClass == null?"":mainClass;
    }

    public String getCommandLine() {
        // Uses the same pattern as CL_TEMPLATE, written inline.
        return MessageFormat.format("{0} {1} -classpath {2} -Djava.library.path={3} {4} {5}", new Object[]{this.getExe(), this.getVmArgs(), this.getClasspath(), this.getLibpath(), this.getMainClass(), this.getArgs()});
    }

    public Date getGenerationTime() {
        return this.m_generationTime;
    }

    public void setGenerationTime(Date generationTime) {
        this.m_generationTime = generationTime;
    }

    public String getToken() {
        // In a console process the token is looked up again by name on each call, so a value set
        // through setToken can be replaced, or become null if the name has no entry.
        if(JMSConnectionConstants.isConsoleProcess()) {
            this.m_token = (String)s_tokenMap.get(this.m_name);
        }
        return this.m_token;
    }

    public void setToken(String token) {
        this.m_token = token == null?"":token;
    }

    public int getPid() {
        return this.m_pid;
    }

    public void setPid(int pid) {
        this.m_pid = pid;
    }

    public boolean isShuttingDown() {
        return (this.m_runtimeFlags & 32768L) == 32768L;
    }

    public boolean isDebuggable() {
        return (this.m_runtimeFlags & 65536L) == 65536L;
    }

    public boolean isHeapWalkable() {
        return (this.m_runtimeFlags & 131072L) == 131072L;
    }

    public boolean isConfigured() {
        return (this.m_runtimeFlags & 262144L) == 262144L;
    }

    public String toString() {
        return (new StringBuffer()).append("[ID: ").append(this.getGuid()).append("][NAME: ").append(this.getName()).append("][IP: ").append(this.getIp()).append("][MC: ").append(this.getMainClass()).append("][PID: ").append(this.getPid()).append("]").toString();
    }

    public int hashCode() {
        // Uses only the guid because equals treats pid -1 as a wildcard, so equal objects
        // always have the same hash code.
        return (int)this.getGuid();
    }

    public boolean equals(Object o) {
        if(o instanceof IAgentInfo) {
            IAgentInfo info = (IAgentInfo)o;
            // A pid of -1 on either side matches any pid, so only the guid has to agree. This
            // relation is not transitive.
            return info.getGuid() == this.getGuid() && (info.getPid() == this.getPid() || info.getPid() == -1 || this.getPid() == -1);
        } else {
            return false;
        }
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        AgentInfoMarshaller.toXML(sb, this);
        return sb.toString();
    }

    /**
     * Fills this instance in place and returns it, rather than creating a new object.
     */
    public AgentInfo2 fromXML(String xml) {
        AgentInfoMarshaller.fromXML(xml, this);
        return this;
    }
}
