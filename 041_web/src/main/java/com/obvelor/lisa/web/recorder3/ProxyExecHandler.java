package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the one that actually processes the requests/responses and
 * builds out the corresponding Request/Response objects that are then used to
 * return the results to the user.
 */
public class ProxyExecHandler {
    
    /**
     * The logger name uses the recorder package, not this class's package.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.web.recorder.ProxyExecHandler");
    private static final Pattern RESP_PATTERN;
    private static final Pattern CONTINUE_PATTERN;
    //use noCRLN patterns and test them on lines without CLRN to check that
    // we're aren't missing request information.
    private static final Pattern REQ_PATTERN;
    /**
     * Used on single lines that have already had their CRLF removed by the pipe, so the
     * CRLF-terminated form would never match them.
     */
    private static final Pattern REQ_PATTERN_NOCRLN;
    
    static {
        RESP_PATTERN = Pattern.compile("HTTP/(\\d+?\\.\\d+?)\\s+?(\\d{3})\\s+?(.*)\\r\\n");
        CONTINUE_PATTERN = Pattern.compile("HTTP/(\\d+?\\.\\d+?)\\s+100\\s+?(.*)\\r\\n");
        REQ_PATTERN = Pattern.compile("(GET|POST|HEAD)\\s+?(.*)\\s+?HTTP/(\\d+?\\.\\d+?)(.*)\\r\\n");
        REQ_PATTERN_NOCRLN = Pattern.compile("(GET|POST|HEAD)\\s+?(.*)\\s+?HTTP/(\\d+?\\.\\d+?)(.*)");
    }
    /**
     * The first handler gets id 1001, because incrementAndGet increments before returning.
     */
    private static AtomicInteger IDGEN = new AtomicInteger(1000);
    
    
    /**
     * A nice id for debugging/tracking purposes
     */
    private int id = -1;

    /**
     * Proxy we're running under
     */
    private Proxy serverProxy;
    private boolean lastWasContinue;
    
    private int requestChunks = 0;
    private int responseChunks = 0;

    @NonNls private static final String[] ACCEPT_ENCODING_HEADER = new String[] {"Accept-Encoding", "identity"};
    @NonNls private static final String[] CACHE_CONTROL_HEADER = new String[] {"Cache-Control", "no-cache"};
    private static final byte[] HEADER_SEPARATOR = toByteArray(": "); 
    @NonNls private static final byte[] CRLF = toByteArray("\r\n"); 
    /**
     * The data chunk is followed by CRLF, then the zero-length final chunk and the empty trailer
     * line.
     */
    @NonNls private static final byte[] CHUNKING_COMPLETE = toByteArray("\r\n0\r\n\r\n");
    
    private Request request;
    private HttpPipe requestPipe;
    private boolean requestChunked;
    private boolean deadPipe;
    
    private List<RequestResponsePair> transList = new ArrayList<RequestResponsePair>();
    
    /**
     * @param server proxy this handler runs under
     */
    public ProxyExecHandler(Proxy server) {
    	super();
    	id = IDGEN.incrementAndGet();
    	this.serverProxy = server;
    	lastWasContinue = false;
    	if ( cat.isDebugEnabled() ) {
    		String logMsg = "Created.";
    		debugLogMsg(cat, logMsg, null);
    	}
    	request = null;
    	requestChunked = false;
    	deadPipe = false;
    	
    	requestPipe = new HttpPipe(true);
    }
    
    public int getId() {
    	return id;
    }

