/*
 * Builds new responses for a new request by reusing recorded ones. Text shared between the
 * recorded request and each recorded response is found, the recorded request is aligned to the new
 * request, and each shared span in the response is overwritten with the matching span of the new
 * request. translate drives this per response: FastCSFinder yields the shared spans in ascending
 * response order, and calcCopyOps turns them into CopyOperations through the alignment mapping.
 * adjustCopyOps can then widen or narrow them, and doSubst splices the text. The static helpers
 * share no state; an instance only holds configuration.
 */
package com.ca.calabs.bilby.substitution;

import com.ca.calabs.bilby.Alignment;
import com.ca.calabs.bilby.AlignmentResult;
import com.ca.calabs.bilby.AlignmentUtil;
import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.Transformation;
import com.ca.calabs.bilby.nw.FixedAlignment;
import com.ca.calabs.bilby.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for:
 * <ol>
 * <li>substitution
 * <li>construction of new responses based on the similarities between a model request and the new request
 * </ol>
 * 
 * 
 */
public class Substitution implements Transformation {

    private static final Logger log = LoggerFactory.getLogger(Substitution.class);

    /**
     * Shortest shared string, in characters, that FastCSFinder reports as a match.
     */
    private final int minLen;

    /**
     * When true, and the alignment is not a FixedAlignment, the copy operations from calcCopyOps
     * are replaced by the gap-aware ones from adjustCopyOps.
     */
    private final boolean doAdjustSf;

    /**
     * True only when excludeChars is non-null and non-empty; otherwise FastCSFinder skips its
     * exclusion test.
     */
    private final boolean doexclude;

    private final Alignment alignmeth;

    /**
     * FastCSFinder keeps a span only if at least one of its characters lies outside this set, so
     * spans made up entirely of these characters are never substituted.
     */
    private final char[] excludeChars;

    public Substitution(int minLen, char[] excludeChars, Alignment alignmeth, boolean adjustSf) {
        this.minLen = minLen;
        this.doexclude = (excludeChars != null && excludeChars.length > 0);
        this.excludeChars = excludeChars;
        this.alignmeth = alignmeth;
        this.doAdjustSf = adjustSf;
    }

    /**
     * Passes adjustSf as true, so non-fixed alignments get adjusted copy operations.
     */
    public Substitution(int minLen, char[] excludeChars, Alignment alignmeth) {
        this(minLen, excludeChars, alignmeth, true);
    }

    @Override
    public List<Message> translate(Interaction anInteraction, Message newRequest) {
        List<Message> rsps = anInteraction.getResponses();
        // One new response is produced per recorded response, in the same order; the capacity of 1
        // only sets the starting size.
        List<Message> newrsps = new ArrayList<Message>(1);
        char[] newrqchars = newRequest.getData();
        // Matches are looked up against the interaction's recorded request, not against the new
        // request.
        char[] mrqchars = anInteraction.getRequest().getData();
        int rspcount = 0;

        log.debug("Alignment method=" + alignmeth.getClass());

        // With a FixedAlignment, calcCopyOps drops any match that would run past the end of the
        // new request, and adjustCopyOps is skipped.
        boolean isfixed = alignmeth instanceof FixedAlignment;
        for (Message rsp : rsps) {
            char[] rspchars = rsp.getData();
            
            // Matches come back ordered by response position, which doSubst relies on; this
            // constructor turns conflict removal on, so each overlapping adjacent pair is cut down
            // to its longer member.
            FastCSFinder csf = new FastCSFinder(mrqchars, rspchars, minLen, doexclude, excludeChars);
            List<SymmetricField> matches = csf.getMatches();
            
            // The mapping in the result takes each recorded-request index to an index in the new
            // request; it depends only on the two requests, not on rsp.
            AlignmentResult alignr = alignmeth.align(mrqchars, newrqchars);
            List<CopyOperation> copyops = calcCopyOps(alignr, matches, isfixed, newrqchars.length);

            if (!isfixed && doAdjustSf) {
                copyops = adjustCopyOps(copyops, matches, alignr, mrqchars, rspchars, newrqchars);
            }

            char[] newrspchars = doSubst(newrqchars, rspchars, copyops);

            // The new message gets the new request's destination as its first argument, its source
            // as the second, and the spliced text as its body.
            Message nrsp = new Message(newRequest.getDestination(), newRequest.getSource(), new String(newrspchars));

            newrsps.add(nrsp);

            // The check keeps the debug strings from being built when debug logging is off.
            if (log.isDebugEnabled()) {
                logSubstitution(rspcount, anInteraction.getRequest(), rsp, newRequest, nrsp, matches, alignr);
            }
            rspcount++;
        }
        return newrsps;
    }

