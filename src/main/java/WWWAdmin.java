/*
 * Builds the web admin page. The request line is split on '/' into action, user name, password and
 * an argument, and the user name and password are checked with validAdmin. A valid admin's delete,
 * add-user or add-extension action is applied, and then a table of entries from the
 * users.*.password property keys is sent, along with forms and links whose URLs carry the
 * credentials and a list of available extensions. An invalid login gets either index.html or the
 * login page.
 */
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

public class WWWAdmin {

	/**
	 * Used both as HTML form field names and as keys when parsing submitted queries, so both sides
	 * stay in step.
	 */
	final static String extName = "extension";
	final static String parmName = "parameter";
	final static String userName = "user";
	final static String passName = "password";
	final static String deleteAction = "delete";
	final static String loginAction = "login";
	final static String addUserAction = "adduser";
	final static String addExtensionAction = "addextension";

	public static void handleAdmin(
	WWWServer s,
	String tempLine,
	PrintWriter outStream,
	OutputStream ps,
	String thisURL
	) {

		dixie log = s.log;
		// Item 2 is the action, 3 the user, 4 the password and 5 the argument; a form submitted to
		// thisURL/action/user/pw/ puts its query string in item 5.
		String action = StringTools.charParser('/',tempLine,2);
		String userName = StringTools.charParser('/',tempLine,3);
		String password = StringTools.charParser('/',tempLine,4);
		String loginString = StringTools.charParser('/',tempLine,5);
		// The login form's query sits where the user name would be, so user= and password= are
		// pulled out of that segment.
		if (action.equals(loginAction)) {
			loginString = userName;
			userName = StringTools.getStuffBetween(loginString,"user=","&");
			password = StringTools.getStuffBetween(loginString,"password=","&");
		}
		// Reused in every Delete link and form action so that later requests carry the same
		// credentials.
		String loginPath = "/" + userName + "/" + password + "/";

		if (log.validAdmin(userName,password)) {
			s.sendFile(ps,"/stdhdr.html");
			if (action.equals(deleteAction)) {
				// Delete links append the target name after loginPath, so item 5 is the user to
				// delete.
				log.deleteUser(loginString);
			}
			else if (action.equals(addUserAction)) {
				String user = StringTools.getStuffBetween(loginString,"user=","&");
				String pw = StringTools.getStuffBetween(loginString,"password=","&");
				log.changePassword(user, pw);
			}
			else if (action.equals(addExtensionAction)) {
				User newUser = new User();
				newUser.userName = StringTools.getStuffBetween(loginString,"user=","&");
				newUser.extension = StringTools.getStuffBetween(loginString,extName + "=","&");
				newUser.parameter = StringTools.getStuffBetween(loginString,parmName + "=","&");
				// The "." password is what the listing later uses to tell extension entries from
				// real users.
				newUser.password = User.invalidPassword;
				log.addUser(newUser);
			}

			s.sendAndDebug(outStream,"<TABLE CELLSPACING=0 " +
			"BORDER CELLPADDING=0 WIDTH=\"100%\">" +
			"<TR><TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>" + "Type" + "</B></TD>" +
			"<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>" + "Name" + "</B></TD>" +
			"<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>" + "Extension" + "</B></TD>" +
			"<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>" + "Parameter" + "</B></TD>" +
			"<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>" + "Options" + "</B></TD></TR>");

			// Only keys of the form "users.<name>.password" produce rows; "users.bob.password"
			// yields "bob". Row order follows the property enumeration.
			for (Enumeration e = log.dixieProps.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				String value = (String) log.dixieProps.get(key);
				String userKey = "users.";
				if (key.startsWith(userKey) && key.endsWith("." + passName)) {
					String user = key.substring(userKey.length() ,key.length() - ("." + passName).length()) ;
					User currentUser = log.getUser(user);
					if (currentUser.password.equals(User.invalidPassword)) {
						s.sendAndDebug(outStream,"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + "Extension" + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + user + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + currentUser.extension + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + currentUser.parameter + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" +
						"<a href=\"" + thisURL + "/" + deleteAction + loginPath + user + "\">Delete</a></TD></TR>");
					}
					else {
						s.sendAndDebug(outStream,"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + "User" + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + user + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + "-" + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" + "-" + "</TD>" +
						"<TD WIDTH=\"20%\" VALIGN=\"TOP\">" +
						"<a href=\"" + thisURL + "/" + deleteAction + loginPath + user + "\">Delete</a></TD></TR>");
					}
				}
			}
			s.sendAndDebug(outStream,"</TR></TABLE>" +
			"<br><hr><TABLE CELLSPACING=0 BORDER=0 " +
			"CELLPADDING=0 WIDTH=\"100%\">" +
			"<TR><TD WIDTH=\"50%\" VALIGN=\"TOP\">" +
			"<b>Add User</b>" +
			"<br><form name=\"query\" action=\"" + thisURL + "/" + addUserAction  + loginPath + "\" method=\"get\">" +
			"<LABEL for=\"" + WWWAdmin.userName + "\">User:</LABEL>" +
			"<INPUT type=\"text\" name=\"" + WWWAdmin.userName + "\"><br>" +
			"<LABEL for=\"" + passName + "\">Password:</LABEL>" +
			"<INPUT type=\"text\" name=\"" + passName + "\"><br>" +
			"<INPUT type=\"submit\" value=\"Add User\">" +
			"</form>" +

			"</td><TD WIDTH=\"50%\" VALIGN=\"TOP\">" +
			"<b>Add Extension</b>" +
			"<br><form name=\"query\" action=\"" + thisURL + "/" + addExtensionAction + loginPath + "\" method=\"get\">" +
			"<LABEL for=\"" + WWWAdmin.userName + "\">User:</LABEL>" +
			"<INPUT type=\"text\" name=\"" + WWWAdmin.userName  + "\"><br>" +
			"<LABEL for=\"" + extName + "\">Extension Name:</LABEL>" +
			"<INPUT type=\"text\" name=\"" + extName + "\"><br>" +
			"<LABEL for=\"" + parmName + "\">Parameter:</LABEL>" +
			"<INPUT type=\"text\" name=\"" + parmName + "\"><br>" +
			"<INPUT type=\"submit\" value=\"Add Extension\">" +
			"</td></table></form><br>");

			s.sendAndDebug(outStream,"<b>Available Extensions:</b><br>");
			// Runs once per comma, reading items 0 to commas-1 of extension.extensionList, and
			// looks up each item's htmlHelp property.
			for (int i = 0; i < StringTools.findCommas(log.getInfo("extension.extensionList")); ++i) {
				String extension = StringTools.commaParser(log.getInfo("extension.extensionList"),i);
				String help = log.getInfo("extension." + extension + "." + "htmlHelp");
				s.sendAndDebug(outStream,extension + " - " + help + "<br>");
			}

			s.sendFile(ps,"/stdend.html");
		}
		else {
			// A failed attempt with a user name gets index.html; with none it gets the login page
			// and footer.
			if (userName.length() != 0) {
				s.sendFile(ps,"/index.html");
			}
			else {
				s.sendFile(ps,"/login.html");
				s.sendFile(ps,"/stdend.html");
			}
		}
	}
}
