/*
 * Paints an image stretched to the viewport's full size after the normal background, so it shows
 * beneath any view that is not opaque.
 */
package linguist;

import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

/**
 * A viewport that paints a background image under its view.
 */
public class ScrollPaneWatermark extends JViewport {

    private Image image;

    public void setImage(URL url) {
        image = new ImageIcon(url).getImage();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null)
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
    }
}