    /**
     * 
     * @param copyops
     * @param matches
     * @param alignr
     * @param mrqchars
     * @param rspchars
     * @param newrqchars
     * @return a new list of CopyOperations with the same metadata (mrqidx, rspidx) and new index positions that
     *         accounts for gaps. For each match there is one CopyOperation in the new list.
     */
    protected List<CopyOperation> adjustCopyOps(List<CopyOperation> copyops, List<SymmetricField> matches,
            AlignmentResult alignr, char[] mrqchars, char[] rspchars, char[] newrqchars) {
		// copyops is read by the same index as matches, so it must hold at least matches.size()
		// entries; each output entry is rebuilt from the match and the alignment alone.
		List<CopyOperation> copyops2 = new ArrayList<CopyOperation>();
		Map<Integer, Integer> ralignMap = alignr.getMapping();
		for (int i = 0; i < matches.size(); i++) {
			SymmetricField sf = matches.get(i);
			int mrqidx = sf.getRqPos();
			int nrqidx = ralignMap.get(mrqidx);
			CopyOperation op2 = copyops.get(i);
			
			int nstart=nrqidx;
			
			//nstart logic
            if (alignr.isSeq1PrevGap(mrqidx)) {
            	// When isSeq1PrevGap holds inside the request, nstart stays at nrqidx unless the
            	// character just before the match equals the new character it maps to. In that
            	// case the copy starts right after that character. For example, map(3)=5, map(4)=8
            	// and equal characters give nstart=6, which pulls new positions 6 and 7 into the
            	// copy.
            	if(mrqidx>0){
	                if (mrqchars[mrqidx-1] ==  newrqchars[ralignMap.get(mrqidx-1)]) {
	                	nstart = ralignMap.get(mrqidx-1)+1;
	                }
            	}
            	else{
            		// A match at the very start of the recorded request copies from the start of
            		// the new request.
            		nstart = 0;
            	}
            }
            else{
                // Otherwise the start is the mapped position of the index that getNextSeq2NonGap
                // returns for the match start.
                int nongapstart = alignr.getNextSeq2NonGap(mrqidx);
                nstart = ralignMap.get(nongapstart);
            }
            
            // The default end is where the index one past the match lands, so the mapping needs
            // that key, which can equal mrqchars.length.
            int nend = ralignMap.get(mrqidx+sf.length);
            
            //nend logic
            if (alignr.isSeq1NextGap(mrqidx+sf.length-1)) {
                // When a recorded character follows the match, the end stays at that character's
                // mapped position if it equals the new character there, and otherwise moves one
                // back. For example, a match over 4..6 with map(7)=12 gives nend 12 or 11.
                // temp_idx always equals the index past the match here, because the test has
                // already bounded it.
                if (mrqidx+sf.length < ralignMap.size() && mrqidx+sf.length < mrqchars.length) {
                    int temp_idx = Math.min(mrqidx+sf.length, mrqchars.length-1);
                    if (mrqchars[temp_idx] == newrqchars[ralignMap.get(temp_idx)]) {
                        nend = ralignMap.get(temp_idx);
                    }
                    else {
                        nend = ralignMap.get(temp_idx) - 1;
                    }
                }
                else {
                    // With no recorded character after the match, the end is the mapped position
                    // of the last key, size()-1.
                    nend = ralignMap.get(ralignMap.size() - 1);
                }
            }

			// nlen may differ from sf.length; doSubst inserts nlen new-request characters in place
			// of sf.length response characters.
			int nlen = nend-nstart;
            // The fourth argument reduces to sf.getLength(), so the replaced response span is
            // always the whole match.
            op2 = new CopyOperation(nstart, sf.getRspPos(), nlen, sf.getRspPos()-sf.getRspPos()+sf.getLength());
            copyops2.add(op2);
		}

		return copyops2;
	}

