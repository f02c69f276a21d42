/*
 * Holds one animated object drawn from a horizontal strip of equal-width frames, plus public
 * fields that game code reads and writes directly. setFrameImage loads the strip, derives the
 * frame size and sets state 1. A state of n shows frame n-1, and a state of 0 or less hides the
 * sprite. paint clips to one frame and shifts the strip left so the chosen frame lands in the
 * clip, then resets the clip to the view rectangle given in the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------
//	Sprite object
//----------------------------------------------------------------------
final class Sprite {
	private int					width		= 0;
	private int					height		= 0;
	private int					originX		= 0;
	private int					originY		= 0;
	private int					frameCount	= 0;
	private Image				image = null; // Frame strip image
	
	public int					state		= 0;
	public int x, y;
	public int pointX, pointY;
	public int offsetX		 	= 0;
	public int offsetY		 	= 0;
	public int frameWidth 		= 2;
	public int frameHeight		= 2;
	
	public int anchorX, anchorY, directionX, directionY; 
	public int framesLeft,stepFrames,topSpeed,hit=0,hitIndex=0,row=0,column=0,animation=0,speed=0;
	public byte layer=0,mode=0,direction=0;
	public long endsAt=0, queuedAt=0;
	
	
	public boolean visible		= false;

		
	public Sprite( int s_originX, int s_originY, int s_width, int s_height, int anchor, int frameCount ) {	
		width		= s_width;
		height		= s_height;
		originX		= s_originX;
		originY		= s_originY;
	}
		
	public final void paint( Graphics g, int xScroll, int yScroll ) {
		if ( visible ) {
			int drawX = x + offsetX + xScroll;
			int drawY = y + offsetY + yScroll;
			int f = state-1;
			
			// if the graphic object is within the limits of the 
			// visualization window
			if ( (drawX < ((originX + width)-2)) && (drawY < ((originY + height)-2)) ) { 
				if ( image != null ) {
					g.setClip( drawX, drawY, frameWidth, frameHeight );
					// With frameWidth 16 and state 3, f is 2, so the strip starts 32 pixels left
					// of drawX and frame 2 fills the clip.
					g.drawImage( image, drawX - (frameWidth  *  f ), drawY, Graphics.TOP | Graphics.LEFT);
					g.setClip( originX, originY, width, height );
					
				} else {
					// Without an image, a yellow disc with a blue arc is drawn in the frame box
					// instead.
					g.setColor( 0xffff00 );
					g.fillArc( drawX, drawY, frameWidth, frameHeight, 0, 360 );
					g.setColor( 0x0000ff );					
					g.drawArc( drawX, drawY, frameWidth, frameHeight, 80, 120 );
				}
			}
		}
	}
	
		
	public final boolean setFrameImage( Image s_i, int s_frameCount ) {
		frameCount = s_frameCount;
		
		if ( frameCount == 0 ) {
			state	= 0;
			visible	= false;
			return false;
		} 

		try {
			state		= 1;
			image		= s_i;											
			// A strip 64 pixels wide with 4 frames gives a frameWidth of 16; a null image throws
			// here and is caught below.
			frameWidth  = image.getWidth() / frameCount;
			frameHeight = image.getHeight();
			visible		= true;		
			return true;
			
		} catch ( Exception e ) {
			System.out.println( "Oggetto - setImage(img) - Exception "+e+")" );
			image		= null;
			return false;
		}	
	}
	
	
	// Sets the state of the graphic object;
	public final void setState( int s_state ) {
		state = s_state;
		
		if ( state > 0 ) {
			visible = true;
		} else {
			visible = false;
		}
	}
	
	
	public final boolean containsPoint( int s_x, int s_y, int s_width, int s_height, int offset ) {
		// Tests pointX and pointY against a box grown left and up by one frame and shrunk by
		// offset on each side. For example, s_x 10, frameWidth 8, s_width 20 and offset 2 accept
		// pointX from 4 to 28.
		if ( (pointX >= s_x - frameWidth + offset) && 
			 (pointX <= (s_x + s_width) - offset) &&
			 (pointY >= s_y - frameHeight + offset) &&
			 (pointY <= (s_y + s_height) - offset ) ) {
			return true;
		}
		
		return false;
	}

}
