/*
 * Holds one request file path and the response file paths that belong to it; RRPairUtils builds
 * each instance by setting the request, then adding the responses that follow it in sorted order.
 */
package com.obvelor.lisa.vse.stateful.protocol.rrpairs;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.obvelor.lisa.annotations.NonNls;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class RRTxn
{
	private Path                requestFile;
	/**
	 * Starts empty, and getResponseFiles returns this same list, so changes made by callers show
	 * up here.
	 */
	private List<Path>          responseFiles   = new ArrayList<>();

	public Path getRequestFile()
	{
		return requestFile;
	}

	void setRequestFile(Path requestFile)
	{
		this.requestFile = requestFile;
	}

	public List<Path> getResponseFiles()
	{
		return responseFiles;
	}

	void addResponseFiles(List<Path> responseFiles)
	{
		for (Path responseFile : responseFiles)
		{
			this.responseFiles.add(responseFile);
		}
	}

	void addResponseFile(Path responseFile)
	{
		this.responseFiles.add(responseFile);
	}

	@Override
	@NonNls
	public String toString()
	{
		Objects.ToStringHelper tsh = Objects.toStringHelper(this);
		tsh.add("requestFile", requestFile);
		// Joins the responses with commas inside brackets, for example "[a-rsp.txt,b-rsp.txt]".
		tsh.add("responseFiles", "[" + Joiner.on(",").join(responseFiles) + "]");
		return tsh.toString();
	}
}
