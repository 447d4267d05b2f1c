/*
 * Runs the assertion ministeps for one mobile WebElementNode. It checks that a contact exists by
 * polling a JavaScript contacts query, compares an element's value exactly or by regex, tests
 * visibility through the JSON screen descriptor or the cached screen XML, and compares the
 * "checked" attribute. Each check reports through the TestExec: it sets the last response and, on
 * most failures, stores a message under a state key. makeMobileAssertion later reads the
 * "AssertValueMinistepFailure" key as the assertion detail and takes the next step from a
 * failStep= suffix. assertValue and assertVisible overwrite the node's JSON descriptor with the
 * current page source, which later lookups then use.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

import java.awt.Point;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.w3c.dom.Element;

public class Assert implements Serializable, Cloneable {
	private static final long serialVersionUID = -2407662323060304920L;
	private static final Log LOGGER = LogFactory.getLog(Assert.class);

	@NonNls public static final String PATH="path"; //$NON-NLS-1$
	@NonNls public static final String FAIL_STEP="failStep"; //$NON-NLS-1$
	/**
	 * "failStep=" marker; makeMobileAssertion takes everything after its first occurrence as the
	 * name of the next step.
	 */
	public static final String FAIL_STEP_EQ=FAIL_STEP+"="; //$NON-NLS-1$

	/**
	 * Supplies the recorded and JSON screen descriptors and the gesture context for every lookup;
	 * assertValue and assertVisible replace its JSON descriptor with fresh page source.
	 */
	private final WebElementNode	webElementNode;

	//creating classes of this type must pass in the owner webElementNode
	public Assert(final WebElementNode webElementNode){
		this.webElementNode=webElementNode;
	}

	/**
	 * Runs assertContact on a SwingWorker thread and blocks the caller until it finishes; a
	 * TestRunException thrown inside arrives here wrapped in an ExecutionException.
	 */
	boolean assertContactBackgroundThread(final TestExec ts,final MobileSession driver,final Parameter parameter){
		final SwingWorker<Boolean, Boolean> worker=new SwingWorker<Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground() throws Exception{
				return assertContact(ts, driver, parameter);
			}
			//we do not use the done method; it does not block the caller like worker.get() does.
		};
		worker.execute();
		//wait for the result to be available
		try {
			// get() blocks until doInBackground returns, so the caller receives the same boolean
			// that assertContact produced.
			return worker.get();
		}catch (final InterruptedException | ExecutionException e) {
			LOGGER.warn("Didn't wait properly? ",e); //$NON-NLS-1$
		}
		// Reached only after an interrupt or an exception inside assertContact; the ministep is
		// then reported as passing.
		return true;
	}

	/**
	 * Handles only values of the form "name=<full name>", such as "name=Ann Lee". Any other value
	 * returns false without setting a response.
	 */
	boolean assertContact(final TestExec ts,final MobileSession driver,final Parameter parameter) throws TestRunException{
		boolean success=false;
		if(parameter.getValue().startsWith("name=")){ //$NON-NLS-1$
			final String name=parameter.getValue().substring("name=".length()); //$NON-NLS-1$
			//escape the name for use inside a JavaScript string literal
			final String jsName=name.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			// The injected script resets window.ContactAssertion, sets its flag to
			// 'uninitialized', and starts navigator.contacts.find filtered on the name. The
			// success callback sets the flag true only when a formatted name matches exactly;
			// otherwise, or on error, it sets false. The script returns the flag right away, which
			// may still be 'uninitialized' because the callbacks set it later.
			String action="window.ContactAssertion = {};"; //$NON-NLS-1$
			action+="(function(ContactAssertion){"; //$NON-NLS-1$
			action+="ContactAssertion.contact_present_success = 'uninitialized';"; //$NON-NLS-1$
			action+="ContactAssertion.do = function(){"; //$NON-NLS-1$
			action+="function onCPSSuccess(contacts){"; //$NON-NLS-1$
			action+="for(var i=0; i<contacts.length; i++){"; //$NON-NLS-1$
			action+="if ( contacts[i].name.formatted === \""+jsName+"\") {ContactAssertion.contact_present_success = true;"; //$NON-NLS-1$ //$NON-NLS-2$
			action+="return;}} ContactAssertion.contact_present_success = false; };"; //$NON-NLS-1$
			action+="function onCPSFail(error){ContactAssertion.contact_present_success = false;};"; //$NON-NLS-1$
			action+="var cfo_options = new ContactFindOptions();cfo_options.filter = \""+jsName+"\";"; //$NON-NLS-1$ //$NON-NLS-2$
			action+="cfo_options.multiple = true;"; //$NON-NLS-1$
			action+="navigator.contacts.find([\"name\"],onCPSSuccess,onCPSFail,cfo_options);};"; //$NON-NLS-1$
			action+="ContactAssertion.do();"; //$NON-NLS-1$
			action+="})(window.ContactAssertion);"; //$NON-NLS-1$
			action+="return window.ContactAssertion.contact_present_success;"; //$NON-NLS-1$
			// Only reads the flag, so polling does not start another contacts search.
			final String action2="return window.ContactAssertion.contact_present_success;"; //$NON-NLS-1$
			Object ret=null;
			try {
				ret=driver.executeScript(action);
				//short circuit when the first call already returned a result
				boolean got_result=false;
				if(ret!=null && !ret.toString().equals("uninitialized")){ //$NON-NLS-1$
					got_result=true;
				}
				// Polls with no delay and no iteration cap. It stops once a callback has replaced
				// 'uninitialized', or when executeScript throws, which the catch below turns into
				// false.
				while(!got_result){
					ret=driver.executeScript(action2);
					if(ret!=null && !ret.toString().equals("uninitialized")){ //$NON-NLS-1$
						got_result=true;
					}
				}
				// A script result of true or "true" gives success; false, or any other text, gives
				// failure.
				success=Boolean.valueOf(ret.toString());
			}catch (final Exception ex) {
				// Any script error fails the ministep; the message is stored under the
				// contact-specific state key, not the one makeMobileAssertion reads.
				ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.38",ex.toString())); //$NON-NLS-1$
				ts.setStateObject("AssertContactByNameMinistepFailure",ts.getLastResponse()); //$NON-NLS-1$
				return false;
			}
			if(!success){
				ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.39",name)); //$NON-NLS-1$
				ts.setStateObject("AssertContactByNameMinistepFailure",ts.getLastResponse()); //$NON-NLS-1$
			}
		}
		return success;
	}

	/**
	 * Expects "path=<path>,value=<expected>[,failStep=<step>]". For
	 * "path=//a/b,value=OK,failStep=end", path becomes "//a/b" and the expected value becomes
	 * "OK". The split happens at the first ",value=", so that text cannot appear inside the path.
	 */
	boolean assertValue(final TestExec ts,final MobileSession driver,final Parameter parameter,final boolean isRegex) throws TestRunException{
		String recordedValue=parameter.getValue();
		if(parameter.getValue().startsWith("path=")){ //$NON-NLS-1$
			final String valString=",value=";
			final int valueIndex=parameter.getValue().indexOf(valString);
			String path=null;
			if(valueIndex>-1){
				path=parameter.getValue().substring("path=".length(),valueIndex); //$NON-NLS-1$
				recordedValue=parameter.getValue().substring(valueIndex+valString.length());
				if(recordedValue==null){
					ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.46",parameter)); //$NON-NLS-1$
					return false;
				}

				// Removes the routing suffix so that it is not taken as part of the expected
				// value.
				final int failStepIndex=recordedValue.indexOf(",failStep="); //$NON-NLS-1$
				if(failStepIndex>-1){
					recordedValue=recordedValue.substring(0,failStepIndex);
				}

				// The path is rewritten against the recorded and current descriptors only for
				// non-Perfecto Appium 1.x sessions that augment XPaths.
				if(driver.augmentXPaths() && !driver.isPerfecto() && Appium.isVersion1x(driver.getAppiumVersion())){
					path=UITargetUtils.getCurrentUITargetPath(path,webElementNode.getRecordedScreenDescriptor(),webElementNode.getJsonScreenDescriptor());
				}

				//get the target
				WebElement target;
				// Appium first scrolls or gestures the target into view, then waits for it.
				// Perfecto resolves it with both descriptors. Any other session type leaves target
				// null, which fails below.
				if(driver.isAppium()){
					driver.makeTargetVisible(webElementNode.getGestureContext(),path);
					target=MobileWebDriver.getWaitWebElement(driver.getInnerWebDriver(),path);
				}else if(driver.isPerfecto()){
					target=((PerfectoMobileSession)driver).getWaitWebElement(path,webElementNode.getJsonScreenDescriptor(),webElementNode.getRecordedScreenDescriptor());
				}else{
					//nothing we can do
					target=null;
				}

				if(target==null){
					ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.47",path)); //$NON-NLS-1$
					ts.setStateObject("AssertValueMinistepFailure",ts.getLastResponse()); //$NON-NLS-1$
					return false;
				}

				String runtimeValue=null;
				try {
					// Candidate sources are tried in order: element text, the "value" attribute,
					// then the JSON descriptor's value or, failing that, its name. A match returns
					// at once; an empty candidate or a mismatch falls through to the
					// position-based lookup.
					String candidate=null;
					try {
						candidate=target.getText();
					}catch (final ClassCastException e) {
						//ignored; the value is looked up from other sources below
					}
					if(StrUtil.isEmpty(candidate)){
						candidate=target.getAttribute("value");
					}
					if(StrUtil.isEmpty(candidate)){
						//try JSON
						webElementNode.setJsonScreenDescriptor(driver.getPageSource());
						final UITarget uiTarget=UITargetUtils.locateUITargetFromPath(path,webElementNode.getJsonScreenDescriptor());
						if(uiTarget!=null){
							candidate=uiTarget.getValue()==null ? uiTarget.getName() : uiTarget.getValue();
						}
					}
					if(StrUtil.isNotEmpty(candidate)){
						boolean retVal;
						if(isRegex){
							try {
								// Exact equality is tried before the regex, so an expected value
								// such as "Total (1)" still passes when the text matches
								// literally.
								if(recordedValue.equals(candidate)){
									retVal=true;
								}else{
									retVal=RegexUtil.findMatch(recordedValue,candidate)!=null;
								}
							}catch (final PatternSyntaxException e) {
								throw new TestRunException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.48",recordedValue),e); //$NON-NLS-1$
							}
						}else{
							retVal=recordedValue.equals(candidate);
						}
						if(retVal){
							final String message=ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.51",path,isRegex ? ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.49") : ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.50"),recordedValue,candidate); //$NON-NLS-1$ //$NON-NLS-2$
							ts.setLastResponse(message);
							ts.log(parameter.getKey(),message);
							return true;
						}
					}
					// the target value was not an attribute, so let's fetch the value as a text field or as a label

					// the target might change location so we need to get the current one

					final Point p=new Point(target.getLocation().getX()+(target.getSize().getWidth()/2),target.getLocation().getY()+(target.getSize().getHeight()/2));
					// The lookup point is the element's centre. For example, x=10 and width=100
					// give a point x of 60.
					final UITarget uitarget;
					uitarget=UITargetUtils.locateUITargetFromScreenshotPosition(p,webElementNode.getJsonScreenDescriptor(),null,((MobileWebDriver)driver.getInnerWebDriver()).getScreenTracker());

					// With no UITarget, the element text is used. With a UITarget, its name is
					// used when its value is empty and its type is not "textfield"; otherwise its
					// value is used, which may be empty for a text field.
					runtimeValue=uitarget==null ? target.getText() : !StrUtil.isNotEmpty(uitarget.getValue()) && !"textfield".equals(uitarget.getType()) ? uitarget.getName() : uitarget.getValue(); //$NON-NLS-1$
				}catch (final ClassCastException e) {
					//fall back to the name attribute of table cells
					if(driver.isAppium() && target.getTagName().equals("UIATableCell")){
						runtimeValue=target.getAttribute("name");
					}
					if(StrUtil.isEmpty(runtimeValue)){
						ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.47",path)); //$NON-NLS-1$
						ts.setStateObject("AssertValueMinistepFailure",ts.getLastResponse()); //$NON-NLS-1$
						return false;
					}
				}

				// A null value fails the ministep; an empty string is still compared below.
				if(runtimeValue==null){
					ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.55",path)); //$NON-NLS-1$
					ts.setStateObject("AssertValueMinistepFailure",ts.getLastResponse()); //$NON-NLS-1$
					return false;
				}

				boolean retVal;
				// This comparison has no exact-equality shortcut: a regex expected value is
				// matched only through findMatch.
				if(isRegex){
					try {
						retVal=RegexUtil.findMatch(recordedValue,runtimeValue)!=null;
					}catch (final PatternSyntaxException e) {
						throw new TestRunException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.48",recordedValue),e); //$NON-NLS-1$
					}
				}else{
					retVal=recordedValue.equals(runtimeValue);
				}
				// The message records pass or fail, the comparison mode, and both values. It is
				// logged in either case, and stored for makeMobileAssertion only on failure.
				final String message=ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.58",path,retVal ? ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.56") : ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.57"),isRegex ? ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.49") : ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.50"),recordedValue,runtimeValue); //$NON-NLS-1$ //$NON-NLS-2$
				ts.setLastResponse(message);
				ts.log(parameter.getKey(),message);
				if(!retVal){
					ts.setStateObject("AssertValueMinistepFailure",message); //$NON-NLS-1$
				}
				return retVal;
			}
			// The value has a "path=" prefix but no ",value=" part.
			ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.59",parameter)); //$NON-NLS-1$
			return false;
		}
		// The value does not start with "path=".
		ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.60",parameter)); //$NON-NLS-1$
		return false;
	}

	/**
	 * Parses "path=" and "failStep=" through ActionUtils; only the path is used. An empty or
	 * missing path sets a response and returns false.
	 */
	boolean assertVisible(final TestExec ts,final MobileSession driver,final Parameter parameter) throws TestRunException{
		final Map<String, String> params = ActionUtils.parseParams(parameter.getValue(), PATH, FAIL_STEP);
		final String path = params.get(PATH);

		if(!StrUtil.isEmpty(path)){

			// XPathHelper chooses the locator strategy for the path.
			final By by=XPathHelper.decideHowToFind(path);
			try{
				final WebElement target=driver.findElement(by);
				if(target==null){
					return false;
				}
				// With augmented XPaths, visibility comes from the freshly loaded JSON descriptor,
				// first by path. Except on PhoneGap, it then falls back to the element's top-left
				// corner rather than its centre. No UITarget counts as not visible.
				if(driver.augmentXPaths()){
					webElementNode.setJsonScreenDescriptor(driver.getPageSource()); // refresh page source
					UITarget uiTarget=UITargetUtils.locateUITargetFromPath(path,webElementNode.getJsonScreenDescriptor());
					if((uiTarget==null)&&!driver.isPhonegap()){
						//look up by position when the path lookup fails; skipped for PhoneGap
						final Point p=new Point(target.getLocation().getX(),target.getLocation().getY());
						uiTarget=UITargetUtils.locateUITargetFromScreenshotPosition(p,webElementNode.getJsonScreenDescriptor(),null,((MobileWebDriver)driver.getInnerWebDriver()).getScreenTracker());
					}
					return uiTarget==null ? false : uiTarget.isVisible();
				}

				//ScreenXML logic
				try{
					// Without augmentation, the cached screen XML decides visibility using the
					// path translated against the recorded descriptor; any Throwable becomes a
					// TestRunException with an empty message.
					final ScreenXml screenXml=driver.getCachedScreenXml();
					final String targetPath=driver.translateTargetPath(path,webElementNode.getRecordedScreenDescriptor());
					return screenXml.isTargetVisible(targetPath);
				}catch(final Throwable t){
					throw new TestRunException("",t); //$NON-NLS-1$
				}
			}catch(final NoSuchElementException e){
				//invisible
				return false;
			}
		}
		ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.63",parameter)); //$NON-NLS-1$
		return false;
	}

	/**
	 * Same "path=...,value=..." format as assertValue. The expected value is compared with the
	 * "checked" attribute, after any ",failStep=" suffix is removed from that expected value.
	 */
	boolean assertState(final TestExec ts,final MobileSession driver,final Parameter parameter) throws TestRunException{
		String recordedValue=parameter.getValue();
		if(parameter.getValue().startsWith(PATH+"=")){ //$NON-NLS-1$
			final String valString=",value=";
			final int valueIndex=parameter.getValue().indexOf(valString);
			String path=null;
			if(valueIndex>-1){
				path=parameter.getValue().substring((PATH+"=").length(),valueIndex); //$NON-NLS-1$
				recordedValue=parameter.getValue().substring(valueIndex+valString.length());
				if(recordedValue==null){
					ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.46",parameter)); //$NON-NLS-1$
					return false;
				}

				final int failStepIndex=recordedValue.indexOf(",failStep="); //$NON-NLS-1$
				if(failStepIndex>-1){
					recordedValue=recordedValue.substring(0,failStepIndex);
				}

				if(driver.augmentXPaths() && !driver.isPerfecto() && Appium.isVersion1x(driver.getAppiumVersion())){
					path=UITargetUtils.getCurrentUITargetPath(path,webElementNode.getRecordedScreenDescriptor(),webElementNode.getJsonScreenDescriptor());
				}

				//get the target
				WebElement target;
				if(driver.isAppium()){
					driver.makeTargetVisible(webElementNode.getGestureContext(),path);
					target=MobileWebDriver.getWaitWebElement(driver.getInnerWebDriver(),path);
				}else if(driver.isPerfecto()){
					target=((PerfectoMobileSession)driver).getWaitWebElement(path,webElementNode.getJsonScreenDescriptor(),webElementNode.getRecordedScreenDescriptor());
				}else{
					//nothing we can do
					target=null;
				}

				// A missing target is stored under the assertValue failure key, so
				// makeMobileAssertion reports it as detail.
				if(target==null){
					ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.47",path)); //$NON-NLS-1$
					ts.setStateObject("AssertValueMinistepFailure",ts.getLastResponse()); //$NON-NLS-1$
					return false;
				}
				try {
					// An empty or absent "checked" attribute is not a mismatch here; execution
					// falls through to the final not-path response.
					final String candidate=target.getAttribute("checked"); //$NON-NLS-1$
					if(StrUtil.isNotEmpty(candidate)){
						//case sensitive
						return candidate.equals(recordedValue);
					}
					//target does not have this attribute
				}catch (final ClassCastException e) {
					//attributes cannot be read for this element
					return false;
				}

			}
		}
		// Reached when the value lacks the "path=" prefix, lacks ",value=", or the target has no
		// "checked" attribute.
		ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.60",parameter)); //$NON-NLS-1$
		return false;
	}

	/**
	 * Builds the Assertion for a ministep. The next step defaults to "fail"; for
	 * "path=//x,value=1,failStep=cleanup" it becomes "cleanup". The detail comes from the
	 * "AssertValueMinistepFailure" state, or is empty if none is set.
	 */
	static Assertion makeMobileAssertion(final TestExec ts,final Parameter miniStepAssertion){
		String nextStepName="fail"; //$NON-NLS-1$
		final String value=miniStepAssertion.getValue();
		if(value.contains(FAIL_STEP)){
			nextStepName=value.substring(value.indexOf(FAIL_STEP_EQ)+FAIL_STEP_EQ.length());
		}
		final Assertion assertion=new MobileAssertion();
		assertion.setThen(nextStepName);
		assertion.setName(miniStepAssertion.getKey());
		assertion.setLog(miniStepAssertion.getValue());
		// Contact failures are stored under a different key, so they never appear as detail here.
		final String details=ts.getStateString("AssertValueMinistepFailure",""); //$NON-NLS-1$ //$NON-NLS-2$
		assertion.setValueDetail(details,details);
		return assertion;
	}

	/**
	 * Assertion with no configuration and no custom parameters whose evaluate always returns true;
	 * it carries only the name, log, next step and detail set by makeMobileAssertion.
	 */
	static class MobileAssertion extends Assertion{

		@Override
		protected boolean evaluate(final TestExec ts,final Object result){
			LOGGER.debug("Executing mobile assertion"); //$NON-NLS-1$
			return true; //lets miniSteps inside mobile libraries be treated as though they are assertions
		}

		@Override
		public void initialize(final Element e) throws TestDefException{
			//no configuration to read
		}

		@Override
		public ParameterList getCustomParameters(){
			return new ParameterList();
		}

		@Override
		public String getTypeName() throws Exception{
			return "MobileAssertion"; //$NON-NLS-1$
		}
	}

}
