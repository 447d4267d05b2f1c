package com.ca.calabs.bilby;

import com.ca.calabs.bilby.cluster.ClusterDescription;
import com.ca.calabs.bilby.cluster.ClusterList;
import com.ca.calabs.bilby.cluster.ClusterMethod;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (CA Labs clustering library not served): clusters recordings, saves and reads the
 * clusters as JSON and builds the matchers and responder used for playback.
 */
public class RecordingAnalyser {

	/**
	 * One node over the whole library. When the distance function has a weightings calculator,
	 * the weightings are calculated from the library first.
	 */
	public static List<MatchingNode> createWholeLibraryMatchers(InteractionLibrary ilib, DistanceF distf) {
		WeightingsCalc wc = distf.getWeightingsCalc();
		if (wc != null && ilib.size() > 0) {
			distf.setWeightings(wc.calcWeightings(ilib), (byte) 1);
		}
		List<MatchingNode> nodes = new ArrayList<>();
		nodes.add(new MatchingNode(ilib, distf, null));
		return nodes;
	}

	/**
	 * One node per non-empty cluster, centred on the cluster's first interaction.
	 */
	public static List<MatchingNode> createClusterMatchers(ClusterList clusters, ClusterMethod cmeth) {
		List<MatchingNode> nodes = new ArrayList<>();
		for (ClusterDescription c : clusters.getClusters()) {
			if (!c.getInteractions().isEmpty()) {
				nodes.add(new MatchingNode(new FullILib(c.getInteractions(), c.getDesc()), cmeth.getDistanceF(),
						c.getInteractions().get(0)));
			}
		}
		return nodes;
	}

	public static Responder createResponder(List<MatchingNode> nodes, Transformation trans) {
		return new Responder(nodes, trans);
	}

	/**
	 * Farthest-first grouping: up to the requested number of centres are picked, each the
	 * interaction farthest from the centres already picked (stopping early when the rest are
	 * identical to a centre); every interaction then joins its nearest centre. A centre is the first
	 * interaction of its cluster.
	 */
	public static ClusterList doClustering(InteractionLibrary ilib, ClusterMethod cmeth) {
		List<Interaction> all = ilib.getInteractions();
		int n = all.size();
		int k = Math.max(1, cmeth.getNumberOfClusters());
		List<Integer> centres = new ArrayList<>();
		double[] nearest = new double[n];
		int[] owner = new int[n];
		if (n > 0) {
			centres.add(0);
			for (int i = 0; i < n; i++) {
				nearest[i] = cmeth.distance(all.get(0), all.get(i));
			}
		}
		while (n > 0 && centres.size() < k) {
			int far = -1;
			for (int i = 0; i < n; i++) {
				if (nearest[i] > 0 && (far < 0 || nearest[i] > nearest[far])) {
					far = i;
				}
			}
			if (far < 0) {
				break;
			}
			int c = centres.size();
			centres.add(far);
			for (int i = 0; i < n; i++) {
				double d = cmeth.distance(all.get(far), all.get(i));
				if (d < nearest[i]) {
					nearest[i] = d;
					owner[i] = c;
				}
			}
		}
		List<ClusterDescription> clusters = new ArrayList<>();
		for (int c = 0; c < centres.size(); c++) {
			List<Interaction> members = new ArrayList<>();
			members.add(all.get(centres.get(c)));
			for (int i = 0; i < n; i++) {
				if (owner[i] == c && i != centres.get(c)) {
					members.add(all.get(i));
				}
			}
			clusters.add(new ClusterDescription("Cluster " + (c + 1), members));
		}
		return new ClusterList(clusters);
	}

	public static void writeClusterListToJson(ClusterList clusters, String file) throws IOException {
		JSONArray jclusters = new JSONArray();
		for (ClusterDescription c : clusters.getClusters()) {
			JSONArray jinteractions = new JSONArray();
			for (Interaction itn : c.getInteractions()) {
				JSONArray jrsps = new JSONArray();
				for (Message rsp : itn.getResponses()) {
					jrsps.put(toJson(rsp));
				}
				jinteractions.put(new JSONObject().put("id", itn.getId()).put("request", toJson(itn.getRequest()))
						.put("responses", jrsps));
			}
			jclusters.put(new JSONObject().put("desc", c.getDesc()).put("interactions", jinteractions));
		}
		Files.write(Paths.get(file), new JSONObject().put("clusters", jclusters).toString().getBytes(StandardCharsets.UTF_8));
	}

	public static ClusterList readClusterListFromJson(String file) throws IOException {
		JSONObject json;
		try {
			json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException(file, e);
		}
		List<ClusterDescription> clusters = new ArrayList<>();
		JSONArray jclusters = json.getJSONArray("clusters");
		for (int c = 0; c < jclusters.length(); c++) {
			JSONObject jc = jclusters.getJSONObject(c);
			List<Interaction> members = new ArrayList<>();
			JSONArray jinteractions = jc.getJSONArray("interactions");
			for (int i = 0; i < jinteractions.length(); i++) {
				JSONObject ji = jinteractions.getJSONObject(i);
				List<Message> rsps = new ArrayList<>();
				JSONArray jrsps = ji.getJSONArray("responses");
				for (int r = 0; r < jrsps.length(); r++) {
					rsps.add(fromJson(jrsps.getJSONObject(r)));
				}
				members.add(new Interaction(fromJson(ji.getJSONObject("request")), rsps, ji.getLong("id")));
			}
			clusters.add(new ClusterDescription(jc.optString("desc", null), members));
		}
		return new ClusterList(clusters);
	}

	private static JSONObject toJson(Message m) {
		return new JSONObject().putOpt("source", m.getSource()).putOpt("destination", m.getDestination())
				.put("data", m.getDataAsString());
	}

	private static Message fromJson(JSONObject j) {
		return new Message(j.optString("source", null), j.optString("destination", null), j.getString("data"));
	}
}
