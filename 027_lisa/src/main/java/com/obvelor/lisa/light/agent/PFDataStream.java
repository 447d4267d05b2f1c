/*
 * Buffers transaction text in a temporary UTF-8 file, then sends that file for conversion through
 * PathfinderServer.convertTransaction and returns the ids of the created transactions. Callers
 * write text through the write and writeLine methods and finish with toPFData, which closes the
 * streams, converts the file and deletes it; any later write fails because the writer is closed.
 * push2PF also works on its own for an existing file, as AgentMain uses it.
 */
package com.obvelor.lisa.light.agent;

import com.obvelor.lisa.invoke.api.coordinator.TransactionID;
import com.obvelor.lisa.invoke.api.coordinator.TransactionIDList;
import com.obvelor.lisa.invoke.client.LisaInvokeClient;
import com.obvelor.lisa.invoke.client.LisaInvokeException;
import com.obvelor.lisa.invoke.client.PathfinderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PFDataStream {

	protected LisaInvokeClient m_restClient;
	protected String m_protocol;
	protected File m_streamFile;
	protected FileOutputStream m_fileOutputStream;
	protected OutputStreamWriter m_streamWrite;
	
	/**
	 * Platform line separator, so writeLine ends each line the way the host system does.
	 */
	protected static String LINE_SEPARATOR = String.format("%n");

	public PFDataStream(LisaInvokeClient client) throws IOException
	{
		this(client, "http");
	}

	public PFDataStream(LisaInvokeClient client, String protocol) throws IOException
	{
		m_restClient = client;
		// Each instance gets its own temp file; deleteOnExit removes it at JVM exit if toPFData is
		// never called.
		m_streamFile = File.createTempFile("PFDataStream", ".tmp");
		m_streamFile.deleteOnExit();
		m_protocol = protocol;
		
		// false truncates the new file, and "UTF8" fixes the encoding regardless of the platform
		// default.
		m_fileOutputStream = new FileOutputStream(m_streamFile, false);
		m_streamWrite = new OutputStreamWriter (m_fileOutputStream, "UTF8");
	}

	public void write(char[] buffer) throws IOException
	{
		m_streamWrite.write(buffer);	
	}
	
	public void write(char[] buffer, int off, int len) throws IOException
	{
		m_streamWrite.write(buffer, off, len);
	}
	
	public void write(String data) throws IOException
	{
		m_streamWrite.write(data);
	}

	public void writeLine(String data) throws IOException
	{
		m_streamWrite.write(data);
		m_streamWrite.write(LINE_SEPARATOR);
	}
	
	public void flush() throws IOException
	{
		// Pushes buffered text into the file without closing it, so writing can continue.
		m_streamWrite.flush();
	}
	
	/**
	 * Closing both streams first flushes all buffered text to disk before the file is read; a
	 * writer close failure is thrown, an output stream close failure is only printed.
	 */
	public List<String> toPFData() throws IOException
	{
		try {
			m_streamWrite.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		try {
			m_fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The file is read only after both closes, so the converter sees every written character.
		List<String> ret = push2PF(m_restClient, m_streamFile.getPath(), m_protocol);
		
		// Also reached when push2PF finds no ids or catches a LisaInvokeException, since push2PF
		// does not rethrow it.
		m_streamFile.delete();
		
		return ret;
	}
	
    /**
     * Collects and prints each TransactionID value in the order of the result's test list; a null
     * result, an empty list or a LisaInvokeException all return an empty list.
     */
    public static List<String> push2PF(LisaInvokeClient client, String file, String protocol) {
        PathfinderServer pathfinderRest = new PathfinderServer();

        List<String> ret = new ArrayList<String>();
        
        // Convert into Pathfinder PATHs
        try {
            TransactionIDList result = pathfinderRest.convertTransaction(client, file, protocol);
            if (result != null) {
                Collection <TransactionID> transIds = result.getTestList();
                if ((null != transIds) && !transIds.isEmpty()) {
                    System.out.println("Pathfinder PATH created:");
                    for (TransactionID transId : transIds) {
                        ret.add(transId.getValue());
                        System.out.println(transId.getValue());
                    }
                }
                else {
                    System.out.println("There is no Pathfinder PATH created.");
                }                
            }
        } catch (LisaInvokeException e) {
        	e.printStackTrace();
        }
        return ret;
    }
}
