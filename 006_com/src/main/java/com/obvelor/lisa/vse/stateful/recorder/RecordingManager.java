package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.vse.recording.RecordingController;
import com.obvelor.lisa.vse.stateful.ServiceImageManager;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for handling what happens when a user records traffic on the command line and facilitates different types
 * of support for starting and stopping the recording session.
 */
public final class RecordingManager implements Runnable, TransportProtocol.ErrorHandler, RecordingController {
    private static final Log log = LogFactory.getLog(RecordingManager.class.getName());
    
    /**
     * Specifies the SIGNAL code for a start signal from the client.
     */
    private static final int START_SIGNAL = 0x01;

    /**
     * Specifies the SIGNAL code for a stop signal from the client.
     */
    private static final int STOP_SIGNAL = 0x02;

    /**
     * Specifies the type of behavior that controls the recording.
     */
    public enum Style {
        /**
         * Indicates that the recording process should prompt the client to press ENTER when they are ready to start
         * recording traffic and then again when they are ready to process the data accumulated up to that point.
         */
        INTERACTIVE,
        
        /**
         * Indicates that a timer should be used to determine when to begin recording traffic and then when to end it.
         * After that, the data can be processed.
         */
        TIMED,
        
        /**
         * Indicates that we should listen for a START and then STOP signal from another process.  When we receive
         * that, we can then process the data from that recording window.
         */
        DISCONNECTED }
    
    /**
     * Refers to the {@link RecordingSession} for this working.
     */
    private RecordingSession session;
    
    /**
     * Refers to the style of recording being performed in this instance.
     */
    private Style style;
    
    /**
     * Specifies the amount of time (in milliseconds) to pause before starting recording.  This only applies when the
     * {@link #style} is {@link Style#TIMED}.  A value of zero indicates there is to be no pause.
     * @see #style
     */
    private long startDelay;
    
    /**
     * Specifies the amount of time (in milliseconds) to record traffic before stopping and saving.  This only applies
     * when the {@link #style} is {@link Style#TIMED}.
     * @see #style
     */
    private long stopDelay;
    
    /**
     * This is used when the record operation is a {@link Style#DISCONNECTED} recording to allow us to communicate
     * with the client side.
     */
    private ServerSocketChannel serverSocket;
    
    /**
     * Indicates whether the initial START signal from the client should be skipped or not.
     */
    private boolean skipStart;
    
    /**
     * Indicates whether we're recording traffic or not.  This is used to tell when to stop recording.
     */
    private boolean isRecording;
    
    /**
     * Not null only while a wait is in progress; interruptWait reads it under rwLock.
     */
    private Thread signalWaiter;
    
    /**
     * Sends a signal to start recording.
     * @param port the port number of the local VSC instance
     * @throws IOException if the process fails
     */
    public final static void sendStartSignal(int port) throws IOException {
        sendSignal(port, START_SIGNAL);
    }
    
    /**
     * Sends a signal to stop recording.
     * @param port the port number of the local VSC instance
     * @throws IOException if the process fails
     */
    public final static void sendStopSignal(int port) throws IOException {
        sendSignal(port, STOP_SIGNAL);
    }

