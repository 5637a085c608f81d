/*
 * Wraps one object reference in a volatile field, so a write on one thread is seen by other
 * threads.
 */
package com.nokia.odnp.util;

public class ObjectHolder
	{
	private volatile Object value;

	public ObjectHolder()
		{
		}

	public ObjectHolder(Object value)
		{
		this.value = value;
		}

	public Object getValue()
		{
		return value;
		}

	public void setValue(Object value)
		{
		this.value = value;
		}
	}
