package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sent by the backbone itself, from CATV5_AllApplications: nobody answers, or the
 * application asked for is declared.
 */
public class CATBBServiceMsg extends CATBBMessage implements CATIBBStream
{
  public static final int CATBB_NobodyAnswers = 1;
  public static final int CATBB_IsDeclared = 2;

  public int _ServiceId;

  public void streamData(DataOutputStream out) throws IOException
  {
    out.writeInt(_ServiceId);
  }

  public void unstreamData(DataInputStream in) throws IOException
  {
    _ServiceId = in.readInt();
  }
}
