/*
 * Loads recorded HTTP request/response pairs from a zip, which is either given as a path or copied
 * from a stream into a temp zip. The zip is extracted into a fresh folder under the apiTest temp
 * directory after every entry is checked to stay inside it, then parsed into transactions. For
 * each transaction, generateTransactionFrames builds a TransactionFrame from the instance's
 * modelData, prefixes its Url element with the base URL and tags it with one shared session id. It
 * also builds a matching BaselineTestRequestResponses record, and the frame and record lists stay
 * index-aligned. getFrames and getRRTransactions return null until generateTransactionFrames has
 * run.
 */
package com.obvelor.lisa.test.byop.baselinetestgen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.HTTPVSToPFConverter;
import com.obvelor.lisa.pathfinder.PFDataFromVSCompanion;
import com.obvelor.lisa.pathfinder.builders.HttpRequest;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.byop.utils.servicegen.CreateServiceFromZip;
import com.obvelor.lisa.vse.byop.utils.servicegen.ProtocolBuilder;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.VSFromRRPairsTransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends CreateServiceFromZip, whose getZip() supplies the zip path used by every method here.
 */
public class LoadRRPairsFromZip extends CreateServiceFromZip {

    private static final Logger log = LoggerFactory.getLogger(LoadRRPairsFromZip.class);

    @NonNls
    private static final String defaultTPH = "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler";

    @NonNls
    private static final String LINE_END = "\r\n";
    
	@NonNls
    private static final String PAIRNAME = "pair_";
	
	private static final String getListenPortFake = "getListenPort";
	
	private static final String isUseSSLFake = "isUseSSL";
	
	private static final String listenPortFake = "listenPort";
	
	private static final String basePathFake = "basePath";

    @NonNls
    private static final String HTTP_METHOD = "HTTP-Method";
    @NonNls
    private static final String HTTP_URI = "HTTP-URI";
    @NonNls
    private static final String HTTP_VERSION = "HTTP-Version";
    @NonNls
    private static final String SOAP_ACTION = "SOAPAction";
    @NonNls
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    @NonNls
    private static final String HTTP_RESPONSE_CODE = "HTTP-Response-Code";
    @NonNls
    private static final String HTTP_RESPONSE_CODE_TEXT = "HTTP-Response-Code-Text";
    @NonNls
    private static final String HTTP_RESOURCE_URL = "endpoint";
    @NonNls
    private static final String HTTP_CATEGORY = "cateory";
    @NonNls
    private static final String SERVICETYPE = "serviceType";
    @NonNls
    private static final String SOAP = "SOAP";
    @NonNls
    private static final String REST = "REST";
    @NonNls
    private static final String APITEST = "apiTest";
    
	/**
	 * Set only by the stream constructor; it makes cleanupTempFiles delete the zip as well as the
	 * extracted folder.
	 */
	private boolean deleteZipFile = false;
	/**
	 * Concatenated in front of each frame's Url with no separator added, so base "svc" and Url
	 * "/orders" give "svc/orders".
	 */
	private String baseURL = null;
	/**
	 * Built by each instance in its constructor and used only by that instance.
	 */
	private Map<String, Object> modelData;
	
	/**
	 * Replaced with a new list on each generateTransactionFrames call.
	 */
	private List<TransactionFrame> frames;
    
    private List<BaselineTestRequestResponses> rrTransactions = null;

    public List<BaselineTestRequestResponses> getRRTransactions(){
    	return rrTransactions;
    }
    
	public LoadRRPairsFromZip(Path zip, String baseURLString) {
		super(zip);
		initModelData();
		baseURL = baseURLString;
	}

	public LoadRRPairsFromZip(String rrPairZipFile, String baseURLString){
		super(Paths.get(rrPairZipFile));
		initModelData();
		baseURL = baseURLString;
	}
	
	/**
	 * Copies the stream into a new temp zip in 2048-byte chunks; if writing fails, the partial
	 * file is deleted and the exception rethrown. The input stream itself is not closed here.
	 */
	public LoadRRPairsFromZip(InputStream rrpairData, String baseURLString) throws IOException{
		super(genTempRRFile());
		deleteZipFile = true;
    	try (FileOutputStream fos = new FileOutputStream(getZip().toString())) {
    	byte[] buf = new byte[2048];
    	int len;
    	while((len=rrpairData.read(buf))!=-1){
    		fos.write(buf, 0, len);
    	}
    	} catch (IOException e) {
    		getZip().toFile().delete();
    		throw e;
    	}
		initModelData();
		baseURL = baseURLString;
	}

