/*
 * Accepts feedback clients on a configured port and hands each socket to a new FeedbackConnection
 * thread. It starts itself from the constructor and loops while running is true.
 */
package butler.server.admin;

import java.net.ServerSocket;
import java.net.Socket;

import butler.server.log.Reporter;

public final class FeedbackServer extends Thread {
    
    private boolean running = true;
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    private int port = 0;
    private int backlog = 0;
    private FeedbackConnection clientThread;
    
    public FeedbackServer(int port, int backlog) {
        this.port = port;
        this.backlog = backlog;
        start();
    }
    
    public final void run() {
        running = true;
        
        try {
            // backlog sets how many pending connections ServerSocket queues before accept takes
            // them.
            serverSocket = new ServerSocket(port, backlog);
            Reporter.logError("Main Feedback Thread Started");
            
            while (running) {
                try {
                    clientSocket = null;
                    clientSocket = serverSocket.accept();
                    new FeedbackConnection(clientSocket, this);
                } catch (Exception ee) {
                    Reporter.logError("MainFeedbackThread : run : ee = " + ee);
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                    serverSocket.close();
                    serverSocket = new ServerSocket(port, backlog);
                    Reporter.logError("MainFeedbackThread ServerSocket Restarted : feedback port = " + port);
                }
            }
        } catch (Exception e) {
            Reporter.logError("MainFeedbackThread : run : e = " + e);
        }
    }
}
