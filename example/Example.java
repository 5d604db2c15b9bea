/*
 * The README's example: two applications on the backbone. "Echo" answers each Ping by
 * sending it back; "Asker" sends it a Ping and prints the answer, then asks whether Echo,
 * and a name nobody declared, are declared.
 * Run: java -cp target/classes:target/test-classes Example HOST PORT
 */
import com.lanvebex.com.backbone.CATBBMessage;
import com.lanvebex.com.backbone.CATBBServices;
import com.lanvebex.com.backbone.CATBackboneEnv;
import com.lanvebex.com.backbone.CATIBBStream;
import com.lanvebex.com.backbone.CATICommunicator;
import com.lanvebex.com.backbone.CATMsgSpecifiers;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Example
{
  /** The message class both applications use. */
  public static class Ping extends CATBBMessage implements CATIBBStream
  {
    public String _Text = "";

    public void streamData(DataOutputStream out) throws IOException
    {
      out.writeUTF(_Text);
    }

    public void unstreamData(DataInputStream in) throws IOException
    {
      _Text = in.readUTF();
    }
  }

  public static void main(String args[]) throws Exception
  {
    CATBackboneEnv.debugLevel = -1; // the library's own traces off
    int port = Integer.parseInt(args[1]);
    CATICommunicator echo = CATBBServices.GetCommunicator(args[0], port);
    echo.declare("Echo");
    // once the backbone answers on Echo's own connection, it has taken the name
    echo.isDeclared("Echo", 2000);
    echo.declareEventManaged(Ping.class.getName());
    echo.associateHandler("Asker", Ping.class.getName(), message -> echo.sendRequest(message));

    CATICommunicator asker = CATBBServices.GetCommunicator(args[0], port);
    asker.declare("Asker");
    asker.declareEventManaged(Ping.class.getName());
    Ping ping = new Ping();
    ping._Text = "hello";
    ping.setMessageSpecifier(CATMsgSpecifiers.Acknowledge);
    asker.sendRequest("Echo", ping);
    asker.flush();
    System.out.println("answer: " + ((Ping) asker.getRequestAnswer(ping))._Text);
    System.out.println("Echo declared: " + asker.isDeclared("Echo", 2000));
    System.out.println("Nobody declared: " + asker.isDeclared("Nobody", 2000));
    asker.disconnect();
    echo.disconnect();
  }
}
