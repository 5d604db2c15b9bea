/*
 * Carries the declaring application's host, user, name, process id, answer port and version as a
 * frame body. streamData writes an int, three UTF strings, two ints and a short, and unstreamData
 * reads them back in exactly that order, so the two methods must change together.
 */
package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sent to the backbone by declare: who the application is, and the port where
 * answers come back to it.
 */
public class CATBBMsgInit extends CATBBMessage implements CATIBBStream
{
  int    _InitType;
  String _Host;
  String _User;
  String _Name;
  int    _UID;
  int    _AnswerPort;
  short  _Ver_rcp;

  public CATBBMsgInit(int InitType, String Host, String User, String Name, int UID, int AnswerPort)
  {
    _InitType = InitType;
    _Host = Host;
    _User = User;
    _Name = Name;
    _UID = UID;
    _AnswerPort = AnswerPort;
    _Ver_rcp = CATCommunicator._Ver_rcp;
  }

  public void streamData(DataOutputStream out) throws IOException
  {
    out.writeInt(_InitType);
    out.writeUTF(_Host);
    out.writeUTF(_User);
    out.writeUTF(_Name);
    out.writeInt(_UID);
    out.writeInt(_AnswerPort);
    // Written last, so a reader can find the version in the final two bytes of the frame.
    out.writeShort(_Ver_rcp);
  }

  public void unstreamData(DataInputStream in) throws IOException
  {
    _InitType = in.readInt();
    _Host = in.readUTF();
    _User = in.readUTF();
    _Name = in.readUTF();
    _UID = in.readInt();
    _AnswerPort = in.readInt();
    _Ver_rcp = in.readShort();
  }
}
