/*
 * Checks ImagePanel by drawing into small panels and reading the pixels back as ARGB ints. Most
 * checks compare the bounding box of non-white pixels from drawn() and sample a few pixels with
 * worked coordinates. painted() and blackPanel() give each case a fresh white panel with black
 * paint. numbered() builds sources whose pixels encode their own position, so copies and clipping
 * can be traced. The last test covers a panel with no image, and negative sizes.
 */
package GUIUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.border.EmptyBorder;

import org.junit.jupiter.api.Test;

public class ImagePanelTest {
	static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	static int[] pixels(BufferedImage img) {
		// Row-major with scansize equal to the width, so the pixel at (x, y) is at index y * width
		// + x.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static ImagePanel blackPanel(int width, int height) throws ImagePanelException {
		ImagePanel panel = new ImagePanel(width, height);
		// New panels start white, so black paint makes every drawn pixel count in drawn().
		panel.setBIPaint(Color.BLACK);
		return panel;
	}

	/** Smallest rectangle holding every pixel that is not white, or null when there is none. */
	static Rectangle drawn(BufferedImage img) {
		// Grows the rectangle by union with each non-white pixel; a white pixel written by a call
		// goes unseen.
		Rectangle r = null;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) != WHITE) {
					if (r == null) r = new Rectangle(x, y, 1, 1);
					else r.add(new Rectangle(x, y, 1, 1));
				}
		return r;
	}

	@Test
	public void constructorsMakeWhiteImagesOrShareTheCallers() throws ImagePanelException {
		for (ImagePanel panel : new ImagePanel[] { new ImagePanel(12, 7), new ImagePanel(new Dimension(12, 7)) }) {
			assertEquals(12, panel.getBI().getWidth());
			assertEquals(7, panel.getBI().getHeight());
			for (int p : pixels(panel.getBI())) assertEquals(WHITE, p);
			assertEquals(new Dimension(12, 7), panel.getPreferredSize());
			assertEquals(new Dimension(12, 7), panel.getMinimumSize());
		}
		// The panel draws into the caller's image itself, so the red pixel shows up in own.
		BufferedImage own = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		new ImagePanel(own).setBIPixel(1, 1, Color.RED);
		assertEquals(RED, own.getRGB(1, 1));
		assertNull(new ImagePanel().getBI());
	}

	/** A 30x30 panel painting black after s is drawn, or filled, through the panel's own calls. */
	static BufferedImage painted(Shape s, boolean fill) throws ImagePanelException {
		ImagePanel panel = blackPanel(30, 30);
		if (fill) panel.fill(s);
		else panel.draw(s);
		return panel.getBI();
	}

	@Test
	public void drawLineIsBresenhamClippedAndLeavesTheCallersLine() throws ImagePanelException {
		// The five expected pixels plus the 5x3 bounding box prove that no other pixel is set.
		BufferedImage img = painted(new Line2D.Double(0, 0, 4, 2), false);
		int[][] expected = { { 0, 0 }, { 1, 1 }, { 2, 1 }, { 3, 2 }, { 4, 2 } };
		for (int[] p : expected) assertEquals(BLACK, img.getRGB(p[0], p[1]));
		assertEquals(new Rectangle(0, 0, 5, 3), drawn(img));

		// After clipping to the 30x30 image only the diagonal from (0,0) to (5,5) remains, six
		// pixels, and the caller's Line2D still holds its original end points.
		Line2D line = new Line2D.Double(-5, -5, 5, 5);
		img = painted(line, false);
		assertEquals(new Line2D.Double(-5, -5, 5, 5).getP1(), line.getP1());
		assertEquals(new Line2D.Double(-5, -5, 5, 5).getP2(), line.getP2());
		assertEquals(new Rectangle(0, 0, 6, 6), drawn(img));
		for (int i = 0; i < 6; i++) assertEquals(BLACK, img.getRGB(i, i));
		// Clipped at the far edge: 25 to 29 gives a width of 5.
		assertEquals(new Rectangle(25, 25, 5, 5), drawn(painted(new Line2D.Double(25, 25, 35, 35), false)));
		// This line lies wholly above and left of the image, so nothing is drawn.
		assertNull(drawn(painted(new Line2D.Double(-5, -1, -1, -5), false)));
	}

	@Test
	public void drawRectangleMatchesGraphics2DDrawRectAtEveryEdge() throws ImagePanelException {
		// Each case is panel width, panel height, rectangle x, y, w, h; they push the outline past
		// each edge, cover the whole image, and place it wholly outside, e.g. x -8 plus w 7 ends
		// at -1.
		int[][] cases = { { 12, 11, -7, -2, 7, 10 }, { 20, 12, -3, -3, 10, 8 }, { 20, 12, 2, 3, 5, 4 },
				{ 20, 12, 15, 8, 10, 10 }, { 20, 12, -3, 2, 6, 4 }, { 20, 12, 3, -2, 5, 5 },
				{ 20, 12, -1, -1, 21, 13 }, { 20, 12, -8, 4, 7, 3 }, { 20, 12, 20, 0, 3, 3 } };
		for (int[] c : cases) {
			ImagePanel panel = blackPanel(c[0], c[1]);
			panel.draw(new Rectangle2D.Double(c[2], c[3], c[4], c[5]));
			// The reference starts from an equally white panel, and drawRect covers w+1 by h+1
			// pixels.
			BufferedImage expected = new ImagePanel(c[0], c[1]).getBI();
			Graphics2D g = expected.createGraphics();
			g.setColor(Color.BLACK);
			g.drawRect(c[2], c[3], c[4], c[5]);
			assertArrayEquals(pixels(expected), pixels(panel.getBI()), Arrays.toString(c));
		}
	}

	@Test
	public void drawCirclesEllipsesAndOtherShapes() throws ImagePanelException {
		// A diameter of 6 from 7 spans pixels 7 to 13, seven wide, and the centre (10,10) stays
		// white because only the outline is drawn.
		BufferedImage img = painted(new Ellipse2D.Double(7, 7, 6, 6), false);
		assertEquals(new Rectangle(7, 7, 7, 7), drawn(img));
		assertEquals(WHITE, img.getRGB(10, 10));
		img = painted(new Ellipse2D.Double(6, 8, 8, 4), false);
		assertEquals(new Rectangle(6, 8, 9, 5), drawn(img));
		assertEquals(WHITE, img.getRGB(10, 10));
		img = painted(new Polygon(new int[] { 2, 20, 2 }, new int[] { 2, 2, 20 }, 3), false);
		assertEquals(new Rectangle(2, 2, 19, 19), drawn(img));
		assertEquals(WHITE, img.getRGB(5, 5));
	}

	@Test
	public void fillRectanglesCirclesEllipsesAndOtherShapes() throws ImagePanelException {
		// Unlike an outline, a fill covers exactly w by h pixels: 4 * 5 = 20 black.
		BufferedImage img = painted(new Rectangle2D.Double(2, 3, 4, 5), true);
		assertEquals(new Rectangle(2, 3, 4, 5), drawn(img));
		assertEquals(20, Arrays.stream(pixels(img)).filter(p -> p == BLACK).count());
		img = painted(new Ellipse2D.Double(7, 7, 6, 6), true);
		assertEquals(new Rectangle(7, 7, 7, 7), drawn(img));
		assertEquals(BLACK, img.getRGB(10, 10));
		// The corner of the bounding box lies outside the circle, so it stays white.
		assertEquals(WHITE, img.getRGB(7, 7));
		img = painted(new Ellipse2D.Double(6, 8, 8, 4), true);
		assertEquals(new Rectangle(6, 8, 9, 5), drawn(img));
		assertEquals(BLACK, img.getRGB(10, 10));
		// A circle centred on the origin with radius 3 keeps only its quarter from 0 to 3, four
		// pixels each way.
		assertEquals(new Rectangle(0, 0, 4, 4), drawn(painted(new Ellipse2D.Double(-3, -3, 6, 6), true)));
		img = painted(new Polygon(new int[] { 2, 20, 2 }, new int[] { 2, 2, 20 }, 3), true);
		assertEquals(BLACK, img.getRGB(5, 5));
		// (19,19) is beyond the hypotenuse from (20,2) to (2,20), so it stays unfilled.
		assertEquals(WHITE, img.getRGB(19, 19));
	}

	@Test
	public void setBIPixelReplacesInRangePixelsAndIgnoresOthers() throws ImagePanelException {
		ImagePanel panel = new ImagePanel(4, 4);
		// The alpha 0x80 survives, so the pixel is replaced rather than blended over the white.
		panel.setBIPixel(new Point(1, 2), new Color(255, 0, 0, 128));
		assertEquals(0x80FF0000, panel.getBI().getRGB(1, 2));
		// x 4 on a width of 4, and y -1, are out of range; they are skipped without an exception.
		panel.setBIPixel(4, 0, Color.RED);
		panel.setBIPixel(new Point(0, -1), Color.RED);
		assertEquals(new Rectangle(1, 2, 1, 1), drawn(panel.getBI()));
	}

	/**
	 * Bits 8 to 15 hold the row and bits 0 to 7 the column, e.g. (1,2) with alpha 0x40 is
	 * 0x40000201.
	 */
	static BufferedImage numbered(int width, int height, int alpha) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, alpha << 24 | y << 8 | x);
		return img;
	}

	@Test
	public void updateBICopiesTheSourceClippedAtEveryEdge() throws ImagePanelException {
		BufferedImage src = numbered(3, 3, 0x40);
		ImagePanel panel = new ImagePanel(4, 4);
		// At (-1,-2) source (1,2) lands on (0,0) and (2,2) on (1,0); at (3,3) source (0,0) fills
		// the last pixel; the copies at (-3,0) and (4,0) fall wholly outside. Alpha 0x40 is kept,
		// so this is a copy, not a blend.
		panel.updateBI(src, new Point(-1, -2));
		panel.updateBI(src, new Point(3, 3));
		panel.updateBI(src, new Point(-3, 0));
		panel.updateBI(src, new Point(4, 0));
		int[] expected = { 0x40000201, 0x40000202, WHITE, WHITE,
				WHITE, WHITE, WHITE, WHITE,
				WHITE, WHITE, WHITE, WHITE,
				WHITE, WHITE, WHITE, 0x40000000 };
		assertArrayEquals(expected, pixels(panel.getBI()));
	}

	@Test
	public void overlayBlendsBySourceAlphaClippedAndOpaque() throws ImagePanelException {
		// Column 2 is opaque blue and the rest half-transparent black.
		BufferedImage src = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				src.setRGB(x, y, x == 2 ? 0xFF0000FF : 0x80000000);
		// The left two columns are opaque gray 200 and the right two have the same gray with zero
		// alpha.
		BufferedImage target = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				target.setRGB(x, y, x < 2 ? 0xFFC8C8C8 : 0x00C8C8C8);
		ImagePanel panel = new ImagePanel(target);
		// At offset (-1,2), source (1,0) blends onto (0,2), giving 0x63 gray, while opaque source
		// (2,1) replaces (1,3). Pixel (0,1) lies above the source and (2,2) right of it, so both
		// keep their values.
		panel.overlay(src, new Point(-1, 2));
		// A null source changes nothing and throws nothing.
		panel.overlay(null, new Point(0, 0));
		assertEquals(0xFF636363, target.getRGB(0, 2));
		assertEquals(0xFF0000FF, target.getRGB(1, 3));
		assertEquals(0xFFC8C8C8, target.getRGB(0, 1));
		assertEquals(0x00C8C8C8, target.getRGB(2, 2));

		// Source (0,2) lands on the transparent (3,0) and still gives opaque 0x63 gray, so the
		// blend uses the target's RGB and sets alpha to FF whatever the target's alpha was.
		panel.overlay(src, new Point(3, -2));
		assertEquals(0xFF636363, target.getRGB(3, 0));
		assertEquals(0x00C8C8C8, target.getRGB(3, 1));
	}

	@Test
	public void clearBIRectFillsWithTheBackgroundAndRestoresThePaint() throws ImagePanelException {
		ImagePanel panel = new ImagePanel(5, 5);
		panel.setBIBackground(Color.BLUE);
		panel.setBIPaint(Color.RED);
		// The cleared area is exactly 2x3 in the background blue, and the red paint is back
		// afterwards.
		panel.clearBIRect(1, 1, 2, 3);
		assertEquals(new Rectangle(1, 1, 2, 3), drawn(panel.getBI()));
		assertEquals(BLUE, panel.getBI().getRGB(2, 3));
		assertEquals(Color.RED, panel.getBIPaint());
	}

	@Test
	public void drawingStateAppliesToGraphics2DShapesNotToPixelRoutines() throws ImagePanelException {
		ImagePanel panel = blackPanel(20, 20);
		// Stroke width 3, a shift of 5 in x, Src composite, a 10-wide clip and translucent blue
		// all apply to the next Graphics2D shape.
		panel.setBIStroke(new BasicStroke(3));
		panel.setBITransform(AffineTransform.getTranslateInstance(5, 0));
		panel.setBIComposite(AlphaComposite.Src);
		panel.setBIClip(new Rectangle(0, 0, 10, 20));
		panel.setBIPaint(new Color(0, 0, 255, 128));

		panel.draw(new Polygon(new int[] { 0, 10, 0 }, new int[] { 5, 5, 15 }, 3));
		// x runs from 5 to 14, the 10-wide clip moved by the shift; the width-3 stroke widens the
		// y range to 4 to 16. Src writes 0x80 blue over white without blending.
		assertEquals(new Rectangle(5, 4, 10, 13), drawn(panel.getBI()));
		assertEquals(0x800000FF, panel.getBI().getRGB(10, 5));

		// The line's pixels land at x 0 and 3, unshifted, so this line ignores the transform while
		// still taking the paint as it is.
		panel.draw(new Line2D.Double(0, 0, 3, 0));
		assertEquals(0x800000FF, panel.getBI().getRGB(0, 0));
		assertEquals(0x800000FF, panel.getBI().getRGB(3, 0));
	}

	@Test
	public void drawImageGoesThroughTheOp() throws ImagePanelException {
		BufferedImage src = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		src.setRGB(0, 0, RED);
		ImagePanel panel = new ImagePanel(6, 6);
		// Nearest-neighbour scaling by 2 turns the 1x1 red source into a 2x2 block at (3,1).
		panel.drawImage(src, new AffineTransformOp(AffineTransform.getScaleInstance(2, 2), AffineTransformOp.TYPE_NEAREST_NEIGHBOR), 3, 1);
		assertEquals(new Rectangle(3, 1, 2, 2), drawn(panel.getBI()));
		assertEquals(RED, panel.getBI().getRGB(4, 2));
	}

	@Test
	public void setBIAndBorderShowTheImageInsideTheInsets() {
		ImagePanel panel = new ImagePanel(6, 5);
		// Insets are top 2, left 3, bottom 4, right 5: 6 + 3 + 5 = 14 and 5 + 2 + 4 = 11.
		panel.setBorder(new EmptyBorder(2, 3, 4, 5));
		assertEquals(new Dimension(14, 11), panel.getPreferredSize());
		BufferedImage img = numbered(7, 4, 0xFF);
		panel.setBI(img);
		// The preferred and minimum sizes follow the new 7x4 image: 15x10.
		assertEquals(new Dimension(15, 10), panel.getPreferredSize());
		assertEquals(new Dimension(15, 10), panel.getMinimumSize());

		panel.setSize(panel.getPreferredSize());
		panel.setBackground(Color.GREEN);
		BufferedImage screen = new BufferedImage(15, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = screen.createGraphics();
		panel.paint(g);
		g.dispose();
		// (2,1) lies in the top-left inset and (10,6) to the right of and below the image, so both
		// show the component background. The image is painted at the inset offset (3,2).
		assertEquals(Color.GREEN.getRGB(), screen.getRGB(2, 1));
		assertEquals(Color.GREEN.getRGB(), screen.getRGB(10, 6));
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 7; x++)
				assertEquals(img.getRGB(x, y), screen.getRGB(x + 3, y + 2));
	}

	/**
	 * Lets each lambda call the panel's throwing methods so they can sit in one array.
	 */
	interface Call {
		void run(ImagePanel panel) throws Exception;
	}

	@Test
	public void withoutAnImageCallsThrowAndGettersReturnNull() throws ImagePanelException {
		ImagePanel empty = new ImagePanel();
		Call[] calls = { p -> p.draw(new Line2D.Double(0, 0, 1, 1)), p -> p.fill(new Rectangle(0, 0, 1, 1)),
				p -> p.setBIPixel(0, 0, Color.RED), p -> p.setBIPixel(new Point(0, 0), Color.RED),
				p -> p.updateBI(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0)),
				p -> p.overlay(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0)),
				p -> p.clearBIRect(0, 0, 1, 1), p -> p.setBIStroke(new BasicStroke()), p -> p.setBIPaint(Color.RED),
				p -> p.setBIComposite(AlphaComposite.Src), p -> p.setBITransform(new AffineTransform()),
				p -> p.setBIClip(null), p -> p.setBIBackground(Color.RED), p -> p.drawRectangle(0, 0, 1, 1),
				p -> p.fillRectangle(0, 0, 1, 1), p -> p.drawCircle(0, 0, 1), p -> p.fillCircle(0, 0, 1),
				p -> p.drawEllipse(0, 0, 1, 2), p -> p.fillEllipse(0, 0, 1, 2),
				p -> p.drawImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), null, 0, 0) };
		for (Call call : calls) {
			// Every call on a panel without an image throws ImagePanelException with the "ERROR: "
			// prefix.
			ImagePanelException e = assertThrows(ImagePanelException.class, () -> call.run(empty));
			assertTrue(e.getMessage().startsWith("ERROR: "), e.getMessage());
		}
		// The getters return null rather than throwing.
		assertNull(empty.getBIStroke());
		assertNull(empty.getBIPaint());
		assertNull(empty.getBIComposite());
		assertNull(empty.getBITransform());
		assertNull(empty.getBIClip());
		assertNull(empty.getBIGraphics2D());

		ImagePanel panel = new ImagePanel(5, 5);
		// With an image present, a negative width or height gives IllegalArgumentException, not
		// ImagePanelException.
		assertThrows(IllegalArgumentException.class, () -> panel.drawRectangle(0, 0, -1, 2));
		assertThrows(IllegalArgumentException.class, () -> panel.fill(new Rectangle(0, 0, 2, -1)));
	}
}
