package com.lanvebex.com.backbone;

/**
 * An object which receives the messages associated to it.
 * @see com.lanvebex.com.backbone.CATICommunicator#associateHandler
 */
public interface CATIMessageReceiver
{
  /** Called with each message of the class and interface it is associated to. */
  public void Reception(CATBBMessage message) throws CATBackboneException;
}
