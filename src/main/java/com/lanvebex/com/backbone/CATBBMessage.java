package com.lanvebex.com.backbone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The base of the messages sent through the communication backbone.
 * A message class extends it, implements CATIBBStream and has a public constructor
 * without argument.
 * @see com.lanvebex.com.backbone.CATIBBStream
 * @see com.lanvebex.com.backbone.CATICommunicator
 */
public abstract class CATBBMessage
{
  String _MessageClass = getClass().getName();
  String _DestinatorAppClass;
  int    _Specifiers;

  /**
   * Sends the message back to its destinator with the Answer flag, or to the
   * backbone itself when it has none.
   */
  public void send(DataOutputStream out) throws CATBackboneException
  {
    if (_DestinatorAppClass == null)
    {
      send("", out);
      return;
    }
    setMessageSpecifier(CATMsgSpecifiers.Answer);
    send(_DestinatorAppClass, out);
  }

  /**
   * Sends the message, as one frame, to an interface.
   * @param dest the full name of the interface.
   */
  public void send(String dest, DataOutputStream out) throws CATBackboneException
  {
    try
    {
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(frame);
      data.writeInt(0); // the length, set below
      CATBackboneHeader.write(data, _Specifiers, getMessageClass(), dest);
      ((CATIBBStream)this).streamData(data);
      byte bytes[] = frame.toByteArray();
      ByteBuffer.wrap(bytes).putInt(0, bytes.length - 4);
      synchronized (out)
      {
        out.write(bytes);
      }
    }
    catch (IOException e)
    {
      throw new CATBackboneException("Cannot send message", CATBackboneException.S_InternalError, e);
    }
  }

  /**
   * Adds a flag to the specifiers of the message.
   * @see com.lanvebex.com.backbone.CATMsgSpecifiers
   */
  public void setMessageSpecifier(int Specifier)
  {
    _Specifiers |= Specifier;
  }

  /** Makes the message an answer to the sender the header names. */
  public void setToAnswerInfo(CATICommunicator Communicator, CATBackboneHeader Head)
  {
    _DestinatorAppClass = Head.getSource();
  }

  public void setMessageClass(String className)
  {
    _MessageClass = className;
  }

  public String getMessageClass()
  {
    return _MessageClass;
  }

  /** The interface the message came from and answers go to. */
  public String getDestinatorAppClass()
  {
    return _DestinatorAppClass;
  }
}
