package com.ca.calabs.bilby.substitution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Finds substrings of at least minLen shared by a request and a response, with one match per
 * response start position before conflict removal.
 */
public class FastCSFinder {
    private static final boolean debug = false;
    private final char[] rq;
    private final char[] rsp;
    private final int rqLen;
    private final int rspLen;
    private final int minLen;
    private boolean doexclude;
    private final HashSet<Character> excludeChars;
    private final boolean removeconflicts;
    private List<SymmetricField> matches;

    /**
     * Finds common strings between rq and rp;
     * 
     * @param rq
     * @param rsp
     * @param minLen
     * @param doexclude if true, use the excludeChars
     * @param exclude
     * @param removeconflicts removes conflicts by taking the longest of conflicting SymmetricFields
     */
    public FastCSFinder(char[] rq, char[] rsp, int minLen, boolean doexclude, char[] exclude,
                    boolean removeconflicts) {
        this.rq = rq;
        this.rsp = rsp;
        this.rqLen = rq.length;
        this.rspLen = rsp.length;
        this.minLen = minLen;
        // Exclusion is on only when a character set is given, so acceptString never receives a
        // null set.
        this.doexclude = doexclude && (exclude != null);
        if (doexclude && (exclude != null)) {
            excludeChars = new HashSet<Character>(exclude.length);
            for (int i = 0; i < exclude.length; i++) {
                excludeChars.add(exclude[i]);
            }
        }
        else {
            excludeChars = null;
        }
        this.removeconflicts = removeconflicts;
        matches = findCommonStrings2();
        if (this.removeconflicts) {
            matches = removeConflicts(matches);
        }
    }

    public FastCSFinder(char[] rq, char[] rsp, int minLen, boolean doexclude, char[] exclude) {
        this(rq, rsp, minLen, doexclude, exclude, true);
    }

    public FastCSFinder(char[] rq, char[] rsp, int minLen, char[] exclude) {
        this(rq, rsp, minLen, true, exclude);
    }

    public FastCSFinder(char[] rq, char[] rsp, int minLen) {
        // Passing a null exclude already leaves doexclude false; the assignment after it makes
        // that explicit.
        this(rq, rsp, minLen, null);
        this.doexclude = false;
    }

    /**
     * For each response position, finds the longest string of at least minLen characters
     * that also occurs in the request; among equally long matches the last request position wins.
     * Position pairs lying inside an already found match are skipped.
     */
        private List<SymmetricField> findCommonStrings2() {
          List<SymmetricField> table = new ArrayList<SymmetricField>();
          int i, k;
          int maxmatch;

          //This has an n^2 cost for space.
          boolean skip[][] = new boolean[rspLen][rqLen];
          
          for (i = 0; i < rspLen; i++) {
        	boolean[] skipi = skip[i];
            int matchlen=0;
            int matchRqStart=-1;
        	// Starting at minLen-1 means only matches of at least minLen can pass the later check;
        	// >= lets a later equal-length match replace an earlier one.
        	maxmatch=minLen-1;
            for(int local_j = 0; local_j < rqLen; local_j++){
            	if(skipi[local_j]){
            		continue; //goto next j
            	}
            	else{
		            //what is the longest contiguous match, m?
            		for(k=0;i+k<rspLen&&local_j+k<rqLen;k++){
		            	if(!(rsp[i+k]==rq[local_j+k])) break;
		            	//n.b. break exits 1st nested loop
		           }
		            matchlen=k;
		            // Marks the diagonal continuation of this match so shorter suffixes of the
		            // same run are not tested again from later rows.
		            for(k=1;k<matchlen;k++){//preparing to skip ahead
		            	skip[i+k][local_j+k]=true;
		            }
		            if(matchlen>=maxmatch) {
	        			// A match made only of excluded characters is rejected; one non-excluded
	        			// character is enough to accept it.
	        			if(!doexclude || acceptString(rsp, i, matchlen, excludeChars)){
			            	matchRqStart=local_j;
			            	maxmatch=matchlen;
		            }
		           }
            	}
            }//end inner for loop
            
            if(maxmatch>=minLen) {
            	table.add(new SymmetricField(i, matchRqStart, maxmatch));
            }
            
          }//end outer for loop
          return table;
        }

        // removeConflicts that does *not* require an inner loop
        // starts with shortest distance between rsppos offsets and works forwards
        // ie. looks at link between rsppos=0 and rsppos=1, then rsppos=1 and rsppos=2, etc
        static List<SymmetricField> removeConflicts(List<SymmetricField> matches) {

            // Zero or one match cannot conflict, so the list is returned unchanged.
            if(matches == null || matches.size() < 2){
            	return matches;
            }

	        List<SymmetricField> noconflicts = new ArrayList<SymmetricField>();
	        
	        SymmetricField prev = matches.get(0);
	        noconflicts.add(prev);
	        int prevctr = 0;
	
	        for(int i = 1; i< matches.size(); i++) {
	        	SymmetricField curr = matches.get(i);
	            // The input is in ascending rsppos order, so only overlap with the last kept field
	            // is checked; on a tie in length the earlier field stays.
	            if (prev.rsppos + prev.length > curr.rsppos) {
	                if (prev.length < curr.length) {
	                    // prevctr stays the index of the last kept entry, because the removal and
	                    // the append keep the list length the same.
	                    noconflicts.remove(prevctr);
	                    noconflicts.add(curr);
	                    prev = curr;
	                }
	            }
	            else {
	                //no conflict
	                noconflicts.add(curr);
	                prev = curr;
	                prevctr++;
	            }
	        }
	    
	    return noconflicts;
    }

        public List<SymmetricField> getMatches() {
            return matches;
        }
    
    private static final boolean acceptString(char[] str, int st, int len, HashSet<Character> excludeChars) {
        for (int i = st; i < st + len; i++) {
            // Returns true as soon as any character lies outside the excluded set.
            if (!excludeChars.contains(str[i])) {
                return true;
            }
        }
        return false;
    }
    
}
