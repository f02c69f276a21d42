/*
 * Renders a message box into an off-screen image, with '|'-separated lines and an optional icon
 * beside the first line, and draws it with a progress bar whose filled width comes from remaining.
 * setBounds, setFont, setColors and loadIcon set what show uses, so they come first; draw then
 * paints the last built box on each frame while visible, and hide or release clear it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MessagePopup
{
	/**
	 * Bar state scaled by 1000: the filled width is w - remaining/1000.
	 */
	private int remaining 		= 0;
	private int totalTime 		= 0;
	private int speed		= 0;
	private int x,y,w,h;
	private int imageX, imageY, imageAnchor;
	private int priority 		= 0;
	private boolean visible 	= false;
	private String messageText 	= null;
	private Font f  							= null;
	private Image icon 							= null;
	private Image messageBox 					= null;
	private int colorText = 0;
	private int background = 0xffffff;
   
   public MessagePopup()
   { // Metodo costruttore
	   visible	= false;
   }
   
   final void draw(Graphics g)
   {
	   if(visible)
	   {
		   g.setColor(colorText);
		   if(remaining > 0)
		   {
			   g.drawRect(x, y, w, h);
			   g.fillRect(x, y, w - remaining/1000, h);
		   }
		   if(messageBox != null)
			   g.drawImage(messageBox, imageX,imageY,imageAnchor);
	   } 
   }
   
   public final void setBounds(int x, int y, int w, int h)
   {
	   this.x = x;
	   this.y = y;
	   this.w = w;
	   this.h = h;
   }

   public final void setImagePosition(int x, int y, int pos)
   {
	   imageX = x;
	   imageY = y;
	   imageAnchor = pos;
   }
   
   public final void setFont(Font f)
   {
   	this.f = f;
   }


   public final void setColors(int bg, int text, int titleBackgroundColor)
   {
	   background = bg;
	   colorText = text;
   }
   
   /**
    * With no text, time or image it only hides. For totalSeconds > 0 the bar starts one step in: w
    * 40 and 4 seconds give speed 10000 and remaining 30000, so draw fills 10 pixels. A negative
    * totalSeconds sets a fixed percentage of the last totalTime. Priority is at least 1.
    */
   public final void show(String messageText, int totalSeconds, boolean withDefaultImage, int priority)
   {
	   this.priority = (priority > 0 ? priority : 1);
	   if(totalSeconds == 0 && messageText == null && !withDefaultImage)
	   {
		   hide();
	   }
	   else
	   { // Visualizza il messaggio
		   if(totalSeconds > 0)
		   {
			   speed = w*1000/totalSeconds;
			   remaining = w*1000 - speed;
			   totalTime = remaining;
		   }
		   boolean imageOk = (withDefaultImage && icon != null);
		   // A null text keeps the stored one, but the box is rebuilt only when new text is given.
		   if(messageText != null)
			   this.messageText = new String(messageText);
		   if(totalSeconds < 0)
			   setProgress(totalSeconds * - 1);
		   int x 			= 0;
		   int y 			= 0;
		   int fontHeight 	= 0;

		   messageBox = null;
		   if(this.messageText == null)
		   { // Solo immagine
			   if(imageOk)
			   {
				   messageBox = icon;
			   }
		   }
		   else if(messageText != null)
		   {
			   fontHeight 					= f.getHeight();
			   int wrapLeft				= 2;
			   int precChar 				= 0;
			   int currentChar 			= 0;
			   int borderW 					= 0;
			   int borderH 					= 4;
			   // Le righe sono separate da '|'
			   while(currentChar < this.messageText.length())
			   {
				   currentChar = this.messageText.indexOf("|",precChar);
				   if(currentChar < 0)
					   currentChar = this.messageText.length(); // Ultima riga
				   int lineWidth = f.stringWidth(this.messageText.substring(precChar, currentChar));
				   if(imageOk && precChar == 0)
				   { // Immagine ok
					   lineWidth += icon.getWidth();
					   borderH+=icon.getHeight() - fontHeight;
				   }
				   if(lineWidth + 4 > borderW)
					   borderW = 4 + lineWidth;
				   precChar = currentChar + 1;
				   borderH += fontHeight;
			   }
			   messageBox = Image.createImage(borderW,borderH);
			   precChar 	= 0;
			   currentChar  = 0;
			   Graphics dialog = messageBox.getGraphics();
			   dialog.setColor(background);
			   dialog.fillRect(0,0, borderW,borderH);
			   // The first baseline sits under the icon, or one font height down; lines are
			   // bottom-anchored and later lines start at x 2.
			   if(imageOk)
			   { // Con icona
				   dialog.drawImage(icon,2,2, Graphics.TOP | Graphics.LEFT);
				   y = 2 + icon.getHeight();
				   x = 2 + (icon.getWidth()+1);
			   }
			   else
			   { // No immagine
				   y = 2 + fontHeight;
				   x = 2;
			   }
			   dialog.setFont(f);
			   dialog.setColor(colorText);
			   while(currentChar < this.messageText.length())
			   {
				   currentChar = this.messageText.indexOf("|",precChar);
				   if(currentChar < 0)
				   {
					   currentChar = this.messageText.length(); // Ultima riga
				   }
				   dialog.drawString(this.messageText.substring(precChar, currentChar), x, y, Graphics.LEFT | Graphics.BOTTOM);
				   precChar = currentChar + 1;
				   y += fontHeight;
				   x = wrapLeft;
			   } // while(currentChar < messageText.length())
		   }
		   visible	= true;
	   }
   }
   
   /**
    * perc above 0 sets the bar directly, e.g. totalTime 30000 and 50 give remaining 15000; 0
    * clears remaining.
    */
   private void setProgress(int perc)
   {
	   if(perc > 0)
	   { // Lo si setta su di un valore fisso
		   remaining 	= totalTime - (totalTime*perc)/100;
	   }
	   else if(perc == 0)
	   { // Istantaneamente resettata
		   remaining = 0;
	   }
	   else // < 0
	   { // Si aumenta sulla percentuale precedente
		   perc =  perc * -1;
		   int percPrecedente = remaining*100/totalTime;
		   percPrecedente += perc;
		   if(percPrecedente > 100) percPrecedente = 100;
		   remaining 		= totalTime - (totalTime*percPrecedente)/100;
	   }
   }
   
   public final void loadIcon(String nomeFile)
   { // Carica l'icona
	   try
	   {
		   icon = Image.createImage(nomeFile);
	   }
	   catch(Exception e)
	   {
		   icon = null;
	   }
   }
   
   /**
    * Resets timing, text and priority but keeps the loaded icon and box image; release also drops
    * the images.
    */
   public final void hide()
	{ // Nascondo e azzero
		visible = false;
		remaining = 0;
		totalTime = 0;
		messageText = null;
		priority = 0;
	}
	
	public final boolean isVisible()
	{
		return visible;
	}
   
   public final int getPriority()
   {
	   return priority;
   }
   
   public final synchronized void release()
	{
		visible	= false;
		messageText 	= null;
		messageBox  		= null;
		icon 		= null;
	}
}
