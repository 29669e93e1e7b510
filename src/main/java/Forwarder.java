/**
 *Sends a letter on its own thread and logs the outcome
 */
public class Forwarder implements Runnable {
  String server, to, from, message, description;
  dixie log;
  /**
   * When true, a failed send puts a notice plus the original message into the sender's local
   * mailbox.
   */
  boolean returnToSender;

  public void run() {
    smtp sender=new smtp(server, to, from, message);
    if (sender.sent) log.write(description+": sent to "+to);
    else {
      log.write(description+": could not send to "+to+" through "+server);
      if (returnToSender) Letters.add(smtp.user(from), Letters.nullProperty, "Could not deliver to "+to+" through "+server+"\r\n"+message);
    }
  }

  public Forwarder(String server, String to, String from, String message, dixie log, String description, Letters letters, boolean returnToSender) {
    this.server=server;
    this.to=to;
    this.from=from;
    this.message=message;
    this.log=log;
    this.description=description;
    this.returnToSender=returnToSender;
    // The send starts at once on its own thread; the constructor returns without waiting for the
    // outcome.
    new Thread(this).start();
  }
}
