/*
 * Runs the library end to end over real local sockets. Before each test, a BackboneStandIn from
 * the backbone package starts on system-chosen ports, and the communicators connect to its bus
 * port through CATBBServices. Receivers run on other threads and push what they get into
 * BlockingQueues, which the test then polls with a timeout. Tests that need exact bytes, or a peer
 * that never answers, open their own ServerSocket instead.
 */
package com.lanvebex.com.backbone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backbone.BackboneStandIn;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connecting, declaring, sending, answering and dispatching through CATBBServices, against
 * the backbone stand-in.
 */
public class CATCommunicatorTest
{
  /**
   * Upper bound in milliseconds for each queue poll and isDeclared wait.
   */
  static final long TIMEOUT = 5000;
  /**
   * Full class names, as declareEventManaged and associateHandler take them;
   * CATBackboneHeader.write sends only the part after the last dot.
   */
  static final String PING = Ping.class.getName(), PARTIAL = Partial.class.getName();

  public static class Ping extends CATBBMessage implements CATIBBStream
  {
    public int _Value;

    public void streamData(DataOutputStream out) throws IOException
    {
      out.writeInt(_Value);
    }

    public void unstreamData(DataInputStream in) throws IOException
    {
      _Value = in.readInt();
    }
  }

  /** Writes more than it reads back. */
  public static class Partial extends Ping
  {
    /**
     * The extra UTF bytes follow the int that unstreamData reads, so each Partial frame leaves
     * unread bytes at its end.
     */
    public void streamData(DataOutputStream out) throws IOException
    {
      super.streamData(out);
      out.writeUTF("left unread");
    }
  }

  /** A receiver which asks for the main thread. */
  static class MainThreadReceiver implements CATIMessageReceiver, CATISpecifyCallingSpecs
  {
    public void Reception(CATBBMessage message)
    {
    }

    public boolean CallOnlyInMainThread()
    {
      return true;
    }
  }

  BackboneStandIn bb;

  @Before
  public void start() throws IOException
  {
    // Port 0 for both sockets lets the system pick free ports, read back through getLocalPort, so
    // tests never clash on a fixed port.
    bb = new BackboneStandIn(0, 0);
  }

  @After
  public void stop() throws IOException
  {
    // The jumper is static in CATBBServices, so without this reset a test's jumper would stay in
    // place for the tests after it.
    CATBBServices.SetJumper(null);
    bb.close();
  }

  CATICommunicator connect() throws CATBackboneException
  {
    return CATBBServices.GetCommunicator("localhost", bb._Bus.getLocalPort());
  }

  /** Once the backbone answers on the same connection, it has taken the name. */
  CATICommunicator declared(String name) throws CATBackboneException
  {
    CATICommunicator c = connect();
    c.declare(name);
    // The question goes over the same connection as the declare, so a reply of 1 shows the init
    // frame was already routed, and other connections can now address this name.
    assertEquals(1, c.isDeclared(name, TIMEOUT));
    return c;
  }

  static BlockingQueue<Object> listen(CATICommunicator c, String from, String cls) throws CATBackboneException
  {
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    c.declareEventManaged(cls);
    // got::add fits CATIMessageReceiver because Reception takes one message; the boolean that add
    // returns is dropped.
    c.associateHandler(from, cls, got::add);
    return got;
  }

  static Ping ping(int value, Ping p)
  {
    p._Value = value;
    return p;
  }

  static int next(BlockingQueue<Object> got) throws InterruptedException
  {
    // When nothing arrives in time, poll returns null, so the cast and field access fail with a
    // NullPointerException instead of hanging.
    return ((Ping) got.poll(TIMEOUT, TimeUnit.MILLISECONDS))._Value;
  }

  @Test
  public void declareStartsTheReaderAndMakesTheApplicationKnown() throws Exception
  {
    CATICommunicator a = declared("A");
    // The communicator is itself a Thread (the reader), and it is running once declare has
    // returned.
    assertTrue(((Thread) a).isAlive());
    // A dotted name counts as declared when its prefix before the dot was declared, so A.Interf1
    // matches A.
    assertEquals(1, connect().isDeclared("A.Interf1", TIMEOUT));
  }

