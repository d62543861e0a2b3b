/*
 * Handles admin requests, each given as a String array whose element 1 is a session token and
 * whose later elements carry arguments. Each method checks the token against sessions before
 * acting (listSessionsExtended does no check) and replies with a String array. Refusals and caught
 * exceptions come back as a single element starting with "*". Start, stop, restart and shutdown
 * only set shared ServerConfig flags. Log, size and backup requests build file paths by joining
 * ServerConfig.hostName directly to a name.
 */
package butler.server.admin;

import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.main.ServerConfig;
import butler.server.session.Enforcer;
import butler.server.session.Session;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public final class AdminHandler extends Dialog {

    /**
     * The reply is positional: sixteen slots in a fixed order, with index 11 always empty, so
     * adding or moving a field shifts every later index. comps needs at least two elements; a
     * shorter array throws before the try.
     */
    public final String[] getRunTimeInfo(String[] comps) {
        String[] result = new String[16];

        String token = comps[1];
        if (sessions.isAdminSession(token)) {
          try {
            Runtime runTime = Runtime.getRuntime();
            // Each value is turned into text by concatenating it onto an empty string, so a null
            // field arrives as "null" and not as an exception.
            result[0] = ""+System.currentTimeMillis();
            result[1] = "" + ServerConfig.uptimeCounter;
            result[2] = "" + runTime.freeMemory();
            result[3] = "" + runTime.totalMemory();
            result[4] = "" + runTime.maxMemory();
            result[5] = "" + sessions.sessionCount();
            result[6] = "" + ServerConfig.requestCount;
            result[7] = "" + ServerConfig.activeSessions;
            result[8] = "" + ServerConfig.bytesReceived;
            result[9] = "" + ServerConfig.bytesSent;
            result[10] = "" + ServerConfig.serverVersion;
            result[11] = "";
            result[12] = "" + ServerConfig.licenseType;
            result[13] = "" + ServerConfig.registrationName;
            result[14] = "" + ServerConfig.peakUsers;
            result[15] = "" + Enforcer.getTrialDaysLeft();
          } catch (Exception e) {
            Reporter.logError ("* AD: getRunTimeInfo : e : "+e);
            // On failure the reply shrinks to one element instead of sixteen, so its length also
            // shows that the call failed.
            return new String[] {"* AD: getRunTimeInfo : e : "+e};
          }

        } else {
            result = new String[] {"* You have no rights to request runTimeInfo."};
        }
        return result;
    }

    public final String[] stopServer (String[] comps) {
        String[] result = new String[1];

        String token = comps[1];
        if (sessions.isAdminSession (token)) {
            // Only the shared flag changes here; nothing in this method stops threads or closes
            // sockets.
            ServerConfig.serverStopped = true;
            result [0] = "Server Stopped";
        } else {
            result [0] = "* You have no rights to stop the server.";
        }
        return result;
    }

    public final String[] startServer (String[] comps) {
        String[] result = new String[1];

        String token = comps[1];
        if (sessions.isAdminSession (token)) {
            ServerConfig.serverStopped = false;
            result [0] = "Server Started";
        } else {
            result [0] = "* You have no rights to start the server.";
        }
        return result;
    }

    public final String[] restartServer (String[] comps) {
        String[] result = new String[1];

        String token = comps[1];
        if (sessions.isAdminSession (token)) {
            // The flag is set before the broadcast is sent. The caller's token is passed as both
            // the first and third broadcast arguments.
            ServerConfig.restartPending=true;
            result [0] = "Restarting Server...";
            FeedbackConnection.broadcastChange (token,"Restart Server", token,"", "","");
        } else {
            result [0] = "* You have no rights to restart the server.";
        }
        return result;
    }

    public final String[] shutdownServer (String[] comps) {
        String[] result = new String[1];
        String token = comps[1];
        if (sessions.isAdminSession (token)) {
            ServerConfig.shutdownPending=true;
            result [0] = "Shutting down Server...";
            FeedbackConnection.broadcastChange (token, "Shut Down Server",token,"", "","");
        } else {
            result [0] = "* You have no rights to shutdown the server.";
        }
        return result;
    }

    public final String[] createApplication (String[] comps) {
        String[] result = new String[1];
        String adminToken=comps[1];
        if (sessions.isAdminSession(adminToken)) {
            // comps[2] is passed through unchanged, and the reply text is whatever
            // openAdminDatabase returns.
            result[0]=sessions.openAdminDatabase(comps[2]);
        } else {
            result[0]="* You have no rights to create Application.";
        }
        return result;
    }

    public final String[] removeApplication (String[] comps) {
        String[] result = new String[1];
        String adminToken=comps[1];
        if (sessions.isAdminSession(adminToken)) {
        	// serverStopped is true only while closeAdminDatabase runs. Afterwards it is set to
        	// false whatever it was before this call.
        	ServerConfig.serverStopped=true;
            result[0]=sessions.closeAdminDatabase(comps[2]);
        	ServerConfig.serverStopped=false;
        } else {
            result[0]="* You have no rights to remove Application.";
        }
        return result;
    }

    public final String[] getApplicationSize (String[] comps) {
        String[] result = new String[1];
        String userToken=comps[1];
        String app=comps[2];
        // Owner sessions are accepted here as well as admin sessions.
        if (sessions.isAdminSession(userToken) || sessions.isOwnerSession(userToken)) {
        	try {
                // The path is plain concatenation with no separator added. For example, hostName
                // "/srv/" and app "shop" give "/srv/shop", so hostName must end with a separator.
                File root=new File (ServerConfig.hostName+app);
        		long size=FileUtils.folderSize(root);
        		result[0]=""+size;
        	} catch (Exception e) {
        		result[0]="* Error defining Application's size : "+e;
        	}
        } else {
            result[0]="* You have no rights to request Application's size.";
        }
        return result;
    }

    /**
     * A single pass fills five parallel vectors, so index i in each one refers to the same
     * session.
     */
    public final String[] listSessionsExtended() {
        Vector applications=new Vector ();
        Vector userIDs=new Vector();
        Vector currentPages=new Vector ();
        Vector lastAccessDates=new Vector();
        Vector lastAccessTimes=new Vector();
        Enumeration enum_=sessions.getSessions().elements();
        while (enum_.hasMoreElements()) {
            Session currentSession=(Session)enum_.nextElement();
            applications.add(currentSession.getApplication());
            userIDs.add(currentSession.getUserId()+"@"+currentSession.getAgent());
            currentPages.add(currentSession.getCurrentPage());
            lastAccessDates.add(currentSession.getDate());
            lastAccessTimes.add(currentSession.getTime());
        }
        int count=userIDs.size();
        // The layout is a count followed by nine slots per session. With two sessions the length
        // is 19, the first session fills 1..9 and the second fills 10..18.
        String[] result=new String[1+count*9];
        result[0]=""+count;
        for (int i=0; i<count; i++) {
          // Slot 1 holds the row index, slot 2 is always "0" and slots 3 and 4 are always empty.
          // The application, user@agent, page, date and time follow.
          result[1+i*9]=""+i;
          result[2+i*9]="0";
          result[3+i*9]="";
          result[4+i*9]="";
          result[5+i*9]=(String)applications.elementAt(i);
          result[6+i*9]=(String)userIDs.elementAt(i);
          result[7+i*9]=(String)currentPages.elementAt(i);
          result[8+i*9]=(String)lastAccessDates.elementAt(i);
          result[9+i*9]=(String)lastAccessTimes.elementAt(i);
        }
        return result;
    }

    public final String[] getLog (String[] comps) {
        String[] result = new String[1];
        String adminToken = comps[1];
        String adminItem = comps[2];
        if (sessions.isAdminSession (adminToken) || sessions.isOwnerSession(adminToken)) {
            BufferedReader buff=null;
            try {
                String logName = ServerConfig.hostName;
                // The four labels pick the file. The "_old_" variants name the previous
                // generation, matching the names Reporter rotates into. If no label matches,
                // logName stays hostName alone and that path is opened.
                if (adminItem.equals ("Present Log's Content")) { logName+=ServerConfig.logFileName; }
                if (adminItem.equals("Previous Log's Content")) { logName+="_old_"+ServerConfig.logFileName; }
                if (adminItem.equals("Present Err's Content")) { logName+=ServerConfig.errorFileName; }
                if (adminItem.equals("Previous Err's Content")) { logName+="_old_"+ServerConfig.errorFileName; }
                String line = null;
                buff=new BufferedReader (new FileReader(logName));
                line=buff.readLine();

                Vector logContent=new Vector();
                while (line!=null) {
                  logContent.add(line);
                  line=buff.readLine();
                }
                // The array is sized to the lines read, so an empty file gives a zero-length
                // reply.
                result=new String[logContent.size()];
                for (int i=0; i<result.length; i++) {
                  result[i]=(String)logContent.elementAt(i);
                }
                Reporter.logMessage (3,"Finished passing the Log");
            } catch (Exception e) {
              Reporter.logError ("AdminDialog : getLog : e = "+e);
              result = new String[] {"* AdminDialog : getLog : e = "+e};
            }
            // The reader is closed after both success and failure, and any error from close is
            // ignored.
            try {
              if (buff!=null) { buff.close(); }
            } catch (Exception e) { }
        } else {
            result [0] = "* You have no rights to request Logs.";
        }
        return result;
    }

    public final String[] removeSession (String[] comps) {
        String[] result = new String[1];
        String adminToken = comps[1];
        String app = comps[2];
        String userID = comps[3];
        String currentPage = comps[4];
        if (sessions.isAdminSession(adminToken) || sessions.isOwnerSession(adminToken)) {
            Hashtable sess=sessions.getSessions();
            Enumeration enum_=sess.elements();
            while (enum_.hasMoreElements()) {
                Session xSession=(Session)enum_.nextElement();
                // All three of application, user ID and current page must match. Locks held under
                // the session's token are released before signOut.
                if (xSession.getApplication().equals(app) && xSession.getUserId().equals(userID) && xSession.getCurrentPage().equals(currentPage)) {
                    this.releaseAllLocks(xSession.getToken());
                    sessions.getInstance().signOut (xSession.getToken());
                    result[0]="Session has been removed.";
                    FeedbackConnection.broadcastChange (xSession.getToken(), "Content Changed", "Who Is Online","", "",ServerConfig.adminUser);
                    // The method returns at the first match, so any other session with the same
                    // three values stays open.
                    return result;
                }
            }
            result[0]="Session could not be found.";
        } else {
            result [0] = "* You have no rights to remove a session.";
        }
        return  result;
    }

    public final String[] activateLicense (String[] comps) {
        String[] result = new String[1];
        String adminToken = comps[1];
        String licStr=comps[2];
        String adminPassword = ServerConfig.logonPassword;
        if (sessions.isAdminSession(adminToken)) {
            // Enforcer.activate alone decides validity; the reply is "OK" or a "*" message.
            boolean activated=Enforcer.activate(licStr);
            if (activated) {
                result[0]="OK";
            } else {
                result[0]="* license is not valid";
            }
        } else {
            result [0] = "* you have no right to activate";
        }
        return  result;
    }

    public final String[] backupApplication (String[] comps) {
        String[] result = new String[1];
        String adminToken = comps[1];
        String adminItem = comps[2];
        if (sessions.isAdminSession(adminToken)) {
            // The fields run from largest to smallest with fixed widths, so backups of one item
            // sort by time when sorted by name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

            String backUpFile = adminItem+"-"+sdf.format(Calendar.getInstance().getTime())+".zip";
            try {
                // The zip is written under hostName, beside the backed-up folder.
                // Try-with-resources closes the zip stream, and with it the buffered and file
                // streams, even when addFolderToZip throws.
                FileOutputStream dest = new FileOutputStream(ServerConfig.hostName+backUpFile);
                try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
                    File folder=new File (ServerConfig.hostName+adminItem);
                    FileUtils.addFolderToZip(folder, folder, out);
                }
                // Only the zip's file name is returned, without the hostName prefix.
                result[0]="Backed up into ::"+backUpFile;
            } catch (Exception e) {
                result[0]="* cannot create backup file : "+e;
            }
        } else {
            result [0] = "* you have no right to backup";
        }
        return  result;
    }



}
