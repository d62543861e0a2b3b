package butler.server.main;

import butler.server.admin.AdminHandler;
import butler.server.admin.Codec;
import butler.server.admin.CustomService;
import butler.server.admin.DatabaseSession;
import butler.server.admin.Dialog;
import butler.server.admin.DocsCommands;
import butler.server.admin.FeedbackConnection;
import butler.server.admin.MenuService;
import butler.server.admin.SpravService;
import butler.server.admin.TextService;
import butler.server.log.Reporter;
import butler.server.session.Enforcer;
import butler.server.session.Session;
import butler.server.session.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Pooled worker thread. Each processor sleeps until attach() interrupts it, serves one connection,
 * then marks itself free for reuse. Processors are only ever added to the pool, never removed.
 */
public final class ClientHandler extends Thread
{
  /*static variables*/
  private static Vector pool = new Vector();
  private String sessionId = "";
  private static SessionManager sessionManager = SessionManager.getInstance();
  
  /*thread management*/
  private volatile boolean busy    = false; 
  
  /*general thread recources*/
  private Socket socket = null;
  private java.net.InetAddress clientAddress = null;
  private String clientHostName = ""; 
  private BufferedReader reader = null;
  private PrintWriter    writer = null;
  private String[] request = null; /*decomposed request*/
  private String[] response = null; /*response object after the request is processed*/
 
  private DocsCommands docsService = null;
  private SpravService spravService = null;
  private MenuService menuService = null;
  private CustomService customService = null;
  private TextService textService = null;
  private AdminHandler serverService = null;
  private Dialog dataService = null;
  
  /*get processor from pool or create a new one*/
  public static synchronized ClientHandler acquire(Socket s)
  {
    ClientHandler processor = null;
    // activeSessions is recounted on every acquire as the number of busy processors, taken before
    // the new socket is assigned.
    ServerConfig.activeSessions = 0;
    
    for (int i=0; i<pool.size(); i++)
    {
      processor = (ClientHandler) pool.elementAt(i);
      if (processor.busy)
        ServerConfig.activeSessions++;
    }
    
    // The first free processor is reused: its thread and lazily built services stay, only the
    // socket is swapped.
    for (int i=0; i<pool.size(); i++)
    {
      processor = (ClientHandler) pool.elementAt(i);
      if (!processor.busy)
      {
          // busy is set inside the synchronized acquire, so two concurrent callers cannot be
          // handed the same processor.
          processor.busy = true; /*mark processor busy*/
          processor.setSocket(s); /*assign socket to processor*/
          return processor;
      } 
    }

    //create and return new processor if all execution threads are busy    
    processor = new ClientHandler(s);
    processor.busy = true; /*mark processor busy*/
    pool.add(processor);
    ServerConfig.activeSessions = pool.size();
    return processor;
  }
  
  /*construct processor*/
  private ClientHandler(Socket s)
  {
    socket = s;
    // Starting here is fine even if attach() interrupts before run() reaches sleep: the interrupt
    // flag stays set, and sleep then throws at once.
    this.start();
  }
  
  /*save client address, wake up thread to start talking to client*/
  public final void attach()
  {
    // Must be called after acquire() has assigned the socket. The interrupt is the only thing that
    // ends the sleep in run().
    clientAddress = socket.getInetAddress();
    clientHostName = clientAddress.getHostAddress();
    this.interrupt();
  }
  
  /*assign a new socket to this processor*/
  private void setSocket(Socket s)
  {
    socket = s;
  }
  
  /*make this processor available*/
  private synchronized void release()
  {
    busy = false;
  }
  
