package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.crawler.dialect.AbstractGestureDialect;
import com.obvelor.lisa.mobile.crawler.dialect.GestureDialectUtils;
import com.obvelor.lisa.mobile.crawler.dialect.IGestureDialect;
import com.obvelor.lisa.mobile.utils.CompareUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;
import com.obvelor.util.XMLUtils;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as the comparator for its own page's actions; compare() reads passwordTarget and the
 * account/password actions, so it is only meaningful after getAllPossibleActions has run for this
 * page.
 */
public class ActionContext implements Comparator<CrawlerAction> {

	private static Log	logger	= LogFactory.getLog(ActionContext.class);

	/**
	 * in order to determine what value (if any) to associate with a text field,
	 * we need access to the top level list of test values in the UIWalker
	 */
	private final UIWalker		walker;
	private final UIPage		page;
	private Element				passwordTarget;
	private CrawlerAction		userAccountAction;
	private CrawlerAction		userPasswordAction;


	public ActionContext(UIWalker walker, UIPage page) {
		this.walker 	= walker;
		this.page 		= page;
	}


	public UIPage getPage() {
		return page;
	}


	/**
	 * Lists all viable actions on a page
	 */
	public List<CrawlerAction> getSortedActions() {

		List<CrawlerAction> result = getAllPossibleActions();

		Collections.sort(result, this);

		return result;
	}


	/**
	 * Ranks an action for comparison with another. Returning a negative value
	 * if the first action ranks above the second
	 */
	@Override
	public int compare(CrawlerAction action1, CrawlerAction action2) {

		int result = 0;

		// prefer actions that are inside a popup dialog we haven't yet tested
		result = CompareUtils.compareFavorTrue(
			isInsideDialog(action1) && !isTestedAction(action1),
			isInsideDialog(action2) && !isTestedAction(action2));

		// prefer location-based actions
		if (result == 0) {
			result = CompareUtils.compareFavorTrue( 
					action1.getVerbEnum() == Verb.PreciseTap, 
					action2.getVerbEnum() == Verb.PreciseTap);
		}
		
		// prefer inside popup dialogs
		if (result == 0) {
			result = CompareUtils.compareFavorTrue(
					isInsideDialog(action1), 
					isInsideDialog(action2));
		}

		// prioritize entering the user account name
		if (result == 0 && userAccountAction != null) {
			// Identity comparison is intended: only the exact instance created during collection
			// gets priority, not an equal action.
			result = CompareUtils.compareFavorTrue(
					action1 == userAccountAction, 
					action2 == userAccountAction);
		}

		// prioritize entering the user account password
		if (result == 0 && userPasswordAction != null) {
			result = CompareUtils.compareFavorTrue(
					action1 == userPasswordAction, 
					action2 == userPasswordAction);
		}

		// prioritize taps on secured text fields until we've entered the
		// password
		if (result == 0 && passwordTarget != null) {

			// prefer actions bound to a page target
			result = CompareUtils.compareFavorFalse(
					action1.getViewSource() == null, 
					action2.getViewSource() == null);

			// prefer gestures other than plain element taps
			if (result == 0) {
				result = CompareUtils.compareFavorFalse(
						action1.getVerbEnum() == Verb.TapElement, 
						action2.getVerbEnum() == Verb.TapElement);
			}

			if (result == 0) {

				// Absolute document indexes order targets; an action with no view source reaches
				// here only when both lack one, since the earlier check separates bound from
				// unbound actions.
				int pwdPos   = XPathUtils.getElementAbsoluteIndex(passwordTarget);
				int targetPos1 = XPathUtils.getElementAbsoluteIndex(action1.getViewSource());
				int targetPos2 = XPathUtils.getElementAbsoluteIndex(action2.getViewSource());

				// if either target is past the index of the password target
				if (targetPos1 > pwdPos || targetPos2 > pwdPos) {

					// prefer actions that come after the password target
					result = CompareUtils.compareFavorTrue(
							targetPos1 > pwdPos,
							targetPos2 > pwdPos);

					// if they're both the same, prefer the one that comes first
					if (result == 0) {
						// Index difference gives ascending document order, e.g. positions 7 and 4
						// yield 3, so the target at 4 sorts first.
						result = targetPos1 - targetPos2;
					}
				}
			}
		}

		// prefer actions that haven't been tested yet
		if (result == 0) {
			result = CompareUtils.compareFavorFalse(
					isTestedAction(action1), 
					isTestedAction(action2));
		}

		// prefer data-entry operations
		if (result == 0) {
			result = CompareUtils.compareFavorTrue(
					AbstractGestureDialect.isDataEntryVerb(action1.getVerbEnum()),
					AbstractGestureDialect.isDataEntryVerb(action2.getVerbEnum()));
		}

		// prefer targets with display text
		if (result == 0) {
			result = CompareUtils.compareFavorTrue(
					hasInnerText(action1), 
					hasInnerText(action2));
		}

		return result;
	}


