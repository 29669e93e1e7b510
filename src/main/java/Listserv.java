/**
 * Answers command letters for the mailing lists on a background thread. run checks each line of
 * the letter for the commands help, user, subscribe, unsubscribe, create and remove, builds a
 * reply and mails it back through a Forwarder. Subscriptions are kept as "group address" lines in
 * the "listserv" file, which ListFwd reads. create and remove need a successful user line earlier
 * in the same letter. They add or delete a user whose extension is ListFwd.
 */
public class Listserv extends Extension implements Runnable {
  dixie log;
  String thisDomain, to, from, letter, data, fwdExtension="ListFwd";
  private String listservHeader="extension.listserv.";
  
  public Listserv(dixie log) { this.log=log; }

  void addExtension(String name, String extension, String parameter) {
    User u=new User();
    u.userName=name;
    u.extension=extension;
    // The trim removes the cr that the create branch appends to the parameter.
    u.parameter=parameter.trim();
    u.password=User.invalidPassword;
    log.addUser(u);
  }

  public void execute(dixie log, String thisDomain, String to, String from, String letter, String data) {
    this.log=log;
    this.thisDomain=thisDomain;
    this.to=to;
    this.from=from;
    this.letter=letter;
    this.data=data;    
    Thread t=new Thread(this);
    t.start();
  }
  
  public void run() {
    StringBuffer response=new StringBuffer();
    boolean ok=false, grpAuthorized=false;

    // Both inserts go at position 0, so the second one comes first: "From: to" precedes "To:
    // from".
    response.insert(0, "To: "+from+cr);
    response.insert(0, "From: "+to+cr);
    response.append("Subject: Listserv Results (Auto Response)"+cr+cr);
    try {
      for (int n=0; n<numberOfLines(letter); n++) {
        //re-read file
        String listFile=StringTools.getFile("listserv");

        String firstWord=getLine(letter, n);

        // Commands match by prefix and case, so "helpme" also counts as help.
        if (firstWord.startsWith("help")) {
          response.append(StringTools.getFile("listserv.hlp"));
        } else if (firstWord.startsWith("user")) { //username, password
          // A user line needs exactly one comma; otherwise grpAuthorized keeps the value it
          // already had.
          if (StringTools.findCommas(argument(firstWord))==1) {
            String username=StringTools.commaParser(argument(firstWord), 0);
            String password=StringTools.commaParser(argument(firstWord), 1);
            grpAuthorized=log.validUser(username, password);
          }
          response.append(">"+argument(firstWord)+"<"+cr);
          if (grpAuthorized) {
            response.append("Authorization accepted"+cr);
          } else {
            response.append("Authorization denied!"+cr);
            response.append("Remainder of letter will be ignored."+cr);
            // Setting n to the line count ends the loop after this line.
            n=numberOfLines(letter);
          }
        } else if (firstWord.startsWith("subscribe")) {
          response.append(">"+getLine(letter, n)+cr);
          response.append("You are now subscribed to "+argument(firstWord)+cr);
          StringBuffer newListFile=new StringBuffer(listFile);
          // Writes the same "group address" form that unsubscribe compares against exactly and
          // that ListFwd matches by prefix.
          newListFile.append(argument(firstWord)+" "+from+cr);
          StringTools.saveFile("listserv", newListFile.toString());
          
          String welcome=StringTools.getFile("subscrib.txt");
          // A welcome letter is sent only when subscrib.txt has content.
          if (welcome.length() >0) new Forwarder(thisDomain, from, to, welcome, log, "Listserv to "+from+"(welcome)", null, false);
        } else if (firstWord.startsWith("unsubscribe")) {
          response.append(">"+getLine(letter, n)+cr);
          ok=false;
          StringBuffer newListFile=new StringBuffer();
          for (int l=0; l<numberOfLines(listFile); l++) {
            String line=getLine(listFile, l);
            // Every line that matches exactly is dropped, and the file is rewritten only if at
            // least one matched.
            if (line.equals(argument(firstWord)+" "+from)) ok=true;
            else newListFile.append(line+cr);
          }
          if (ok) StringTools.saveFile("listserv", newListFile.toString());
          if (ok) response.append("You are now unsubscribed from "+argument(firstWord)+cr);
          else response.append("Could not unsubscribe you from "+argument(firstWord)+": no such group."+cr);
        } else if (firstWord.startsWith("create")) {
          if (grpAuthorized) {
            ok=false;
            response.append(">"+getLine(letter, n)+cr);
            // Any password other than "." counts as an existing user.
            if (!log.getPassword(argument(firstWord)).equals(".")) {
              response.append("Could not create "+argument(firstWord)+": Already exists in users."+cr);
              ok=true;
            }
            if (!ok) {
              addExtension(argument(firstWord).trim(), fwdExtension, argument(firstWord)+cr);
              response.append("Created "+argument(firstWord)+cr);
            } else response.append("Could not create "+argument(firstWord)+": Already exists."+cr);
          } else response.append("Sorry, need authorization."+cr);
        } else if (firstWord.startsWith("remove")) {
          if (grpAuthorized) {
            response.append(">"+getLine(letter, n)+cr);
            // Only users whose extension is ListFwd can be removed.
            ok=log.getUser(argument(firstWord)).extension.equals(fwdExtension);
            if (ok) log.deleteUser(argument(firstWord));
            if (ok) response.append("Removed "+argument(firstWord)+cr);
            else response.append("Could not remove "+argument(firstWord)+"."+cr);
          } else response.append("Sorry, need authorization."+cr);
        }
      }
    } catch (Exception e) {}
    // Sent even when an exception stopped processing early, so the sender gets the results up to
    // that point.
    new Forwarder(thisDomain, from, to, response.toString(), log, "Listserv to "+from, null, false);
  }
}
