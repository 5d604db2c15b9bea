package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.util.Hashtable;

/**
 * An object of this class is a "connection" with the communication backbone.
 * It allows to send and receive messages toward interlocutors, to specify
 * what is your name.
 * @see com.lanvebex.com.backbone.CATBBServices
 * @see com.lanvebex.com.backbone.CATBBMessage
 * @see com.lanvebex.com.backbone.CATApplicationType
 * @see com.lanvebex.com.backbone.CATICommunicator
 */
class CATCommunicator extends Thread implements CATICommunicator
{

  /**
   * This server socket is created on the first declare and accepted at most once by
   * getRequestAnswer.
   */
  ServerSocket   _Srv;
  /**
   * 0 means no answer connection has been accepted yet; getRequestAnswer sets it to -1 once it has.
   */
  int            _Accepted;
  /** @stereotype attribute */
  Socket         _SockToBus;
  Socket         _SockAnswr;
  DataOutputStream   _Output;
  DataInputStream    _Input;
  CATBackboneInputStream _bbIS;
  public int _waiterThreadRunning = 0;

  ReadableByteChannel _InputChannel;
  int _alreadyRunning = 0;
  
  /** @stereotype attribute */
  CATIMessageReceiver _Receiver;
  Hashtable ReceiversTables;
  String    _FullNames[];
  int       _FullNamesNum;

  private static Method browser_services_accept = null;
  private static Object browser_services = null;
  private int first_browser_services = 1;

  
  private int first_is_declared = 1;
  private CATBBFindAppRcv _rcv = null;

  
  /**
   * Constructs a new communication backbone connection object.
   * This method is only called internally and cannot be used in the 
   * worlbench.
   * @param SockWithBus
   * @exception java.io.IOException
   *   An IO problem occur with the socket used to connect with the communication backbone
   */
  public CATCommunicator(java.net.Socket SockWithBus) throws java.io.IOException
  {
    super();
    
    // The first isDeclared call of this communicator declares it and sets up _rcv.
    first_is_declared = 1;
    

    _SockToBus = SockWithBus;
    _Accepted  = 0;
    
    _Output    = new DataOutputStream(_SockToBus.getOutputStream());
    _bbIS = new CATBackboneInputStream(_SockToBus.getInputStream());
    _Input     = new DataInputStream (_bbIS);
    _InputChannel = Channels.newChannel(_Input);

    _alreadyRunning = 0;
    ReceiversTables = new Hashtable();
    
    // These versions are static. Constructing any communicator resets both to 2 for all instances.
    _Ver_em = 2;
    _Ver_rcp = 2;

    try
    {      
      // CATBBServiceMsg is registered first, so findFullName can resolve service messages that
      // arrive before any user class is declared.
      // Service messages must be known to be dispatched.
      declareEventManaged( CATBBServiceMsg.class.getName() );
    }
    catch (Exception e) { }
   
  }



  /**
   * This method send a flush order to the communication backbone connection buffer,
   * which is in fact the socket output stream. 
   * The stream has automatic flush capabilities but in some case it may be interesting to send
   * a message without waiting for the buffer to automatically send it on the socket.
   */
  public void flush() throws java.io.IOException
  {
    try
    {
      _Output.flush();
    }
    catch (java.io.IOException Excp)
    {
      if (CATBackboneEnv.debugLevel >= 5) System.out.println("IOError in flush");
      throw Excp;
    }
  }
  
  /**
   * Declare your name to the communication backbone.
   * @param name
   *   Your name. In general, the complete name of your application ("application name.interface name")
   * @exception com.lanvebex.com.backbone.CATBackboneException 
   *   These problems may occured toward the connection with the communication backbone.
   * @see com.lanvebex.com.backbone.CATICommunicator#declare(java.lang.String,int)
   */
  public void declare(String name) throws CATBackboneException
  {
    
    if ( _Srv == null )
    {
      try
      {
        // Port 0 lets the system pick a free port. That port goes to the backbone in CATBBMsgInit
        // so answers can connect back.
        _Srv = new  ServerSocket(0);
      }
      catch (IOException e)
      { 
        if (CATBackboneEnv.debugLevel >= 5) System.out.println("IOException in declare");
      }
    }

    (new CATBBMsgInit(0,
	CATBackboneEnv.getHost(),
	CATBackboneEnv.getUser(),
	name,
	CATBackboneEnv.getUID(),_Srv.getLocalPort())).send(_Output);
    

    // The reader thread starts on the first declare only; the isAlive check keeps a later declare
    // from starting it again.
    if (!isAlive())
    	start();

  }
  
