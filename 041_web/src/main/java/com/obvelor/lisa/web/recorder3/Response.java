package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.web.MetaTagParser;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates the response from the web server.
 */
public class Response
{

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd. All rights reserved";

    private static final String RESPONSE_TAG = "Response";
    private static final String HEADER_TAG   = "Header";
    private static final String BODY_TAG     = "Body";

    @NonNls private static final String ID_ATTR   = "id";
    @NonNls private static final String RESP_CODE_ATTR = "rc";
    @NonNls private static final String LOC_ATTR  = "loc";
    @NonNls private static final String SAVE_ATTR = "saveIt";
    @NonNls private static final String IGNORE_404_ATTR = "ignore404";

    private ConnectionDetails        cd;
    private String                   returnedContentType;
    private String                   returnedCharset;
    private String                   responseCode;
    private String                   responseUrl;
    private boolean                  chunked         = false;
    private String                   locationHeader; // header so we can follow it, maybe
    private String                   firstLine;      // for debug display only
    private String                   requestUrl;

    private int chunkCount; // keep track of the number of chunks received

    private Map<String, List<String>> metaTags  = new HashMap<String,List<String>>(); // name(fix case) -> multiple values
    private boolean                   saveit    = false;
    private boolean                   inheader  = true;                                // still in header
    private boolean                   ignore404s= true;                                // should we ignore 404s or not?                                                       

    private String                 responseHeader = null;
    private String                 responseBody   = null;

    private ByteArrayOutputStream responseHeaderBytes = new ByteArrayOutputStream(1024);
    private ByteArrayOutputStream responseBodyBytes   = new ByteArrayOutputStream(1024);

	@NonNls private static final Pattern HTML_PATTERN = Pattern.compile("<\\s*HTML", Pattern.CASE_INSENSITIVE);

    private boolean                isIntermediate;
    
    private transient ProxyLogger  logger;
    
    private long endTime;

    /**
     * @param cd
     * @param requestUrl
     * @param ignore404s 
     * @param logger
     */
    public Response(ConnectionDetails cd, String requestUrl, boolean ignore404s, ProxyLogger logger)
    {
        this.cd = cd;
        this.ignore404s=ignore404s;
        this.requestUrl = requestUrl;
        this.logger=logger;
        if (logger == null)
            this.logger = new NullProxyLogger();
        this.endTime = System.currentTimeMillis();
    }

    /**
     * Return the id of the connection for this response.
     * 
     * @return <code>int</code>
     */
    public int getId()
    {
        return cd.getId();
    }

    /**
     * Should we be ignoring 404s.
     * @return <code>true</code> if we will ignore 404s.
     */
    public boolean isIgnore404s(){
        return ignore404s;
    }
    
    /**
     * Return whether this response is to be saved or not.
     * 
     * @return <code>true</code> if we are saving it
     */
    public boolean getSaveItFlag()
    {
        return saveit;
    }

    /**
     * Return whether this response is for an intermediate request or not.
     * 
     * @return <code>true</code> if this is an intermediate request
     */
    public boolean isIntermediate()
    {
        return isIntermediate;
    }

    /**
     * Return the response code string (such as 200) of the HTTP response.
     * 
     * @return <code>String</code>
     */
    public synchronized String getResponseCode()
    {
        return responseCode;
    }

    /**
     * Return the URL of this response.
     * 
     * @return <code>java.lang.String</code>
     */
    public synchronized String getResponseUrl()
    {
        return responseUrl;
    }

    /**
     * Establish the URL of this response.
     * 
     * @param responseUrl <code>java.lang.String</code>
     */
    public synchronized void setResponseUrl(String responseUrl)
    {
        this.responseUrl = responseUrl;
    }

    /**
     * Return the location header of this response, if any. It will always be an absolute URL.
     * 
     * @return <code>java.lang.String</code>
     */
    public String getLocation()
    {
        return locationHeader;
    }

    private void setLocation(String loc)
    {
        if (null != loc && loc.length() > 0)
            locationHeader = forceAbsoluteURL(loc);
    }

