/*
 * AWT frame that is its own window listener: a closing event disposes it, the other window events
 * do nothing, and center() reuses the centering of CWindow.
 */
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 *Frame that listens to its own window events and can center itself
 */
class CFrame extends Frame implements WindowListener {

    public CFrame() {}

    public void center() {
        // Uses CWindow's static helper, so frames and windows center by the same arithmetic.
        CWindow.center(this);
    }

    public void windowClosing(WindowEvent e) {
        dispose();
    }

    public void windowOpened(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
