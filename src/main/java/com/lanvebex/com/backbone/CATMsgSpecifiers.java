package com.lanvebex.com.backbone;

/**
 * The flags of a message, OR-ed together by CATBBMessage.setMessageSpecifier.
 */
public class CATMsgSpecifiers
{
  public static final int MultipleFirstPart  = 1;
  public static final int MultipleMiddlePart = 2;
  public static final int MultipleEndingPart = 4;
  /** The sender is told when nobody answers to the destination. */
  public static final int Acknowledge        = 8;
  /** The backbone answers the sender itself. */
  public static final int Reflexive          = 16;
  /** An answer, sent back to the application which asked. */
  public static final int Answer             = 32;
}