  /**
   * Declare your name to the communication backbone.
   * If FileVer contains the CATV1App flag, the connection uses version 1.
   * @param name your name. In general, the complete name of your application ("application name.interface name")
   * @param FileVer application type flags.
   * @exception com.lanvebex.com.backbone.CATBackboneException 
   *   These problems may occured toward the connection with the communication backbone.
   * @see com.lanvebex.com.backbone.CATApplicationType#CATV1App
   * @see com.lanvebex.com.backbone.CATICommunicator#declare(java.lang.String,int)
   */
  public void declare(String name,int FileVer) throws CATBackboneException
  {
    
    if ( _Srv == null )
    {
      try
      {
        _Srv = new  ServerSocket(0);
      }
      catch (IOException e)
      { 
        if (CATBackboneEnv.debugLevel >= 5) System.out.println("IOException in declare");
      }
    }

    // The CATV1App flag switches both directions to version 1 for every instance. The flag is then
    // cleared from FileVer.
    if ( (FileVer & CATApplicationType.CATV1App) != 0 )
    {
      // old mode
      _Ver_em = 1;
      _Ver_rcp = 1;

      FileVer = FileVer & ~CATApplicationType.CATV1App;
    }
 
    if (CATBackboneEnv.debugLevel >= 5) System.out.println( "_Srv.getLocalPort() " + _Srv.getLocalPort());
    (new CATBBMsgInit(0,
	 CATBackboneEnv.getHost(),
	 CATBackboneEnv.getUser(),
	 name,
	 CATBackboneEnv.getUID(),_Srv.getLocalPort())).send(_Output);
    
    if (!isAlive())
    	start();
  }


  /**
   * Declar for each message class an hashtable which allows to link processes to receivers.
   * @param className class of the "value objects" which implement messages you want to receive.
   * @exception com.lanvebex.com.backbone.CATBackboneException 
   *   These problems may occured toward the connection with the communication backbone.
   */
  public synchronized void declareEventManaged(String className) throws CATBackboneException
  {

    if (_FullNames == null)
    {
      _FullNames    = new String[10];
      _FullNames[0] = className;
      _FullNamesNum = 1;
    }
    else
    {
      // The array grows by 10 whenever it is full. With 10 names, it becomes 20 long before the
      // 11th is stored.
      if (_FullNamesNum % 10 == 0) 
      {
        String SavStrings[] = new String[_FullNamesNum + 10];
        for (int i =0; i < _FullNamesNum; i++)
        {
          SavStrings[i] = _FullNames[i];
        }
        _FullNames = SavStrings;
      }

      // A class declared twice is stored twice. findFullName returns the first copy.
      _FullNames[_FullNamesNum] = className ;
      _FullNamesNum++;
    }

    // An existing table is kept, so receivers already associated with the class survive a repeated
    // declaration.
    Hashtable TabReceiver = (Hashtable) ReceiversTables.get(className);
    if (TabReceiver == null)
    {
      TabReceiver = new Hashtable();
      ReceiversTables.put(className, TabReceiver);
    }
  }
  
