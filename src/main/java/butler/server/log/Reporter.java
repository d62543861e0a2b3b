package butler.server.log;

import butler.server.main.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.GregorianCalendar;

/**
 * This class handles the logging of all activity of the server. Each message
 * coming from the server is logged in this file. Also it handles the Error
 * loging. For very rare cases when error logging unsuccessfully would like to
 * inform pointing to the source of failure (IO - Input Output failure usually).
 * It rotates the logs and errrors so that it adhers to the given buffer size
 * limits. It makes up the generations of logs. Currently only two generations
 * are being kept.
 */

public final class Reporter {

    /** This is the printstream to write the log */
    private static PrintStream logStream = null;

    /** This is the writer to print out the errors */
    private static PrintWriter errWriter = null;

    /** This is the string of indent */
    private static String indent = "                ";

    /**
     * This method creates a time stamp for each log message.
     * 
     * @return  String the timestamp as calculated by the system
     */
    private static String timestamp() {
        // The format is "year/MM/dd  HH:mm:ss:mmm" with two spaces before the time. Milliseconds
        // are padded to three digits, so 7 becomes "007" and 45 becomes "045".
        GregorianCalendar greg=new GregorianCalendar ();
        greg.setTimeInMillis (System.currentTimeMillis ());
        String year = greg.get(GregorianCalendar.YEAR)+"";
        String mon  = (greg.get(GregorianCalendar.MONTH)+1)+"";
        if (mon.length()==1) { mon="0"+mon; }
        String day  = greg.get(GregorianCalendar.DAY_OF_MONTH)+"";
        if (day.length()==1) { day="0"+day; }
        String hour = greg.get(GregorianCalendar.HOUR_OF_DAY)+"";
        String min  = greg.get(GregorianCalendar.MINUTE)+"";
        String sec  = greg.get(GregorianCalendar.SECOND)+"";
        String mil  = greg.get(GregorianCalendar.MILLISECOND)+"";
        if (hour.length()==1) { hour="0"+hour; }
        if (min.length()==1) { min="0"+min; }
        if (sec.length()==1) { sec="0"+sec; }
        if (mil.length()==2) { mil="0"+mil; }
        if (mil.length()==1) { mil="00"+mil; }
        return (year+"/"+mon+"/"+day+"  "+hour+":"+min+":"+sec+":"+mil);
    }

    /**
     * This function returns the writer for the error file. If no error file is
     * found then it creates a new one with the given name.
     * 
     * @return  error writer  the writer for the error log file
     */
    private static PrintWriter getErrWriter () {
        // The writer is opened lazily. On the first open, an existing error file is moved to the
        // "_old_" name, so each start begins a fresh file and keeps one earlier generation. If
        // opening fails, null is returned and the next call tries again.
        if (errWriter==null) {
          try {
            String errLogFileName=ServerConfig.hostName+ServerConfig.errorFileName;
            File errLogFile=new File(errLogFileName);
            if (errLogFile.exists()) {
              String oldErrLogFileName=ServerConfig.hostName+"_old_"+ServerConfig.errorFileName;
              File oldErrLogFile=new File(oldErrLogFileName);
              try { oldErrLogFile.delete();
              } catch (Exception e) {
                System.out.println ("Utils.getErrWriter: cannot delete old err : "+e);
              } 
              try { errLogFile.renameTo(oldErrLogFile); 
              } catch (Exception e) {
                System.out.println ("Utils.getErrWriter: cannot rename : "+e);
              }
            }
            // Autoflush is on, so each println reaches the file at once.
            errWriter=new PrintWriter (new FileWriter(errLogFileName),true);
          } catch (Exception e) {
            System.out.println ("Utils.getErrWriter: "+e); 
          }
        }
        return errWriter;
    }

