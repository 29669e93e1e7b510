/*
 * Tests the program's window: start-up state, the Monitor and Options menus driven by synthetic
 * AWT events, and closing the window. Method names fix the run order, and job4 stops every server
 * and the program, so it starts them again and shows the window for the tests that follow.
 */
import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {

  /**
   * Dispatches an action event straight to the item, as picking it from the menu would.
   */
  static void click(MenuItem item) {
    item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
  }

  /**
   * setState alone fires no item event, so a matching ITEM_STATE_CHANGED is dispatched after it.
   */
  static void check(CheckboxMenuItem box, boolean state) {
    box.setState(state);
    box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  /**
   * Counts visible CWindow instances, the kind the splash screen uses.
   */
  static int splashesShown() {
    int shown=0;
    for (Window w : Window.getWindows()) if (w instanceof CWindow && w.isVisible()) shown++;
    return shown;
  }

  @Test
  public void job1_startShowsWindowLogAndServersAndReloadsLetters() throws Exception {
    dixie p=Program.get();
    assertEquals("DixieMail v1.7", p.getTitle());
    assertTrue(p.isVisible());
    String log=Program.logText();
    assertTrue(log.contains("DixieMail v1.7 - John Sample - http://homepage.example/"));
    String mailLog=StringTools.getFile("mail.log");
    for (String server : new String[] {"Smtp", "Pop3", "Pass", "WWW"}) {
      assertTrue(log.contains(server+": Started"));
      assertTrue(mailLog.contains(server+": Started"));
    }
    // The reloaded letter was saved to the mail file before the program started, so finding it
    // shows letters are loaded at start.
    assertTrue(Program.mailbox("reloaded").contains("from the last run"));
    // The splash closes on its own; waitFor polls up to 200 times, 100 ms apart.
    Program.waitFor(() -> splashesShown()==0);
  }

  @Test
  public void job2_monitorMenu() throws Exception {
    dixie p=Program.get();
    p.write("before clearing");
    // First Monitor item: clears the log text area.
    click(p.getMenuBar().getMenu(0).getItem(0));
    assertEquals("", Program.logText());

    // Second item toggles debug logging; while on, server replies reach the log prefixed with the
    // server name.
    CheckboxMenuItem debug=(CheckboxMenuItem) p.getMenuBar().getMenu(0).getItem(1);
    check(debug, true);
    Program.Session s=new Program.Session(25);
    s.send("NOOP debugged");
    s.send("QUIT");
    check(debug, false);
    assertTrue(Program.logText().contains("Smtp: 250 ok: NOOP debugged"));

    // Third item turns on connection monitoring, so a POP3 connect is logged with the client
    // address.
    CheckboxMenuItem monitor=(CheckboxMenuItem) p.getMenuBar().getMenu(0).getItem(2);
    check(monitor, true);
    new Program.Session(110).send("QUIT");
    check(monitor, false);
    assertTrue(Program.logText().contains("Pop3: /127.0.0.1 connected"));
  }

  @Test
  public void job3_optionsMenu() throws Exception {
    dixie p=Program.get();
    // First Options item shows the splash again; the second hides the main window, which is shown
    // again afterwards.
    click(p.getMenuBar().getMenu(1).getItem(0));
    assertEquals(1, splashesShown());
    Program.waitFor(() -> splashesShown()==0);

    click(p.getMenuBar().getMenu(1).getItem(1));
    assertFalse(p.isVisible());
    p.showMainWindow(true);
  }

  @Test
  public void job4_closingTheWindowStopsTheServersAndEndsTheProgram() throws Exception {
    dixie p=Program.get();
    int[] exit={-1};
    // Allows everything but exit, records the exit status and throws, so the exit triggered by
    // closing the window doesn't end the test JVM.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {}
      public void checkExit(int status) { exit[0]=status; throw new SecurityException(); }
    });
    try {
      p.dispatchEvent(new WindowEvent(p, WindowEvent.WINDOW_CLOSING));
    } catch (SecurityException e) {
    } finally {
      System.setSecurityManager(null);
    }
    assertEquals(0, exit[0]);
    // Every server from DM_WWW to DM_PASS must be inactive, and none of their ports may accept a
    // connection.
    for (int server=dixie.DM_WWW; server<=dixie.DM_PASS; server++) assertFalse(p.getActive(server));
    for (int port : new int[] {25, 110, 106, 80}) assertFalse(Program.answers(port));
    assertTrue(StringTools.getFile("mail.log").contains("WWW: Stopped"));
    // the other tests go on with the program
    p.start();
    p.showMainWindow(true);
  }
}
