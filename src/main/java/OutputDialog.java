/**
 * Opens a titled CFrame window holding a MainDialog and passes append calls through to it.
 */
class OutputDialog extends CFrame {
  private String whyString;
  private MainDialog outData;

  public void append(String s) {
    outData.append(s);
  }

  public OutputDialog(String s) {
    setTitle(s);
    whyString=s;
    add(outData=new MainDialog());
    pack();
    center();
    show();
    addWindowListener(this);
  }
}