    public synchronized byte[] processRequestChunk(byte[] buffer, int size, ConnectionDetails cd)
    {
    	// After a header parse failure, input is passed through unchanged and no more transactions
    	// are recorded on this connection.
    	if (deadPipe)
    		return Arrays.copyOf(buffer, size);
    	
    	if (size > 0)
    		requestChunks++;
    	
    	if ( cat.isTraceEnabled() )
    		cat.trace("Raw request buffer "+cd.getId()+": "+new String(buffer, 0, size));
    	
    	ByteArrayOutputStream forward = new ByteArrayOutputStream();
    	ProxyLogger logger = serverProxy.getLogger();
    	requestPipe.addData(buffer, size);
    	
		try 
		{
			while (!deadPipe && requestPipe.hasData())
			{	
				// at start of a request; text is pouring in. Locate the first line
				// and determine if this is a complete request, to the HTTP level,
				// that is, a pointer to an HTTP conversation, in textual form.
				
				if (request == null)
				{
					// Lines before a request line, blank ones excepted, are forwarded as they are,
					// so the request line may start partway through the buffer.
					String line = requestPipe.getNextLine();
					if (line == null)
						break;
					
					if (line.trim().length() == 0)
						continue;
					
					Matcher m = REQ_PATTERN_NOCRLN.matcher(line);
					if (m.find())
					{
						// matched beginning of a new request
						request = new Request(cd, 
								serverProxy.getForwardToHost(), serverProxy.getForwardToPort(),
								serverProxy.isEnablePathfinder(), logger);
						
						request.parseHTTPRequestLine(line, forward);
					}
					else
					{
						// not a request line, just forward it
						forward.write(toByteArray(line));
						forward.write(CRLF);
					}
					
				}
				if (requestPipe.isInHeader())
				{
					String[] header = requestPipe.getNextHeader();
					if (header == null)
					{	// pipe is dead; reported and ignored
						deadPipe = requestPipe.getError() != null;
						if (deadPipe)
						    cat.error("A failure occurred parsing request headers.  Transactions on this connection can no longer be recorded.");
						break;
					}
					handleRequestHeader (header, forward, cd, logger);
				}
				// handleRequestHeader may have ended the header block, so the body can be handled
				// in the same pass.
				if (!requestPipe.isInHeader()) // not an 'else', since flag may have changed above
				{
					// Counted once per loop pass that reaches the body stage, which is what
					// checkChunkCounts later compares against.
					if (request != null)
					    request.increaseChunkCount();
					
					if (requestPipe.hasFullContent())
					{
						byte[] body = requestPipe.getContent();
						logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.5", new String[0]));
						logger.logRequestBuffer(cd.getId(), 
								requestPipe.getFullBuffer(), 0, requestPipe.getFullBufferSize());
						
						if ( cat.isTraceEnabled() )
							cat.trace("Full request buffer "+cd.getId()+": "+new String(requestPipe.getFullBuffer(), 0, requestPipe.getFullBufferSize()));
					
						if (request != null)
						{
							RequestResponsePair pair = new RequestResponsePair();							
							pair.setReq (request);
							transList.add (pair);
							
							RequestResponsePair prevPair = null;
							// The pair before the new one may have received its response since it
							// was added, so listeners are told to refresh it.
							if (transList.size() >= 2) {
								prevPair = transList.get(transList.size() - 2);
							}
							if (body != null)
								request.writePayloadHolder(body);

							// Ignored requests stay in transList so that responses still pair up
							// with them, but they never reach transactionPairs or the listeners.
							if(!Proxy.alwaysIgnoreRequest(request)) {
								if (prevPair != null) 
									Proxy.updateTransaction(prevPair);
								
								Proxy.addTransaction(pair);
							}
						}

						if (body != null)
						{
							// forward out the body in same chunking as info we received
						
							if (requestChunked)
							{
								// A chunked body is re-sent as one chunk; for example, 300 bytes
								// go out as "12c", CRLF, the 300 bytes, then the terminator.
								forward.write(toByteArray(Integer.toHexString(body.length)));
								forward.write(CRLF);
							}
						
							forward.write(body);
						
							if (requestChunked)
								forward.write(CHUNKING_COMPLETE);
						}
						completeRequest(forward);			
					}
					else
						break;
				}		
			}
		} 
		catch (Throwable th) 
		{
			cat.error("An error occurred processing a request block during recording", th);
			// Returning null, rather than a partial buffer, signals the failure to the caller.
			return null;
		}
			
		return forward.toByteArray();
    }



	private static byte[] toByteArray(String text) 
	{
		try
		{
			// Header text is encoded as US-ASCII; the platform default is only a fallback.
			return text.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException uee)
		{
			return text.getBytes();
		}
	}