  /**
   * Associate a receiver to a class of messages and an application type.
   * Use this method to associate a receiver object to a class of messages comming from
   * a given interface.
   * @param appByName
   *   Name of the interface the messages are coming from. It must be a "relative" name
   * like "App2.Interf1"
   * @param className
   *   Class of messages you want to dispatch with the described receiver
   * @param Receiver
   *   The object which will be called when messages of this class will be received.
   * @exception com.lanvebex.com.backbone.CATBackboneException 
   *   These problems may occured toward the connection with the communication backbone.
   */
  public void associateHandler(String appByName,String className, CATIMessageReceiver Receiver)
    throws CATBackboneException
  {
   
    // className must have been passed to declareEventManaged first; otherwise the else branch
    // throws NullPointerException.
    Hashtable tabReceiver = (Hashtable) ReceiversTables.get(className);
    if (tabReceiver != null)
    {
      if (CATBackboneEnv.debugLevel >= 5) System.out.println( "Adding receiver for : "+ className+"=" + " ["+appByName +"]" + appByName.length());
      // A later call with the same appByName replaces the earlier receiver.
      tabReceiver.put(appByName,Receiver);
    }
    else
    {
      throw new NullPointerException();
    }
    
    
  }


  /**
   * Send a message whithout waiting for answer.
   * Use this method to send the CATBB message you build in a destination socket
   * previsously specify.
   * @param message
   *  The CATBB message you want to send toward the specified interface 
   * @exception com.lanvebex.com.backbone.CATBackboneException 
   *   These problems may occured toward the connection with the communication backbone.
   * @see com.lanvebex.com.backbone.CATBBMessage
   * @see com.lanvebex.com.backbone.CATICommunicator#associateHandler
   * @see com.lanvebex.com.backbone.CATICommunicator#getRequestAnswer
   */  
  public synchronized void sendRequest(CATBBMessage message)
  throws CATBackboneException
  {
    message.send(_Output);
  }


  /**
   * Send a message whithout waiting for answer.
   * Use this method to send the CATBB message you build in a destination socket
   * previsously specify.
   * @param	dest  The name of the interface to which the message is sent.
   *  It must be a "full" interface name like "App2.Interf1.Session2.ComponentToChat"
   * @param	message The message you want to send to the specified interface 
   * @exception com.lanvebex.com.backbone.CATBackboneException 
   *  These problems may occured toward the connection with the communication backbone.
   * @see com.lanvebex.com.backbone.CATBBMessage
   * @see com.lanvebex.com.backbone.CATICommunicator#associateHandler
   */  
  public synchronized void sendRequest(String dest,CATBBMessage message)
  throws CATBackboneException
  {
    // The destination must be a full interface name, unlike the relative names used in
    // associateHandler.
    message.send(dest,_Output);
  }
  
  
  /**
   * Send a "list" of message whithout waiting for answer.
   * Only a single message is supported; more than one message throws
   * CATBBexc_NotYetImplemented.
   *
   * @param  dest
   *  The name of the interface to which the messages are sent.
   * It must be a "full" interface name like "App2.Interf1.Session2.ComponentToChat"
   * @param	Count
   *  The number of messages you want to send.
   * @param  message
   *  An array which contains message you want to send.
   * @exception com.lanvebex.com.backbone.CATBackboneException
   *   These problems may occured toward the connection with the communication backbone.
   * @see com.lanvebex.com.backbone.CATBBMessage
   * @see com.lanvebex.com.backbone.CATICommunicator#associateHandler
   */
  public synchronized void sendRequestsSequence(String dest, int Count,CATBBMessage message[]) 
    throws CATBackboneException
  {
    // More than one message is rejected. Exactly one is sent like sendRequest, and zero or a
    // negative count sends nothing.
    if (Count > 1)
    {
      throw new CATBBexc_NotYetImplemented();
    }
    if (Count == 1)
    {
      sendRequest(dest,message[0]);
      return;
    }
    for (int i = 0; i < Count; i++)
    {
      if (i == 0)
        message[i].setMessageSpecifier( CATMsgSpecifiers.MultipleFirstPart);
      else if (i == Count -1)
        message[i].setMessageSpecifier( CATMsgSpecifiers.MultipleEndingPart);
      else
        message[i].setMessageSpecifier( CATMsgSpecifiers.MultipleMiddlePart);
      message[i].send(dest,_Output);
    }
  }


