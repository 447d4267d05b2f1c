package com.obvelor.lisa.remote.capture;

import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The screenshots (video) and hierarchies of a session's UI frames, each packed into one gzipped
 * block of (frame id, data) records.
 */
public class UIScreenStream {
	private String m_streamId;
	private byte[] m_video;
	private byte[] m_hierarchy;

	public String getStreamId() {
		return m_streamId;
	}

	public void setStreamId( String streamId) {
		m_streamId = streamId;
	}

	public byte[] getVideo() {
		return m_video;
	}

	public void setVideo( byte[] video) {
		m_video = video;
	}

	public byte[] getHierarchy() {
		return m_hierarchy;
	}

	public void setHierarchy( byte[] hierarchy) {
		m_hierarchy = hierarchy;
	}

	/**
	 * Packs the frames' screenshots and hierarchies into this stream and ties the frames to it.
	 */
	public void compress( List uiFrames) throws IOException {
		m_streamId = UUID.newUUID();
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		ByteArrayOutputStream hierarchy = new ByteArrayOutputStream();
		DataOutputStream vos = new DataOutputStream(new GZIPOutputStream(video));
		DataOutputStream hos = new DataOutputStream(new GZIPOutputStream(hierarchy));
		vos.writeInt(uiFrames.size());
		hos.writeInt(uiFrames.size());
		for (Iterator i = uiFrames.iterator(); i.hasNext();) {
			UIFrame frame = (UIFrame) i.next();
			frame.setStreamId(m_streamId);
			byte[] screen = frame.getRawScreenshot();
			if (screen == null && frame.getScreenshot() != null) {
				screen = Base64.decode(frame.getScreenshot());
			}
			write(vos, frame.getFrameId(), screen);
			write(hos, frame.getFrameId(), frame.getHierarchy() != null ? frame.getHierarchy().getBytes("UTF-8") : null);
		}
		vos.close();
		hos.close();
		m_video = video.toByteArray();
		m_hierarchy = hierarchy.toByteArray();
	}

	/**
	 * Gives the frames of this stream back their raw screenshots and hierarchies.
	 */
	public void decompress( List uiFrames) {
		Map frames = new HashMap();
		for (Iterator i = uiFrames.iterator(); i.hasNext();) {
			UIFrame frame = (UIFrame) i.next();
			if (m_streamId != null && m_streamId.equals(frame.getStreamId())) {
				frames.put(frame.getFrameId(), frame);
			}
		}
		try {
			if (m_video != null) {
				DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(m_video)));
				for (int n = in.readInt(); n > 0; n--) {
					String frameId = in.readUTF();
					byte[] data = read(in);
					UIFrame frame = (UIFrame) frames.get(frameId);
					if (frame != null) {
						frame.setRawScreenshot(data);
					}
				}
				in.close();
			}
			if (m_hierarchy != null) {
				DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(m_hierarchy)));
				for (int n = in.readInt(); n > 0; n--) {
					String frameId = in.readUTF();
					byte[] data = read(in);
					UIFrame frame = (UIFrame) frames.get(frameId);
					if (frame != null && data != null) {
						frame.setHierarchy(new String(data, "UTF-8"));
					}
				}
				in.close();
			}
		} catch (IOException e) {
			Log.getLogger().error("Unable to decompress UI stream " + m_streamId, e);
		}
	}

	private static void write( DataOutputStream out, String frameId, byte[] data) throws IOException {
		out.writeUTF(frameId != null ? frameId : "");
		out.writeInt(data != null ? data.length : -1);
		if (data != null) {
			out.write(data);
		}
	}

	private static byte[] read( DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}
}
