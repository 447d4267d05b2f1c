/*
 * Turns live AWT/Swing components into text that can be sent elsewhere: an XPath-like path that
 * locates a component, an XML tree of its showing components with sizes and offsets, and a JPEG
 * snapshot encoded with Base64. swingSnapshot paints the component into a BufferedImage, draws any
 * marks on it, and passes it to toByteArray. It then checks the result against the EMPTY_IMAGE
 * sentinel by identity to decide whether to return null. buildComponentPath walks up the parent
 * chain by recursion, buildHierarchy walks down through the children, and compressDoc deflates a
 * text and Base64-encodes it.
 */
package com.obvelor.lisa.remote.utils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.zip.Deflater;

import javax.imageio.stream.ImageOutputStream;

public class GUIUtils {

    /**
     * swingSnapshot compares results against this exact instance with ==, so a different
     * zero-length array would not be treated as a failure.
     */
    public static final byte[] EMPTY_IMAGE = new byte[0];

    /**
     * Returns true if text should be used in XPATH index.
     */
    public static boolean isTextUsable(String text) {
	// A slash or an apostrophe in the text would break the XPath-style path built from it, so
	// such text is rejected.
	return text != null && !"".equals(text) && text.indexOf("/") == -1
		&& text.indexOf("'") == -1;
    }

    /**
     * Takes a snapshot from swing UI component.
     */
    public static String swingSnapshot(java.awt.Component component) {
	// Passing -1 for x and y means no crosshair is drawn, and highlight false means no red frame.
	return swingSnapshot(component, false, -1, -1);
    }

    /**
     * Builds XPath-like included hierarchy of window components. Window
     * components have one parent so are listed as direct parents and children,
     * all other components are listed by their names to simplify the XPath
     * expression like
     * "/session/window/window/window/panel/panel/button[2]".
     */
    public static String buildComponentPath(
	    java.awt.Component component) {
	String componentClass = component.getClass().getName();
	java.awt.Container parent = component.getParent();
	String path;
	// A parentless component that is not a window gives an empty prefix, so the paths of its
	// descendants start at its children.
	if (parent == null) {
	    if (!(component instanceof java.awt.Window)) {
		return "";
	    }
	    path = "/" + componentClass;
	} else {
	    // A button whose text passes isTextUsable is addressed by its text rather than its
	    // position, e.g. ".../javax.swing.JButton[getText()='OK']".
	    if (component instanceof javax.swing.AbstractButton
		    && isTextUsable(((javax.swing.AbstractButton) component)
			    .getText())) {
		path = buildComponentPath(parent) + "/" + componentClass
			+ "[getText()='"
			+ ((javax.swing.AbstractButton) component).getText()
			+ "']";
	    } else {
		java.awt.Component[] children = parent.getComponents();
		int count = 0;
		int index = 0;
		// Only showing siblings of exactly the same class are counted, and index records the
		// component's zero-based position among them.
		for (int i = 0; i < children.length; i++) {
		    if (componentClass.equals(children[i].getClass().getName())
			    && children[i].isShowing()) {
			if (component == children[i]) {
			    index = count;
			}
			count++;
		    }
		}

		// windows owned by the parent window count as siblings too

		if (parent instanceof java.awt.Window) {

		    // Owned windows are counted after the regular children and continue the same count and
		    // index.
		    children = ((java.awt.Window) parent).getOwnedWindows();
		    for (int j = 0; j < children.length; j++) {
			if (children[j].getClass().getName().equals(
				componentClass)
				&& children[j].isShowing()) {

			    if (component == children[j]) {
				index = count;
			    }
			    count++;
			}
		    }
		}

		path = buildComponentPath(parent) + "/" + componentClass;
		// The 1-based index is added only when the class is ambiguous. For example, the third of
		// three showing JPanels gets "[3]", while a single showing JPanel gets no index.
		if (count > 1) {
		    path += "[" + (index + 1) + "]";
		}
	    }
	}
	return path;
    }

