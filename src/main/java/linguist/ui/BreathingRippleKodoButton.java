/*
 * Paints its own rounded face in the background colour, darker while pressed and brighter on
 * rollover. A Swing timer advances phase from 0 to 1 in steps of 0.05 every 50 ms and repaints.
 * Each paint then draws a centred white oval that grows with phase and fades out. The label is
 * painted last by JButton.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.Timer;

/**
 * A flat button in its background colour that can pulse: a ripple breathes over it until
 * stopPulse.
 */
public class BreathingRippleKodoButton extends JButton {

    private Timer pulseTimer;
    private float phase = 0;

    public BreathingRippleKodoButton(String text) {
        super(text);
        setForeground(Color.WHITE);
        setBackground(new Color(8, 108, 108));
        setFocusPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }

    public void startPulse() {
        if (pulseTimer == null) {
            // The timer is created once and reused when the pulse starts again.
            pulseTimer = new Timer(50, e -> {
                phase += 0.05f;
                // One ripple cycle is 20 ticks, about one second.
                if (phase > 1)
                    phase = 0;
                repaint();
            });
        }
        pulseTimer.start();
    }

    public void stopPulse() {
        if (pulseTimer != null)
            pulseTimer.stop();
        // Resetting phase makes the next pulse start from an empty ripple.
        phase = 0;
        repaint();
    }

    public boolean isPulsing() {
        return pulseTimer != null && pulseTimer.isRunning();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = getBackground();
        if (getModel().isPressed())
            c = c.darker();
        else if (getModel().isRollover())
            c = c.brighter();
        g2.setColor(c);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
        if (isPulsing()) {
            int w = (int) (getWidth() * phase);
            int h = (int) (getHeight() * phase);
            // Alpha falls from 120 to 0 as phase rises; at phase 0.5 it is 60, and the oval is
            // half the button's width and height.
            g2.setColor(new Color(255, 255, 255, (int) (120 * (1 - phase))));
            g2.fillOval((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
        }
        g2.dispose();
        // Called after the fill so the text lands on top; with the content area unfilled, super
        // does not paint over the face.
        super.paintComponent(g);
    }
}
