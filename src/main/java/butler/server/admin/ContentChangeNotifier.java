/*
 * Fans one change event out to the feedback connections of open sessions. It holds the sender's
 * session key, an application filter and three detail strings. When run, it reads the session
 * registry once, looks up the sender's user id and agent, and sends a seven-entry reply to each
 * matching session. FeedbackConnection.broadcastChange builds it and queues it on the Swing event
 * thread.
 */
package butler.server.admin;

import java.util.Enumeration;
import java.util.Hashtable;

import butler.server.session.Session;

final class ContentChangeNotifier implements Runnable {
    private String sessionKey = "";
    private String applicationFilter = "";
    private String command = "";
    private String detail0 = "";
    private String detail1 = "";
    private String detail2 = "";
    
    ContentChangeNotifier(String sessionKey, String applicationFilter, String command, String detail0, String detail1, String detail2) {
        this.sessionKey = sessionKey;
        this.applicationFilter = applicationFilter;
        this.command = command;
        this.detail0 = detail0;
        this.detail1 = detail1;
        this.detail2 = detail2;
    }
    
    public final void run() {
        Hashtable<String, Session> sessions = FeedbackConnection.sessionRegistry.getSessions();
        // If the sender's session is gone, userId and agent stay empty strings, so the reply still
        // has seven entries.
        Session session = FeedbackConnection.sessionRegistry.getSession(sessionKey);
        String userId = "";
        String agent = "";
        if (session != null) {
            userId = session.getUserId();
            agent = session.getAgent();
        }
        
        String[] reply;
        
        for (Enumeration<Session> sessionEnum = sessions.elements(); sessionEnum.hasMoreElements();) {
            Session conn = sessionEnum.nextElement();
            String app = conn.getApplication();
            // only sessions of the given application, unless no application is given
            if (!applicationFilter.isEmpty() && !app.equals(applicationFilter)) {
                continue;
            }
            // Reply layout is command, sender key, three details, sender user id, then sender
            // agent; the sending session itself is not skipped.
            reply = new String[7];
            reply[0] = command;
            reply[1] = sessionKey;
            reply[2] = detail0;
            reply[3] = detail1;
            reply[4] = detail2;
            reply[5] = userId;
            reply[6] = agent;
            
            // Sessions with no feedback connection bound have a null notifier and are passed over.
            if (conn.getNotifier() != null) {
                conn.getNotifier().sendReply(reply);
            }
        }
        
    }
}
