/*
 * Runs a desktop mail server: the frame builds a menu and an on-screen log, loads settings from a
 * properties file, and creates SMTP, POP3, password and web server objects that each receive this
 * instance. The dixieProps map is the shared store for user accounts, the admin name, the outgoing
 * server and the served domains, and each setter writes its change there and saves the whole file
 * at once. The server objects call back into write for logging and into the user methods for
 * logins. Servers are started and stopped through start, stop or setActive with the DM_ codes, and
 * closing the window stops all four before the process exits.
 */
import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 *
 * Main entry point for the DixieMail mail server program
 *
 *Self-contained mail server
 */

class dixie extends CFrame {

    private MenuBar menu;
    private Letters letters;
    // Server threads
    public  SmtpServer mailTask;
    private Pop3Server popTask;
    private EpassServer passTask;
    private WWWServer wwwTask;

    /**
     *Mail log file
     */
    private FileWriter wout;

    /**
     *Verbosity toggle<p>
     * <b>true</b>=verbose<p>
     * <b>false</b>=terse
     */
    private boolean debugDixie=true;

    /**
     *GUI main interface
     */
    private MainDialog f;

    /**
     *Monitoring toggles
     */
    private CheckboxMenuItem debugBox,monitorBox,showStatusBox;

    /**
     * Properties file that is read once at field initialization and rewritten by every
     * saveProperties call.
     */
    private final String dixiePropsString="DixieMail.cfg";
    private final String versionString="DixieMail v1.7";
    private final String authorString="John Sample";
    private final String homepageString="http://homepage.example/";

    /**
     * Keys for user-visible labels; getString prefixes them with language. before the lookup.
     */
    private final String monitorProp="monitorString";
    private final String debugProp="debugString";
    private final String monitorConnectProp="monitorConnect";
    private final String clearLogProp="clearLog";
    private final String extensionsProp="extensions";
    private final String optionsProp="options";
    private final String showSplashScreenProp="showSplash";
    private final String hideMainWindowProp="hideMainWindow";
    private final String lastValue="none";
    private final String nullProperty = "<none>";
    private final String generalHelpProp="generalHelp";


    /**
     * Account keys are built as users. plus the name plus a trailer, e.g. user bob's password is
     * stored under users.bob.password.
     */
    public final String extensionListProp="extensionList";
    public final String languageHeader="language.";
    public final String usersHeader="users.";
    public final String extensionHeader="extension.";
    public final String passwordTrailer=".password";
    private final String extensionTrailer=".extension";
    private final String parameterTrailer=".parameter";
    /**
     * A single dot marks a missing or disabled value: getPassword returns it for unknown users,
     * and validUser refuses it as a password.
     */
    public final String invalidExtension=".";
    public final String htmlHelp="htmlHelp";

    /**
     * Property keys that hold the outgoing SMTP host, the served domains and the admin user name.
     */
    private final String outgoingName="dixiemail.outgoing";
    private final String servedDomainsName="dixiemail.served";
    private final String adminName="dixiemail.admin";

    /**
     * Filled from dixieProps in the constructor before the servers are created, and kept in step
     * by the two setters.
     */
    public Config configuration=new Config();

    private final String configFileDescription="DixieMail Configuration";

    /**
     * Loaded as a field initializer, so it is ready before the constructor body calls getString
     * for the menu labels.
     */
    public Properties dixieProps=StringTools.loadProps(dixiePropsString);



    String getVersionString() {
        return versionString;
    }

    String getAuthorString() {
        return authorString;
    }

    String getHomepageString() {
        return homepageString;
    }

    String getNullProperty() {
        return nullProperty;
    }

    /**
     * Looks up language. plus s; when that key is absent, the full key itself is returned, so a
     * missing label shows as language.clearLog instead of failing.
     */
    private String getString(String s) {
        return dixieProps.getProperty(languageHeader+s,languageHeader+s);
    }


    /**
     * Falls back to the key itself, so getUser gets e.g. users.bob.extension as the extension of a
     * user who has none stored.
     */
    String getInfo(String s) {
        return dixieProps.getProperty(s,s);
    }

    public void setServedDomains(String s) {
        if (s.length()==0) s=nullProperty;
        configuration.ServedDomains=s;
        dixieProps.put(servedDomainsName,s);
        saveProperties();
    }

    public void setOutgoingSMTP(String s) {
        if (s.length()==0) s=nullProperty;
        configuration.OutgoingServer=s;
        dixieProps.put(outgoingName,s);
        saveProperties();
    }

    /**
     *Set state of main GUI window; visible or hidden
     *@param state <b>true</b> to show the main window, <b>false</b> to hide it
     */
     public void showMainWindow(boolean state) {
        setVisible(state);
    }

