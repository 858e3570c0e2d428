/*
 * Thread factory that names each new thread with its prefix and a running count, starting at
 * "prefix_1".
 */
package com.calnera.search.index.iterator.bean;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory
{
	private String name;
    private int increment;

    public NamedThreadFactory(String name)
    {
        increment =0;
        this.name=name;
    }

    @Override
	public Thread newThread(Runnable r)
    {
        increment++;
        return new Thread(r, this.name+"_"+increment);
    }

}
