package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Asks the backbone whether the application it is sent to is declared.
 * It has no data.
 * @see com.lanvebex.com.backbone.CATICommunicator#isDeclared
 */
public class CATBBFindAppMessage extends CATBBMessage implements CATIBBStream
{
  public void streamData(DataOutputStream out)
  {
  }

  public void unstreamData(DataInputStream in)
  {
  }
}
