/*
 * Serves the POP3 protocol for one client connection at a time over the shared Letters store.
 * runServer sends a greeting with a timestamp, then reads commands line by line until QUIT, an
 * empty line or end of stream. USER/PASS or APOP set the session's authorization. Mailbox commands
 * then find letters by 1-based number through Letters. DELE only marks a letter; QUIT removes the
 * marked letters of an authorized user and saves the store.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.zip.CRC32;

public class Pop3Server extends Server {
  /**
   * The octet count is taken before dot-stuffing. A leading "." and each "." after a CRLF are
   * doubled, and the data ends with CRLF "." CRLF. For example, "a\r\n.b" is sent as
   * "a\r\n..b\r\n.\r\n".
   */
  void transmitMail(PrintWriter out, String data) throws IOException {
    sendAndDebug(out, "+OK "+data.length()+" octets");
    if (data.startsWith(".")) data="."+data;
    out.print(StringTools.replaceAll(data, cr+".", cr+"..")+cr+"."+cr);
    out.flush();
  }

  void result(PrintWriter out, boolean ok) throws IOException {
    if (ok) sendAndDebug(out, "+OK"); else sendAndDebug(out, "-ERR Try Again");
  }

  /**
   * A null argument returns null with no reply. An unknown number sends -ERR here, so callers
   * answer only when a letter is found.
   */
  Letters locateLetter(PrintWriter out, String user, String p1) throws IOException {
    if (p1==null) return null;
    Letters letter=Letters.locateLetter(user, StringTools.getIntegerValue(StringTools.firstWord(p1)));
    if (letter==null) result(out, false);
    return letter;
  }
  
  /**
   * Follows the same scheme as Letters.getUid.
   */
  String uid(String m) {
    CRC32 crc=new CRC32();
    crc.reset();
    for(int n=0; n<m.length(); n++) crc.update(m.charAt(n)); 
    return Long.toHexString(crc.getValue())+Integer.toHexString(m.hashCode());
  } 

  public void runServer(Socket client) throws IOException, SocketException {
    String command, p1, user="nobody";
    boolean authorized=false, running=true;
    String password="none";
    BufferedReader in=new BufferedReader(new InputStreamReader(client.getInputStream()));
    PrintWriter out=new PrintWriter(new OutputStreamWriter(client.getOutputStream()), true);
    client.setSoTimeout(socketTimeout);
    String clientAddress=client.getInetAddress().toString();
    if (monitorConnect) log.write(serverName+": "+clientAddress+" connected"); 
    else debugLog(serverName+": "+clientAddress+" connected");    
    // The greeting carries this timestamp, and APOP hashes the timestamp followed by the user's
    // password.
    String timeStamp="<"+(new Date()).toString()+"@"+InetAddress.getLocalHost().toString()+">"; 
    sendAndDebug(out,"+OK "+InetAddress.getLocalHost().toString()+" "+timeStamp);
    while (running) {
      String line=in.readLine();
      if (line==null) break;
      // Commands and arguments are lowercased; PASS takes its password from the original line so
      // its case is kept.
      String request=line.toLowerCase();
      // An empty line is still answered, with -ERR, and then ends the session.
      if (request.length()==0) running=false;
      debugLog(request);
      command=StringTools.firstWord(request).toLowerCase();
      p1=StringTools.notFirstWord(request).toLowerCase();
      if (command.equals("user")) {
        result(out, true);
        user=p1;
        // A new USER always clears any earlier authorization.
        authorized=false;
      } else if (command.equals("pass")) {
        if (log.validUser(user, StringTools.notFirstWord(line))) {
          result(out, true);
          authorized=true;
        } else {
          result(out, false);
          log.write(serverName+": Illegal user: "+user);
        }
      } else if (command.equals("apop")) {
        user=StringTools.firstWord(p1);
        String combString=timeStamp+log.getPassword(user);
        md5 digest=new md5(combString);
        digest.calc();
        // Digests are compared ignoring case.
        if (digest.toString().toLowerCase().equals(StringTools.notFirstWord(p1).toLowerCase())) {
          result(out, true);
          authorized=true;
        } else {
          result(out, false);
          authorized=false;
          log.write(serverName+": Illegal user: "+user+" "+p1);
        }
      } else if (command.equals("last")) {
        sendAndDebug(out, "+OK 0");
      } else if (command.equals("rset")) {
        if (authorized) {
          Letters.unmarkDelete(user);
          result(out, true);
        } else result(out, false);
      } else if (command.equals("quit")) {
        result(out, true);
        // Marked letters are removed only for an authorized user; the store is saved either way.
        if (authorized) Letters.delete(user);
        Letters.save();
        running=false;
      } else if (command.equals("noop")) {
        result(out, true);
      } else if (authorized) {
        if (command.equals("stat")) {
          Letters here=Letters.first(user);
          int octets=0;
          // Sizes are counted in the CRLF form, the same form LIST and RETR use.
          while (here!=null) { octets+=here.getBody(true).length(); here=here.nextLetter(user); }
          sendAndDebug(out, "+OK "+Letters.number(user)+" "+octets+" messages/octets");
        } else if (command.equals("uidl")) {
          // With no argument, lists every letter numbered from 1 in list order, which is the
          // numbering messageNumber uses.
          if (request.equals("uidl")) {
            result(out, true);
            Letters here=Letters.first(user);
            int counter=1;
            while (here!=null) {
              sendAndDebug(out, counter+" "+here.uid);
              here=here.nextLetter(user);
              counter++;
            }
            sendAndDebug(out,".");
          } else {
            Letters here=locateLetter(out, user, p1);
            if (here!=null) sendAndDebug(out, "+OK "+p1+" "+here.uid);
          }
        } else if (command.equals("list")) {
          if (request.equals("list")) {
            result(out, true);
            Letters here=Letters.first(user);
            int counter=1;
            while (here!=null) {
              sendAndDebug(out, counter+" "+here.getBody(true).length());
              here=here.nextLetter(user);
              counter++;
            }
            sendAndDebug(out,".");
          } else {
            Letters here=locateLetter(out, user, p1);
            if (here!=null) sendAndDebug(out, "+OK "+p1+" "+here.getBody(true).length());
          }
        } else if (command.equals("dele")) {
          Letters here=locateLetter(out, user, p1);
          if (here!=null) { here.markDelete(); result(out, true); }
        } else if (command.equals("top")) {
          Letters here=locateLetter(out, user, p1);
          // The first word of the argument picks the message and the rest gives the number of body
          // lines.
          if (here!=null) transmitMail(out, here.top(StringTools.getIntegerValue(StringTools.notFirstWord(p1))));
        } else if (command.equals("retr")) {
          Letters here=locateLetter(out, user, p1);
          if (here!=null) transmitMail(out, here.getBody(true));
        } else {
          log.write(serverName+": "+clientAddress+" "+user+" tried: "+request);
          result(out, false);
        }
      } else {
        log.write(serverName+": "+user+" tried: "+request);
        result(out, false);
      }
    }
  }
  
  public Pop3Server(dixie log) {
    this.log=log;
    // Listens on the standard POP3 port and starts as soon as it is built.
    port=110;
    serverName="Pop3";
    startServer();
  }
}