    /**
     * This function sets a new generation of log file and err file when the size
     * goes beyond the configured buffer size
     */
    private static void rotateLogs() {
        //setNewLogErrGeneration
        String logLogFileName=ServerConfig.hostName+ServerConfig.logFileName;
        // Both files are closed first so they can be renamed. The error file rotates in the same
        // step as the log, whatever its own size, so the two generations always change together.
        logStream.flush();
        logStream.close();
        logStream=null;
        if (errWriter!=null) { errWriter.close(); }
        // set the new logErrs
        try {
            File logLogFile=new File (logLogFileName);
            if (logLogFile.exists()) {
                String oldLogLogFileName=ServerConfig.hostName+"_old_"+ServerConfig.logFileName;
                File oldLogLogFile=new File(oldLogLogFileName);
                // transfer from the log to the _old_log file
                try { oldLogLogFile.delete(); 
                } catch (Exception e) {
                    logError("Reporter : setNewLogErrGeneration : cannot delete old log : "+e); 
                }
                boolean done=true;
                try { done = logLogFile.renameTo(oldLogLogFile); 
                    // if for some reason the rename failed, copy the current file into the old one
                    if (! done) {
                        // If the rename returns false, the log is copied byte by byte instead. The
                        // current file is then truncated when it is reopened below.
                        int b=0;
                        FileInputStream fin=new FileInputStream (logLogFile);
                        FileOutputStream fout=new FileOutputStream (oldLogLogFile);
                        b=fin.read();
                        while (b!=-1) { 
                            fout.write (b);
                            b=fin.read();
                        }
                        fin.close();
                        fout.close();
                    }
                } catch (Exception e) {
                    logError("Reporter : setNewLogErrGeneration : cannot rename : "+e);
                }
            }
            // The file is opened without append, which truncates it and starts the new generation.
            logStream=new PrintStream (new FileOutputStream (logLogFileName),true);
        } catch (Exception e) { logError("Reporter : setNewLogErrGeneration : "+e); }
        try {
            String errLogFileName=ServerConfig.hostName+ServerConfig.errorFileName;
            File errLogFile=new File(errLogFileName);
            if (errLogFile.exists()) {
                String oldErrLogFileName=ServerConfig.hostName+"_old_"+ServerConfig.errorFileName;
                File oldErrLogFile=new File(oldErrLogFileName);
                // transfer from the err to the _old_err file
                try { oldErrLogFile.delete(); 
                } catch (Exception e) { System.out.println("Reporter : setNewLogErrGeneration : cannot delete old err : "+e); }
                boolean done=true;
                try { done = errLogFile.renameTo(oldErrLogFile); 
                    // if for some reason the rename failed, copy the current file into the old one
                    if (! done) {
                        int b=0;
                        FileInputStream fin=new FileInputStream (errLogFile);
                        FileOutputStream fout=new FileOutputStream (oldErrLogFile);
                        b=fin.read();
                        while (b!=-1) { 
                            fout.write (b);
                            b=fin.read();
                        }
                        fin.close();
                        fout.close();
                    }
                } catch (Exception e) { System.out.println("Reporter : setNewLogErrGeneration : cannot rename : "+e); }
            }
            errWriter=new PrintWriter (new FileWriter(errLogFileName),true);
        } catch (Exception e) { 
            System.out.println("Reporter : setNewLogErrGeneration : "+e); 
        }
    }

    /**
     * This method prepares the log writer. If no log file is open then it
     * creates a new one; if the log file grew beyond the buffer size, the
     * logs are rotated.
     * 
     * @return  void
     */
    private static void prepareLogWriter () {
        String logLogFileName=ServerConfig.hostName+ServerConfig.logFileName;
        // The first write of the process moves any existing log to the "_old_" name, as
        // getErrWriter does for errors.
        if (logStream==null) {
          try {
            File logLogFile=new File(logLogFileName);
            if (logLogFile.exists()) {
              String oldLogLogFileName=ServerConfig.hostName+"_old_"+ServerConfig.logFileName;
              File oldLogLogFile=new File(oldLogLogFileName);
              try { oldLogLogFile.delete();
              } catch (Exception e) {
                System.out.println ("Utils.getLogWriter: cannot delete old log : "+e);
              }
              try { logLogFile.renameTo (oldLogLogFile);
              } catch (Exception e) {
                System.out.println ("Utils.getLogWriter: cannot rename : "+e);
              }
            }
            logStream=new PrintStream (new FileOutputStream(logLogFileName),true);
          } catch (Exception e) { 
            System.out.println ("Utils.getLogWriter : "+e); 
          }
        } else {
            File logLogFile=new File (logLogFileName);
            // bufferSize is in KiB, since shifting left by 10 multiplies by 1024; 512 gives 524288
            // bytes. The size is checked before every write once the stream is open.
            if (logLogFile.length()>(ServerConfig.bufferSize<<10)) {
                rotateLogs();
            }
        }
    }

