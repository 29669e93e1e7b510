/*
 * Builds the administrator status page. showStatus reads a command, a user, a password and a value
 * field from the request path in the same way as the mail pages, and checks the pair with
 * log.validAdmin. It applies at most one command: setting the outgoing SMTP server or served
 * domains, showing the server window, or starting and stopping services through log.setActive. It
 * then always prints the current settings, host addresses and a set of forms. Each form action
 * embeds its command and loginPath, so every button press sends the credentials again and is
 * re-checked.
 */
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WWWStatus{
private static final String valueName="value";
private static final String loginAction="login";
private static final String userName="user";
private static final String passName="password";
/**
 * Command names sent as the path segment after statusHome in the form actions below and matched in
 * showStatus.
 */
private static final String setSMTP="setsmtp";
private static final String setServed="setserved";
private static final String showWindow="showwin";
private static final String startSmtp="startSmtp";
private static final String stopSmtp="stopSmtp";
private static final String startPop3="startPop3";
private static final String stopPop3="stopPop3";
private static final String startPass="startPass";
private static final String stopPass="stopPass";
private static final String stopWWW="stopWWW";

public static void showStatus(WWWServer server,String packet,PrintWriter msocket,OutputStream osocket,String statusHome){
  String user,password,command="",test="";
  String loginPath="";
  String value;
  dixie log=server.log;
  command=StringTools.charParser('/',packet,2);
  user=StringTools.charParser('/',packet,3);
  password=StringTools.charParser('/',packet,4);
  test=StringTools.charParser('/',packet,5);
  // A login form submits its fields together in one segment, so the user and password are cut out
  // of it by name.
  if(command.equals(loginAction)){
    //login form data arrives in the third path segment
    String tempdata=user;
    user=StringTools.getStuffBetween(tempdata,"user=","&");
    password=StringTools.getStuffBetween(tempdata,"password=","&");
  }//if login
  loginPath="/"+user+"/"+password+"/";
  // Commands run before the page is built, so the values printed below already show the change.
  if(log.validAdmin(user,password)){
//Log in OK.do the appropriate function
    if(command.equals(setSMTP)){
      // A get form adds its field to the action URL, so the new value arrives in the fifth path
      // field as value=...; the text up to the next '&' is taken.
      value=StringTools.getStuffBetween(test,"value=","&");
      log.setOutgoingSMTP(value);
    }else if(command.equals(setServed)){
      value=StringTools.getStuffBetween(test,"value=","&");
      // Only the served-domains value is URL-decoded. This restores the separating commas, which
      // browsers send as %2C, before the value is stored.
      value=StringTools.urlDecoder(value);
      log.setServedDomains(value);
//show the main window
    }else if(command.equals(showWindow)){
      log.showMainWindow(true);
    }else if(command.equals(startSmtp)){
      log.setActive(dixie.DM_SMTP,true);
    }else if(command.equals(startPop3)){
      log.setActive(dixie.DM_POP3,true);
    }else if(command.equals(startPass)){
      log.setActive(dixie.DM_PASS,true);
    }else if(command.equals(stopSmtp)){
      log.setActive(dixie.DM_SMTP,false);
    }else if(command.equals(stopPop3)){
      log.setActive(dixie.DM_POP3,false);
    }else if(command.equals(stopPass)){
      log.setActive(dixie.DM_PASS,false);
    }else if(command.equals(stopWWW)){
      // WWW has no start command here; the table below tells the user so.
      log.setActive(dixie.DM_WWW,false);
    }
    server.sendFile(osocket,"/stdhdr.html");
//show the following info

    server.sendAndDebug(msocket,"Version: "+log.getVersionString()+"<br>"+
			 "Author: "+log.getAuthorString()+"<br>"+
			 "Outgoing SMTP: "+log.configuration.OutgoingServer+"<br>"+
			 "SMTP Max Servers: "+log.mailTask.getMaxMailServers()+"<br>"+
			 "SMTP Served Domains: "+log.configuration.ServedDomains+"<br>"
			 +"DixieMail Homepage: "+("<a href=\""+log.getHomepageString()+"\">"+log.getHomepageString()+"</a><br>")
        );
// get internet related information
    try{
      // If the local host cannot be resolved, the address list is skipped and a note is printed
      // instead.
      InetAddress inetAddress=InetAddress.getLocalHost();
      server.sendAndDebug(msocket,"Location: "+inetAddress.getHostAddress()+"<br>"+
			   "Names:"+"<ul>"+"<li>"
			   +inetAddress.getHostName()
			   +"</li>");
      try{
        // The loop has no end test. Each pass calls getAllByName again and prints its entry at
        // counter, and the ArrayIndexOutOfBoundsException raised when counter passes the last
        // entry ends the loop and closes the list.
        for(int counter=0;true;){
          server.sendAndDebug(msocket,
           "<li>"
           +InetAddress.getAllByName(inetAddress.getHostAddress())[counter]
           +"</li>");
          counter++;
        }//for each address;
      }catch(ArrayIndexOutOfBoundsException aioobe){
        server.sendAndDebug(msocket,"</ul>");
      }//done with aliases
    }//try for host data.
    catch(UnknownHostException UHE){
      server.sendAndDebug(msocket,
         "Note: Could not get local host information<br>");
    }//catch unknownHostException
//set outgoing smtp server
    server.sendAndDebug(msocket,
"<form action=\""+statusHome+"/"+setSMTP+loginPath
+"\" method=\"get\">"+
"<LABEL for=\""+userName+"\">Outgoing SMTP:</LABEL>"+
"<INPUT type=\"text\" name=\""+valueName+"\">"+
"<INPUT type=\"submit\" value=\"Set\">"+
"</form>"+
"<form action=\""+statusHome+"/"+setServed+loginPath
+"\" method=\"get\">"+
"<LABEL for=\""+userName+"\">Served Domains (Separated by commas):</LABEL>"+
"<INPUT type=\"text\" name=\""+valueName+"\">"+
"<INPUT type=\"submit\" value=\"Set\">"+
"</form>"+
"<form action=\""+statusHome+"/"+showWindow+loginPath
+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Show Server Window\">"+
"</form>"
+"<TABLE CELLSPACING=0 BORDER CELLPADDING=0 WIDTH=\"100%\">"
+"<TR><TD WIDTH=\"33%\">SMTP Server Active: "+log.getActive(dixie.DM_SMTP)
+"</td><TD WIDTH=\"33%\"><form action=\""+statusHome+"/"+stopSmtp+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Stop SMTP\"></form>"
+"</TD><TD WIDTH=\"33%\">"
+"<form action=\""+statusHome+"/"+startSmtp+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Start SMTP\"></form></td></tr><tr>"
+"<TD WIDTH=\"33%\">POP3 Server Active: "+log.getActive(dixie.DM_POP3)+"</td>"
+"</TD><TD WIDTH=\"33%\"><form action=\""+statusHome+"/"+stopPop3+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Stop POP3\"></form>"
+"</TD><TD WIDTH=\"33%\">"
+"<form action=\""+statusHome+"/"+startPop3+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Start POP3\"></form></td></tr><tr>"
+"<TD WIDTH=\"33%\">Pass Server Active: "+log.getActive(dixie.DM_PASS)+"</td>"
+"<TD WIDTH=\"33%\"><form action=\""+statusHome+"/"+stopPass+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Stop Pass\"></form>"
+"</TD><TD WIDTH=\"33%\">"
+"<form action=\""+statusHome+"/"+startPass+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Start Pass\"></form></td></tr><tr>"
+"<TD WIDTH=\"33%\">WWW Server Active: "+log.getActive(dixie.DM_WWW)+"</td>"
+"</TD><TD WIDTH=\"33%\"><form action=\""+statusHome+"/"+stopWWW+
loginPath+"\" method=\"get\">"+
"<INPUT type=\"submit\" value=\"Stop WWW\"></form></td>"
+"<TD WIDTH=\"33%\">Once stopped, WWW cannot be restarted "
+"via the web interface.</TD>"
+"</TABLE>"
    );
    // Closed with the standard ending, like the header sent before the status output.
    server.sendFile(osocket,"/stdend.html");
    return;
}//if user has logged in
else{
    // Same fallback as the mail pages: wrong credentials with a name give the main page, and an
    // empty name gives the login form.
    if(user.length()!=0){
      server.sendFile(osocket,"/index.html");
    }else{
      server.sendFile(osocket,"/login.html");
      server.sendFile(osocket,"/stdend.html");
    }
}//else no user
}//show status
}//class
