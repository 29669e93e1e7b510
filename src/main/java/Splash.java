/*
 * Shows start.gif in a centered window, then a background thread requests focus and repaints it
 * 100 times, sleeping splashTime/100 ms each time, before hiding it.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Panel;

public class Splash implements Runnable 
{
    private Image image;
	private CWindow window;
    private ImageComponent screen;
    /**
     * Total display time in milliseconds; 1000 gives 100 sleeps of 10 ms.
     */
    private int splashTime = 1000;

    public void run() 
	{
        try
        {
	    for (int i=0; i<100; i++) 
	    {
	               window.requestFocus();
               screen.repaint();
               Thread.sleep(splashTime/100);
	    }
        }
        catch (InterruptedException e) {}

        // Also reached after an interrupt, so the window is hidden early.
        window.setVisible(false);
    }
    
	Splash()
	{
		CFrame cf = new CFrame();		
        Container c = new Panel();

        window = new CWindow(cf,"start.gif");
        c.setLayout(new BorderLayout());

        image = window.getToolkit().getImage("start.gif");  
        c.add(screen = new ImageComponent(image));
        screen.setVisible(true);
        screen.repaint();
        window.add(c);
        window.pack();
		window.center();
		window.setVisible(true);

        // This starts the thread
        new Thread(this).start();
	}
}