  /**
   * Synchronized so that only one caller reads an answer at a time and the accept happens once.
   */
  public synchronized 
  CATBBMessage getRequestAnswer(CATBBMessage messageToSend /* no matter */) 
               throws CATBackboneException
  {
    CATBBMessage ansr;
    DataInputStream useInp;
    
    // we are waiting for a connection back to us
    
    CATBackboneInputStream usebbIS = null;
    // With no server socket, the answer is read from the backbone connection itself. This competes
    // with the reader thread for the same stream.
    if (_Srv != null)  // port was declared at connection time
    {
      try
      {
    	  if ( _Accepted == 0 && _Srv != null)
    	  {
    		  // The accept is marked as done once it has succeeded; a failed accept is tried again by
    		  // the next call. Every later call reads its answer from the same _SockAnswr.
    		  // browser_services and browser_services_accept are static, but first_browser_services
    		  // is per instance. Each instance repeats the lookup once and overwrites the shared values.
    		  if (first_browser_services == 1)
    		  {
    			  first_browser_services = 0;
    			  try 
    			  {
    				  // BrowserServices is looked up by name, so there is no compile-time
    				  // dependency on it. If the lookup fails, browser_services_accept stays null and
    				  // plain ServerSocket.accept is used.
    				  Class c = Class.forName("com.lanvebex.catweb.tools.browser.BrowserServices");
    				  // getter
    				  browser_services = c.getMethod("get").invoke(null);
    				  // handler
    				  browser_services_accept = c.getMethod("accept", ServerSocket.class);
    			  }
    			  catch(Exception e)
    			  {
    				  if (CATBackboneEnv.debugLevel >= 0)
    				  {
    					  e.printStackTrace();
    					  System.out.println("cannot get BrowserServices");
    				  }
    			  }
    		  }      
    		  if ( browser_services_accept != null)
    		  {
    			  try 
    			  {
    				  _SockAnswr = (Socket)browser_services_accept.invoke(browser_services, _Srv);
    			  }
    			  catch(Exception e)
    			  {
    				  if (CATBackboneEnv.debugLevel >= 0) 
    				  {
    					  e.printStackTrace();
    					  System.out.println("cannot invoke BrowserServices.accept");
    				  }
    				  throw new CATBackboneException("Internal IO error", CATBackboneException.S_InternalError, e);
    			  }
    		  }
    		  else
    			  _SockAnswr = _Srv.accept();
    		  _Accepted = -1;
      	  }
    	  usebbIS = new CATBackboneInputStream(_SockAnswr.getInputStream());
          
    	  useInp = new DataInputStream(usebbIS);
      }
      catch (IOException e) 
      {
    	  throw new CATBackboneException("Internal IO error", CATBackboneException.S_InternalError, e);           
      }
    }
    else 
    {
      // no port declared: the answer is read from the backbone connection itself
    	useInp = _Input;
    	usebbIS = _bbIS;
    }

    int SizeToRead = 0; 
    // the overall size comes first and limits what the stream may read
    try 
    { 
      SizeToRead = useInp.readInt();
      // The limit includes the 4 bytes of the length field just read. For example, a size of 100
      // gives a limit of 104.
      usebbIS.SetReadLimit(SizeToRead + 4); 
    } 
    catch (IOException e)
    { 
    	if (CATBackboneEnv.debugLevel >= 0)
    		System.out.println("IOException " + e);
    	throw new CATBackboneException("Internal IO error", CATBackboneException.S_InternalError, e);
    }

    CATBackboneHeader head = new CATBackboneHeader(useInp);
    String fullName= null;
    try
    {
    	fullName = findFullName(head.getMessageClass());
    }
    catch (CATBackboneException e )
    {
    	// unknown message class: skip the rest of the message
    	if (SizeToRead > 0)
    	{
    		try
    		{
    			// The header is already consumed, so only SizeToRead minus HeaderSize bytes of
    			// body remain to skip.
    			int skip = useInp.skipBytes(SizeToRead - CATBackboneHeader.HeaderSize);
    			if (CATBackboneEnv.debugLevel >= 0)
    			{
    				System.out.println("skipping  " + skip + " bytes");
    			}  
    		}
    		catch(IOException x)
    		{               
    			x.printStackTrace();
    		}
    	}
    }	
    // For an unknown class, fullName is still null here, after its body was skipped.
    head.setFullMessageClass(fullName);
    ansr = head.createMessage();
    try
    {
      ((CATIBBStream)ansr).unstreamData(useInp);
      int lLeft = usebbIS.GetUnreadDataLength(); 
      // Unread bytes inside the limit are skipped so the next read starts at the next message's
      // length field.
      if ( lLeft != 0 )
      {
        if (CATBackboneEnv.debugLevel >= 0)
        {
          System.out.println("WARNING "+lLeft+" bytes left in socket after unstream");
        }  
        useInp.skipBytes(lLeft); // data in socket are skipped
      }
      
      usebbIS.ResetReadLimit();
    }
    catch (IOException excp1)
    {
      throw new CATBackboneException("Error unstreaming class object", 
      CATBackboneException.S_InternalError,excp1);
    }
    
    // a service message as answer means nobody answered
    if (ansr != null)
    {
      // Only the exact class matches; a subclass of CATBBServiceMsg is returned as an answer.
      if (ansr.getClass() == CATBBServiceMsg.class)
      {
        throw new CATBackboneException ("Error : nobody to answer", 
        CATBackboneException.S_InternalError,
        null );
      }
    }

    return ansr;
  }
  
  


