package com.obvelor.lisa.xstream.io;

/**
 * A HierarchicalStreamWriter interface.
 *
 */
public interface HierarchicalStreamWriter {


    /**
     * Start a node in the tree.
     *
     * @param name The name of the node.
     */
    void startNode(String name);
    
    /**
     * Add an attribute to the current node.
     *
     * @param key The attribute name.
     * @param value The attribute value.
     */
    void addAttribute(String key, String value);
    
    /**
     * Set the value of the current node.
     *
     * @param text The value of the node.
     */
    void setValue(String text);
    
    /**
     * End the current node.
     */
    void endNode();
    
    /**
     * Flush the writer.
     */
    void flush();
    
    /**
     * Close the writer. No other methods may be called after this one.
     */
    void close();
    
	/**
	 * Gives callers the writer that actually produces output when this writer wraps another.
	 */
	HierarchicalStreamWriter underlyingWriter();
    

}
