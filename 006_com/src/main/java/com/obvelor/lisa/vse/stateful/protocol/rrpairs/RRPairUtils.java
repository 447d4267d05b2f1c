package com.obvelor.lisa.vse.stateful.protocol.rrpairs;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RRPairUtils
{
	private static final Logger                log            = LoggerFactory.getLogger(RRPairUtils.class);

	@NonNls
	public static final String SUFFIX_REQ                     = "-req.";
	@NonNls
	public static final String SUFFIX_RSP                     = "-rsp";
	@NonNls
	public static final String SUFFIX_META                    = "-meta.properties";
	@NonNls
	public static final String DEFAULT_REQUEST_META_FILE_NAME = "meta-req.properties";
	@NonNls
	public static final String DEFAULT_RESPONSE_META_FILE_NAME = "meta-rsp.properties";

	public static final Comparator<Path> rrFileComparator = new RRFileComparator();
	/**
	 * Accepts regular files whose names contain "-req." or "-rsp" (case ignored) and that are not
	 * meta sidecars or hidden dot files.
	 */
	public static final DirectoryStream.Filter<Path> rrPairFilter = new DirectoryStream.Filter<Path>()
	{
		@Override
		public boolean accept(Path entry) throws IOException
		{
			if (!Files.exists(entry) || !Files.isRegularFile(entry))
			{
				return false;
			}
			String name = entry.getFileName().toString();
			return (RRPairUtils.isRequestPath(entry) || RRPairUtils.isResponsePath(entry)) && name.indexOf(".") != 0;
		}
	};

	/**
	 * Returns a list of {@link RRTxn} based from the files in the passed in path. The content of the files is not read
	 * but the file paths are used as a sorting factor.
	 *
	 * @param rrFilesDir
	 * @return
	 * @throws IOException If an I/O error occurs accessing the directory.
	 */
	public static List<RRTxn> compileRRTxns(Path rrFilesDir) throws IOException
	{
		List<RRTxn> rrTxns = new ArrayList<>();
		if (!isValidRRPairDir(rrFilesDir))
		{
			log.error("{} is not a valid rrPair directory", rrFilesDir);
			throw new IllegalArgumentException(ModuleVSE.resources.get("rrpairs.RRPairUtils.IAE.rrDir"));
		}

		List<Path> rrPaths = new ArrayList<>();
		try (DirectoryStream<Path> rrPairStream = Files.newDirectoryStream(rrFilesDir, rrPairFilter))
		{
			for (Path path : rrPairStream)
			{
				rrPaths.add(path);
			}
		}

		Collections.sort(rrPaths, rrFileComparator);

		for (int fileNum = 0; fileNum < rrPaths.size(); fileNum++)
		{
			Path rrFile = rrPaths.get(fileNum);

			if (isRequestPath(rrFile))
			{

				RRTxn rrTxn = new RRTxn();
				rrTxn.setRequestFile(rrFile);

				// One request file to many response files, so get all the responses for this request.
				fileNum += compileResponsesForRRTxn(rrPaths, fileNum, rrTxn);
				rrTxns.add(rrTxn);
			}
			else
			{
				log.warn("Found invalid request file without a {} [{}] - skipping and moving on.", SUFFIX_REQ, rrFile.toAbsolutePath().toString());
			}
		}

		return rrTxns;
	}

	/**
	 * A directory is valid only when it holds at least one request file and at least one response
	 * file.
	 */
	public static boolean isValidRRPairDir(Path rrDir) throws IOException
	{
		if (rrDir == null || !Files.exists(rrDir) || !Files.isDirectory(rrDir))
		{
			return false;
		}

		try (DirectoryStream<Path> rrFileStream = Files.newDirectoryStream(rrDir, rrPairFilter))
		{
			boolean request = false;
			boolean response = false;
			for (Path rrPath : rrFileStream)
			{
				if (request && response)
				{
					return true;
				}
				if (isRequestPath(rrPath))
				{
					request = true;
				}
				else if (isResponsePath(rrPath))
				{
					response = true;
				}
			}
			return request && response;
		}
	}

	public static Path getMetaSidecarFor(Path rrFile)
	{
		Preconditions.checkArgument(rrFile != null, ModuleVSE.resources.get("rrpairs.RRPairUtils.IAE.null_path"));
		String fileName = rrFile.getFileName().toString();
		// Strip out the extension, replace with -meta
		int extIndex = fileName.lastIndexOf(".");
		String sidecarName = (extIndex < 0 ? fileName : fileName.substring(0, extIndex)) + SUFFIX_META;
		return rrFile.resolveSibling(sidecarName);
	}

	/**
	 * Marches forward from the current fileNum index to discover response files for the passed in {@link RRTxn}.
	 *
	 * @param rrFiles All of the request and response files for this transaction folder.
	 * @param fileNum The current file index.
	 * @param rrTxn
	 * @return The number of response files for this transaction.
	 */
	private static int compileResponsesForRRTxn(List<Path> rrFiles, int fileNum, RRTxn rrTxn)
	{
		int i;
		for (i = 1; i < rrFiles.size() - fileNum; i++)
		{
			if (!isResponsePath(rrFiles.get(fileNum + i)))
			{
				// NOT a matching response file.
				i--;
				break;
			}
			// Got matching response file.
			rrTxn.addResponseFile(rrFiles.get(fileNum + i));
		}
		return i;
	}

	private static boolean isRequestPath(Path rrPath)
	{
		Preconditions.checkArgument(rrPath != null, ModuleVSE.resources.get("rrpairs.RRPairUtils.IAE.null_path"));
		return rrPath.getFileName().toString().toUpperCase().contains(SUFFIX_REQ.toUpperCase()) && !isMetaSidecar(rrPath);
	}

	private static boolean isResponsePath(Path rrPath)
	{
		Preconditions.checkArgument(rrPath != null, ModuleVSE.resources.get("rrpairs.RRPairUtils.IAE.null_path"));
		return rrPath.getFileName().toString().toUpperCase().contains(SUFFIX_RSP.toUpperCase()) && !isMetaSidecar(rrPath);
	}

	private static boolean isMetaSidecar(Path rrPath)
	{
		Preconditions.checkArgument(rrPath != null, ModuleVSE.resources.get("rrpairs.RRPairUtils.IAE.null_path"));
		return isDefaultMetaFile(rrPath) || rrPath.getFileName().toString().endsWith(SUFFIX_META);
	}

	private static boolean isDefaultMetaFile(Path rrPath)
	{
		return StrUtil.isStringInStrings(rrPath.getFileName().toString(), new String[] { DEFAULT_REQUEST_META_FILE_NAME, DEFAULT_RESPONSE_META_FILE_NAME }, false);
	}

}
