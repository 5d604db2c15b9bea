package com.lanvebex.com.backbone;

/**
 * What the library does not do yet.
 */
public class CATBBexc_NotYetImplemented extends CATBackboneException
{
  public CATBBexc_NotYetImplemented()
  {
    super("Not yet implemented", S_InternalError, null);
  }
}
