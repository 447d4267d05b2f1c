package com.obvelor.lisa.vse.stateful.tracking;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.IdObject;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;
import com.obvelor.lisa.vse.stateful.model.ValidationResult;
import com.obvelor.util.CollectionsDataFile;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class for persist session and response tracking data
 * for stateful services.  This class uses plain, old, byte oriented
 * files for storage and, as such, is not particularly resilient.
 */
@SuppressWarnings({"IOResourceOpenedButNotSafelyClosed",
        "ResultOfMethodCallIgnored"})
public final class TrackingStorage {

    /**
     * Comparator class for sorting sessions by last modified date in
     * reverse chronological order, i.e. greatest Date is less than the lesser one.
     */
    private static final class ReversedDates
        implements Comparator<TrackedSession> {

        /**
         * Compare the last modified dates of two sessions in reverse.
         * @param ts1 session 1
         * @param ts2 session 2
         * @return the comparison result
         */
        @Override
        public int compare(TrackedSession ts1,
                           TrackedSession ts2) {
            // Arguments are swapped so the most recently modified session sorts first; a null
            // last-modified date on either session throws here.
            return ts2.getLastModified().compareTo(ts1.getLastModified());
        }
    }

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(TrackingStorage.class);

    /**
     * File for holding the last session ID.
     */
    @NonNls private static final String SESSION_ID_FILE = ".sessionid";
    /**
     * Prefix for session metadata file names.
     */
    @NonNls private static final String SESSION_FILE_PREFIX = "sess-";
    /**
     * Suffix for session metadata file names.
     */
    @NonNls private static final String SESSION_FILE_SUFFIX = ".ssn";
    /**
     * Prefix for response tracking data file names.
     */
    @NonNls private static final String RESPONSES_FILE_PREFIX = "sess-r-";
    /**
     * Suffix for response tracking data file names.
     */
    @NonNls private static final String RESPONSES_FILE_SUFFIX = ".rsp";

    // Set to null by destroy(); every public method checks for null under the lock and then does
    // nothing, so a destroyed instance stays harmless to call.
    private File directory;
    private File sessionIdFile;
    private Lock lock;
    // Id of the single shared "Stateless" session; 0 means none assigned yet in this instance. It
    // lives only in memory, so after a restart a fresh stateless session id is assigned.
    private long statelessId;
    // Shared counter for both session ids and response ids, persisted to the .sessionid file after
    // every increment so ids stay unique across restarts.
    private AtomicLong lastSessionId;

    /**
     * Formats a request for display, exposing the operation name
     * and parameters.
     * @param request the request
     * @return the formatted request
     */
    public static final String formatRequest(Request request) {
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        buffer.append(request.getOperation()).append('(');
        for (Parameter argument : request.getArguments()) {
            if (first) {
                first = false;
            } else {
                buffer.append(", ");
            }
            buffer.append(argument.getKey()).append('=')
                .append(argument.getValue());
        }
        return buffer.append(')').toString();
    }

