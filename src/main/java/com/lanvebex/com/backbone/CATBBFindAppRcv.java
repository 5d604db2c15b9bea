package com.lanvebex.com.backbone;

/**
 * Receives the backbone's reply to isDeclared.
 * @see com.lanvebex.com.backbone.CATICommunicator#isDeclared
 */
class CATBBFindAppRcv implements CATIMessageReceiver
{
  private int _AppStatus = -1;

  /** Forgets the last reply. */
  public synchronized void Reset()
  {
    _AppStatus = -1;
  }

  public synchronized void Reception(CATBBMessage message)
  {
    _AppStatus = message.getMessageClass().equals("CATBB_IsDeclared") ? 1 : 0;
    notifyAll();
  }

  /** Waits at most timeout milliseconds for a reply. */
  public synchronized void Wait(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    long left = timeout;
    try
    {
      while (_AppStatus == -1 && left > 0)
      {
        wait(left);
        left = end - System.currentTimeMillis();
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /** -1 until a reply, then 1 when the application is declared and 0 when not. */
  public synchronized int GetAppStatus()
  {
    return _AppStatus;
  }
}
