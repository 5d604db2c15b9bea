package com.lanvebex.com.backbone;

/**
 * Implemented by a receiver which tells in which thread it is called.
 * @see com.lanvebex.com.backbone.CATIMainThreadJumper
 */
public interface CATISpecifyCallingSpecs
{
  /** true when the receiver must be called in the main thread only. */
  public boolean CallOnlyInMainThread();
}
