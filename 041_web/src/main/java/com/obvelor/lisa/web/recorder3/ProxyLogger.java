/*
 * Contract through which the proxy reports log text, raw request, rewrite, post and response byte
 * ranges, XML chunks and ProxyTrans objects, each tagged with an int debug level, with close
 * ending the logging.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.web.recorder.ProxyTrans;

public interface ProxyLogger {

	public void logMessage(int debug, String msg);

	public void logMessage(int debug, String msg, Object o);

	public void logMessage(int debug, String msg, Object o, Throwable e);

	public void logRequestBuffer(int debugSuper, byte[] ba, int offset, int length);

	public void logRewriteBuffer(int debugSuper, byte[] bs, int bytesRead, int rewriteCnt);

	public void logPostBuffer(int debugSuper, byte[] remainder, int offset, int remainderSize);

	public void logResponseBuffer(int debugSuper, byte[] bs, int bytesRead, int numRead);

	public void logProxyTrans(int debug, ProxyTrans trans);

	public void logXMLChunk(int debugSuper, String dump);

	public void close();

}
