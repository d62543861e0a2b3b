/*
 * Holds the state of one logged-in user: identity, a token built at creation, time spent per page,
 * a stack of booked actions and a count of unsaved hits. trackRequest runs per request to update
 * page times and the pending stack, and saveStatistics later adds pendingHits to the Users table
 * through an admin database session. Creation and page changes broadcast a "Who Is Online" change.
 * getTime and getDate format the creation moment.
 */
package butler.server.session;

import butler.server.admin.DatabaseSession;
import butler.server.admin.FeedbackConnection;
import butler.server.log.Reporter;
import butler.server.main.ServerConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Stack;

public final class Session
{
  String application = "";
  String previousPage = "";
  String userId = "";
  private String password = "";
  private long created = 0;
  long startTime = 0;      
  public long pendingHits = 0;      // not yet reported to the database
  String token = "";             // built from user id, application and creation time
  int timeoutMinutes = 0;
  String type = "";
  private String label;
  String location = "";
  String path = "";
  String agent = "";
  boolean enabled = false;
  private DatabaseSession connection = null;
  FeedbackConnection notifier = null;
  
  /**
   * Maps page name to accumulated milliseconds, stored as Long.
   */
  private Hashtable pageTimes = new Hashtable();
  private String currentPage = "";
  private long pageStart = 0;
  /**
   * Stack of PendingAction objects with the newest on top.
   */
  private Stack pending = new Stack();
  
  
  private String note = "";
  /**
   * Set to the creation time in the constructor; getTime and getDate read it.
   */
  private GregorianCalendar calendar = new GregorianCalendar();
  
  public Session(String _userId, String _password, String _application, String type, String rights, String _location, String _agent)
  {
     this.application = _application;
     this.userId = _userId;
     this.type = type;
     this.password = _password;
     this.location = _location;
     this.currentPage = _location;
     this.agent = _agent;
     this.timeoutMinutes = ServerConfig.maxThreads;   
     this.created = System.currentTimeMillis();
     startTime = created;
     calendar.setTimeInMillis(created);
     String createdText = Long.toString(created);
     // For each index below mx, the token takes one byte each from userId, application and
     // creation text, padding missing bytes with a random digit. The application gets '~' right
     // after its last byte so decodeField can find its end.
     int mx = Math.max(createdText.length(), userId.length());
     mx = Math.max(mx, application.length());
     byte[] userIdBytes = userId.getBytes();
     byte[] bapplication = application.getBytes();
     byte[] bcreated = createdText.getBytes();
     String element = "";
     // Three bytes per index plus five rights bytes fill the array exactly. For user "ab",
     // application "x" and a 13-digit creation time, mx is 13 and the token has 44 bytes.
     byte[] tokenBytes = new byte[mx*3+5];
     int counter = 0;
     for(int i=0; i<mx; i ++)
     {
        if(userIdBytes.length>i)
            tokenBytes[counter++] = userIdBytes[i];
        else
        {
            int rez =  (int) (Math.random()*10.);
            element = Integer.toString(rez);
            tokenBytes[counter++] = (byte)element.charAt(0);            
        }
        if(bapplication.length>i)
            tokenBytes[counter++] = bapplication[i];
        else if(bapplication.length==i)   
            tokenBytes[counter++] = '~';
        else
        {
            int rez =  (int) (Math.random()*10.);
            element = Integer.toString(rez);
            tokenBytes[counter++] = (byte)element.charAt(0);            
        }
        if(bcreated.length>i)
            tokenBytes[counter++] = bcreated[i];
        else
        {
            int rez =  (int) (Math.random()*10.);
            element = Integer.toString(rez);
            tokenBytes[counter++] = (byte)element.charAt(0);            
        }
     }
     // Five rights bytes close the token, padded with 'k' when rights is shorter.
     byte[] place = rights.getBytes();
     for(int i=0; i<5; i++) {
         if(place.length>i)
             tokenBytes[counter++] = place[i];
         else
             tokenBytes[counter++] = 'k';
     }
     token = new String(tokenBytes);
     FeedbackConnection.broadcastChange(token, "Content Changed", "Who Is Online", "", "", ServerConfig.adminUser);
  }
  
