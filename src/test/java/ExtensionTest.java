/*
 * Drives the Listserv and ListFwd extensions through real SMTP letters: commands in a letter to
 * listserv are answered by an auto-response letter in the sender's mailbox. The test covers help,
 * subscribe, USER name,password authorization, create, unsubscribe and remove, that a letter to a
 * created group reaches subscribers, and that an unknown extension name is logged. Its steps
 * depend on one another in order, since groups and subscriptions persist in the listserv file.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExtensionTest {

  @Test
  public void job13_listservAndJob14_listFwd() throws Exception {
    dixie p=Program.withUser("lou", "pw");
    Program.withUser("sue", "pw");
    Program.withUser("tim", "pw");
    User listserv=new User();
    listserv.userName="listserv";
    listserv.extension="Listserv";
    p.addUser(listserv);
    // This text reaches a new subscriber's mailbox, as the wait after subscribing shows.
    StringTools.saveFile("subscrib.txt", "Welcome to the list\r\n");

    // After Authorization denied the rest of the letter is ignored, so create nope is neither
    // echoed nor run; getPassword giving "." shows no user nope exists.
    Program.mail("sue@127.1.1.1", "listserv@127.1.1.1", "help\r\nsubscribe club\r\nuser lou,wrong\r\ncreate nope");
    Program.waitFor(() -> Program.mailbox("sue").contains("Remainder of letter will be ignored."));
    String answer=Program.mailbox("sue");
    assertTrue(answer.contains("From: Listserv\r\nTo: sue@127.1.1.1\r\nSubject: Listserv Results (Auto Response)"));
    assertTrue(answer.contains("subscribe GROUP       receive the letters sent to GROUP"));
    assertTrue(answer.contains(">subscribe club\r\nYou are now subscribed to club\r\n>lou,wrong<\r\nAuthorization denied!"));
    assertFalse(answer.contains("nope"));
    assertEquals(".", p.getPassword("nope"));
    assertTrue(StringTools.getFile("listserv").contains("club sue@127.1.1.1\r\n"));
    Program.waitFor(() -> Program.mailbox("sue").contains("Welcome to the list"));

    // The first create is refused for want of authorization; after USER lou,pw the same create
    // succeeds and makes club a ListFwd user whose parameter is club.
    Program.mail("lou@127.1.1.1", "listserv", "create club\r\nuser lou,pw\r\ncreate club");
    Program.waitFor(() -> Program.mailbox("lou").contains("Created club"));
    assertTrue(Program.mailbox("lou").contains("Sorry, need authorization.\r\n>lou,pw<\r\nAuthorization accepted\r\n>create club\r\nCreated club"));
    assertEquals("ListFwd", p.getUser("club").extension);
    assertEquals("club", p.getUser("club").parameter);

    // job 14: a letter to the group reaches every subscriber
    Program.mail("tim@127.1.1.1", "club@127.1.1.1", "Subject: meeting\r\n\r\nmeet at noon");
    Program.waitFor(() -> Program.mailbox("sue").contains("meet at noon"));
    // The sender tim is not subscribed, so his mailbox stays empty.
    assertEquals("", Program.mailbox("tim"));

    // Unsubscribing twice: the first succeeds, the second reports no such group.
    Program.mail("sue@127.1.1.1", "listserv", "unsubscribe club\r\nunsubscribe club");
    Program.waitFor(() -> Program.mailbox("sue").contains("You are now unsubscribed from club\r\n>unsubscribe club\r\nCould not unsubscribe you from club: no such group."));
    assertFalse(StringTools.getFile("listserv").contains("club sue"));

    // Removing the ordinary user sue fails and she keeps her password, while removing the group
    // club clears its password and its extension no longer reads ListFwd.
    Program.mail("lou@127.1.1.1", "listserv", "user lou,pw\r\nremove sue\r\nremove club");
    Program.waitFor(() -> Program.mailbox("lou").contains("Removed club"));
    assertTrue(Program.mailbox("lou").contains("Could not remove sue."));
    assertTrue(p.validUser("sue", "pw"));
    assertEquals(".", p.getPassword("club"));
    assertEquals("users.club.extension", p.getUser("club").extension);

    // An extension name with no matching class makes the SMTP server log that it could not run it.
    User broken=new User();
    broken.userName="broken";
    broken.extension="NoSuchExtension";
    p.addUser(broken);
    Program.mail("lou@127.1.1.1", "broken", "lost");
    Program.waitFor(() -> Program.logText().contains("Smtp: Could not run extension NoSuchExtension for broken"));
  }
}
