package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implemented by each message class: writes and reads the body of its messages.
 * @see com.lanvebex.com.backbone.CATBBMessage
 */
public interface CATIBBStream
{
  /** Writes the data of the message. */
  public void streamData(DataOutputStream out) throws IOException;

  /** Reads the data of the message, as streamData wrote it. */
  public void unstreamData(DataInputStream in) throws IOException;
}
