/*
 * Builds a 240x160 ImagePanel on the Swing event thread, draws black outlines and a blue filled
 * ellipse into it, blends a half-transparent red square over the middle, and shows it in a packed
 * frame; if any panel call throws, its stack trace is printed instead.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import GUIUtil.ImagePanel;
import GUIUtil.ImagePanelException;

/**
 * A caller's use of ImagePanel: a bordered panel drawn into through its own calls, shown in a frame.
 */
public class ImagePanelExample {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			try {
				ImagePanel panel = new ImagePanel(240, 160);
				panel.setBorder(BorderFactory.createTitledBorder("ImagePanel"));
				panel.setBIPaint(Color.BLACK);
				panel.draw(new Line2D.Double(10, 150, 230, 10));
				panel.draw(new Rectangle2D.Double(10, 10, 80, 50));
				panel.draw(new Ellipse2D.Double(150, 20, 60, 60));
				panel.draw(new Ellipse2D.Double(20, 90, 100, 50));
				panel.setBIPaint(Color.BLUE);
				panel.fill(new Ellipse2D.Double(160, 100, 50, 30));

				// Alpha 128 makes overlay mix the red with the shapes underneath instead of hiding
				// them.
				BufferedImage red = new BufferedImage(70, 70, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = red.createGraphics();
				g.setColor(new Color(255, 0, 0, 128));
				g.fillRect(0, 0, 70, 70);
				g.dispose();
				panel.overlay(red, new Point(85, 45));

				JFrame frame = new JFrame("ImagePanel example");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(panel);
				// pack sizes the frame from the panel's preferred size, which is the image size
				// plus the border insets.
				frame.pack();
				frame.setVisible(true);
			} catch (ImagePanelException e) {
				e.printStackTrace();
			}
		});
	}
}
