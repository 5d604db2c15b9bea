package com.lanvebex.com.backbone;

/**
 * Given to CATBBServices by the application: it calls a receiver in the main thread.
 * @see com.lanvebex.com.backbone.CATBBServices#SetJumper
 */
public interface CATIMainThreadJumper
{
  /** Has Receiver.Reception(message) called in the main thread. */
  public void Jump(CATBBMessage message, CATIMessageReceiver Receiver);
}
