package com.lanvebex.com.backbone;

import java.io.IOException;
import java.net.Socket;

/**
 * The entry point of the library: connections with the communication backbone, and the
 * object that brings messages to the main thread of the application.
 * @see com.lanvebex.com.backbone.CATICommunicator
 * @see com.lanvebex.com.backbone.CATIMainThreadJumper
 */
public class CATBBServices
{
  private static CATIMainThreadJumper _Jumper = null;

  /**
   * Connects with the communication backbone.
   * @param host the machine where the backbone runs.
   * @param port the port of the backbone.
   * @exception com.lanvebex.com.backbone.CATBackboneException
   *   The backbone cannot be reached.
   */
  public static CATICommunicator GetCommunicator(String host, int port) throws CATBackboneException
  {
    try
    {
      return new CATCommunicator(new Socket(host, port));
    }
    catch (IOException e)
    {
      throw new CATBackboneException("Cannot connect to " + host + ":" + port,
        CATBackboneException.S_InternalError, e);
    }
  }

  /**
   * Gives the object that calls, in the main thread, the receivers which ask for it.
   * @see com.lanvebex.com.backbone.CATISpecifyCallingSpecs
   */
  public static void SetJumper(CATIMainThreadJumper Jumper)
  {
    _Jumper = Jumper;
  }

  /** Returns the object given to SetJumper, or null. */
  public static CATIMainThreadJumper GetJumper()
  {
    return _Jumper;
  }
}
