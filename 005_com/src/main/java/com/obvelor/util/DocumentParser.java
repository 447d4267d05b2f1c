package com.obvelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Document parser based on <code>SAXParser</code>.
 * <br>
 * A DocumentParser is instantiated using an instance
 * of {@link javax.xml.parsers.SAXParserFactory}.
 * <br>
 * This document handler parses a given XML document using a root
 * context passed to
 * {@link #parse(String,com.obvelor.util.DocumentParser.Context)}
 * or {@link #parse(InputStream,com.obvelor.util.DocumentParser.Context)}
 * while validating that the elements are nested correctly.
 * There is a minimal subclass available as one of the inner
 * classes here, see {@link IgnoreContext}; otherwise an individual subclass
 * encodes the grammar of the XML document used, that is which
 * elements are accepted at each nesting level of the document hierarchy.
 * This is so that errors can be caught and reported as early as
 * possible.
 */
public final class DocumentParser extends DefaultHandler
{
    /** The factory with which to instantiate the parser. */
    private SAXParserFactory factory = newFactory();

    /** The parser used to do actual parsing. */
    private SAXParser parser = factory.newSAXParser();

    /**
     * The stack of contexts as they're nested.
     * Note getting the current one is done through {@link LinkedList#getFirst}.
     */
    private LinkedList<Context> stack = new LinkedList<Context>();

    /** The position of the latest parsing event, used for error detection. */
    private Locator locator;
    
    /**
     * Collects element text; startElement clears it, so only text after the last child start
     * survives for endElement.
     */
    private StringBuilder builder = new StringBuilder();

    /** Create an instance of DocumentParser, throwing any parser initialization error. */
    public DocumentParser() throws ParserConfigurationException, SAXException
    {
    }

    /**
     * Creates the parser factory with external entities turned off.
     * @return the factory used to create the parser
     */
    private static SAXParserFactory newFactory()
    {
        // External entities and external DTD loading are turned off so parsing does not read
        // outside files.
        SAXParserFactory result = SAXParserFactory.newInstance();
        disableFeature(result, "http://xml.org/sax/features/external-general-entities");
        disableFeature(result, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(result, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return result;
    }

    private static void disableFeature(SAXParserFactory parserFactory, String feature)
    {
        // An unsupported feature is skipped so the factory can still be built by any parser
        // implementation.
        try
        {
            parserFactory.setFeature(feature, false);
        }
        catch (Exception e)
        {
            // The feature isn't supported by this parser implementation.
        }
    }

    /**
     * Parse the given document using the given context.
     * @param source the name of the file in the file system with the
     *               XML document in it, passed to
     *               {@link com.obvelor.util.StreamHelp#fileOpener(String)}
     * @param rootContext provides the context for the overall parsing
     *                    operation
     */
    public void parse(String source, Context rootContext)
            throws IOException, SAXException
    {
        InputStream in = null;
        try
        {
            in = com.obvelor.util.StreamHelp.fileOpener(source);
            parse(in, rootContext);
        }
        finally
        {
            // Closes the stream even when parsing throws.
            com.obvelor.util.StreamHelp.close(in);
        }
    }


    /**
     * Parse the given document using the given context.
     * @param source the source of the XML document
     * @param rootContext supplies the initial context stack frame
     * @throws SAXParseException if there's an error during parsing, and
     *                           it is caused by a Context
     */
    @SuppressWarnings("unused")
    public void parse(Reader source, Context rootContext)
            throws IOException, SAXException
    {
        // A root frame is required because endElement always calls getFirst on the remaining
        // stack.
        if (rootContext == null)
        {
            throw new NullPointerException("Root context required for XML document parsing.");
        }
        // Leftover frames from an earlier parse that failed are discarded before starting.
        stack.clear();
        stack.add(rootContext);
        try
        {
            // Unlike the InputStream overload, a StopParsingException wrapped in a
            // SAXParseException is passed on here.
            parser.parse(new InputSource(source), this);
        }
        catch(StopParsingException spe)
        {
            //This is just to cancel the parse.
        }
        finally
        {
            // The stack is emptied even on failure so the next parse starts clean.
            stack.clear();
        }
    }

    /**
     * Parse the given document using the given context.
     * @param source the source of the XML document
     * @param rootContext supplies the initial context stack frame
     * @throws SAXParseException if there's an error during parsing and
     *                           it is caused by a Context
     */
    @SuppressWarnings("unused")
    public void parse(InputStream source, Context rootContext)
            throws IOException, SAXException
    {
        if (rootContext == null)
        {
            throw new NullPointerException("Root context required for XML document parsing.");
        }
        stack.clear();
        stack.add(rootContext);
        try
        {
            parser.parse(source, this);
        }
        catch(StopParsingException spe)
        {
            //This is just to cancel the parse.
        }
        catch(SAXParseException e)
        {
            // Some parsers wrap exceptions from handlers; a wrapped stop request still counts as a
            // normal end.
            if (!(e.getException() instanceof StopParsingException))
            {
                throw e;
            }
        }
        finally
        {
            stack.clear();
        }
    }

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    /**
     * Formats the current location, for use in an
     * exception message.  If the location isn't
     * known, says "(not set)".
     * @return a location string starting "; Location: ",
     * meant to be appended to the end of an exception
     * message.
     */
    private String formatLocator()
    {
        StringBuilder line = new StringBuilder();
        line.append("; Location: ");
        if (locator == null)
        {
            line.append("(not set)");
        }
        else
        {
            line.append("Line ").append(locator.getLineNumber()).append(
                    ", column ").append(locator.getColumnNumber());
        }
        return line.toString();
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attrs)
            throws SAXException
    {
        // The parent's context decides which child elements are allowed; getFirst is the top of
        // the stack.
        Context currentContext = stack.getFirst();
        
        // Errors from the context are reported with the current location.
        try
        {
            stack.addFirst(currentContext.getNextContext(qName, attrs));
        }
        catch (IllegalArgumentException iae)
        {
            // Grammar errors from a context are reported with the line and column appended.
            throw new SAXParseException(iae.getMessage() + formatLocator(), locator);
        }
        catch (StopParsingException spe)
        {
            // Passed on unchanged so the parse methods can recognise it as a request to stop.
            throw spe;
        }
        catch (Exception ex)
        {
            //Default treatment for exception during tag handling.
            throw new SAXParseException("An error occurred parsing an XML document" +
                    formatLocator(), locator, ex);
        }
        // Marks the parent, so its own text is not passed to setElementValue.
        currentContext.setHasChildren(true);
        // Text before a child element is dropped.
        builder.setLength(0);
    }
    
    /**
     * SAX may split text into several calls, so the pieces are appended rather than replaced.
     */
    public void characters(char[] buf, int offset, int len)
    {
    	builder.append(buf, offset, len);
    }

    public void endElement(String namespaceURI, String localName,
                           String qName)
            throws SAXException
    {
        // The finished element's frame is popped, after which the parent is at the top again.
        Context currentContext = stack.removeFirst();
        // Only leaf elements get their text.
        if (!currentContext.hasChildren()) currentContext.setElementValue(builder.toString());
        // The root frame stays on the stack, so getFirst always finds the parent, even for the
        // document element.
        stack.getFirst().childElementComplete(qName);
    }

    /**
     * This class represents where the parser object is, and determines
     * what elements are acceptable.
     * The method {@link #getNextContext(String,Attributes)} controls the
     * state switching that this implements, and fatal exceptions are
     * thrown with it.
     */
    @SuppressWarnings("unused")
    public static abstract class Context
    {
        /**
         * Whether the current element has been marked as
         * containing other elements.  Note that elements
         * with or without child elements may contain text.
         */
        private boolean hasChildElements;
        
        /**
         * Whether the current element has been marked as
         * containing other elements.
         * @return current value of <code>hasChildElements</code>
         */
        boolean hasChildren()
        {
            return hasChildElements;
        }

        /**
         * Used to mark an element as containing other elements.
         * @param state new value of <code>hasChildElements</code>
         * @see #hasChildren()
         * @see #hasChildElements
         */
        void setHasChildren(boolean state)
        {
            hasChildElements = state;
        }

        /**
         * Stops the parse in progress.  The exception thrown here
         * is caught by the parse methods, which then return normally.
         */
        protected void stopParsing()
        {
            // Unchecked so it can leave any context method; it is caught in the parse methods.
            throw new StopParsingException();
        }

        /**
         * Returns the Context corresponding to the new element.
         * This is the main state machine; this should return the
         * context for the element if it is allowed.  If it is
         * not an allowable element at that point in its containing
         * element, it throws an appropriate exception.
         * @param elemName name of the element parsed
         * @param attrs attribute set culled from the tag
         * @return the context for the current element
         * @throws Exception if anything here is not allowed
         */
        protected abstract Context getNextContext(String elemName, Attributes attrs)
                throws Exception;

        /**
         * This is an extension point; override it to do things like
         * parsing and saving actual data.  Only called for elements
         * without child elements.
         * @param elemVal element text data
         */
        protected void setElementValue(String elemVal)
        {
        }

        /**
         * Notification that a child element of the element of this
         * context has been fully parsed.
         * @param name the name of the child element
         */
        protected void childElementComplete(String name)
        {
        }

        /**
         * Throws an exception if the element name seen is not the expected one.
         * @param gotName the name seen
         * @param expName the name expected
         * @throws IllegalArgumentException if they're not the same
         *                                  string
         */
        public static void ensureTag(String gotName, String expName)
        {
            // Called on expName, so a null gotName is reported as a bad tag rather than throwing a
            // NullPointerException.
            if (!expName.equals(gotName))
            {
                throwBadTag(gotName, expName);
            }
        }

        /**
         * Throws an exception for seeing tag <em>gotName</em> when
         * expecting <em>expName</em>.
         * @param gotName the name seen
         * @param expName the name expected
         * @throws IllegalArgumentException no matter what; the
         *                                  exception message includes
         *                                  both names
         */
        public static void throwBadTag(String gotName, String expName)
        {
            throw new IllegalArgumentException("<" + expName + "> element " +
                    "required, but found <" + gotName + "> instead");
        }

        /**
         * Returns the value of the given attribute in the given tag,
         * and throws an exception if it is not set for that tag.
         * @param tagName the name of the current element for reporting
         * @param attrs the attributes for the current element
         * @param name the name of the attribute to retrieve
         * @return the value of the attribute with that name
         */
        public static String getRequiredAttr(String tagName,
                                             Attributes attrs,
                                             String name)
        {
            String result = attrs.getValue(name);
            // An empty attribute value is rejected just like a missing one.
            if (StrUtil.isEmpty(result)) throwMissingAttr(tagName, name);
            return result;
        }

        /**
         * Throws an <code>IllegalArgumentException</code> for the given
         * attribute missing from the given tag.
         * @param tagName the name of the current element for reporting
         * @param attrName the name of the attribute missing
         * @throws IllegalArgumentException no matter what; the
         *                                  exception thrown includes
         *                                  a string which says the
         *                                  attribute was missing
         */
        public static void throwMissingAttr(String tagName, String attrName)
        {
            throw new IllegalArgumentException("The <" + tagName + "> " +
                    "element is missing the required attribute, \"" +
                    attrName + "\"");
        }
    }

    /**
     * Simple implementation class of Context which just returns <i>this</i>
     * so that the same state always exists.
     */
    public final static class IgnoreContext extends Context
    {
        public IgnoreContext()
        {
        }

        /**
         * Accepts every element at every depth, so a whole subtree is skipped.
         */
        protected Context getNextContext(String s, Attributes attributes)
        {
            return this;
        }
    }

    /** An exception to throw out of a SAX parser. */
    private final static class StopParsingException extends RuntimeException
    {
        public StopParsingException()
        {
        }
    }
}
