/*
 * Runs an external command-line tool, located by a jar path, as a child process and parses what it
 * prints to standard output. Command templates come from Rules; getCMT2Commands splits each
 * template into tokens and fills its MessageFormat placeholders with the call's arguments in
 * order. getLayer7Services keeps the quoted name from each matching output line. getLayer7WSDL
 * first clears an export folder next to the jar, then runs the export and returns the path of the
 * .wsdl file that the tool reports.
 */
package com.obvelor.lisa.vse.stateful.protocol.layer7;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.text.StrMatcher;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Layer7Gateway {
	
	static Log log = LogFactory.getLog(Layer7Gateway.class);
	
	private static final String SERVICE_EXPORT_FOLDER = "exported-layer7-service";
		
	public List<String> getLayer7Services(String cmt2Jar, String server, String port, 
			String username, String password) throws Exception   {
		
		List<String> services = new ArrayList<String>();
		// Arguments fill the template placeholders by position: {0} jar, {1} server, {2} port, {3}
		// username, {4} password.
		String[] command = getCMT2Commands(Rules.getLayer7ListEntitiesCommand(), cmt2Jar, server, port, username, password);
		List<String> cmt2Result = executeCMT2Command(command);
		
		for (String line : cmt2Result) {
			// Keeps the text between the first name=' and the last single quote on the line, so "
			// id=7 name='Orders'" yields Orders.
			if(line.indexOf("name='") > 0) {
				int startIndex = line.indexOf("name='") + 6;
				int endIndex = line.lastIndexOf("'");
				services.add(line.substring(startIndex, endIndex));
			}
		}
				
		return services;
	}
	
	public String getLayer7WSDL(String cmt2Jar, String server, String port, 
			String username, String password, String serviceName) throws Exception   {
		
		// Called before the export runs so that files left by a previous export are removed and
		// the folder path is known in advance.
		String outputDir = getOutputDir(cmt2Jar);
		String wsdlFileName = null;
		// Same placeholder order as the listing, plus {5} for the service name and {6} for the
		// output folder.
		String[] command = getCMT2Commands(Rules.getLayer7ExportEntityCommand(), cmt2Jar, server, port, 
				username, password, serviceName, outputDir);
		List<String> cmt2Result = executeCMT2Command(command);
		
		for (String line : cmt2Result) {
			// Takes the first output line ending in .wsdl and keeps what follows "->" after
			// skipping one more character, so "saved -> Orders.wsdl" gives Orders.wsdl.
			if(wsdlFileName == null && line.endsWith(".wsdl")) {
				wsdlFileName = line.substring(line.indexOf("->")+3);
				break;
			}
		}
		if(wsdlFileName == null) {
			throw new Exception(ModuleVSE.resources.get("vse.layer7.error.exportService", new String[] {serviceName}));
		}
		
		return  outputDir+File.separator+wsdlFileName;
	}

	/**
	 * Throws a localized error if the jar is missing. The export folder sits beside the jar; its
	 * top-level entries are deleted, then the folder itself, and failed deletions are only logged
	 * at debug level.
	 */
	private String getOutputDir(String cmt2Jar) throws Exception {
		File cmt2Jarfile = new File(cmt2Jar);
		if(!cmt2Jarfile.exists()) {
			throw new Exception(ModuleVSE.resources.get("vse.layer7.error.jarNotFound", new String[] {cmt2Jar}));
		}
		
		String outputFolderPath = cmt2Jarfile.getParentFile().getCanonicalPath() + File.separator + SERVICE_EXPORT_FOLDER;
		File outputFolder = new File(outputFolderPath);
		if (outputFolder.exists()) {
			for (File file : outputFolder.listFiles()) { 
				boolean deleteResult = file.delete();
				if (!deleteResult) {
					log.debug("Failed to delete file: " + file.getName());
				}
			}
			boolean deleteResult = outputFolder.delete();
			if (!deleteResult) {
				log.debug("Failed to delete folder: " + outputFolder.getName());
			}
		}
		
		return outputFolderPath;
	}

	/**
	 * Collects the process's stdout lines. A nonzero exit with stderr data waiting becomes an
	 * Exception whose message is the first stderr line.
	 */
	private List<String> executeCMT2Command(String[] command) throws Exception {
		List<String> result = new ArrayList<String>();
		BufferedReader input = null;
		BufferedReader error = null;
		
		try{
			Process process = Runtime.getRuntime().exec(command);
			
			input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			// Polls every 100 ms until stdout or stderr has buffered data, so reading starts only
			// once the process has produced output.
			while(!input.ready() && !error.ready()) {
				Thread.sleep(100);
			}
			
			String line = null;
			// If only stderr was ready at this point, stdout is not read and the returned list
			// stays empty.
			if(input.ready()) {
				if (log.isDebugEnabled()) {
					log.debug("Layer7 CMT2 command result:");
				}
				while ((line = input.readLine()) != null) {
					if (log.isDebugEnabled()) {
						log.debug(line);
					}
					result.add(line);
				}
			}
			
			process.waitFor();
			if(process.exitValue() != 0 && error.ready()) {
				String errorMessage = error.readLine();
				throw new Exception(errorMessage);
			}
			
			process.destroy();
		}finally{
			if(input != null) {
				input.close();
			}
			if(error != null) {
				error.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Splits on whitespace while keeping double-quoted runs as one token, then formats each token
	 * separately. For example, a template of java -jar "{0}" list with arguments ("a b.jar") gives
	 * [java, -jar, a b.jar, list].
	 */
	public String[] getCMT2Commands(String command, Object... arguments) {
		String[] commands = new StrTokenizer(command, StrMatcher.splitMatcher(), StrMatcher.doubleQuoteMatcher()).getTokenArray();
		for (int i = 0; i < commands.length; i++) {
			commands[i] = MessageFormat.format(commands[i], arguments);
		}
		return commands;
	}
	
	
}
