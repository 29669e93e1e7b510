/*
 * Provides an AWT panel holding a single text area used as a growing log. append adds a line and
 * increases the visible row count. clearLog empties the text, and showStatus hides or shows the
 * area.
 */
import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.TextArea;

class MainDialog extends Panel {
  private TextArea msgBodyArea;
  private int nRows;
  private boolean stop=false;

  public synchronized void clearLog() {
    msgBodyArea.setText("");
  }

  public synchronized void append(String s) {
    // Replaces the whole text on each call, so each append costs time in proportion to the log's
    // length.
    msgBodyArea.setText(msgBodyArea.getText()+s+"\n");
    msgBodyArea.setRows(++nRows);
  }

  public synchronized void showStatus(boolean b) {
    msgBodyArea.setVisible(b);
  }

  /**
   * The text area sits in the center of an inner panel, which is the only child of this panel.
   */
  public MainDialog() {
    BorderLayout l=new BorderLayout();
    BorderLayout l0;

    setLayout(l);
    Panel obp=new Panel();
    obp.setLayout(l0=new BorderLayout());
    l0.setVgap(3);
    l.setVgap(2);
    l.setHgap(2);
    msgBodyArea=new TextArea();
    obp.add(msgBodyArea, BorderLayout.CENTER);
    add(obp);
    nRows=1;
    msgBodyArea.setRows(nRows);
  }
}
