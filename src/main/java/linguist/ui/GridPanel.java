package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that can paint its translucent background and a light grid over it.
 */
public class GridPanel extends JPanel {

    private boolean grid = false;
    private boolean transparent = false;

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A non-opaque panel paints its (translucent) background itself.
        if (transparent) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
        if (grid) {
            g.setColor(new Color(127, 127, 127, 24));
            for (int x = 0; x < getWidth(); x += 16)
                g.drawLine(x, 0, x, getHeight());
            for (int y = 0; y < getHeight(); y += 16)
                g.drawLine(0, y, getWidth(), y);
        }
    }
}