    /**
     * Sends the specified signal to the supplied VSC instance.
     * @param port the port number of the local VSC instance
     * @param signal indicates whether this is a START or STOP signal
     * @throws IOException if the process fails
     */
    private static void sendSignal(final int port, final int signal) throws IOException {
        Socket sock = null;
        
        try {
            // The signal goes only to the local host, on the given port.
            sock = new Socket(InetAddress.getLocalHost(), port);
            
            final OutputStream out = sock.getOutputStream();
            
            // The signal is a single byte; waitForDisconnectedSignal reads exactly one byte.
            out.write(signal);
            out.flush();
        }
        finally {
            if (sock != null) {
                try {
                    sock.close();
                }
                catch (IOException ex) {
                    // ignore this exception
                }
            }
        }
    }
    
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Constructs a new instance using {@link Style#INTERACTIVE}.
     * @param vrsFile the file to which we should save the transactions when the recording is finished
     * @param siFile the interface definition
     * @param vsmFile the optional model to apply to our transactions once we are finished
     * @param skipStart when true, we don't wait to receive the START signal from the client.
     */
    public RecordingManager(final File vrsFile, final File siFile, final File vsmFile, final boolean skipStart) {
        this(vrsFile, siFile, vsmFile, Style.INTERACTIVE, skipStart);
    }
    
    /**
     * Constructs a new instance using {@link Style#TIMED}.
     * @param vrsFile the file to which we should save the transactions when the recording is finished
     * @param siFile the interface definition
     * @param vsmFile the optional model to apply to our transactions once we are finished
     * @param startDelay the time to wait before starting the recording
     * @param stopDelay the time to wait before ending the recording
     */
    public RecordingManager(final File vrsFile, final File siFile, final File vsmFile, final long startDelay, final long stopDelay) {
        // A start delay of 0 skips the start wait entirely.
        this(vrsFile, siFile, vsmFile, Style.TIMED, (startDelay == 0));
        this.startDelay = startDelay; this.stopDelay = stopDelay;
    }
    
    /**
     * Constructs a new instance using {@link Style#DISCONNECTED}.
     * @param vrsFile the file to which we should save the transactions when the recording is finished
     * @param siFile the interface definition
     * @param vsmFile the optional model to apply to our transactions once we are finished
     * @param bindAddress identifies the binding address to use
     * @param port identifies the port on which we should accept connections
     * @param skipStart when true, we don't wait to receive the START signal from the client.
     * @throws IOException if we cannot bind to our server socket
     */
    public RecordingManager(final File vrsFile, final File siFile, final File vsmFile, final String bindAddress, final int port, final boolean skipStart) throws IOException {
        this(vrsFile, siFile, vsmFile, Style.DISCONNECTED, skipStart);
        
        // Bound here so the constructor fails at once if the port is unavailable, before run
        // starts.
        serverSocket = ServerSocketChannel.open();
        
        boolean bound = false;
        try {
            if (bindAddress != null) {
                serverSocket.socket().bind(new InetSocketAddress(bindAddress, port));
            }
            else {
                serverSocket.socket().bind(new InetSocketAddress(port));
            }
            bound = true;
        }
        finally {
            if (!bound) {
                try {
                    serverSocket.close();
                }
                catch (IOException ex) {
                    // ignore this exception
                }
            }
        }
    }
    
    /**
     * Constructs a new instance.
     * @param vrsFile the file to which we should save the transactions when the recording is finished
     * @param siFile the interface definition
     * @param vsmFile the optional model to apply to our transactions once we are finished
     * @param style which way the recording is controlled (See {@link #style}).
     * @param skipStart when true, we don't wait to receive the START signal from the client.
     */
    private RecordingManager(final File vrsFile, final File siFile, final File vsmFile, final Style style, final boolean skipStart) {
        session = new RecordingSession(vrsFile);
        session.setRecordingController(this);
        ServiceImageManager.setServiceImage(session, siFile);

        if (vsmFile != null) {
            session.setModelFileName(vsmFile.getAbsolutePath());
        }
        
        this.style = style;
        this.skipStart = skipStart;
    }
    
    /**
     * Retrieves the {@link RecordingSession} that is used to perform the recording functions.
     * @return the {@link RecordingSession}
     */
    public RecordingSession getRecordingSession() {
        return session;
    }
    
    /**
     * Performs the recording, which involves listening for events, starting the recording process, waiting for an event
     * to stop recording, stopping it and then saving the file.
     */
    public void run() {
        boolean fOK = false;
        
        try {
            // we need to track errors that occur as they may be fatal
            session.getTransportProtocol().setErrorHandler(this);
            
            // fix up any DPHs
            session.updateDPHConfigsForSide();

            // tell the user when to start
            if (skipStart == false) {
                // Blocks in the calling thread; a call to beginControlledRecording from another
                // thread cuts the wait short.
                waitForStartInterruptibly();
            }
            
            // start the recording
            session.getRecordingController().beginControlledRecording();

            // The recording may already have been stopped by an outside controller during the
            // start, in which case the stop wait is skipped.
            if (session.getRecordingController().isControllerRecording()) {
                // tell the user when to stop
                waitForStopInterruptibly();
    
                // stop the recording
                session.getRecordingController().stopControlledRecording();
            }
            
            // save the recording file
            session.writeVirtualServiceModel();
            
            // one or more transactions could have had it's body type changed - warn about it
            handleAnyWarnings();
            fOK = true;
        }
        catch (final Throwable th) {
            // A recording still running is stopped before cancel, so capture does not go on after
            // the failure.
            if (session.getRecordingController().isControllerRecording()) {
                session.stopRecording();
            }
            
            log.error("An error occurred performing the recording.", th);
            throw new RuntimeException(th);
        }
        finally {
            // clean up whatever we started
            if (!fOK) {
                session.cancel();
            }
            
            // Closed whether run succeeds or fails, which frees the port for DISCONNECTED mode.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                }
                catch (IOException ex) {
                    log.error("An error occurred closing our server socket.", ex);
                }
            }

            session.getTransportProtocol().setErrorHandler(null);
        }
    }

