package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;

/**
 * Mini class used to test ObjectPool.  Just return consecutive ints as Strings
 */
class ObjectPoolTestFact implements ObjectPoolFactory {
  int i = 0;

  /**
   * Returns the next consecutive int as a String.
   */
  @Override
public Object makePooledObject () throws Exception {
    System.out.println(ModuleITKOUtils.resources.get("autogen.util.ObjectPoolTestFact.str.0", Integer.valueOf(i)));
    // Post-increment: the first call returns "0", then "1", and so on. The printed number matches
    // the returned one.
    return String.valueOf(i++);
  }


  /**
   * Nothing to reset.
   */
  @Override
public void resetForReuse (Object o) { }
}
