/*
 * Line-based password change protocol: each connected client gets a 200 greeting and its commands
 * are read until quit. USER sets the name and clears authorization, PASS checks the old password
 * through log.validUser, and NEWPASS is accepted only after a successful PASS in the same session;
 * every reply starts with 200 or 500. The constructor sets port 106 and the server name before
 * calling startServer.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 *Password change server: user, pass, newpass, quit
 */
public class EpassServer extends Server {

  public void runServer(Socket client) throws IOException, SocketException {
    String command, p1, user="nobody";
    boolean authorized=false, running=true;
    BufferedReader in=new BufferedReader(new InputStreamReader(client.getInputStream()));
    PrintWriter out=new PrintWriter(new OutputStreamWriter(client.getOutputStream()), true);
    client.setSoTimeout(socketTimeout);
    String clientAddress=client.getInetAddress().toString();
    if (monitorConnect) log.write(serverName+": "+clientAddress+" connected");
    else debugLog(clientAddress+" connected");
    sendAndDebug(out, "200 "+InetAddress.getLocalHost().getHostName()+" password server ready");
    while (running) {
      String request=in.readLine();
      debugLog(request);
      // Commands match case-insensitively, so USER and user are the same; the rest of the line
      // becomes p1.
      command=StringTools.firstWord(request).toLowerCase();
      p1=StringTools.notFirstWord(request);
      if (command.equals("user")) {
        user=p1;
        // A new USER drops any earlier authorization, so NEWPASS can't change the new name's
        // password without its own PASS.
        authorized=false;
        sendAndDebug(out, "200 Your password please.");
      } else if (command.equals("pass")) {
        authorized=log.validUser(user, p1);
        if (authorized) sendAndDebug(out, "200 Your new password please.");
        else {
          sendAndDebug(out, "500 Old password is incorrect.");
          log.write(serverName+": Illegal user: "+user);
        }
      } else if (command.equals("newpass") && authorized) {
        log.changePassword(user, p1);
        sendAndDebug(out, "200 Password changed.");
        log.write(serverName+": Password changed: "+user);
      } else if (command.equals("quit")) {
        sendAndDebug(out, "200 Bye.");
        running=false;
      } else sendAndDebug(out, "500 Unknown command or not logged in.");
    }
  }

  public EpassServer(dixie log) {
    this.log=log;
    port=106;
    serverName="Pass";
    startServer();
  }
}