    /**
     * Writes the whole property set back to the config file; every account or setting change calls
     * this.
     */
    void saveProperties() {
          StringTools.saveProps(dixieProps,dixiePropsString,configFileDescription);
    }

    /**
     *Main entry point of the program.
     *Create instance of dixie class.
     */
    public static void main(String[] args) {
                // The frame shows itself from the constructor; the icon name is a plain file name
                // handed to the toolkit.
                new dixie("dixie.gif");
    }

    /**
     * The password defaults to the dot marker, while parameter and extension fall back to their
     * own key through getInfo.
     */
    public User getUser(String name) {
        User u = new User();
        u.password=dixieProps.getProperty(usersHeader+name+passwordTrailer,invalidExtension);
        u.parameter=getInfo(usersHeader+name+parameterTrailer);
        u.extension=getInfo(usersHeader+name+extensionTrailer);
        u.userName=name;
        return u;
    }

    public String getPassword(String name) {
        return dixieProps.getProperty(usersHeader+name+passwordTrailer,invalidExtension);
    }

    /**
     * Both checks are needed: an unknown user yields the dot marker, so without the second test
     * the password . would match any absent account.
     */
    public boolean validUser(String name,String password) {
        if (getPassword(name).equals(password) && !password.equals(invalidExtension))
            return true;
        else
            return false;
    }

    /**
     * If no admin key is stored, getProperty gives null and equals returns false, so no user
     * counts as admin.
     */
    public boolean validAdmin(String name,String password) {
        return validUser(name,password) && name.equals(dixieProps.getProperty(adminName));
    }

    public void deleteUser(String name) {
        dixieProps.remove(usersHeader+name+extensionTrailer);
        dixieProps.remove(usersHeader+name+passwordTrailer);
        dixieProps.remove(usersHeader+name+parameterTrailer);
        saveProperties();
    }

    /**
     * Clearing first (which saves once), then writing all three keys and saving again, replaces
     * any earlier record under the same name.
     */
    public void addUser(User u) {
        deleteUser(u.userName);
        dixieProps.put(usersHeader+u.userName+passwordTrailer,u.password);
        dixieProps.put(usersHeader+u.userName+extensionTrailer,u.extension);
        dixieProps.put(usersHeader+u.userName+parameterTrailer,u.parameter);
        saveProperties();
    }

    /**
     * Because deleteUser runs first, the user's extension and parameter are reset to the dot
     * marker instead of being kept.
     */
    public void changePassword(String name,String newPassword) {
        deleteUser(name);
        dixieProps.put(usersHeader+name+passwordTrailer,newPassword);
        dixieProps.put(usersHeader+name+extensionTrailer,invalidExtension);
        dixieProps.put(usersHeader+name+parameterTrailer,invalidExtension);
        saveProperties();
   }




    /**
     *dixie class constructor
     *Create and setup application data structures and create service threads
     */
    public dixie(String iconName) {
        setTitle(versionString);
        setIconImage(Toolkit.getDefaultToolkit().getImage(iconName));
        // Registers the frame as its own window listener, so windowClosing below handles the close
        // button.
        addWindowListener(this);

// Menu
        menu=new MenuBar();
        // The monitor menu holds the clear-log item and two check items, with labels read from
        // language. keys.
        Menu m=new Menu(getString(monitorProp));
        menu.add(m);
        MenuItem i;
        i=new MenuItem(getString(clearLogProp));
        i.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                f.clearLog();
            }
        });
        m.add(i);

        debugBox=new CheckboxMenuItem(getString(debugProp));
        debugBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The debug state goes to the SMTP, POP3 and password servers only; the web server
                // is not touched.
                boolean s=debugBox.getState();
                mailTask.setDebug(s);
                popTask.setDebug(s);
                passTask.setDebug(s);
                write(getString(debugProp)+" = "+s);
            }
        });
        m.add(debugBox);

        monitorBox=new CheckboxMenuItem(getString(monitorConnectProp));
        monitorBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                 boolean s=monitorBox.getState();
                 // Reaches the same three servers as the debug toggle, and the change is logged
                 // through write.
                 mailTask.setMonitorConnect(s);
                 popTask.setMonitorConnect(s);
                 passTask.setMonitorConnect(s);
                 write(getString(monitorConnectProp)+" = "+s);
            }
        });
        m.add(monitorBox);

        m=new Menu(getString(optionsProp));
        i=new MenuItem(getString(showSplashScreenProp));
        i.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 // Each click builds a fresh splash screen.
                 new Splash();
            }
        });
        m.add(i);

        i=new MenuItem(getString(hideMainWindowProp));
        i.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 // This only hides the frame; the servers keep running.
                 showMainWindow(false);
            }
        });
        m.add(i);

        menu.add(m);
