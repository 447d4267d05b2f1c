/*
 * Parses an HTML string into a tree of pooled HTML_Node objects holding HTML_Tag objects, then
 * lets callers walk that tree in depth-first tree order or through the children of the current
 * node. load copies the page into a char array and an upper-cased twin. init then wraps the page
 * in HTML tags if needed, pulls tags one at a time with makeTag, and builds nodes recursively in
 * makeNode; tag() looks ahead for a close tag to decide whether a tag may hold children. Scanning
 * state is the cursor work into page plus saveClose, and walking state is currentNode, the history
 * stack and the leaf enumeration. Nodes, tags and string buffers are checked out of per-instance
 * tracked pools that wrap static shared pools.
 */
package com.obvelor.util.html;

import com.obvelor.util.ObjectPool;
import com.obvelor.util.ObjectPoolTracked;
import com.obvelor.util.StreamHelp;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Stack;

import org.apache.log4j.Category;

public class HTML_Parser {
    /**
     * Logger used for timing, parse-error and trace messages; most trace output also needs
     * enableDebug.
     */
    static Category cat = Category.getInstance( "com.obvelor.lisa.util.html.HTML_Parser" );

    /**
     * Starting sizes handed to the shared pools built in the static block.
     */
    protected static final int INIT_NODES = 512;
    protected static final int INIT_TAGS = 512;
    protected static final int INIT_STRINGS = 1024;

    /**
     * Set by the static block whenever the debug system property exists, whatever its value; it
     * gates the per-tag trace messages in makeNode, isGroup and nextNode.
     */
    public static boolean enableDebug = false;

    /**
     * Each static bucket is shared by every parser, while the tracked pool beside it belongs to
     * one instance and is what init and destroy reset.
     */
    protected static ObjectPool nodePoolBucket;
    protected ObjectPoolTracked nodePool;

    protected static ObjectPool tagPoolBucket;
    protected ObjectPoolTracked tagPool;

    protected static ObjectPool stringPoolBucket;
    protected ObjectPoolTracked stringPool;

    /**
     * Wraps the shared buckets; if the static block failed to build them, the buckets are null
     * here.
     */
    public HTML_Parser() {
        nodePool = new ObjectPoolTracked( nodePoolBucket );
        tagPool = new ObjectPoolTracked( tagPoolBucket );
        stringPool = new ObjectPoolTracked( stringPoolBucket );
    }


    /**
     * Walk-only view over an existing tree: it creates no pools, and the nodes whose child
     * enumerations it resets and advances are the same objects its creator holds.
     */
    private HTML_Parser( HTML_Node in ) {
        top = in;
        reset();
    }


    /**
     * Null or empty input returns at once, so the tree from any earlier load stays in place.
     */
    public void load( String page ) {
        if ( page == null ) {
            return;
        }
        if ( page.length() < 1 ) {
            return;
        }

        setPage( page );
        init();
    }


    private void nullPage() {
        pageUC = null;
        page = null;
    }


    /**
     * Keeps page and pageUC the same length with matching indexes, so a hit found in pageUC is an
     * index into page.
     */
    private void setPage( String page ) {
        if ( page != null ) {
            this.page = page.toCharArray();
            pageUC = page.toCharArray();
            for ( int i = 0; i < pageUC.length; ++i ) {
                pageUC[ i ] = Character.toUpperCase( pageUC[ i ] );
            }
        } else {
            nullPage();
        }
    }


    /**
     * Unlike the String overload, this keeps the caller's array as page and upper-cases only the
     * clone.
     */
    private void setPage( char[] page ) {
        if ( page != null ) {
            this.page = page;
            pageUC = page.clone();
            for ( int i = 0; i < pageUC.length; ++i ) {
                pageUC[ i ] = Character.toUpperCase( pageUC[ i ] );
            }
        } else {
            nullPage();
        }
    }


    // Move pools data into free list, and null all objects.
    protected void finalize() {
        // destroy nulls each pool after resetting it, so a second call finds nothing left to
        // reset.
        destroy();
    }


    /**
     * Leaves this parser with no pools; main builds a fresh parser after calling it rather than
     * reusing this one.
     */
    public synchronized void destroy() {
        if ( nodePool != null ) {
            nodePool.reset();
            nodePool = null;
        }
        if ( tagPool != null ) {
            tagPool.reset();
            tagPool = null;
        }
        if ( stringPool != null ) {
            stringPool.reset();
            stringPool = null;
        }
    }


    public HTML_Tag getCurrentTag() {
        return currentTag;
    }


    public HTML_Node getCurrentNode() {
        return currentNode;
    }


