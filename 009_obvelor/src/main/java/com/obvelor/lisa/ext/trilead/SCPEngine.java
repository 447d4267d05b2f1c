/*
 * Runs a single SCP get or put for a test step over a connection taken from
 * TrileadConnectionFactory, then hands the connection back through cleanupConnection whatever the
 * outcome. Settings are resolved against the test state, a node message is raised, and the command
 * name chooses cmd_get or cmd_put, whose string becomes the step result. Timestamps taken after
 * each stage become connection, client, command and cleanup durations, which are raised as events
 * when a current node exists.
 */
package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

public class SCPEngine {

	private static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");
	
    public String execute(SFTPStepSettings settings, TestExec ts) throws Exception {
    	
    	// Each later timestamp is set only when its stage finishes, so a stage that is not reached
    	// stays 0 and the differences computed in finally then do not measure elapsed time.
    	long lExecuteStart = System.currentTimeMillis();
    	long lConnectionDone = 0;
    	long lClientDone = 0;
    	long lCommandDone = 0;
    	long lCleanupDone = 0;
    	
    	String tsHostname = ts.parseInState(settings.getHostname());
        int tsPort = Integer.parseInt(ts.parseInState(settings.getPort()));
        String tsUsername = ts.parseInState(settings.getUsername());
        String tsPassword = ts.parseInState(settings.getPassword());
        String tsAuth = ts.parseInState(settings.getAuth());
        String tsPrivateKey = ts.parseInState(settings.getPrivateKey());
        String tsPrivateKeyPass = ts.parseInState(settings.getPrivateKeyPass());
		
		Connection conn = null;
		SCPClient client = null;
		// Stays true unless the command returns normally, telling cleanupConnection whether to
		// invalidate the connection after a failure.
		boolean invalidate = true;
		
		try {
			
			// Create connection.
			conn = TrileadConnectionFactory.getConnection(tsHostname, tsPort, tsUsername, tsPassword, tsAuth, tsPrivateKey, tsPrivateKeyPass);
			lConnectionDone = System.currentTimeMillis();
			
			// Create scp client.
			client = new SCPClient(conn);			
			lClientDone = System.currentTimeMillis();
						
	        // Parse strings for execution
	        String path = ts.parseInState(settings.getPath());
	        String filename = ts.parseInState(settings.getFilename());
	        String content = ts.parseInStateControlNesting(settings.getContent(), false);
	        boolean saveToFile = settings.isSaveToFile();
	        String localFilename = ts.parseInState(settings.getDestFile());
	
	        // Raise message
	        String msg = "Attempting to " + settings.getCommand() 
	            + " path=(" + path + ")" 
	            + " file=(" + filename + ")";
	        log.debug(msg);
	        if (ts.getCurrentNode() != null) {
	            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNode().getName(), msg);
	        }
	
	        // run the command	        
	        String command = settings.getCommand();	        
	        if (command.equalsIgnoreCase("get")) {
	            msg = cmd_get(client, path, filename, saveToFile, localFilename);
	        }
	        else if (command.equalsIgnoreCase("put")) {
	            msg = cmd_put(client, path, filename, content);
	        }
	        else {
	            log.error("Unknown SCP command: " + command);
	            throw new RuntimeException("Unknown SCP command: " + command);
	        }
	        lCommandDone = System.currentTimeMillis();
            
	        // Set just before returning, so any exception above leaves invalidate true.
	        invalidate = false;
	        return msg;
	        
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new TestRunException(e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so the connection is handed back either way; any
			// exception still propagates after this block.
			TrileadConnectionFactory.cleanupConnection(conn, tsHostname, tsUsername, tsAuth, invalidate);
			lCleanupDone = System.currentTimeMillis();
			
			long lConnection = (lConnectionDone - lExecuteStart);
			long lClient = (lClientDone - lConnectionDone);
			long lCommand = (lCommandDone - lClientDone);
			long lCleanup = (lCleanupDone - lCommandDone);

			if (ts.getCurrentNode() != null) {
				ts.raiseEvent(TestEvent.EVENT_LOGMSG, "SSH Connection Time", lConnection + "");
				ts.raiseEvent(TestEvent.EVENT_LOGMSG, "SFTP Client Creation Time", lClient + "");
				ts.raiseEvent(TestEvent.EVENT_EXECTIME, ts.getCurrentNode().getName(), lCommand + "");
				ts.raiseEvent(TestEvent.EVENT_LOGMSG, "SFTP Client Cleanup Time", lCleanup + "");
			}
		}
    }
    
    /**
     * Splits filenames on commas without trimming and prefixes each with path and a slash: path
     * "/tmp" with "a.txt,b.txt" gives "/tmp/a.txt" and "/tmp/b.txt", while "a, b" yields "/tmp/
     * b".
     */
    private String cmd_get(SCPClient client, String path, String filenames, boolean saveToDir, String localDir) throws IOException {
    	
    	// Need to take the comma separated values and append the directory to each entry
    	String[] fileNameArray = filenames.split(",");
    	String[] qualifiedFileNames = new String[fileNameArray.length];
    	int i = 0;
		for( String fileName : fileNameArray ) {
			qualifiedFileNames[i] = path + "/" + fileName;
			i++;
		}
		
        if (saveToDir) {
            File dir = new File(localDir);
            // An existing directory is used as is; otherwise mkdirs must succeed or the get is not
            // attempted.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create dir's or dir with the given path : " + localDir);
            }
            client.get(qualifiedFileNames, localDir);            
			return "Local directory: " + localDir + " written.";
        } else {
        	ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
            // In-memory mode fetches path + "/" + the whole filenames string unsplit, so it
            // expects one file, and decodes the bytes with the platform default charset.
            client.get(path + "/" + filenames, fileOut);
            return fileOut.toString();
        }
    }
    
    private String cmd_put(SCPClient client, String path, String filename, String content) throws IOException {
        // Encodes content with the platform default charset and stores it as filename inside the
        // remote directory path.
        client.put(content.getBytes(), filename, path);
        return path + "/" + filename + " put.";
    }

}
