/*
 * Tests the built-in web server on port 80 with raw HTTP GETs: the index and login pages, web
 * mail, the admin pages and the status pages. Logins use query parameters, while later actions
 * carry user and password as path segments, as in /mail/show/user/password/n. Users are made
 * through Program, and the admin is chosen by putting dixiemail.admin into the program's
 * properties.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WebTest {
  /**
   * The index marker is what a failed login or an unknown path returns; the login marker is the
   * mail login form.
   */
  static final String index="<h1>DixieMail</h1>", login="action=\"/mail/login/\"";

  @Test
  public void job9_pages() throws Exception {
    Program.get();
    String page=Program.http("/");
    // Status line and Server header are separated by bare newlines, with an empty line before the
    // page.
    assertTrue(page.startsWith("HTTP/1.0 200 OK\nServer: DixieMail\n\n"));
    assertTrue(page.contains(index));
    assertTrue(Program.http("/no/such/page.html").contains(index));
    for (String home : new String[] {"/mail/", "/admin/", "/status/"}) {
      page=Program.http(home);
      assertTrue(page.contains(login) && page.contains("action=\"/status/login/\"") && page.endsWith("</body></html>\n"));
    }
  }

  @Test
  public void job10_webMail() throws Exception {
    Program.withUser("wendy", "pw");
    Program.withUser("rob", "pw");
    Program.mail("x@127.1.1.1", "wendy", "Subject: <b>hi</b> & co\r\n\r\n<script>body</script>");
    // An empty login gives back the login form; a wrong password or unknown user falls back to the
    // index.
    assertTrue(Program.http("/mail/login/?user=&password=").contains(login));
    assertTrue(Program.http("/mail/login/?user=wendy&password=bad").contains(index));
    assertTrue(Program.http("/mail/login/?user=nobody&password=.").contains(index));

    String page=Program.http("/mail/login/?user=wendy&password=pw");
    assertTrue(page.contains("You have: 1 letters"));
    // The subject is HTML-escaped in the letter list: <b> becomes &lt;b&gt; and & becomes &amp;.
    assertTrue(page.contains("<a href=\"/mail/show/wendy/pw/1\">Letter 1 \r\n:  Subject: &lt;b&gt;hi&lt;/b&gt; &amp; co"));
    page=Program.http("/mail/show/wendy/pw/1");
    // The body is escaped as well, so no literal script tag reaches the page.
    assertTrue(page.contains("&lt;script&gt;body&lt;/script&gt;") && !page.contains("<script>"));
    Program.http("/mail/delete/wendy/pw/1");
    assertEquals(0, Letters.number("wendy"));

    assertTrue(Program.http("/mail/create/wendy/pw/").contains("action=\"/mail/send/wendy/pw/\""));
    // Form fields are URL-encoded: %40 is @, + a space, %2C a comma and %21 an exclamation mark;
    // the letter arrives with the decoded subject and body.
    page=Program.http("/mail/send/wendy/pw/?to=rob%40127.1.1.1&subject=Hi+there&body=Hello%2C+Rob%21");
    assertTrue(page.contains("Message sent!"));
    Program.waitFor(() -> Program.mailbox("rob").contains("Subject: Hi there\r\n\r\nHello, Rob!"));
  }

  @Test
  public void job11_webAdmin() throws Exception {
    dixie p=Program.withUser("adam", "pw");
    p.dixieProps.put("dixiemail.admin", "adam");
    Program.withUser("ola", "pw");
    // Only the user named in dixiemail.admin gets the admin page, and only with the right
    // password.
    assertTrue(Program.http("/admin/login/?user=ola&password=pw").contains(index));
    assertTrue(Program.http("/admin/login/?user=adam&password=bad").contains(index));
    String page=Program.http("/admin/login/?user=adam&password=pw");
    assertTrue(page.contains("<TD WIDTH=\"20%\" VALIGN=\"TOP\">adam</TD>"));
    assertTrue(page.contains("Listserv - Mailing list server"));
    assertTrue(page.contains("ListFwd - Mailing list group"));

    Program.http("/admin/adduser/adam/pw/?user=newbie&password=np");
    assertTrue(p.validUser("newbie", "np"));
    // addextension makes lister run Listserv; the admin page then lists it as an Extension row.
    page=Program.http("/admin/addextension/adam/pw/?user=lister&extension=Listserv&parameter=none");
    assertEquals("Listserv", p.getUser("lister").extension);
    assertTrue(page.contains(">Extension</TD><TD WIDTH=\"20%\" VALIGN=\"TOP\">lister</TD><TD WIDTH=\"20%\" VALIGN=\"TOP\">Listserv</TD>"));
    Program.http("/admin/delete/adam/pw/newbie");
    assertFalse(p.validUser("newbie", "np"));
  }

  @Test
  public void job12_webStatus() throws Exception {
    dixie p=Program.withUser("stan", "pw");
    p.dixieProps.put("dixiemail.admin", "stan");
    assertTrue(Program.http("/status/login/?user=stan&password=bad").contains(index));
    // setsmtp changes the configuration's outgoing server, and the status page shows it with
    // version, author and the limit of 10 SMTP servers.
    String page=Program.http("/status/setsmtp/stan/pw/?value=relay.example");
    assertEquals("relay.example", p.configuration.OutgoingServer);
    assertTrue(page.contains("Version: DixieMail v1.7<br>Author: John Sample<br>Outgoing SMTP: relay.example<br>SMTP Max Servers: 10<br>"));
    assertTrue(page.contains("DixieMail Homepage: <a href=\"http://homepage.example/\">") && page.contains("Names:<ul><li>"));
    page=Program.http("/status/setserved/stan/pw/?value=a.example%2Cb.example");
    assertTrue(page.contains("SMTP Served Domains: a.example,b.example<br>"));
    // The URL-encoded list is stored decoded as a.example,b.example in DixieMail.cfg.
    assertTrue(StringTools.getFile("DixieMail.cfg").contains("dixiemail.served=a.example,b.example"));
    // Both settings are cleared so later tests neither relay nor treat other domains as local.
    p.setOutgoingSMTP("");
    p.setServedDomains("");

    p.showMainWindow(false);
    // showwin makes the hidden main window visible again.
    Program.http("/status/showwin/stan/pw/");
    assertTrue(p.isVisible());

    // Each server is stopped through its status path, polled until its port stops answering, then
    // started again and reported active.
    String[] servers={"Smtp", "Pop3", "Pass"}, labels={"SMTP", "POP3", "Pass"};
    int[] ports={25, 110, 106};
    for (int n=0; n<3; n++) {
      int port=ports[n];
      Program.http("/status/stop"+servers[n]+"/stan/pw/");
      Program.waitFor(() -> !Program.answers(port));
      assertTrue(Program.http("/status/start"+servers[n]+"/stan/pw/").contains(labels[n]+" Server Active: true"));
      assertTrue(Program.answers(port));
    }
    // With port 80 closed, the web server is restarted through setActive rather than over HTTP.
    Program.http("/status/stopWWW/stan/pw/");
    Program.waitFor(() -> !Program.answers(80));
    p.setActive(dixie.DM_WWW, true);
  }
}
