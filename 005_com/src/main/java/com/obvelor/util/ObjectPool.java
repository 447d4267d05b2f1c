/*
 * Pool of reusable objects kept in a FIFO queue and made by an ObjectPoolFactory. The constructor
 * prefills initSize objects; checkOut takes one from the queue and makes a fresh one when popping
 * fails, and checkIn resets an object through the factory before queuing it again.
 */
package com.obvelor.util;

public class ObjectPool
{
    FIFOQueue pool;
    ObjectPoolFactory  fact;

    public ObjectPool(ObjectPoolFactory fact, int initSize) throws Exception
    {
        this.fact = fact;
        pool = new FIFOQueue();
        for (int i = 0; i < initSize; i++)
            addOne();
    }

    private void addOne() throws Exception
    {
        Object o = fact.makePooledObject();
        pool.push(o);
    }

    public Object checkOut()
    {
        // Any exception from pop leads to one new object and another try; a factory failure ends
        // the loop with null.
        for (;;)
        {
            try
            {
                return pool.pop();
            }
            catch (Exception e)
            {
                try
                {
                    addOne();
                }
                catch (Exception e1)
                {
                    // problem at factory, just return null
                    return null;
                }
            }
        }
    }

    public void checkIn(Object o)
    {
        // Checked-in objects are always queued, so the count can exceed initSize.
        fact.resetForReuse(o);
        pool.push(o);
    }

    public int availableCount()
    {
        return pool.size();
    }

    @Override
    public String toString()
    {
        String s = "ObjectPool:" + pool.toString();
        return s;
    }

    public static void main(String[] args)
    {
        try
        {
            ObjectPoolTestFact fact = new ObjectPoolTestFact();
            ObjectPool pool = new ObjectPool(fact, 10);
            System.out.println(pool.toString());
            // With 10 prefilled, 100 checkouts make 90 more through the factory.
            for (int i = 0; i < 100; i++)
            {
                System.out.println(pool.checkOut());
            }
            System.out.println(pool.toString());
            for (int i = 0; i < 25; i++)
            {
                pool.checkIn(String.valueOf(i + 500));
            }
            System.out.println(pool.toString());
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

}
