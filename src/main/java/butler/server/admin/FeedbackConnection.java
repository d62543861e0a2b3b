/*
 * Keeps one client socket open as a daemon thread that carries server-to-client notices. The
 * thread reads lines in a loop; a line starting with the protocol tag introduces a request.
 * handleRequest reads a length line plus that many characters, decodes them with Codec, checks the
 * session key, binds this connection as the session's notifier and answers pings. Other code
 * pushes messages through sendReply, and broadcastChange hands change events to
 * ContentChangeNotifier. When the loop ends with an error, the streams close and the session's
 * notifier is cleared.
 */
package butler.server.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.SwingUtilities;

import butler.server.session.Session;
import butler.server.session.SessionManager;

public final class FeedbackConnection extends Thread {
    
    /**
     * ContentChangeNotifier reads the sessions through this same registry.
     */
    static SessionManager sessionRegistry = SessionManager.getInstance();
    
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private FeedbackServer server;
    private boolean active;
    
    private Session session = null;
    
    private String[] reply = null;
    
    public FeedbackConnection(Socket socket, FeedbackServer server) {
        this.socket = socket;
        
        // As a daemon thread it does not keep the JVM alive, and start in the constructor runs it
        // as soon as it is built.
        setDaemon(true);
        start();
    }
    
    public final void run() {
        
        String inputBuffer;
        
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream());
            
            while (true) {
                inputBuffer = reader.readLine();
                
                // Lines without the tag are ignored. Any exception, including one from a closed
                // stream, leaves the loop through the catch below.
                if (inputBuffer.indexOf("BDCP 1.0") == 0) {
                    handleRequest();
                }
            }
        } catch (Throwable e) {
            
            try {
                writer.close();
                reader.close();
                socket.close();
            } catch (Exception e1) {
            }
            
            if (session != null)
                session.setNotifier(null);
        }
        
    }
    
    /**
     * handleRequest and sendReply are synchronized on this connection, so a ping reply and a
     * broadcast do not interleave on the writer.
     */
    private synchronized void handleRequest() throws IOException {
        
        String inputBuffer1 = reader.readLine();
        int requestLength = Integer.parseInt(inputBuffer1);
        
        char charBuffer[] = new char[requestLength];
        int totalRead = 0;
        
        // read until the announced number of characters has arrived
        int charsRead = reader.read(charBuffer, 0, requestLength);
        
        // read may return fewer characters than asked, so the loop keeps reading until the
        // announced count arrives or the stream ends with -1.
        while (charsRead >= 0 && (totalRead += charsRead) < requestLength) {
            charsRead = reader.read(charBuffer, totalRead, requestLength - totalRead);
        }
        
        inputBuffer1 = new String(charBuffer);
        
        String[] params = Codec.decode(inputBuffer1, -1);
        
        String command = params[0];
        String sessionKey = params[1];
        String requestId = params[2];
        
        // For an unknown or expired key, the error is sent and the socket closed. The next read in
        // run then throws, which ends the thread.
        if (!sessionRegistry.touchSession(sessionKey)) {
            reply = new String[1];
            reply[0] = "* '" + command + "' : no session, please login" ;
            String encodedParams = Codec.encode(reply);
            
            writer.println(encodedParams.length());
            writer.println(encodedParams);
            writer.flush();
            
            writer.close();
            reader.close();
            socket.close();
            return;
        }
        
        session = sessionRegistry.getSession(sessionKey);
        // Each valid request rebinds the session to this connection, so broadcasts go to the
        // session's latest feedback socket.
        session.setNotifier(this);
        
        // respond to ping
        if (command.startsWith("Feedback Ping")) {
            reply = new String[2];
            reply[0] = "Feedback Ping";
            reply[1] = requestId + "";
            
            String encodedReply = Codec.encode(reply);
            
            writer.println(encodedReply.length());
            writer.println(encodedReply);
            writer.flush();
        }
    }
    
    /**
     * Every outgoing message is framed the same way: a length line, then the encoded text.
     */
    public final synchronized void sendReply(String[] params) {
        
        String buffer = Codec.encode(params);
        
        writer.println(buffer.length());
        writer.println(buffer);
        writer.flush();
    }
    
    public final void close() {
        
        try {
            socket.close();
        } catch (Exception e) {
        }
        
        interrupt();
    }
    
    public static void broadcastChange(String sessionKey, String message, String param0, String param1, String param2, String eventApplication) {
        ContentChangeNotifier broadcast = new ContentChangeNotifier(sessionKey, eventApplication, message, param0, param1, param2);
        // Broadcasts run later on the Swing event dispatch thread, so callers such as
        // addDocsRecord do not wait on client sockets, and broadcasts run one at a time.
        SwingUtilities.invokeLater(broadcast);
        return;
    }
}
