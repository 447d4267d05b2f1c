package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.web.SelectChangeHandler;
import com.obvelor.lisa.web.ViewerSelectInfo;
import com.obvelor.lisa.web.ViewerSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.html.HTML_Parser;
import com.obvelor.util.html.HTML_Tag;
import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.WebBrowser;
import com.jniwrapper.win32.ie.event.NavigationEventListener;
import com.jniwrapper.win32.mshtml.IHTMLDocument2;
import com.jniwrapper.win32.mshtml.IHTMLElement;
import com.jniwrapper.win32.mshtml.IHTMLSelectionObject;
import com.jniwrapper.win32.mshtml.impl.IHTMLElementImpl;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;

/**
 * @see com.obvelor.lisa.web.ViewerSupport
 *      <p/>
 *      This is a support class that interfaces into a ie.Browser instance and
 *      reports text selections made in the browser to a
 *      {@link SelectChangeHandler}.
 *
 */

class  IEViewerSupport implements ViewerSupport , EventListener, NavigationEventListener {

    protected static Logger log = LoggerFactory.getLogger(IEViewerSupport.class);

    private Browser bc;

    private SelectChangeHandler handler;

    private HTMLDocument lastDoc = null; // document the mouse-up listener is attached to

    private String selection;

    private IHTMLElement selectParent;

    private int parentTagIndex;

