package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.utils.XmlWriter;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.util.Base64;
import com.obvelor.util.XMLUtils;

import java.awt.Image;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UIPage implements IWriteXML {

    private static Log logger = LogFactory.getLog(UIPage.class);

	static final String ROOT_TAG = "page";
    private static final String PAGE_SOURCE_TAG = "pageSource";
    private static final String JSON_PAGE_SOURCE_TAG = "jsonPageSource";
    private static final String OUTBOUND_ACTIONS_TAG = "outboundActions";
    private static final String LOCAL_ACTIONS_TAG = "localActions";
    private static final String ID_ATTR = "id";
    private static final String SCREENSHOT_ATTR = "screenshot";
    /**
     * Matches an optional run of digits, optional spaces, then an xpath that starts with '/', e.g.
     * "12 /View/Button" gives id "12" and xpath "/View/Button".
     */
    private static final Pattern RECORD_KEY_REGEX = Pattern.compile("(\\d*) *(/.+)");

	final UIPageGraph graph;
    final String id; 	// uid for landed page
    final String hash; 	// hash of the view state
    final String state;
    final String pageSrc;
    final String jsonPageSrc;
    final String title;
    final List<UIPage> variants = new ArrayList<>();
    private final Map<String, UIPageLink> outboundLinks = new HashMap<>();
    private final List<CrawlerAction> localActions = new ArrayList<>();
    String screenshot = null;
    ScreenXml screenXml = null;

    public UIPage(UIPageGraph graph, String id, String state, String pageSrc, String jsonPageSrc) {
    	this.graph = graph;
        this.id = id;
        // The hash comes from the view state only, so pages with the same view state share a hash
        // even when their ids differ.
        this.hash = UIPageGraph.hash(state);
        this.state = state;
        this.pageSrc = pageSrc;
        this.jsonPageSrc = jsonPageSrc;
        this.title = getTitleFromState(state);

    }

    /**
     * Returns the title found in the view state, or the id if there is none.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the page id.
     */
    public String getId() {
        return id;
    }

    public String getRootId() {
    	return UIPageGraph.getRootId(getId());
    }

    public UIPageGraph getPageGraph() {
    	return graph;

    }
    public boolean isStartPage() {
    	return UIPageGraph.isStartId(getId());
    }

    private String getTitleFromState(String state) {
        // Attempt to find title from state and return it
        String result = id;
        int index = state.indexOf("title=\"");
        // The check is index > 0, so a title attribute at the very start of the state is ignored.
        // The title is read up to the next double quote, with no unescaping. A blank title falls
        // back to the id.
        if (index > 0) {
            index = index + 7;
            int end = state.indexOf("\"", index);
            String title = state.substring(index, end).trim();
            if (title.length() > 0) {
                result = title;
            }
        }
        return result;
    }

    public String getPageSource() {
		return pageSrc;
	}

    public String getJsonPageSource() {
        return jsonPageSrc;
    }

    public ScreenXml getScreenXml() {
    	// The parsed screen is built on first use and cached. A parse failure is logged and gives
    	// null, and the parse is retried on the next call.
    	if (screenXml == null) {
	    	try {
				screenXml = new ScreenXml(pageSrc);
			} catch (SAXException e) {
	            logger.error(e.getMessage(), e);
	        }
    	}
    	return screenXml;
    }

    public void setScreenShot(String screen) {
        this.screenshot = screen;
    }

    public byte[] getScreenshotBytes() {
        return Base64.decode(screenshot);
    }

    /**
     * Returns true if the links was added &mdash; it adds a link that goes from this page to the
     * given page, via the given action.
     */
    public boolean addLink(String toPageId, CrawlerAction action) {
        // A link to this same page is stored as a local action instead of an outbound link.
        if (id.equals(toPageId)) {
            return addLocalAction(action);
        } else {
            // The link key combines the target page and the action string, so only the first link
            // for that pair is kept.
            String linkKey = UIPageGraph.getHashLinkId(toPageId, action.getActionString());
            if (!outboundLinks.containsKey(linkKey)) {
                UIPageLink link = new UIPageLink(graph, id, toPageId, action);
                outboundLinks.put(linkKey, link);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all the links that go from this page to another page.
     *
     * @see #addLink(String, CrawlerAction)
     */
    public List<UIPageLink> getOutboundLinks() {
        return new ArrayList<>(outboundLinks.values());
    }

    /**
     * Returns true if the action has been added.
     *
     * @exception java.lang.IllegalArgumentException
     *                if the action is {@code null}.
     */
    public boolean addLocalAction(CrawlerAction action) {
        if (action == null) {
            throw new IllegalArgumentException();
        }
        // Duplicates are detected through CrawlerAction.equals.
        if (!localActions.contains(action)) {
            return localActions.add(action);
        }
        return false;
    }

    /**
     * Returns all the local actions that go from this page back to this same page. Local actions
     * are those that change the state of this page, but do not bring to a new page.
     *
     * @see #addLocalAction(CrawlerAction)
     */
    public List<CrawlerAction> getLocalActions() {
        return new ArrayList<>(localActions);
    }

    /**
     * Returns the view state xml of this page.
     */
    public String getViewSource() {
        return state;
    }

    public int getVariantCount() {
    	return variants.size();
    }

    public List<UIPage> getVariants() {
    	return new ArrayList<>(variants);
    }

    /**
     * Returns an {@link javax.swing.ImageIcon} containing the screenshot image for this page.
     */
    public ImageIcon getScreenshotImage() {
        ImageIcon scrImg = new ImageIcon(getScreenshotBytes());
        return scrImg;
    }

    /**
     * Returns an {@link javax.swing.ImageIcon} containing the screenshot image for this page, and
     * resizes it keeping proportions if it's wider than the given {@code maxWidth}.
     */
    public ImageIcon getScreenshotImage(int maxWidth) {
        ImageIcon screen = getScreenshotImage();
        int height = screen.getIconHeight();
        int width = screen.getIconWidth();
        if (width > maxWidth) {
            // The scale keeps the aspect ratio. E.g. 1080x1920 with maxWidth 540 gives a scale of
            // 0.5 and a size of 540x960. Images narrower than maxWidth are not enlarged.
            double scale = (maxWidth + 0.0) / width;
            Image img = screen.getImage().getScaledInstance((int) (width * scale), (int) (height * scale),
                    Image.SCALE_SMOOTH);
            screen.setImage(img);
        }
        return screen;
    }

    @Override
    public String toString() {
        return id + " " + hash + " " + state;
    }

	public boolean recordKeyMatchesTarget(String recordKey, Element target) {
		boolean result = false;
		Matcher matcher = RECORD_KEY_REGEX.matcher(recordKey);
		if (matcher.matches()) {
			String recordId = matcher.group(1);
			String xpath = matcher.group(2);
			// A record key with no id matches on any page; otherwise the id must equal this page's
			// root id. The target must be the very same DOM node, not just an equal one.
			if (recordId.isEmpty() || getRootId().equals(recordId)) {
				Element recordTarget = getScreenXml().findElementByXPath(xpath);
				result = recordTarget != null && recordTarget.isSameNode(target);
			}
		}
		return result;
	}

	 static UIPage loadPage(final UIPageGraph parent, Element xml) {

		String id = xml.getAttribute(ID_ATTR);
		String screenshot = xml.getAttribute(SCREENSHOT_ATTR);
		Element pageSrcXml = XMLUtils.findChildElement(xml, PAGE_SOURCE_TAG);
		// Both the pageSource and jsonPageSource children are read without a null check, so each
		// must be present.
		String pageSrc = pageSrcXml.getTextContent();
		Element jsonPageSrcXml = XMLUtils.findChildElement(xml, JSON_PAGE_SOURCE_TAG);
		String jsonPageSrc = jsonPageSrcXml.getTextContent();
		String viewState;
		try {
            ScreenXml screenXml = new ScreenXml(pageSrc);
            // The view state is rebuilt from the page source rather than read from the saved XML.
            // Any failure makes this method return null, and the page is skipped.
            viewState = new ScreenProcessor().parseViewState(screenXml);
            if (viewState == null) {
                logger.error("No view state for page " + id);
                return null;
            }
		}catch (Throwable t) {
			logger.error( t.getMessage(), t);
			return null;
		}
		UIPage page = new UIPage(parent, id, viewState, pageSrc, jsonPageSrc);
		page.setScreenShot(screenshot);
		Element outboundXml = XMLUtils.findChildElement(xml, OUTBOUND_ACTIONS_TAG);
		if (outboundXml != null) {
			for (Element pageXml : XMLUtils.getChildNodeList(outboundXml, "link")) {
				UIPageLink link = UIPageLink.loadPageLink(parent, page, pageXml);
				// Links are stored under their own hash link id, which keeps later addLink calls
				// from adding duplicates.
				page.outboundLinks.put(link.getHashLinkId(), link);
			}
		}

		Element localActionXml = XMLUtils.findChildElement(xml, LOCAL_ACTIONS_TAG);
		if (localActionXml != null) {
			for (Element actionXml : XMLUtils.getChildNodeList(localActionXml, "action")) {
				page.localActions.add(CrawlerAction.loadAction(page, actionXml));
			}
		}

		return page;
	}

	@Override
    public void writeXML(PrintWriter pw) {
        writeXML(new XmlWriter(pw));
    }

    public void writeXML(XmlWriter xml) {
    	// The screenshot is written as an attribute and the page sources as CDATA. The
    	// outboundActions and localActions sections are left out when they are empty, which
    	// loadPage handles.
    	xml.openTag(ROOT_TAG, ID_ATTR, id, SCREENSHOT_ATTR, screenshot);
    	xml.cdataTag(PAGE_SOURCE_TAG, pageSrc);
    	xml.cdataTag(JSON_PAGE_SOURCE_TAG, jsonPageSrc);
        if (outboundLinks.size() > 0) {
            xml.openTag(OUTBOUND_ACTIONS_TAG);
            for (UIPageLink link : outboundLinks.values()) {
                link.writeXML(xml);
            }
            xml.closeTag();
        }
        if (localActions.size() > 0) {
            xml.openTag(LOCAL_ACTIONS_TAG);
            for (CrawlerAction action : localActions) {
                action.writeXML(xml);
            }
            xml.closeTag();
        }
        xml.closeTag();
    }
}
