/*
 * Wraps a VSRecordingDetails record as a catalog entry whose State mirrors the details' numeric
 * status and whose contents are saved as JSON to a .vr2 file. The static create methods build
 * entries from a file, a JSON string or details, and the variants that take a directory write the
 * file at once and remember it. setDetailsCommon is the one path that installs details: it carries
 * over bundle ids, derives the State, writes that status back into the details and normalizes the
 * applied data protocol handlers. setState and setDetails save to the remembered file, so a
 * recording file must be set before they are called, and destroy removes that file and its sibling
 * directory.
 */
package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

/**
 * This class represents the detailed information about a virtual service
 * recording entry.
 *
 * @see VSRecordingDetails
 */
public class VSRecordingCatalogEntry
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Software. All rights reserved";
	private static final Log LOG = LogFactory.getLog(VSRecordingCatalogEntry.class);
	/**
	 * Guards state; getState and setState both take the write lock, so reads and writes through
	 * them never overlap.
	 */
	private ReadWriteLock stateLock = new ReentrantReadWriteLock();

	// ===========================================================================
	// STATUS constants for recordings.
	// ===========================================================================
	public static final int STATUS_DRAFT = 0;
	/**
	 * Each status number pairs with exactly one State constant below, and State.getState finds
	 * constants by these numbers, so the values must stay distinct.
	 */
	public static final int STATUS_STARTING = 1;
	public static final int STATUS_RECORDING = 2;
	public static final int STATUS_STOP = 3;
	public static final int STATUS_COMPLETE = 4;
	public static final int STATUS_ERROR = 5;
	public static final int STATUS_READY = 6;
	public static final int STATUS_START = 7;
	public static final int STATUS_SAVE = 8;
	public static final int STATUS_SAVED = 9;
	public static final int STATUS_SAVEERROR = 10;
	public static final int STATUS_FINISH = 11;
	
	public VSRecordingDetails getDetails()
	{
		return details;
	}

	public Project getProject()
	{
		return project;
	}

	public void setProject(Project recordingProject)
	{
		project = recordingProject;
	}

	public String getErrorMessage(){
		return errorMessage;
	}

	public void setErrorMessage(String mesg){
		this.errorMessage = mesg;	
	}
	
	/**
	 * Reads and parses a recording file and remembers it for later saves; malformed JSON is
	 * rethrown as IllegalArgumentException, while I/O failures propagate as IOException.
	 */
	public static VSRecordingCatalogEntry create(File file) throws IOException
	{
		try
		{
			return new VSRecordingCatalogEntry(file);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Invalid JSON in file: " + file, e);
		}
	}
	
	/**
	 * Loads the file exactly as create(File) does, with the same translation of JSONException to
	 * IllegalArgumentException.
	 */
	public static VSRecordingCatalogEntry createDuringInit(File file) throws IOException
	{
		try
		{
			return new VSRecordingCatalogEntry(file,true);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Invalid JSON in file: " + file, e);
		}
	}

	/**
	 * No file is set here, so a recording file must be assigned before setState or setDetails
	 * tries to save.
	 */
	public static VSRecordingCatalogEntry create(VSRecordingDetails details)
	{
		return new VSRecordingCatalogEntry(details);
	}

	/**
	 * Writes the details at once to the directory as the recording id plus .vr2 and keeps that
	 * file for later saves; a failed write surfaces as RuntimeException.
	 */
	public static VSRecordingCatalogEntry create(VSRecordingDetails details, File recordingDirectory)
	{
		VSRecordingCatalogEntry entry = new VSRecordingCatalogEntry(details);
		entry.saveRecordingFile(recordingDirectory);
		return entry;
	}

	/**
	 * Parses the JSON into details, then saves them the same way as the details variant; a parse
	 * error becomes IllegalArgumentException carrying the input text.
	 */
	public static VSRecordingCatalogEntry create(String json, File recordingDirectory)
	{
		try 
		{
			VSRecordingCatalogEntry entry = new VSRecordingCatalogEntry(json);
			entry.saveRecordingFile(recordingDirectory);
			return entry;
		} 
		catch (JSONException e) 
		{
			throw new IllegalArgumentException("Invalid JSON: " + json, e);
		}
	}
	
	private VSRecordingCatalogEntry()
	{
		this(new VSRecordingDetails());
	}

	/**
	 * fromFile parses the file before setRecordingFile runs, so a failed parse produces no entry
	 * at all.
	 */
	private VSRecordingCatalogEntry(File recordingFile) throws IOException, JSONException
	{
		this(VSRecordingManager.fromFile(recordingFile));
		setRecordingFile(recordingFile);
	}
	
	private VSRecordingCatalogEntry(File recordingFile, boolean isDuringInit) throws IOException, JSONException
	{
		this(VSRecordingManager.fromFile(recordingFile));
		setRecordingFile(recordingFile);
	}

	private VSRecordingCatalogEntry(String json) throws JSONException
	{
		this(VSRecordingManager.CreateFromJsonString(json));
	}

	/**
	 * this.details is still null here, so setDetailsCommon copies no bundle ids.
	 */
	private VSRecordingCatalogEntry(VSRecordingDetails details)
	{
		setDetailsCommon(details);
	}

	/**
	 * Replaces the details and rewrites the current recording file; the bundle ids of the previous
	 * details are kept on the new ones.
	 */
	public void setDetails(VSRecordingDetails details)
	{
		setDetailsCommon(details);
		saveRecordingFile();
	}

	private void setDetailsCommon(VSRecordingDetails details)
	{
		// The previous details' bundle ids overwrite those on the incoming details, so replacing
		// the details keeps them.
		if (this.details != null)
		{
			details.setBundleIds(this.details.getBundleIds());
		}
		this.details = details;
		// A draft status becomes READY when the details report they are recordable; for example,
		// status 0 with isRecordable true yields STATE_READY, and status 6 is then written back.
		if (details.getStatus() == STATUS_DRAFT)
		{
			this.state = details.isRecordable() ? State.STATE_READY : State.STATE_DRAFT;
		}
		else
		{
			// The status must match a State constant; an unmatched number gives null here, and the
			// getStatus call below then throws NullPointerException.
			this.state = State.getState(details.getStatus());
		}
		// Writing the derived status and its localized name back keeps the details in step with
		// state before anything is saved.
		this.details.setStatus(this.state.getStatus());
		this.details.setStatusDescription(this.state.getName());

		//normalize the names and class names of the applied protocol handlers
		List<DataProtocolConfig> appliedDPHs = new ArrayList<DataProtocolConfig>(details.getAppliedDPH());

		// The handler list was copied first because it is cleared here and then rebuilt from the
		// copy in the same order.
		details.resetAppliedDPH();

		for (DataProtocolConfig appliedDPH : appliedDPHs)
		{
			// Each handler, including null entries, is normalized in place and added back.
			appliedDPH = fixDataProtocolConfig(appliedDPH);
			details.addAppliedDPH(appliedDPH);
		}
		// The edit-session flag is taken from the details each time they are installed.
		setForEditSession(details.isForEditSession());
	}


	/**
	 * Looks the protocol up first by display name, then by class name; when found, both the name
	 * and the class name are replaced with the registry's values, otherwise the config comes back
	 * unchanged. Null passes straight through.
	 */
	private DataProtocolConfig fixDataProtocolConfig(DataProtocolConfig appliedDPH){
		if (appliedDPH==null)
		{
			return appliedDPH;
		}
		
		ProtocolInfo pi = ProtocolInfo.getProtocolInfoByProtocolName(appliedDPH.getName());
		if (pi==null)
		{
			pi = ProtocolInfo.getProtocolInfo(appliedDPH.getClassName());
		}
		
		if (pi!=null)
		{
			appliedDPH.setClassName(pi.getClassName());
			appliedDPH.setName(pi.getName());
		}
		return appliedDPH;
	}
	
	
	public void setRecordingFile(File recordingFile) 
	{
		this.recordingFile = recordingFile;
	}
	
	/**
	 * Get the name of the recording.
	 * 
	 * @return the recording's name.
	 */
	public String getName()
	{
		return details.getName();
	}

	/**
	 * Get the description of the recording.
	 * 
	 * @return the recording's description.
	 */
	public String getDescription()
	{
		return details.getDescription();
	}
	
	/**
	 * Update the contents of the recording file overwriting the current one.
	 * 
	 * @param content
	 *            the new file content.
	 * @throws IOException
	 */
	public void updateRecordingFileContent(String content) throws IOException 
	{
		// Overwrites the file directly without touching the in-memory details or state.
		try (FileWriter writer = new FileWriter(getRecordingFile())) 
		{
			writer.write(content);
		} 
	}
	
	/**
	 * Return the current recording file content as a string.
	 * 
	 * @return the file content as a string.
	 * @throws IOException
	 */
	public String getRecordingFileContent() throws IOException 
	{
		StringBuilder sb = new StringBuilder();
		String fileLine;
		// Each line gets the platform line separator appended, so the result ends with a separator
		// and the original line endings are normalized; an empty file yields an empty string.
		try (BufferedReader br = new BufferedReader(new FileReader(getRecordingFile()))) 
		{
			while ((fileLine = br.readLine()) != null) 
			{
				sb.append(fileLine).append(System.lineSeparator());
			}
		} 
		return sb.toString();
	}
	
	public String getStatus()
	{
		// Returns the localized state name, or an empty string when no state is set.
		return getState() == null ? "" : getState().getName();
	}

	public State getState()
	{
		stateLock.writeLock().lock();
		try
		{
			return state;
		}
		finally
		{
			stateLock.writeLock().unlock();
		}
	}

	public void setState(State newState)
	{
		if (newState == null){
			throw new IllegalArgumentException("State cannot be null");
		}

		// The state and the status copied into the details change together under the lock; the
		// file is written only after the lock is released.
		stateLock.writeLock().lock();
		try
		{
			state = newState;
			details.setStatus(state.getStatus());
			details.setStatusDescription(state.getName());
		}
		finally
		{
			stateLock.writeLock().unlock();
		}
		// Persists on every state change; a write failure surfaces as RuntimeException from
		// saveAsFile.
		saveRecordingFile();
	}

	void saveRecordingFile(File recordingDirectory) 
	{
		// The entry switches to the new file only after the write succeeds, because saveAsFile
		// throws when the write fails.
		File newRecordingFile = new File(recordingDirectory, getRecordingId() + ".vr2");
		saveAsFile(newRecordingFile);
		recordingFile = newRecordingFile;
	}

	public void saveRecordingFile() 
	{
		saveAsFile(recordingFile);
	}

	/**
	 * Writes details.asJsonString(false) and truncates any existing content; an IOException is
	 * wrapped in a RuntimeException that names the file.
	 */
	private void saveAsFile(File file)
	{
		try (FileWriter writer = new FileWriter(file))
		{
			writer.write(details.asJsonString(false));
		}
		catch (IOException e)
		{
			throw new RuntimeException("IOException attempting to write the file " + file);
		}
	}

	File getRecordingFile()
	{
		return recordingFile;
	}

	/**
	 * Returns null for a status that has no matching State.
	 */
	public static State getState(int status)
	{
		return State.getState(status);
	}

	/**
	 * Cleanup/destroy this catalog entry and all references that were created by virtual service engine.
	 * Important:
	 * Does not care about catalog it is not a part of business logic
	 */
	void destroy() 
	{
		File recordingDir = null;
		String recordingDirName = null;
		VSRecordingDetails details = getDetails();
		// The sibling directory is named by the recording id, or, when there is no id, by the file
		// name without its last extension; for example, abc.vr2 gives abc.
		if (details != null && details.getId() != null) 
		{
			recordingDirName = details.getId();
		} 
		else if (recordingFile != null) 
		{
			//no id available, derive the directory name from the file name without extension
			recordingDirName = recordingFile.getName();
			if (recordingDirName.contains(".")) 
			{
				recordingDirName = recordingDirName.substring(0, recordingDirName.lastIndexOf("."));
			}
		} 
		//collect directory that is already existing

		if (recordingFile != null && recordingFile.exists()) 
		{
			// The directory is only considered while the recording file still exists, and it is
			// resolved in the same parent directory.
			recordingDir = new File(recordingFile.getParent(), recordingDirName);
		}
		
		//try deleting files in several cycles (3)
		int tries = 3;
		// Makes up to three passes with a 50 ms pause after each one; each target is set to null
		// once it is deleted, so the loop ends early when both are gone. A failed directory delete
		// is logged and retried on the next pass.
		while ((tries > 0) && (recordingDir != null || recordingFile != null)) {
			if (recordingDir != null && recordingDir.exists() && recordingDir.isDirectory()) {
				try {
					FileUtils.deleteDirectory(recordingDir);
					recordingDir = null;
				} catch (IOException ioe) {
					LOG.error("Error deleting recording directory: " + recordingDir.getAbsolutePath(), ioe);
				}
			}
			// If File.delete fails, recordingFile stays set, so the next pass tries again.
			if (recordingFile != null &&
					recordingFile.exists() &&
					recordingFile.isFile() &&
					recordingFile.delete()) {
				recordingFile = null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ie) {
				// Ignore
			}
			tries--;
		}
	}

	public String getRecordingId()
	{
		return details.getId();
	}

	public String getResource()
	{
		// Returns the transport protocol's resource, or an empty string when no transport protocol
		// is configured.
		String resource = "";
		TransportProtocolConfig config = details.getTransportProtocol();
		if (config!=null)
			resource = config.getResource();

		return resource;
	}

	public boolean isForEditSession() {
		return forEditSession;
	}

	public void setForEditSession(boolean forEditSession) {
		this.forEditSession = forEditSession;
	}
	
	/**
	 * Each constant pairs a localized display name, looked up when the enum initializes, with one
	 * of the numeric status values above.
	 */
	public enum State 
	{

		STATE_RECORDING (ModuleVSE.resources.get("vse.recording.state.recording"),
				STATUS_RECORDING),
		STATE_DRAFT     (ModuleVSE.resources.get("vse.recording.state.draft"),
				STATUS_DRAFT),
		STATE_STOP      (ModuleVSE.resources.get("vse.recording.state.stop"),
				STATUS_STOP),
		STATE_COMPLETE  (ModuleVSE.resources.get("vse.recording.state.complete"),
				STATUS_COMPLETE),
		STATE_READY	    (ModuleVSE.resources.get("vse.recording.state.ready"),
				STATUS_READY),
		STATE_START     (ModuleVSE.resources.get("vse.recording.state.start"),
				STATUS_START),
		STATE_ERROR     (ModuleVSE.resources.get("vse.recording.state.error"),
				STATUS_ERROR),
		STATE_SAVE      (ModuleVSE.resources.get("vse.recording.state.save"),
				STATUS_SAVE),
		STATE_SAVED     (ModuleVSE.resources.get("vse.recording.state.saved"),
				STATUS_SAVED),
		STATE_SAVEERROR (ModuleVSE.resources.get("vse.recording.state.saveerror"),
				STATUS_SAVEERROR),
		STATE_FINISH (ModuleVSE.resources.get("vse.recording.state.finish"),
					STATUS_FINISH),
		STATE_STARTING  (ModuleVSE.resources.get("vse.recording.state.starting"),
				STATUS_STARTING);

		private final String name;
		private final int status;

		State(String name, int status)
		{
			this.name = name;
			this.status = status;
		}

		public int getStatus()
		{
			return status;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Linear search over values(); it returns null when nothing matches, for example status
		 * 12.
		 */
		public static State getState(int status)
		{
			for (State state : State.values())
			{
				if (state.getStatus() == status)
				{
					return state;
				}

			}

			return null;
		}

	}

	/**
	 * Installed only through setDetailsCommon; its status is kept in step with state there and in
	 * setState.
	 */
	private VSRecordingDetails details;
	/**
	 * Target of saveRecordingFile(); it is set by the file constructors, setRecordingFile or the
	 * directory save, and destroy sets it to null once the file is deleted.
	 */
	private File recordingFile;
	private Project project;
	private boolean forEditSession;

	private State state;
	private String errorMessage;

	
	
	
	
	
}
