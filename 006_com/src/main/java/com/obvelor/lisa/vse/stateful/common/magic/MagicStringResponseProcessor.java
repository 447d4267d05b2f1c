/*
 * Rewrites non-binary response bodies so that any text equal, ignoring case, to an eligible
 * request argument value becomes a magic-string property reference. A processor is bound to a
 * transaction with with(), optionally narrowed to one argument, and each process() call builds a
 * fresh inner worker. The worker joins the eligible values into one regex, collects match
 * positions, then walks the body character by character, tracking open {{= properties on a stack
 * so text already inside a magic string is kept. Bodies may then be pretty-printed as XML before
 * being written back, and request arguments are saved once any body changed.
 */
package com.obvelor.lisa.vse.stateful.common.magic;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.common.MagicStringGeneratorConstants;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;
import com.obvelor.util.types.ImmutablePair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagicStringResponseProcessor {
	/**
	 * Values for wordBoundary: START puts \b before the alternation, END puts it after, BOTH does
	 * both, and NONE or any other value adds neither.
	 */
	@NonNls public static final String NONE  = "none";
	@NonNls public static final String START = "start";
	@NonNls public static final String END   = "end";
	@NonNls public static final String BOTH  = "both";
	
	private static final Logger logger = LoggerFactory.getLogger(MagicStringResponseProcessor.class);
	/**
	 * Case-insensitive matching combined with the Unicode flags makes \b and case folding follow
	 * Unicode rules rather than ASCII only.
	 */
	private static final int regexFlags = (Pattern.MULTILINE|Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE|Pattern.UNICODE_CHARACTER_CLASS);
	/**
	 * Read once when the class loads; the property defaults to true, so large single-line XML
	 * bodies are reformatted unless it is switched off.
	 */
	private static boolean prettyPrintBigXmlResponses = Boolean.valueOf(Environment.getProperty("lisa.vse.response.xml.prettyprint.big", "true"));
	private static final String basicMagicStringSuffix = "*/}}";
	/**
	 * Total milliseconds spent in setBody across all instances; it only grows while debug logging
	 * is on.
	 */
	private static long cumulative = 0;

	private int minLength;
	private Collection<String> magicStringExclusionList;
	private String wordBoundary;
	private boolean magicStringXmlTags;
	private boolean prettyPrintXmlResponses;
	private Transaction txn;
	private Parameter arg;
	private boolean isAncestor = false;

	MagicStringResponseProcessor(int minLength, Collection<String> magicStringExclusionList, String wordBoundary,
			boolean magicStringXmlTags, boolean prettyPrintXmlResponses) {
		this.minLength = minLength;
		this.magicStringExclusionList = magicStringExclusionList;
		this.wordBoundary = wordBoundary;
		this.magicStringXmlTags = magicStringXmlTags;
		this.prettyPrintXmlResponses = prettyPrintXmlResponses;
	}

	public MagicStringResponseProcessor with(Transaction txn){
		this.txn = txn;
		return this;
	}

	public MagicStringResponseProcessor forArgument(Parameter argument){
		this.arg = argument;
		return this;
	}

	public MagicStringResponseProcessor forRequestArguments() {
		this.arg = null;
		return this;
	}

	public MagicStringResponseProcessor usingAncestorNaming() {
		isAncestor = true;
		return this;
	}

	public MagicStringResponseProcessor usingStandardNaming() {
		isAncestor = false;
		return this;
	}


	/**
	 * Processes every response of the bound transaction; with(txn) must have been called first or
	 * a state exception is thrown.
	 */
	public void process() {
		Preconditions.checkState(txn != null, "Must call with(txn) before calling process().");
		process(txn.getResponses());
	}

	public void process(List<Response> responses) {
		Preconditions.checkState(txn != null, "Must call with(txn) before calling process(List<Response>).");

		// A new worker per call keeps per-body state such as buffers, matches and the property
		// stack from leaking between calls; a null arg means all request arguments are searched.
		MagicStringResponseProcessorImpl msp;
		if(arg == null)
			msp = new MagicStringResponseProcessorImpl(txn, isAncestor);
		else
			msp = new MagicStringResponseProcessorImpl(arg, txn, isAncestor);
		msp.processResponses(responses);
	}

	@SuppressWarnings("UnqualifiedArrayAccess")
	private class MagicStringResponseProcessorImpl {
		private boolean isAncestor;
		private Transaction txn;
		private ParameterList reqArgs;
		/**
		 * Keyed by the lowercased value so that a case-insensitive regex match can be mapped back
		 * to its argument; for duplicate values the first argument wins.
		 */
		private Map<String, ArgMetaPair> valueToArg = new HashMap<>();
		private String regEx;
		private String currentBody = null;
		private List<MatchedStringPosition> matches;
		/**
		 * One entry per open {{= property at the current scan position, true when that property is
		 * a caseSensitiveReplace call.
		 */
		private Deque<Boolean> propStack;
		private boolean didReplace = false;
		private boolean didReplaceAny = false;
		private int matchIndex;
		private MatchedStringPosition nextMatch;

		private StringBuilder replacementStringCandidate;
		private StringBuilder magicStringedBuffer;
		/**
		 * Character at the current scan index, or '\0' once the index is one past the end of the
		 * body.
		 */
		private char c1;
		private String txnTag;

		MagicStringResponseProcessorImpl(Transaction txn, boolean isAncestor) {
			this.isAncestor = isAncestor;
			this.txn = txn;

			this.reqArgs = txn.getRequest().getArguments();
			Transaction parent = txn.getParent();
			// The parent's request arguments are paired with this request's by position, so the
			// nth argument's meta is the parent's nth argument.
			Iterator<Parameter> metas = parent == null? null : parent.getRequest().getArguments().iterator();
			buildArgRegexAndPopulateMap(reqArgs.iterator(), metas);
		}

		MagicStringResponseProcessorImpl(Parameter param, Transaction txn, boolean isAncestor) {
			this.isAncestor = isAncestor;
			this.txn = txn;
			// Only the given parameter is searched; reqArgs stays null, so saveUpdatedRequestArgs
			// writes nothing back in this mode.
			buildArgRegexAndPopulateMap(Iterators.forArray(param), null);
		}

		@SuppressWarnings({"UnqualifiedMethodAccess", "UnqualifiedStaticUsage"})
		private void buildArgRegexAndPopulateMap(Iterator<Parameter> arguments, Iterator<Parameter> metas) {
			// With no arguments regEx stays null, which makes processResponse skip every body.
			if(!arguments.hasNext()) return;
			StringBuilder regEx = new StringBuilder();
			if(START.equals(wordBoundary) || BOTH.equals(wordBoundary)) regEx.append("\\b");
			regEx.append("(?:");

			boolean needsOr=false;
			while(arguments.hasNext()){
				Parameter argument = arguments.next();
				// The meta iterator is advanced before the eligibility check so it stays aligned
				// with arguments even when one is skipped.
				Parameter metaArg = (metas != null && metas.hasNext()) ? metas.next() : null;
				if(!shouldMSArgument(argument)) continue;
				if(needsOr) regEx.append("|");
				else needsOr = true;

				String argVal = argument.getValue();
				if(!valueToArg.containsKey(argVal.toLowerCase())) {
					valueToArg.put(argVal.toLowerCase(), new ArgMetaPair(argument, metaArg));
				}
				// Values are quoted so regex metacharacters match literally; with BOTH and values
				// abc and xyz the result is \b(?:\Qabc\E|\Qxyz\E)\b.
				String quoted = Pattern.quote(argVal);
				regEx.append(quoted);
			}

			regEx.append(")");
			if(END.equals(wordBoundary) || BOTH.equals(wordBoundary)) regEx.append("\\b");
			this.regEx = regEx.toString();
		}

		/**
		 * Date-typed arguments, null values, values shorter than minLength (with minLength 3, "ab"
		 * is skipped) and values listed exactly in the exclusion list are left out.
		 */
		private boolean shouldMSArgument(Parameter argument) {
			ArgumentType type = ArgumentType.getType(argument);
			return (type.getDatePattern() == null &&
					argument.getValue() != null &&
					argument.getValue().length() >= minLength && !magicStringExclusionList.contains(argument.getValue()));
		}

		void processResponses(List<Response> responses) {
			responses.forEach(this::processResponse);
			// Request arguments are written back only after all responses are done and at least
			// one body was changed or reformatted.
			if(didReplaceAny) saveUpdatedRequestArgs();
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void processResponse(Response rsp) {
			if(regEx == null) return;

			if(rsp.isBinary()) return;
			String body = rsp.getBodyAsString();
			if(body == null || body.length() == 0) return;

			resetForNewBody(body);
			processBody();
			updateResponseBody(rsp);

			// Evaluated after updateResponseBody, so a body that was only reformatted also counts
			// as changed here.
			didReplaceAny = didReplaceAny || didReplace;
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void resetForNewBody(String body) {
			didReplace = false;
			propStack = new ArrayDeque<>();

			replacementStringCandidate = new StringBuilder();
			magicStringedBuffer = new StringBuilder();
			currentBody = body;
		}

		private void processBody() {
			logResponse();
			collectAllMatches();
			replaceMatches();
		}

		private void logResponse() {
			logger.trace("Original content = {}", currentBody);
			if(logger.isDebugEnabled()) {
				// Single-parameter mode has no reqArgs, so it reports one argument.
				int numArgs = (reqArgs==null)? 1 : reqArgs.size();
				logger.debug("Looking for all magic strings in body of length {} using {} argument{}",
						currentBody.length(), numArgs, (numArgs==1)? "" : "s");
				logger.debug("Searching using combined regex: {}", regEx);
			}
		}

		private void collectAllMatches() {
			Matcher m = RegexUtil.getPattern(regEx, regexFlags).matcher(currentBody);
			List<MatchedStringPosition> matches = new ArrayList<>();
			boolean looksLikeXml = XmlPayload.looksLikeXML(currentBody);

			while(m.find()) {
				int start = m.start();
				int end = m.end();
				// When XML tags are excluded, a match found inside markup in an XML-looking body
				// is dropped before replacement.
				if(!magicStringXmlTags && looksLikeXml && inAnXmlTag(start, end, currentBody)) continue;

				matches.add(new MatchedStringPosition(start, end));
			}

			if(logger.isDebugEnabled()) logger.debug("Found {} matches in the response body", matches.size());
			this.matches = matches;
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private boolean inAnXmlTag(int start, int end, String content) {
			boolean foundLessThan = false;
			boolean foundGreaterThan = false;

			for(int i=start; i >= 0; i--) {
				if(content.charAt(i)=='>') break;
				if(content.charAt(i)=='<') {
					foundLessThan = true;
					break;
				}
			}
			for(int i=end; i < content.length(); i++) {
				if(content.charAt(i)=='<') break;
				if(content.charAt(i)=='>') {
					foundGreaterThan = true;
					break;
				}
			}

			return foundLessThan && foundGreaterThan;
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void replaceMatches() {
			if(matches==null || matches.size()==0) return;

			matchIndex=0;
			nextMatch = matches.get(matchIndex);
			// Runs one step past the last character so a match ending at the end of the body still
			// reaches handleMatchEnd; once no match is pending, the rest of the body is copied
			// straight through.
			for(int i=0; i <= currentBody.length(); i++){
				if(nextMatch == null && i == currentBody.length()) break;
				if(nextMatch == null) magicStringedBuffer.append(currentBody.charAt(i));
				else processCharAtIndex(i);
			}
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void processCharAtIndex(int i) {
			getCurrentCharAndCheckPropDepth(i);

			// Characters before the match go to the output, those within [start, end) collect in
			// the candidate, and at index end the candidate is resolved.
			if(i < nextMatch.getStart()) {
				magicStringedBuffer.append(c1);
			} else if(i == nextMatch.getStart() || i < nextMatch.getEnd()) {
				replacementStringCandidate.append(c1);
			} else if(i == nextMatch.getEnd()) {
				handleMatchEnd(i);
			}
		}

		private void getCurrentCharAndCheckPropDepth(int i) 	{
			if(i < currentBody.length()) {
				updatePropertyStack(i);
				c1 = currentBody.charAt(i);
			} else c1 = '\0';
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void updatePropertyStack(int index) {
			char c1 = currentBody.charAt(index);
			char c2 = (index+1 < currentBody.length()) ? currentBody.charAt(index+1) : '\0';
			char c3 = (index+2 < currentBody.length()) ? currentBody.charAt(index+2) : '\0';

			if(isSecondCurlyOpenInARow(c1, c2, c3)) propStack.addFirst(isCaseSensitiveReplace(index));
			else if(isSecondCurlyCloseInARow(c1, c2)) {
				// An unmatched }} with no open property leaves the stack empty instead of
				// throwing.
				if(propStack.size() > 0) propStack.removeFirst();
			}
		}

		private boolean isSecondCurlyOpenInARow(char c1, char c2, char c3) {
			return c1=='{' && c2=='{' && c3=='=';
		}

		private boolean isSecondCurlyCloseInARow(char c1, char c2) {
			return c1=='}' && c2=='}';
		}

		private Boolean isCaseSensitiveReplace(int propStartIndex) {
			return currentBody.startsWith("{{=caseSensitiveReplace", propStartIndex);
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void handleMatchEnd(int i) {
			// Checked before moving on: at one past the end there is no real character to copy,
			// only the '\0' placeholder.
			boolean doWeNeedToAddLastCharToBuffer = (i < currentBody.length());
			replaceMatchIfNeeded(i);
			moveToNextMatch();
			if(doWeNeedToAddLastCharToBuffer) {
				// When the next match starts exactly where this one ended, for matches [3,6) and
				// [6,9), the character at 6 begins the next candidate instead of going to the
				// output.
				if(nextMatch!=null && i==nextMatch.getStart()) replacementStringCandidate.append(c1);
				else magicStringedBuffer.append(c1);
			}
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void replaceMatchIfNeeded(int i) {
			String replacementCandidate = replacementStringCandidate.toString();
			ArgMetaPair arg = valueToArg.get(replacementCandidate.toLowerCase());
			// Text containing }} or lying inside an existing magic string is copied through
			// unchanged rather than replaced again.
			boolean replaceCurrent = arg != null && shouldReplaceCurrent(replacementCandidate, i);

			if(replaceCurrent) {
				String magicStringName = computeMagicStringNameAndMarkAsMatch(arg);
				magicStringedBuffer.append(figureOurReplacementFromCurrent(replacementCandidate, magicStringName, arg.getArgument().getValue()));
				didReplace=true;
			} else {
				magicStringedBuffer.append(replacementCandidate);
			}
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private boolean shouldReplaceCurrent(String replacementStringCandidate, int i) {
			return (!replacementStringCandidate.contains("}}") &&
					!inMagicStringAlready(replacementStringCandidate, i));
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private boolean inMagicStringAlready(String replacementStringCandidate, int i) {
			return (propStack.size() > 0) && (propStack.peekFirst() || isMagicStringEnd(replacementStringCandidate, i));
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private boolean isMagicStringEnd(String replacementStringCandidate, int indexAfterCandidate) {
			String prefix = "/*"+replacementStringCandidate;
			String comparison = prefix+basicMagicStringSuffix;
			return currentBody.regionMatches(true, indexAfterCandidate-prefix.length(), comparison, 0, comparison.length());
		}

		private String computeMagicStringNameAndMarkAsMatch(ArgMetaPair pair) {
			ArgumentType type = ArgumentType.getType(pair.getArgument());
			type.setMagicString(true);

			// Ancestor naming keeps any existing session name or creates tag_key, and copies that
			// name to the parent's matching argument when it has none of its own.
			if(isAncestor) {
				String nameInSession = type.getNameInSession();
				if(nameInSession == null || nameInSession.length()==0) {
					nameInSession=getTxnTag()+"_"+pair.getArgument().getKey();
					type.setNameInSession(nameInSession);
				}
				ArgumentType metaType = (pair.getMeta()==null) ? null : ArgumentType.getType(pair.getMeta());
				if(metaType != null && StrUtil.isEmpty(metaType.getNameInSession())) metaType.setNameInSession(nameInSession);
				return nameInSession;
			} else return MagicStringGeneratorConstants.toLISAPropertyName(pair.getArgument().getKey(), true);
		}

		private String getTxnTag() {
			if(txnTag==null) txnTag = this.txn.getTag();
			return txnTag;
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private String figureOurReplacementFromCurrent(String replacementCandidate, String magicStringName, String argVal) {
			String replacement;
			// An exact-case match gets a plain property reference; argument Abc matched as ABC
			// instead yields a caseSensitiveReplace call with "ABC" and "Abc".
			if(replacementCandidate.equals(argVal)) {
				replacement = getMagicStringVariableString(magicStringName, argVal);
			} else {
				replacement = generateCaseSensitiveRuntimeRef(magicStringName, replacementCandidate, argVal);
			}
			return replacement;
		}

		// Produces {{=caseSensitiveReplace(name, "matched", "original");}} so the matched casing is kept at runtime
		@SuppressWarnings({"UnqualifiedStaticUsage", "UnqualifiedMethodAccess"})
		private String generateCaseSensitiveRuntimeRef(String magicStringName, String toBeReplaced, String originalValue) {
			return new StringBuilder()
					.append("{{=caseSensitiveReplace(").append(magicStringName)
					.append(", \"").append(escapeForQuotedLiteral(toBeReplaced))
					.append("\", \"").append(escapeForQuotedLiteral(originalValue)).append("\");")
					.append("}}")
					.append("").toString();
		}

		private String escapeForQuotedLiteral(String value) {
			// Backslashes are doubled first so the backslashes added for quotes are not doubled
			// again: a"b\c becomes a\"b\\c.
			return value.replace("\\", "\\\\").replace("\"", "\\\"");
		}

		@SuppressWarnings("UnqualifiedStaticUsage")
		private String getMagicStringVariableString(String variableName, String originalValue) {
			return new StringBuilder()
					.append("{{=").append(variableName).append(";")
					.append("/*").append(originalValue).append(basicMagicStringSuffix)
					.toString();
		}

		private void moveToNextMatch() {
			if(matchIndex + 1 < matches.size()) nextMatch = matches.get(++matchIndex);
			else nextMatch = null;

			// The candidate is cleared whether or not another match follows, so the next match
			// starts from an empty buffer.
			replacementStringCandidate.setLength(0);
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private void updateResponseBody(Response rsp) {
			// If nothing was replaced, magicStringedBuffer holds nothing, so the original body is
			// used.
			String bodyToUse = didReplace ? magicStringedBuffer.toString() : currentBody;

			if(needsReformatting(bodyToUse))
			{
				bodyToUse = XMLUtils.formatAsXMLIfItLooksLikeXML(bodyToUse);
				// Marking the body as changed ensures the reformatted text is set on the response
				// even when no magic string was inserted.
				didReplace = true;
			}
			setBodyWithLogging(rsp, bodyToUse);
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private boolean needsReformatting(String body) {
			// Pretty printing is requested when the flag is on and XML tags are not being
			// magic-stringed, or when the big-body rule applies.
			return (prettyPrintXmlResponses && !magicStringXmlTags) || (prettyPrintBigXmlResponses && needToForceFormat(body));
		}

		@SuppressWarnings("UnqualifiedMethodAccess")
		private  boolean needToForceFormat(String body) {
			// Forced only for bodies over 100*1024 = 102400 characters with no newline that look
			// like XML or have matching tags.
			return (
					body!=null &&
					(XMLUtils.looksMoreLikeXMLThanHTML(body) || XMLUtils.hasMatchingTags(body)) &&
					body.length() > 100*1024 &&
					!body.contains("\n")
				);
		}

		private void setBodyWithLogging(Response rsp, String bodyToUse) {
			// Bodies that were neither replaced nor reformatted are left untouched on the
			// response.
			if(!didReplace) return;

			long start = 0;
			if(logger.isDebugEnabled()) {
				logger.debug("New content length = {}", bodyToUse.length());
				start = System.currentTimeMillis();
			}

			rsp.setBody(bodyToUse);

			if(logger.isDebugEnabled()) {
				long t = System.currentTimeMillis() - start;
				cumulative+=t;
				logger.debug("Setting the body text took: {}, cumulative set time now: {}", t, cumulative);
			}
		}

		private void saveUpdatedRequestArgs(){
			if(reqArgs != null) txn.getRequest().setArguments(reqArgs);
		}
	}

	private static class MatchedStringPosition {
		private int start;
		private int end;

		MatchedStringPosition(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getEnd() {
			return end;
		}

		public int getStart() {
			return start;
		}
	}

	private static class ArgMetaPair extends ImmutablePair<Parameter, Parameter> {
		ArgMetaPair(Parameter argument, Parameter meta) {
			super(argument, meta);
		}

		Parameter getArgument() {
			return getOne();
		}

		Parameter getMeta() {
			return getTwo();
		}
	}
}
