package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.transactions.serializers.AgentInfoMarshaller;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;

/**
 * This is the implementation of the IAgentInfo interface
 */
public class AgentInfo2 implements IAgentInfo {
    /** Command line format */
    private static final String CL_TEMPLATE = "java -classpath {0} -Djava.library.path={1} {2}";

    /** Global agents unique identifier */
    private static long s_guid;

    /** Agent name globally available */
    private static String s_name;

    /** Machine name globally available */
    private static String s_machine;

    /** IP */
    private static String s_ip;

    /** Working directory */
    private static String s_workingDir;

    /** Class path */
    private static String s_classpath;

    /** Library path */
    private static String s_libpath;

    /** Main class */
    private static String s_mainClass;

    /** Agent version */
    private static String s_version;

    /** Agent status flags */
    private static int s_flags;

    /** Current runtime flags */
    private static long s_runtimeFlags;

    /** PID of the JVM running the Java Agent */
    private static int s_pid;

    static {
        // Fills the process-wide defaults that each new AgentInfo2 copies in its field
        // initializers.
        try {
            s_workingDir = System.getProperty("user.dir");
            s_classpath = System.getProperty("java.class.path");
            s_libpath = System.getProperty("java.library.path");
            // If the host lookup throws, every field assigned after this point keeps its default:
            // main class, version, name and guid stay null or 0, flags stay 0, and pid stays 0.
            s_machine = InetAddress.getLocalHost().getHostName();
            s_ip = InetAddress.getLocalHost().getHostAddress();
            s_mainClass = ThreadUtils.getMainClass();
            s_version = Agent.AGENT_VERSION;
            if (Agent.getInstance().isRunning()) {
                // Flag value 1 marks a running agent, and 2 marks a console (see isConsole).
                s_flags = 1;
                s_name = Agent.getInstance().getName();
                s_guid = Agent.getInstance().getGuid();
                s_pid = Agent.getInstance().getVMPid();
            } else {
                s_flags = 2;
                // When no agent is running, the console name defaults to "<user.name>@<machine>"
                // unless lisa.console.name is set.
                s_name = System.getProperty("lisa.console.name", System.getProperty("user.name") + "@" + AgentInfo2.s_machine);
                // The guid is derived from the name's hash, so two consoles with the same name get
                // the same guid.
                s_guid = s_name.hashCode();
                s_pid = -1;
            }
        } catch (UnknownHostException e) {
            // Ignore this one
        }
    }

    /** Serialization ID */
    private static final long serialVersionUID = -100343514337938798L;

    /** Sets the dispatching runtime flag */
    public static void setDispatching(boolean dispatching) {
        if (dispatching) {
            // Runtime bits used by this class: 1 running (instance only), 2 dispatching, 4/8/0x10
            // VSE record/playback/validate, 0x20/0x40 CPU profiling, 0x80 allocation tracking, and
            // 0x100 through 0x4000 alarm conditions. The static setters only affect AgentInfo2
            // objects constructed afterwards.
            s_runtimeFlags |= 2L;
        } else {
            s_runtimeFlags &= ~2L;
        }
    }

    /** Sets the VSE recording runtime flag */
    public static void setVSERecording(boolean vseRecording) {
        if (vseRecording) {
            s_runtimeFlags |= 4L;
        } else {
            s_runtimeFlags &= ~4L;
        }
    }

    /** Sets the VSE playback runtime flag */
    public static void setVSEPlayingBack(boolean vsePlayingBack) {
        if (vsePlayingBack) {
            s_runtimeFlags |= 8L;
        } else {
            s_runtimeFlags &= ~8L;
        }
    }

    /** Sets the VSE validating runtime flag */
    public static void setVSEValidating(boolean vseValidating) {
        if (vseValidating) {
            s_runtimeFlags |= 0x10L;
        } else {
            s_runtimeFlags &= ~0x10L;
        }
    }

    /** Sets the CPU local profiling runtime flag */
    public static void setCPULocalProfiling(boolean localProfiling) {
        if (localProfiling) {
            s_runtimeFlags |= 0x20L;
        } else {
            s_runtimeFlags &= ~0x20L;
        }
    }

