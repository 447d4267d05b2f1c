package com.obvelor.lisa.vse.stateful.protocol.rrpairs;

import com.ca.sv.transbundle.strategy.rrpair.RRBaseComparator;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * Orders request/response files so that each request file is directly followed by its response
 * files in response-number order, e.g. GetZip-req.xml, GetZip-rsp0.xml, GetZip-rsp1.xml,
 * GetZip-rsp10.xml. The rules are those of the RR pair bundle strategy; file names are compared
 * by name only.
 */
class RRFileComparator extends RRBaseComparator implements Comparator<Path>
{
	@Override
	public int compare(Path path1, Path path2)
	{
		String name1 = path1.getFileName().toString();
		String name2 = path2.getFileName().toString();
		return compare(name1, name2, () -> name1.compareTo(name2));
	}
}