// End Menu

        setMenuBar(menu);

        // GUI framework
        f = new MainDialog();
        new Splash();
        // Set application size and position
        add(f);
        // pack sizes the frame to fit the dialog before center positions it.
        pack();
        center();
        show();

        Letters.load();



     // Open file for mail log
        try {
            // The false flag truncates mail.log on each launch; if opening fails, wout stays null
            // and write skips the file.
            wout=new FileWriter("mail.log",false); // overwrite any existing log
		} catch (IOException e) {
            // f already exists at this point, so the message reaches the on-screen log.
            write("Could not open log file");
		}


        f.append(versionString+" - "+authorString+" - "+homepageString);


        // Settings are placed in configuration before the servers are constructed with this
        // instance.
        configuration.OutgoingServer=dixieProps.getProperty(outgoingName,nullProperty);
        configuration.ServedDomains=dixieProps.getProperty(servedDomainsName,nullProperty);
        configuration.versionString=versionString;
        configuration.homepageString=homepageString;

        // The constructor calls no startServer; servers are started through start or setActive.
        mailTask = new SmtpServer(this);

        popTask = new Pop3Server(this);

        passTask = new EpassServer(this);

        wwwTask = new WWWServer(this);

    } // Constructor

    /**
     *Send given string to mail log file
     *@param s String to log
     */
    public void write(String s) {
        // debugDixie starts true and is not changed in this class, so every message is also shown
        // on screen with a date prefix.
        if (debugDixie) f.append(new Date().toString()+" "+s);
        // log file could not be opened
        if (wout==null) return;
        try {
    		// Each line gets its own timestamp and is flushed at once, so the file holds every
    		// message written so far.
    		wout.write(new Date().toString()+" "+s+"\n");
            wout.flush();
  		} catch (IOException e) {
            f.append(new Date().toString()+" Could not write to log file");
        }
    }

    /**
     * Server codes for getActive and setActive; any other value makes getActive return false and
     * setActive do nothing.
     */
    public static final int DM_WWW=1;
    public static final int DM_SMTP=2;
    public static final int DM_POP3=3;
    public static final int DM_PASS=4;

    /**
     *Status of given server
     *@param i the server in question
     *@return <b>true</b> if the server is active, <b>false</b> if it is not
     */
    public boolean getActive(int i) {
        boolean s=false;
        switch (i) {
            case DM_WWW : s=!wwwTask.stopped;break;
            case DM_SMTP : s=!mailTask.stopped;break;
            case DM_POP3 : s=!popTask.stopped;break;
            case DM_PASS : s=!passTask.stopped;break;
        }
        return s;
    }

    /**
     *Start or stop given server
     *@param i the server in question
     *@param b <b>true</b> to start, <b>false</b> to stop
     */
    public void setActive(int i,boolean b) {
      if (b)
        switch (i) {
              case DM_WWW  : wwwTask.startServer();break;
              case DM_SMTP : mailTask.startServer();break;
              case DM_POP3 : popTask.startServer();break;
              case DM_PASS : passTask.startServer();break;
        }
      else
        switch (i) {
              case DM_WWW  : wwwTask.stopServer();break;
              case DM_SMTP : mailTask.stopServer();break;
              case DM_POP3 : popTask.stopServer();break;
              case DM_PASS : passTask.stopServer();break;
          }
    }

    /**
     * Start all server threads
     */
    public void start() {
        // Run mail server threads
        mailTask.startServer();
        popTask.startServer();
        passTask.startServer();
        wwwTask.startServer();

    }

    /**
     *Stop all server threads and cleanup
     *Called on application exit
     */
    public void stop() {
        write("Stopping DixieMail Server...");
// Close services
        mailTask.stopServer();
        popTask.stopServer();
        passTask.stopServer();
        wwwTask.stopServer();
        // Waits with no time limit, polling every 100 ms until all four stopped flags are true; an
        // interrupt is swallowed and the loop goes on.
        while
            ((mailTask.stopped==false)
            ||(popTask.stopped==false)
         ||(passTask.stopped==false)
            ||(wwwTask.stopped==false))
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
    }

    /**
     *Cleanup on application exit
     * @param e window event information
     */
    public void windowClosing(WindowEvent e) {
        // stop blocks until every server reports stopped, so the frame is hidden and the process
        // exits only after that.
        stop();
        setVisible(false);
        System.exit(0);
    }

} // dixie class