	private TransactionFrame createTransactionFrame(Request request, List<Response> responses) throws Exception {
    	List<TransientResponse> transientResponses = TransientResponse.convert(responses);
    	// Every frame is built from the same modelData map, with an empty name and 0L.
    	TransactionFrame frame = BaselineTestVSToPFConverter.toTransactionFrameBaselineTest("", modelData, request, transientResponses, 0L);
    	return frame;
	}
	
    /**
     * Each call creates a new UUID-named extraction folder, so repeated calls never share files
     * but do replace both result lists.
     */
    public void generateTransactionFrames(String protocolName) throws Exception {
    	log.trace("Attempting to create baseline test from {}", getZip());
    	String baselineDir = UUID.randomUUID().toString();
    	File myTestFolder = new File(new File(Environment.getTempDir(), APITEST), baselineDir);
		// mkdirs returns false for an existing folder too, which the random UUID makes unlikely.
		if (!myTestFolder.mkdirs()) {
			throw new IOException(ModuleTestByop.resources.get("com.obvelor.lisa.test.byop.unableCreateFolder"));
		}
		String rrdir = myTestFolder.getAbsolutePath();
		
		ZipFile rrzip = new ZipFile(getZip().toString());
		// The check runs before extractAll, so nothing is written when any entry would land
		// outside myTestFolder.
		verifyEntryPaths(rrzip, myTestFolder);
		rrzip.extractAll(rrdir);
		
		if (log.isDebugEnabled()) {
			log.debug("A RR pairs zip file is extracted to folder: " + rrdir);
		}		
    	TransportProtocol TTH = createTransportProtocol(protocolName);
    	VSFromRRPairsTransportProtocol rrParser = new VSFromRRPairsTransportProtocol(TTH, rrdir);   	
    	frames = new ArrayList<>();
        rrTransactions = new ArrayList<>();
    	// One session id is shared by all frames from this call.
    	String sessionID = UUID.randomUUID().toString();
    	
		try {
			// parse RR pairs in the folder into transaction frames
			log.info("Import RR pairs in folder: " + rrdir);
			rrParser.doImport(rrdir);
			TrafficMerger.TransactionIterator it = rrParser.getLineJudge().getStatelessIterator();
			// order is each pair's id, the number in its default name, and the final count that is
			// logged.
			int order = 0;
			while (it.hasNext()) {
				Transaction txn = it.next();
                Request req = txn.getRequest();
                List<Response> rsps = txn.getResponses();
			    TransactionFrame frame = createTransactionFrame(req, rsps);
                BaselineTestRequestResponses rrt = parseRRPair(req, rsps, frame, order);
                String filename = txn.getRequestFilename();
                
                // A request file name replaces the default pair_N name with the text before its
                // last "-req.", so "getUser-req.txt" becomes "getUser".
                if (!StrUtil.isEmpty(filename)) {
                    int offset = filename.lastIndexOf("-req.");
                    String name = filename.substring(0, offset);
                    frame.set("baseline_testcase_name", name);
                    rrt.setName(name);
                }
                
                String state = frame.getState();
                String url = XMLUtils.getSimpleElementText(state, "Url");
				String newUrl;
				// An empty or missing Url leaves newUrl as the base URL alone.
				if (!StringUtils.isEmpty(url)) {
					newUrl = baseURL + XMLUtils.getSimpleElementText(state, "Url");
				} else {
					newUrl = baseURL;
				}

				// Only the first Url element is rewritten: the state up to "<Url>" is kept, the
				// escaped new URL is written, and the text from "</Url>" onward is kept.
				int startIndex = state.indexOf("<Url>");
				int endIndex = state.indexOf("</Url>");
				StringBuilder builder = new StringBuilder().append("<Url>").append(StringUtils.toEscapedXMLString(newUrl));
				String newState = state.substring(0, startIndex) + builder.toString() + state.substring(endIndex);
				frame.setState(newState);
                
				frame.setSessionId(sessionID);
				frames.add(frame);
				rrTransactions.add(rrt);
				order++;

			}
			log.info("Total number of imported RR pairs: " + order);

		} catch (Exception e) {
			log.error("Failed to parse the rr pair zip file: " + getZip().toString(), e);
			e.printStackTrace();
			if (!log.isDebugEnabled()) {
				cleanupTempFiles(rrdir);
			}
			if (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().matches("Index: 0, Size: 0")) {
				throw new IllegalStateException(ModuleTestByop.resources.get("com.obvelor.lisa.test.byop.checkRRFormat"));
			} else {
				throw e;
			}
		}
		// Only temp zips made from a stream are deleted. A zip supplied as a path is left in
		// place, while its extracted folder is removed.
		cleanupTempFiles(rrdir);
	}
	