    /** Sets the CPU global profiling runtime flag */
    public static void setCPUGlobalProfiling(boolean globalProfiling) {
        if (globalProfiling) {
            s_runtimeFlags |= 0x40L;
        } else {
            s_runtimeFlags &= ~0x40L;
        }
    }

    /**
     * Sets the allocation tracking profiling runtime flag
     */
    public static void setAllocationTracking(boolean tracking) {
        if (tracking) {
            s_runtimeFlags |= 0x80L;
        } else {
            s_runtimeFlags &= ~0x80L;
        }
    }

    /** Sets the deadlocked profiling runtime flag */
    public static void setDeadlocked(boolean deadlocked) {
        if (deadlocked) {
            s_runtimeFlags |= 0x100L;
        } else {
            s_runtimeFlags &= ~0x100L;
        }
    }

    /** Sets the GC Thrashing runtime flag */
    public static void setGCThrashing(boolean gcThrashing) {
        if (gcThrashing) {
            s_runtimeFlags |= 0x200L;
            // Only the alarm setters log, and only when the flag is raised.
            Log.getLogger().warn("GC Thrashing");
        } else {
            s_runtimeFlags &= ~0x200L;
        }
    }

    /** Sets the OOM Heap runtime flag */
    public static void setOOMHeap(boolean oomHeap) {
        if (oomHeap) {
            s_runtimeFlags |= 0x400L;
            Log.getLogger().warn("Heap size approaching limit");
        } else {
            s_runtimeFlags &= ~0x400L;
        }
    }

    /** Sets the OOM Permanent Generation runtime flag */
    public static void setOOMPermGen(boolean oomPermGen) {
        if (oomPermGen) {
            s_runtimeFlags |= 0x800L;
            Log.getLogger().warn("Permgen size approaching limit");
        } else {
            s_runtimeFlags &= ~0x800L;
        }
    }

    /** Sets the CPU Thrashing runtime flag */
    public static void setCPUThrashing(boolean cpuThrashing) {
        if (cpuThrashing) {
            s_runtimeFlags |= 0x1000L;
            Log.getLogger().warn("CPU Thrashing");
        } else {
            s_runtimeFlags &= ~0x1000L;
        }
    }

    /** Sets the Exception Thrashing runtime flag */
    public static void setExceptionThrashing(boolean exceptionThrashing) {
        if (exceptionThrashing) {
            s_runtimeFlags |= 0x2000L;
            Log.getLogger().warn("Exception Thrashing");
        } else {
            s_runtimeFlags &= ~0x2000L;
        }
    }

    /** Sets the message flooding runtime flag */
    public static void setFlooding(boolean flooding) {
        if (flooding) {
            s_runtimeFlags |= 0x4000L;
            Log.getLogger().warn("Message flooding");
        } else {
            s_runtimeFlags &= ~0x4000L;
        }
    }

    /** Sets the global agent main class */
    public static void setGlobalMainClass(String mainClass) {
        // Affects only instances created after this call, because each instance copies the value
        // at construction.
        s_mainClass = mainClass;
    }

    /** Agent's unique identifier */
    private long m_guid = s_guid;

    /** Agent name */
    private String m_name = s_name;

    /** Hosting machine name */
    private String m_machine = s_machine;

    /** IP */
    private String m_ip = s_ip;

    /** Working directory */
    private String m_workingDir = s_workingDir;

    /** Class path */
    private String m_classpath = s_classpath;

    /** Library path */
    private String m_libpath = s_libpath;

    /** Main class */
    private String m_mainClass = s_mainClass;

    /** Agent version */
    private String m_version = s_version;

    /** Agent status flags */
    private int m_flags = s_flags;

    /** Runtime flags */
    private long m_runtimeFlags;

    /** PID */
    private int m_pid;

    /** Generation time */
    private transient Date m_generationTime = new Date();

    /** Token */
    private transient String m_token;

    /** Main constructor */
    public AgentInfo2() {
        // The current runtime flags and pid are captured at construction, so later static flag
        // changes do not alter this object.
        m_runtimeFlags = s_runtimeFlags;
        m_pid = s_pid;
    }

    /**
     * @return Returns the guid.
     */
    public long getGuid() {
        return m_guid;
    }

