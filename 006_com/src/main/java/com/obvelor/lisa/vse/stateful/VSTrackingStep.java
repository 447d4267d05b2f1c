/*
 * Records how a virtual service answered one request. execute reads the current session, the
 * tracked response and the image and live responses from the test run state, and stores the image
 * response on the tracked response with properties substituted unless it is binary. In validation
 * or learning mode it also stores the live response and a comparison result. The tracked response
 * then goes to LearningModeHandler in learning mode, or to TrackingSupport otherwise, using the
 * stateless context when its conversation id is 0 and the session's tracked session otherwise. For
 * stateless requests the context must already be in state, as setUpForStatelessTracking puts it
 * there. initialize and writeSubXML load and save the property names and the error step.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.coordinator.LearningModeHandler;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.ValidationResult;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(
	nameKey = "com.obvelor.lisa.vse.stateful.VSTrackingStep.name",
	descriptionKey = "com.obvelor.lisa.vse.stateful.VSTrackingStep.description",
	moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
	category = "virtServEnvNodes",	
	controller = VSTrackingStepController.CLASS,
	editor     = VSTrackingStepEditor.CLASS,
	iconSmall  = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
	iconLarge  = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"
)
final public class VSTrackingStep extends VSNode implements CloneImplemented, StepWithErrorHandler {

    @NonNls
	final public static String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
	
	private static final Log log = LogFactory.getLog(VSTrackingStep.class);
	/**
	 * Resolved once, when the class loads.
	 */
	static final String TYPE_NAME = ModuleLegacy.resources.get("vse.tracking.step.name");
	
	/**
	 * State keys shared with other code: execute reads both, and it fails unless a tracked
	 * response has been stored under the second key beforehand.
	 */
	public static final String TRACKED_STATELESS_CONTEXT_PROPERTY = "lisa.vse.tracked.stateless.info";
	public static final String TRACKED_RESPONSE_PROPERTY = "lisa.vse.tracked.response.info";
	
	/**
	 * Preference keys through which the editor's PrefillCombo boxes remember the property names
	 * entered.
	 */
	static final String IMG_PROP_PREF_KEY = "lisa.vse.tracking.image.response.name";    
	static final String LIVE_PROP_PREF_KEY = "lisa.vse.tracking.live.response.name";
	
	/**
	 * initialize and writeSubXML must use the same tag names, or a saved step reloads with its
	 * defaults or nulls.
	 */
	private static final String IMAGE_RESPONSE_PROPERTY_TAG = "imageResponseProperty";
	private static final String LIVE_RESPONSE_PROPERTY_TAG = "liveResponseProperty";
	private static final String ON_EXCEPTION_TAG = "onExceptionStep";

	/**
	 * Builds a TrackedSession named "Stateless" for the image property and stores it under
	 * TRACKED_STATELESS_CONTEXT_PROPERTY, replacing any earlier one. It then sets the conversation
	 * id to 0, which is how execute later picks this context over the session.
	 */
	public static void setUpForStatelessTracking(final TestExec testExec,
	                                             final TrackedResponse trackedResponse,
	                                             final String imageResponseProperty,
	                                             final Request request) {
	
		final TrackedSession trackedSession = new TrackedSession("Stateless", imageResponseProperty);
		
		// The request and its metadata must not be null; the client id is copied only when it is
		// non-empty.
		final String clientId = request.getMetaData().get("lisa.vse.request.client.id");
		if (!StrUtil.isEmpty(clientId)) {
			trackedSession.setClientId(clientId);
		}
		
		testExec.setStateObject(TRACKED_STATELESS_CONTEXT_PROPERTY, trackedSession);
		// Conversation ID 0 marks the tracked response as stateless.
		trackedResponse.setConversationId(0);
	}

	/**
	 * Defaults for a new step; initialize keeps only the image default when its tag is missing.
	 */
	private String imageResponseProperty = "lisa.vse.image.response";
    private String liveResponseProperty  = "lisa.vse.live.response";
    private String onError               = "abort";


    
	public String getTypeName() {
		return TYPE_NAME;
	}

	/**
	 * @return the imageResponseProperty
	 */
	public String getImageResponseProperty() {
		return imageResponseProperty;
	}

	/**
	 * @param imageResponseProperty the imageResponseProperty to set
	 */
	public void setImageResponseProperty(final String imageResponseProperty) {
		this.imageResponseProperty = imageResponseProperty;
	}

	/**
	 * @return the liveResponseProperty
	 */
	public String getLiveResponseProperty() {
		return liveResponseProperty;
	}

	/**
	 * @param liveResponseProperty the liveResponseProperty to set
	 */
	public void setLiveResponseProperty(final String liveResponseProperty) {
		this.liveResponseProperty = liveResponseProperty;
	}
	
	@Override
	public String getOnError() {
		return onError;
	}

	@Override
	public void setOnError(final String stepName) {
		this.onError = stepName;
	}
	
	@Override
	public void initialize(final TestCase tc, final Element el) {
		final String imageProp = XMLUtils.findChildGetItsText(el, IMAGE_RESPONSE_PROPERTY_TAG);
		if (imageProp != null) {
			setImageResponseProperty(imageProp);
		}
		// Unlike the image property, these two are set from the lookup result directly, so a
		// missing tag replaces the default with whatever the lookup returns, possibly null.
		setLiveResponseProperty(XMLUtils.findChildGetItsText(el, LIVE_RESPONSE_PROPERTY_TAG));
		setOnError(XMLUtils.findChildGetItsText(el, ON_EXCEPTION_TAG));
	}

	@Override
	public void execute(final TestExec testExec) {
		try {
			// Pull all of the values from the test run session state
			final String livePropertyName  = getLiveResponseProperty();
			final ExecutionMode executionMode = ExecutionMode.getExecutionMode(testExec);
			final Session session = (Session) testExec.getStateObject("lisa.vse.current.session");
			final TrackedSession statelessContext = (TrackedSession) testExec.getStateObject(TRACKED_STATELESS_CONTEXT_PROPERTY);
			final TrackedResponse trackedResponse = (TrackedResponse) testExec.getStateObject(TRACKED_RESPONSE_PROPERTY);
			// May be null; in that case the tracked response's VS response is left as it was.
			final TransientResponse response = BaseRespondStep.getResponse(testExec, getImageResponseProperty());
			final TransientResponse liveResponse;
			// The live lookup is skipped when no live property name is set; the editor saves an
			// empty name as null.
			if (!StrUtil.isEmpty(livePropertyName)) {
				liveResponse = BaseRespondStep.getResponse(testExec, livePropertyName);
			} else {
				liveResponse = null;
			}
			
			// Validate the gathered values
			if (executionMode == null)
				throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSTrackingStep.str.1"), null);
			// Each failed check throws TestRunException, which the catch below reports as a node
			// failure. A conversation id of 0 needs the stateless context, and a positive id needs
			// the session.
			if (trackedResponse == null)
				throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSTrackingStep.str.2"), null);
			if (trackedResponse.getConversationId() == 0 && statelessContext == null)
				throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSTrackingStep.str.3"), null);
			if (trackedResponse.getConversationId() > 0 && session == null)
				throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSTrackingStep.str.4"), null);
			// Validation and learning both compare against the live reply, so it must exist in
			// those modes.
			if (liveResponse == null && (executionMode == ExecutionMode.VALIDATION || executionMode == ExecutionMode.LEARNING))
				throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSTrackingStep.str.5"), null);
			
			// Set the image response on the TrackedResponse object
			if (response != null) {
				// Body substitution is applied to a new TransientResponse built from response, not
				// to response itself, and that copy is serialized as the stored image.
				final TransientResponse trackedImageResponse = new TransientResponse(response);
				trackedImageResponse.setBody(parseResponseIfNotBinary(testExec, trackedImageResponse));
				
				trackedResponse.setVSResponse(Streamer.toXML(trackedImageResponse));
			}
			
			// Now update the TrackedResponse with live response information if we have it
			if (executionMode == ExecutionMode.VALIDATION || executionMode == ExecutionMode.LEARNING) {
				
				// The image body for comparison is parsed again from the original response. For a
				// binary or null response this gives the raw body or null.
				setLiveResponseInfo(testExec, trackedResponse, liveResponse, parseResponseIfNotBinary(testExec, response));
			}
			
			// Write the tracked response if we're not running in learning mode.
			// In learning mode this work is done by the learner.
			if (executionMode == ExecutionMode.LEARNING) {
				LearningModeHandler.learnFrom(testExec, trackedResponse);
			} else {
				// Conversation id 0 selects the stateless context; any other id uses the current
				// session's tracked session.
				TrackingSupport.writeTrackingInfo(
						testExec, 
						trackedResponse.getConversationId() == 0 ? statelessContext : session.getTrackedSession(), 
						trackedResponse);
			}
				
			// Copy the live response into the response property if we're
			// in validation or learning mode.
			if (liveResponse != null && (executionMode == ExecutionMode.VALIDATION || executionMode == ExecutionMode.LEARNING)) {
				// Copies the live object into lisa.vse.response so that later steps see the real
				// reply instead of the image.
				testExec.setStateObject(
					"lisa.vse.response", 
					testExec.getStateObject(livePropertyName));
			}
		} catch (Throwable th) {
			// Catches every Throwable, including the checks above. It logs it and raises a
			// node-failed event that carries the onError step name.
			log.error("An error occurred executing a virtual service tracking step.", th);
			raiseNodeFailedEvent(testExec, getOnError(), getName(), th.toString(), th, true);
		}
	}
	
	/**
	 * Returns null for a null response and the raw body for a binary one. A text body has state
	 * properties substituted through parseInState.
	 */
	private String parseResponseIfNotBinary(final TestExec testExec, final TransientResponse response) {
		
		String returnVal = null;
		
		if (response != null) {
			if (response.isBinary()) {
				returnVal = response.getBodyAsString();
			} else {
				returnVal = testExec.parseInState(response.getBodyAsString());
			}
		}
		
		return returnVal;
	}
	
	/**
	 * Compares the image body with the parsed live body. For example, "a" vs "a" gives MATCH, "a"
	 * vs "b" gives BODY_MISMATCH, and a null image with a non-null live body also gives
	 * BODY_MISMATCH. An unknown interaction gives NAVIGATION_MISMATCH whatever the bodies were.
	 */
	private void setLiveResponseInfo(final TestExec testExec, final TrackedResponse trackedResponse,
	                                 final TransientResponse liveResponse,
	                                 final String imageResponseBody) {

		final String liveResponseBody = parseResponseIfNotBinary(testExec, liveResponse);
		ValidationResult validationResult = ValidationResult.MATCH;
		
		// If we have a live response then we need to report back what happened.
		// First set the live response on the TrackedResponse already in hand.
		trackedResponse.setLiveResponse(testExec.parseInState(Streamer.toXML(liveResponse)));
		
		// Now for the validation result.  First check body mismatch.
		if ((imageResponseBody == null && liveResponseBody != null) ||
                        (imageResponseBody != null && !imageResponseBody.equals(liveResponseBody))) {
				validationResult = ValidationResult.BODY_MISMATCH;
		}
		
		// If this was an unknown interaction then it's a navigation mismatch.
		// Overwrite any body mismatch that happened above.
		if (trackedResponse.isUnknown()) {
			validationResult = ValidationResult.NAVIGATION_MISMATCH;
		}
		
		// Set validation result before continuing
		trackedResponse.setValidationResult(validationResult);
	}

	/**
	 * Each tag is written only when its value is non-null, so a step with no live property saves
	 * no live tag.
	 */
	@Override
	public void writeSubXML(final PrintWriter out) {
		// First the response property names
		if (getImageResponseProperty() != null) {
			XMLUtils.streamTagAndChild(out, IMAGE_RESPONSE_PROPERTY_TAG, getImageResponseProperty());
		}
		if (getLiveResponseProperty() != null) {
			XMLUtils.streamTagAndChild(out, LIVE_RESPONSE_PROPERTY_TAG, getLiveResponseProperty());
		}
		
		// Now the optional onExceptionStep
		if (getOnError() != null) {
			XMLUtils.streamTagAndChild(out, ON_EXCEPTION_TAG, getOnError());
		}
	}

}