    /**
     * This method errors a new error message into the err file.
     * 
     * @param   strMsg  
     * @return  void
     */
    public static void logError(String strMsg) {
        errWriter=getErrWriter(); 
        // Each error goes to the console, the error file, and the general log at level 2.
        String  writeMsg = timestamp() + indent + "  *** " + strMsg;
        System.out.println (writeMsg);        
        if (errWriter!=null) { errWriter.println  (writeMsg); }        
        logMessage (2, "*** "+strMsg);
    }

    /**
     * This resembles the logError function with source being added to the error log entry.
     * 
     * @param   strErr
     * @param   source
     * @return  void
     */
    public static void logErrorWithSource(String strErr, String source) {
        errWriter=getErrWriter(); 
        // The source is cut or padded to indent.length()-1 = 15 characters so entries line up. For
        // example, "DB" becomes "DB" plus 13 spaces.
        StringBuffer fillStrBuf = new StringBuffer (indent.length());
        for (int i=0; i<indent.length()-1; i++) {
          if (source.length()>i) { fillStrBuf.append(source.charAt(i)); 
          } else { fillStrBuf.append(' '); }
        }
        String writeMsg = timestamp() + "  " + fillStrBuf.toString() + "  *** " + strErr;
        System.out.println (writeMsg);
        if (errWriter!=null) { errWriter.println  (writeMsg); }
        logMessageWithSource (2, "*** "+strErr, source);
    }

    /**
     * This method logs a new message int he general log file.
     * 
     * @param   level    The level of the message.
     * @param   strMsg   The message to be logged       
     * @return  void
     */
    public static void logMessage(int level, String strMsg) {
        // Setting "Level 1" keeps only level 1 messages, and "Level 2" keeps levels 1 and 2. Any
        // other setting logs every level.
        if (ServerConfig.logLevel.contains("Level 1") && level>1) return;
        else if (ServerConfig.logLevel.contains("Level 2") && level>2) return;
        prepareLogWriter();
        // If the file could not be opened, the message is dropped here. Errors have already been
        // printed to the console by logError.
        if (logStream==null) { return; } /*no log file, the console has it*/
        // Messages starting with "*" keep the base indent, and all others get four more spaces.
        if (strMsg.startsWith("*")) {
            logStream.println (timestamp() + indent + strMsg);
        } else {
            logStream.println (timestamp() + indent + "    " + strMsg);
        }
    }

    /**
     * This resembles the logMessage function with source being added to the message log entry.
     *
     * @param   level    
     * @param   strMsg
     * @param   source
     * @return  void
     */
    public static void logMessageWithSource(int level, String strMsg, String source) {
        if (ServerConfig.logLevel.contains("Level 1") && level>1) return;
        else if (ServerConfig.logLevel.contains("Level 2") && level>2) return;
        prepareLogWriter();
        if (logStream==null) { return; } /*no log file, the console has it*/
        StringBuffer fillStrBuf = new StringBuffer(indent.length());
        for (int i=0; i<indent.length()-1; i++) {
          if (source.length()>i) { fillStrBuf.append(source.charAt(i)); 
          } else { fillStrBuf.append(' '); }
        }
        // Lines starting with "***" or "---" follow the source column directly, and all others get
        // five spaces.
        if (strMsg.startsWith ("***")) {
            logStream.println (timestamp() + "  " + fillStrBuf.toString() + strMsg);
        } else if (strMsg.startsWith ("---")) {
            logStream.println (timestamp() + "  " + fillStrBuf.toString() + strMsg);
        } else {
            logStream.println (timestamp() + "  " + fillStrBuf.toString() + "     " + strMsg);
        }
    }

    /**
     * This method closes the current active writer and streams to the opened file.
     * 
     * @return  void
     */
    private static void closeWriters () {
      // Both fields are set to null, so the next write reopens the files and rotates any existing
      // ones on that first open.
      try {
        if (logStream!=null) { logStream.close(); logStream=null; }
        if (errWriter!=null) { errWriter.close(); errWriter=null; }
      } catch (Exception e) { }
    }
}
