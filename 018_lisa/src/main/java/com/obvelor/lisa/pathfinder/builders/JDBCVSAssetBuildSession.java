/*
 * Keeps the connection details of a root frame's SQL children, so that later frames can be matched
 * to the same database connections.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;

import java.util.ArrayList;
import java.util.List;

public class JDBCVSAssetBuildSession extends VSAssetBuildSession {
	private List<ConnectionInfo> connectionInfo;
	
	public JDBCVSAssetBuildSession(String name, TransactionFrame fromFrame, boolean stateless, String unknownAction) {
		super(name, fromFrame, stateless, unknownAction);
		addConnectionInfo(fromFrame);
	}

	public JDBCVSAssetBuildSession(String name, TransactionFrame fromFrame, boolean stateless, String unknownAction, String vrsFileContent) {
		super(name, fromFrame, stateless, unknownAction, vrsFileContent);
		addConnectionInfo(fromFrame);
	}

	/**
	 * Both constructors call this. It collects the non-null connection info of each SQL child of
	 * the root and leaves the list empty when the root has no SQL children.
	 */
	private final void addConnectionInfo(TransactionFrame root) {
		connectionInfo = new ArrayList<ConnectionInfo>();	
		List<TransactionFrame> kids = getSQLFrames(root);
		
		if (kids != null) {
			for (TransactionFrame tf : kids) {
				ConnectionInfo ci = TransactionFrameUtils.getConnectionInfo(tf);
				
				if (ci != null) {
					connectionInfo.add(ci);
				}
			}
		}
	}
	
	/**
	 * True only for a frame whose ID ends with "-SQL" and that has at least one non-throwable SQL
	 * child whose connection info equals one collected from the root. Frames without SQL children
	 * return false.
	 */
	public boolean sharesConnectionInfo(TransactionFrame tf) {
		if (tf.getFrameId().endsWith("-SQL")) {
			List<TransactionFrame> kids = getSQLFrames(tf);
			
			if (kids != null) {
				for (TransactionFrame kid : kids) {
					if (kid.getCategory() == TransactionFrame.CATEGORY_THROWABLE) continue;
					
					ConnectionInfo ci = TransactionFrameUtils.getConnectionInfo(kid);
					
					if (connectionInfo.contains(ci)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the "SQL-Children" value of a frame, which may be null; callers check for that.
	 */
	@SuppressWarnings("unchecked")
	public static List<TransactionFrame> getSQLFrames(TransactionFrame synthetic) {
		return (List<TransactionFrame>) synthetic.get("SQL-Children");
	}
}