	/**
	 * Loads ALL possible actions on a particular page. The priority of
	 * these actions will be determined by the comparator provided by ActionContext
	 */
	private List<CrawlerAction> getAllPossibleActions() {

		List<CrawlerAction> result = new ArrayList<CrawlerAction>();

		// pessimistically reset all non-final members
		passwordTarget = null;
		userAccountAction = null;
		userPasswordAction = null;

		try {

			IGestureDialect gestureDialect = GestureDialectUtils.dialectFor(page.getScreenXml());

			// walk through all the targets in the page
			Document doc = XMLUtils.openXMLDocFromStrBuffer(page.getViewSource(), false);
			NodeList targetNodes = doc.getDocumentElement().getElementsByTagName("*");

			// for each target node in the document
			for (int i = 0; i < targetNodes.getLength(); i++) {

				Element pageTarget = (Element) targetNodes.item(i);
				String path = pageTarget.getAttribute("path");
				Element target = page.getScreenXml().findElementByXPath(path);

				// skip invisible elements
				if (!page.getScreenXml().isTargetVisible(target))
					continue;
				
				List<String> verbNames = gestureDialect.getGesturesForTarget(pageTarget);

				// skip targets with no matching verbs
				if (verbNames == null || verbNames.isEmpty()) 
					continue;

				// apply target with each of its verbs
				for (String verbName : verbNames) 
					for (GestureTemplate gestureTemplate : GestureDialectUtils.templatesFor(verbName)) {

						// targets with text require entry into send_keys 
						if (gestureTemplate.requiresValue()) {

							// prioritize secured text-fields once we've found them
							if (page.getScreenXml().isSecureTextEntryType(target)) {

								// first, we must find the accompanying user account element
								if (!StringUtils.isEmpty(walker.getUserAccount()) 
										&& walker.getUserPassword() != null) {

									// Walks backwards from the secure field to the nearest
									// text-entry sibling, treating it as the account field;
									// targets without a path attribute are skipped.
									for (Element prevPageTarget = DOMTraversal.previousSibling(pageTarget); 
											prevPageTarget != null; 
											prevPageTarget = DOMTraversal.previousSibling(prevPageTarget)) {

										String prevPath = prevPageTarget.getAttribute("path");
										if (prevPath == null || prevPath.isEmpty()) 
											continue;

										Element prevTarget = page.getScreenXml().findElementByXPath(prevPath);
										if(page.getScreenXml().isTextEntryType(prevTarget)) {

											// tag this field as the secure element we're after
											passwordTarget = pageTarget;

											// if the value of the target differs from 
											// the provided account name, set it
											if (!walker.getUserAccount().equals(
													page.getScreenXml().getValue(prevTarget))) {

												GestureParameters params = new GestureParameters(page.getScreenXml());
												params.setXPath(prevPath);
												params.setValue(walker.getUserAccount());
												userAccountAction = gestureTemplate.getCrawlerAction(page, pageTarget, params);
												result.add(userAccountAction);
											}

											// unless we've already entered the user password, jump into action
											// an empty password does not count as an entry
											String secureValue = page.getScreenXml().getValue(target);
											// A value starting with the bullet character means a
											// password is already masked in the field, so no new
											// password entry is queued.
											if (secureValue == null || secureValue.isEmpty() 
													|| secureValue.charAt(0) != '\u2022') {

												GestureParameters params = new GestureParameters(page.getScreenXml());
												params.setXPath(path);
												// Builds a String from the password characters each
												// time an action is created.
												params.setValue(new String(walker.getUserPassword()));
												userPasswordAction = gestureTemplate.getCrawlerAction(page, pageTarget, params);
												result.add(userPasswordAction);
											}

											// we only need to find the one preceding element
											break;
										}
									}
								}
							}

							// search the test data records for a value to apply to the target
							String value = null;
							// The first record key that matches the target wins; with map
							// iteration order, which key that is depends on the map.
							Map<String,?> record = walker.getCurrentRecord();
							if (target != null && record != null) {

								// try find a test value that matches the target
								for (String recordKey : record.keySet()) {

									if (page.recordKeyMatchesTarget(recordKey, target)) {
										value = (String) record.get(recordKey);
										break;
									}
								}
							}

							// if we found a value for it, use it
							if (value != null) {

								GestureParameters params = new GestureParameters(page.getScreenXml());
								params.setXPath(path);
								params.setValue(value);
								CrawlerAction action = gestureTemplate.getCrawlerAction(page, pageTarget, params);
								result.add(action);
							}
						} 

						// all other types require nothing to execute
						else { 

							GestureParameters params = new GestureParameters(page.getScreenXml());
							params.setXPath(path);
							result.add(gestureTemplate.getCrawlerAction(page, pageTarget, params));
						}
					}
			}

		} catch (final IOException e) {

			logger.error(e.getMessage(), e);

		} catch (final SAXException e) {

			logger.error(e.getMessage(), e);

		}

		// apply Android-specific gestures wherever necessary

		// add a back operation (except on the start page)
		if (walker.getMobileSession().isAndroid() && !page.isStartPage()) {
			for (GestureTemplate gestureTemplate : GestureDialectUtils.templatesFor(Verb.Back.name())) {
				result.add(gestureTemplate.getCrawlerAction(page, null));
			}
		}

		// if we're on a modal dialog, just tap on it
		Rectangle dialogBounds = page.getScreenXml().getDialogBounds();
		if (dialogBounds != null) {

			GestureParameters params = new GestureParameters(page.getScreenXml());
			// Taps the dialog centre, e.g. bounds x=100,y=200,w=300,h=400 give point 250,400.
			params.setLocation(
					dialogBounds.getX() + dialogBounds.getWidth() / 2, 
					dialogBounds.getY() + dialogBounds.getHeight() / 2);

			for (GestureTemplate gestureTemplate : GestureDialectUtils.templatesFor(Verb.PreciseTap.name())) 
				result.add(gestureTemplate.getCrawlerAction(page, null, params));
		}

		return result;
	}


