package com.obvelor.lisa.remote;

import java.io.Serializable;
import java.util.Date;

/**
 * <code>IAgentInfo</code>. This interface exposes information about a particular agent such as
 * the machine name, IP address etc...
 * <p>
 */
public interface IAgentInfo extends Serializable {

	/**
	 * FLAG_BASE and FLAG_AGENT share bit 0, so a test against FLAG_BASE cannot tell an agent apart
	 * from the base bit. Role flags are int masks and are meant to be combined with bitwise OR.
	 */
	public static final int FLAG_BASE 			= (1 << 0);
	public static final int FLAG_AGENT 			= (1 << 0);
    public static final int FLAG_CONSOLE 		= (1 << 1);
    public static final int FLAG_BROKER 		= (1 << 2);
    public static final int FLAG_DEV   			= (1 << 3);
    public static final int FLAG_VSE 			= (1 << 4);
    public static final int FLAG_LW 			= (1 << 5);
    public static final int FLAG_SIM 			= (1 << 6);

    /**
     * Bit 7 is left unassigned between FLAG_SIM and FLAG_DOTNET. A new role flag can take it
     * without moving any existing value.
     */
    public static final int FLAG_DOTNET 		= (1 << 8);


    /**
     * Runtime flags are long masks, separate from the int role flags above. FLAG_RUNTIME_BASE and
     * FLAG_RUNTIME_RUNNING share bit 0. For example, running plus dispatching gives 1L | 2L = 3.
     */
    public static final long FLAG_RUNTIME_BASE					   = 1L << 0;
    public static final long FLAG_RUNTIME_RUNNING                  = 1L << 0;
	public static final long FLAG_RUNTIME_DISPATCHING 			   = 1L << 1;
	public static final long FLAG_RUNTIME_VSE_RECORDING			   = 1L << 2;
	public static final long FLAG_RUNTIME_VSE_PLAYING 			   = 1L << 3;
	public static final long FLAG_RUNTIME_VSE_VALIDATING 	 	   = 1L << 4;
	public static final long FLAG_RUNTIME_CPU_LOCAL_PROFILING	   = 1L << 5;
	public static final long FLAG_RUNTIME_CPU_GLOBAL_PROFILING     = 1L << 6;
	public static final long FLAG_RUNTIME_ALLOC_TRACKING 		   = 1L << 7;

	/**
	 * Bits 8 to 14 mark health problems, from deadlock to flooding. These sit alongside the
	 * activity bits 0 to 7 in the same long.
	 */
	public static final long FLAG_RUNTIME_DEADLOCKED			   = 1L << 8;
	public static final long FLAG_RUNTIME_GC_THRASHING			   = 1L << 9;
	public static final long FLAG_RUNTIME_OOM_HEAP 				   = 1L << 10;
	public static final long FLAG_RUNTIME_OOM_PERMGEN	 		   = 1L << 11;
	public static final long FLAG_RUNTIME_CPU_THRASHING	 		   = 1L << 12;
	public static final long FLAG_RUNTIME_EXCEPTION_THRASHING	   = 1L << 13;
	public static final long FLAG_RUNTIME_FLOODING				   = 1L << 14;

	/**
	 * Bit 15 records shutdown. It is kept apart from both the activity group and the problem
	 * group.
	 */
	public static final long FLAG_RUNTIME_SHUTTING_DOWN			   = 1L << 15;

	/**
	 * Bits 16 and 17 record capabilities rather than transient state.
	 */
	public static final long FLAG_RUNTIME_DEBUGGABLE			   = 1L << 16;
	public static final long FLAG_RUNTIME_HEAP_WALKABLE			   = 1L << 17;

	/**
	 * Bit 18 is the highest runtime bit defined here, so values up to 1L << 18 (262144) are in
	 * use. New runtime flags should start at bit 19 to avoid collisions.
	 */
	public static final long FLAG_RUNTIME_CONFIGURED			   = 1L << 18;

	/**
	 * Returns a <code>long</code> that is the GUID of this agent
	 * @return a <code>long</code> value
	 */
	public long getGuid();

	/**
	 * Sets the agent's guid
	 * @param guid a <code>long</code> value
	 */
	public void setGuid(long guid);

	/**
	 * Returns a <code>String</code> that is the number assigned by
	 * the broker to the agent
	 * @return a <code>String</code> value
	 */
	public String getName();

	/**
	 * Returns a <code>String</code> that is the name of this machine
	 * @return a <code>String</code> value
	 */
	public String getMachine();

	/**
	 * Returns a <code>String</code> that is the IP address of this machine
	 * @return a <code>String</code> value
	 */
	public String getIp();

	/**
	 * Returns a <code>String</code> that is the executable path.
	 * @return a <code>String</code> value
	 */
	public String getExe();

	/**
	 * Returns a <code>String</code> that is the working directory
	 * the JVM. (user.dir)
	 * @return a <code>String</code> value
	 */
	public String getWorkingDir();

	/**
	 * Returns a <code>String</code> that is the directory
	 * of the agent.
	 * @return a <code>String</code> value
	 */
	public String getAgentDir();

	/**
	 * Returns a <code>String</code> that is the agent classpath
	 * @return a <code>String</code> value
	 */
	public String getClasspath();

	/**
	 * Returns a <code>String</code> that is the native library
	 * path.
	 * @return a <code>String</code> value
	 */
	public String getLibpath();

	/**
	 * Returns a <code>String</code> that is the VM
	 * arguments the agent was started with.
	 * @return a <code>String</code> value
	 */
	public String getVmArgs();

