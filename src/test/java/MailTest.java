/*
 * Tests the mail servers end to end over sockets: SMTP delivery to local mailboxes, the connection
 * limit, relaying outside mail through the outgoing server with a bounce when that fails, and POP3
 * with USER/PASS and APOP logins. Every test talks to the one program shared through Program, so
 * users, letters and settings made here persist for the other tests.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MailTest {

  @Test
  public void job5_smtpDeliversToLocalMailboxes() throws Exception {
    dixie p=Program.get();
    for (String user : new String[] {"ann", "ben", "cat@served.example", "dropped"}) Program.withUser(user, "pw");
    p.setServedDomains("served.example");
    Program.Session s=new Program.Session(25);
    assertEquals("220 Welcome!", s.greeting);
    assertEquals("250 ok: HELO tester", s.send("HELO tester"));
    assertEquals("250 ok: NOOP", s.send("NOOP"));
    s.send("MAIL FROM:<sender@127.1.1.1>");
    s.send("RCPT TO:<dropped@127.1.1.1>");
    assertEquals("250 ok: RSET", s.send("RSET"));
    s.send("MAIL FROM:<sender@127.1.1.1>");
    s.send("RCPT TO:<ann@127.1.1.1>");
    // Without angle brackets smtp.wholeUser takes the text after the colon, so ben is still a
    // local recipient.
    s.send("RCPT TO: ben");
    s.send("RCPT TO:<cat@served.example>");
    assertEquals("354 Enter your mail.", s.send("DATA"));
    // A blank line separates headers from body; the server puts a Received header in front,
    // checked below.
    assertTrue(s.send("Subject: hello\r\n\r\nlocal letter\r\n.").startsWith("250"));
    s.send("MAIL FROM:<sender@127.1.1.1>");
    s.send("RCPT TO:<ben>");
    s.send("DATA");
    s.send("Subject: again\r\n\r\nsecond letter\r\n.");
    assertEquals("502 Command not implemented", s.send("WHAT now"));
    assertTrue(s.send("QUIT").startsWith("221"));

    for (String box : new String[] {"ann", "ben", "cat@served.example"}) {
      assertTrue(Program.mailbox(box).startsWith("Received: from "));
      assertTrue(Program.mailbox(box).contains("local letter"));
    }
    assertTrue(Program.mailbox("ben").contains("second letter"));
    assertFalse(Program.mailbox("ann").contains("second letter"));
    assertEquals("", Program.mailbox("dropped"));
    Program.waitFor(() -> StringTools.getFile("mail").contains("cat@served.example"));
  }

  @Test
  public void job5_tooManyConnectionsGet421() throws Exception {
    // Earlier SMTP threads count against the limit, so wait for them to end first.
    Program.quiet();
    List<Program.Session> open=new ArrayList<>();
    String answer="";
    // Sessions stay open until one greeting is 421; with the limit of 10 servers the status page
    // reports, the refusal comes well before 20 attempts.
    for (int n=0; n<20 && !answer.startsWith("421"); n++) {
      open.add(new Program.Session(25));
      answer=open.get(n).greeting;
    }
    assertEquals("421 Too many connections - try later.", answer);
    // Sessions opened before the limit was reached kept their normal greeting.
    assertEquals("220 Welcome!", open.get(0).greeting);
    for (Program.Session s : open) s.socket.close();
  }

  @Test(timeout=60000)
  public void job6_relayToTheOutgoingServerAndBackWhenItFails() throws Exception {
    dixie p=Program.withUser("rita", "pw");
    // Binds port 0 to get a free port number, then releases it for the stub relay.
    ServerSocket free=new ServerSocket(0);
    int port=free.getLocalPort();
    free.close();
    // Runs the stub relay source directly with the java launcher; the test reads its output, a
    // listening line and then the SMTP lines it receives up to a lone dot.
    Process relay=new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
      System.getProperty("basedir")+"/stubs/SmtpRelay.java", ""+port).redirectErrorStream(true).start();
    BufferedReader out=new BufferedReader(new InputStreamReader(relay.getInputStream()));
    try {
      assertTrue(out.readLine().startsWith("SmtpRelay listening"));
      p.setOutgoingSMTP("localhost:"+port);
      // A dot-stuffed body line: the relay must show it with one leading dot, so unstuffing on
      // receipt and stuffing on relay match up.
      Program.mail("rita@127.1.1.1", "far@other.example", "Subject: away\r\n\r\n..dotted line");
      StringBuffer received=new StringBuffer();
      for (String line=out.readLine(); !line.equals("."); line=out.readLine()) received.append(line+"\n");
      assertTrue(received.toString().contains("MAIL FROM:<rita@127.1.1.1>\nRCPT TO:<far@other.example>\nDATA\n"));
      assertTrue(received.toString().contains("Subject: away\n\n.dotted line\n"));
    } finally {
      relay.destroy();
    }
    // With the relay gone the next outside letter can't be sent, and Forwarder returns it to rita
    // with the Could not deliver notice at its top.
    relay.waitFor();
    Program.mail("rita@127.1.1.1", "far@other.example", "Subject: bounced");
    Program.waitFor(() -> Program.mailbox("rita").contains("Subject: bounced"));
    assertTrue(Program.mailbox("rita").startsWith("Could not deliver to far@other.example"));
    // Clears the outgoing server so later tests do not try to relay.
    p.setOutgoingSMTP("");
  }

  @Test
  public void job7_pop3() throws Exception {
    Program.withUser("pat", "Pw1");
    Program.mail("x@127.1.1.1", "pat", "Subject: one\r\n\r\nfirst body\r\nsecond line");
    Program.mail("x@127.1.1.1", "pat", "Subject: two\r\n\r\nother body\r\n..dotted");
    // POP3 sizes must equal the length of the first letter's getBody(true) text.
    int size=Letters.first("pat").getBody(true).length();

    Program.Session s=new Program.Session(110);
    assertTrue(s.greeting.startsWith("+OK"));
    // Mailbox commands before login get the error reply.
    assertEquals("-ERR Try Again", s.send("STAT"));
    assertEquals("+OK", s.send("USER pat"));
    // A wrong PASS is refused and logged, yet a later PASS with the right password still logs in
    // under the same USER.
    assertEquals("-ERR Try Again", s.send("PASS wrong"));
    assertEquals("+OK", s.send("PASS Pw1"));
    assertTrue(Program.logText().contains("Pop3: Illegal user: pat"));
    assertTrue(s.send("STAT").startsWith("+OK 2 "));
    assertEquals("+OK", s.send("LIST"));
    // LIST with no argument answers +OK, then one "number size" line per letter up to a lone dot.
    assertTrue(s.lines().startsWith("1 "+size+"\n2 "));
    assertEquals("+OK 1 "+size, s.send("LIST 1"));
    assertEquals("+OK", s.send("UIDL"));
    String uid=Letters.first("pat").uid;
    assertTrue(s.lines().startsWith("1 "+uid+"\n"));
    assertEquals("+OK 1 "+uid, s.send("UIDL 1"));
    assertEquals("+OK "+size+" octets", s.send("RETR 1"));
    assertTrue(s.lines().contains("Subject: one\n\nfirst body\nsecond line\n"));
    s.send("TOP 1 1");
    String top=s.lines();
    assertTrue(top.contains("first body") && !top.contains("second line"));
    // Letter numbers start at 1, so with two letters both 0 and 3 are out of range.
    assertEquals("-ERR Try Again", s.send("RETR 0"));
    assertEquals("-ERR Try Again", s.send("RETR 3"));
    s.send("RETR 2");
    // POP3 output dot-stuffs the line again, while the stored mailbox holds it unstuffed as
    // .dotted.
    assertTrue(s.lines().contains("other body\n..dotted\n"));
    assertTrue(Program.mailbox("pat").contains("other body\r\n.dotted"));
    // RSET cancels DELE 1, so after QUIT only letter 2 is gone and one letter remains, as the wait
    // below checks.
    assertEquals("+OK", s.send("DELE 1"));
    assertEquals("+OK", s.send("RSET"));
    assertEquals("+OK", s.send("DELE 2"));
    assertEquals("+OK 0", s.send("LAST"));
    assertEquals("+OK", s.send("NOOP"));
    assertEquals("+OK", s.send("QUIT"));
    Program.waitFor(() -> Letters.number("pat")==1);

    s=new Program.Session(110);
    // APOP: the greeting from its "<" on, followed by the password, is MD5-hashed and sent as
    // lowercase hex, the form md5.toString produces.
    String stamp=s.greeting.substring(s.greeting.indexOf('<'));
    StringBuffer digest=new StringBuffer();
    for (byte b : MessageDigest.getInstance("MD5").digest((stamp+"Pw1").getBytes())) digest.append(String.format("%02x", b));
    assertEquals("-ERR Try Again", s.send("APOP pat 0123"));
    assertEquals("+OK", s.send("APOP pat "+digest));
    assertTrue(s.send("STAT").startsWith("+OK 1 "));
    // A new USER ends the login, so STAT fails again.
    assertEquals("+OK", s.send("USER ann"));
    assertEquals("-ERR Try Again", s.send("STAT"));
  }
}