    @Override
    public boolean beginControlledRecording()
            throws Exception {
        this.rwLock.writeLock().lock();
        try {
            if (!isControllerRecording()) {
                // Interrupts any pending start wait, so run continues immediately after an outside
                // begin.
                interruptWait();
                isRecording = true;
                this.session.startRecording();
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }	
        // Always returns true, even when the recording was already running.
        return true;
    }

    @Override
    public boolean stopControlledRecording() {
        this.rwLock.writeLock().lock();
        try {
            if (isControllerRecording()) {
                interruptWait();
                this.session.stopAndSaveSI();
                isRecording = false;
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }
        return true;
    }

    @Override
    public boolean isControllerRecording() {
        this.rwLock.readLock().lock();
        try {
            return isRecording;
        } finally {
            this.rwLock.readLock().unlock();
        }
    }
    
    /**
     * Runs one of the two wait methods in the calling thread, which interruptWait interrupts.
     */
    private class SignalWaiter implements Runnable {
        private boolean startSignal;
        public SignalWaiter(boolean start) {
            startSignal = start;
        }
        public void run() {
            if ( startSignal ) {
                RecordingManager.this.waitForStartSignal();
            } else {
                RecordingManager.this.waitForStopSignal();
            }
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RU_INVOKE_RUN",
                        justification = "I actually want to wait around for it to finish and this is cleaner than start(); join().")
    private void waitInterruptibly(SignalWaiter signalWaiter) {
        // run() executes in the current thread, so that thread is the one interruptWait interrupts.
        this.signalWaiter = Thread.currentThread();
        signalWaiter.run();
        rwLock.writeLock().lock();
        try {
            this.signalWaiter = null;
        } finally {
            rwLock.writeLock().unlock();
        }
        // Clears any interrupt from interruptWait so later waits and work are not cut short.
        Thread.interrupted();
    }

    private void interruptWait() {
        this.rwLock.readLock().lock();
        try {
            if (this.signalWaiter != null) this.signalWaiter.interrupt();
        } finally {
            this.rwLock.readLock().unlock();
        }
    }

    /**
     * Waits for the start signal before returning control back to the caller.  How this is handled depends on the
     * {@link #style} that's being used.
     * @see #style
     */
    private void waitForStartInterruptibly() {
        waitInterruptibly(new SignalWaiter(true));
    }
    
    /**
     * Waits for the start signal before returning control back to the caller.  How this is handled depends on the
     * {@link #style} that's being used.
     * @see #style
     */
    private void waitForStartSignal() {
        // TIMED with a delay of 0 returns at once, though the constructor already sets skipStart
        // in that case.
        switch (style) {
        case INTERACTIVE:
            waitForEnter(ModuleLegacy.resources.get("vsi.manager.recording.wait.enter.start.prompt"));
            break;
            
        case TIMED:
            if (startDelay > 0) {
                delayFor(startDelay);
            }
            break;
            
        case DISCONNECTED:
            System.out.println(ModuleLegacy.resources.get("vsi.manager.recording.wait.signal.start"));
            waitForDisconnectedSignal(START_SIGNAL);
            break;
        }
    }
    
    /**
     * Waits for the stop signal before returning control back to the caller.  How this is handled depends on the
     * {@link #style} that's being used.
     * @see #style
     */
    private void waitForStopInterruptibly() {
        waitInterruptibly(new SignalWaiter(false));
    }
    
    /**
     * Waits for the stop signal before returning control back to the caller.  How this is handled depends on the
     * {@link #style} that's being used.
     * @see #style
     */
    private void waitForStopSignal() {
        switch (style) {
        case INTERACTIVE:
            waitForEnter(ModuleLegacy.resources.get("vsi.manager.recording.wait.enter.stop.prompt"));
            break;
                
        case TIMED:
            System.out.println(ModuleLegacy.resources.get("vsi.manager.recording.wait.timed.stop", stopDelay));
            delayFor(stopDelay);
            break;
            
        case DISCONNECTED:
            System.out.println(ModuleLegacy.resources.get("vsi.manager.recording.wait.signal.stop"));
            waitForDisconnectedSignal(STOP_SIGNAL);
            break;
        }
    }
    
    /**
     * Prompts the client to press ENTER and then waits for that event to occur, which returns control back to the
     * caller.
     * @param prompt the string to present to the client in regards to how to end the process
     */
    private void waitForEnter(final String prompt) {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            
            System.out.print(prompt);
            System.out.flush();
            
            // Polls System.in rather than blocking on readLine, so an interrupt can end the wait
            // within about 100 ms.
            while (System.in.available() <= 0) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                
                Thread.sleep(100);
            }
            
            reader.readLine();
        }
        catch (IOException ex) {
            // ignore this exception
        }
        catch (InterruptedException ex) {
            // ignore this exception
        }
    }
    
    /**
     * Delays for the period of time specified before returning control back to the caller.
     * @param value the number of milliseconds to wait
     */
    private void delayFor(final long value) {
        try {
            Thread.sleep(value);
        }
        catch (InterruptedException ex) {
            // ignore this exception
        }
    }
    
    /**
     * Waits for the specified signal code to be received from a connected socket before returning.
     * @param target specifies which signal we are waiting for.  Any other value received is ignored and we continue
     * to wait until either the target arrives or an error occurs.
     */
    private void waitForDisconnectedSignal(final int target) {
        int command = 0x00;
        
        // Accepts one connection per loop and reads a single byte; other values, or a connection
        // that sends nothing, keep the loop waiting.
        while (command != target) {
            SocketChannel sock = null;
            
            try {
                sock = serverSocket.accept();
                
                final ByteBuffer buffer = ByteBuffer.allocate(1);
                final int value = sock.read(buffer);
                if (value == 1) {
                    buffer.rewind();
                    command = buffer.get();
                }
            }
            catch (ClosedByInterruptException ex) {
                // ignore this exception, is what we currently do
                break;
            }
            catch (IOException ex) {
                log.error("An error occurred processing a start/stop signal.", ex);
                break;
            }
            finally {
                if (sock != null) {
                    try {
                        sock.close();
                    }
                    catch (IOException ex) {
                        // ignore this error
                    }
                }
            }
        }
    }
    
    /**
     * If there are one or more transactions whose body type was changed during the recording process, this method
     * will write a message out to the user indicating all of the transactions that were changed.
     */
    private void handleAnyWarnings() {
        final List<Long> convertedTxns = session.getUpdatedForBodyTypeIds();
        
        if (convertedTxns.size() > 0) {
            final StringBuilder buffer = new StringBuilder();
            
            for (Long id : convertedTxns) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                
                buffer.append(id);
            }
            
            // Inserted in reverse order, so the result is the header, two line breaks, then the
            // comma-separated ids. Example: ids 3 and 7 give "header\n\n3, 7".
            buffer.insert(0, System.getProperty("line.separator"));
            buffer.insert(0, System.getProperty("line.separator"));
            buffer.insert(0, ModuleLegacy.resources.get("vsi.manager.converted.txns"));

            final String message = buffer.toString();
            
            log.warn(message);
            System.out.print(ModuleLegacy.resources.get("vsi.manager.converted.txns.warn"));
            System.out.print(' ');
            System.out.println(message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleException(final String message, final Throwable th) {
        // Informative exceptions also show their message on stderr; every error is logged.
        if ((th != null) && (th instanceof InformativeException)) {
            System.err.println(th.getMessage());
        }
        
        log.error(message, th);
    }
}
