import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 *SMTP client: sends one message at once, and the address helpers of the SMTP server
 */
public class smtp {
  static final String cr="\r\n";
  boolean sent=false;
  private BufferedReader in;
  private PrintWriter out;

  /**
   *Address of a MAIL FROM or RCPT TO line or argument
   */
  static String wholeUser(String s) {
    if (s.indexOf('<')>=0) return StringTools.getStuffBetween(s, "<", ">").trim();
    return s.substring(s.indexOf(':')+1).trim();
  }

  static String user(String s) {
    if (s.indexOf('@')<0) return s;
    return s.substring(0, s.indexOf('@'));
  }

  static String domain(String s) {
    if (s.indexOf('@')<0) return "";
    return s.substring(s.indexOf('@')+1);
  }

  // true when the reply is positive (2xx or 3xx)
  private boolean reply() throws IOException {
    String line;
    do line=in.readLine(); while (line!=null && line.length()>3 && line.charAt(3)=='-');
    return line!=null && (line.startsWith("2") || line.startsWith("3"));
  }

  private boolean command(String line) throws IOException {
    out.print(line+cr);
    out.flush();
    return reply();
  }

  /**
   *Send a message to port 25 of server, or to the port after a colon
   */
  public smtp(String server, String to, String from, String message) {
    int port=25;
    if (server.indexOf(':')>=0) port=StringTools.getIntegerValue(StringTools.charParser(':', server, 1));
    StringBuffer data=new StringBuffer();
    if (!message.endsWith("\n")) message=message+cr;
    for (int start=0, end; (end=message.indexOf('\n', start))>=0; start=end+1) {
      String line=message.substring(start, end);
      if (line.endsWith("\r")) line=line.substring(0, line.length()-1);
      if (line.startsWith(".")) data.append(".");
      data.append(line+cr);
    }
    try {
      Socket s=new Socket(StringTools.charParser(':', server, 0), port);
      s.setSoTimeout(2*60*1000);
      in=new BufferedReader(new InputStreamReader(s.getInputStream()));
      out=new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
      sent=reply() && command("HELO "+InetAddress.getLocalHost().getHostName())
        && command("MAIL FROM:<"+from+">") && command("RCPT TO:<"+to+">")
        && command("DATA") && command(data+".");
      command("QUIT");
      s.close();
    } catch (Exception e) { }
  }
}
