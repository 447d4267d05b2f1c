/*
 * Wraps one HTML_Tag as a tree node with a parent link, a Vector of children and a stored child
 * enumeration that lets a walk resume where it stopped. The class is also its own pool factory:
 * makePooledObject creates empty nodes and resetForReuse clears their links before reuse.
 */
package com.obvelor.util.html;

import com.obvelor.util.ObjectPoolFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * wrapper for the tag objects used to construct the tree, objects of this class
 * are what reside in the HTML tree.
 * 
 */
public class HTML_Node
  implements ObjectPoolFactory
{

  //implementation of ObjectPoolFactory
  /**
   * @see  com.obvelor.util.ObjectPoolFactory#makePooledObject()
   */
  public Object makePooledObject()
  {
    return new HTML_Node(null);
  }
  
  /**
   * @see  com.obvelor.util.ObjectPoolFactory#resetForReuse(Object)
   */
  public void resetForReuse(Object obj)
  {
    HTML_Node n = (HTML_Node)obj;
    n.content = null;
    n.parent = null;
    // The Vector is emptied, not replaced, so the pooled node keeps its list object.
    n.child.clear();
    n.currentChild = null;
  }
  
  public HTML_Node(HTML_Tag tag)
  {
    content = tag;
    child = new Vector();
    currentChild = null;
  }

  public HTML_Tag getContent()
  {
    return content;
  }

  public void setContent(HTML_Tag tag)
  {
    // Also points the tag back at this node; a null tag throws NullPointerException here.
    content = tag; content.setNode(this);
  }

  public void setParent(HTML_Node parent)
  {
    this.parent = parent;
  }

  public HTML_Node getParent()
  {
    return parent;
  }

  public Vector getChildren()
  {
    return child;
  }
  
  public void setChildren(Vector v)
  {
    child.removeAllElements();
    child.addAll(v);
    // Dropped because it walked the old contents; call resetChildEnum before iterating again.
    currentChild = null; // can't reuse the enumerator...
  }
  
  Enumeration getChildEnum()
  {
    return currentChild;
  }
  
  Enumeration resetChildEnum()
  {
    // Starts a fresh walk from the first child and keeps it for getChildEnum.
    currentChild = child.elements();
    return currentChild;
  }
  
  public void setChildEnum(Enumeration e)
  {
    currentChild = e;
  }
  
  public String toString()
  {
    // Throws NullPointerException when content is null, as in a pooled or reset node.
    String s = "Node holding: tag " + content.toString();
    s += " parent of " + child.size() + " tags.";
    return s;
  }
  
  private HTML_Node parent = null;
  private HTML_Tag content = null;
  private Vector child = null;
  private Enumeration currentChild = null;
}
