/*
 * Contract between the scheduler and one handle's request building and reply handling.
 */
package com.nokia.odnp.cache;

public abstract interface ResponseHandler
{
  public abstract byte[] buildRequest();

  public abstract boolean handleResponse(byte[] data, int responseCode);

  public abstract boolean handleCode(int responseCode);
}
