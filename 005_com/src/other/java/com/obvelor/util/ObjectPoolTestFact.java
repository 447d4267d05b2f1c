/*
 * Test factory returning its counter as a string, "0", "1" and so on; reset does nothing.
 */
package com.obvelor.util;

class ObjectPoolTestFact implements ObjectPoolFactory
{
    int i = 0;

    public Object makePooledObject() throws Exception
    {
        System.out.println("Making #" + i);
        return String.valueOf(i++);
    }

    public void resetForReuse(Object o)
    {
    }

}
