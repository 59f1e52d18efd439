/*
 * Cuts a sprite-sheet image into equal frames and draws the current frame centred on a stored
 * position, while collisions are tested against a separate rectangle. setImage derives the frame,
 * row and column counts from the sheet and frame sizes. paint clips drawing to one frame-sized
 * cell and shifts the whole sheet so that the selected frame falls inside it. prevFrame and
 * nextFrame wrap at both ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int frameIndex;
	private int frameCount;
	private int rowCount;
	private int columnCount;
	private int offsetX;
	private int offsetY;
	private int x;
	private int y;
	private Rect sprite;	
	private Rect boundsA;
	private Rect boundsB;
	

	AnimatedSprite(Image image, int imageWidth, int imageHeight) {
		setImage(image,imageWidth,imageHeight);
		offsetX = 0;
		offsetY = 0;
		x = 0;
		y = 0;
		frameIndex = 0;
		boundsA = new Rect(0,0,0,0);
		boundsB = new Rect(0,0,0,0);
		sprite = new Rect(0,0,1,1);
	}

	void release() {		
		boundsA = null;
		boundsB = null;
		sprite = null;
		System.gc();
	}
	
	boolean collidesWith(AnimatedSprite s) {
    	computeBounds(boundsA);
		s.computeBounds(boundsB);
		return boundsA.intersects(boundsB);
	}

	void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	int getFrameIndex() {
		return frameIndex;
	}

	int getZero() {
		return 0;
	}

	int	getFrameCount() {
		return frameCount;
	}

	int getOffsetX() {
		return offsetX;
	}

	int getOffsetY() {
		return offsetY;
	}
	
	int getX() {
		return x;
	}

	int getFrameWidth() {
		return frameWidth;
	}
	
	int getFrameHeight() {
		return frameHeight;
	}
	
	int getY()
	{
		return y;
	}
	
    /**
     * Centres a box with the sprite rect's width and height on x,y; the frame size plays no part
     * in it.
     */
    public void computeBounds(Rect dst) {
		int l = x - sprite.width()/2;
		int t = y - sprite.height()/2;
        dst.setBounds(l, t, l + sprite.width(), t + sprite.height());
    }

	void paint(Graphics g) {
		
		int offset = 0;
		int writeX = x - frameWidth/2;
		int writeY = y - frameHeight/2;
		if (writeX < 0) {
			offset = -writeX;
			writeX = 0;
		}
		// If the frame would start left of x=0, the clip starts at 0 and is narrowed by the
		// overhang; the image position below still uses the unclamped left edge.
		g.setClip(writeX,writeY,frameWidth-offset, frameHeight);
		// Frames are numbered row by row: frameIndex 5 with 4 columns is column 1, row 1, so the
		// sheet is drawn one frame width and one frame height up-left of the cell.
		g.drawImage(image,x-frameWidth/2 -frameIndex%columnCount*frameWidth, y-frameHeight/2 - frameIndex/columnCount*frameHeight, Graphics.LEFT | Graphics.TOP);
	}

	void prevFrame() {
		if (frameIndex > 0)
			frameIndex--;
		else
			frameIndex = frameCount-1;
	}

	void nextFrame() {
		if (frameIndex < frameCount - 1)
			frameIndex++;
		else
			frameIndex = 0;
	}

	void setFrameIndex(int m) {
		frameIndex = m;
	}

	void setImage(Image i, int imageWidth, int imageHeight) {
		image = i;
		frameWidth = imageWidth;
		frameHeight = imageHeight;
		// For example, a 64x32 sheet with 16x16 frames gives 4*2=8 frames, 2 rows and 4 columns.
		frameCount = (image.getWidth() / imageWidth) * (image.getHeight() / imageHeight);
		rowCount = image.getHeight() / imageHeight;
		columnCount = frameCount / rowCount;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Stores the point minus the setOffset values, unlike setPosition, which stores it as given.
	 */
	void placeAt(int x, int y) {
		this.x = x-offsetX;
		this.y = y-offsetY;
	}
}
