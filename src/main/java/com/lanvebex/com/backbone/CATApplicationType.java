package com.lanvebex.com.backbone;

/**
 * Application type flags for CATICommunicator.declare(String,int).
 */
public class CATApplicationType
{
  /** The connection uses version 1. */
  public static final int CATV1App = 1;
}
