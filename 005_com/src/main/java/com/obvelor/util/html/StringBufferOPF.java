package com.obvelor.util.html;

import com.obvelor.util.ObjectPoolFactory;

/**
 * stringbuffer object pool factory, used to get/return string buffers for 
 * use by html parsing types of operations.
 * 
 */
class StringBufferOPF implements ObjectPoolFactory
{
  /**
   * @see  com.obvelor.util.ObjectPoolFactory#makePooledObject()
   */
  public Object makePooledObject()
    throws Exception
  {
    // Starts at 64 characters and grows as needed.
    return new StringBuffer(64);
  }
  
  /**
   * @see  com.obvelor.util.ObjectPoolFactory#resetForReuse(Object)
   */
  public void resetForReuse(Object obj)
  {
    StringBuffer sb = (StringBuffer)obj;
    // Keeps the grown capacity for the next user while dropping the old contents.
    sb.setLength(0);
  }
}
