/*
 * Element name matcher that accepts a verbose name, an optional compact name and any deprecated
 * names. validate turns a mismatch into the parser's bad tag error, reporting the verbose name.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.DocumentParser;

final class Tag extends Name {

    Tag(@NonNls String verbose) {
        this(verbose, null);
    }
    
    Tag(@NonNls String verbose, @NonNls String compact, @NonNls String... deprecated) {
        super(verbose, compact, deprecated);
    }

    /**
     * Matching is exact and case sensitive; for new Tag("transaction", "t"), both "transaction"
     * and "t" match but "Transaction" does not.
     */
    boolean isUs(String candidate) {
        if(verboseName.equals(candidate)) {
            return true;
        }

        // The compact name may be null, as with the single argument constructor.
        if(compactName != null && compactName.equals(candidate)) {
            return true;
        }
        
        if(deprecatedNames != null) {
            for(String name : deprecatedNames) {
                if(name.equals(candidate)) {
                    return true;
                }
            }
        }
            
        return false;
    }
    
    void validate(String candidate) {
        if(!isUs(candidate)) {
            DocumentParser.Context.throwBadTag(candidate, verboseName);
        }
    }
}
