package com.obvelor.lisa.pathfinder.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * This class is responsible for handling the streaming data to PathFinder push server
 *
 */
public class PFDataStream {

 private String m_protocol;
 private File m_streamFile;
 private FileOutputStream m_fileOutputStream;
 private OutputStreamWriter m_streamWrite;
 /**
  * Platform line separator, so writeLine output differs between Windows and other systems.
  */
 protected static String LINE_SEPARATOR = String.format("%n");
	
	public PFDataStream() throws IOException{
		this("http");
	}

	public PFDataStream(String protocol) throws IOException{
	  // Buffers all written data in a temp file until toPFData; deleteOnExit covers streams that
	  // are never converted.
	  m_streamFile = File.createTempFile("PFDataStream",".tmp");
	  m_streamFile.deleteOnExit();
	  m_protocol = protocol;
		m_fileOutputStream = new FileOutputStream(m_streamFile,false);
		m_streamWrite = new OutputStreamWriter(m_fileOutputStream,"UTF8");
	}

  public void write(char[] buffer) throws IOException {
    m_streamWrite.write(buffer);
  }

  public void write(char[] buffer, int off, int len) throws IOException {
    m_streamWrite.write(buffer, off, len);
  }

  public void write(String data) throws IOException {
    m_streamWrite.write(data);
  }
  
  public void writeLine(String data) throws IOException {
    m_streamWrite.write(data);
    m_streamWrite.write(LINE_SEPARATOR);
  }

	public void flush() throws IOException {
		m_streamWrite.flush();
	}
	
	/**
	 * Closes the writer, which flushes buffered chars, before reopening the file for reading;
	 * a writer close error is thrown, an output stream close error is only printed. Call once: afterwards the writer is
	 * closed and the file deleted.
	 */
	public List<String> toPFData() throws IOException {
	  try {
      m_streamWrite.close();
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    try {
      m_fileOutputStream.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    
	  FileInputStream fileInputStream = new FileInputStream(m_streamFile);
	  try {
	    PFDataHandler dataHandler = new PFDataHandler(fileInputStream, m_protocol);
	    List<String> transIds = dataHandler.pushToPF();
	    return transIds;
	  }
	  finally {
	    fileInputStream.close();
	    m_streamFile.delete();
	  }
	}
}