  /*the main run method of this worker thread - sleeps most of its life*/
  public final void run()
  {
    while (true)
    {
      /*snoose*/
      try
      {
        // Effectively forever; only an interrupt from attach() starts a round of work.
        Thread.sleep(Long.MAX_VALUE);
      }
      catch (InterruptedException e) 
      {
      }

      /*after being waken up, service request*/
      try
      {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new PrintWriter(socket.getOutputStream());
          
        try
        {
          String s;
          // The first line is the protocol header. A null or empty line ends the connection with
          // nothing written back. The HTTP test comes first, so any line containing "HTTP" gets
          // the notice. A BDCP line must start with "BDCP 1.0"; anything else is dropped silently.
          if (((s = reader.readLine()) != null) && (s.length() > 0))
          {
            if (s.indexOf("HTTP") >= 0)/*HTTP request is not supported, send message*/
            {
              sendHttpNotice(s);
            }

            else
            if (s.indexOf("BDCP 1.0") == 0) /*communicate wit Butler agent*/
            {
              handleCommand();
            }
          }
        }
        
        /*handle exception to not leave the processor busy*/
        catch (Throwable ee)
        {
          Reporter.logErrorWithSource("Processor.run : ee = " + ee, clientHostName);
        }
          
        // Flush before closing so a buffered response is not lost.
        writer.flush();
        reader.close();
        writer.close();
        socket.close();
      }
      catch (Exception e)
      {
        Reporter.logErrorWithSource("Processor.run.e=" + e, clientHostName);
      }
      
      //if server was requested to stop - shutdown DB and exit
      if (ServerConfig.shutdownPending)
      {
        DatabaseSession.shutdown();
        System.exit(ServerConfig.exitCode);
      }
      
      if (ServerConfig.restartPending)
      {
        DatabaseSession.shutdown();
        System.exit(0);
      }
      
      //relase processor back to pool, make is available
      this.busy = false; /*importanat to mark this processor as free*/
    }
  }
  
  private void sendHttpNotice(String s)
  {
    String html = 
    "<html>" +
    "Datalator Server 3.0. HTTP protocol is not supported. " +
    "<p>Please use software at http://www.vendor.example" +
    "</html>";
      
    writer.println("HTTP/1.1 200 OK");
    writer.println("Server: Data Butler /0.1");
    writer.println("Content-Type: text/html");
    writer.println("Content-Length: " + html.length());
    writer.println();
    writer.println(html);
    writer.flush();
    writer.close();
    Reporter.logMessageWithSource(2, "HTTP : " + s, clientHostName); /*report HTTP request*/
  }

