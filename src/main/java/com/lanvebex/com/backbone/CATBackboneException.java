package com.lanvebex.com.backbone;

/**
 * A problem toward the connection with the communication backbone.
 */
public class CATBackboneException extends Exception
{
  public static final int S_InternalError = 1;
  public static final int S_TimeoutNoReply = 2;

  private int _Status;
  private Exception _OriginalException;

  /**
   * @param text what happened.
   * @param status S_InternalError or S_TimeoutNoReply.
   * @param original the exception which caused it, or null.
   */
  public CATBackboneException(String text, int status, Exception original)
  {
    super(text, original);
    _Status = status;
    _OriginalException = original;
  }

  public int getStatus()
  {
    return _Status;
  }

  public Exception getOriginalException()
  {
    return _OriginalException;
  }
}
