/*
 * Runs the command-line adapter: parses the arguments, insists on a datafile, picks a protocol
 * that defaults to "http", and hands an open stream of the file plus the protocol to
 * PFDataHandler. The handler's pushToPF result is printed as a list of transaction ids. A missing
 * datafile leads to the usage text, and I/O failures are logged rather than thrown.
 */
package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FileArgument;
import com.obvelor.util.StringArgument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * Handles the processing of Adapter Data.
 * </pre>
 */
public class PFDataAdapter {
	/**<pre>
	 * Global log. 
	 * </pre>*/
	private static final Log log = LogFactory.getLog(PFDataHandler.class);
	/**<pre>
	 * Protocol
	 * </pre>*/
	private static final StringArgument PROTOCOL = new StringArgument(' ',"protocol",ModulePathfinder.resources.get("pathfinder.adapter.protocol.word", new String[0]),ModulePathfinder.resources.get("pathfinder.adapter.protocol", new String[0]));
	/**
	 * <pre>
	 * The adapter datafile.
	 * </pre>
	 */
	private static final FileArgument TRANSACTION_FILE = new FileArgument(' ', "datafile", 10, ModulePathfinder.resources.get("pathfinder.adapter.datafile.word", new String[0]), ModulePathfinder.resources.get("pathfinder.adapter.datafile", new String[0]));
	
	
	/**
	 * <pre>
	 * The command line argument set. 
	 * </pre>
	 */
	private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(0, false, false, new CmdLineArgument[]{new CmdLineArgument.Help(), PROTOCOL, TRANSACTION_FILE});

	static {
		CMD_LINE_ARGS.addUsage(new String[]{ModulePathfinder.resources.get("pathfinder.command.line.help.1.1", new String[0])});
		CMD_LINE_ARGS.addUsage(new String[]{ModulePathfinder.resources.get("pathfinder.adapter.help.description", new String[0])});
		CMD_LINE_ARGS.addUsage(new String[]{ModulePathfinder.resources.get("pathfinder.adapter.help.datafile", new String[0])});
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] { TRANSACTION_FILE, PROTOCOL });
		
		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.7."));
	}
	
	
    /**
	 * <pre>
	 * Utility application entry point. 
     * @param args The command-line arguments.
     * </pre>
     */
	public static void main(String[] args) {
		CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
		
		// Nothing is done unless the handler accepts every argument.
		if(cmdLine.isAllOk()) {
			try {
				// Throws IllegalArgumentException when no datafile was given, which the catch
				// below turns into the usage text.
				validateCmdLine(cmdLine);
				
				boolean hasDataFile = cmdLine.hasArgument(TRANSACTION_FILE);
				boolean hasProtocol = cmdLine.hasArgument(PROTOCOL);

				// Used when --protocol is absent, so a run with only a datafile passes "http" to
				// PFDataHandler.
				String protocol = "http";
				if(hasProtocol){
					protocol = PROTOCOL.getValue(cmdLine);
				}
				// Always true by this point, since validation would otherwise have thrown.
				if(hasDataFile){
					createPFTransactions(TRANSACTION_FILE.getValue(cmdLine), protocol);
				}

			} catch (IllegalArgumentException iae) {
				// Any IllegalArgumentException raised in the try block, not only the one from
				// validation, ends here in printing usage.
				CMD_LINE_ARGS.usage();
			}
		}
	}

	
	/**
	 * <pre>
	 * Validates the command line arguments.
	 * @param cmdLine The command line arguments.
	 * </pre>
	 */
	private static void validateCmdLine(CmdLineArgumentHandler cmdLine) {
		boolean hasDataFile = cmdLine.hasArgument(TRANSACTION_FILE);
		boolean invalidArgs = false;
		
		// Only the datafile is required; the protocol stays optional.
		if(!hasDataFile) {
			invalidArgs = true;
		} 
		
		if(invalidArgs) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.adapter.argument.missing", new String[0]));
		}
	}
	
	/**
	 * <pre>
	 * Processes the datafile creating the PF transactions.
	 * </pre>
	 * @param dataFile
	 * @param protocol
	 */
	private static void createPFTransactions(File dataFile, String protocol) {
		try {
			// A missing or unreadable file throws here, and the IOException catch below handles
			// it.
			FileInputStream fileStream  = new FileInputStream(dataFile);
			PFDataHandler dataHandlder = new PFDataHandler(fileStream, protocol);
			
			// The ids come back from the handler and are printed under a header line, each on its
			// own line indented by a tab.
			List<String> transactionIds = dataHandlder.pushToPF();
			System.out.println(ModulePathfinder.resources.get("pathfinder.adapter.transaction.created", new String[0]));
			
			for(String str : transactionIds){
				System.out.println("\t" + str);
			}
			
		} catch(IOException e){
			// The error is logged and its stack trace printed, so no exception reaches main and
			// the program just ends.
			log.error(ModulePathfinder.resources.get("pathfinder.command.line.import.error", new String[0]), e);
			e.printStackTrace();
		}
	}
}
