/**
 * Forwards a letter to a mailing list. execute stores its arguments and starts a thread. run reads
 * the "listserv" file and, for each line that starts with data, sends the letter through a
 * Forwarder to the address that argument takes from that line. Any exception ends the loop
 * silently.
 */
public class ListFwd extends Extension implements Runnable {
  dixie log;
  String thisDomain, to, from, letter, data;

  public ListFwd(dixie log) {
    this.log=log;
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
    String listFile=StringTools.getFile("listserv");

    try {
      for(int n=0; n<numberOfLines(listFile); n++) {
        String line=getLine(listFile, n);
        if (line.startsWith(data)) {
          new Forwarder(thisDomain, argument(line), this.from, letter, log, "ListFwd to "+argument(line), null, false);
        }
      }
    } catch (Exception e) { }
  }
}