	/**
	 * Builds the request/response record for one RR pair.
	 */
    private BaselineTestRequestResponses parseRRPair(Request req, List<Response> rsps, TransactionFrame frame, int order) {
        BaselineTestRequestResponses rrTransaction = new BaselineTestRequestResponses();
        // Order 3 gives id 3 and default name "pair_3".
        rrTransaction.setId(order);
        String name = PAIRNAME + String.valueOf(order);
        rrTransaction.setName(name);

        // 24 is the REST frame category
        if (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) {
            rrTransaction.setServiceType(REST);
        } else if (HTTPVSToPFConverter.looksLikeSOAP(req)) {
            rrTransaction.setServiceType(SOAP);
            HttpRequest soapRequest = new HttpRequest(frame, false);
            String soapVersion = soapRequest.getSoapVersion();
            if (!StringUtils.isEmpty(soapVersion)) {
                rrTransaction.setSOAPVersion(soapVersion);
            }
            String soapAction = soapRequest.getSoapAction();
            if (!StringUtils.isEmpty(soapAction)) {
                rrTransaction.setSOAPAction(soapAction);
            }

        }
        // The same empty-value rule applies below, so each field keeps its default when its
        // metadata value is missing.
        ParameterList reqMetaData = req.getMetaData();

        String resourcePath = HTTPVSToPFConverter.getHTTPURI(req);
        if (!StringUtils.isEmpty(resourcePath)) {
            rrTransaction.setResourcePath(resourcePath);
        }
		String method = reqMetaData.getParameterValue(HTTP_METHOD);
        if(!StringUtils.isEmpty(method)){
        	rrTransaction.setAction(method);
        }
		
		String contentType = reqMetaData.getParameterValue(CONTENT_TYPE_HEADER);
        if(!StringUtils.isEmpty(contentType)){
        	rrTransaction.setContentType(contentType);
        }		
        
        String requestAsString = parseRequest(req);
        if (!StringUtils.isEmpty(requestAsString)) {
            rrTransaction.setRequest(requestAsString);
        }
        
        String responseAsString = parseResponse(rsps);
        if (!StringUtils.isEmpty(responseAsString)) {
            rrTransaction.setResponse(responseAsString);
        }

        return rrTransaction;
    }
    
    /**
     * Renders each metadata entry as "key: value\r\n", leaving out method, URI, version,
     * SOAPAction and Content-Type. A blank line and the body follow if the body is non-null, so
     * Accept=json with body "{}" gives "Accept: json\r\n\r\n{}".
     */
    private String parseRequest(Request request) {
    	ParameterList meta = request.getMetaData();
		StringBuilder builder = new StringBuilder();
    	String body = request.getBodyAsString();
		for (Parameter entry : meta) {
			String key = entry.getKey();
			if (!HTTP_METHOD.equals(key) && !HTTP_URI.equals(key) && !HTTP_VERSION.equals(key) && !SOAP_ACTION.equals(key) && !CONTENT_TYPE_HEADER.equals(key)) {
				builder.append(key).append(": ").append(entry.getValue()).append(LINE_END);	
			}
		}

		if (body != null) {
			builder.append(LINE_END);
			builder.append(body);
        }
		return builder.toString();
	}

    
    /**
     * Only the first response is rendered. The status line is the code plus the code text when
     * that is non-empty, then the other metadata as headers, so code 200, text OK, header X=1 and
     * body "hi" give "200 OK\r\nX: 1\r\n\r\nhi".
     */
    private String parseResponse(List<Response> rsps) {
    	Response rsp = getFirst(rsps);
    	ParameterList meta = rsp.getMetaData();
		StringBuilder builder = new StringBuilder();
    	String body = rsp.getBodyAsString();
    	if (!StringUtils.isEmpty(meta.get(HTTP_RESPONSE_CODE_TEXT))) {
    		builder.append(meta.get(HTTP_RESPONSE_CODE)).append(' ').append(meta.get(HTTP_RESPONSE_CODE_TEXT)).append(LINE_END);
    	} else {
    		builder.append(meta.get(HTTP_RESPONSE_CODE)).append(LINE_END);
    	}
    	
		for (Parameter entry : meta) {
			String key = entry.getKey();
			if (!HTTP_RESPONSE_CODE.equals(key) && !HTTP_RESPONSE_CODE_TEXT.equals(key)) {				
				builder.append(key).append(": ").append(entry.getValue()).append(LINE_END);
			}
		}
		
		if (body != null) {
			builder.append(LINE_END);
			builder.append(body);
        }	
		
		return builder.toString();
	}	