  /**
   * Reads the application back out of a token: positions 1, 4, 7 and so on hold its bytes up to
   * the '~', and the loop stops before the five rights bytes. The 44-byte token above yields "x".
   */
  public static String decodeField(String fld)
  {
     String retValue = "";
     for(int i=1; i<fld.length()-5; i+=3)
     {
        if(fld.charAt(i)!='~') retValue += fld.charAt(i);
        else break;
     }
     return retValue;
  }  
  
  public final String getToken(){
      return token;
  }
  
  public final String getUserId(){
      return this.userId;
  }
  
  public final String getLocation(){
      return this.location;
  }
  
  public final String getType(){
      return this.type;
  }
  
  public final String getAgent(){
      return agent;
  }
  
  public final void setPreviousPage(String value){
      previousPage = value;
  }
  
  public final boolean isEnabled(){
      return enabled;
  }
  
  public final void setEnabled(boolean value){
      enabled = value;
  }
  
  private String getPreviousPage(){
      return previousPage;
  }
  
  public final String getApplication(){
      return application;
  }
  
  public final void setConnection(DatabaseSession _connection){
      connection = _connection;
  }
  
  public final DatabaseSession getConnection(){
      return connection;
  }
  
  public final void setNotifier(FeedbackConnection _notifier){
      notifier = _notifier;
  }
  
  public final FeedbackConnection getNotifier(){
      return notifier;
  }
  
  public final void setPath(String _path){
      path = _path;
  }
  
  public final String getPath(){
      return path;
  }
  
  /**
   * Adds the time since pageStart to addPage only when addPage is the current page and already
   * tracked. Then newPage becomes current, its clock restarts, and an unseen page is stored with 0
   * ms. A non-empty addedValue pushes a PendingAction when bookValue is "true", otherwise pops the
   * newest one if any. Empty strings skip their step.
   */
  public final void trackRequest(String addPage, String newPage, String addedValue, String bookValue)
  {
      //<--- Add Page        
      if(!addPage.isEmpty())
      {        
        Long existingTime = (Long) pageTimes.get(addPage);
        if(existingTime!=null && addPage.equals(currentPage)){        // update the addPage time
            long delta = System.currentTimeMillis() - pageStart;
            long newTime = existingTime + delta;
            pageTimes.put(addPage, newTime);
        }
      }        
//      <--- Now new page
      if(!newPage.isEmpty())
      {
          currentPage = newPage;        //just switched to new page
          FeedbackConnection.broadcastChange(token, "Content Changed", "Who Is Online", "", "", ServerConfig.adminUser);
          pageStart = System.currentTimeMillis();
          Long existingTime = (Long) pageTimes.get(newPage);
          if(existingTime==null)
              pageTimes.put(newPage, 0l);   
      }
//      <--- Now added action
      if(!addedValue.isEmpty()){
          if(bookValue.equals("true"))      // book added
          {
              PendingAction act = new PendingAction(this, addPage, addedValue);
              pending.push(act);              
          }
          else            // release
          {
              if(pending.size()>0)
                pending.pop();          
          }
      }
   }
  
  public final boolean hasPendingAction(String addPage, String action)
  {
      // Linear scan of the pending stack for an action matching both page and target.
      for(Enumeration actions = pending.elements(); actions.hasMoreElements();)
      {
          PendingAction pendingAction = (PendingAction) actions.nextElement();
          if(pendingAction.name.equals(addPage) && pendingAction.target.equals(action)) return true;
      }
      return false;
  }
  
  private boolean hasNote()
  {
      if(note.isEmpty()) return false;
      return true;
  }
  
  public final void setNote(String _note){
      note = _note;
  }
  
  public final String getNote(){
      return note;
  }
  
