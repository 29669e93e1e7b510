/*
 * Serves the web mail pages. handleMail takes a command, a user name, a password and a fourth
 * field from fixed positions of the '/'-separated request path, and checks the pair with
 * log.validUser. It then does one of these: hands form data to processLetter, prints a compose
 * form, deletes a letter, shows one letter, or lists subjects through showSubjects. Every link and
 * form it prints carries loginPath, so each later request repeats the user and password and is
 * checked again.
 */
import java.io.OutputStream;
import java.io.PrintWriter;

public class WWWMail{

static final String showAction="show";
static final String createAction="create";
static final String deleteAction="delete";
static final String loginAction="login";
static final String subjectName="subject";
static final String bodyName="body";
static final String sendAction="send";
static final String passName="password";
static final String userName="user";

public static void handleMail(WWWServer server,String packet,PrintWriter msocket,OutputStream osocket,String mailHome){
 dixie log=server.log;
 String user,password,command="",test="";
 String loginPath="",data="";
 int showLetter=0;
 Letters letters=Letters.getLetters();
  command=StringTools.charParser('/',packet,2);
  user=StringTools.charParser('/',packet,3);
  password=StringTools.charParser('/',packet,4);
  test=StringTools.charParser('/',packet,5);
  // A showLetter of 0 means no letter was chosen, and the show branch below then lists subjects
  // instead of one letter.
  showLetter=StringTools.getIntegerValue(test);
  if(command.equals(loginAction)){
    //login form data arrives in the third path segment
    String tempdata=user;
    user=StringTools.getStuffBetween(tempdata,"user=","&");
    password=StringTools.getStuffBetween(tempdata,"password=","&");
  }//if login
  // Built after the login branch so links hold the plain values, e.g. user bob with password pw
  // gives /bob/pw/, matching the path layout parsed above.
  loginPath="/"+user+"/"+password+"/";
  if(log.validUser(user,password)){
    server.sendFile(osocket,"/stdhdr.html");
    if(command.equals(sendAction)){
      String from=user;
      // A bare local name gets the server host appended, so bob on host mailhost sends as
      // bob@mailhost; a name already holding '@' is used as typed.
      if(user.indexOf('@')==-1){
        from=user+"@"+server.getHostName();
      }
      processLetter(server,msocket,test,from);
      server.sendAndDebug(msocket,"Message sent!");
    }//if send
    else if(command.equals(createAction)){
      server.sendAndDebug(msocket,"<form name=\"query\" action=\"/mail/send"+loginPath+"\" method=\"get\">");
      server.sendAndDebug(msocket,
"<LABEL for=\"to\">To:</LABEL><INPUT type=\"text\" name=\"to\"><br>"+
"<LABEL for=\"subject\">Subject:</LABEL><INPUT type=\"text\" name=\"subject\"><br>"+
"<LABEL for=\"body\">Message:</LABEL>"+
"<textarea rows=\"20\" cols=\"70\" name =\"body\">"+
"</textarea>"+
"<br><INPUT type=\"submit\" value=\"Send\">"+
"</form>"
);
    }else if(command.equals(deleteAction)){
    //delete a message
     Letters deleteLetter=Letters.locateLetter(user,showLetter);
     // No letter is deleted when locateLetter returns null. Otherwise the letter is marked first,
     // and Letters.delete is then called for the whole user.
     if(deleteLetter!=null){
       deleteLetter.markDelete();
       Letters.delete(user);
     }//if deleteLetter !=null
     // Reset so the show branch below lists the remaining subjects instead of looking up the
     // number just removed.
     showLetter=0;
    }//if delete
    // The compose page leaves out its own link; every other page gets it, even for an unrecognised
    // command.
    if(!command.equals(createAction)){
      server.sendAndDebug(msocket,
"<a href=\"/mail/create"+loginPath+"\">Create and send Letter"+"</a>"+"<br>");
    }
    server.sendAndDebug(msocket,
"<a href=\"/mail/"+showAction+loginPath+"\">"+"Main Menu"+"</a>"+"<br>");
    if(command.equals(showAction)||command.equals(sendAction)||command.equals(loginAction)||command.equals(deleteAction)){
      if(showLetter!=0){
       server.sendAndDebug(msocket,"<hr>");
       // Letter numbers start at 1, matching the numbers showSubjects puts in its links.
       Letters showLetters=Letters.locateLetter(user,showLetter);
       String body=showLetters.getBody(true);
      StringBuffer sbBody=new StringBuffer();

      // Newlines become <br> and the three HTML-special characters become entities, so letter text
      // shows as text; for example "a<b" then a newline is sent as a&lt;b<br>.
      for(int index=0,quoteLevel=0;index<body.length();index++){
        if(body.charAt(index)=='\n'){
          sbBody.append("<br>");
        }//if
        else{
          char c=body.charAt(index);
          if(c=='<'){
            sbBody.append("&lt;");
          }else if(c=='>'){
            sbBody.append("&gt;");
          }else if(c=='&'){
            sbBody.append("&amp;");
          }else{
            sbBody.append(c);
          }
          quoteLevel=0;
        }//else
      }//for each char
      body=sbBody.toString();
        server.sendAndDebug(msocket,
body+"<br>"+"<hr>"+
"<a href=\"/mail/"+deleteAction+loginPath+showLetter+"\">"+"Delete this letter"+"</a>"
          );
      }else{//show all letters
        server.sendAndDebug(msocket,"You have: "+Letters.number(user)+" letters.<br>"+"<hr>");
        showSubjects(letters,server,msocket,user,loginPath);
      }
    }//if
    server.sendFile(osocket,"/stdend.html");
    return;
}//if user has logged in
else{
    // Wrong credentials with a name given get the main page. An empty name means no login was
    // tried, so the login form is sent with the standard ending.
    if(user.length()!=0){
      server.sendFile(osocket,"/index.html");
    }else{
      server.sendFile(osocket,"/login.html");
      server.sendFile(osocket,"/stdend.html");
    }
}//else no user

}//handlemail

//process sending one letter.

static void processLetter(WWWServer server,PrintWriter msocket,String data, String from){
   // Each field is cut from the raw query text by name up to the next '&', then URL-decoded so +
   // and %xx sequences become plain characters.
   String To=StringTools.urlDecoder(StringTools.getStuffBetween(data,"to=","&"));
   String urlBody=StringTools.getStuffBetween(data,"body=","&");
   String urlSubject=StringTools.getStuffBetween(data,"subject=","&");
   String body;
   String subject;
   body=StringTools.urlDecoder(urlBody);
   subject=StringTools.urlDecoder(urlSubject);
   // The message text is the To, From and Subject lines joined by server.cr, then an empty line
   // separating headers from body.
   new smtp(server.getHostName(),To,from,"To: "+To+server.cr+"From: "+from+server.cr+"Subject: "+subject+server.cr+server.cr+body);
}//process letter


//show the subjects
static void showSubjects(Letters letters,WWWServer server,PrintWriter msocket,String user,String loginPath){
  for(int index=0;index<Letters.number(user);index++){
    String header=""+(index+1);
    server.sendAndDebug(msocket,
"<a href=\"/mail/"+showAction+loginPath+header+"\">"+"Letter "+header+" "
      );
      String subject=escapeHtml(Letters.locateLetter(user,index+1).findLineStartingWith("Subject"));
      server.sendAndDebug(msocket,
":  "
+subject);
      server.sendAndDebug(msocket,"</a>");
      // A <br> goes between entries but not after the last one.
      if(index<Letters.number(user)-1){
        server.sendAndDebug(msocket,"<br>");
      }
  }//for each letter
}//show subjects

/**
 * Same escaping as the body loop in handleMail, but double quotes also become &quot;, since
 * subjects are placed inside link markup.
 */
private static String escapeHtml(String text){
  StringBuffer sb=new StringBuffer();
  for(int i=0;i<text.length();i++){
    char c=text.charAt(i);
    if(c=='<'){
      sb.append("&lt;");
    }else if(c=='>'){
      sb.append("&gt;");
    }else if(c=='&'){
      sb.append("&amp;");
    }else if(c=='"'){
      sb.append("&quot;");
    }else{
      sb.append(c);
    }
  }
  return sb.toString();
}//escapeHtml

}//class
