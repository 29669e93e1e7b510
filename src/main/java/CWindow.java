/*
 * Owned AWT window with screen centering; the static center is shared with CFrame.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

/**
 *Borderless window, as the splash screen shows it
 */
class CWindow extends Window {

    public CWindow(Frame owner, String name) {
        super(owner);
    }

    public void center() {
        center(this);
    }

    static void center(Window w) {
        Dimension screen=w.getToolkit().getScreenSize();
        // E.g. a 1024x768 screen and a 200x100 window give location (412, 334).
        w.setLocation((screen.width-w.getWidth())/2, (screen.height-w.getHeight())/2);
    }
}