    /**
     * Initializes the parser
     */
    protected void init() {
        // Any Throwable ends the parse early and goes to dumpDebug; currentNode was cleared first
        // and reset is skipped, so next returns null after a failure.
        try {
            long time = System.currentTimeMillis();

            // Reset all vars to uninitialized state
            top = null;
            currentNode = null;
            currentTag = null;
            history.clear();
            // work must start at 0 because every search below scans forward from work.
            work = 0;
            leaf = null;
            currentLeaf = null;
            // Dotted position label stamped on each tag; makeNode extends and trims it as it
            // recurses.
            leafNumber = "1";
            saveClose = null;

            // reset all pools
            if ( nodePool != null ) {
                nodePool.reset();
            }
            if ( tagPool != null ) {
                tagPool.reset();
            }
            if ( stringPool != null ) {
                stringPool.reset();
            }

            // just to prepend root html node
            if ( (page != null) && (indexOfUpperCased( "<HTML" ) < 0) ) {
                String insert = "<HTML>";
                char[] newpage = new char[ page.length + insert.length() ];
                insert.getChars( 0, insert.length(), newpage, 0 );
                System.arraycopy( page, 0, newpage, insert.length(), page.length );
                setPage( newpage );
            }

            // append ending html tag
            if ( (page != null) && (indexOfUpperCased( "</HTML>" ) < 0) ) {
                String insert = "</HTML>";
                char[] newpage = new char[ page.length + insert.length() ];
                insert.getChars( 0, insert.length(), newpage,
                        newpage.length - insert.length() );
                System.arraycopy( page, 0, newpage, 0, page.length );
                setPage( newpage );
            }

            // The first tag of the page; for a wrapped page this is the inserted HTML tag.
            HTML_Tag workTag = makeTag();

            // This search runs from work, which is now past the first tag, so it is true only when
            // another "<HTML" follows, such as after a DOCTYPE. Tags are then skipped until one
            // named HTML becomes the root.
            if ( indexOfUpperCased( "<HTML" ) > 0 ) {
                // Advance tag until we find the first one we care about
                do {
                    if ( equalsIgnoreCase( workTag.getNameSB(), "HTML" ) ) {
                        break;
                    }
                    workTag = makeTag();
                } while ( workTag != null );
                if ( workTag == null ) {
                    return;
                }
            }

            // makeNode consumes every tag inside a grouped root; any tags still left afterwards
            // are attached as extra children of top.
            if ( workTag != null ) {
                top = makeNode( null, workTag );
                HTML_Tag more;
                do {
                    more = makeTag();
                    if ( more == null ) {
                        break;
                    }
                    top.getChildren().addElement( makeNode( top, more ) );
                } while ( true );
            }

            // Points the walk cursor at the new root and clears history and leaf state.
            reset();
            time = System.currentTimeMillis() - time;
            if ( cat.isDebugEnabled() ) {
                cat.debug( "Parse took " + time + " millis" );
            }
        } // We ignore errors and continue on
        catch ( Throwable tw ) {
            dumpDebug( tw );
        }
    }


    /**
     * Write a debug message to the log
     */
    private void dumpDebug( Throwable tw ) {
        // Without DEBUG only a generic notice is logged; with DEBUG the whole page text is logged
        // after the cursor position.
        if ( !cat.isDebugEnabled() ) {
            cat.info( "Error parsing HTML page."
                    + " Please check your HTML."
                    + "  Turn on DEBUG for more info." );
            return;
        }

        String p = "";
        if ( page != null ) {
            p = new String( page );
        }
        StringBuffer sb = (new StringBuffer( 1024 )).append( work ).append( " -> " );
        sb.append( "Error parsing HTML at work position " ).append( p );
        cat.debug( sb.toString() );
    }


    /**
     * Return the next Tag in the parsed Page
     * based on tree order unless noted otherwise
     */
    public HTML_Tag next() {
        return next( true, null );
    }


    /**
     * true==Tree Order match
     * false==Leaf Order match
     */
    public HTML_Tag next( boolean treeOrder ) {
        return next( treeOrder, null );
    }


    /**
     * Tree order match
     */
    public HTML_Tag next( String tag ) {
        return next( true, tag );
    }


    /**
     * true==Tree Order match
     * false==Leaf Order match
     * Return null if end of document
     */
    public HTML_Tag next( boolean treeOrder, String tag ) {
        // Null before any successful load, after a failed parse, or once reset found no root.
        if ( currentNode == null ) {
            return null;
        }

        if ( treeOrder ) {
            if ( tag == null ) {
                return treeOrder();
            } else {
                return treeOrder( tag );
            }
        } else {
            if ( tag == null ) {
                return leafSearch();
            } else {
                return leafSearch( tag );
            }
        }
    }


    /**
     * Whether more nodes remain, including those saved in history
     */
    public boolean hasMoreNodes() {
        // History holds only nodes that still had unvisited children when they were pushed, so a
        // non-empty stack means tree order has more to give.
        if ( currentNode == null ) {
            return false;
        }
        if ( currentNode.getChildEnum().hasMoreElements() ) {
            return true;
        }
        if ( history.empty() ) {
            return false;
        }
        return true;
    }


    /**
     * reset to point to root, root IS also the object
     */
    public void reset() {
        // Rewinds only the walk; the scan cursor work and the tree itself are left as they are.
        if ( top != null ) {
            currentNode = top;
            currentNode.resetChildEnum();
            currentTag = currentNode.getContent();
        } else {
            currentNode = null;
        }

        history.clear();
        currentLeaf = null;
        leaf = null;
    }


    /**
     * get the count (order number) in the page
     */
    public int getCountFromTop( HTML_Tag t ) {
        // Ordinal of t among the tags with its name in tree order, counting from 1. Example: for
        // the third P met in the walk, the loop runs three times and returns 3, or -1 if the walk
        // ends first.
        HTML_Parser p = new HTML_Parser( top );
        int count = 0;
        HTML_Tag thisTag;
        do {
            ++count;
            // Matches by name first, then compares with equals to tell same-named tags apart.
            thisTag = p.next( true, t.getName() );
            if ( thisTag == null ) {
                if ( cat.isDebugEnabled() ) {
                    cat.debug( "getCountFromTop() couldn't find the tag given" );
                }
                return -1;
            }
        } while ( !thisTag.equals( t ) );
        return count;
    }


