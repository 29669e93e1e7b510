/*
 * Stores mail letters in memory as a static singly linked list and keeps a copy in the file
 * "mail". add appends to the tail and calls save; save starts a low-priority thread whose run
 * writes every letter as three lines. load reads those triples back through add. The static
 * lookups select letters by recipient, ignoring case, and count them from 1. markDelete only flags
 * a letter; delete later unlinks the flagged letters of one recipient. All static methods share
 * the list head and synchronize on the class.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.zip.CRC32;

public class Letters implements Runnable {  
  /**
   * Head of the list, read and relinked by every static method; null when no letters are stored.
   */
  private static Letters allLetters=null;
  /**
   * Incremented once for each letter that add accepts.
   */
  private static int numLetters;
  
  public static Letters getLetters() {
    return allLetters;
  }
  
  /**
   * Relative path, so the file lives in the working directory; three lines per letter.
   */
  private final static String mailFile="mail";
  public Letters next;
  public String uid;
  public String to;
  public String properties;
  private String body;
  private boolean markedForDelete;
  public final static String nullProperty=".";
  private final static String cr="\r\n";
  
  /**
   * Builds the text before sleeping, so the file gets the list as it stood when save was called.
   * Records are recipient, properties and URL-encoded body, in the order load reads them.
   */
  public void run() {
    StringBuffer buf=new StringBuffer();
    for(Letters let=allLetters; let!=null; let=let.next) {
      buf.append(let.to+"\n");
      buf.append(let.properties+"\n");
      buf.append(StringTools.urlEncoder(let.body)+"\n");
    }
    // If interrupted during the wait, the thread returns without writing the file.
    try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
    try {
      FileWriter fw=new FileWriter(mailFile, false);
      fw.write(buf.toString());
      fw.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Appends to the current list rather than replacing it. Each record goes through add, which
   * calls save, so loading n letters starts n save threads. Any exception, such as a missing file,
   * is ignored and stops the read.
   */
  public synchronized static void load() {
    try {
      BufferedReader br=new BufferedReader(new FileReader(mailFile));
      while (br.ready()) add(br.readLine(), br.readLine(), StringTools.urlDecoder(br.readLine()));
      br.close();
    } catch (Exception e) {}
  }
  
  /**
   * The new instance only serves as the Runnable; run reads the static list. Each call writes the
   * whole file again.
   */
  public synchronized static void save() {
    Letters save=new Letters();  
    Thread t=new Thread(save); 
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }
  
  /**
   * A null recipient or body adds nothing, but save still runs. The body is stored with line feeds
   * only, and the uid is taken from that form.
   */
  public synchronized static void add(String to, String properties, String body) {
    if ((to != null) && (body != null)) {
      Letters nl=new Letters();
      nl.to=to;
      nl.properties=properties;
      nl.next=null;
      nl.body=fixBody(body, false);
      nl.markedForDelete=false;
      nl.uid=getUid(nl.body);
      if (allLetters!=null) {
        Letters here;
        // Walks to the tail so letters keep arrival order, which is the order the message numbers
        // follow.
        for(here=allLetters; here.next!=null; here=here.next);
        here.next=nl;
      } else allLetters=nl;
      numLetters++;
    }
    save();
  }
  
  //will always be the same as long as extensions send the same message to same user.  
  // Not including current timestamp. CRC32 + String.hashCode()
  public static String getUid(String s) {
    // CRC32.update(int) takes only the low 8 bits of each char, so the hashCode part is the only
    // part that sees the full chars. Neither hex part is zero-padded: a CRC of 0xabcd gives
    // "abcd".
    CRC32 crc=new CRC32();
    crc.reset();
    for(int n=0; n<s.length(); n++) crc.update(s.charAt(n)); 
    return Long.toHexString(crc.getValue())+Integer.toHexString(s.hashCode()); 
  }

  public static synchronized void delete(String to) {
    if (allLetters!=null) {
      // When the head qualifies it is dropped and the call recurses, so a run of flagged letters
      // at the front is removed one by one.
      if ((allLetters.to.toLowerCase().equals(to.toLowerCase())) && allLetters.markedForDelete) {
        allLetters=allLetters.next;
        delete(to); // many may have been added at the end! 
      } else {
        Letters me=allLetters, he=allLetters.next;
        for(; he!=null; ) {
          // After each removal the scan restarts from the head; the head is already known not to
          // qualify, so the scan only has to look past it.
          if ((he.to.toLowerCase().equals(to.toLowerCase())) && he.markedForDelete) {
            me.next=he.next;
            me=allLetters;
            he=allLetters.next;
          } else { me=he; he=he.next; }
        }
      }  
    }
    save();
  }

  /**
   * Sets a flag only; the letter is unlinked when delete runs for its recipient.
   */
  public synchronized void markDelete() {
    markedForDelete=true;
  }

  public static synchronized void unmarkDelete(String to) {
    Letters let=first(to);
    for(; let!=null; let=let.nextLetter(to)) let.markedForDelete=false;
  }

  /**
   * Counts from 1. With three letters and number 2, the loop stops at count 2 and returns the
   * second letter. A number of 0, a negative number or one above the count gives null.
   */
  public static synchronized Letters messageNumber(String to, int number) {
    Letters here=first(to), last=null;
    int count=0;
    for(; here!=null && count<number; here=here.nextLetter(to)) { last=here; count++; }
    return count==number ? last : null;
  }

  public static synchronized int number(String to) {
    int count=0;
    for(Letters here=first(to); here!=null; here=here.nextLetter(to)) count++;
    return count;
  }

  /**
   * Searches only after this letter, so a letter never finds itself; the recipient match ignores
   * case.
   */
  public synchronized Letters nextLetter(String to) {
    for(Letters here=next; here!=null; here=here.next) {
      if (here.to.toLowerCase().equals(to.toLowerCase())) return here;
    }
    return null;
  }

  public static synchronized Letters first(String to) {
    // A throwaway node whose next is the head lets nextLetter examine the head as well.
    Letters me=new Letters();
    me.next=allLetters;
    return me.nextLetter(to);
  }  

  //return complete line if found, empty string otherwise
  public String findLineStartingWith(String search) {
    // Uses the CRLF form of the body.
    String calcBody=getBody(true);
    for(int n=0; n<StringTools.findChar(calcBody, '\n'); n++) {
      String line=StringTools.charParser('\n', calcBody, n);
      if (line.startsWith(search)) return line;
    }
    return "";
  }
  
  /**
   * Copies the header up to and including the first empty line, where a line holding only '\r'
   * also counts as empty. It then copies `lines` more lines. For example, "A: b\n\nl1\nl2\n" with
   * lines=1 gives "A: b\n\nl1\n".
   */
  public synchronized String top(int lines) {
    StringBuffer out=new StringBuffer();
    int n=0, thisLine=0, numNewLines=0;
    boolean inHeader=true;

    while ((n<body.length()) && inHeader) {
      if (body.charAt(n)=='\n') {
        if (thisLine==0) inHeader=false;
        else thisLine=0;
      } else if (body.charAt(n)!='\r') thisLine++;
      out.append(body.charAt(n));
      n++;
    }
    while ((n<body.length()) && (numNewLines<lines)) {
      if (body.charAt(n)=='\n') numNewLines++;
      out.append(body.charAt(n));
      n++;
    }
    return out.toString();
  }
  
  /**
   * true gives CRLF line ends, false gives bare line feeds.
   */
  String getBody(boolean forReal) { return fixBody(body, forReal); }
  
  /**
   * Drops every '\r', including lone ones, and writes each '\n' as CRLF or LF. For example,
   * "a\r\nb" becomes "a\nb" when forReal is false.
   */
  private static String fixBody(String fixBody, boolean forReal) {
    StringBuffer out=new StringBuffer();
    for(int m=0; m<fixBody.length(); m++) {
      if (fixBody.charAt(m)=='\n') { if (forReal) out.append(cr); else out.append("\n"); }
      else if (fixBody.charAt(m)=='\r') { /*do nothing*/ } // From outside, all \r\n will become \n, later changed to cr.
      else out.append(fixBody.charAt(m));
    }
    return out.toString();
  }

  static Letters locateLetter(String user, int i) {
    // A null user gives null without searching the list.
    if (user==null) return null;
    else return Letters.messageNumber(user, i);
  }
}