  /**
   * waits for and returns the port number that the host application has given
   */
  public int waitForPort() throws IOException 
  {

    int SizeToRead = _Input.readInt();
    // The port is an unsigned 16-bit value, 0 to 65535. The preceding length is only logged.
    int port = _Input.readUnsignedShort();

    if ( CATBackboneEnv.debugLevel >= 5)
    {
      System.out.println(" len = " + SizeToRead + "Port=" + port);
    }  
    return port;
  }

  public void disconnect() 
     throws CATBackboneException
  {
    // interrupting the reader closes its channel: run() ends with ClosedByInterruptException
    interrupt();
    try
    {
      _SockToBus.close();
      if (_SockAnswr != null) _SockAnswr.close();
      if (_Srv != null) _Srv.close();
    }
    catch (IOException e)
    {
      throw new CATBackboneException("Internal IO error", CATBackboneException.S_InternalError, e);
    }
  }

  private String findFullName(String Name) throws CATBackboneException
  {
    for (int i= 0; i < _FullNamesNum;i++)
    {
      // This is a suffix match, and the first registered name ending with Name wins. Registration
      // order therefore decides between names with a common ending.
      if ( _FullNames[i].endsWith(Name) )
      {
        return _FullNames[i];
      }
    }
    throw new CATBackboneException("Name not found", 
      CATBackboneException.S_InternalError,null);
  }
  

	
  /*
   * Waits for messages coming from the backbone.
   * Dispatchs the events toward the registered receivers.
   */
  public void run()
  {
    ByteBuffer CheckBuff;
    int readcheck;
    // Set to 1 while the loop runs and cleared on the interrupt and IO error paths.
    _waiterThreadRunning = 1;
    try
    {   
      int SizeToRead = 0;
      if (CATBackboneEnv.debugLevel >= 5)
      {
        System.out.println("Running " + Thread.currentThread().getName()+"\n");
      }

      while (true)
      {
        if (CATBackboneEnv.debugLevel >= 5)
        {
          System.out.println("Waiting for next message \n");
        }

      CheckBuff = ByteBuffer.allocate(4);

      // The length is read through a channel so that interrupting this thread closes it with
      // ClosedByInterruptException. That exception ends the loop.
      readcheck = _InputChannel.read(CheckBuff);
      // The length may come in pieces; the end of the stream ends the loop like a closed socket.
      while (readcheck >= 0 && CheckBuff.hasRemaining())
        readcheck = _InputChannel.read(CheckBuff);
      if (readcheck < 0)
        throw new java.io.EOFException();
      // ByteBuffer is big-endian by default, the same byte order DataInputStream.readInt uses in
      // getRequestAnswer.
      SizeToRead = CheckBuff.getInt(0);
	  
      // Same framing as getRequestAnswer: the limit covers the length field plus SizeToRead bytes.
      _bbIS.SetReadLimit(SizeToRead + 4);
      CATBackboneHeader Head = new CATBackboneHeader(_Input);

      String ShortName = Head.getMessageClass();
      
      try
      {
        Head.setFullMessageClass(findFullName(Head.getMessageClass()));
      }
      catch (CATBackboneException e )
      {
        if (CATBackboneEnv.debugLevel >= 0)
        {
          System.out.println("Exception " + e);
        }
        // unknown message class: skip the rest of the message
        _Input.skipBytes(_bbIS.GetUnreadDataLength());
        continue;
      }
      CATBBMessage Msg = Head.createMessage();
      if (CATBackboneEnv.debugLevel >= 5)
      {
        System.out.println("Message created");
      }
      Head.readExtension(Msg, _Input);
      ((CATIBBStream)Msg).unstreamData(_Input);
      if (CATBackboneEnv.debugLevel >= 5)
      {
        System.out.println("Data unstreamed");
      }
      // Unread bytes are skipped before dispatch, whether or not a receiver is found.
      int lLeft = _bbIS.GetUnreadDataLength(); 
      if ( lLeft != 0 )
      {
        if (CATBackboneEnv.debugLevel >= 0)
        {
          System.out.println("WARNING "+lLeft+" bytes left in socket after unstream");
        }  
        _Input.skipBytes(lLeft);
      } 

      _bbIS.ResetReadLimit();

      Msg.setToAnswerInfo(this,Head);
      // ShortName is the short class name from the header, taken before resolution. It tells
      // service messages apart here.
      if ( ShortName.equals("CATBBServiceMsg"))
      {
        CATBBServiceMsg ServiceMsg = (CATBBServiceMsg)Msg;
        if ( ServiceMsg._ServiceId == CATBBServiceMsg.CATBB_NobodyAnswers)
          Msg.setMessageClass("CATBBNoAnswer"); // cas degenere
        else if ( ServiceMsg._ServiceId == CATBBServiceMsg.CATBB_IsDeclared)
          Msg.setMessageClass("CATBB_IsDeclared"); 
        
      }
                  
      if (CATBackboneEnv.debugLevel >= 5)
      {
        System.out.println("Looking for receiver table of : " + Msg.getMessageClass());
      }
      Hashtable TabReceiver = ((Hashtable) ReceiversTables.get(Msg.getMessageClass()));

      if (TabReceiver != null)
      {
        if (CATBackboneEnv.debugLevel >= 5)
        {
          System.out.println("Looking for receiver of : ["+ Msg.getDestinatorAppClass() + "]" + Msg.getDestinatorAppClass().length() );
        }

        // Receivers are keyed by the application name given to associateHandler and matched
        // against the message's destinator class.
        CATIMessageReceiver Rcv = (CATIMessageReceiver) TabReceiver.get(Msg.getDestinatorAppClass());
        if (Rcv == null )
        {
          if (CATBackboneEnv.debugLevel >= 0)
          {
            System.out.println("No receiver found ");
          }  
        }
       
        if (Rcv != null)
        {
          if ( Rcv instanceof CATISpecifyCallingSpecs )
          {
            CATISpecifyCallingSpecs CallRcv = ( CATISpecifyCallingSpecs )Rcv;

            if ( CallRcv.CallOnlyInMainThread() )
            {
              if (CATBackboneEnv.debugLevel >= 5)
                System.out.println("CallOnlyInMainThread required ");

              CATIMainThreadJumper MainThread = CATBBServices.GetJumper();
              if (MainThread != null)
              {
                MainThread.Jump(Msg, Rcv);
                continue;
              }
              else
                if (CATBackboneEnv.debugLevel >= 0)
                  System.out.println("Jump in MainThread failed");
            }
          }
          else if ( CATBackboneEnv.debugLevel >= 5)
          {  
            System.out.println("CATISpecifyCallingSpecs not implemented");
          }

          if ( CATBackboneEnv.debugLevel >= 5)
          {
            System.out.println("Calling Reception in ");
          }
          if ( CATBackboneEnv.debugLevel >= 5)
          {
            System.out.println("Thread <" + Thread.currentThread().getName() + ">");
          }

          // Reception runs on this reader thread unless it asked for the main thread. No further
          // message is read until it returns.
          Rcv.Reception(Msg);
        }
      }
    }
 
    }
    catch (ClosedByInterruptException e)
    {
      if (CATBackboneEnv.debugLevel >= 0)
      {
        System.out.println("ClosedByInterruptException :"+ e);
    	  System.out.println("_waiterThreadRunning set to 0");
    	  }
    	  _waiterThreadRunning = 0;
	      }
    catch (IOException e)
    {
      if (CATBackboneEnv.debugLevel >= 0)
      {
    	  if (CATBackboneEnv.debugLevel >= 0)
    	  {
    	    System.out.println("IOException :"+ e);
    	    System.out.println("_waiterThreadRunning set to 0");
    	  }
      }
      _waiterThreadRunning = 0;
    }
    catch (CATBackboneException e)
    {
      if (CATBackboneEnv.debugLevel >= 0)
      {	
        System.out.println("BB exception :"+ e);
        System.out.flush();
        if (e.getOriginalException() != null)
        {
          System.out.println("Original cause :" + e.getOriginalException());
        }
      }
    }
    catch (Exception e)
    {
      if (CATBackboneEnv.debugLevel >= 0)
      {	
        System.out.println("exception :"+ e);
        e.printStackTrace();
      }
    }
    catch (Throwable e)
    {
      if (CATBackboneEnv.debugLevel >= 0)
      {
        System.out.println("Throwable :"+ e);
        System.out.flush();
      }
    }
    if ( CATBackboneEnv.debugLevel >= 5)
    {
      System.out.println("exiting run()");
      System.out.flush();
    }
  }


