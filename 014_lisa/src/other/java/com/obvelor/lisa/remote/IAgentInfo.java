/*
 * Describes a monitored agent process as a serializable record: identity, host, paths, command
 * line, version, and two sets of bit flags. The int flags mark the agent kind (agent, console,
 * .NET). The long runtime flags mark fifteen runtime states, each a single bit, so any mix fits in
 * the value from getRuntimeFlags. The boolean accessors sit beside these flags; their behaviour
 * lives in implementing classes.
 */
package com.obvelor.lisa.remote;

import java.io.Serializable;
import java.util.Date;

public interface IAgentInfo extends Serializable {
	/**
	 * Each kind flag is one bit of an int: AGENT is 1, CONSOLE is 2 and DOTNET is 32, and bits 2
	 * to 4 are not assigned here.
	 */
	public static final int FLAG_BASE = 1;

	public static final int FLAG_AGENT = FLAG_BASE << 0;

	public static final int FLAG_CONSOLE = FLAG_BASE << 1;

	public static final int FLAG_DOTNET = FLAG_BASE << 5;
	
	/**
	 * The base is a long, so the shifts are done in 64 bits; the highest flag defined here,
	 * FLOODING, is 1 << 14 = 16384.
	 */
	public static final long FLAG_RUNTIME_BASE = 1;

	/**
	 * Flags combine with bitwise OR: RUNNING | DISPATCHING gives 3, and a state is tested with
	 * (flags & FLAG) != 0.
	 */
	public static final long FLAG_RUNTIME_RUNNING = FLAG_RUNTIME_BASE << 0;

	public static final long FLAG_RUNTIME_DISPATCHING = FLAG_RUNTIME_BASE << 1;

	public static final long FLAG_RUNTIME_VSE_RECORDING = FLAG_RUNTIME_BASE << 2;

	public static final long FLAG_RUNTIME_VSE_PLAYING = FLAG_RUNTIME_BASE << 3;

	public static final long FLAG_RUNTIME_VSE_VALIDATING = FLAG_RUNTIME_BASE << 4;

	public static final long FLAG_RUNTIME_CPU_LOCAL_PROFILING = FLAG_RUNTIME_BASE << 5;

	public static final long FLAG_RUNTIME_CPU_GLOBAL_PROFILING = FLAG_RUNTIME_BASE << 6;

	public static final long FLAG_RUNTIME_ALLOC_TRACKING = FLAG_RUNTIME_BASE << 7;

	public static final long FLAG_RUNTIME_DEADLOCKED = FLAG_RUNTIME_BASE << 8;

	public static final long FLAG_RUNTIME_GC_THRASHING = FLAG_RUNTIME_BASE << 9;

	public static final long FLAG_RUNTIME_OOM_HEAP = FLAG_RUNTIME_BASE << 10;

	public static final long FLAG_RUNTIME_OOM_PERMGEN = FLAG_RUNTIME_BASE << 11;
	
	public static final long FLAG_RUNTIME_CPU_THRASHING = FLAG_RUNTIME_BASE << 12;
	
	public static final long FLAG_RUNTIME_EXCEPTION_THRASHING = FLAG_RUNTIME_BASE << 13;
	
	public static final long FLAG_RUNTIME_FLOODING = FLAG_RUNTIME_BASE << 14;

	public long getGuid();

	public void setGuid(long guid);

	public String getName();

	public void setName(String string);

	public String getMachine();

	public void setMachine(String machine);

	public String getIp();

	public void setIp(String ip);

	public String getWorkingDir();

	public void setWorkingDir(String string);

	public String getClasspath();
	
	public void setClasspath(String string);

	public String getLibpath();

	public void setLibpath(String string);

	public String getMainClass();

	public void setMainClass(String string);
	
	public String getVersion();
	
	public boolean isConsole();

	public void setConsole(boolean b);
	
	public boolean isJava();
	
	public boolean isDotNet();
	
	public boolean isRunning();
	
	/**
	 * The value can hold several runtime flags at once, OR-ed together.
	 */
	public long getRuntimeFlags();
	
	public boolean isDispatching();
	
	public boolean isVSERecording();
	
	public boolean isVSEPlayingBack();
	
	public boolean isVSEValidating();
	
	public boolean isCPULocalProfiling();
	
	public boolean isCPUGlobalProfiling();
	
	public boolean isAllocationTracking();
	
	public boolean isDeadlocked();
	
	public boolean isGCThrashing();
	
	public boolean isOOMHeap();
	
	public boolean isOOMPermGen();
	
	public boolean isCPUThrashing();
	
	public boolean isExceptionThrashing();
	
	public boolean isFlooding();

	public boolean isInAlarm();
	
	public String getCommandLine();
	
	/**
	 * Uses java.util.Date, which is Serializable like the rest of this record.
	 */
	public Date getGenerationTime();
	
	public void setGenerationTime(Date date);

	public String getToken();

	public void setToken(String nextToken);
	
	public int getPid();
}