    /**
     * Process the incoming response chunk.
     * 
     * @param chunk the chunk we are processing
     * @param size the length of the chunk passed in
     */
    public synchronized void processChunk(byte[] chunk, int size)
    {
        chunkCount++ ; // increase the number of chunks received
        
        ByteArrayInputStream in = new ByteArrayInputStream(chunk, 0, size);
        String line = null;
        try
        {
            if (inheader)
            { // still in header, look for content type, response code
                // The header may span several chunks, so the loop stops at the end of this chunk's
                // data and resumes on the next call while inheader stays true.
                while (true)
                {
                    line = CommTrans.readLine(in);
                    // Every header line, including the blank terminator and the status lines of a
                    // 100 Continue, is kept so the raw header can be rebuilt later.
                    saveResponseHeader(line);
                    if (line == null)
                    {
                        break;
                    }

                    // A blank line ends the header; whatever remains in this chunk is body data
                    // and is read below. A blank line closing a 100 Continue block whose final
                    // status line is still to come does not end the header.
                    if (StrUtil.isEmpty(line))
                    { // end of header
                        if ("100".equals(responseCode) && firstLine == null)
                            continue;
                        inheader = false;
                        break;
                    }

                    // The first line with a usable HTTP status sets firstLine; until then each
                    // line is tried as a status line.
                    if (firstLine == null || firstLine.length() == 0)
                    {
                        parseResponseCode(line);
                        
                        // A 100 Continue is followed by its own header block and a second status
                        // line, so that block is skipped and the real status is parsed in its
                        // place.
                        if ("100".equals(responseCode)) // skip over a 100 Continue status
                        {
                            do
                            {
                                line = CommTrans.readLine(in);
                                saveResponseHeader(line);
                            }
                            while(!StrUtil.isEmpty(line));
                            
                            // If the chunk ends first, line is null, the code stays at 100 and
                            // firstLine is cleared so the next chunk resumes the search for the
                            // final status line.
                            line = CommTrans.readLine(in);
                            saveResponseHeader(line);
                            parseResponseCode(line);
                            if (line == null)
                                firstLine = null;
                            
                        }
                        
                        continue;
                    }

                    // only get here on additional headers
                    String[] nvPair = CookieManager.parseHeaderLine(line);
                    String nam = StrUtil.trimBoth(StrUtil.safeString(nvPair[0]));
                    String val = StrUtil.trimBoth(StrUtil.safeString(nvPair[1]));

                    if (nam.equalsIgnoreCase("Transfer-Encoding"))
                    { // we need to look for chunked contents
                        // Only the exact value "chunked" turns on de-chunking; any other transfer
                        // coding is logged and the body is kept as received.
                        chunked = val.equalsIgnoreCase("chunked");
                        if (!chunked)
                            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.5",new String[] { val }), null);
                    }
                    else if (nam.equalsIgnoreCase("Content-Type"))
                    {
                        String[] both = parseContentType(val);
                        returnedContentType = both[0];
                        returnedCharset = both[1];
                    }
                    else if (nam.equalsIgnoreCase("Location"))
                    {
                        // A Location header marks the response as intermediate whether or not the
                        // value turns out to be usable.
                        isIntermediate = true; // we are, by definition, an intermediate if we have a location header
                        setLocation(val);
                    }
                } // end of while loop
            } // end of if
            // Each read takes at most 8192 bytes; the loop below drains the rest of the chunk.
            int bytesToRead = Math.min(8192, in.available());
            byte[] readBuffer;
            int r;
            if (!inheader && bytesToRead > 0)
            { // check for !inheader because when a 100 code happens, warning messages are produced otherwise
                readBuffer = new byte[bytesToRead];
                r = 0;
                while ((r = in.read(readBuffer, 0, readBuffer.length)) != -1)
                {
                    responseBodyBytes.write(readBuffer, 0, r);
                }
            }
            
            // The whole chunk, header and body, is logged as received.
            logger.logResponseBuffer(cd.getId(), chunk, 0, size);

        }
        catch (IOException ioe)
        {
            // same thread, should not happen
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {}
            }
            // endTime moves forward with every chunk, so after the last chunk it holds the time
            // the final bytes arrived.
            this.endTime = System.currentTimeMillis();
        }
    }

    /**
     * Lines are stored with CRLF endings whatever ending they had on the wire, and are encoded
     * with the platform default charset.
     */
    private void saveResponseHeader(String line) throws IOException
    {
        if (line != null)
        {
            responseHeaderBytes.write(line.getBytes());
            responseHeaderBytes.write("\r\n".getBytes());
        }
    }
    
    /**
     * Returns the raw response (header+body)
     * 
     * @return The raw response from the server
     */
    public synchronized String getRawResponse()
    {
        // Only meaningful after parseResponse has filled both strings; before that the result
        // contains "null".
        return responseHeader + responseBody;
    }
    
    /**
     * Returns the response body re-encoded with the returned character set (UTF-8 if none).
     * If the body cannot be encoded, the header and body bytes are returned as text.
     * 
     * @param actualURL  The actual URL we could use for this response (not used)
     * @return The re-encoded response body
     */
    public synchronized String makeRealResponse(String actualURL)
    {
        logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.6", new String[0]));
        
        // Requires parseResponse to have run first, since both strings are read here.
        ByteArrayOutputStream car = new ByteArrayOutputStream(responseHeader.length()+responseBody.length()+25);
        try
        {
            if (returnedCharset!=null)
                car.write(responseBody.getBytes(returnedCharset));
            else
                car.write(responseBody.getBytes("UTF-8")); //$NON-NLS-1$
        }
        catch(Exception ex)
        {
            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.7", new String[0]), null, ex);
            // Fallback output is the bytes written as number lists, header and body separated by a
            // newline.
            StringBuilder resp=new StringBuilder(responseHeader.length()+responseHeader.length()+25);
            resp.append(Arrays.toString(responseHeader.getBytes()));
            resp.append('\n');
            resp.append(Arrays.toString(responseBody.getBytes()));
            return resp.toString();
        }
       
        
        String s;
        try
        {
            // Encoding and then decoding with the same charset normally gives back the body text
            // unchanged.
            if (returnedCharset!=null)
                s = car.toString(returnedCharset);
            else
                s = car.toString("UTF-8"); //$NON-NLS-1$
        }
        catch(UnsupportedEncodingException uee)
        {
            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.8", new String[0]));
            try
            {
                s = car.toString("UTF-8"); //$NON-NLS-1$
            }
            catch(UnsupportedEncodingException nope)
            {
                s = car.toString();
            }
        }

        logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.9", new String[0]));    
        return s;
    }

    /**
     * Check the client headers for HTTP basic authorization info and put it into the user info of the transaction URL.
     * 
     * @param req <code>Request</code>
     * @param pr <code>ProxyTrans</code>
     */
    public void doUserAuth(Request req, ProxyTrans pr)
    {
        String value = req.getClientHeaders().get("Authorization".toLowerCase());
        if (value == null)
            return;
        doUserAuth(value, pr);
    }

    private void doUserAuth(String authHeader, ProxyTrans pr)
    {
        String userInfo;
        try
        {
            userInfo = CommTrans.parseBasicAuthHeader("Authorization", authHeader);
        }
        catch (Exception ex)
        {
            return;
        }

        LisaURL url = new LisaURL(pr.url);
        url.setUserInfo(userInfo);
        pr.url = url.toString();
    }

    /**
     * Check to see if we should save this transaction. Some content types are not saved, such as images and applets. Others are.
     * 
     * @param returnedContentType <code>java.lang.String</code>
     * @param responseCode <code>java.lang.String</code>
     * @return <code>true</code> if the transaction should be saved
     */
    public static boolean shouldWeSave(String returnedContentType, String responseCode)
    {
        responseCode=StrUtil.safeString(responseCode);
        for (int i =0;i<Proxy.NOSAVE_CODES.length;i++){
            if(responseCode.equals(Proxy.NOSAVE_CODES[i]))
                return false;
        }
        boolean saveit;
        if (StrUtil.isEmpty(returnedContentType))
        {
            saveit = true; // no content type handling as of yet
        }
        else
        {
            returnedContentType = returnedContentType.toLowerCase();
            if (StrUtil.doesStringHaveSubString(returnedContentType, Proxy.notTextContentTypes))
            { // some sub-map does match
                saveit = false;
            }
            else
            {
                saveit = StrUtil.doesStringHaveSubString(returnedContentType, Proxy.textContentTypes);
            }
        }
        return saveit;
    }

    /**
     * Return true if the response is of the HTML form {@literal <}HTML{@literal >}
     * 
     * @return <code>boolean</code>
     */
    public synchronized boolean isHTMLResponse()
    {
        Matcher m = HTML_PATTERN.matcher(responseBody);
        return m.find();
    }

    /**
     * Turns the collected bytes into header and body strings; toXML calls this every time, so it
     * must tolerate being run again.
     */
    public synchronized void parseResponse()
    {
        if (responseHeaderBytes != null)
        {
            // set the encoding to ASCII so we don't lose any bits here
            try {
                // US-ASCII decoding gives one character per header byte.
                responseHeader = new String(responseHeaderBytes.toByteArray(), "US-ASCII"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException uee1) {
                responseHeader = new String(responseHeaderBytes.toByteArray());
            } finally {
                try {
                    responseHeaderBytes.close();
                    // Nulling the buffer makes later calls keep the header string already built.
                    responseHeaderBytes = null;
                } catch (IOException ioe1) {}
            }
        }

        // Kept so a charset found in a meta tag can be detected as a change.
        String firstRoundCharSet = returnedCharset;
        if (responseBodyBytes != null)
        {
            parseBody();
            processMetaTags();
        }
        // a meta tag may have changed the charset, so decode the body again
        if ((firstRoundCharSet == null && returnedCharset != null) || (returnedCharset != null && !returnedCharset.equalsIgnoreCase(firstRoundCharSet)))
        {
            if (responseBodyBytes != null)
            {
                parseBody();
            }
        }

        // With ignore404s set, 404 and 304 responses are never saved or followed; their body bytes
        // are kept, so a later call decodes them again.
        if(isIgnore404s() && ("404".equals(responseCode) || "304".equals(responseCode) ) ) //$NON-NLS-1$ //$NON-NLS-2$
        {
            logger.logMessage(cd.getId(),  ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.10", new String[0]), null);
            saveit=false;
            isIntermediate=false;
        }
        else
        {
            // Once dropped, later calls reuse responseBody and skip the meta-tag pass.
            responseBodyBytes = null; // don't want to keep the bytes arounds - lots of memory
            saveit = shouldWeSave(returnedContentType, responseCode);
        }
    }

    private void parseBody()
    {
        byte[] bodyBytes;
        if (chunked)
        {
            // If de-chunking fails, unChunkIt returns null and the body is kept as received.
            bodyBytes = unChunkIt(responseBodyBytes.toByteArray());
            if (bodyBytes == null)
                bodyBytes = responseBodyBytes.toByteArray();
        }
        else
        {
            bodyBytes = responseBodyBytes.toByteArray();
        }
        try
        {
            // Falls back to UTF-8 when the charset name is unknown, then to the platform default.
            if (returnedCharset != null)
            {
                responseBody = new String(bodyBytes, returnedCharset);
            }
            else
            {
                responseBody = new String(bodyBytes, "UTF-8"); //$NON-NLS-1$
            }
        }
        catch (UnsupportedEncodingException uee2)
        {
            try
            {
                responseBody = new String(bodyBytes, "UTF-8"); //$NON-NLS-1$
            }
            catch (UnsupportedEncodingException uee3)
            {
                // ignored
                responseBody = new String(bodyBytes);
            }
        } finally {
            try {
                responseBodyBytes.close();
            } catch (IOException ioe2) {}
        }
    }

    /**
     * Values starting with "http" are returned unchanged; a leading "/" gets scheme, host and port
     * from the local end point, with default ports 80 and 443 left out; anything else is appended
     * to the request URL after its last "/".
     */
    private String forceAbsoluteURL(String url)
    {
        String absoluteUrl = url;
        if (!url.startsWith("http")) //$NON-NLS-1$
        { // relative URL, assume HTTP for the moment
            StringBuilder sb = new StringBuilder(url.length()*2);
            if (url.startsWith("/")) //$NON-NLS-1$
            { // need to add scheme://host:port only
                sb.append("http"); //$NON-NLS-1$
                String host = cd.getLocalEndPoint().getHost();
                int port = cd.getLocalEndPoint().getPort();
                if (cd.isSecure())
                {
                    sb.append("s://").append(host); //$NON-NLS-1$
                    if (port != 443)
                        sb.append(":").append(port); //$NON-NLS-1$
                }
                else
                {
                    sb.append("://").append(host); //$NON-NLS-1$
                    if (port != 80)
                        sb.append(":").append(port); //$NON-NLS-1$
                }
                // Always false here, since this branch is only entered for URLs starting with "/".
                if (!url.startsWith("/")) //$NON-NLS-1$
                    sb.append("/");
            }
            else
            { // real relative, replace after last '/'
                // With no "/" in requestUrl, lastIndex is -1 and nothing is prefixed.
                int lastIndex = requestUrl.lastIndexOf("/"); //$NON-NLS-1$
                sb.append(requestUrl.substring(0, lastIndex + 1));
            }
            sb.append(url);
            absoluteUrl = sb.toString();
        }
        return absoluteUrl;
    }

    /**
     * Meta tags can override the content type and charset and can turn a page into an intermediate
     * by a refresh.
     */
    private synchronized void processMetaTags()
    {
        metaTags = MetaTagParser.parseMetaTags(responseBody);

        String[] metaContentType = getMetaTagValue("content-type"); //$NON-NLS-1$
        String[] metaRefresh = getMetaTagValue("refresh"); //$NON-NLS-1$

        // When a tag appears several times, the last value wins.
        int i = metaContentType.length;
        if (i > 0 && !StrUtil.isEmpty(metaContentType[i - 1]))
        {
            String[] both = parseContentType(metaContentType[i - 1]);
            returnedContentType = both[0];
            returnedCharset = both[1];
        }

        i = metaRefresh.length;
        if (i > 0 && !StrUtil.isEmpty(metaRefresh[i - 1]))
        {
            String[] both = MetaTagParser.parseMetaRefresh(metaRefresh[i - 1]);
            // -1 stays when the delay is missing or not a number, and that blocks following the
            // refresh.
            int delay = -1; // no delay
            String url = "";
            if (!StrUtil.isEmpty(both[0]))
            {
                try
                {
                    delay = Integer.parseInt(both[0]);
                }
                catch (NumberFormatException nfe)
                {
                    // handled by delay not changing
                }
            }
            if (!StrUtil.isEmpty(both[1]))
            {
                url = forceAbsoluteURL(both[1]);
            }

            // follow the refresh only to a different URL and within the allowed delay
            try
            {
                URL metaURL = new URL(url);
                URL reqURL = new URL(requestUrl);

                // Refreshes with a delay above lisa.meta-refresh.max.delay seconds, 5 by default,
                // are not followed.
                int maxDelay = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.meta-refresh.max.delay"), 5);

                try
                {
                    // A refresh to the same URL is not followed, which stops a page that refreshes
                    // itself from being treated as a redirect.
                    if (delay >= 0 && delay <= maxDelay && !StrUtil.isEmpty(url) && !reqURL.toURI().equals(metaURL.toURI()))
                    {
                        locationHeader = url;
                        isIntermediate = true;
                    }
                }
                catch(URISyntaxException e)
                {
                    // When either URL cannot become a URI, URL equality is used instead.
                    if (delay >= 0 && delay <= maxDelay && !StrUtil.isEmpty(url) && !reqURL.equals(metaURL))
                    {
                        locationHeader = url;
                        isIntermediate = true;
                    }
                }
            }
            catch (MalformedURLException mue)
            {
                // not a usable URL, the refresh is ignored
            }
        }
    }

    /**
     * Retrieve the MetaTag for the given key.
     * 
     * @param key <code>java.lang.String</code>
     * @return <code>java.lang.String[]</code>
     */
    public String[] getMetaTagValue(String key)
    {
        String k = StrUtil.safeString(key).toLowerCase();
        List<String> list = metaTags.get(k);
        String[] found = {};
        if (null != list && !list.isEmpty())
        {
            // The result holds values in list order; with no entry it is an empty array, never
            // null.
            found = list.toArray(found);
        }
        return found;
    }

    /**
     * Pull out the content type and character set, if any, from the content type header.
     * 
     * @param contentTypeValue <code>java.lang.String</code>
     * @return java.lang.String[]
     */
    public static String[] parseContentType(String contentTypeValue)
    {
        String cType = null;
        String cSet = null;
        StringTokenizer st = new StringTokenizer(contentTypeValue, ";", false);
        cType = StrUtil.trimBoth(st.nextToken());
        while (st.hasMoreTokens())
        {
            String token = StrUtil.trimBoth(st.nextToken());
            if (StrUtil.startsWithIgnoreCase(token, "charset"))
            {
                int idx = token.indexOf('=');
                // A token like "charset" without "=" is skipped.
                if (idx > 0)
                {
                    cSet = StrUtil.trimBoth(token.substring(idx + 1));
                }
            }
            // run through: if the delivery is all screwed up, may have ; extra.
        }
        if (cSet == null || cSet.length() == 0)
        {
        	  cSet = "UTF-8"; //$NON-NLS-1$
        }

        return new String[] { cType, cSet };
    }

    /**
     * Decodes chunked transfer coding: hex size line, data, CRLF, repeated until a zero size.
     * Returns null on any failure.
     */
    private byte[] unChunkIt(byte[] bytes)
    {
        byte[] unchunked = null;
        try
        {
            InputStream is = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream keep = new ByteArrayOutputStream(bytes.length);
            int chunkSize = readChunkSize(is);
            byte[] crlf = new byte[2];
            while (chunkSize > 0) // 0 marks the last chunk
            {
                byte[] chunk = new byte[chunkSize];
                // A single read is used; on these in-memory streams it returns min(chunkSize,
                // remaining) bytes, and a short final chunk is kept as far as it goes.
                int chunkBytesRead = is.read(chunk);
                int crlfBytesRead = is.read(crlf);
                if (crlfBytesRead != 2)
                    logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.11", new String[0]));
                keep.write(chunk, 0, chunkBytesRead);
                chunkSize = readChunkSize(is);
            }
            is.close();
            keep.flush();
            unchunked = keep.toByteArray();
        }
        catch (Throwable tw)
        {
            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.12", new String[0]), null, tw);
        }
        return unchunked;
    }

    private int readChunkSize(InputStream is) throws IOException
    {
        String sizeline = CommTrans.readLine(is);
        // A missing size line is treated as the terminating zero chunk.
        if (StrUtil.isEmpty(sizeline))
        {
            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.13", new String[0]));
            return 0; // presumably end with buffer length of 0
        }
        else
        { // we have a size
            if (sizeline.indexOf(';') > -1)
            { // strip any chunk extension after the size
                sizeline = sizeline.substring(0, sizeline.indexOf(';'));
            }
            sizeline = StrUtil.trimBoth(sizeline);
            // Size is hex, e.g. "1a;ext=x" becomes 26.
            return Integer.parseInt(sizeline, 16);
        }
    }

    private synchronized void parseResponseCode(String l)
    {
        if (l == null || l.length() == 0)
            return;

        // Only lines starting with "HTTP" and containing a space count as status lines; others
        // leave firstLine unset.
        if (!l.startsWith("HTTP")) //$NON-NLS-1$
            return;

        if (l.indexOf(' ') == -1)
            return;

        firstLine = l;
        StringTokenizer st = new StringTokenizer(l, " "); //$NON-NLS-1$
        if (st.countTokens() < 2)
        { // poor delivery
            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get("autogen.web.recorder3.Response.str.14",new String[] { l }), null);
            return;
        }
        st.nextToken(); // response header (don't care)

        responseCode = st.nextToken(); // we just want the response code
        // 301 and 302 mark the response intermediate; other redirect codes are marked only by a
        // Location header.
        if ("301".equals(responseCode) || "302".equals(responseCode)) //$NON-NLS-1$ //$NON-NLS-2$
            isIntermediate = true;
    }
    
    public long getEndTime()
    {
        return endTime;
    }

    @Override
    public String toString()
    {
        return firstLine;
    }
    
    /**
     * Returns the number of chunks received
     */
    public int getChunkCount()
    {
        return chunkCount;
    }
    
    /**
     * Render this object as XML to the given writer.
     * 
     * @param pw <code>java.io.PrintWriter</code>
     */
    public void toXML(PrintWriter pw)
    {
        toXML(pw, true, true);
    }

    /**
     * Render this object as XML to the given writer.
     * @param pw <code>java.io.PrintWriter</code>)
     * @param logHeaders should headers be logged
     * @param logPayload should the payload be logged
     */
    public synchronized void toXML(PrintWriter pw, boolean logHeaders, boolean logPayload)
    {
        parseResponse();
        Map<String, Object> attrs = new HashMap<String,Object>();

        if (cd != null)
            attrs.put(ID_ATTR, cd.getId());

        if (responseCode != null)
            attrs.put(RESP_CODE_ATTR, getResponseCode());
        if (getLocation() != null)
            attrs.put(LOC_ATTR, getLocation());

        attrs.put(SAVE_ATTR, getSaveItFlag());
        attrs.put(IGNORE_404_ATTR, ignore404s);

        XMLUtils.streamOpenTag(pw, RESPONSE_TAG, attrs);

        if (logHeaders)
        {
            XMLUtils.streamOpenTag(pw, HEADER_TAG);
            pw.print(StrUtil.htmlEncode(responseHeader));
            XMLUtils.streamCloseTag(pw, HEADER_TAG);
        }

        if (logPayload)
            XMLUtils.streamCDATA(pw, BODY_TAG, responseBody);

        XMLUtils.streamCloseTag(pw, RESPONSE_TAG);
    }

	public String getReturnedCharset() {
		return returnedCharset;
	}

    public String getResponseHeader()
    {
        return responseHeader;
    }

}
