/*
 * Provides the base for threaded TCP servers. startServer opens the socket and starts a first
 * thread in the server's ThreadGroup. Each thread accepts one client, starts the next accepting
 * thread unless the server is stopping, and then passes the socket to runServer, which subclasses
 * override. Debug and connect-monitoring switches are static, so all servers share them.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class Server implements Runnable {
  boolean stopped=true, stopping=false;
  int port;
  String thisDomain="127.1.1.1", serverName="";
  ThreadGroup tg;
  dixie log;
  ServerSocket server;
  /**
   * Applied by runServer implementations through setSoTimeout.
   */
  int socketTimeout=2*60*1000; //2 minutes
  String cr="\r\n";
  static boolean monitorConnect=false, debug=false;
  
  public void run() {
    Socket client=null;
    try {
      client=server.accept();
      // The next accepting thread starts before this client is served, so clients are served in
      // parallel.
      if (!stopped && !stopping) new Thread(tg, this).start();
      runServer(client);
    } catch (Exception e) {  }
    // Also runs when accept failed; the resulting exception on a null client is swallowed.
    try { client.close(); } catch (Exception e) { }
  }
  
  public void runServer(Socket client) throws IOException, SocketException {}
  
  public boolean setDebug(boolean value) {
    boolean old=debug;
    debug=value;
    return old;
  }
  
  public boolean setMonitorConnect(boolean value) {
    boolean old=monitorConnect;
    monitorConnect=value;
    return old;
  }
  
  public void sendAndDebug(PrintWriter out, String data) {
    out.print(data+cr);
    out.flush();
    debugLog(data);
  }
  
  public void debugLog(String data) {
    if (debug) log.write(serverName+": "+data);
  }
    
  /**
   * Sets stopping so no new accepting thread starts, then creates a ServerKiller with the name,
   * domain and port.
   */
  public void stopServer() {
    if (!stopped) {
      stopping=true;
      new ServerKiller(this, serverName, thisDomain, port);
    }
  }

  public void startServer() {
    if (stopped) {
      try {
        server=new ServerSocket(port); 
        log.write(serverName+": Started");
      } catch (Exception e) { log.write(serverName+": Cannot create server socket"); return; }
      tg=new ThreadGroup(serverName);
      stopped=false;
      stopping=false;
      new Thread(tg, this).start(); 
    }
  }
   
  Properties loadAutoReply() {
    return StringTools.loadProps("autorepl");
  }
}