	/**
	 * Returns true if action is associated with a target that is
	 * contained in a modal popup dialog
	 */
	public boolean isInsideDialog(CrawlerAction action) {

		if (action.getPath() != null) {

			ScreenXml screenXml = page.getScreenXml();
			Element target = screenXml.findElementByXPath(action.getPath());

			// With no configured dialog types the screen decides directly; otherwise any ancestor
			// whose node name is a dialog type counts.
			if (screenXml.getDialogTargetTypes().isEmpty())
				return screenXml.isDialogTarget(target);
			else
				for (Element ancestor : DOMTraversal.ancestorsOf(target)) 
					if (screenXml.getDialogTargetTypes().contains(ancestor.getNodeName())) 
						return true;
		}
		return false;
	}


	/**
	 * Returns true if action is associated with a target that has
	 * text children
	 */
	public boolean hasInnerText(CrawlerAction action) {

		if (action.getPath() != null) {

			ScreenXml screenXml = page.getScreenXml();
			Element target = screenXml.findElementByXPath(action.getPath());

			if (target != null) 
				return DOMTraversal.hasTextChildren(target);
		}
		return false;
	}


	/**
	 * Returns true if action matches either a local action or an outbound
	 * link on page. Indicating that it has already been tested.
	 */
	private boolean isTestedAction(CrawlerAction action) {

		// Tested means equal, by string form, to an outbound link action or a local action already
		// on the page.
		for (UIPageLink link : page.getOutboundLinks()) 
			if (link.action.equals(action)) 
				return true;

		for (CrawlerAction localAction : page.getLocalActions()) 
			if (localAction.equals(action)) 
				return true;

		return false;
	}
}
