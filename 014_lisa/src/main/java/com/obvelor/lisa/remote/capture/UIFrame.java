/*
 * Holds one captured UI event with its page context, a screenshot and an element hierarchy, and
 * converts to and from XML through UIFrameMarshaller. resize rescales the raw screenshot bytes
 * into a JPEG of the requested size, and write copies those bytes to a file. findTarget parses the
 * hierarchy XML and returns the box of the deepest element containing a point. The raw byte field
 * is transient, so Java serialization carries the String screenshot but not the raw bytes.
 */
package com.obvelor.lisa.remote.capture;

import com.obvelor.lisa.remote.transactions.serializers.UIFrameMarshaller;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UIFrame implements Serializable {
	private static final long serialVersionUID = 1;
	private String            m_frameId;
	private long              m_agentId;
	private String            m_sessionId;
	private String            m_anchorFrameId;
	private long              m_clientTime;
	private long              m_serverTime;
	private String            m_url;
	private String            m_evtType;
	private String            m_framePath;
	private String            m_xpath;
	private String            m_value;
	private String            m_screenshot;
	private String            m_hierarchy;
	private String            m_streamId;
	private int               m_width;
	private int               m_height;
	/**
	 * Being transient, this is null after the frame is deserialized unless it is set again.
	 */
	private transient byte[]  m_rawScreenshot;

	public UIFrame() {
	}

	public String getFrameId() {
		return m_frameId;
	}

	public void setFrameId( String frameId) {
		m_frameId = frameId;
	}

	public long getAgentId() {
		return m_agentId;
	}

	public void setAgentId( long agentId) {
		m_agentId = agentId;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId( String sessionId) {
		m_sessionId = sessionId;
	}

	public String getAnchorFrameId() {
		return m_anchorFrameId;
	}

	public void setAnchorFrameId( String anchorFrameId) {
		m_anchorFrameId = anchorFrameId;
	}

	public long getClientTime() {
		return m_clientTime;
	}

	public void setClientTime( long clientTime) {
		m_clientTime = clientTime;
	}

	public long getServerTime() {
		return m_serverTime;
	}

	public void setServerTime( long serverTime) {
		m_serverTime = serverTime;
	}

	public String getUrl() {
		return m_url;
	}

	public void setUrl( String url) {
		m_url = url;
	}

	public String getEvtType() {
		return m_evtType;
	}

	public void setEvtType( String evtType) {
		m_evtType = evtType;
	}

	public String getFramePath() {
		return m_framePath;
	}

	public void setFramePath( String framePath) {
		m_framePath = framePath;
	}

	public String getXPath() {
		return m_xpath;
	}

	public void setXPath( String xpath) {
		m_xpath = xpath;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue( String value) {
		m_value = value;
	}

	public String getScreenshot() {
		return m_screenshot;
	}

	public void setScreenshot( String screenshot) {
		m_screenshot = screenshot;
	}

	public String getHierarchy() {
		return m_hierarchy;
	}

	public void setHierarchy( String hierarchy) {
		m_hierarchy = hierarchy;
	}

	public String getStreamId() {
		return m_streamId;
	}

	public void setStreamId( String streamId) {
		m_streamId = streamId;
	}

	public int getWidth() {
		return m_width;
	}

	public void setWidth( int width) {
		m_width = width;
	}

	public int getHeight() {
		return m_height;
	}

	public void setHeight( int height) {
		m_height = height;
	}

	public byte[] getRawScreenshot() {
		return m_rawScreenshot;
	}

	public void setRawScreenshot( byte[] rawScreenshot) {
		m_rawScreenshot = rawScreenshot;
	}

	public String toString() {
		// The frame path and xpath are joined with no separator, null fields print as "null", and
		// the reported "bytes" are the String length of m_screenshot.
		return m_evtType + " on " + m_framePath + m_xpath + " at " + m_url + " (" + (m_screenshot != null ? m_screenshot.length() : 0) + " bytes)";
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		UIFrameMarshaller.toXML(sb, this);
		return sb.toString();
	}

	/**
	 * This fills and returns the receiving instance, so new UIFrame().fromXML(xml) builds a frame
	 * in one expression.
	 */
	public UIFrame fromXML( String xml) {
		UIFrameMarshaller.fromXML(xml, this);
		return this;
	}
	
	public void resize( int width, int height) {
		// The first test uses the stored width and height fields; resize replaces only the raw
		// bytes and leaves those fields as they are.
		if (getWidth() != width || getHeight() != height) {
			try {
				// Only IOException is caught and logged; any other exception from decoding or
				// drawing reaches the caller.
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(getRawScreenshot()));
				
				// If the decoded image already has the requested size, the original bytes are kept
				// unchanged.
				if (img.getWidth() != width || img.getHeight() != height) {
					BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					Graphics2D graphics2D = resizedImage.createGraphics();
					// TYPE_INT_RGB has no alpha, so the canvas is cleared to white first and
					// transparent source pixels come out white.
					graphics2D.setBackground(Color.WHITE);
					graphics2D.clearRect(0, 0, width, height);
					graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					// The image is stretched to exactly width by height, so the aspect ratio is
					// not preserved.
					graphics2D.drawImage(img, 0, 0, width, height, null); 
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
					JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(resizedImage);
					// Quality 1.0 is the encoder's highest setting, and the true argument forces
					// baseline JPEG; the result is JPEG whatever the input format was.
					param.setQuality(1.0F, true);
					encoder.setJPEGEncodeParam(param);
					encoder.encode(resizedImage);
					
					setRawScreenshot(baos.toByteArray());
				}
			} catch (IOException e) {
				Log.getLogger().error("resize", e);
			}
		}
	}
	
	public void write( File file) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// The raw bytes are written unchanged, replacing the file's contents; I/O errors are
			// logged, not thrown.
			bos.write(getRawScreenshot());
			bos.close();
		} catch (IOException e) {
			Log.getLogger().error("write", e);
		}
	}
	
	/**
	 * A parse failure or any exception during the search yields an empty Rectangle(0,0,0,0), but a
	 * point outside the root box yields null.
	 */
	public Rectangle findTarget( Point p) {
		try {
			Document d = XMLUtils.openXMLDocFromStrBuffer(getHierarchy());
			Node root = d.getDocumentElement();
			return findTarget(root, p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Rectangle();
	}

	/**
	 * Each node visited, children included, must carry numeric ax, ay, w and h attributes; a
	 * missing or bad one throws, and the public findTarget catches it.
	 */
	private Rectangle findTarget( Node node, Point p) {
		String szx = node.getAttributes().getNamedItem("ax").getNodeValue();
		String szy = node.getAttributes().getNamedItem("ay").getNodeValue();
		String szw = node.getAttributes().getNamedItem("w").getNodeValue();
		String szh = node.getAttributes().getNamedItem("h").getNodeValue();
		int x = Integer.parseInt(szx);
		int y = Integer.parseInt(szy);
		int w = Integer.parseInt(szw);
		int h = Integer.parseInt(szh);
		
		// Both edges are inclusive: with ax=10 and w=20, x=30 is inside and x=31 is not.
		if (p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h) {
			// Children are tried in document order, and the first one that contains the point
			// wins, so the deepest match on that branch is returned before the node's own box.
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				Node child = node.getChildNodes().item(i);
				Rectangle candidate = findTarget(child, p);
				
				if (candidate != null) {
					return candidate;
				}
			}
			return new Rectangle(x, y, w, h); 
		}
		return null;
	}
}
