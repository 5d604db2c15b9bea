package com.lanvebex.com.backbone;

/**
 * A connection of an application with the communication backbone.
 * Get one from CATBBServices.
 * @see com.lanvebex.com.backbone.CATBBServices
 * @see com.lanvebex.com.backbone.CATBBMessage
 */
public interface CATICommunicator
{
  /** Sends what is buffered for the backbone. */
  public void flush() throws java.io.IOException;

  /** Declares your name to the communication backbone. */
  public void declare(String name) throws CATBackboneException;

  /**
   * Declares your name to the communication backbone.
   * @param FileVer application type flags, such as CATApplicationType.CATV1App.
   */
  public void declare(String name, int FileVer) throws CATBackboneException;

  /** Declares a class of messages you want to receive. */
  public void declareEventManaged(String className) throws CATBackboneException;

  /** Associates a receiver to a class of messages coming from a given interface. */
  public void associateHandler(String appByName, String className, CATIMessageReceiver Receiver)
    throws CATBackboneException;

  /** Sends a message back to the interface it came from. */
  public void sendRequest(CATBBMessage message) throws CATBackboneException;

  /** Sends a message to an interface, without waiting for answer. */
  public void sendRequest(String dest, CATBBMessage message) throws CATBackboneException;

  /** Sends a "list" of messages to an interface, without waiting for answer. */
  public void sendRequestsSequence(String dest, int Count, CATBBMessage message[])
    throws CATBackboneException;

  /** Waits for the answer to a request and returns it. */
  public CATBBMessage getRequestAnswer(CATBBMessage messageToSend) throws CATBackboneException;

  /** Waits for and returns the port number that the host application has given. */
  public int waitForPort() throws java.io.IOException;

  /** Closes the connection with the communication backbone. */
  public void disconnect() throws CATBackboneException;

  /**
   * Asks the backbone whether the given application is declared.
   * @return 1 when it is, 0 when it is not.
   */
  public int isDeclared(String name, long timeout) throws CATBackboneException;
}