  /**
   * Asks the backbone whether the given application is declared and waits
   * at most timeout for the answer.
   */
  public int isDeclared(String name, long timeout) throws CATBackboneException
  {
    if (first_is_declared == 1)
    {
	    // This builds a unique-looking name from the current time in hex. For example, 255 ms
	    // gives "Appff".
	    String appName = "App"+Long.toHexString(System.currentTimeMillis());
    	this.declare(appName);
    	// register events CATBBNoAnswer & CATBB_IsDeclared
    	// associate handle and event to receiver
    	_rcv = new CATBBFindAppRcv();
	    this.declareEventManaged("CATBBNoAnswer");
	  	// Both replies are dispatched to _rcv through the "CATV5_AllApplications" entry.
	  	this.associateHandler("CATV5_AllApplications", "CATBBNoAnswer", _rcv);
	    this.declareEventManaged("CATBB_IsDeclared");
	  	this.associateHandler("CATV5_AllApplications", "CATBB_IsDeclared", _rcv);
	  	
    	first_is_declared = 0;
    }
    
  	// The reset clears the status left by any earlier query before the new request goes out.
  	_rcv.Reset();
    // create message
    CATBBFindAppMessage msg = new CATBBFindAppMessage();
    // set flags
    msg.setMessageSpecifier(CATMsgSpecifiers.Acknowledge);
    msg.setMessageSpecifier(CATMsgSpecifiers.Reflexive);
    // send to name
    this.sendRequest(name, msg);
    // wait event
    _rcv.Wait(timeout);
    int ret = _rcv.GetAppStatus();
    
    // A status of -1 after the wait means no reply arrived within timeout.
    if (ret == -1)
    	throw new CATBackboneException ("Timeout occured", CATBackboneException.S_TimeoutNoReply,null);

    return ret;
  }


/**
   * the connection version of the application
   */
  static short _Ver_em;


/**
   * the connection version of the application
   */
  static short _Ver_rcp;
  
}