	/**
	 * @param name a VM option without its dash, such as "Xmx" or a system property name
	 * @return its value ("512m" for -Xmx512m, "v" for -Dname=v), null if not given
	 */
	public String getVMArg(String name);

	/**
	 * Returns a <code>String</code> that is the command-line
	 * arguments used to start the agent.
	 * @return a <code>String</code> value
	 */
	public String getArgs();

    /**
     * Returns a String that is the main class running on this JVM
     * @return String
     */
    public String getMainClass();

	/**
	 * Returns the version.
	 * @return a <code>String</code> value
	 */
	public String getVersion();

	/**
	 * Returns a <code>String</code> that is the OS name & version
	 * @return a <code>String</code> value
	 */
	public String getOS();

	/**
	 * Returns the JVM name
	 * @return a <code>String</code> value
	 */
	 public String getJVMName();

	/**
	 * Returns the JVM version
	 * @return a <code>String</code> value
	 */
	public String getJVMVersion();

    /**
     * Returns true if this is an agent
     * @return boolean
     */
	public boolean isAgent();

	/**
	 * Set the agentness
	 * @param agent whether or not its an agent
	 */
	public void setAgent(boolean agent);

    /**
     * Returns true if this is a console
     * @return boolean
     */
    public boolean isConsole();

	/**
	 * Set the consoleness
	 * @param console whether or not its a console
	 */
	public void setConsole(boolean console);

    /**
     * Returns true if this is a broker
     * @return boolean
     */
    public boolean isBroker();

	/**
	 * Set the brokerness
	 * @param broker whether or not its a broker
	 */
	public void setBroker(boolean broker);

    /**
     * Returns true if this is a dev agent
     * @return boolean
     */
    public boolean isDev();

    /**
     * Returns true if this is a VSE server
     * @return boolean
     */
    public boolean isVSE();


    /**
     * Returns true if this is a LW/LisaServer
     * @return boolean
     */
    public boolean isLW();

    /**
     * Returns true if this is a simulator
     * @return boolean
     */
    public boolean isSimulator();

    /**
     * Returns true if this is a java agent
     * @return boolean
     */
    public boolean isJava();

    /**
     * Retursn true if this is a .NET agent
     * @return boolean
     */
    public boolean isDotNet();

    /**
     * @return true if the agent was started with a security token
     */
    public boolean isProtected();


    /**
     * Returns true if the agent is running
     * @return boolean
     */
    public boolean isRunning();

    /**
     * Return agent flags
     * @return long
     */
    public long getRuntimeFlags();

	/**
	 * Returns true if the agent is dispatcher
	 * @return boolean
	 */
	public boolean isDispatching();
	/*
	 * Returns true if the agent is recording for VSE
	 *
	 * @return boolean
	 */
	public boolean isVSERecording();

	/**
	 * Returns true if the agent is playing back a transaction
	 * in VSE
	 * @return
	 */
	public boolean isVSEPlayingBack();

	/**
	 * Returns true if the agent is in validation mode in
	 * VSE
	 * @return
	 */
	public boolean isVSEValidating();

	/**
	 * Returns true if the agent is currently doing CPU executionTime profiling
	 * Specific thread request this local profiling.
	 * @return
	 */
	public boolean isCPULocalProfiling();

	/**
	 * Returns true if the agent is doing global CPU executionTime profiling
	 * on every thread
	 * @return boolean
	 */
	public boolean isCPUGlobalProfiling();

	/**
	 * Returns true if the agent is currently tracking allocation
	 * @return
	 */
	public boolean isAllocationTracking();

	/**
	 * Returns true if the agent has deadlocked threads
	 * @return
	 */
	public boolean isDeadlocked();

	/**
	 * Returns true if the agent is experiencing thrashing
	 * @return
	 */
	public boolean isGCThrashing();

	/**
	 * Returns true if the agent has hit some OOM on its heap
	 * @return
	 */
	public boolean isOOMHeap();

	/**
	 * Agent hit OOM on PermGen space
	 * @return
	 */
	public boolean isOOMPermGen();

	/**
	 * Returns true if the agent is experiencing CPU thrashing
	 * @return
	 */
	public boolean isCPUThrashing();

	/**
	 * Returns true if the agent is experiencing exception thrashing
	 * @return
	 */
	public boolean isExceptionThrashing();

	/**
	 * Returns true if the agent is showing signs of being flooded
	 * @return
	 */
	public boolean isFlooding();

	/**
	 * Returns true if the agent is in some alarm state
	 * @return
	 */
	public boolean isInAlarm();

	/**
	 * Returns true if the agent is shutting down
	 * @return
	 */
	public boolean isShuttingDown();

    /**
     * Returns true if this agent is  "debuggable"
     * @return boolean
     */
    public boolean isDebuggable();

    /**
     * Returns true if this agent's heap is walkable
     * @return boolean
     */
    public boolean isHeapWalkable();

    /**
     * Returns true if this agent has been configured
     * @return boolean
     */
    public boolean isConfigured();

    /**
     * Returns the full command line of this agent's JVM
     * @return String
     */
    public String getCommandLine();

	/**
	 * Returns the date this agent sent its info
	 * @return Date
	 */
	public Date getGenerationTime();

	/**
	 * This is the only setter for the generation time. Callers may overwrite the time the agent
	 * reported.
	 */
	public void setGenerationTime(Date d);

	/**
	 * Returns the agent's registration token
	 * @return String
	 */
	public String getToken();

	/**
	 * Sets the security token
	 * @param token
	 */
	public void setToken(String token);

	/**
	 * Returns the PID of the process running this agent
	 * @return int
	 */
	public int getPid();
}