  @Test
  public void twoCommunicatorsBothGetIsDeclaredAnswer() throws Exception
  {
    CATICommunicator a = connect(), b = connect();
    // Neither connection declared anything, and each must still get its own reply of 0.
    assertEquals(0, a.isDeclared("Nobody", TIMEOUT));
    assertEquals(0, b.isDeclared("Nobody", TIMEOUT));
  }

  @Test
  public void isDeclaredTimesOutWhenNoReplyComes() throws Exception
  {
    try (ServerSocket silent = new ServerSocket(0))
    {
      CATICommunicator c = CATBBServices.GetCommunicator("localhost", silent.getLocalPort());
      // The silent socket never writes, so the wait runs out after 100 ms and ends in
      // S_TimeoutNoReply.
      CATBackboneException e = assertThrows(CATBackboneException.class, () -> c.isDeclared("A", 100));
      assertEquals(CATBackboneException.S_TimeoutNoReply, e.getStatus());
    }
  }

  @Test
  public void v1ApplicationSendsAndReceivesInVersion1() throws Exception
  {
    try (ServerSocket silent = new ServerSocket(0))
    {
      CATBBServices.GetCommunicator("localhost", silent.getLocalPort())
        .declare("Old", CATApplicationType.CATV1App);
      DataInputStream in = new DataInputStream(silent.accept().getInputStream());
      byte frame[] = new byte[in.readInt()];
      in.readFully(frame);
      // After the length, offset 0 is the header's version int; the last two bytes are the init
      // body's final short, and both must be 1 for a CATV1App.
      assertEquals(1, ByteBuffer.wrap(frame).getInt(0));
      assertEquals(1, ByteBuffer.wrap(frame).getShort(frame.length - 2));
    }
  }

  @Test
  public void receiverGetsTheMessagesOfItsSenderOnTheReaderThread() throws Exception
  {
    CATICommunicator b = declared("B");
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    b.declareEventManaged(PING);
    // Records the thread that runs the receiver; with no jumper set it is b, the reader thread.
    b.associateHandler("A", PING, m -> got.add(Thread.currentThread()));
    CATICommunicator a = declared("A");
    a.sendRequest("B.Interf1", ping(7, new Ping()));
    a.flush();
    assertSame(b, got.poll(TIMEOUT, TimeUnit.MILLISECONDS));
  }

  @Test
  public void noReceiverAndUnreadBytesDoNotDisturbTheNextMessage() throws Exception
  {
    CATICommunicator b = declared("B");
    b.declareEventManaged(PING);
    BlockingQueue<Object> got = listen(b, "A", PARTIAL);
    CATICommunicator a = declared("A");
    // PING is declared on B but has no receiver, so this frame is dropped; only the Partial frames
    // from A reach the queue.
    a.sendRequest("B", ping(1, new Ping()));
    a.sendRequest("B", ping(2, new Partial()));
    a.sendRequest("B", ping(3, new Partial()));
    assertEquals(2, next(got));
    assertEquals(3, next(got));
    CATICommunicator c = declared("C");
    c.sendRequest("B", ping(4, new Partial())); // no receiver for C, bytes left unread
    c.sendRequest("B", new CATBBFindAppMessage()); // a class B never declared
    c.isDeclared("B", TIMEOUT); // answered after the backbone has routed them all
    // Getting 6 shows the reader stayed on frame boundaries after a dropped frame, a partly read
    // frame and a class never declared.
    a.sendRequest("B", ping(6, new Partial()));
    assertEquals(6, next(got));
  }

