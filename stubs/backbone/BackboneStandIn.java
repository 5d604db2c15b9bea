/*
 * Stand-in for the communication backbone server, which is not part of this project.
 * Written from the wire format of the design note, not from the library's classes: it
 * really routes messages between the applications connected to it, and prints a line
 * for what it does with each message.
 * Start: java -cp target/test-classes backbone.BackboneStandIn PORT HOSTPORT
 */
package backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackboneStandIn
{
  static final int NameSize = 64;
  static final int Acknowledge = 8, Reflexive = 16, Answer = 32;
  static final int NobodyAnswers = 1, IsDeclared = 2;

  /** Where applications connect, and where the host application gives the backbone port. */
  public final ServerSocket _Bus, _Host;
  final List<Connection> _Connections = new CopyOnWriteArrayList<>();

  public BackboneStandIn(int port, int hostPort) throws IOException
  {
    _Bus = new ServerSocket(port);
    _Host = new ServerSocket(hostPort);
    serve(_Bus, s -> new Connection(s).start());
    serve(_Host, s ->
    {
      new DataOutputStream(s.getOutputStream()).write(ByteBuffer.allocate(6).putInt(2)
        .putShort((short) _Bus.getLocalPort()).array());
      s.close();
      log("host application: gave port " + _Bus.getLocalPort());
    });
  }

  interface Acceptor
  {
    void accepted(Socket s) throws IOException;
  }

  private static void serve(ServerSocket srv, Acceptor acceptor)
  {
    Thread t = new Thread(() ->
    {
      try
      {
        while (true)
          acceptor.accepted(srv.accept());
      }
      catch (IOException e)
      {
        // closed
      }
    });
    t.setDaemon(true);
    t.start();
  }

  public void close() throws IOException
  {
    _Bus.close();
    _Host.close();
    for (Connection c : _Connections)
      c._Sock.close();
  }

  static void log(String line)
  {
    System.out.println("[backbone] " + line);
  }

  static String field(byte frame[], int field)
  {
    int off = 12 + field * NameSize, len = 0;
    while (len < NameSize && frame[off + len] != 0)
      len++;
    return new String(frame, off, len, StandardCharsets.ISO_8859_1);
  }

  /** Frame (without its length) of a service message from CATV5_AllApplications. */
  static byte[] serviceMessage(int version, String dest, int serviceId)
  {
    ByteBuffer b = ByteBuffer.allocate(12 + 3 * NameSize + 4).putInt(version).putInt(0).putInt(0);
    for (String s : new String[] { "CATBBServiceMsg", "CATV5_AllApplications", dest })
      b.put(s.getBytes(StandardCharsets.ISO_8859_1)).position(b.position() + NameSize - s.length());
    return b.putInt(serviceId).array();
  }

  /** One application's connection. */
  class Connection extends Thread
  {
    final Socket _Sock;
    final DataOutputStream _Out;
    final List<String> _Names = new CopyOnWriteArrayList<>();
    int _AnswerPort;
    short _Version = 2;
    DataOutputStream _AnswerOut;

    Connection(Socket sock) throws IOException
    {
      _Sock = sock;
      _Out = new DataOutputStream(sock.getOutputStream());
      setDaemon(true);
      _Connections.add(this);
    }

    boolean answersTo(String dest)
    {
      for (String n : _Names)
        if (dest.equals(n) || dest.startsWith(n + "."))
          return true;
      return false;
    }

    String name()
    {
      return _Names.isEmpty() ? "" : _Names.get(0);
    }

    void send(DataOutputStream out, byte frame[]) throws IOException
    {
      synchronized (out)
      {
        out.write(ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array());
      }
    }

    synchronized DataOutputStream answerOut() throws IOException
    {
      if (_AnswerOut == null)
        _AnswerOut = new DataOutputStream(new Socket(_Sock.getInetAddress(), _AnswerPort).getOutputStream());
      return _AnswerOut;
    }

    public void run()
    {
      try
      {
        DataInputStream in = new DataInputStream(_Sock.getInputStream());
        while (true)
        {
          byte frame[] = new byte[in.readInt()];
          in.readFully(frame);
          try
          {
            route(frame);
          }
          catch (IOException e)
          {
            log("cannot deliver: " + e);
          }
        }
      }
      catch (IOException e)
      {
        _Connections.remove(this);
        log("connection of " + name() + " closed");
      }
    }

    void route(byte frame[]) throws IOException
    {
      ByteBuffer b = ByteBuffer.wrap(frame);
      int specifiers = b.getInt(4);
      String cls = field(frame, 0), dest = field(frame, 2);
      if (cls.equals("CATBBMsgInit"))
      {
        DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame,
          12 + 3 * NameSize + b.getInt(8), frame.length));
        body.readInt();
        body.readUTF();
        body.readUTF();
        String declared = body.readUTF();
        body.readInt();
        int port = body.readInt();
        if (_Names.isEmpty())
        {
          _AnswerPort = port;
          _Version = body.readShort();
        }
        _Names.add(declared);
        log("init: " + declared + " declared, answers on port " + _AnswerPort);
        return;
      }
      byte source[] = name().getBytes(StandardCharsets.ISO_8859_1);
      System.arraycopy(source, 0, frame, 12 + NameSize, source.length);
      boolean found = false;
      for (Connection c : _Connections)
        found |= c.answersTo(dest);
      if ((specifiers & Reflexive) != 0)
      {
        send(_Out, serviceMessage(_Version, name(), found ? IsDeclared : NobodyAnswers));
        log(cls + " from " + name() + ": " + dest + (found ? " is declared" : " is not declared"));
        return;
      }
      for (Connection c : _Connections)
      {
        if (c.answersTo(dest))
        {
          send((specifiers & Answer) != 0 ? c.answerOut() : c._Out, frame);
          log(cls + " from " + name() + " to " + dest + ((specifiers & Answer) != 0 ? " (answer)" : ""));
          if ((specifiers & Answer) != 0)
            return;
        }
      }
      if (!found)
      {
        log(cls + " from " + name() + " to " + dest + ": nobody answers");
        if ((specifiers & Acknowledge) != 0)
          send(answerOut(), serviceMessage(_Version, name(), NobodyAnswers));
      }
    }
  }

  public static void main(String args[]) throws Exception
  {
    BackboneStandIn bb = new BackboneStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    log("listening on port " + bb._Bus.getLocalPort() + ", host application on port " + bb._Host.getLocalPort());
    Thread.currentThread().join();
  }
}