    /**
     * Returns an array of HTML_Nodes. Starts at the node of the specified
     * HTML_Tag and returns the path from that HTML_Tag back to the top
     * of the document (like a drill-up gesture)
     *
     * @param t the tag to start from
     *
     * @return an array of HTML_Node objects
     */
    public HTML_Node[] getPathToTopOf( HTML_Tag t ) {
        // The result lists ancestors only, nearest first. Example: a P inside BODY inside HTML
        // gives [BODY, HTML], and the root itself gives an empty array.
        if ( (t.getNode() == null)
                || (t.getNode().getParent() == null) ) {
            return new HTML_Node[0];
        }

        LinkedList ll = new LinkedList();

        HTML_Node check = t.getNode();
        HTML_Node parent;

        // Stops at the first node with no parent, which is the root, or the root of a subtree made
        // by getSubTree.
        while ( check != null ) {
            parent = check.getParent();
            if ( parent == null ) {
                // we reached the top of the tree
                break;
            }
            ll.add( parent );
            check = parent;
        }

        HTML_Node[] nodes = (HTML_Node[]) ll.toArray( new HTML_Node[ ll.size() ] );

        return nodes;
    }


    /**
     * get the current node as a tree of its own
     * *WARNING* This treats the current object, the root
     * of the subtree as the root (top) being returned.
     *
     */
    public HTML_Parser getSubTree() {
        return getSubTree( false );
    }


    /**
     * get a pointer to working HTML_Node as a tree to parse
     * <b>fromTop</b> indicates that the root of
     * the tree will be what HTML_Parser was first loaded with
     */
    public HTML_Parser getSubTree( boolean fromTop ) {
        // The new root takes the source's tag and children but gets no parent, so walks and
        // getPathToTopOf stop at it.
        HTML_Node newNode = (HTML_Node) nodePool.checkOut();
        HTML_Node fromNode = (fromTop ? top : currentNode);
        newNode.setContent( fromNode.getContent() );
        newNode.setParent( null );
        // The children container from the source is handed over as is; the nodes below are not
        // rebuilt.
        newNode.setChildren( fromNode.getChildren() );
        return new HTML_Parser( newNode );
    }


    /**
     * Whether the current node has more leaves
     */
    public boolean hasMoreLeaves() {
        // Uses the same child enumeration that tree order advances, so children already walked
        // past are not counted.
        if ( currentNode == null ) {
            return false;
        }
        return currentNode.getChildEnum().hasMoreElements();
    }


    /**
     * Return the number of leaves for the current node
     */
    public int count() {
        // Counts every child of the current node, unlike hasMoreLeaves, which looks only at what
        // the enumeration has left.
        if ( currentNode == null ) {
            return 0;
        } else {
            return currentNode.getChildren().size();
        }
    }


    /**
     * Attempt to clear out any extraneous text and prepare for a tag
     */
    protected HTML_Tag makeTag() {
        // Returns null at end of page, after nullPage, or when an end tag has no '>', and init and
        // makeNode treat null as the end of all tags.
        if ( page == null ) {
            return null;
        }

        // skip text (if any) until '<'
        while ( (work < page.length) && (page[ work ] != '<') ) {
            ++work;
        }

        if ( work >= page.length ) {
            return null;
        }

        // When '<' is the last character, the look at work + 1 goes past the array and the
        // Throwable catch in init ends the parse.
        if ( (page[ work ] == '<') && (page[ work + 1 ] == '/') ) {
            work += 2;
            return endTag();
        }
        if ( page[ work ] == '<' ) {
            ++work;
            return tag();
        }
        return noNameTag();
    }


    /**
     * Builds one node and, when the tag is a group, reads following tags as its children until a
     * matching close tag or end of input. Recursion depth follows the nesting of the page.
     */
    protected HTML_Node makeNode( HTML_Node parent, HTML_Tag in ) {
        int leafCount = 0;
        HTML_Tag theTag;

        HTML_Node theNode = (HTML_Node) nodePool.checkOut();
        theNode.setContent( in );
        theNode.setParent( parent );
        // Example: the second child of the first child of the root gets "1.1.2": the parent
        // appends ".2" just before recursing, and the child's trimLeafNumber restores the parent's
        // label afterwards.
        in.number = leafNumber;

        // group was set in tag() by isGroup; tags without it become leaf nodes and never read
        // further tags here.
        boolean hasLeaves = in.group;
        if ( cat.isDebugEnabled() && enableDebug ) {
            cat.debug( "making Node: " + in.getName() + " and it "
                    + (hasLeaves ? "does" : "does NOT") + " have leaves." );
        }

        while ( hasLeaves ) {
            theTag = null;

            // saveClose holds a close tag that ended a child; the parent must see it before
            // reading anything new.
            if ( saveClose == null ) {
                theTag = makeTag();
                if ( cat.isDebugEnabled() && (theTag != null) && enableDebug )
                    cat.debug( in.getName() + " leaf tag " + theTag.getName() );
            } else {
                if ( enableDebug && cat.isDebugEnabled() ) {
                    cat.debug( "saveClose on " + saveClose.getName() );
                }
                // Cleared right away so the same close tag is not used twice.
                theTag = saveClose;
                saveClose = null;
            }

            if ( theTag == null ) {
                // We're done makin' leaves
                if ( cat.isDebugEnabled() && enableDebug ) {
                    cat.debug( "theTag is null" );
                }
                hasLeaves = false;
                continue;
            }

            // A close tag with this node's name ends this node and is passed up through saveClose.
            // There the parent compares it with its own name, so one close tag also ends an
            // enclosing node of the same name; a close tag that matches neither is dropped and the
            // loop goes on.
            if ( theTag.close ) {
                if ( cat.isDebugEnabled() && enableDebug ) {
                    cat.debug( "this is a close tag, so we're rolling up." );
                }
                // Test for a recursive condition we can handle here
                if ( equalsIgnoreCase( theTag.getNameSB(), in.getNameSB() ) ) {
                    hasLeaves = false;
                    saveClose = theTag;
                    continue;
                } else if ( equalsIgnoreCase( in.getNameSB(), "HTML" ) ) {
                    // unmatched close tags are skipped
                    continue;
                }

            } else {
                if ( cat.isDebugEnabled() && enableDebug ) {
                    cat.debug( "going to make a Node from this tag" );
                }
                // leafCount starts at 0 for each node, so children are numbered 1, 2, 3 in the
                // order they are read.
                leafNumber += "." + (++leafCount);
                theNode.getChildren().addElement( makeNode( theNode, theTag ) );
            }
        }
        // Removes the last segment this node's parent appended; the root's "1" has no dot and is
        // kept.
        trimLeafNumber();
        if ( cat.isDebugEnabled() && enableDebug ) {
            cat.debug( "Finished Node: " + in.getName() );
        }
        return theNode;
    }


