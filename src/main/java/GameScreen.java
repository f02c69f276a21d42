/*
 * Drives the intro, help and cover screens drawn on a shared Canvas, with a worker thread that
 * wakes every delay milliseconds to advance the animation step and, while secondi is nonzero, to
 * run a once-per-second clock. setMode picks the screen: 0 plays the timed intro, 4 shows /cop.png
 * centred, and 3 defers loading of help text until the clock's next tick, when loadText parses one
 * section of a text resource into pages of TextList lines. Keys become action codes that flip help
 * pages or call midlet.continueLoading, and release ends the worker loop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen implements Runnable
{
	// Risorse
	Thread 			thread 				= null;
	private Image	immagineSfondo 		= null;
	private Image	immagineLogo		= null;
	private Image	immagineMain		= null;
	private Vector	helpVector			= null;
    /**
     * Deferred job run by finePreProcesso on the next clock tick; only 3 (load help text) does
     * anything, and it is reset to 0 after each run.
     */
    private byte	delayedAction		= 0;
	/**
	 * 1-based index of the help page shown; helpPageCount is the number of pages in helpVector
	 * once loadText ends.
	 */
	private int		helpPage		= 0; 
	private int		helpPageCount;
	// Grafica
	private int			progress 		= 0;
	/**
	 * Amount taken off progress on each clock tick and on each parsed help line.
	 */
	private int			progressStep 	= 0;
    /**
     * Last key as an action code (2, 4, 5, 6, 8, or 0 for any other key), written by keyPressed
     * and read by stepAction.
     */
    private byte  		keyAction    	= 8; 
    /**
     * Soft-key state: negative hides the label, 0 shows GO!, and a positive value drops by one
     * each second, going from 1 straight to -1.
     */
    private int			count 			= 0; 
    /**
     * Cleared by stop; while false the thread stops stepping and paint draws nothing.
     */
    private boolean		active			= true;
    /**
     * True while images or help text are loading; it blocks stepping, key actions and forwarded
     * commands and makes paint show the wait frame.
     */
    private boolean		loading			= true;
    // Dati
	private Dictionary	texts;
    // Display e comandi
	Canvas canvas;
    private String		statusBar	= null;
    // Riferimenti
	private sgMIDlet	midlet;
    // Var
	private long 		secondi		= 0;
	private int 		coloreRighe;
	/**
	 * Current mode set by setMode: 0 intro, 3 help pages, 4 cover image.
	 */
	private int			schermataDisegnata;
	/**
	 * Animation step advanced by stepIncrement and wrapped past maxSteps; the intro uses it to
	 * choose its phase.
	 */
	private int			steps;
	private int			delay;
	private int			maxSteps;
	private int			coloreSfondo;
    private int			coloreTesto;
    private int			coloreEvidenziato;
 	
    public GameScreen(sgMIDlet midlet, Dictionary LS, Canvas c, int coloreSfondo, int coloreRighe, int coloreTesto, int coloreEvidenziato)
	{
		if(LS != null)
		{ // Dati gia' presenti
			texts  			= LS;
			statusBar	= new String(texts.getEntry(Dictionary.PLEASE_WAIT));
		}
		else
		{ // Carico i dati
			statusBar	= new String("wait ...");
		}
		canvas = c;
		thread = new Thread(this);
		count	= 0;
		schermataDisegnata = 0;
		steps			   = 1;
    	maxSteps		   = 2;
        delay 			   = 100;
		this.midlet			= midlet;
		this.coloreSfondo	= coloreSfondo;
		this.coloreRighe	= coloreRighe;
		this.coloreTesto	= coloreTesto;
        this.coloreEvidenziato	= coloreEvidenziato;
        // Started last so the worker thread only sees fully assigned fields.
        thread.start();
	}
	/**
	 * Loops until release sets thread to null; each pass sleeps delay ms (100 here), steps the
	 * animation only while the screen is shown, active, animated (maxSteps > 0) and not loading,
	 * and ticks the clock while secondi is nonzero. Exceptions are printed and the loop goes on.
	 */
	public final void run()
	{
		while(thread != null)
		{
			try
			{
				Thread.sleep(delay);
				// Determinare le azioni di ogni ''step''
				if(canvas.isShown() && active && maxSteps > 0 && !loading)
	    			{
	    				stepIncrement();
	    			}
	    			if(secondi > 0)
	    			{ // Lavoro diverso ogni secondo ...
	    				orologio(1000); // Mille millisecondi
	    			}
			}
			catch (Exception e)
			{
	    			System.out.println("\n\n Error running MIDlet!!! (disegnaPlayer)\n");
			}
		}
	}
	/**
	 * Acts once per new second. If secondi still holds the marker 1, the deferred job runs first,
	 * then secondi takes the real second count, so the marker fires once. count goes e.g. 3, 2, 1,
	 * -1, and progress loses progressStep per second, clamped at 0.
	 */
	private void orologio(int ms)
	{
		if(secondi != System.currentTimeMillis()/ms)
		{ // Sono passati nuovi secondi
		    	if(secondi == 1)
		    	{ // Fine attesa
		    		finePreProcesso();
		    	}
	    		secondi  = System.currentTimeMillis()/ms;
	    		if(count > 0)
	    		{
	    			count = (count == 1) ? -1 : count - 1;
	    		}
	    		if(progress > 0)
	    		{
	    			progress -= progressStep;
	    			if(progress <= 0) 
	    			{
	    				progress = 0;
		    		}
	    		}
		}
	}
	// Disegna la schermata corrente
   	protected final void paint(Graphics g)
	{
   		Font grande	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
   		Font mezza	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   		if(canvas.isShown() && active)
    	{
   			// The clip is reset to the whole canvas and the size is pushed to the midlet on each
   			// paint, so the drawing below, which uses midlet.screenWidth and screenHeight, matches
   			// the current canvas.
   			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			midlet.setScreenSize(canvas.getWidth(), canvas.getHeight());
	    	if(loading)
	    	{
    			g.setColor(0,0,0);
    			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				drawImage(g, immagineMain, false);
    			g.setColor(255,255,255);
    			g.setFont(grande);
		    	g.drawString(statusBar, canvas.getWidth()/2, canvas.getHeight() - 10, Graphics.HCENTER|Graphics.BOTTOM);
	    	}
	    	else
	    	{
	    		if(schermataDisegnata == 0)
	    		{
	    			// Raising steps to 10 skips steps 1 to 9, so after stepIncrement wraps to 1
	    			// the intro restarts at the logo phase; each phase of 10 steps spans 10 thread
	    			// ticks, except the 30 to 79 phase.
	    			if(steps < 10) steps = 10;
	    			// Intro
	    			if(steps >= 10 && steps < 20)
	    			{ // Logo dello studio
	    				// Azzero lo sfondo dello schermo
	    				g.setColor(0,0,0);
	    				g.fillRect(0,0, midlet.screenWidth, midlet.screenHeight);
						drawImage(g, immagineLogo, false);
		    			g.setColor(255,255,255);
		    			g.setFont(grande);
		    			g.drawString("www.gamestudio.example!", midlet.screenWidth/2, midlet.screenHeight - 10, Graphics.HCENTER|Graphics.BOTTOM);
	    			}
	    			else if(steps >= 20 && steps < 30)
					{ // Presents
	    				// Azzero lo sfondo dello schermo
	    				g.setColor(0,0,0);
						g.fillRect(0,0, midlet.screenWidth, midlet.screenHeight);
	    				// Completo il testo
	    				g.setColor(255,255,255);
	    				g.setFont(mezza);
	    				g.drawString("PRESENTS",midlet.screenWidth/2, midlet.screenHeight/2 - grande.getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					    g.setFont(grande);
						g.drawString("www.gamestudio.example!", midlet.screenWidth/2, midlet.screenHeight - 10, Graphics.HCENTER|Graphics.BOTTOM);
					}
					else if(steps >= 30 && steps < 80)
					{ 
						// Disegno lo sfondo
					    g.setColor(coloreSfondo);
					    g.fillRect(0,0, midlet.screenWidth, midlet.screenHeight);
					    drawImage(g, immagineSfondo, true);
					    drawImage(g, immagineMain, false);
					}
	    			else if(steps >= 80)
					{ // Avviso
						// Disegno lo sfondo
					    g.setColor(coloreSfondo);
					    g.fillRect(0,0, midlet.screenWidth, midlet.screenHeight);
					    drawImage(g, immagineSfondo, true);
		    			g.setFont(grande);
				    	g.setColor(coloreTesto);
				    	g.drawString("version " + "1.0", midlet.screenWidth/2, 10, Graphics.HCENTER|Graphics.TOP);
		    			// Completo il testo
		    			// Adesso il lampeggio ...
				    	g.setFont(mezza);
				    	// The colour follows the parity of steps, so the prompt blinks on every
				    	// step.
				    	if(steps % 2 == 0)
				    		g.setColor(coloreTesto);
				    	else
				    		g.setColor(coloreEvidenziato);
				    	// count 0 shows the prompt; any other count shows the wait text.
				    	if(count == 0)
				    		g.drawString("PRESS [GO!]", midlet.screenWidth/2, midlet.screenHeight/2 - grande.getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				    	else
				    	   g.drawString(statusBar, midlet.screenWidth/2, midlet.screenHeight/2 - grande.getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				    	g.setColor(coloreTesto);
				    	g.setFont(grande);
				    	g.drawString("www.gamestudio.example", midlet.screenWidth/2, midlet.screenHeight - 15, Graphics.HCENTER|Graphics.BOTTOM);
				    }
	    		}
	    		else if(schermataDisegnata == 3)
	    		{ // Istruzioni
		    		g.setColor(coloreSfondo);
		    		g.fillRect(0,0, midlet.screenWidth, midlet.screenHeight);
		    		drawImage(g, immagineSfondo, true);
					// y starts at 1 and each item's getItemY value is added before the item is
					// drawn, so items are drawn bottom-anchored at a running total.
					int y = 1;
					// helpPage is a 1-based page number and helpVector is 0-based. The
					// vector must already hold that page before this screen paints.
					for(int i=0; i<((TextList)helpVector.elementAt(helpPage - 1)).itemCount();i++)
					{
						y += ((TextList)helpVector.elementAt(helpPage - 1)).getItemY(i);
						((TextList)helpVector.elementAt(helpPage - 1)).drawItem(g, i, y);
					}
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.setColor(coloreEvidenziato);
	    			// The page counter moves to a quarter of the width when the soft-key label is
	    			// centred, so the two strings do not share the middle.
	    			g.drawString(new StringBuffer().append(helpPage).append("/").append(helpPageCount).toString(), (midlet.softKeyAnchor == Graphics.HCENTER ? midlet.screenWidth/4 : midlet.screenWidth/2), midlet.screenHeight - 1, Graphics.HCENTER|Graphics.BOTTOM);
	    		}
				else if(schermataDisegnata == 4)
				{
					g.setColor(0);
		    		g.fillRect(0,0, midlet.screenWidth, midlet.screenHeight);
		    		drawImage(g, immagineMain, false);
				}
	    		// The soft-key label is drawn only on a full canvas and while count is not
	    		// negative; its x and anchor follow midlet.softKeyAnchor.
	    		if(midlet.fullCanvas && count >= 0)
	    		{
	        		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	    			g.setColor(255,255,0);
					int x;
					int dir;
	    			if(midlet.softKeyAnchor == Graphics.HCENTER)
	    			{ // Centro
	    				x = midlet.screenWidth/2;
	    				dir = Graphics.HCENTER|Graphics.BOTTOM;
	    			}
					else if(midlet.softKeyAnchor == Graphics.LEFT)
					{
						x = 2; // Sinistra
						dir = Graphics.BOTTOM|Graphics.LEFT;
					}
					else
					{
						x = midlet.screenWidth - 2; // Destra 
						dir = Graphics.BOTTOM|Graphics.RIGHT;
					}
		    		if(count == 0)
		    			g.drawString("GO!", x, midlet.screenHeight - 1, dir);
		    		else
		    			g.drawString(statusBar, x, midlet.screenHeight - 1, dir);
	    		}
	    	}
			// Drawn whenever the screen is shown and active, loading or not; e.g. progress 20000
			// draws a 40-pixel outline with 20 pixels filled.
			if(progress > 0)
			{
				g.setColor(coloreEvidenziato);
                g.drawRect(midlet.screenWidth/2 - 20, midlet.screenHeight - 8, 40, 5);
                g.fillRect(midlet.screenWidth/2 - 20, midlet.screenHeight - 8, 40-progress/1000, 5);
			}
	    }
	}
    /**
     * Tiles img across the screen when tile is set, otherwise centres it; a null img, as left by a
     * failed loadImage, draws nothing.
     */
    private void drawImage(Graphics g, Image img, boolean tile)
    {
    	if(img != null)
    	{
    		if(tile)
    		{
    			Utils.tileImage(g, img, 0, 0, midlet.screenWidth, midlet.screenHeight);
    		}
    		else
    		{
	    		g.drawImage(img, (midlet.screenWidth - img.getWidth())/2, (midlet.screenHeight - img.getHeight())/2, Graphics.TOP | Graphics.LEFT);
	    	}
    	}
    }
    
    /**
     * Sets count and, for ms > 0, refills the bar so it empties after about ms decrements:
     * progressStep = 40000/ms, e.g. ms 180 gives 222, and 181 decrements reach 0. With ms 0 and
     * count 0 the bar is cleared. The forced repaint shows the change at once.
     */
    public final void setCountdown(int aCount, int ms)
	{
		count = aCount;
		if(ms > 0)
		{
			progressStep = 40000/ms; // 40 [larghezza barra]
			progress 	 = 40000;
		}
		else if(count == 0)
		{
			progress = 0;
		}
    		canvas.repaint();
    		canvas.serviceRepaints();
	}
    
    /**
     * loading is set and a repaint queued before anything is loaded, so the wait frame covers
     * image loading. Modes 0 and 4 finish at once; mode 3 sets maxSteps to 0 to stop stepping and
     * leaves loading true until the deferred help load ends. A named background image is loaded
     * for every mode.
     */
    public final void setMode(byte mode, String sfondo)
    {
        loading   = true;
        canvas.repaint();
		schermataDisegnata = mode;
		steps = 1;
    		if(mode == 0)
		{ // 0. Intro
			// The marker starts the clock; with no deferred job the first tick only clears
			// delayedAction.
			secondi  = 1;
			maxSteps = 120; 
	    	immagineMain = loadImage("/logoGame.png");
	    	immagineLogo = loadImage("/logoMax.png");
    		loading   = false;
    		canvas.repaint();
		}
		else if(mode == 4)
		{ // 4. Immagine /cop.png
    		// The previous images are released before the cover image is loaded.
    		immagineLogo = null;
    		immagineMain = null;
    		System.gc();
	    	immagineMain = loadImage("/cop.png");
    		loading   = false;
    		canvas.repaint();
		}
	       else if(mode == 3)
	       { // 3. Carica le istruzioni dal file di aiuto
			maxSteps = 0;
			immagineMain = loadImage("/logoGame.png");
			beginLoading(mode);
	       }
	       if(sfondo != null)
	       { // Immagine di sfondo
	           immagineSfondo = loadImage(sfondo);
	       }
	}
    
    public final int getMode()
    {	
    	return schermataDisegnata;
    }
    
    /**
     * Handles the last key. Codes 8/6 move to the next page and 2/4 to the previous page, both
     * wrapping around the helpPageCount pages. Code 5 continues.
     */
    private void stepAction()
    {
    	if(schermataDisegnata == 3)
    	{ // Istruzioni
    		if(keyAction == 8 || keyAction == 6)
    		{ // Destra
    			if(helpPage >= helpPageCount)
    			{
    				helpPage = 1;
    			}
    			else
    			{
    				helpPage++;
    			}
    		}
    		else if(keyAction == 2 || keyAction == 4)
    		{ // Sinistra
    			if(helpPage <= 1)
    			{
    				helpPage = helpPageCount;
    			}
    			else
    			{
    				helpPage--;
    			}
    		}
    		canvas.repaint();
    	}
    	// The continue key is handled in any mode, not only on help pages.
    	if(keyAction == 5)
    	{ // Prosegue
    		midlet.continueLoading();
    	}
    }
    /**
     * steps counts from 1 to maxSteps+1 and then wraps to 1, e.g. 1 to 121 for the intro's
     * maxSteps of 120.
     */
    private void stepIncrement()
    {
    	if(steps > maxSteps)
    	{
    		steps = 1;
    	}
    	else
    	{
    		steps++;
    	}
    	canvas.repaint();
 	}
    /**
     * Any failure, such as a missing resource, yields null instead of an exception.
     */
    private static Image loadImage(String nome)
    {
		Image img;
		try
		{
				img = Image.createImage(nome);
		}
		catch (Exception e)
		{
				img = null;
		}
		return img;
    }
    
    /**
     * Runs on the worker thread from orologio; only delayedAction 3 loads text, then resets the
     * countdown, clears loading and repaints. delayedAction is cleared either way, so each job
     * runs once.
     */
    private void finePreProcesso()
    { // Completo le azioni relative al caricamento del file ...
	        if(delayedAction == 3) // Carico il file .. 
	        {
			loadText();
    		    	count = 0;
	    		progress = 0; 
    			loading   = false;
    	    		canvas.repaint();
	    	}
	    	delayedAction = 0;
    }
    /**
     * Sets the 1-second marker so the thread's next clock tick runs the job; setMode returns
     * before the load happens.
     */
    private void beginLoading(byte action)
    { // Prepara il caricamento dei file
		loading      = true;
	delayedAction = action;
	this.secondi  = 1; // Devo essere un numero maggiore di zero ...
    }
    /**
     * Reads the resource /hlp<slot>.txt one byte at a time, keeps only the block between
     * [LAN:SLOT] (COP for other modes) and [END:SLOT], with the slot name upper-cased in the tags,
     * and lays its lines out as pages of TextList items. A page closes on [PAGE], when numRighe
     * lines are used, or when the summed item heights reach the screen height minus two text
     * lines. Long lines are word-wrapped to the screen width minus 5.
     */
    private void loadText()
    { // Legge le pagine di aiuto della sezione corrente
  	InputStream is = null;
  	int act;
    	String sezione = null;
 	if(schermataDisegnata == 3)
	{
	  	sezione = new String("LAN");
	}
	else
	{
	  	sezione = new String("COP");
	}
    	Font sfondoFont			= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	Font text				= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
	Font textEvidenziato	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    	int hSfondo 			= sfondoFont.getHeight();
    	int hText 				= text.getHeight();
    	int hTextEvidenziato 	= textEvidenziato.getHeight();
	int x        			= midlet.screenWidth/2;
	// Lines per page: e.g. screen height 208 and text height 15 give 208/16 - 1 = 12.
	int numRighe			= (midlet.screenHeight/(text.getHeight()+1)) - 1;
	int lunghezzaMaxRiga 	= midlet.screenWidth - 5;
	StringBuffer textRow 	= new StringBuffer();
	// Bar length in line steps, e.g. 12 lines give 180; count -1 hides the soft-key label during
	// the load.
	int secondiDelay = 15*numRighe;
	setCountdown(-1, secondiDelay);
	helpPage = 1;
	helpVector = new Vector();
		TextList headLine = new TextList();
		try 
		{
			if((is = getClass().getResourceAsStream(new StringBuffer().append("/hlp").append(texts.getEntry(Dictionary.slotName).toLowerCase()).append(".txt").toString())) != null)
		     	{
		     		int dentroSezione = 0;
		     		int pagine = 0;
		     		int nota = 0;
		     		int y = 0;
		     		int caratteri = 0; // Diventa negativo alla fine della sezione
		     		// Stops at the end of the stream or once the END tag has made caratteri
		     		// negative.
		     		while((act = is.read()) != -1 && caratteri >= 0) 
			      	{ // Rileggo l'intero testo carattere per carattere
			 		// Inside the section a newline ends a line; outside it the newline is appended
			 		// and then clears the buffer below.
			 		if(dentroSezione != 0 && act == '\n')
			 		{ // Fine riga
			 			if(textRow.length() > 0)
			 			{
			 				if(text.stringWidth(textRow.toString()) > lunghezzaMaxRiga)
			 				{ // Ho superato la lunghezza -> scompongo
			 					int startChar = 0;
			 					int endChar   = 0;
			 					String fraseTroppoLunga = new String(textRow.toString());
			 					while(true)
			 					{
			 						// Grows endChar while the piece from startChar still fits,
			 						// then steps back one to the last length that fits.
			 						while((startChar+endChar) <= fraseTroppoLunga.length() && text.substringWidth(fraseTroppoLunga, startChar, endChar) <= lunghezzaMaxRiga)
			 						{
			 							endChar++;
			 						}
			 						endChar--;
			 						// Split!
			 						int posSpace;
			 						// Unless the rest fits entirely, the piece is cut at its last
			 						// space; the space starts the next piece and trim removes it.
			 						if((startChar+endChar) < fraseTroppoLunga.length() && (posSpace = fraseTroppoLunga.substring(startChar, startChar+endChar+1).lastIndexOf(' ')) > 0)
			 						{ // Taglio fino all'ultimo spazio
			 							endChar = posSpace;
			 						}
			 						// A zero getItemY at slot nota is taken to mean no item was
			 						// prepared there, so a plain line is added; otherwise the item
			 						// prepared by a tag receives this text.
			 						if(headLine.getItemY(nota) == 0)
			 						{ // E' nuovo
			 							headLine.addItem(fraseTroppoLunga.substring(startChar, startChar+endChar).trim(), text, 3, hText+1, coloreRighe, Graphics.LEFT | Graphics.BOTTOM);
			 						}
			 						else
			 						{
			 							headLine.setItemText(nota, fraseTroppoLunga.substring(startChar, startChar+endChar).trim());
			 						}
			 						y += headLine.getItemY(nota);
			 						// Punto la prossima frase
			 						nota++;
			 						// A page that fills up mid-line is stored and the rest of the
			 						// long line continues on a new page.
			 						if(nota > (numRighe-1) || y >= (midlet.screenHeight-hText*2))
			 						{ // Pagina piena
			 							helpVector.addElement(headLine);
			 							pagine++;
			 							headLine = new TextList();
			 							nota = 0; // Azzero e riparto
			 							y	= 0;
			 						}
			 						startChar += endChar;
			 						endChar = 0;
			 						if(startChar >= fraseTroppoLunga.length())
			 						{
			 							break;
			 						}
			 					}
			 				}
			 				else
			 				{
			 					if(headLine.getItemY(nota) == 0)
			 					{ // E' nuovo
			 						headLine.addItem(textRow.toString().trim(), text, 3, hText+1, coloreRighe, Graphics.LEFT | Graphics.BOTTOM);
			 					}
			 					else
			 					{
			 						headLine.setItemText(nota, textRow.toString().trim());
			 					}
			 					y += headLine.getItemY(nota);
			 					nota++;
			 				} // Riga ok
			 				textRow.delete(0, textRow.length());
			 				caratteri = 0;
			 				// Each finished line moves the bar, and serviceRepaints forces the
			 				// frame now, so the bar advances line by line during the load.
			 				if(progress > 0)
			 				{
			 					progress -= progressStep;
			 					if(progress <= 0) 
			 					{
			 						progress = 0;
			 					}
			 				}
			 				canvas.repaint();
			 				canvas.serviceRepaints();
			 			}
			 			else if(nota > 0)
			 			{ // Riga vuota
			 				nota++;
			 			}
			 			if(nota > (numRighe-1) || y >= (midlet.screenHeight-hText*2))
			 			{ // Pagina piena
			 				helpVector.addElement(headLine);
			 				pagine++;
			 				headLine = new TextList();
			 				nota = 0; // Azzero e riparto
			 				y	= 0;
			 			}
			 			continue;
			 		}
			 		if(act != '\r')
			 		{ // Evito di salvare l'A capo 
			 			textRow.append((char)act);
			 		}
			 		// Tags are compared after every byte, so a tag is recognised as soon as its
			 		// closing bracket is read and the rest of that line becomes the item's text.
			 		if(dentroSezione == 0)
			 		{ // Cerco l'inizio della sezione
			 			if(textRow.toString().equals(new StringBuffer().append("[").append(sezione).append(":").append(texts.getEntry(Dictionary.slotName).toUpperCase()).append("]").toString()))
			 			{
			 				dentroSezione = 1;
			 				textRow.delete(0, textRow.length());
			 				caratteri = 0;
			 				continue;
			 			}
			 			if(act == '\n')
			 			{
			 				textRow.delete(0, textRow.length());
			 				caratteri = 0;
			 			}
			 			continue;
			 		}
			 		if(textRow.toString().equals(new StringBuffer().append("[END:").append(texts.getEntry(Dictionary.slotName).toUpperCase()).append("]").toString()))
			 		{
			 			// A negative caratteri ends the read loop at its next test.
			 			caratteri = -1;
			 			continue;
			 		}
			 		if(textRow.toString().equals("[TITLE]"))
			 		{ // Titolo
			 			// Tag lines add an item with no text yet, in the tag's font, colour and
			 			// anchor; the text after the tag fills it in. Titles are centred at x, the
			 			// others start at 3.
			 			headLine.addItem(null, sfondoFont, x, hSfondo+1, coloreTesto, Graphics.HCENTER | Graphics.BOTTOM);
			 			textRow.delete(0, textRow.length());
			 			caratteri = 0;
			 			continue;
			 		}
			 		if(textRow.toString().equals("[TXTE]"))
			 		{
			 			headLine.addItem(null, textEvidenziato, 3, hTextEvidenziato+1, coloreEvidenziato, Graphics.LEFT | Graphics.BOTTOM);
			 			textRow.delete(0, textRow.length());
			 			caratteri = 0;
			 			continue;
			 		}
			 		if(textRow.toString().equals("[TXT]"))
			 		{
			 			headLine.addItem(null, text, 3, hText+1, coloreEvidenziato, Graphics.LEFT | Graphics.BOTTOM);
			 			textRow.delete(0, textRow.length());
			 			caratteri = 0;
			 			continue;
			 		}
			 		if(textRow.toString().equals("[PAGE]"))
			 		{ // Nuova pagina
			 			textRow.delete(0, textRow.length());
			 			// An empty page is not stored, so repeated [PAGE] tags make no blank
			 			// pages.
			 			if(nota > 0)
			 			{
			 				helpVector.addElement(headLine);
			 				pagine++;
			 				headLine = new TextList();
			 			}
			 			nota = 0; // Azzero e riparto
			 			y	= 0;
			 			caratteri = 0;
			 			continue;
			 		}
			 		caratteri++;
		} // while
		      	// The last page is stored only if its first item has text; the count set here is
		      	// replaced by the vector size below.
		      	is.close();
		      	helpPageCount = pagine + 1;
		      	if(headLine.getItemText(0) == null)
		      	{
		      		// L'ultima pagina e' vuota
		      		helpPageCount--;
		      	}
		      	else
		      	{
		      		helpVector.addElement(headLine);
		      	}
		     	}
		     		else
		     		{
          			System.out.println("Errore nella lettura"); 
		     		}
		}
		catch (IOException err)
		{
		}
		catch (Exception err)
		{
		}
		// A failed or missing read still leaves one page, and the count matches the pages held.
		if(helpVector.isEmpty()) helpVector.addElement(headLine);
		helpPageCount = helpVector.size();
	    // count 0 brings back the GO! label and clears the bar; secondi 0 stops the clock until
	    // another marker is set.
	    setCountdown(0, 0);
    		secondi = 0;
    		System.gc();
	}
    /**
     * Numeric keys 2, 4, 5, 6 and 8 map every time; game actions map only when midlet.showLogo is
     * set or the key code is negative. While loading, the code is stored but not acted on, and
     * after release keys are ignored.
     */
    protected final void keyPressed(int k)
    { // E' terminato il lavoro ...
        if(thread == null)
        {
            return;
        }
	int codice = canvas.getGameAction(k);
		boolean keyOk = midlet.showLogo;
		if(k < 0) keyOk = true;
		if((codice == Canvas.FIRE && keyOk) || k == Canvas.KEY_NUM5)
		{
			keyAction = 5;
		}
		else if((codice == Canvas.LEFT && keyOk) || k == Canvas.KEY_NUM4)
		{
			keyAction = 4;
		}
		else if((codice == Canvas.RIGHT && keyOk) || k == Canvas.KEY_NUM6)
		{
			keyAction = 6;
		}
		else if((codice == Canvas.UP && keyOk) || k == Canvas.KEY_NUM2)
		{
			keyAction = 2;
		}
		else if((codice == Canvas.DOWN && keyOk) || k == Canvas.KEY_NUM8)
		{
			keyAction = 8;
		}
		else
		{
			keyAction = 0;
		}
		if(!loading) stepAction();
    }
    public final void commandAction(Command c, Displayable s)
    {
    	// Commands reach the midlet only after loading ends and before release.
    	if(!loading && thread != null)
    	{
			midlet.commandAction(c, s);
    	}
    }

    /**
     * Nothing here sets active back to true, so after stop the screen no longer steps or paints.
     */
    public final synchronized void stop()
    {
        active = false;
    }
    /**
     * Setting thread to null makes run leave its loop after the current sleep.
     */
    public final synchronized void release()
    { // Libero la istanza ...
        thread = null;
		if(helpVector != null)
		{
			helpVector.removeAllElements();
		}
		helpVector = null;
		immagineSfondo = null;
		immagineLogo = null;
		immagineMain = null;
		statusBar = null;
		texts = null;
    }
}