    /**
     * Places each match at the new-request position of its recorded start. A match reaching past
     * the end of the new request is cut to fit when not fixed, or dropped when fixed. For example,
     * newrqlen 10, mapped start 7 and length 5 give a request length of 3 that replaces 5 response
     * characters. A mapped start beyond newrqlen gives a negative length, and the match is dropped
     * in either mode.
     */
    protected static final List<CopyOperation> calcCopyOps(AlignmentResult alignr, List<SymmetricField> matches,
                    boolean fixed, int newrqlen) {
        List<CopyOperation> copyops = new ArrayList<CopyOperation>();
        Map<Integer, Integer> seqmap = alignr.getMapping();
        Integer rqi,rqi2,rpj,len,len2;
        for (SymmetricField m : matches) {
            rqi = m.getRqPos();//current position in rq
            // Unboxing in the test below needs a mapping entry for every match start.
            rqi2 = seqmap.get(rqi);//position of current rq in newrq
            rpj = m.getRspPos();
            len = m.getLength();
            if (rqi2 + len > newrqlen){
                if (!fixed) {
                    len2 = (newrqlen - rqi2);
                }
                else {
                    len2 = -1;
                }
            }
            else {
                len2 = len;
            }
            if (len2 >= 0){
            	// The third argument is the request length and the fourth the response length, so
            	// a cut length lands on the request side.
            	copyops.add(new CopyOperation(rqi2, rpj, len2, len));
            }
        }
        return copyops;
    }
    
    /**
     * Walks the operations in order, with optr in the old response and nptr in the output.
     * Response text up to each operation's response position is kept, the operation's new-request
     * span is inserted, and getRspLen response characters are skipped; the tail is appended last.
     * For example, oldrsp "hi bob!", newrq "alice" and op(0, 3, 5, 3) give "hi alice!". Any
     * RuntimeException returns oldrsp unchanged.
     */
    protected static final char[] doSubst(char[] newrq, char[] oldrsp, List<CopyOperation> copyops) {
        try {
            // This starting size covers the usual case; safeCopy grows the buffer when a copy
            // would not fit.
            char[] buf = new char[oldrsp.length + newrq.length];
            int nptr = 0;
            int optr = 0;
            for (CopyOperation op : copyops) {
	            	
	                // this is the length of the preceding substring (may be zero).
	                int cpylen = op.getRspPos() - optr;
	                // An operation starting before optr gives a negative length, which skips the
	                // copy and moves both pointers back.
	                if (cpylen > 0) {
	                    buf = safeCopy(oldrsp, optr, buf, nptr, cpylen);
	                }
	
	                // move to next copy position 
	                nptr += cpylen;
	                optr += cpylen;
	
	                // do copy and substitution
	                cpylen = op.getRqLen();
	                int i0 = op.getRqPos();
	
	                // safeCopy may return a new array, so buf is reassigned after every call.
	                buf = safeCopy(newrq, i0, buf, nptr, cpylen);
	
	                nptr += cpylen;
	                // optr advances by the response length and nptr by the request length, so the
	                // new response can be longer or shorter than the old one.
	                optr += op.getRspLen();
	            
            }

            // catenate remainder
            int cpylen = oldrsp.length - optr;
            buf = safeCopy(oldrsp, optr, buf, nptr, cpylen);
            nptr += cpylen;

            // trim to size
            char[] newrsp = new char[nptr];
            // Copies out only the nptr characters written, dropping the spare capacity.
            System.arraycopy(buf, 0, newrsp, 0, nptr);

            return newrsp;

        }
        catch(RuntimeException e) {
        	e.printStackTrace();
            log.error("Exception in substitution of newrq: \"" //$NON-NLS-1$
                            + StringUtil.toPrintableString(String.valueOf(newrq)) + "\" into oldrsp: \"" //$NON-NLS-1$
                            + StringUtil.toPrintableString(String.valueOf(oldrsp)) + "\". " //$NON-NLS-1$
                            + "Reverting to oldrsp"); //$NON-NLS-1$
            // Falling back to the old response still lets translate produce one message per
            // recorded response.
            return oldrsp;
        }
    }
    
