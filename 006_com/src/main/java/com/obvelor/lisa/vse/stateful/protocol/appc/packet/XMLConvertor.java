package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.xstream.XStream;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XMLConvertor {

	// groups the context entries by the block prefixes listed in "meta_blocks" and serializes the groups as XML
	public static String toXML(Map<String, Object> m) {
		String[] blocks = ((String) m.get("meta_blocks")).split(" ");

		XStream xs = new XStream();
		List<Map<String, Object>> tmp = new LinkedList<Map<String, Object>>();

		for (String tag : blocks) {
			Map<String, Object> pm = new HashMap<String, Object>();
			for (String key : m.keySet()) {
				if (key.startsWith(tag)) {
					pm.put(key, m.get(key));
				}
			}
			tmp.add(pm);
		}

		String xml = xs.toXML(tmp);
		return xml;
	}

	// merges the serialized block maps back into a single context map
	public static Map<String, Object> fromXML(String xml) throws Exception {
		Map<String, Object> out = new HashMap<String, Object>();
		XStream xs = new XStream();

		List<Map<String, Object>> mlist = (List<Map<String, Object>>) xs.fromXML(xml);
		for (Map<String, Object> m : mlist) {
			out.putAll(m);
		}

		return out;
	}
}