	private void handleRequestHeader (String[] header, ByteArrayOutputStream forward,
			ConnectionDetails cd, ProxyLogger logger) throws Exception
	{
			 
		// Reference comparison: only the sentinel instance marks the end of the headers, so a
		// header that merely looks empty is not treated as the end.
		if (header == HttpPipe.EMPTY_HEADER)
		{
			// end of the header lines: add our own headers before the terminating CRLF
			writeHeader(ACCEPT_ENCODING_HEADER, forward);
			// These headers replace the client's own copies, which are dropped below, so that
			// responses come back uncompressed and not from a cache.
			writeHeader(CACHE_CONTROL_HEADER, forward);
			
			if (serverProxy.isEnablePathfinder())
			{
			    // session id key marker for LISA
			    String[] LISAJPL_INFO = new String[] { "LISAJPLInfo", "lisa.lisaint.SessionIdKey=" };
			    writeHeader(LISAJPL_INFO, forward);				
			}
		}
		else
		{
			// Check header lines for values we need to override (e.g. Host)
			// or drop from the forwarded output.
			
			String lower = header[0].toLowerCase();

			if (serverProxy.getForwardToHost() != null && header[0].equalsIgnoreCase("Host"))
			{
				header[1] = serverProxy.getForwardToHost();
				// Port 80 is left off the Host value; any other port, -1 included, is appended.
				if (serverProxy.getForwardToPort() != 80)
					header[1] += (":" + serverProxy.getForwardToPort());
			}
			else if (ACCEPT_ENCODING_HEADER[0].equalsIgnoreCase(header[0]) ||
						CACHE_CONTROL_HEADER[0].equalsIgnoreCase(header[0]) ||
						"Connection".equalsIgnoreCase(header[0]) ||
						"Keep-Alive".equalsIgnoreCase(header[0]) ||
						"Range".equalsIgnoreCase(header[0]) || 
						"Expect".equalsIgnoreCase(header[0]) ||
						lower.startsWith("if-") ||
						lower.contains("proxy-connection")
						)
			{
				// Connection, conditional and range headers are dropped and also left out of the
				// recorded client headers.
				logger.logMessage(cd.getId(), 
					ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.19",
							new String[] {header[0]}));
				// suppress header from forwarded output.
				return; 
			}
			
			if ("Transfer-Encoding".equalsIgnoreCase(header[0]))
			if (!"identity".equalsIgnoreCase(header[1]))
				requestChunked = true;
			
			// Client headers are stored under lowercase names, and a repeated name keeps only its
			// last value.
			request.getClientHeaders().put(lower, header[1]);
		}
		
