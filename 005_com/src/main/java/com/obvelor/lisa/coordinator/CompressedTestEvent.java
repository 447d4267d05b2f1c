package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;

import java.lang.ref.SoftReference;
import java.util.Date;

/**
 * Simple TestEvent which supports a compressed long description.
 */
public class CompressedTestEvent extends TestEvent
{
	private static final long serialVersionUID = 1L;

	private byte[] compressedLongMsg = null;
	
	/**
	 * This field is transient, so a deserialized event has a null reference. getLongDesc checks
	 * for null and rebuilds it from the compressed bytes.
	 */
	private transient SoftReference<String> stringRef=new SoftReference<String>(null);
	
	/**
	 * Constructor ..
	 *  
	 * @param test the test name
	 * @param run the run name 
	 * @param simName the simulator the event occurred on
	 * @param instance the instance
	 * @param robot the robot id (usually a thread id)
	 * @param event event id which will fire to the listeners
	 * @param shortDesc a short descripton of the event
	 * @param longDesc a longer description of the event
	 * @param stepName the name of the step associated to the event
	 * @param stepUid the id of the step
	 */
	@Deprecated
	public CompressedTestEvent(String test, String run, String simName,
							   int instance, int robot, int event,
							   String shortDesc, String longDesc,
							   String stepName, String stepUid)
	{
		super((test == null ? null : test.intern()),
			  (run == null ? null : run.intern()),
			  (simName == null ? null : (simName == null) ? null : simName.intern()),
			  instance,
			  robot,
			  event,
			  (shortDesc == null ? null : shortDesc.intern()),
			  null,
			  (stepName == null ? null : stepName.intern()),
			  (stepUid == null ? null : stepUid.intern()));
		
		setLongDesc(longDesc);
	}
	
	/**
	 * Constructor ..
	 *  
	 * @param test the test name
	 * @param run the run name 
	 * @param simName the simulator the event occurred on
	 * @param instance the instance
	 * @param robot the robot id (usually a thread id)
	 * @param event event id which will fire to the listeners
	 * @param shortDesc a short descripton of the event
	 * @param longDesc a longer description of the event
	 * @param stepName the name of the step associated to the event
	 * @param stepUid the id of the step
	 * @param timestamp the event timestamp
	 * @param stagingUID the staging UID
	 */
	public CompressedTestEvent(String test, String run, String simName,
							   int instance, int robot, int event,
							   String shortDesc, String longDesc,
							   String stepName, String stepUid,
							   Date timestamp, String stagingUID)
	{
		super((test == null ? null : test.intern()),
			  (run == null ? null : run.intern()),
			  (simName == null ? null : simName.intern()),
			  instance,
			  robot,
			  event,
			  (shortDesc == null ? null : shortDesc.intern()),
			  null,
			  (stepName == null ? null : stepName.intern()),
			  (stepUid == null ? null : stepUid.intern()),
			  timestamp,
			  (stagingUID == null ? null : stagingUID.intern()));
		
		setLongDesc(longDesc);
	}

	/**
	 * In order to correctly compress the information here we need to decompose
	 * the test event and ignore the long desc, then do the work of creating a 
	 * compressed test event.
	 * 
	 * @param te the test event to copy
	 */
	public CompressedTestEvent(TestEvent te)
	{
		this(te.getTestName(),
			 te.getTestRun(),
			 te.getSimulator(),
			 te.getInstance(),
			 te.getRobot(),
			 te.getEventId(),
			 te.getShortDesc(),
			 te.getLongDesc(),
			 te.getStepName(),
			 te.getStepUid(),
			 te.getTimestamp(),
			 te.getStagingUid());
	}

	/**
	 * Overridden setter for compressed event.
	 * 
	 */
	public synchronized void setLongDesc(String longDesc)
	{
		// Only the compressed bytes are kept strongly. The plain text is held by a soft reference
		// and can be reclaimed under memory pressure.
		this.compressedLongMsg = StrUtil.compressZlib(longDesc);
		super.setLongDesc(null);
		this.stringRef=new SoftReference<String>(longDesc);
	}

	/**
	 * Overridden getter for compressed event.
	 * 
	 */
	public synchronized String getLongDesc()
	{
		// The superclass copy is cleared again here, so it stays null and the value is always
		// served from this class.
		super.setLongDesc(null);
		if(stringRef!=null)
			{
				String ret=stringRef.get();
				if(ret!=null)return ret;
			}
		// The soft reference was empty or cleared, so the text is decompressed and cached again
		// for later calls.
		String decompressed=StrUtil.decompressZlib(compressedLongMsg);
		stringRef=new SoftReference<String>(decompressed);
		return decompressed;
	}
	
} // end public class CompressedTestEvent
