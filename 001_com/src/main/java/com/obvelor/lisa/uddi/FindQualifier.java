/*
 * A fixed set of find-qualifier tokens, each carrying the key string that getKey and toString
 * return.
 */
package com.obvelor.lisa.uddi;

public class FindQualifier{
    public static final FindQualifier SORT_NAME_ASC = new FindQualifier("sortByNameAsc");
    public static final FindQualifier SORT_NAME_DESC = new FindQualifier("sortByNameDesc");
    public static final FindQualifier SORT_DATE_ASC = new FindQualifier("sortByDateAsc");
    public static final FindQualifier SORT_DATE_DESC = new FindQualifier("sortByDateDesc");
    public static final FindQualifier MATCH_CASE_SENSITIVE = new FindQualifier("caseSensitiveMatch");
    public static final FindQualifier MATCH_EXACT = new FindQualifier("exactNameMatch");
    
    private String key;
    /**
     * Private, so the six constants above are the only instances.
     */
    private FindQualifier(String key){
        this.key = key;
    }
    public String getKey(){
        return this.key;
    }
    @Override
    public String toString(){
        return getKey();
    }
}