    /**
     * matches tests the whole string, so only a name exactly equal to "HTTP/S" builds a protocol;
     * any other name is logged and yields null. The listenPort config repeats the 8001 that
     * initModelData stores.
     */
    private static TransportProtocol createTransportProtocol(String protocolName) {
    	TransportProtocol transportProtocol = null;
    	if (!protocolName.isEmpty() && protocolName.matches("HTTP/S")) {
			log.info("building custom transport protocol");
			Map<String, String> protocolConfig = new HashMap<>();
			protocolConfig.put("listenPort", "8001");
			protocolConfig.put("basePath", "http://localhost:1505/");
        	transportProtocol = ProtocolBuilder.newBuilder(defaultTPH).config(protocolConfig).build();
            	
        } else {
				log.info("The protocol is not supported");
        }
		return transportProtocol;
	}
    
    public List<TransactionFrame> getFrames(){
    	return frames;
    }
	
	/**
	 * Only builds a unique path and creates the apiTest folder if it is missing; the zip file
	 * itself is created by the stream constructor.
	 */
	private static Path genTempRRFile() throws IOException {
		File apiTestTmpFolder = new File(Environment.getTempDir(), APITEST);
		if (!apiTestTmpFolder.isDirectory() && !apiTestTmpFolder.mkdirs()) {
			throw new IOException(
					ModuleTestByop.resources.get("com.obvelor.lisa.test.byop.unableCreateFolder", apiTestTmpFolder.getAbsolutePath()));
		}
		String uName = UUID.randomUUID().toString();
		String zipFileName = apiTestTmpFolder.getAbsolutePath() + File.separator + "rr_" + uName + ".zip";
		return Paths.get(zipFileName);
	}
	
	/**
	 * Canonical paths resolve "..", so an entry like "../x" resolves outside the base folder and
	 * fails the startsWith test.
	 */
	private static void verifyEntryPaths(ZipFile zip, File folder) throws IOException, ZipException {
		Path base = folder.getCanonicalFile().toPath();
		for (Object header : zip.getFileHeaders()) {
			String entryName = ((FileHeader) header).getFileName();
			Path target = new File(folder, entryName).getCanonicalFile().toPath();
			if (!target.startsWith(base)) {
				throw new IOException("Zip entry points outside of the extraction folder: " + entryName);
			}
		}
	}

	/**
	 * Each instance gets its own TestExec and model data, with two extra entries set to 8001 and
	 * false.
	 */
	private void initModelData() {
		TestExec testExec = ProjectUtils.createTestExec();
		modelData = PFDataFromVSCompanion.createModelData(testExec);
		modelData.put(getListenPortFake, 8001);
		modelData.put(isUseSSLFake, false);
	}
	

	
	/**
	 * Returns null for an empty list, otherwise the first response.
	 */
	static Response getFirst(List<Response> responses) {
		if (responses.size() == 0 || responses.size() == 0) {
			return null;
		}
		return responses.get(0);
	}
	
    /**
     * Removes the extracted folder and, for temp zips only, the zip. Any failure is logged at
     * debug level and not rethrown, so cleanup never hides the import's own result or exception.
     */
    private void cleanupTempFiles(String folderName) {
    	log.trace("Cleaning up temp files");
        try {
            // The zip is deleted only for temp zips, and failures are logged without being rethrown,
            // so cleanup never hides the result of the import.
            if (deleteZipFile && !getZip().toFile().delete()) {
            	log.warn("The temp file could not be deleted: " + getZip().toString());
            }
            StreamHelp.removeDirectory(folderName);
        } catch (Exception ignore) {
            log.debug(ignore.getMessage(), ignore);
        }        
    }    
	
	
}