    /**
     * Pre-order step: go down to the next unvisited child of the current node, or else resume from
     * the most recent node saved in history.
     */
    protected HTML_Tag treeOrder() {
        if ( leaf == null ) {
            // looking for nothing but a tree walk
            if ( currentNode.getChildEnum().hasMoreElements() ) {
                nextNode();
                return currentTag;
            }
            // Otherwise, we go to the next match
            return fromHistory( true, null );
        }
        // now we must search the leaves, walk down the leaf tree,
        // and convert back to tree order search when done
        return changeToTreeOrder( true, null );
    }


    /**
     * Like treeOrder(), but nodes whose name differs are skipped by calling next again, so each
     * skipped node adds one stack frame.
     */
    protected HTML_Tag treeOrder( String tag ) {
        if ( leaf == null ) {
            // looking for nothing but a tree walk
            if ( currentNode.getChildEnum().hasMoreElements() ) {
                nextNode();
                if ( equalsIgnoreCase( currentTag.getNameSB(), tag ) ) {
                    return currentTag;
                } else {
                    return next( tag );
                }
            }
            // Otherwise, we go to the next match
            return fromHistory( true, tag );
        }

        // now we must search the leaves, walk down the leaf tree,
        // and convert back to tree order search when done
        return changeToTreeOrder( true, tag );
    }


    /**
     * The first call captures the current node's child enumeration; later calls keep advancing it
     * until treeOrder takes over or reset clears it.
     */
    protected HTML_Tag leafSearch() {
        if ( leaf == null ) {
            leaf = currentNode.getChildEnum();
        }
        return nextLeaf();
    }


    /**
     * Recurses through next(false, tag) past each sibling whose name differs, ending with null
     * when the children run out.
     */
    protected HTML_Tag leafSearch( String tag ) {
        if ( leaf == null ) {
            leaf = currentNode.getChildEnum();
        }

        HTML_Tag leafTag = nextLeaf();

        if ( leafTag == null ) {
            return null;
        } else if ( equalsIgnoreCase( leafTag.getNameSB(), tag ) ) {
            return leafTag;
        } else {
            return next( false, tag );
        }
    }


    /**
     * Removes trailing characters that Character.isSpaceChar accepts; tabs and line breaks are not
     * space characters and stay.
     */
    protected void trimStringBuffer( StringBuffer sb ) {
        int l = sb.length();
        while ( l > 0 ) {
            if ( Character.isSpaceChar( sb.charAt( l - 1 ) ) ) {
                sb.setLength( --l );
            } else {
                return;
            }
        }
    }


    protected int indexOf( char c ) {
        return indexOf( c, 0 );
    }


    protected int indexOf( String s ) {
        return indexOf( s, 0 );
    }


    /**
     * offset counts from work, not from the start of the page, while the index returned is
     * absolute.
     */
    protected int indexOf( char c, int offset ) {
        if ( page == null ) {
            return -1;
        }
        for ( int i = work + offset; i < page.length; ++i ) {
            if ( page[ i ] == c ) {
                return i;
            }
        }
        return -1;
    }


