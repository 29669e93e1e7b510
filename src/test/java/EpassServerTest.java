/*
 * End-to-end test of the password change server on port 106 in the running program: a wrong old
 * password is refused and logged, NEWPASS before authorization is refused, then a real change is
 * checked in the config file, a web mail login and a POP3 login.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EpassServerTest {

  @Test
  public void job8_changePassword() throws Exception {
    dixie p=Program.withUser("ed", "old");
    Program.Session s=new Program.Session(106);
    assertTrue(s.greeting.startsWith("200 "));
    assertTrue(s.send("USER ed").startsWith("200 "));
    assertTrue(s.send("PASS wrong").startsWith("500 "));
    // Still refused, because the failed PASS left the session unauthorized.
    assertTrue(s.send("NEWPASS stolen").startsWith("500 "));
    assertTrue(s.send("pass old").startsWith("200 "));
    assertTrue(s.send("newpass newpw").startsWith("200 "));
    assertTrue(s.send("what").startsWith("500 "));
    assertTrue(s.send("quit").startsWith("200 "));
    assertTrue(Program.logText().contains("Pass: Illegal user: ed"));

    assertFalse(p.validUser("ed", "old"));
    assertTrue(StringTools.getFile("DixieMail.cfg").contains("users.ed.password=newpw"));
    assertTrue(Program.http("/mail/login/?user=ed&password=newpw").contains("You have: 0 letters"));
    s=new Program.Session(110);
    s.send("USER ed");
    assertEquals("+OK", s.send("PASS newpw"));
  }
}