  //--------------------------------------------------------
  private void handleCommand() throws IOException
  {
    //Step 1. parse the reuqest into the String object array
    String s;
    // A missing or empty size line gets an error reply instead of a parse.
    if (((s = reader.readLine()) == null) || s.isEmpty())
    {
      response = new String[1];
      response[0] = "* Processor : parseRequest : malformed reuqest (NULL-line in request) - terminated";
      
      String xmlRequest = Codec.encode(response);
      writer.println(xmlRequest.length());
      writer.println(xmlRequest);
      ServerConfig.bytesSent += xmlRequest.length();
      
      System.out.println("     ^^^^^ Processor : parseRequest : recovering after NULL size requests line : s = " + s);
      return;
    }

    //make the right-size char buffer and start reading the string
    int size = Integer.parseInt(s); /*get size of the incoming ingoing request*/
    ServerConfig.bytesReceived += size;
    
    char[] buffer = new char[size];
    int offset = 0;
    // read may return fewer characters than asked for, so this loops until size is reached or the
    // stream ends (-1). Example: size 100, first read 60, the next read asks for 40 at offset 60.
    // If the stream ends early, the unread tail of the buffer stays '\0'.
    int got = reader.read(buffer, offset, size);
    /*interate while read is resulting positive #, so there is where we have something*/
    while ((got >= 0) && ((offset += got) < size))
    {
      got = reader.read(buffer, offset, size-offset); /*want to get only what remains unread*/
    }
    String xmlRequest = new String(buffer); /*this xmlRequest is encoded request*/

    //at this point we have the encoded request
    //that needs to be decoded and passed to the appropriate processing objects
    request = Codec.decode(xmlRequest, -1); /*process the arrived request, see what to do*/
    String command = request[0];
    sessionId = request[1];
    sessionManager.refreshAccess(sessionId);
    
    //only allow to execute services which do not require session if session is running
    if (!command.equals("Sign in") && !command.equals("Logon") && !sessionManager.touchSession(sessionId)) 
    {
      response = new String[1];
      response[0] = "* '" + command + "' : no session, please login";
      
      String xr = Codec.encode(response);
      writer.println(xr.length());
      writer.println(xr);
      return;
    }
    
    //one more request processed, do not count the "Get Runtime Info"
    ServerConfig.requestCount++;
    
    //if the server is stopped, do not accept any new requests OTHER THEN
    //"Start Server" or "Restart Server" 
    if (ServerConfig.serverStopped && !command.startsWith("Start Server")  && !command.startsWith("Restart Server") &&
        !command.startsWith("Shut Down Server") && !command.startsWith("Get Runtime Info") && !command.startsWith("Backup DB"))
    {
      response = new String[1];
      response[0] = "* Server Stopped By Administrator. Try again later.";
      
      String xmlResponse = Codec.encode(response);
      writer.println(xmlResponse.length()); /*send back blok size*/
      writer.println(xmlResponse); /*send back generated response*/
      
      ServerConfig.bytesSent += xmlResponse.length();
      return;
    }
    
    //report ping request
    Session session = null; 
    // Runtime-info polling is left out of the log and of pendingHits.
    if (((session = sessionManager.getSession(sessionId)) != null) && 
            (session.getAgent() != null) && 
            !command.equals("Get Runtime Info"))
    {
      Reporter.logMessageWithSource(2, "(" + session.getUserId() + ")" + command, session.getAgent()); /*report executed request*/
      session.pendingHits++; 
    }
    
    //Step 2. determine which internal agent (processor) will serve the request
    if (command.startsWith("Sign in"))
      response = checkLogon();
    
    else 
    if (command.startsWith("Logon"))
      response = checkLogon();

    else
    if (command.startsWith("Sign out"))
      response = signOut();
    
    //CHANGING layer
    else
    if (command.startsWith("Add Sprav Record"))
      response = ChangeDispatcher.execute(request, this);

    else 
    if (command.startsWith("Append Sprav Record"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Delete All Sprav Content"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Delete Sprav Record"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Change Sprav Record Order"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Start Long Transaction"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Release Layer Lock"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Delete Layer"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Replace Sprav Record"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Lock Layer For Construction"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Lock Record To Edit"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Save Sorted Content"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Add Docs Record"))
      response = ChangeDispatcher.execute(request, this);
    
    else
    if (command.startsWith("Remove Application"))
      response = ChangeDispatcher.execute(request, this);

    else
    if (command.startsWith("Backup DB"))
      response = ChangeDispatcher.execute(request, this);
    
    //Sprav layer commands
    else 
    if (command.startsWith("Read Sprav Content"))
      response = getSpravService().readContent(request);
    
    else 
    if (command.startsWith("Save Sprav Design"))
      response = getSpravService().saveDesign(request);
    
    else 
    if (command.startsWith("Read Sprav Design"))
      response = getSpravService().readDesign(request);
    
    else 
    if (command.startsWith("Create Sprav Content"))
      response = getSpravService().createContentTable(request);
    
    //Menu layer commands
    else
    if (command.startsWith("Save Menu Design"))
      response = getMenuService().saveDesign(request);
    
    else
    if (command.startsWith("Read Menu Design"))
      response = getMenuService().readDesign(request);
    
    //Data layer commands
    else
    if (command.startsWith("Commit Long Transaction"))
      response = getDataService().commitLongTransaction(request);
    
    else
    if (command.startsWith("Rollback Long Transaction"))
      response = getDataService().rollbackLongTransaction(request);
    
    else
    if (command.startsWith("Check Name For Duplicates"))
      response = getDataService().checkNameExists(request);

    else
    if (command.startsWith("Upload Image"))
      response = getDataService().uploadImage(request);

    else
    if (command.startsWith("Download Image"))
      response = getDataService().downloadImage(request);

    else
    if (command.startsWith("Download File"))
      response = getDataService().downloadFile(request);
    
    else
    if (command.startsWith("Unlock Record To Edit"))
      response = getDataService().unlockRecordToEdit(request);
    
    else
    if (command.startsWith("Report Changing Layer"))
      response = getDataService().changeEnterLock(request);
    
    else
    if (command.startsWith("Get Enter Lock Owners"))
      response = getDataService().getEnterLockOwners(request);
    
    else
    if (command.startsWith("Get Edit Lock Owners"))
      response = getDataService().getEditLockOwners(request);
    
    else
    if (command.equals("Get People Online"))
      response = getDataService().listSessions();
    
    else
    if (command.equals("Remove Name From DB"))
      response = getDataService().removeNameFromDB(request);
    
    //Docs layer commands
    else 
    if (command.startsWith("Create Docs Content"))
      response = getDocsService().createDocsContent(request);
      
    else 
    if (command.startsWith("Read Docs Content"))
      response = getDocsService().readDocsContent(request);

    //Custom layer commands
    
    else
    if (command.startsWith("Save Custom Design"))
      response = getCustomService().saveDesign(request);
    
    else
    if (command.startsWith("Read Custom Design"))
      response = getCustomService().readDesign(request);

    //Text layer commands

    else
    if (command.startsWith("Save Text Design"))
      response = getTextService().saveDesign(request);
    
    else
    if (command.startsWith("Read Text Design"))
      response = getTextService().readDesign(request);

    else
    if (command.startsWith("Save Text Content"))
      response = getTextService().saveTextContent(request);

    else
    if (command.startsWith("Read Text Content"))
      response = getTextService().readTextContent(request);

    //Admin layer commands
    else
    if (command.startsWith("Get Runtime Info"))
    {
      // Undoes the increment above so polling does not inflate the request count.
      ServerConfig.requestCount--; 
      response = getServerService().getRunTimeInfo(request);
    }
    
    else
    if (command.startsWith("Stop Server"))
      response = getServerService().stopServer(request);
    
    else
    if (command.startsWith("Start Server"))
      response = getServerService().startServer(request);
    
    else
    if (command.startsWith("Restart Server"))
      response = getServerService().restartServer(request);
    
    else
    if (command.startsWith("Shut Down Server"))
      response = getServerService().shutdownServer(request);
    
    else
    if (command.startsWith("Create Application"))
      response = getServerService().createApplication(request);
    
    else
    if (command.startsWith("Get Application Size"))
      response = getServerService().getApplicationSize(request);
    
    else
    if (command.startsWith("Get People Online Extended"))
      response = getServerService().listSessionsExtended();
    
    else
    if (command.startsWith("Get Log"))
      response = getServerService().getLog(request);
    
    else
    if (command.startsWith("Remove Session"))
      response = getServerService().removeSession(request);
    
    else
    if (command.startsWith("Check The License"))
      response = getServerService().activateLicense(request);
    
    else
    {
      // Unknown commands get a "*" error reply and are logged with the client address.
      response = new String[1];
      response[0] = "* Do not understand '" + command + "'";
      Reporter.logErrorWithSource("Processor : unknown command = " + command, clientHostName);
    }
    
    //Step 3. send a response back to the client
    try
    {
      String xmlResponse = Codec.encode(response);
      writer.println(xmlResponse.length()); /*send back blok size*/
      writer.println(xmlResponse); /*send back generated response*/
      ServerConfig.bytesSent += xmlResponse.length();
      return; /*go back to the main loop in the run() to wait again*/
    }
    
    //catch any possible coding errors with throwable - otherwise they get into abyss - 
    //client thinks HE has a problem with the server connectivity.
    //this try{} catch{} is to catch ANY error
    catch (Throwable e)
    {
      response = new String[1];
      response[0] = "* Server error executing '" + command + "' " +  e;
      Reporter.logErrorWithSource("Server error executing '" + command + "' " +  e, clientHostName);
            
      String xmlResponse = Codec.encode(response);
      writer.println(xmlResponse.length()); /*send back blok size*/
      writer.println(xmlResponse); /*send back generated response*/

      ServerConfig.bytesSent += xmlResponse.length();
    }   
  }
  
  /**
   * An empty logonPassword turns the check off. Otherwise request[5] must equal it exactly, for
   * Sign in as well as Logon.
   */
  private String[] checkLogon()
  {
    //if server password is set (anything except "") request must have
    //the LOGON password (field 5) coming from the USER, for Sign in too.
    //if "" set - then there is no Loggin required.
    String logonPsswd = request[5];
    
    if ((!ServerConfig.logonPassword.isEmpty()) && (!ServerConfig.logonPassword.equals(logonPsswd))) /*0 is size*/
    {
      response = new String[1];
      response[0] = "* Wrong logon password";
      return(response);
    }
    else 
      return(signIn());
  }

  //--------------------------------------------------------------------------
  private String[] signIn()
  {
    // Also overwrites the sessionId field, which held the user ID taken from request[1].
    String userId   = request[1]; 
    String login    = request[2];
    String password = request[3];
    String appName = request[4];
    sessionId = "";
    
    //check if this is administrator, signin without license enforce
    if (login.equals(ServerConfig.superLogin) && password.equals(ServerConfig.superPassword))
    {
      sessionId = sessionManager.signInAdmin(clientHostName, userId, login, password); 
    }
    
    //this is application that works in TRIAL mode, and days left to check
    else 
    if (ServerConfig.licenseType.equals("TRIAL") && (Enforcer.getTrialDaysLeft() <= 0))
      sessionId = "* Cannot Sign In a User - trial is over. Admin still can sign in. To activate.";
    
    //this is a valid user, either trial till zero or valid registration
    else
    {
      // Example: app "shop" and login "bob" give "shop.bob". An empty app name leaves the login
      // unchanged.
      if (!appName.isEmpty())
        login = appName + "." + login; /*assemble login in the DB tableName format*/
      sessionId = sessionManager.signIn(clientHostName, userId, login, password); /*generate session ID*/
    }
    
    // Reply layout: [0] session ID, or a "*" message on failure; [1] app; [2] type; [3] group; [4]
    // "true" or "false" for whether the user ID is adminUser; [5] client address. Fields [1]..[5]
    // stay empty on failure.
    response = new String[6];
    response[0] = sessionId;
    response[1] = "";
    response[2] = "";
    response[3] = "";
    response[4] = "";
    response[5] = "";

    //on successfull sign in - send back user type
    if (!sessionId.startsWith("*"))
    {
      response[1] = sessionManager.getSessionApp(sessionId);
      response[2] = sessionManager.getSessionType(sessionId);
      response[3] = sessionManager.getSessionGroup(sessionId);
      response[4] = (userId.equals(ServerConfig.adminUser)) + "";
      response[5] = clientHostName;
      if (ServerConfig.peakUsers < sessionManager.sessionCount()) /*track peak number of sessions*/
        ServerConfig.peakUsers = sessionManager.sessionCount();
    }

    return (response);
  }
      
  //--------------------------------------------------------------------------
  private String[] signOut()
  {    
    // A local variable that shadows the field; only request[1] is used here.
    String sessionId = request[1];
    
    response = new String[1];
    response[0] = "Signing out...";
   
    try
    {
      if (sessionManager.touchSession(sessionId))
      {
        // Locks are released while the session still exists. The broadcast goes out only after
        // sign-out, so the online list it refreshes no longer includes this session.
        getDataService().releaseAllLocks(sessionId);
        sessionManager.signOut(sessionId);
        response[0] = "Signed out OK";
        FeedbackConnection.broadcastChange(sessionId, "Content Changed", "Who Is Online", "", "", ServerConfig.adminUser);
      }    
      else
      {
        Reporter.logMessageWithSource(1, "Client requested to Sign Out, has no session", clientHostName);
        response[0] = "Client requested to Sign Out, has no session";
      }
    }
    catch (Exception e)
    {
      Reporter.logErrorWithSource("Processor : signOut : " + e, this.clientHostName);
      response[0] = "* Processor : signOut : " + e;
    }
    
    return(response);  
  }

  //---------------------------------------------------------------------------------------------------------
  final DocsCommands getDocsService()
  {
    // Services are built lazily, once per processor, and kept for later connections served by this
    // thread.
    if (docsService == null)
      docsService =  new DocsCommands();

    return(docsService);
  }
  
  final SpravService getSpravService()
  {
    if (this.spravService == null)
      spravService =  new SpravService();

    return(spravService);
  }
  
  private MenuService getMenuService()
  {
    if (menuService == null)
      menuService =  new MenuService();

    return(menuService);
  }
  
  private CustomService getCustomService()
  {
    if (customService == null)
      customService =  new CustomService();

    return(customService);
  }
  
  private TextService getTextService()
  {
    if (textService == null)
      textService =  new TextService();

    return(textService);
  }
  
  final AdminHandler getServerService()
  {
    if (serverService == null)
      serverService =  new AdminHandler();

    return(serverService);
  }
  
  final Dialog getDataService()
  {
    if (dataService == null)
      dataService =  new Dialog();

    return(dataService);
  }
}
