/*
 * Holds one captured screen: PNG screenshot bytes with their pixel dimensions, plus JSON and XML
 * descriptors of the screen. On a workstation, a screen built through the public constructor whose
 * PNG exceeds the byte threshold is shrunk in the background. The constructor takes a permit from
 * the shared semaphore and hands reduceImage to a cached thread pool, and the task releases the
 * permit when it finishes. The reduction replaces screenshotPng and screenshotDimension under
 * imageLock, which both image getters also take. initialize and writeXML use the same screen
 * element layout, and screens read from XML are never reduced.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.helpers.ImageHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This represents a Screen that has jsonDescriptor, xmlDescriptor and screenshot png. This screen
 * can be a start or end screen or a screen in an operationCmd
 */
public class Screen {
    public static final String SCREEN = "screen";

    public static final int STANDARD_HEIGHT = 640;

    public static final int STANDARD_WIDTH = 400;

    /**
     * Null when the screen is built without an image or after clearScreenshot; otherwise it may be
     * replaced by a reduction.
     */
    private byte[] screenshotPng;

    /**
     * Null when there is no image; recomputed whenever the PNG bytes are replaced.
     */
    private Dimension screenshotDimension;

    private final String jsonDescriptor;

    private final String xmlDescriptor;

    /**
     * Guards screenshotPng and screenshotDimension between the reducer thread and the two image
     * getters.
     */
    private final Lock imageLock = new ReentrantLock();

    /**
     * Byte length at construction, or 0 for a null image; it is used only to report the percentage
     * saved.
     */
    private final int originalSize;

    private static final Log LOGGER = LogFactory.getLog(Screen.class);

    // Images larger than this many bytes get reduced
    private static final int SIZE_THRESHOLD_BYTES = StrUtil.safeIntValue(Environment.getProperty("lisa.mobile.screencap.size.threshold"), 1024*100);

    /**
     * Limits concurrent reductions to the number of available processors; a constructor blocks in
     * acquire while all permits are in use.
     */
    public static final Semaphore throttle = new Semaphore(Runtime.getRuntime().availableProcessors());

    /**
     * The cached pool lets each queued reduction start on its own thread, and every thread it
     * creates is named "image reducer".
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("image reducer");
            return t;
        }
    });
    
    /**
     * Stays 0 until setParamId is called.
     */
    private int paramId = 0;

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * This constructor will attempt to downscale the image if running in workstation
     * 
     * @param screenShotPng byte array of image
     * @param screenShotJson image metadata
     * @param screenXML image metadata
     */
    public Screen(byte[] screenShotPng, String screenShotJson, String screenXML) {
       this(screenShotPng, screenShotJson, screenXML, true);
    }