    /**
     * Emits one XML element per showing component, named by its class with '$' replaced by '_'. x
     * and y are relative to the parent, ax and ay are the screen location minus origin, and t
     * holds the XML-escaped button text or an empty string. getLocationOnScreen is called on c, so
     * c itself must be on screen.
     */
    public static String buildHierarchy(java.awt.Point origin,
	    java.awt.Component c) {
	String cname = c.getClass().getName();
	cname = cname.replace('$', '_');
	java.awt.Point loc = c.getLocationOnScreen();
	StringBuffer sb = new StringBuffer();
	sb.append("<").append(cname).append(" ");
	sb.append("x='").append(c.getX()).append("' ");
	sb.append("y='").append(c.getY()).append("' ");
	sb.append("ax='").append(loc.x - origin.x).append("' ");
	sb.append("ay='").append(loc.y - origin.y).append("' ");
	sb.append("w='").append(c.getWidth()).append("' ");
	sb.append("h='").append(c.getHeight()).append("' ");
	sb.append("t='").append(
		c instanceof javax.swing.AbstractButton ? StringUtils
			.toEscapedXMLString(((javax.swing.AbstractButton) c)
				.getText()) : "").append("'>");
	// Only showing children are recursed into, so hidden subtrees are left out of the XML
	// entirely.
	if (c instanceof java.awt.Container) {
	    java.awt.Container p = (java.awt.Container) c;
	    for (int i = 0; i < p.getComponentCount(); i++) {
		if (p.getComponent(i).isShowing()) {
		    sb.append(buildHierarchy(origin, p.getComponent(i)));
		}
	    }
	}
	sb.append("</").append(cname).append(">");
	return sb.toString();
    }

    /**
     * Compresses document and return the string encoded by base64 algorithm.
     */
    public static String compressDoc(String document) {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	Deflater compressor = new Deflater();
	compressor.setLevel(Deflater.BEST_COMPRESSION);
	// UTF-8 is used, and the platform charset is the fallback only if UTF-8 were unsupported.
	try {
	    compressor.setInput(document.getBytes("UTF-8"));
	} catch (java.io.UnsupportedEncodingException e) {

	    compressor.setInput(document.getBytes());
	}
	compressor.finish();
	byte[] buf = new byte[4096];
	// Each deflate call fills at most the 4096-byte buffer, so the loop keeps draining until the
	// compressor reports the whole input is done.
	while (!compressor.finished()) {
	    int count = compressor.deflate(buf);

	    baos.write(buf, 0, count);
	}
	// end releases the native memory the Deflater holds.
	compressor.end();

	return Base64.encode(baos.toByteArray());

    }

