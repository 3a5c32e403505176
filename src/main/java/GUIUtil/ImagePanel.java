/*
 * Keeps an image plus a Graphics2D made from it, lets callers draw into that image, and paints it
 * inside the panel's border insets. The line, rectangle, circle and ellipse routines write pixels
 * directly with setRGB in g2's current color, so g2's stroke, transform, composite and clip do not
 * affect them. Other shapes and drawImage go through g2 and do use those settings. The fields bi
 * and g2 are assigned together by the constructors and setBI, and the drawing methods throw
 * ImagePanelException when there is no image. None of the drawing methods calls repaint; they only
 * change the image.
 */
package GUIUtil;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class ImagePanel extends JPanel {
	/**
	 * The image that is drawn on and painted. It is null only after the no-argument constructor,
	 * until setBI is called.
	 */
	protected BufferedImage bi = null;
	/**
	 * Graphics created from bi. The pixel routines read only its color, and the get/set wrappers
	 * below read or change its state.
	 */
	protected Graphics2D g2 = null;
	
	/**
	 * Creates an empty 50x50 panel with no image. Until setBI is called, the getters return null
	 * and the drawing calls throw ImagePanelException.
	 */
	public ImagePanel() {
		this.setPreferredSize(new Dimension(50,50));
		this.bi = null;
		this.g2 = null;
	}

	/**
	 * Wraps the caller's image, so drawing here changes that same image object.
	 */
	public ImagePanel(BufferedImage bi) {
		this.bi = bi;
		this.g2 = bi.createGraphics();
		this.setPreferredSize(new Dimension(bi.getWidth(),bi.getHeight()));
		this.setMinimumSize(new Dimension(bi.getWidth(),bi.getHeight()));
	}
	
	public ImagePanel(Dimension dimBI) {
		// Creates a new ARGB image and clears it to white. Because the background is set to white,
		// clearBIRect also uses white until setBIBackground changes it.
		this.bi = new BufferedImage(dimBI.width, dimBI.height, BufferedImage.TYPE_INT_ARGB);
		this.g2 = bi.createGraphics();
		this.g2.setBackground(Color.WHITE);
		this.g2.clearRect(0, 0, dimBI.width, dimBI.height);
		Dimension dim = new Dimension(dimBI);
		this.setPreferredSize(dim);
		this.setMinimumSize(dim);
	}

	public ImagePanel(int width, int height) {
		this.bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		this.g2 = bi.createGraphics();
		this.g2.setBackground(Color.WHITE);
		this.g2.clearRect(0, 0, width, height);
		Dimension dim = new Dimension(width, height);
		this.setPreferredSize(dim);
		this.setMinimumSize(dim);
	}
	
	/**
	 * Copies the source pixels over this image with their top-left corner at upLft, replacing the
	 * old values with no blending. Only the part that overlaps this image is copied. For example,
	 * with upLft (-3,5), a 10x10 source and a 100x100 image, target columns 0..6 take source
	 * columns 3..9, and target rows 5..14 take source rows 0..9.
	 */
	public void updateBI(BufferedImage bi,Point upLft) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		// The source starts past the right or bottom edge, so nothing overlaps.
		if (upLft.x >= this.bi.getWidth() || upLft.y >= this.bi.getHeight())
			return;
		if ((upLft.x+bi.getWidth())<0 || (upLft.y+bi.getHeight())<0)
			return;

		// xMin/yMin is the first target pixel. xOffset/yOffset is how many source pixels lie off
		// the left or top edge. xMax/yMax is the exclusive target end, clamped to the image size.
		int xMin=0,yMin=0,xOffset=0,yOffset=0;
		int xMax=upLft.x+bi.getWidth();
		int yMax=upLft.y+bi.getHeight();
		if (xMax>=this.bi.getWidth()) xMax = this.bi.getWidth();
		if (yMax>=this.bi.getHeight()) yMax = this.bi.getHeight();
		if (upLft.x>xMin) xMin = upLft.x;
		if (upLft.y>yMin) yMin = upLft.y;
		if (upLft.x<0) xOffset = -upLft.x;
		if (upLft.y<0) yOffset = -upLft.y;
		
		for (int y=yMin;y<yMax;y++)
			for (int x=xMin;x<xMax;x++)
				this.bi.setRGB(x, y, bi.getRGB(x-xMin+xOffset, y-yMin+yOffset));
	}
	
	/**
	 * Blends the source over this image at upLft using each source pixel's alpha. The clipping and
	 * offset math is the same as in updateBI. A null source does nothing.
	 */
	public void overlay(BufferedImage bi,Point upLft) throws ImagePanelException {
		if (bi==null) return;
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		if (upLft.x >= this.bi.getWidth() || upLft.y >= this.bi.getHeight())
			return;
		if ((upLft.x+bi.getWidth())<0 || (upLft.y+bi.getHeight())<0)
			return;

		int xMin=0,yMin=0,xOffset=0,yOffset=0;
		int xMax=upLft.x+bi.getWidth();
		int yMax=upLft.y+bi.getHeight();
		if (xMax>=this.bi.getWidth()) xMax = this.bi.getWidth();
		if (yMax>=this.bi.getHeight()) yMax = this.bi.getHeight();
		if (upLft.x>xMin) xMin = upLft.x;
		if (upLft.y>yMin) yMin = upLft.y;
		if (upLft.x<0) xOffset = -upLft.x;
		if (upLft.y<0) yOffset = -upLft.y;
		
		for (int y=yMin;y<yMax;y++)
			for (int x=xMin;x<xMax;x++) {
				int rgb1 = this.bi.getRGB(x, y);
				int rgb2 = bi.getRGB(x-xMin+xOffset, y-yMin+yOffset);
				// Gives a weight from 0 to 1 from the source alpha byte. For example, a target red
				// of 200 and a source red of 100 with alpha 128 (weight about 0.502) give
				// (int)(99.6+50.2) = 149.
				float alpha = (rgb2>>>24)/255.0f;
				int r = (int)( ((rgb1>>>16)&0xff)*(1.0f-alpha) + ((rgb2>>>16)&0xff)*alpha );
				int g = (int)( ((rgb1>>>8)&0xff)*(1.0f-alpha) + ((rgb2>>>8)&0xff)*alpha );
				int b = (int)( (rgb1&0xff)*(1.0f-alpha) + (rgb2&0xff)*alpha );
				// The blended pixel is always fully opaque, whatever the target alpha was.
				int rgb3 = 0xff<<24 | r<<16 | g<<8 | b;
				this.bi.setRGB(x, y, rgb3);
			}
	}

	public BufferedImage getBI() {
		return this.bi;
	}
	
	/**
	 * Replaces the image and creates a new g2 for it, so stroke, paint and other settings made on
	 * the old g2 are not carried over. The sizes include the current border insets.
	 */
	public void setBI(BufferedImage bi) {
		this.bi = bi;
		this.g2 = bi.createGraphics();
		Insets inset = this.getInsets();
		Dimension dim = new Dimension(bi.getWidth()+inset.left+inset.right,bi.getHeight()+inset.top+inset.bottom);
		this.setPreferredSize(dim);
		this.setMinimumSize(dim);
	}

	@Override
	public void setBorder(Border border) {
		super.setBorder(border);
		Insets inset = this.getInsets();
		Dimension dim = null;
		if (this.bi!=null)
			dim = new Dimension(this.bi.getWidth()+inset.left+inset.right,this.bi.getHeight()+inset.top+inset.bottom);
		else
			dim = new Dimension(inset.left+inset.right,inset.top+inset.bottom);
		this.setPreferredSize(dim);
		this.setMinimumSize(dim);
	}
	
	/**
	 * The getters return null when there is no graphics. The setters throw instead.
	 */
	public Stroke getBIStroke() {
		if (g2==null) return null;
		return g2.getStroke();
	}
	
	public void setBIStroke(Stroke s) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		g2.setStroke(s);
	}
	
	public Paint getBIPaint() {
		if (g2==null) return null;
		return g2.getPaint();
	}
	
	public void setBIPaint(Paint p) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		g2.setPaint(p);
	}
	
	public Composite getBIComposite() {
		if (g2==null) return null;
		return g2.getComposite();
	}
	
	public void setBIComposite(Composite c) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		g2.setComposite(c);
	}
	
	public AffineTransform getBITransform() {
		if (g2==null) return null;
		return g2.getTransform();
	}
	
	public void setBITransform(AffineTransform tx) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		g2.setTransform(tx);
	}
	
	public Shape getBIClip() {
		if (g2==null) return null;
		return g2.getClip();
	}
	
	public void setBIClip(Shape s) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		g2.setClip(s);
	}
	
	public void setBIBackground(Color color) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		g2.setBackground(color);
	}

	/**
	 * Fills the rectangle with fillRectangle while the paint is set to the background color, then
	 * restores the previous paint so later drawing is not affected.
	 */
	public void clearBIRect(int x, int y, int width, int height) throws ImagePanelException {
		if (this.g2==null) {
			ImagePanelException e = new ImagePanelException("ERROR: null BufferedImage");
			throw e;
		}
		Paint oldPaint = g2.getPaint();
		g2.setPaint(g2.getBackground());
		fillRectangle(x,y,width,height);
		g2.setPaint(oldPaint);
	}
	
	public Graphics2D getBIGraphics2D() {
		return this.g2;
	}

	/**
	 * Sends Line2D, Ellipse2D and Rectangle2D to the pixel routines, with coordinates truncated to
	 * int. For example, an ellipse at (10,10) of size 20x20 gives a=b=10 and becomes
	 * drawCircle(20,20,10). Any other shape goes to g2.draw.
	 */
	public void draw(Shape s) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing on a null BufferedImage");
			throw e;
		}
		if (s instanceof Line2D) {
			this.drawLine((Line2D)s);
		} else if (s instanceof Ellipse2D) {
			// The half-width and half-height are truncated, so sizes 21 and 20 both give 10 and
			// are drawn as a circle.
			int a = (int)(((Ellipse2D)s).getWidth()/2.0);
			int b = (int)(((Ellipse2D)s).getHeight()/2.0);
			if (a==b)
				this.drawCircle((int)((Ellipse2D)s).getCenterX(), (int)((Ellipse2D)s).getCenterY(), a);
			else
				this.drawEllipse((int)((Ellipse2D)s).getCenterX(), (int)((Ellipse2D)s).getCenterY(), a, b);
		} else if (s instanceof Rectangle2D) {
			this.drawRectangle((int)((Rectangle2D)s).getX(), (int)((Rectangle2D)s).getY(), (int)((Rectangle2D)s).getWidth(), (int)((Rectangle2D)s).getHeight());
		} else {
			this.g2.draw(s);
		}
	}

	/**
	 * Same dispatch as draw, but there is no Line2D case, so lines are filled through g2.
	 */
	public void fill(Shape s) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing on a null BufferedImage");
			throw e;
		}
		if (s instanceof Ellipse2D) {
			int a = (int)(((Ellipse2D)s).getWidth()/2.0);
			int b = (int)(((Ellipse2D)s).getHeight()/2.0);
			if (a==b)
				this.fillCircle((int)((Ellipse2D)s).getCenterX(), (int)((Ellipse2D)s).getCenterY(), a);
			else
				this.fillEllipse((int)((Ellipse2D)s).getCenterX(), (int)((Ellipse2D)s).getCenterY(), a, b);
		} else if (s instanceof Rectangle2D) {
			this.fillRectangle((int)((Rectangle2D)s).getX(), (int)((Rectangle2D)s).getY(), (int)((Rectangle2D)s).getWidth(), (int)((Rectangle2D)s).getHeight());
		} else {
			this.g2.fill(s);
		}
	}

	public void setBIPixel(Point pt, Color c) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Painting pixel on a null BufferedImage");
			throw e;
		}
		// Points outside the image are skipped without error. This lets the circle and ellipse
		// routines plot points that fall off the edge.
		if (pt.x<0 || pt.x>=this.bi.getWidth() || pt.y<0 || pt.y>=this.bi.getHeight()) return;
		bi.setRGB(pt.x, pt.y, c.getRGB());
	}

	public void setBIPixel(int x, int y, Color c) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Painting pixel on a null BufferedImage");
			throw e;
		}
		if (x<0 || x>=this.bi.getWidth() || y<0 || y>=this.bi.getHeight()) return;
		bi.setRGB(x, y, c.getRGB());
	}
	
	/**
	 * Cohen-Sutherland outcode: 0x8 is left of x=0, 0x4 is at or past the width, 0x2 is above y=0,
	 * 0x1 is at or past the height. Zero means the point is inside.
	 */
	protected byte getCode(Point2D p) {
		byte code = 0x0;
		if (p.getX()<0) code |= 0x8;
		else if (p.getX()>=this.bi.getWidth()) code |= 0x4;
		if (p.getY()<0) code |= 0x2;
		else if (p.getY()>=this.bi.getHeight()) code |= 0x1;
		return code;
	}

	/**
	 * Clip a line to the drawing area using the Cohen-Sutherland algorithm.
	 */
	protected boolean clipLine(Line2D line) {
		// Works on the endpoint objects returned by getP1/getP2 and writes them back with setLine,
		// so the caller must pass a line it is allowed to change. drawLine passes a clone.
		Point2D[] points = new Point2D[2];
		byte[] pCodes = new byte[2];
		points[0] = line.getP1();
		points[1] = line.getP2();
		
		pCodes[0] = this.getCode(points[0]);
		pCodes[1] = this.getCode(points[1]);
		
		// Trivially Accept
		if ((pCodes[0]|pCodes[1])==0x0) return true;
		// Trivially Reject
		if ((pCodes[0]&pCodes[1])!=0x0) return false;
		
		 // The deltas come from the unclipped endpoints, so each intersection below is found on
		 // the original line. The right and bottom edges clip to width-1 and height-1.
		 double deltaX = points[1].getX()-points[0].getX();
		 double deltaY = points[1].getY()-points[0].getY();
		 
		 double xMax = this.bi.getWidth()-1;
		 double yMax = this.bi.getHeight()-1;
		 
		 for (int i=0; i<2; i++)
			 if (pCodes[i]!=0) {
				 if ((pCodes[i]&0x8)!=0) {
					 // Moves the point to x=0 using y = y0 + dy*(0-x0)/dx. The y test that follows
					 // can move it again when the point was outside on both axes.
					 points[i].setLocation(0, points[0].getY()+(deltaY*(-points[0].getX()))/deltaX);
				 } else if ((pCodes[i]&0x4)!=0) {
					 points[i].setLocation(xMax, points[0].getY()+(deltaY*(xMax-points[0].getX()))/deltaX);
				 }

				 if ((pCodes[i]&0x2)!=0) {
					 points[i].setLocation(points[0].getX()+(deltaX*(-points[0].getY()))/deltaY, 0);
				 } else if ((pCodes[i]&0x1)!=0) {
					 points[i].setLocation(points[0].getX()+(deltaX*(yMax-points[0].getY()))/deltaY, yMax);
				 }
			 }
		
		line.setLine(points[0], points[1]);
		
		return true;
	}

	/**
	 * Bresenham line algorithm on a clipped copy of the line.
	 */
	public void drawLine(Line2D l) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing line on a null BufferedImage");
			throw e;
		}
		// Clipping is done on a clone so the caller's line is not changed.
		Line2D line = (Line2D)l.clone();
		if (!this.clipLine(line)) return;
		
		int x1 = (int)line.getP1().getX();
		int y1 = (int)line.getP1().getY();
		int x2 = (int)line.getP2().getX();
		int y2 = (int)line.getP2().getY();
		int x = x1;
		int y = y1;
		int deltax = Math.abs(x2 - x1);
		int deltay = Math.abs(y2 - y1);
		int xinc1,xinc2,yinc1,yinc2;

		// Each step adds xinc2/yinc2. When the error term wraps, xinc1/yinc1 also adds one step on
		// the minor axis.
		if (x2 >= x1) {
			xinc1 = 1;
			xinc2 = 1;
		} else {
			xinc1 = -1;
			xinc2 = -1;
		}

		if (y2 >= y1) {
			yinc1 = 1;
			yinc2 = 1;
		} else {
			yinc1 = -1;
			yinc2 = -1;
		}

		int den,num,numadd,numpixels;

		// The axis with the larger delta is the major axis and moves on every pixel. The other
		// axis moves when num reaches den. For example, (0,0)-(4,2) plots
		// (0,0),(1,1),(2,1),(3,2),(4,2).
		if (deltax >= deltay) {
			xinc1 = 0;
			yinc2 = 0;
			den = deltax;
			num = deltax >> 1;
			numadd = deltay;
			numpixels = deltax;
		} else {
			xinc2 = 0;
			yinc1 = 0;
			den = deltay;
			num = deltay >> 1;
			numadd = deltax;
			numpixels = deltay;
		}

		// Runs numpixels+1 times, so both endpoints are drawn.
		for (int curpixel = 0; curpixel <= numpixels; curpixel++) {
			this.setBIPixel(x, y, this.g2.getColor());     /* Draw the current pixel */
			num += numadd;
			if (num >= den) {
				num -= den;
				x += xinc1;
				y += yinc1;
			}
			x += xinc2;
			y += yinc2;
		}
	}

	/**
	 * Draws an outline from ulX to ulX+width and ulY to ulY+height, both ends included, so it
	 * covers width+1 by height+1 pixels. Sides that lie outside the image are skipped. Negative
	 * sizes throw IllegalArgumentException.
	 */
	public void drawRectangle(int ulX, int ulY, int width, int height) throws ImagePanelException, IllegalArgumentException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing line on a null BufferedImage");
			throw e;
		}
		if (width<0 || height<0) {
			IllegalArgumentException e = new IllegalArgumentException("Error: width and height must be positive");
			throw e;
		}

		if (ulX>=this.bi.getWidth() || ulY>=this.bi.getHeight()) return;
		if ((ulX+width)<0 || (ulY+height)<0) return;
		// don't draw rectangles bigger than drawaing surface!!
		if (ulX<0 && ulY<0) {
			// When the rectangle is larger than the image on all four sides, none of its edges can
			// be seen.
			if ( (ulX+width)>=this.bi.getWidth() && (ulY+height)>=this.bi.getHeight() ) return;
		}
		
		int minX=0,minY=0,maxX=0,maxY=0;
		int color = this.g2.getColor().getRGB();
		// These outcodes decide which edges to skip. A top-left code with 0x2 means the top is
		// above the image, and 0x8 means the left side is left of it. A bottom-right code with 0x1
		// or 0x4 means the bottom or right side is past the edge.
		byte ulCode = this.getCode(new Point(ulX,ulY));
		byte lrCode = this.getCode(new Point(ulX+width,ulY+height));

		// draw top
		if (ulX>0) minX = ulX;
		// The limits are clamped to the image, so a partly visible edge is drawn only over its
		// visible part. For example, ulX=-5, ulY=10 and a size of 20x5 on a 100x100 image give a
		// top and bottom of x 0..15 and a right side at x=15, with no left side.
		maxX = ulX+width;
		if (maxX>=bi.getWidth()) maxX = bi.getWidth()-1;
		if (ulY>0) minY = ulY;
		maxY = ulY+height;
		if (maxY>=bi.getHeight()) maxY = bi.getHeight()-1;
		
		if ((ulCode&0x2)==0) {
			for (int i=minX;i<=maxX;i++)
				this.bi.setRGB(i, minY, color);
		}
		// draw bottom
		if ((lrCode&0x1)==0) {
			for (int i=minX;i<=maxX;i++)
				this.bi.setRGB(i, maxY, color);
		}
		// draw left side
		if ((ulCode&0x8)==0) {
			for (int i=minY;i<=maxY;i++)
				this.bi.setRGB(minX, i, color);
		}
		// draw right side
		if ((lrCode&0x4)==0) {
			for (int i=minY;i<=maxY;i++)
				this.bi.setRGB(maxX, i, color);
		}
	}

	/**
	 * Fills width by height pixels, with the end excluded (ulX=2, width=3 fills columns 2..4). A
	 * width or height of 0 draws nothing. The area is clamped to the image.
	 */
	public void fillRectangle(int ulX, int ulY, int width, int height) throws ImagePanelException, IllegalArgumentException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing line on a null BufferedImage");
			throw e;
		}
		if (width<0 || height<0) {
			IllegalArgumentException e = new IllegalArgumentException("Error: width and height must be positive");
			throw e;
		}

		if (ulX>=this.bi.getWidth() || ulY>=this.bi.getHeight()) return;
		if ((ulX+width)<0 || (ulY+height)<0) return;
		
		int minX=0,minY=0,maxX=0,maxY=0;
		int color = this.g2.getColor().getRGB();

		// draw rectangle
		if (ulX>0) minX = ulX;
		maxX = ulX+width-1;
		if (maxX>=bi.getWidth()) maxX = bi.getWidth()-1;
		if (ulY>0) minY = ulY;
		maxY = ulY+height-1;
		if (maxY>=bi.getHeight()) maxY = bi.getHeight()-1;
		
		for (int i=minY;i<=maxY;i++)
			for (int j=minX;j<=maxX;j++)
				this.bi.setRGB(j, i, color);
	}

	/**
	 * Midpoint circle. Each step plots eight symmetric points for one octant offset (x,y),
	 * starting at (r,0), with decision value d = 1-r. y goes up by one each step, and x goes down
	 * when d is not negative. The loop ends when x < y.
	 */
	public void drawCircle(int x1, int y1, int r) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing circle on a null BufferedImage");
			throw e;
		}
		int x, y, d;

		x = r;
		y = 0;
		d = 1 - r;

		while( x >= y) {
			this.setBIPixel(x1+x, y1+y, this.g2.getColor());
			this.setBIPixel(x1+y, y1+x, this.g2.getColor());
			this.setBIPixel(x1+y, y1-x, this.g2.getColor());
			this.setBIPixel(x1+x, y1-y, this.g2.getColor());
			this.setBIPixel(x1-x, y1-y, this.g2.getColor());
			this.setBIPixel(x1-y, y1-x, this.g2.getColor());
			this.setBIPixel(x1-y, y1+x, this.g2.getColor());
			this.setBIPixel(x1-x, y1+y, this.g2.getColor());
			y += 1;
			if( d < 0 ) d += (y << 1) + 1;
			else {
				x -= 1;
				d += ((y - x) << 1) + 1;
			}
		}
	}

	/**
	 * Midpoint ellipse outline, drawn in two halves by symmetry.
	 */
	public void drawEllipse(int x1, int y1, int a, int b) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing ellipse on a null BufferedImage");
			throw e;
		}
    int a2 = a*a, b2 = b*b;
    int fa2 = a2 << 2,fb2 = b2 << 2;
    int x,y,sigma;

    /* first half */
    for (x = 0, y = b, sigma = (b2 << 1) + a2*(1 - (b << 1)); b2*x <= a2*y; x++) {
			this.setBIPixel(x+x1, y+y1, this.g2.getColor());
			this.setBIPixel(-x+x1, y+y1, this.g2.getColor());
			this.setBIPixel(-x+x1, -y+y1, this.g2.getColor());
			this.setBIPixel(x+x1, -y+y1, this.g2.getColor());

      if (sigma >= 0) {
        sigma += fa2 * (1 - y);
        y--;
      }
      sigma += b2 * ((x << 2) + 6);
    }

    /* second half */
    for (x = a, y = 0, sigma = (a2 << 1) + b2*(1 - (a << 1)); a2*y <= b2*x; y++) {
			this.setBIPixel(x+x1, y+y1, this.g2.getColor());
			this.setBIPixel(-x+x1, y+y1, this.g2.getColor());
			this.setBIPixel(-x+x1, -y+y1, this.g2.getColor());
			this.setBIPixel(x+x1, -y+y1, this.g2.getColor());

    	if (sigma >= 0) {
        sigma += fb2 * (1 - x);
        x--;
      }
      sigma += a2 * ((y << 2) + 6);
    }
	}

	/**
	 * Draws row y from x1 to x2 inclusive, clipped to the image. It does not check for a null
	 * image, so callers must do that. When x1 > x2, the loop draws nothing.
	 */
	protected void drawHorizontalLine(int x1, int x2, int y) {
		if (y<0 || y>=this.bi.getHeight()) return;
		if (x2<0 || x1>=this.bi.getWidth()) return; // x1>x2 still has to be dealt with

		if (x1<0) x1=0;
		if (x2>=this.bi.getWidth()) x2 = this.bi.getWidth() - 1;
		int color = this.g2.getColor().getRGB();

		for (int i=x1;i<=x2;i++)
			this.bi.setRGB(i, y, color);
	}

	/**
	 * The same midpoint steps as drawCircle, but each pair of mirrored points is joined by a
	 * horizontal span. Rows are written more than once, which only overwrites the same pixels.
	 */
	public void fillCircle(int x1, int y1, int r) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing circle on a null BufferedImage");
			throw e;
		}
		int x, y, d;

		x = r;
		y = 0;
		d = 1 - r;

		while( x >= y) {
			this.drawHorizontalLine(x1-x, x1+x, y1+y);
			this.drawHorizontalLine(x1-y, x1+y, y1+x);
			this.drawHorizontalLine(x1-x, x1+x, y1-y);
			this.drawHorizontalLine(x1-y, x1+y, y1-x);
			y += 1;
			if( d < 0 ) d += (y << 1) + 1;
			else {
				x -= 1;
				d += ((y - x) << 1) + 1;
			}
		}
	}

	/**
	 * Midpoint ellipse fill, using horizontal spans in two halves by symmetry.
	 */
	public void fillEllipse(int x1, int y1, int a, int b) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing ellipse on a null BufferedImage");
			throw e;
		}
    int a2 = a*a, b2 = b*b;
    int fa2 = a2 << 2,fb2 = b2 << 2;
    int x,y,sigma;

    /* first half */
    for (x = 0, y = b, sigma = (b2 << 1) + a2*(1 - (b << 1)); b2*x <= a2*y; x++) {
			this.drawHorizontalLine(x1-x, x1+x, y+y1);
			this.drawHorizontalLine(x1-x, x1+x, y1-y);
    	if (sigma >= 0) {
        sigma += fa2 * (1 - y);
        y--;
      }
      sigma += b2 * ((x << 2) + 6);
    }

    /* second half */
    for (x = a, y = 0, sigma = (a2 << 1) + b2*(1 - (a << 1)); a2*y <= b2*x; y++) {
			this.drawHorizontalLine(x1-x, x1+x, y1+y);
			this.drawHorizontalLine(x1-x, x1+x, y1-y);
    	if (sigma >= 0) {
        sigma += fb2 * (1 - x);
        x--;
      }
      sigma += a2 * ((y << 2) + 6);
    }
	}

	/**
	 * Goes through g2, so unlike the pixel routines this uses g2's transform, composite and clip.
	 */
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) throws ImagePanelException {
		if (this.bi==null) {
			ImagePanelException e = new ImagePanelException("ERROR: Drawing on a null BufferedImage");
			throw e;
		}
		g2.drawImage(img, op, x, y);
	}

	@Override
	public void paintComponent(Graphics g) {
		// The image is drawn offset by the insets so that it sits inside the border instead of
		// under it. super.paintComponent runs first to paint the background behind it.
		if (bi!=null) {
			Insets inset = this.getInsets();
			super.paintComponent(g);
			g.drawImage(bi, inset.left, inset.top, this);
		} else {
			super.paintComponent(g);
		}
	}
}