    /**
     * The browser is kept as given and is also the lock that handleSelect takes around its
     * document and selection reads.
     */
    public IEViewerSupport(Browser bc) {
        this.bc = bc;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
     */
    public void handleEvent(Event evt) {
        // mouse-up on the document body
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                handleSelect();
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @see com.obvelor.lisa.web.ViewerSupport#updateHandler()
     */
    public void updateHandler() {
        // The listener moves to the new document body so a page change does not leave it bound to
        // a stale one, and it is never attached twice to the same body.
        if ((lastDoc != null) && (lastDoc.getBody() != null)) { // == if we had
            // one...
            EventTarget target = (EventTarget) lastDoc.getBody();
            target.removeEventListener("onmouseup", this, false);
        }
        lastDoc = bc.getDocument();
        if ((lastDoc != null) && (lastDoc.getBody() != null)) {
            EventTarget target = (EventTarget) lastDoc.getBody();
            target.addEventListener("onmouseup", this, false);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.obvelor.lisa.web.ViewerSupport#getHandler()
     */
    public SelectChangeHandler getHandler() {
        return handler;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.obvelor.lisa.web.ViewerSupport#setHandler(com.obvelor.lisa.web.SelectChangeHandler)
     */
    public void setHandler(SelectChangeHandler h) {
        handler = h;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.obvelor.lisa.web.ViewerSupport#unplugFromBrowser()
     */
    public void unplugFromBrowser() {
    }

    /**
     * {@inheritDoc}
     *
     * @see com.obvelor.lisa.web.ViewerSupport#getSelection()
     */
    public String getSelection() { //NOPMD
        try {
            bc.waitReady();
            // The native selection must be read on the OLE message loop thread; doInvokeAndWait
            // blocks until it is done, so the fields below are set before this method returns.
            bc.getOleMessageLoop().doInvokeAndWait(new Runnable() { //NOPMD
                        public void run() {
                            // use the native IHTMLDocument2 to read the current selection
                            IHTMLDocument2 documentPeer = (IHTMLDocument2) bc.getDocument().getDocumentElement();
                            IHTMLSelectionObject htmlSel = documentPeer.getSelection();
                            if (!htmlSel.isNull()) {
                                IDispatch range = htmlSel.createRange();
                                if (!range.isNull()) {
                                    Automation automation = new Automation(range, true);
                                    Variant text = automation.getProperty("text");
                                    selection = text.getValue().toString();
                                    System.out.println("selection = " + selection + "");
                                    log.debug("Selected Text = {}", selection);
                                    // With no selected text, the active element stands in as the
                                    // parent of the selection.
                                    if (selection == null) {
                                        selectParent = documentPeer.getActiveElement();
                                    } else {
                                        Variant vel = automation.invoke("parentElement");
                                        IDispatch pdispVal = vel.getPdispVal();
                                        selectParent = new IHTMLElementImpl(pdispVal);
                                    }
                                    // The element is bound to the message loop so its properties
                                    // can be read from it afterwards.
                                    selectParent = (IHTMLElement) bc.getOleMessageLoop().bindObject(selectParent);
                                    System.out.println("selectParent.getInnerText().getValue() = " + selectParent.getInnerText().getValue() + "");
                                    System.out.println("selectParent.getInnerHTML().getValue() = " + selectParent.getInnerHTML().getValue() + "");

                                    // The source index is the element's position among all
                                    // elements, which getTargetElement uses to index the list of
                                    // every tag.
                                    parentTagIndex = (int) selectParent.getSourceIndex().getValue();
                                    System.out.println("Selected element index = " + parentTagIndex + "");
                                }
                            }
                        }
                    });
        }
        catch (Exception e) {
            log.info("Trouble getting selection", e);
            selection = null;
            selectParent = null;
        }
        // On failure null is returned; on an empty selection, the value from the previous call
        // is returned.
        return selection;
    }

    private Element getTargetElement(HTMLDocument doc) {
        // find all elements
        NodeList nl = doc.getElementsByTagName("*");
        // An index equal to the length passes this check, and item then returns null, which the
        // caller treats as not found.
        if (nl.getLength() >= parentTagIndex) {
            Element el = (Element)nl.item(parentTagIndex);
            return el;
        }
        return null;
    }

    private void handleSelect() {
        // no handler -- go away...
        if (handler == null) {
            return;
        }

        HTMLDocument doc;
        synchronized (bc) {
            doc = bc.getDocument();
        }
        // nothing to parse -- go away...
        String content = handler.getContent();
        if (StrUtil.isEmpty(content)) {
            return;
        }
        String text;
        synchronized (bc) {
            text = getSelection();
        }
        if (selectParent == null) {
            return;
        }
        if (text != null) {
            text = text.trim();
        }
        if ((text == null) || StrUtil.isEmpty(text)) {
            text = "";
        }

        // This lookup only gates whether to go on; the element it finds is not used further.
        Element n = getTargetElement(doc);
        if (n == null) {
            log.debug("Can't find the Element");
            return;
        }

        // This is a 1-based count among tags of the same name matched by id, or -1 when no id
        // matches.
        int tagn = findThisNodeInDoc(doc, selectParent);

        int startoff = figureStartingOffset(content, selectParent, tagn, text);

        int endoff;
        // Only -1 means failure; any other negative is a negated offset, so an offset of exactly 1
        // cannot be told apart from failure.
        if (startoff == -1) { // -1 if we cant really find where this selection
            // is starting...
            log.debug("Could not find the selected text in the HTML source.");
            return;
        } else if (startoff < 0) { // < 0 if we had to chop the selection down
            // into a single tag...
            startoff = Math.abs(startoff);
            // A chopped selection is highlighted as a single character at its start.
            endoff = startoff + 1;
        } else {
            endoff = startoff + Math.max(text.length(), 1);
        }
        // For one-character spans, the span slides right past non-letter, non-digit characters,
        // such as markup, so it lands on visible text.
        if ((endoff == startoff + 1) && (content.length() > startoff)) { // == this
            // only
            // happens
            // if
            // our
            // selection
            // was
            // kinda
            // weird...
            while ((endoff < content.length()) && !Character.isLetterOrDigit(content.charAt(startoff))) {
                startoff++;
                endoff++;
            }
        }
        System.out.println("startoff = " + startoff + "");
        System.out.println("endoff = " + endoff + "");
        ViewerSelectInfo si = new ViewerSelectInfo(this, startoff, endoff, selectParent.getTagName().getValue(), tagn);
        // Offset 0 is treated as unmatched here, but the select info is still passed to the
        // handler.
        if (startoff > 0 && endoff > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Setting up the select for {}", content.substring(startoff, endoff));
            }
        } else {
            log.debug("We didn't make it...");
        }
        handler.handleSelectChange(si);
    }

    private int findThisNodeInDoc(HTMLDocument doc, IHTMLElement e) {

        if ((e.getId() == null) || StrUtil.isEmpty(e.getId().getValue())) {
            return countSameTagUpToParent(doc, e.getTagName().getValue());
        }

        // find all elements
        NodeList nl = doc.getElementsByTagName(e.getTagName().getValue());

        // go through and find the right one - probably a faster way, but this
        // is
        // good enough for now...
        for (int i = 0; i < nl.getLength(); i++) {
            HTMLElement et = (HTMLElement) nl.item(i);
            if (et.getId() == null) continue;
            if (e.getId() == null) continue;

            if (et.getId().equals(e.getId().toString())) {
                return i + 1; // return the numbered tag...
            }
        }
        log.debug("We should have been able to but could not find the right tag..");

        return -1;
    }

    private int countSameTagUpToParent(HTMLDocument doc, String tagName) {
        NodeList all = doc.getElementsByTagName("*");
        if ((parentTagIndex < 0) || (parentTagIndex >= all.getLength())
                || !tagName.equalsIgnoreCase(((Element) all.item(parentTagIndex)).getTagName())) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i <= parentTagIndex; i++) {
            if (tagName.equalsIgnoreCase(((Element) all.item(i)).getTagName())) {
                count++;
            }
        }
        return count;
    }

    /*
     * returns the offset of the first occurance of 'text' starting at the
     * tag[tagn] element. if > 0 then we are ok to highlight anything from the returned index
     * to returned plus length of text.
     * if text is empty or not found at all, the text offset of the tag itself is returned.
     * if < 0 then the abs of the return value is the location where we can start to highlight:
     * the whole text wasn't found, so it was chopped down until a prefix was found.
     * if -1 we couldn't figure it out and we can abort trying to highlight.
     */
    private int figureStartingOffset(String result, IHTMLElement e, int tagn, String text) {
        String tagName = e.getTagName().getValue().toUpperCase();
        HTML_Parser parser = new HTML_Parser();
        parser.load(result);
        try {
            HTML_Tag tag = null;
            for (int i = 0; i < tagn; i++) {
                tag = parser.next(tagName);
            }
            if (tag == null) { // jumped off the end of the document
                return -1;
            }
            if (StrUtil.isEmpty(text)) {
                return tag.getTextOffset();
            }
            int start = -1;
            boolean chop = false;
            // The text is shortened one character at a time from the end until some prefix is
            // found after the tag, so "abcd" may end up matching "ab".
            while (text.length() > 0) {
                start = result.indexOf(text, tag.getTextOffset());
                if (start == -1) {
                    text = text.substring(0, text.length() - 1);
                    chop = true;
                } else {
                    break;
                }
            }
            if (start == -1) {
                return tag.getTextOffset();
            }
            if (chop) {
                log.debug("The selection you made was larger than the text of just one HTML tag.  We will put the cursor at the start of your selection.");
                // Negation flags the chopped case; the caller takes the absolute value back.
                return -1 * start;
            }
            return start;

        } catch (Exception ex) {
            log.debug("Problem selecting in the HTML source view", ex);
            return -1;
        }
    }

    public void downloadBegin() {
    }

    public void downloadCompleted() {
    }

    public void documentCompleted(WebBrowser webBrowser, String url) {
    }

    public void entireDocumentCompleted(WebBrowser webBrowser, String url) {
        updateHandler();
    }

    public void navigationCompleted(WebBrowser webBrowser, String url) {
    }

    public void progressChanged(int progress, int progressMax) {
    }

    public void onRefresh() {
    }
}
