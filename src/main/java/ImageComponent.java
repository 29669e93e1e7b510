/*
 * AWT component that paints one image at its top-left corner and asks for exactly the image's
 * size.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 *Component showing an image at the image's size
 */
class ImageComponent extends Component {
    private Image image;

    public ImageComponent(Image image) {
        this.image=image;
        MediaTracker tracker=new MediaTracker(this);
        tracker.addImage(image, 0);
        try {
            // Blocks until the image is loaded so getPreferredSize has real dimensions; an
            // interrupt just ends the wait early.
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
}