  /**
   * Returns early when there is nothing to add, when the admin's names or their "Users" entry are
   * not loaded, or when this session holds its own connection. Otherwise it adds pendingHits to
   * the user's stored Hits and writes the result back; Hits "40" with 3 pending becomes 43, and
   * empty or null Hits counts as 1, giving 4.
   */
  public final void saveStatistics(){      
      if(pendingHits == 0) return;      //nothing to write   
      if(ApplicationNames.instances==null) return;
      ApplicationNames main = (ApplicationNames) ApplicationNames.instances.get(ServerConfig.adminUser);
      if(main==null) return;        // admin has not logged in yet
      Object o = main.innerNames;
      if(o==null) return;
      o = main.innerNames.get("Users");
      if(o==null) return;
      if(connection!=null) return;
      DatabaseSession conn = null;
      try{
          conn = DatabaseSession.resolveSession(ServerConfig.adminUser, "Session : Save Statistics", this);
          ApplicationNames names = ApplicationNames.openApplication(conn, ServerConfig.adminUser, agent);
          String usersTable = names.getSqlValidName(conn, "Users", agent);
          String applicationColumn = names.getSqlValidName(conn, "Users.Application", agent);
          String idColumn = names.getSqlValidName(conn, "Users.Id", agent);
          String passwordColumn = names.getSqlValidName(conn, "Users.Password", agent);
          String hitsColumn = names.getSqlValidName(conn, "Users.Hits", agent);          
          // Table and column names come from getSqlValidName; only the three matching values are
          // bound parameters.
          String query = "SELECT * FROM \""+usersTable+"\" WHERE "+idColumn+" =? AND "+passwordColumn+" =? AND "+applicationColumn+" =?";
          PreparedStatement st = conn.connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
          st.setString(1, userId);
          st.setString(2, password);
          st.setString(3, application);
          ResultSet r = st.executeQuery();
          ServerConfig.statementCount++;
          if(r.next())
          {
            String hits = r.getString(hitsColumn);
            long val = 1;
            if(hits!=null && !hits.isEmpty()) val = Long.parseLong(hits);
            val += pendingHits;
            // The new total is embedded in the statement as a quoted text value, and the same
            // three matching values are bound again.
            query = "UPDATE \""+usersTable+"\" SET "+hitsColumn+" = '"+val+"' WHERE "+idColumn+" =? AND "+passwordColumn+" =? AND "+applicationColumn+" =?";
          r.close();
          st.close();
          try{
              st = conn.connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);              
              st.setString(1, userId);
              st.setString(2, password);
              st.setString(3, application);
              st.execute();
              ServerConfig.statementCount++;
              pendingHits = 0;      // hits integrated
              FeedbackConnection.broadcastChange(token, "Content Changed", "Users", "", "", ServerConfig.adminUser);
          } catch(Exception e){
              // A failed update rolls back and leaves pendingHits unchanged, so those hits are
              // added on a later call.
              conn.rollback(ServerConfig.adminUser, "Session : Save Statistics", this);
              Reporter.logMessage(3, "<-<- "+e);
          } 
          }
          st.close();
          conn.commit(ServerConfig.adminUser, "Session : Save Statistics", this);
      } catch(Exception e){
          // Rollback only when a session was obtained before the failure.
          if(conn!=null) conn.rollback(ServerConfig.adminUser, "Session : Save Statistics : "+e, this);
          Reporter.logMessage(3, "<-<- "+e);
      } 
  }  
  
  public final String getCurrentPage(){
      return currentPage;
  }
  
  public final String getTime()
  {
      // Zero-pads each part to HH:mm:ss, so 9:05:07 gives "09:05:07".
      int hr = calendar.get(Calendar.HOUR_OF_DAY);
      int mn = calendar.get(Calendar.MINUTE);
      int ss = calendar.get(Calendar.SECOND);
      String retValue="";
      if(hr<10) retValue = "0"+hr; else retValue = ""+hr;
      if(mn<10) retValue+=":0"+mn; else retValue+=":"+mn;
      if(ss<10) retValue+=":0"+ss; else retValue+=":"+ss;
      return retValue;
  }
  
  public final String getDate()
  {
      int year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from 0, hence the +1; month index 2 and day 7 give a date ending
      // "-03-07".
      int month = calendar.get(Calendar.MONTH)+1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      String retValue = ""+year;
      if(month<10) retValue += "-0"+month; else retValue += "-"+month;
      if(day<10) retValue += "-0"+day; else retValue += "-"+day;
      return retValue;
  }
}