  @Test
  public void lengthFieldInPiecesIsReadWhole() throws Exception
  {
    try (ServerSocket fake = new ServerSocket(0))
    {
      CATICommunicator c = CATBBServices.GetCommunicator("localhost", fake.getLocalPort());
      BlockingQueue<Object> got = listen(c, "A", PING);
      c.declare("B");
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      ping(7, new Ping()).send("B", new DataOutputStream(frame));
      byte bytes[] = frame.toByteArray();
      // The length takes 4 bytes and the three header ints take 12, so offset 16 is the class
      // field; adding NameSize (64) gives 80, the first byte of the source field, which then reads
      // as A.
      bytes[16 + CATBackboneHeader.NameSize] = 'A'; // the source, which the backbone fills in
      OutputStream out = fake.accept().getOutputStream();
      // The length field arrives as 2 bytes, a pause, then the rest, so it reaches the reader in
      // more than one read and must still be taken as one int.
      out.write(bytes, 0, 2);
      Thread.sleep(200);
      out.write(bytes, 2, bytes.length - 2);
      assertEquals(7, next(got));
    }
  }

  @Test
  public void sequenceOfOneIsSentAndLongerIsNotYetImplemented() throws Exception
  {
    BlockingQueue<Object> got = listen(declared("B"), "A", PING);
    CATICommunicator a = declared("A");
    // A count of 1 is delivered like a single sendRequest; the count of 2 below throws
    // CATBBexc_NotYetImplemented.
    a.sendRequestsSequence("B", 1, new CATBBMessage[] { ping(4, new Ping()) });
    assertEquals(4, next(got));
    assertThrows(CATBBexc_NotYetImplemented.class,
      () -> a.sendRequestsSequence("B", 2, new CATBBMessage[] { new Ping(), new Ping() }));
  }

  @Test
  public void requestAnswerIsTheEchoOrNobodyToAnswer() throws Exception
  {
    CATICommunicator b = declared("B");
    b.declareEventManaged(PING);
    // B's receiver sends each Ping it gets straight back to A.
    b.associateHandler("A", PING, m -> b.sendRequest(m));
    CATICommunicator a = declared("A");
    a.declareEventManaged(PING);
    Ping p = ping(5, new Ping());
    a.sendRequest("B", p);
    // The echoed message is what getRequestAnswer returns, carrying the same value 5.
    assertEquals(5, ((Ping) a.getRequestAnswer(p))._Value);
    // With Acknowledge set and no application named Nobody, the backbone replies that nobody
    // answers, and getRequestAnswer throws.
    p.setMessageSpecifier(CATMsgSpecifiers.Acknowledge);
    a.sendRequest("Nobody", p);
    assertThrows(CATBackboneException.class, () -> a.getRequestAnswer(p));
  }

  @Test
  public void mainThreadReceiverGetsMessagesInARowThroughTheJumper() throws Exception
  {
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    MainThreadReceiver rcv = new MainThreadReceiver();
    // The jumper queues the message when handed rcv, and the receiver otherwise, so a wrong
    // receiver shows up as a ClassCastException in next.
    CATBBServices.SetJumper((m, r) -> got.add(r == rcv ? m : r));
    CATICommunicator b = declared("B");
    b.declareEventManaged(PING);
    b.associateHandler("A", PING, rcv);
    CATICommunicator a = declared("A");
    a.sendRequest("B", ping(1, new Ping()));
    a.sendRequest("B", ping(2, new Ping()));
    // The two messages must come through the jumper in the order they were sent.
    assertEquals(1, next(got));
    assertEquals(2, next(got));
  }

  @Test
  public void waitForPortReadsTheBackbonePortFromTheHostApplication() throws Exception
  {
    CATICommunicator c = CATBBServices.GetCommunicator("localhost", bb._Host.getLocalPort());
    // The host socket writes a length of 2 and then the bus port as a short, so waitForPort must
    // return that port.
    assertEquals(bb._Bus.getLocalPort(), c.waitForPort());
  }

  @Test
  public void disconnectEndsTheReader() throws Exception
  {
    CATICommunicator a = declared("A");
    a.disconnect();
    ((Thread) a).join(TIMEOUT);
    assertFalse(((Thread) a).isAlive());
    // This package-level field of CATCommunicator is visible because the test shares its package;
    // it must be 0 once the reader has ended.
    assertEquals(0, ((CATCommunicator) a)._waiterThreadRunning);
  }
}