    /**
     * Creates a TrackingStorage instance backed by the given directory.
     * The directory is created if it does not exist.
     *
     * @param directory the storage directory
     */
    public TrackingStorage(File directory) {
        this.directory = directory;
        if (directory.exists() && !directory.isDirectory()) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.tracking.TrackingStorage.str.5", new Object[] {directory}));
        }
        // Reached only when the path does not exist, because line 128 already rejects an existing
        // non-directory. mkdir creates only the last path element, so a missing parent directory
        // makes this throw.
        if (!directory.isDirectory() && !directory.mkdir()) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.tracking.TrackingStorage.str.6", new Object[] {directory}));
        }
        sessionIdFile = new File(directory, SESSION_ID_FILE);
        // Must run before any store call, because assignNewId depends on lastSessionId being set.
        initializeSessionIdFactory();
        lock = new ReentrantLock();
    }

    /**
     * Initializes the underlying record sequence manager.
     */
    private void initializeSessionIdFactory() {
        if (sessionIdFile.isFile()) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(sessionIdFile));
                // Reads a single 8-byte long; a short or corrupt file raises an IOException, and
                // the counter then restarts above the highest session id already on disk.
                lastSessionId = new AtomicLong(in.readLong());
            } catch (IOException ioe) {
                long highest = 0L;
                for (File file : directory.listFiles()) {
                    String name = file.getName();
                    if (name.startsWith(SESSION_FILE_PREFIX) &&
                        name.endsWith(SESSION_FILE_SUFFIX)) {
                        try {
                            highest = Math.max(highest, Long.parseLong(name.substring(SESSION_FILE_PREFIX.length(),
                                                                                      name.length() - SESSION_FILE_SUFFIX.length())));
                        } catch (NumberFormatException e) {
                            // probably a file of some sort - ignore
                        }
                    }
                }
                lastSessionId = new AtomicLong(highest);
            } finally {
                StreamHelp.close(in);
            }
        } else {
            lastSessionId = new AtomicLong(0L);
        }
    }

    /**
     * Closes this instance and release all resources.
     */
    public void close() {
        // nothing
    }

    /**
     * Destroys this instance.
     */
    public void destroy() {
        // Taken under the same lock as the readers and writers, so a removal never overlaps a read
        // or write in progress.
        close();
        lock.lock();
        try {
            if (directory != null) {
                StreamHelp.removeDirectory(directory.getAbsolutePath());
                directory = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Retrieves and returns all previous sessions.
     * @return the list of all tracked sessions
     */
    public List<TrackedSession> getSessionInformation() {
        List<TrackedSession> sessionList = new LinkedList<>();
        lock.lock();
        try {
            if (directory != null) {
                // listFiles returns null if the directory was removed from outside, and that null
                // throws NullPointerException here.
                for (File file : directory.listFiles()) {
                    String name = file.getName();
                    if (name.startsWith(SESSION_FILE_PREFIX) &&
                        name.endsWith(SESSION_FILE_SUFFIX)) {
                        String text = name.substring(SESSION_FILE_PREFIX.length(),
                                                     name.length() -
                                                     SESSION_FILE_SUFFIX.length());
                        try {
                            // readSession throws NoSuchElementException if the file vanishes
                            // between listing and reading, and that exception is not caught here.
                            // An IOException on any one file stops the scan, and only the sessions
                            // read so far are returned.
                            sessionList.add(readSession(Long.parseLong(text)));
                        } catch (NumberFormatException e) {
                            // probably a file of some sort - ignore
                        }
                    }
                }
            }
        } catch (IOException e) {
            // give up
        } finally {
            lock.unlock();
        }
        // Sorting happens outside the lock, which is fine because the list is local to this call.
        Collections.sort(sessionList, new ReversedDates());
        return sessionList;
    }

    /**
     * Retrieves and returns the response information for the given session.
     * @param session the tracked session to query
     * @return the tracking response data
     */
    public List<TrackedResponse> getResponseInformation(TrackedSession session) {
        List<TrackedResponse> responseList = new LinkedList<>();
        lock.lock();
        try {
            if (directory != null) {
                DataInputStream in = null;
                // Re-reads the session so the loop bound is the persisted transaction count, not a
                // possibly stale count on the caller's copy.
                session = readSession(session.getId());
                try {
                    in = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(getFile(session.getId(), false))));
                    for (int loop = 0; loop < session.getTransactionCount();
                            loop++) {
                        // Each record is a 4-byte length followed by that many serialized bytes,
                        // matching writeObject in append mode. If the stored count is higher than
                        // the records actually present, EOF throws an IOException and the partial
                        // list is returned.
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        responseList.add((TrackedResponse) CollectionsDataFile.
                                         fromByteArray(bytes));
                    }
                } finally {
                    StreamHelp.close(in);
                }
            }
        } catch (IOException e) {
            return responseList;
        } finally {
            lock.unlock();
        }
        return responseList;
    }

    /**
     * Stores the given session and response.
     * @param trackedSession the session to store
     * @param trackedResponse the response to store
     */
    public void store(TrackedSession trackedSession,
                      TrackedResponse trackedResponse) {
        lock.lock();
        try {
            if (directory == null) {
                return;
            }
            // All "Stateless" traffic is merged into one session; its caller-supplied id is
            // ignored in favour of statelessId.
            if ("Stateless".equals(trackedSession.getSessionName())) {
                if (statelessId == 0L) {
                    assignNewId(trackedSession);
                    statelessId = trackedSession.getId();
                } else {
                    try {
                        // Replaces the caller's object with the stored copy, so counters held by
                        // the caller are never used directly; the stored state is the authority.
                        trackedSession = readSession(statelessId);
                    } catch (NoSuchElementException nsee) {
                        // could happen if the session got pruned out from under us
                        log.info("Encountered NoSuchElementException for stateless session id={}  Assigning new ID", statelessId);
                        assignNewId(trackedSession);
                        statelessId = trackedSession.getId();
                    }
                }
            } else {
                if (trackedSession.getId() == 0L) {
                    // hasn't been saved before - new session
                    assignNewId(trackedSession);
                } else {
                    // re-read the session as it may have been modified
                    // after first being saved
                    try {
                        trackedSession = readSession(trackedSession.getId());
                    } catch (NoSuchElementException nsee) {
                        // could happen if pruning is kicking in during execution
                        log.warn("Encountered NoSuchElementException for conversation session id={}  Assigning new ID", trackedSession.getId());
                        assignNewId(trackedSession);
                    }
                }
            }
            // Runs for every branch above; an IOException here is wrapped as an unchecked
            // RuntimeException, so callers never see a checked exception.
            save(trackedSession, trackedResponse);
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.tracking.TrackingStorage.str.7", new String[] {}), ioe);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Internal method for saving session and response state.
     * @param trackedSession the session
     * @param trackedResponse the response
     * @throws java.io.IOException if a problem occurs
     */
    private void save(TrackedSession trackedSession,
                      TrackedResponse trackedResponse) throws IOException {
        // The response gets an id from the same counter as sessions. The session file is rewritten
        // before the response is appended, so a failure between the two leaves a transaction count
        // one higher than the number of stored responses.
        assignNewId(trackedResponse);
        updateFromResponse(trackedSession, trackedResponse);
        writeSession(trackedSession);
        writeResponse(trackedSession, trackedResponse);
    }

    /**
     * Internal method to update the session data from the current response
     * data.
     * @param session the session
     * @param response the response
     */
    private void updateFromResponse(TrackedSession session,
                                    TrackedResponse response) {
        String requestText = response.getLiveRequest();
        // Without a request text the last request shown for the session is left unchanged rather
        // than cleared.
        Request request = StrUtil.isEmpty(requestText) ? null : (Request) Streamer.fromXML(requestText);
        ValidationResult current = session.getMostSevereResult();
        ValidationResult latest = response.getValidationResult();

        session.setLastModified(response.getCreated());
        if (request != null) {
            session.setLastRequest(formatRequest(request));
        }
        // Relies on ValidationResult being declared in increasing order of severity; a more severe
        // result is kept, never downgraded. A null result on either side throws
        // NullPointerException.
        if (latest.ordinal() > current.ordinal()) {
            session.setMostSevereResult(latest);
        }
        session.setTransactionCount(session.getTransactionCount() + 1L);
    }

    /**
     * Assigns a new unique id to the given IdObject;
     * the id in the file is updated as well to ensure next call is unique.
     * @param object to get a new ID
     */
    private void assignNewId(IdObject object) {
        DataOutputStream out = null;
        // If persisting the id fails, the id is not used and an unchecked exception is thrown,
        // so the same id cannot be issued again after a restart.
        long id = lastSessionId.incrementAndGet();
        try {
            // this is not the most efficient as we write the
            // value every time; another option would be to set a thread
            // to persist the value as needed
            out = new DataOutputStream(new FileOutputStream(sessionIdFile));
            out.writeLong(id);
        } catch (IOException e) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.tracking.TrackingStorage.str.7", new String[] {}), e);
        } finally {
            StreamHelp.close(out);
        }
        object.setId(id);
    }

    /**
     * Internal utility to read a session using the given identifier.
     * @param id session id
     * @return the session
     * @throws java.util.NoSuchElementException if the session file does not exist
     * @throws java.io.IOException if an error occurs
     */
    private TrackedSession readSession(long id) throws IOException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(getFile(id, true))));
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return (TrackedSession) CollectionsDataFile.fromByteArray(bytes);
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NoSuchElementException, an unchecked exception, so
            // store() can tell a pruned session apart from an I/O error.
            throw new NoSuchElementException(ModuleVSE.resources.get("autogen.vse.stateful.tracking.TrackingStorage.str.8", new Object[] {Long.valueOf(id)}));
        } finally {
            StreamHelp.close(in);
        }
    }

    /**
     * Internal utility for writing the given session into storage.
     * @param session session to save
     * @throws java.io.IOException error that occurred
     */
    private void writeSession(TrackedSession session) throws IOException {
        writeObject(getFile(session.getId(), true), session, false);
    }

    /**
     * Internal utility for writing the given response into storage.
     * @param session session to which response belongs
     * @param response response to save
     * @throws java.io.IOException error that occurred
     */
    private void writeResponse(TrackedSession session,
                               TrackedResponse response) throws IOException {
        writeObject(getFile(session.getId(), false), response, true);
    }

    /**
     * Writes the given object to the given file.  The object is written
     * along with the number of bytes it was serialized as allowing the
     * data to be easily read again.  If the file should be appended to
     * rather than overwritten, the <tt>append</tt> flag should be set to
     * true.
     * @param file File to write the object
     * @param object the object to write
     * @param append if true, append to rather than overwrite the file
     * @throws java.io.IOException error that occurred
     */
    private void writeObject(File file, Object object,
                             boolean append) throws IOException {
        DataOutputStream out = null;
        // Appending is used only when the file already exists; otherwise the file is created
        // fresh. Session files (append=false) are always overwritten whole.
        append &= file.isFile();

        try {
            out = new DataOutputStream(new FileOutputStream(file, append));
            byte[] bytes = CollectionsDataFile.toByteArray(object);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } finally {
            StreamHelp.close(out);
        }
    }

    /**
     * Internal utility to get the file in which data for the
     * give session should go.
     * @param id session id
     * @param forSession if true, get the file for the session object,
     * otherwise get the response file
     * @return the matching file location
     */
    private File getFile(long id, boolean forSession) {
        final String name = ((forSession ? SESSION_FILE_PREFIX : RESPONSES_FILE_PREFIX)
                                      + id) + (forSession ? SESSION_FILE_SUFFIX : RESPONSES_FILE_SUFFIX);
        return new File(directory, name);
    }

    /**
     * Deletes all previous sessions if the modified date is before
     * the given cutoff time.
     *
     * @param cutoff remove all sessions last modified before this time
     * @throws java.io.IOException if an error occurs
     */
    public void deleteSessionsOlderThan(long cutoff) throws IOException {
        lock.lock();
        try {
            if (directory == null) {
                return;
            }
            for (File file : directory.listFiles()) {
                String name = file.getName();
                if (name.startsWith(SESSION_FILE_PREFIX) &&
                    name.endsWith(SESSION_FILE_SUFFIX)) {
                    String text = name.substring(SESSION_FILE_PREFIX.length(),
                                                 name.length() -
                                                 SESSION_FILE_SUFFIX.length());
                    try {
                        TrackedSession session = readSession(Long.parseLong(text));
                        // Sessions exactly at the cutoff are kept. A session whose file vanished
                        // mid-scan throws NoSuchElementException and aborts the rest of the scan.
                        if (session.getLastModified().getTime() < cutoff) {
                            deleteFiles(session.getId());
                        }
                    } catch (NumberFormatException e) {
                        // probably a file of some sort - ignore
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Internal utility to delete the files for the given session identifier.
     * @param id the id
     */
    private void deleteFiles(long id) {
        deleteFile(getFile(id, true));
        deleteFile(getFile(id, false));
    }

    /**
     * Internal utility for deleting a file with retrys - this makes
     * the code resilient against temporarily locked files.
     * @param file the file to delete
     */
    private void deleteFile(File file) {
        // At most four delete attempts with 25 ms pauses between them; the loop also stops once
        // the file no longer exists. A failure after the last attempt is silent.
        for (int tries = 3; file.isFile() && !file.delete() && tries > 0; tries--) {
            try {
                Thread.sleep(25L);
            } catch (InterruptedException e) {
                // don't care
            }
        }
    }
}