    /**
     * reduceIfNecessary is false only when the screen is read from XML. A null image skips both
     * measuring and reduction, which leaves the dimension null.
     */
    private Screen(byte[] screenShotPng, String screenShotJson, String screenXML, boolean reduceIfNecessary) {
        this.jsonDescriptor = screenShotJson;
        this.xmlDescriptor = screenXML;

        this.screenshotPng = screenShotPng;

        if (this.screenshotPng == null) {
            originalSize = 0;
            return;
        }

        ImageIcon scrImg = new ImageIcon(this.screenshotPng);
        // The dimension is measured from the decoded image up front, so it is set even when no
        // reduction runs.
        screenshotDimension = new Dimension(scrImg.getIconWidth(), scrImg.getIconHeight());


        originalSize = screenShotPng.length;
        
        if(!reduceIfNecessary) {
            return;
        }
        
        // Reduction happens only on a workstation; elsewhere the image is kept exactly as
        // captured.
        if (!Environment.isWorkstation()) {
            return;
        }
        // Example: with the default threshold of 1024*100 = 102400 bytes, a 150000-byte PNG is
        // queued for reduction and a 90000-byte one is left alone.
        if (screenShotPng.length > SIZE_THRESHOLD_BYTES) {
            LOGGER.debug("Will attempt to downsize this image");

            try {
                // If interrupted, the reduction is skipped and the interrupt status is kept.
                throttle.acquire();
            } catch (InterruptedException e) {
                LOGGER.warn(e, e);
                Thread.currentThread().interrupt();
                return;
            }
            // The permit acquired above is released in finally, so it is returned even if
            // reduceImage throws.
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        reduceImage();
                    } finally {
                        throttle.release();
                    }
                }
            });
        }
    }


    public byte[] getScreenshotPng() {
    	// While a reduction holds the lock this waits, then returns whichever array is current.
    	imageLock.lock();
    	try {
    		return screenshotPng;
    	} finally {
    		imageLock.unlock();
    	}
    }

    public Dimension getScreenshotDimension() {
    	imageLock.lock();
    	try {
    		return screenshotDimension;
    	} finally {
    		imageLock.unlock();
    	}
    }

    public String getJsonDescriptor() {
        return jsonDescriptor;
    }

    /**
     * Re-checks the byte size under the lock before reducing, then logs the saving when debug is
     * on. For example, 200000 bytes reduced to 50000 gives 100 - 25 = 75%.
     */
    private void reduceImage() {

    	imageLock.lock();
    	try {
	        if (this.imageStillTooBig()) {
	            LOGGER.debug("reducing image");
	            long t0 = System.currentTimeMillis();
	            this.downSampleTo256Colours();
	            if(LOGGER.isDebugEnabled()) {
	                int newSize = screenshotPng.length;
	                int percentReduction = 100 - (int) ((newSize * 1.0 / originalSize * 1.0) * 100);
	                long t = System.currentTimeMillis() - t0;
	                LOGGER.debug("Image size now " + newSize + " was " + originalSize + " reduced by " + percentReduction + "% took "
	                        + t + " ms");
	            }
	        }
    	} finally {
    		imageLock.unlock();
    	}
    }

  
    /**
     * Runs only from reduceImage while imageLock is held. It redraws the PNG into a 3-byte BGR
     * image, quantizes it with the JAI octree algorithm to at most 255 colours, sampling every
     * second pixel in each direction with no region of interest, and stores the result as a PNG.
     */
    private void downSampleTo256Colours() {
        // convert byte array back to image
        ImageIcon imageIcon = new ImageIcon(screenshotPng);
        int width = imageIcon.getIconWidth();
        int height = imageIcon.getIconHeight();

        // downsample
        LOGGER.info("Down sample to 256 colors");
        BufferedImage original = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = original.createGraphics();
        g2d.drawImage(imageIcon.getImage(), null, null);
        g2d.dispose();
        RenderedOp cqImage = ColorQuantizerDescriptor.create(original, ColorQuantizerDescriptor.OCTTREE, new Integer(255), new Integer(300), null, new Integer(2), new Integer(2),null);
        
        BufferedImage downSampled = cqImage.getAsBufferedImage();
        this.setImageFromBufferedImage(downSampled);
    }

    private boolean imageTooBig() {
        return screenshotDimension.height > STANDARD_HEIGHT && screenshotDimension.width > STANDARD_WIDTH;
    }

    /**
     * Only the encoded byte length is compared with the threshold, not the pixel size.
     */
    private boolean imageStillTooBig() {
        return screenshotPng.length > SIZE_THRESHOLD_BYTES;
    }

  

    private void resizeToStandardSize() {
        ImageIcon imageIcon = ImageHelper.resizeImage(screenshotPng, STANDARD_HEIGHT, STANDARD_WIDTH);
        BufferedImage bufferedImage =
            new BufferedImage(STANDARD_WIDTH, STANDARD_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.drawImage(imageIcon.getImage(), null, null);
        g2d.dispose();
        this.setImageFromBufferedImage(bufferedImage);

    }

    /**
     * Encodes the image as PNG and updates the bytes and dimension together. If the write fails,
     * both keep their previous values, because the assignments come after the write.
     */
    private void setImageFromBufferedImage(BufferedImage bufferedImage) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ImageIO.write(bufferedImage, "png", os);
            this.screenshotPng = os.toByteArray();
            ImageIcon i = new ImageIcon(screenshotPng);
            this.screenshotDimension = new Dimension(i.getIconWidth(), i.getIconHeight());
        } catch (IOException e) {
            // should never happen
            LOGGER.error("Could not write image to buffer, should never happen", e);
        }
    }

    /**
     * Do not perform image reduction when reading from XML
     */
    public static Screen initialize(Element node) throws TestDefException {
        // Reads the child names that writeXML writes: base64 text for screenshot, and CDATA for
        // screenJson and screenXml.
        String screenShotBase64 = XMLUtils.findChildGetItsText(node, "screenshot");
        String screenShotJson = XMLUtils.findChildGetItsFirstCDATAText(node, "screenJson");
        String screenShotXml = XMLUtils.findChildGetItsFirstCDATAText(node, "screenXml");
        return new Screen(Base64.decode(screenShotBase64), screenShotJson, screenShotXml, false);
    }

    /**
     * Omits each child whose value is null, so a screen whose screenshot was cleared is written
     * without a screenshot element.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, SCREEN);
        if (this.screenshotPng != null) {
            XMLUtils.streamTagAndChild(pw, "screenshot",
                Base64.encodeBytes(this.screenshotPng));
        }
        if (this.jsonDescriptor != null) {
            XMLUtils.streamCDATA(pw, "screenJson", this.jsonDescriptor);
        }
        if (this.xmlDescriptor != null) {
            XMLUtils.streamCDATA(pw, "screenXml", this.xmlDescriptor);
        }
        XMLUtils.streamCloseTag(pw, SCREEN);
    }

    /**
     * Allowed only outside a workstation. It drops the image bytes and dimension, after which
     * getScreenshotPng returns null while both descriptors remain.
     */
    public void clearScreenshot() {
        if (Environment.isWorkstation()) {
            throw new IllegalStateException("This should never be called in workstation");
        }
        this.screenshotDimension = null;
        this.screenshotPng = null;
    }

    public String getXmlDescriptor() {
        return xmlDescriptor;
    }


	public int getParamId() {
		return paramId;
	}


	public void setParamId(int paramId) {
		this.paramId = paramId;
	}

}