    /**
     * Paints the parent, or the component itself when it has no parent, onto a white canvas.
     * Returns the JPEG as Base64, or null when encoding fails or anything throws.
     */
    public static String swingSnapshot(java.awt.Component component,
	    boolean highlight, int x, int y) {

	try {
	    java.awt.Container parent = component.getParent();
	    if (parent == null) {
		parent = (java.awt.Container) component;
	    }
	    boolean captureBothWindows = component instanceof java.awt.Window
		    && parent != component;
	    int totalWidth = parent.getWidth();
	    int totalHeight = parent.getHeight();
	    // A window that has a parent is painted beside it, 1px to the right. For example, a
	    // 400x300 parent and a 200x350 window give a 601x350 image, with the window drawn at
	    // x=401.
	    if (captureBothWindows) {
		totalWidth += component.getWidth() + 1;
		totalHeight = Math.max(totalHeight, component.getHeight());
	    }
	    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
		    totalWidth, totalHeight,
		    java.awt.image.BufferedImage.TYPE_INT_RGB);
	    java.awt.Graphics graphics = img.getGraphics();
	    graphics.setColor(java.awt.Color.WHITE);
	    graphics.fillRect(0, 0, totalWidth, totalHeight);
	    parent.paintAll(graphics);
	    // A component painted itself sits at the image origin, so its x/y are taken off the marks.
	    if (parent == component) {
		graphics.translate(-component.getX(), -component.getY());
	    }
	    if (captureBothWindows) {
		java.awt.image.BufferedImage cImg = new java.awt.image.BufferedImage(
			component.getWidth(), component.getHeight(),
			java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics cGraphics = cImg.getGraphics();
		cGraphics.setColor(java.awt.Color.WHITE);
		cGraphics.fillRect(0, 0, component.getWidth(), component
			.getHeight());
		component.paintAll(cGraphics);
		graphics.drawImage(cImg, parent.getWidth() + 1, 0, null);
		cGraphics.dispose();
	    }
	    // The two red rectangles, one pixel apart, use the component's bounds in the parent's
	    // coordinates. They are skipped when the window was drawn beside its parent.
	    if (highlight && !captureBothWindows) {
		java.awt.Color c = graphics.getColor();
		graphics.setColor(java.awt.Color.RED);
		graphics.drawRect(component.getX(), component.getY(), component
			.getWidth(), component.getHeight());
		graphics.drawRect(component.getX() - 1, component.getY() - 1,
			component.getWidth() + 2, component.getHeight() + 2);
		graphics.setColor(c);
	    }
	    // x and y are relative to the component, and an 11-pixel green cross is centred there. For
	    // example, x=10, y=5 on a component at (20,30) centres it at (30,35).
	    if (x > -1 && y > -1) {
		java.awt.Color c = graphics.getColor();
		graphics.setColor(java.awt.Color.GREEN);
		graphics.drawLine(component.getX() + x - 5, component.getY() + y,
			component.getX() + x + 5, component.getY() + y);
		graphics.drawLine(component.getX() + x, component.getY() + y
			- 5, component.getX() + x, component.getY() + y + 5);
		graphics.setColor(c);
	    }
	    graphics.dispose();
	    byte[] bytes = toByteArray(img);
	    return bytes == EMPTY_IMAGE ? null : Base64.encode(bytes);
	} catch (Exception e) {
	    Log.getLogger().warn("swingSnapshot: " + e.getMessage());
	    return null;
	}
    }

    /**
     * Uses the first JPEG writer found, at compression quality 1, the highest. Returns EMPTY_IMAGE
     * if no writer exists or if writing throws.
     */
    public static byte[] toByteArray(java.awt.image.BufferedImage image) {
	Iterator writers = javax.imageio.ImageIO
		.getImageWritersByFormatName("jpeg");
	if (!(writers.hasNext())) {
	    System.err.println("No writers for jpeg");
	    return EMPTY_IMAGE;
	}

	javax.imageio.IIOImage ioImage = new javax.imageio.IIOImage(image,
		null, null);
	javax.imageio.ImageWriter writer = (javax.imageio.ImageWriter) writers
		.next();
	javax.imageio.ImageWriteParam param = writer
		.getDefaultWriteParam();
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	// The explicit compression mode must be set before setCompressionQuality is accepted.
	param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
	param.setCompressionQuality(1f);

	try {
	    ImageOutputStream ios = javax.imageio.ImageIO
		    .createImageOutputStream(baos);
	    writer.setOutput(ios);
	    writer.write(null, ioImage, param);
	    writer.dispose();
	    baos.close();
	    ios.close();
	    return baos.toByteArray();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return EMPTY_IMAGE;
    }

    /**
     * Reads the field named this$0, which a Java inner class uses to hold its enclosing instance.
     * The object is returned only when it is a JComponent. Classes without that field declared
     * directly on them give null.
     */
    public static javax.swing.JComponent getOuterComponent(Object src) {
	try {
	    Field outerField = src.getClass().getDeclaredField("this$0");
	    outerField.setAccessible(true);
	    Object target = outerField.get(src);
	    if (!(target instanceof javax.swing.JComponent)) {
		return null;
	    }
	    return (javax.swing.JComponent) target;
	} catch (NoSuchFieldException ex) {
	    return null;
	} catch (IllegalAccessException ex) {
	    return null;
	}
    }

}