    /**
     * Copies up to cpylen elements from src into buf, growing buf when needed.
     * 
     * @param src char[] src
     * @param src_idx index of src where copy starts
     * @param buf
     * @param buf_idx index of buf where copy starts
     * @param cpylen amount of data to copy
     * @return buf (may be freshly allocated)
     */
    private static final char[] safeCopy(final char[] src, final int src_idx, char[] buf, final int buf_idx, int cpylen) {
        // The test uses >=, so the buffer also grows when the copy would end exactly at its end.
        if (buf_idx + cpylen >= buf.length) {
            buf = resize(buf, buf_idx, cpylen);
        }

        // Clips the length to what remains of src; a non-positive result copies nothing.
        cpylen = Math.min(cpylen, src.length - src_idx);
        if (cpylen > 0) {
            System.arraycopy(src, src_idx, buf, buf_idx, cpylen);
        }
        return buf;
    }
    
    
    /**
     * Performs the same splice as the list version, but takes each span straight from a
     * SymmetricField. The new-request text between the mapped start and the mapped index one past
     * the match replaces length response characters, with no cut to the new request's length and
     * no gap adjustment.
     */
    protected static final char[] doSubst(char[] newrq, char[] oldrsp, Map<Integer, Integer> seqmap,
                    List<SymmetricField> matches) {
        try {
            char[] buf = new char[oldrsp.length + newrq.length];
            int nptr = 0;
            int optr = 0;

            // copy/substitute matches
            for (SymmetricField m : matches) {
                int i0 = m.getRqPos();
                int j0 = seqmap.get(i0);
                int i1 = i0 + m.length;
                // Needs a mapping entry for the index one past the match end.
                int j1 = seqmap.get(i1);

                // this is the length of the preceding substring (may be zero).
                int cpylen = m.getRspPos() - optr;
                if (cpylen > 0) {
                    if (nptr + cpylen > buf.length) {
                        buf = resize(buf, nptr, cpylen);
                    }
                    System.arraycopy(oldrsp, optr, buf, nptr, cpylen);
                }

                // move to next copy position 
                nptr += cpylen;
                optr += cpylen;

                // do copy and substitution
                cpylen = j1 - j0;
                if (nptr + cpylen > buf.length) {
                    buf = resize(buf, nptr, cpylen);
                }
                System.arraycopy(newrq, j0, buf, nptr, cpylen);

                nptr += cpylen;
                // optr moves by the match length, while nptr moved by the mapped span j1 - j0.
                optr += i1 - i0;
            }

            // catenate remainder
            int cpylen = oldrsp.length - optr;
            if (nptr + cpylen > buf.length) {
                buf = resize(buf, nptr, cpylen);
            }
            System.arraycopy(oldrsp, optr, buf, nptr, cpylen);
            nptr += cpylen;

            // trim to size
            char[] newrsp = new char[nptr];
            System.arraycopy(buf, 0, newrsp, 0, nptr);

            return newrsp;

        }
        catch(RuntimeException e) {
        	e.printStackTrace();
            log.error("Exception in substitution of newrq: \"" //$NON-NLS-1$
                            + String.valueOf(newrq) + "\" into oldrsp: \"" //$NON-NLS-1$
                            + String.valueOf(oldrsp) + "\". " //$NON-NLS-1$
                            + "Reverting to oldrsp"); //$NON-NLS-1$
            return oldrsp;
        }
    }

    private static final char[] resize(char[] buf, int nptr, int cpylen) {
        // The new size is at least the old size plus cpylen, and at least one more than the needed
        // end; for example, length 10, nptr 8 and cpylen 5 give max(15, 14) = 15.
        int newsize = Math.max(buf.length + cpylen, nptr + cpylen + 1);
        char[] tmpbuf = new char[newsize];
        // Only the first nptr characters are carried over, since nothing has been written beyond
        // them.
        System.arraycopy(buf, 0, tmpbuf, 0, nptr);

        return tmpbuf;
    }

    /**
     * Logs the requests, the alignment, the recorded-to-new index mapping as i:j pairs, both
     * responses with their lengths, and each match with the response text it covers.
     */
    private static final void logSubstitution(int rspno, Message oldRq, Message oldRsp, Message newRq, Message newRsp,
                    List<SymmetricField> matches, AlignmentResult alignr) {

        log.debug("Reponse[" + rspno + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        log.debug("newRq =      " + newRq.printableBody()); //$NON-NLS-1$
        log.debug("oldRq =      " + oldRq.printableBody()); //$NON-NLS-1$

        char[] oldRqChars = oldRq.getData();
        char[] newRqChars = newRq.getData();
        StringBuffer sb = new StringBuffer();
        Map<Integer, Integer> seqmap = alignr.getMapping();

        log.debug("alignment=\n" + new AlignmentUtil(alignr, oldRqChars, newRqChars).printAlignment());
        sb = new StringBuffer();
        for (int i = 0; i < oldRqChars.length; i++) {
            sb.append("" + i + ":" + seqmap.get(i)); //$NON-NLS-1$
            if (i < oldRqChars.length - 1) {
                sb.append(", "); //$NON-NLS-1$
            }
        }
        log.debug("mapping={" + sb + "}"); //$NON-NLS-1$

        log.debug("oldRsp =     " + oldRsp.printableBody() + " [len=" + oldRsp.getDataAsString().length() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        log.debug("newRsp =     " + newRsp.printableBody() + " [len=" + newRsp.getDataAsString().length() + "]"); //$NON-NLS-1$ //$NON-NLS-2$

        for (SymmetricField m : matches) {
            // Each match must lie within the old response text, or substring throws.
            log.debug("symmetricField: " + m + "\"" + oldRsp.getDataAsString().substring(m.rsppos, m.rsppos + m.length) + "\""); //$NON-NLS-1$
        }
    }

}
