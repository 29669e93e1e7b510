/**
 *Base of the mail extensions that SmtpServer runs for extension users
 */
public abstract class Extension {
  String cr="\r\n";

  public abstract void execute(dixie log, String thisDomain, String to, String from, String letter, String data);

  int numberOfLines(String text) {
    if (text.endsWith("\n")) return StringTools.findChar(text, '\n');
    return StringTools.findChar(text, '\n')+1;
  }

  //line n without its line end
  String getLine(String text, int n) {
    String line=StringTools.charParser('\n', text, n);
    if (line.endsWith("\r")) return line.substring(0, line.length()-1);
    return line;
  }

  //the words after the first
  String argument(String line) {
    return StringTools.notFirstWord(line).trim();
  }
}