    /**
     * @param guid
     *            The guid to set.
     */
    public void setGuid(long guid) {
        m_guid = guid;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * @return Returns the version.
     */
    public String getVersion() {
        return m_version;
    }

    /**
     * @return Returns the running.
     */
    public boolean isRunning() {
        // Bit 1 is never set by the static setters. Only setRunning or setRuntimeFlags on an
        // instance changes it.
        return (m_runtimeFlags & 1L) == 1L;
    }

    /**
     * @param running
     *            The running to set.
     */
    public void setRunning(boolean running) {
        if (running) {
            m_runtimeFlags |= 1L;
        } else {
            m_runtimeFlags &= ~1L;
        }
    }

    /**
     * @param version
     *            The version to set.
     */
    public void setVersion(String version) {
        m_version = version;
    }

    /**
     * @return Returns the flags.
     */
    public int getFlags() {
        return m_flags;
    }

    /**
     * @param flags
     *            The flags to set.
     */
    public void setFlags(int flags) {
        m_flags = flags;
    }

    /**
     * @return Returns the console flag.
     */
    public boolean isConsole() {
        // Checks the same bit value 2 that the static initializer uses for a non-running console.
        return (m_flags & 2) == 2;
    }

    /**
     * @param console
     *            The console flag to set.
     */
    public void setConsole(boolean console) {
        if (console) {
            m_flags |= 2;
        } else {
            m_flags &= ~2;
        }
    }

    /**
     * @return Java or .NET agent.
     */
    public boolean isJava() {
        // Bit 0x20 of m_flags selects .NET. Clear means Java, so isJava and isDotNet are always
        // opposites.
        return ((m_flags & 0x20) == 0);
    }

    /**
     * @return DotNet agent
     */
    public boolean isDotNet() {
        return ((m_flags & 0x20) == 0x20);
    }

    /**
     * @return the runtimeFlags
     */
    public long getRuntimeFlags() {
        return m_runtimeFlags;
    }

    /**
     * @param runtimeFlags
     *            the runtimeFlags to set
     */
    public void setRuntimeFlags(long runtimeFlags) {
        m_runtimeFlags = runtimeFlags;
    }

    /**
     * @return whether the Agent is dispatching.
     */
    public boolean isDispatching() {
        return (m_runtimeFlags & 2L) == 2L;
    }

    /**
     * @return whether VSE recording is on.
     */
    public boolean isVSERecording() {
        return (m_runtimeFlags & 4L) == 4L;
    }

    /**
     * @return whether VSE playback is on.
     */
    public boolean isVSEPlayingBack() {
        return (m_runtimeFlags & 8L) == 8L;
    }

    /**
     * @return whether VSE validation is on.
     */
    public boolean isVSEValidating() {
        return (m_runtimeFlags & 0x10L) == 0x10L;
    }

    /**
     * @return Local profiling on.
     */
    public boolean isCPULocalProfiling() {
        return (m_runtimeFlags & 0x20L) == 0x20L;
    }

    /**
     * @return Global profiling on.
     */
    public boolean isCPUGlobalProfiling() {
        return (m_runtimeFlags & 0x40L) == 0x40L;
    }

    /**
     * @return whether allocation tracking is on.
     */
    public boolean isAllocationTracking() {
        return (m_runtimeFlags & 0x80L) == 0x80L;
    }

    /**
     * @return whether deadlocked is on.
     */
    public boolean isDeadlocked() {
        return (m_runtimeFlags & 0x100L) == 0x100L;
    }

    /**
     * @return whether GC thrashing is on.
     */
    public boolean isGCThrashing() {
        return (m_runtimeFlags & 0x200L) == 0x200L;
    }

    /**
     * @return whether OOM heap is on.
     */
    public boolean isOOMHeap() {
        return (m_runtimeFlags & 0x400L) == 0x400L;
    }

    /**
     * @return whether there is a potential OOM perm gen.
     */
    public boolean isOOMPermGen() {
        return (m_runtimeFlags & 0x800L) == 0x800L;
    }

    /**
     * @return whether CPU is thrashing.
     */
    public boolean isCPUThrashing() {
        return (m_runtimeFlags & 0x1000L) == 0x1000L;
    }

    /**
     * @return whether exceptions are thrashing.
     */
    public boolean isExceptionThrashing() {
        return (m_runtimeFlags & 0x2000L) == 0x2000L;
    }

    /**
     * @return whether there is flooding.
     */
    public boolean isFlooding() {
        return (m_runtimeFlags & 0x4000L) == 0x4000L;
    }

    public boolean isInAlarm() {
        // True if any alarm bit from 0x100 to 0x4000 is set. Profiling and VSE bits do not count.
        return isDeadlocked() || isGCThrashing() || isOOMHeap() || isOOMPermGen() || isCPUThrashing() || isExceptionThrashing() || isFlooding();
    }

    /**
     * @return Returns the machine.
     */
    public String getMachine() {
        return m_machine;
    }

    /**
     * @param machine
     *            The machine to set.
     */
    public void setMachine(String machine) {
        m_machine = machine;
    }

    /**
     * @return Returns the ip.
     */
    public String getIp() {
        return m_ip;
    }

    /**
     * @param ip
     *            The ip to set.
     */
    public void setIp(String ip) {
        m_ip = ip;
    }

    /**
     * @return Returns the workingDir.
     */
    public String getWorkingDir() {
        return m_workingDir;
    }

    /**
     * @param workingDir
     *            The workingDir to set.
     */
    public void setWorkingDir(String workingDir) {
        m_workingDir = workingDir;
    }

    /**
     * @return Returns the classpath.
     */
    public String getClasspath() {
        return m_classpath;
    }

    /**
     * @param classpath
     *            The classpath to set.
     */
    public void setClasspath(String classpath) {
        m_classpath = classpath;
    }

    /**
     * @return Returns the libpath.
     */
    public String getLibpath() {
        return m_libpath;
    }

    /**
     * @param libpath
     *            The libpath to set.
     */
    public void setLibpath(String libpath) {
        m_libpath = libpath;
    }

    /**
     * @return Returns the mainClass.
     */
    public String getMainClass() {
        return m_mainClass;
    }

    /**
     * @param mainClass
     *            The mainClass to set.
     */
    public void setMainClass(String mainClass) {
        m_mainClass = mainClass;
    }

    /**
     * @return Returns the command line needed to spawn another agent.
     */
    public String getCommandLine() {
        // Example: classpath "a.jar", libpath "lib" and main class "M" give "java -classpath a.jar
        // -Djava.library.path=lib M".
        return MessageFormat.format(CL_TEMPLATE, getClasspath(), getLibpath(), getMainClass());
    }

    /**
     * @return Returns the generationTime.
     */
    public Date getGenerationTime() {
        return m_generationTime;
    }

    /**
     * @param generationTime
     *            The generationTime to set.
     */
    public void setGenerationTime(Date generationTime) {
        m_generationTime = generationTime;
    }

    /**
     * @return Returns the token.
     */
    public String getToken() {
        return m_token;
    }

    /**
     * @param token
     *            The token to set.
     */
    public void setToken(String token) {
        m_token = token;
    }

    /**
     * @return Returns the process's PID.
     */
    public int getPid() {
        return m_pid;
    }

    /**
     * @param pid
     *            The pid to set.
     */
    public void setPid(int pid) {
        m_pid = pid;
    }

    public String toString() {
        // Console agents show "console" in place of their main class.
        return new StringBuffer("[ID: ").append(getGuid()).append("]").append("[NAME: ").append(getName()).append("]").append("[IP: ").append(getIp()).append(
            "]").append("[MC: ").append(isConsole() ? "console" : getMainClass()).append("]").append("[PID: ").append(getPid()).append("]").toString();
    }

    public int hashCode() {
        // The long guid is truncated to its low 32 bits before the pid is mixed in. This is
        // consistent with equals, which compares guid and pid.
        return (int) getGuid() + 29 * getPid();
    }

    public boolean equals(Object o) {
        // Equality holds against any IAgentInfo implementation with the same guid and pid. Name,
        // machine and flags are ignored.
        return (o instanceof IAgentInfo) && (((IAgentInfo) o).getGuid() == getGuid()) && (((IAgentInfo) o).getPid() == getPid());
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        // The marshaller appends into the supplied buffer.
        AgentInfoMarshaller.toXML(sb, this);
        return sb.toString();
    }

    public AgentInfo2 fromXML(String xml) {
        // Overwrites this object's fields from the XML and returns the same instance rather than a
        // new one.
        AgentInfoMarshaller.fromXML(xml, this);
        return this;
    }
}
