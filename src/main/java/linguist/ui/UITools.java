package linguist.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import linguist.AppPreferences;

/**
 * Small user interface helpers.
 */
public class UITools {

    /** The shortcut modifier: Meta on a Mac, Ctrl elsewhere. */
    public static boolean isShortcutDown(InputEvent e) {
        if (AppPreferences.operatingSystem == 1)
            return e.isMetaDown();
        return e.isControlDown();
    }

    /**
     * Lays out the first rows * cols components of a SpringLayout parent in a grid; each column is
     * as wide as its widest component and each row as high as its highest.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY,
            int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++)
                width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
                cons.setX(x);
                cons.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }
        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++)
                height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
                cons.setY(y);
                cons.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }
}