		writeHeader(header, forward);
		
	}
	
	private void completeRequest(ByteArrayOutputStream forward) throws Exception
	{
		if ( cat.isDebugEnabled() )
			cat.debug(this+": Captured new request.");
		if ( cat.isTraceEnabled() )
			cat.trace(this+": Request="+request);

		// The pipe is reset and the request cleared together, so the next line read is treated as
		// the start of a new request.
		requestPipe.reset();
		
		request = null; // make ready for new request
		requestChunked = false;
	}

	
	private void writeHeader(String[] header, ByteArrayOutputStream forward) throws Exception 
	{
		if (header != HttpPipe.EMPTY_HEADER)
		{
			forward.write(toByteArray(header[0]));
			forward.write(HEADER_SEPARATOR);
			forward.write(toByteArray(header[1]));			
	    }
		// ends the header line, or the header block for the empty header
		forward.write(CRLF);
	}
    

    public synchronized void processResponseChunk(byte[] chunk, int size, ConnectionDetails cd) {
    	
	    	Response response = null;
	    	RequestResponsePair pair = null;

	    	// this might still be part of a response
	    	// cast it to a String to find out what's happening
	    	if (chunk != null) {
	    		   		
	    		if (size > 0) {
	    			responseChunks++;
	    			// grab first 1024 bytes or less
	    			String line = null;
	    			try {
	    				// Only the first 1024 bytes are decoded to look for a status line; a
	    				// status line further into the chunk is not seen.
	    				line = new String(chunk, 0, Math.min(1024, size), "US-ASCII");
	    			} catch (UnsupportedEncodingException uee) {
	    				line = "";
	    			}
	    			
                    Matcher m = RESP_PATTERN.matcher(line);
                    
                    // A status line that comes right after a 100 Continue is treated as part of
                    // the same response, so the interim status does not use up a request.
                    if ((m.find()) && (!lastWasContinue)) {
                    	// the status line should start at offset zero
                    	int start = m.start();
                    	if (start != 0) {
			    			String logMsg = "response starts at offset: " + start;
	                    	serverProxy.getLogger().logMessage(id, logMsg);
                    	}
	    		        /*
	    		         * This is another response, so create a response object and process it.
	    		         */
	    				pair = getFirstMissingResponse();
    					// Assumes a request without a response exists; otherwise pair is null and
    					// the exception propagates to the caller.
    					response = new Response(cd, pair.getReq().getSaveThisURL(), serverProxy.ignore404s(), 
    								serverProxy.getLogger());
    					pair.setResp(response);
	    		        lastWasContinue = CONTINUE_PATTERN.matcher(line).find();
	    		    } else {
	    		    	// continuation of the latest response
	    		    	pair = getLastWithResponse();
	    		    	response = pair.getResp();
	    		    	lastWasContinue = false;
	    		    }
	    	        response.processChunk(chunk, size);
	    		}
	    	}
    }

    
    void debugLogMsg(Log l, String msg, String req_resp) {
    	l.debug("("+id+"): "+msg);
    	if (!StrUtil.isEmpty(req_resp)) {
    		l.debug("("+id+"): REQ/RESP -> "+req_resp);
    	}
    }
    
    /**
     * Pairs are answered in the order their requests arrived, matching HTTP/1.1 pipelining order;
     * returns null when every pair has a response.
     */
    private RequestResponsePair getFirstMissingResponse() {
    	RequestResponsePair found = null;
    	for(RequestResponsePair p : transList) {
    		Response r = p.getResp();
    		if (r == null) {
    			found = p;
    			break;
    		}
    	}
    	return found;
    }
    
    /**
     * Returns the last pair, in arrival order, that already has a response; null when none has.
     */
    private RequestResponsePair getLastWithResponse() {
    	RequestResponsePair found = null;
    	for (RequestResponsePair p : transList) {
    		if (p.getResp() == null)
    			break;
    		found = p;
    	}
    	return found;
    }
    
    /**
	 * @return the requestChunks
	 */
	public int getRequestChunks() {
		return requestChunks;
	}


	/**
	 * @return the responseChunks
	 */
	public int getResponseChunks() {
		return responseChunks;
	}


	public void checkChunkCounts() {
    	int reqCnt = countRequests();
    	int respCnt = countResponses();
    	int reqChunkCnt = countRequestChunks();
    	int respChunkCnt = countResponseChunks();
    	ProxyLogger log = serverProxy.getLogger();
    	String logMsg = "PEH("+id+") had "+transList.size()+" req/resp pairs";
    	log.logMessage(id, logMsg);
    	logMsg = "PEH("+id+") processed "+requestChunks+" requestChunks into "+reqCnt+" requests with "+reqChunkCnt+" chunks";
    	log.logMessage(id, logMsg);
    	// Mismatches are only logged; nothing is corrected or discarded.
    	if (requestChunks != reqCnt) {
			logMsg = "WARNING PEH("+id+") request chunk counts don't match";
			log.logMessage(id, logMsg);
    	}
    	logMsg = "PEH("+id+") processed "+responseChunks+" responseChunks into "+respCnt+" responses with "+respChunkCnt+" chunks";
    	log.logMessage(id, logMsg);
    	if (responseChunks != respCnt) {
			logMsg = "WARNING PEH("+id+") response chunk counts don't match";
			log.logMessage(id, logMsg);
    	}
    	
    }
    
    private int countRequests() {
    	int c = 0;
    	for (RequestResponsePair p : transList)
    		if (p.getReq() != null)
    			c++;
    	return c;
    }
    private int countRequestChunks() {
    	int c = 0;
    	for (RequestResponsePair p : transList)
    		if (p.getReq() != null)
    			c += p.getReq().getChunkCount();
    	return c;
    }
    private int countResponses() {
    	int c = 0;
    	for (RequestResponsePair p : transList)
    		if (p.getResp() != null)
    			c++;
    	return c;
    }
    private int countResponseChunks() {
    	int c = 0;
    	for (RequestResponsePair p : transList)
    		if (p.getResp() != null)
    			c += p.getResp().getChunkCount();
    	return c;
    }

    
	public Request getRequest()
	{
		return request;
	}
}
