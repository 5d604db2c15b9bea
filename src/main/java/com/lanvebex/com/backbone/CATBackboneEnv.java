package com.lanvebex.com.backbone;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * What the library knows of its environment, and how much it prints.
 */
public class CATBackboneEnv
{
  /** Lines at 0 and above print; 5 and above is verbose. */
  public static int debugLevel = 0;

  /** The name of this machine. */
  public static String getHost()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      return "localhost";
    }
  }

  public static String getUser()
  {
    return System.getProperty("user.name");
  }

  /** The id of this process. */
  public static int getUID()
  {
    return (int) ProcessHandle.current().pid();
  }
}