    /**
     *
     * The passed char must be in upper case or no match will occur
     */
    protected int indexOfUpperCased( char c, int offset ) {
        // Reads pageUC, so c must already be upper case; page is the null check because nullPage
        // clears both arrays together.
        if ( page == null ) {
            return -1;
        }
        for ( int i = offset + work; i < page.length; ++i ) {
            if ( pageUC[ i ] == c ) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns an absolute index, and offset is relative to work as in the char overload.
     */
    protected int indexOf( String s, int offset ) {
        if ( (page == null) || (work + s.length() > page.length) ) {
            return -1;
        }

        // Starts one before offset because the loop adds 1 before every search.
        int currentFind = offset - 1;
        l1 : while ( (currentFind = indexOf( s.charAt( 0 ), currentFind + 1 )) != -1 ) {
            // Is there any way the rest can match?
            if ( currentFind + s.length() > page.length ) {
                return -1;
            }

            // Run the rest
            for ( int i = 1; i < s.length(); ++i ) {
                if ( page[ currentFind + i ] != s.charAt( i ) ) {
                    // Converts the absolute hit back to an offset from work for the next call.
                    // Example: work 10 and a failed hit at 15 give 5, so the search resumes at 16.
                    currentFind -= work;
                    continue l1;
                }
            }
            return currentFind;
        }

        return -1;
    }


    /**
     *
     * The passed string must be in upper case or no match will occur
     */
    protected int indexOfUpperCased( String s ) {
        return indexOfUpperCased( s, 0 );
    }


    /**
     *
     * The passed string must be in upper case or no match will occur
     */
    protected int indexOfUpperCased( String s, int offset ) {
        // Same search as indexOf(String, int) but over pageUC, with s upper-cased by the caller.
        if ( (page == null) || (work + s.length() > page.length) ) {
            return -1;
        }

        int currentFind = offset - 1;
        char c = s.charAt( 0 );
        char[] sAsCharArray = s.toCharArray();

        l1 : while ( (currentFind = indexOfUpperCased( c, currentFind + 1 )) != -1 ) {
            // Is there any way the rest can match?
            if ( currentFind + s.length() > page.length ) {
                return -1;
            }

            // Run the rest
            for ( int i = 1; i < s.length(); ++i ) {
                if ( pageUC[ currentFind + i ] != sAsCharArray[ i ] ) {
                    currentFind -= work;
                    continue l1;
                }
            }
            return currentFind;
        }

        return -1;
    }


    /**
     * Null on either side counts as no match; a length check avoids building a String when the
     * sizes differ.
     */
    protected boolean equalsIgnoreCase( StringBuffer sb, String s ) {
        if ( (sb == null) || (s == null) ) {
            return false;
        } else {
            if ( sb.length() != s.length() ) {
                return false;
            } else {
                return sb.toString().equalsIgnoreCase( s );
            }
        }
    }


    protected boolean equalsIgnoreCase( StringBuffer sb1, StringBuffer sb2 ) {
        if ( (sb1 == null) || (sb2 == null) ) {
            return false;
        } else {
            if ( sb1.length() != sb2.length() ) {
                return false;
            } else {
                return sb1.toString().equalsIgnoreCase( sb2.toString() );
            }
        }
    }


    /**
     * Case-sensitive test at the cursor; used for "!--", whose characters have no case.
     */
    protected boolean startsWith( String s ) {
        if ( (page == null) || (work + s.length() > page.length) ) {
            return false;
        }

        int len = s.length();
        for ( int i = 0; i < len; ++i ) {
            if ( page[ work + i ] != s.charAt( i ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Both sides are upper-cased one character at a time, so the argument may be in any case.
     */
    protected boolean startsWithIgnoreCase( String s ) {
        if ( (page == null) || (work + s.length() > page.length) ) {
            return false;
        }

        int len = s.length();
        for ( int i = 0; i < len; ++i ) {
            if ( Character.toUpperCase( page[ work + i ] ) != Character.toUpperCase( s.charAt( i ) ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Entered with work just past "</"; the name is every character up to '>', including any
     * spaces.
     */
    protected HTML_Tag endTag() {
        if ( page == null ) {
            return null;
        }
        if ( page.length < 1 ) {
            return null;
        }

        // Find the end of the tag
        int brace = indexOf( '>' );

        // Null here also ends tag reading for makeTag's callers.
        if ( brace < 0 ) { // No brace - bailing
            return null;
        }

        StringBuffer name = (StringBuffer) stringPool.checkOut();
        // One before work, the position of the '/', is stored as the open offset.
        int from = work - 1;
        name.append( page, work, brace - work );

        // A '>' at the last index leaves nothing to scan, so the page is dropped instead of moving
        // work to the end.
        if ( brace + 1 >= page.length ) {
            nullPage();
        } else {
            work = brace + 1;
        }
        HTML_Tag theTag = (HTML_Tag) tagPool.checkOut();
        theTag.setName( name );
        theTag.close = true;
        theTag.setOpenOffset( from );
        theTag.setTextOffset( -1 );
        return theTag;
    }


    /**
     * Entered with work just past '<'. The text up to '>' is split at its first blank into the
     * name and the rest, which is kept as content.
     */
    protected HTML_Tag tag() {
        if ( page == null ) {
            return null;
        }
        if ( page.length < 1 ) {
            return null;
        }

        // skip comments
        if ( startsWith( "!--" ) ) {
            return makeComment1();
        }
        if ( startsWithIgnoreCase( "COMMENT" ) ) {
            return makeComment2();
        }
        // A prefix test, so any name beginning with SCRIPT goes this way too.
        if ( startsWithIgnoreCase( "SCRIPT" ) ) {
            return makeScript();
        }

        // Find the end of the tag
        int from = work;
        int brace = indexOf( '>' );

        // Collect the tag content
        StringBuffer content = (StringBuffer) stringPool.checkOut();
        content.setLength( 0 );

        // With no '>', the rest of the page becomes the tag and the page is dropped.
        if ( brace < 0 ) { // No brace - going with the rest of the page
            content.append( page, work, page.length - work );
            nullPage();
        } else if ( brace >= page.length ) {
            content.append( page, work, page.length - work );
            nullPage();
        } else {
            // Cover for tags ending with '/>'
            if ( page[ brace - 1 ] == '/' ) {
                content.append( page, work, brace - work - 1 );
            } else {
                content.append( page, work, brace - work );
            }
            trimStringBuffer( content );
            work = brace + 1;
        }

        // Example: "a href=x" gives name "a" and content " href=x"; delete keeps the leading
        // blank, and trimming is done only at the end.
        int blank = content.indexOf( " " );
        StringBuffer name = (StringBuffer) stringPool.checkOut();
        if ( blank < 0 ) {
            // No blank: the whole content is the name
            name = content;
            content = null;
        } else if ( blank >= content.length() ) {
            name = content;
            content = null;
        } else {
            for ( int i = 0; i < blank; ++i ) {
                name.append( content.charAt( i ) );
            }
            content.delete( 0, blank );
            trimStringBuffer( content );
        }

        HTML_Tag theTag = (HTML_Tag) tagPool.checkOut();

        theTag.setName( name );
        // from is just past '<', so from - 1 is the '<' itself.
        theTag.setOpenOffset( from - 1 );
        theTag.setTextOffset( ((work >= page.length) ? -1 : work) );
        theTag.content = content;
        // Decided before findText moves work, so the look-ahead for a close tag starts right after
        // this tag.
        theTag.group = isGroup( name, from );
        // Moves work to the next '<' that starts a tag, storing the text in between on this tag.
        theTag.text = findText();
        return theTag;
    }


    /**
     * A tag with a single blank as its name, holding the text from the cursor up to the next tag.
     */
    protected HTML_Tag noNameTag() {
        if ( page == null ) {
            return null;
        }
        if ( page.length < 1 ) {
            return null;
        }

        HTML_Tag theTag = (HTML_Tag) tagPool.checkOut();
        // no content

        StringBuffer name = (StringBuffer) stringPool.checkOut();
        theTag.setName( name );
        name.append( " " ); // no name
        theTag.setOpenOffset( work );
        theTag.setTextOffset( work );

        theTag.text = findText();

        return theTag;
    }


    /**
     * Cuts the last ".n" segment. Example: "1.2.3" becomes "1.2"; "1" has no dot and is unchanged.
     */
    protected void trimLeafNumber() {
        int dot = leafNumber.lastIndexOf( "." );
        if ( (dot > 0) && (dot < leafNumber.length()) ) {
            leafNumber = leafNumber.substring( 0, dot );
        }
    }


    protected void nextNode() {
        // theory of operation:
        // Whenever we leave a node that still has kids, we save it
        // in history
        //

        String msg = null;

        HTML_Node oldNode = currentNode;

        // Takes the next child from the parent's enumeration and restarts the child's own
        // enumeration so that its children are walked from the first.
        currentNode = (HTML_Node) oldNode.getChildEnum().nextElement();
        currentNode.resetChildEnum();
        currentTag = currentNode.getContent();

        if ( cat.isDebugEnabled() ) {
            msg = "Moving to next: oldNode will be ";
            msg += oldNode.getContent().toString();
            msg += " and new node will be ";
            msg += currentNode.getContent().toString();
        }

        // save this node to History
        if ( oldNode.getChildEnum().hasMoreElements() ) {
            if ( !history.contains( oldNode ) ) {
                if ( cat.isDebugEnabled() ) {
                    msg += " and putting put the oldNode in history ";
                }
                history.push( oldNode );
            } else if ( cat.isDebugEnabled() ) {
                msg += "Bad HTML! Wanted to save oldNode to history but it's already there.";
            }
        }

        if ( cat.isDebugEnabled() && enableDebug ) {
            cat.debug( msg );
            cat.debug( history.toString() );
        }
    }


    /**
     * Pops the most recent node with children left and retries the same kind of search from it;
     * empty history means the walk is over.
     */
    protected HTML_Tag fromHistory( boolean treeOrder, String tag ) {
        if ( history.empty() ) {
            return null;
        }
        currentNode = (HTML_Node) history.pop();
        return next( treeOrder, tag );
    }


    /**
     * Hands off from a leaf search to tree order. If the last leaf step found nothing, leaf state
     * is dropped and history is used.
     */
    protected HTML_Tag changeToTreeOrder( boolean treeOrder, String tag ) {
        if ( currentLeaf == null ) {
            leaf = null;
            return fromHistory( treeOrder, tag );
        }
        // The parent takes the leaf enumeration, so tree order goes on after the last leaf
        // returned instead of starting the children again.
        currentNode.setChildEnum( leaf );
        if ( currentNode.getChildEnum().hasMoreElements() ) {
            history.push( currentNode );
        }
        // The leaf just returned becomes the current node, and tree order carries on into its
        // children, since its own tag was already given out.
        currentNode = currentLeaf;
        currentNode.resetChildEnum();

        leaf = null;
        currentLeaf = null;
        return next( treeOrder, tag );
    }


    /**
     * Remembers the node behind the returned tag so changeToTreeOrder can move to it.
     */
    protected HTML_Tag nextLeaf() {
        currentLeaf = null;
        if ( leaf.hasMoreElements() ) {
            currentLeaf = (HTML_Node) leaf.nextElement();
            return currentLeaf.getContent();
        } else {
            return null;
        }
    }


    /**
     * Entered with work at "!--". The text between "!--" and "-->" becomes the tag's text, and
     * work moves past "-->".
     */
    protected HTML_Tag makeComment1() {
        HTML_Tag theTag = (HTML_Tag) tagPool.checkOut();
        StringBuffer name = (StringBuffer) stringPool.checkOut();
        theTag.setName( name );
        theTag.setOpenOffset( work );
        theTag.setTextOffset( work + 3 );
        name.append( "!--" );
        // Searches from work, so only a "-->" after this comment's start can end it.
        int end = indexOf( "-->" );
        if ( end < 0 ) {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 3, page.length - work - 3 );
            nullPage();
        } else if ( end < page.length ) {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 3, end - work - 3 );
            work = end + 3;
        } else {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 3, page.length - work - 3 );
            nullPage();
        }

        return theTag;
    }


    /**
     * The 8 skips the seven letters of COMMENT plus one character taken to be the '>', and the 10
     * skips "</COMMENT>". Anything written after the name inside the open tag becomes part of the
     * text.
     */
    protected HTML_Tag makeComment2() {
        HTML_Tag theTag = (HTML_Tag) tagPool.checkOut();
        StringBuffer name = (StringBuffer) stringPool.checkOut();
        theTag.setName( name );
        theTag.setOpenOffset( work );
        theTag.setTextOffset( work + 8 );
        name.append( "COMMENT" );
        int end = indexOfUpperCased( "</COMMENT>" );
        if ( end < 0 ) {
            // With no closing marker the text is never set, so it stays as the pooled tag left it,
            // and the rest of the page is dropped.
            work += 8;
            nullPage();
        } else if ( end < page.length ) {
            theTag.text = (StringBuffer) stringPool.checkOut();
            // Math.max keeps the length at 0 when the close marker starts less than eight
            // characters after work.
            theTag.text.append( page, work + 8, Math.max( 0, end - work - 8 ) );
            work = end + 10;
        } else {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 8, page.length - work - 8 );
            nullPage();
        }
        return theTag;
    }


    /**
     * The 7 skips the six letters of SCRIPT plus one character taken to be the '>', and the 9
     * skips "</SCRIPT>", so attributes after the name end up in the text.
     */
    protected HTML_Tag makeScript() {
        HTML_Tag theTag = (HTML_Tag) tagPool.checkOut();
        StringBuffer name = (StringBuffer) stringPool.checkOut();
        theTag.setName( name );
        theTag.setOpenOffset( work );
        theTag.setTextOffset( work + 7 );
        name.append( "SCRIPT" );
        int end = indexOfUpperCased( "</SCRIPT>" );
        if ( end < 0 ) {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 7, page.length - work - 7 );
            nullPage();
        } else if ( end < page.length ) {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 7, end - work - 7 );
            work = end + 9;
        } else {
            theTag.text = (StringBuffer) stringPool.checkOut();
            theTag.text.append( page, work + 7, page.length - work - 7 );
            nullPage();
        }
        return theTag;
    }


    /**
     * Scratch buffer reused by each isGroup call; it is cleared before each use.
     */
    protected StringBuffer testGroupSB = new StringBuffer( 64 );


    /**
     * Decides whether a tag may hold children by searching forward from work for "</NAME" and
     * "<NAME". Example: for the first LI in "<li>a<li>b</li>", "<LI" comes before "</LI", so it is
     * not a group.
     */
    protected boolean isGroup( StringBuffer in, int from ) {
        int nextOpen = -1;
        int nextClose = -1;

        testGroupSB.setLength( 0 );
        testGroupSB.append( "</" );
        testGroupSB.append( in.toString() );
        // Upper-cased with Locale.ROOT because the search runs over pageUC.
        nextClose = indexOfUpperCased( testGroupSB.toString().toUpperCase( Locale.ROOT ) );

        testGroupSB.setLength( 0 );
        testGroupSB.append( "<" );
        testGroupSB.append( in.toString() );
        nextOpen = indexOfUpperCased( testGroupSB.toString().toUpperCase( Locale.ROOT ) );

        if ( cat.isDebugEnabled() && enableDebug ) {
            cat.debug( "inGroup( " + in.toString() + ", " + from + ") -> "
                    + "nextOpen= " + nextOpen
                    + " and nextClose= " + nextClose );
        }

        // With no close tag ahead, the tag is treated as empty, like BR or IMG.
        if ( nextClose == -1 ) {
            return false; // no closing tag follows
        }

        // An open of the same name before the close means that close belongs to a later tag, so
        // this one stays a leaf.
        if ( (nextOpen > 0)
                && (nextOpen < nextClose) ) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns null when the page is already gone, so a tag read at the very end has no text.
     */
    protected StringBuffer findText() {
        if ( page == null ) {
            return null;
        }
        if ( page.length < 1 ) {
            return null;
        }

        // Assumes that work is just after a tag we don't care about
        StringBuffer theText = (StringBuffer) stringPool.checkOut();
        int nextTag = findNextTag();

        // findNextTag returns page.length + 1 when no tag follows, so this branch takes the rest
        // of the page and drops it.
        if ( nextTag >= page.length ) {
            theText.append( page, work, page.length - work );
            nullPage();
        } else {
            theText.append( page, work, nextTag - work );
            work = nextTag;
        }
        return theText;
    }


    // Position of the next '<' not followed by a blank, or past the end if none
    protected int findNextTag() {
        // Example: with "a < b<p>" left, the '<' followed by a blank is passed over, and the index
        // of "<p" is returned.
        int i = page.length - work;  // whatever is left to search

        for ( int x = 0; x < i; ++x ) {
            if ( page[ work + x ] == '<' ) {
                // A '<' at the last character has nothing after it to check, so it counts as a tag
                // start.
                if ( x + 1 == i ) {
                    return work + x;
                }
                if ( page[ work + x + 1 ] != ' ' ) {
                    return work + x;
                }
            }
        }

        return page.length + 1;
    }


    /**
     * Builds the output from the root and its direct children.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer( 1024 );

        sb.append( "HTMLParser: " );

        appendNode( sb, top );
        return sb.toString();
    }


    /**
     * Only the given node and its direct children are visited here; deeper levels appear only if
     * HTML_Node.toString writes them.
     */
    protected void appendNode( StringBuffer sb, HTML_Node n ) {
        if ( n == null ) {
            return;
        }

        if ( n.getContent() != null ) {
            sb.append( n.toString() );
        }
        for ( int i = 0; i < n.getChildren().size(); ++i ) {
            sb.append( n.getChildren().elementAt( i ).toString() );
        }
    }


    //--------------------------------------------
    protected HTML_Node top = null;
    /**
     * The walk cursor; next moves it, and reset puts it back at top.
     */
    protected HTML_Node currentNode = null;
    protected HTML_Tag currentTag = null;
    /**
     * Nodes left with unvisited children during a tree walk, with the most recent on top.
     */
    protected Stack history = new Stack();
    protected char[] page = null;
    private char[] pageUC = null;
    /**
     * Scan cursor into page; tag readers advance it, and nullPage ends scanning instead of moving
     * it past the end.
     */
    protected int work = 0;
    /**
     * Child enumeration being advanced by a leaf-order search; null while searching in tree order.
     */
    protected Enumeration leaf = null;
    protected HTML_Node currentLeaf = null;
    /**
     * Dotted position such as "1.2.3" that makeNode stamps on each tag.
     */
    protected String leafNumber = "1";

    /**
     * Close tag that ended a child node, waiting to be examined by the parent's loop in makeNode.
     */
    protected HTML_Tag saveClose = null;

    //---------------------------------------

    static {
        // Only the presence of the property is checked; its value is never read.
        String htmlDebug = System.getProperty( "com.obvelor.util.html.debug" );
        if ( htmlDebug != null ) {
            enableDebug = true;
        }

        // Each pool is given a prototype object; if building fails the error is logged and the
        // buckets stay null.
        try {
            nodePoolBucket = new ObjectPool( new HTML_Node( null ), INIT_NODES );
            tagPoolBucket = new ObjectPool( new HTML_Tag( null ), INIT_TAGS );
            stringPoolBucket = new ObjectPool( new StringBufferOPF(), INIT_STRINGS );
        } catch ( Exception e ) {
            cat.error( "HTML_Parser: Couldn't build object pool", e );
        }
    }

    // For debug only
    public static void main( String args[] ) {
        try {
            int count = 0;

            PrintStream o = System.out;
            HTML_Parser p = null;
            // With one argument, parses that file once and prints the result without prompting.
            if ( args.length == 1 ) {
                p = new HTML_Parser();
                doFile( p, args[ 0 ], false );
                return;
            }

            long m = java.lang.Runtime.getRuntime().freeMemory();
            p = new HTML_Parser();
            o.println( "HTML_Parser weighs: " + (m - java.lang.Runtime.getRuntime().freeMemory()) );

            String f;
            DataInputStream in = new DataInputStream( System.in );

            while ( true ) {
                try {
                    o.print( "Enter a file name to parse: " );
                    f = in.readLine();
                    f = f.trim();
                    if ( f.equals( "" ) ) {
                        break;
                    }
                    doFile( p, f, true );
                    ++count;
                    // Every third file the parser is destroyed and rebuilt, which exercises
                    // destroy and fresh pools.
                    if ( count % 3 == 0 ) {
                        p.destroy();
                        p = new HTML_Parser();
                    }
                } catch ( IOException i ) {}
            }
        } catch ( Exception e ) {
            System.out.println( e );
        }
    }


    public static String readAFile( String fname ) throws FileNotFoundException, IOException {
        return StreamHelp.readFileIntoString( fname );
    }


    /**
     * Times the load, prints the tree and pool counts, and with doStuff prints every tag of a name
     * read from standard input.
     */
    public static void doFile( HTML_Parser p, String fn, boolean doStuff ) {
        try {
            String html = readAFile( fn );

            long st = System.currentTimeMillis();
            long stm = java.lang.Runtime.getRuntime().freeMemory();
            p.load( html );
            long en = System.currentTimeMillis();
            long enm = java.lang.Runtime.getRuntime().freeMemory();

            System.out.println( "Parse took " + (new Long( en - st )) + " millis." );
            System.out.println( p.toString() );
            System.out.println( "Memory consumed : " + (new Long( stm - enm )) );
            System.out.println( "Node Pool: " + p.nodePool.availableCount() + " and used " + p.nodePool.checkedOutCount() );
            System.out.println( "Tag Pool: " + p.tagPool.availableCount()

                    + " and used " + p.tagPool.checkedOutCount() );

            if ( !doStuff ) {
                return;
            }
            System.out.println( "I'll show you alll the tags of the given name: " );

            DataInputStream in = new DataInputStream( System.in );
            String tagName = in.readLine();

            if ( tagName.equals( "" ) ) {
                return;
            }
            HTML_Tag t = null;
            // Repeated tree-order searches continue from the last match, so each matching tag is
            // printed once until next returns null.
            while ( (t = p.next( true, tagName )) != null ) {
                System.out.println( t );
                System.out.println( t.getAttributes() );
            }
            System.out.println( "Done." );
            System.out.println( );
        } catch ( Exception ex ) {
            System.out.println( ex.toString() );
            ex.printStackTrace();
        }
    }
}
