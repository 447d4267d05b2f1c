package com.obvelor.lisa.remote.utils;

import java.io.Serializable;

/**
 * Serializable snapshot of information about a thread.
 */
public class ThreadInfo implements Serializable 
{
	private static final long serialVersionUID = 1L;
	public static final int STATE_NEW = 0;
	public static final int STATE_TERMINATED = 1;
	public static final int STATE_RUNNABLE = 2;
	public static final int STATE_BLOCKED = 3;
	public static final int STATE_WAITING = 4;
	public static final int STATE_TIMED_WAITING = 5;
	public static final int STATE_SLEEPING = 6;
	private String m_name;
	private String m_parentName;
	private String m_group;
	private int m_priority;
	private boolean m_daemon;
	private int m_state;
	private String m_stack;
	private String m_creationStack;
	private String[] m_ownedMonitors;
	private String m_contendedMonitor;
	private long m_elapsed;
	private long m_blockedCount;
	private long m_blockedTime;
	private long m_waitedCount;
	private long m_waitedTime;

	/**
	 * Get the name.
	 */
	public String getName() 
	{
		return m_name;
	}
	
	/**
	 * Set the name.
	 */
	public void setName(String name) 
	{
		m_name = name;
	}
	
	/**
	 * Get the parent name.
	 */
	public String getParentName() 
	{
		return m_parentName;
	}
	
	/**
	 * Set the parent name.
	 */
	public void setParentName(String parentName) 
	{
		m_parentName = parentName;
	}

	/**
	 * Get the group.
	 */
	public String getGroup() 
	{
		return m_group;
	}
	
	/**
	 * Set the group.
	 */
	public void setGroup(String group) 
	{
		m_group = group;
	}

	/**
	 * Get the priority.
	 */
	public int getPriority() 
	{
		return m_priority;
	}
	
	/**
	 * Set the priority.
	 */
	public void setPriority(int priority) 
	{
		m_priority = priority;
	}
	
	/**
	 * Is thread a daemon.
	 */
	public boolean isDaemon() 
	{
		return m_daemon;
	}
	
	/**
	 * Set thread to a daemon.
	 */
	public void setDaemon(boolean daemon) 
	{
		m_daemon = daemon;
	}

	/**
	 * Get the state.
	 */
	public int getState() 
	{
		return m_state;
	}
	
	/**
	 * Set the state.
	 */
	public void setState(int state) 
	{
		m_state = state;
	}
	
	/**
	 * Convert and set the state from a String.
	 */
	public void setState(String state) 
	{
		if("NEW".equals(state))
			setState(STATE_NEW);
		else if("TERMINATED".equals(state))
			setState(STATE_TERMINATED);
		else if("RUNNABLE".equals(state))
			setState(STATE_RUNNABLE);
		else if("BLOCKED".equals(state))
			setState(STATE_BLOCKED);
		else if("WAITING".equals(state))
			setState(STATE_WAITING);
		else if("TIMED_WAITING".equals(state))
			setState(STATE_TIMED_WAITING);
		else if("SLEEPING".equals(state))
			setState(STATE_SLEEPING);
	}

	/**
	 * Get the state as a String.
	 */
	public String getStateString() 
	{
		switch(m_state)
		{
			case STATE_NEW:return "NEW";
			case STATE_TERMINATED:return "TERMINATED";
			case STATE_RUNNABLE:return "RUNNABLE";
			case STATE_BLOCKED:return "BLOCKED";
			case STATE_WAITING:return "WAITING";
			case STATE_TIMED_WAITING:return "TIMED_WAITING";
			case STATE_SLEEPING:return "SLEEPING";
		}
		
		return null;
	}
	
	/**
	 * Get the stack.
	 */
	/**
	 * The state, with a runnable thread whose top frame is in socket code given as 10 and one
	 * whose top frame is in other I/O code as 11.
	 */
	public int getStateEx() 
	{
		if (m_state == STATE_RUNNABLE && m_stack != null) {
			String top = m_stack.trim();
			int nl = top.indexOf('\n');
			if (nl > -1) {
				top = top.substring(0, nl);
			}
			int slash = top.indexOf('/');
			if (slash > -1 && slash < top.indexOf('(') ) {
				top = top.substring(slash + 1);
			}
			if (top.indexOf("Socket") > -1) {
				return 10;
			}
			if (top.startsWith("java.io.") || top.startsWith("java.nio.") || top.startsWith("sun.nio.")) {
				return 11;
			}
		}
		return m_state;
	}

	public String getStack() 
	{
		return m_stack;
	}
	
	/**
	 * Set the stack.
	 */
	public void setStack(String stack) 
	{
		m_stack = stack;
	}
	
	/**
	 * Get the creation stack.
	 */
	public String getCreationStack() 
	{
		return m_creationStack;
	}
	
	/**
	 * Set the creation stack.
	 */
	public void setCreationStack(String creationStack) 
	{
		m_creationStack = creationStack;
	}
	
	/**
	 * Get the owned monitors.
	 */
	public String[] getOwnedMonitors() 
	{
		return m_ownedMonitors;
	}
	
	/**
	 * Set the owned monitors.
	 */
	public void setOwnedMonitors(String[] ownedMonitors) 
	{
		m_ownedMonitors = ownedMonitors;
	}
	
	/**
	 * Get the contended monitor.
	 */
	public String getContendedMonitor() 
	{
		return m_contendedMonitor;
	}
	
	/**
	 * Set the contended monitor.
	 */
	public void setContendedMonitor(String contendedMonitor) 
	{
		m_contendedMonitor = contendedMonitor;
	}
	
	/**
	 * Get the elapsed run time.
	 */
	public long getElapsed() 
	{
		return m_elapsed;
	}
	
	/**
	 * Set the elapsed time.
	 */
	public void setElapsed(long elapsed) 
	{
		m_elapsed = elapsed;
	}
	
	/**
	 * Get the number of times blocked.
	 */
	public long getBlockedCount() 
	{
		return m_blockedCount;
	}
	
	/**
	 * Set the number of times blocked.
	 */
	public void setBlockedCount(long blockedCount) 
	{
		m_blockedCount = blockedCount;
	}
	
	/**
	 * Get the time this thread was blocked.
	 */
	public long getBlockedTime() 
	{
		return m_blockedTime;
	}
	
	/**
	 * Set the time this thread was blocked.
	 */
	public void setBlockedTime(long blockedTime) 
	{
		m_blockedTime = blockedTime;
	}

	public long getWaitedCount() 
	{
		return m_waitedCount;
	}
	
	public void setWaitedCount(long waitedCount) 
	{
		m_waitedCount = waitedCount;
	}
	
	/**
	 * Get the time this thread waited.
	 */
	public long getWaitedTime() 
	{
		return m_waitedTime;
	}
	
	/**
	 * Set the time this thread waited.
	 */
	public void setWaitedTime(long waitedTime) 
	{
		m_waitedTime = waitedTime;
	}
	
	/**
	 * Simple rep.
	 */
	public String toString()
	{
		return getName();
	}
}
