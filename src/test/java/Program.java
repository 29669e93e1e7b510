import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 *The program, started once for all tests as main starts it, in the test run folder (target/test-run),
 *and the ways the tests talk to it
 */
class Program {
  static dixie program;

  static synchronized dixie get() {
    if (program==null) {
      // a letter left by an earlier run, for Letters.load at start
      StringTools.saveFile("mail", "reloaded\n.\n"+StringTools.urlEncoder("Subject: kept\r\n\r\nfrom the last run\r\n")+"\n");
      program=new dixie("dixie.gif");
    }
    return program;
  }

  static dixie withUser(String name, String password) {
    get().changePassword(name, password);
    return program;
  }

  /** a line protocol session: SMTP, POP3 or password change */
  static class Session {
    Socket socket;
    BufferedReader in;
    PrintWriter out;
    String greeting;

    Session(int port) throws Exception {
      socket=new Socket("localhost", port);
      socket.setSoTimeout(20000);
      in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
      out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
      greeting=in.readLine();
    }

    String send(String line) throws Exception {
      out.print(line+"\r\n");
      out.flush();
      return in.readLine();
    }

    /** lines up to the closing "." */
    String lines() throws Exception {
      StringBuffer text=new StringBuffer();
      for (String line=in.readLine(); !line.equals("."); line=in.readLine()) text.append(line+"\n");
      return text.toString();
    }
  }

  /** waits until the SMTP server's threads have ended: it counts them all against maxMailServers */
  static void quiet() throws Exception {
    waitFor(() -> get().mailTask.tg.activeCount()<=1);
  }

  /** a letter through the SMTP server */
  static void mail(String from, String to, String body) throws Exception {
    quiet();
    Session s=new Session(25);
    s.send("HELO tester");
    s.send("MAIL FROM:<"+from+">");
    s.send("RCPT TO:<"+to+">");
    s.send("DATA");
    s.send(body+"\r\n.");
    s.send("QUIT");
    s.socket.close();
  }

  static String mailbox(String user) {
    StringBuffer all=new StringBuffer();
    for (Letters l=Letters.first(user); l!=null; l=l.nextLetter(user)) all.append(l.getBody(true));
    return all.toString();
  }

  /** the whole answer of the web server to a GET */
  static String http(String path) throws Exception {
    Socket s=new Socket("localhost", 80);
    s.setSoTimeout(20000);
    s.getOutputStream().write(("GET "+path+" HTTP/1.0\r\n\r\n").getBytes());
    String page=new String(s.getInputStream().readAllBytes());
    s.close();
    return page;
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int n=0; n<200 && !condition.call(); n++) Thread.sleep(100);
    if (!condition.call()) throw new AssertionError("timed out");
  }

  static boolean answers(int port) {
    try { new Socket("localhost", port).close(); return true; } catch (Exception e) { return false; }
  }

  static String logText() {
    return find(get()).getText();
  }

  private static TextArea find(Component c) {
    if (c instanceof TextArea) return (TextArea) c;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) if (find(child)!=null) return find(child);
    return null;
  }
}
