/*
 * Draws a scrollable text menu with a title, soft-key labels and a message popup onto a Canvas
 * supplied by the caller, and turns key and command input into calls on the midlet. Commands of
 * type OK become the right soft key and EXIT or BACK the left one; any other command becomes a
 * list item carrying its priority. Input is mapped to a keypad-digit action and handled at once:
 * up and down move the selection, and select reports the selected item to midlet.handleAction. A
 * background thread repaints the shown canvas every 100 ms until destroy is called.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen implements Runnable 
{
	Thread thread = null;
	private sgMIDlet midlet;
	public Canvas canvas;
	private MessagePopup popup = null;
	Image background = null;
	Image footer = null;
	private boolean visible = false;
	private boolean destroyed = false;
	private int selected = 0;
	private int listTop;
	private int textX;
	private int titleY;
	private int backgroundColor;
	private int titleColor;
	private int itemColor;
	private int selectedTextColor;
	private int selectedColor;
	private int itemHeight;
	/**
	 * The list clip shows visibleRows+1 rows starting at listTop.
	 */
	private int visibleRows;
	private int alignment;
	private int width = 0 ;
	private int height = 0 ;
	private short priority = 0 ; 
	/**
	 * Holds the action from the latest key or command until handleAction consumes it; -2 stands
	 * for the left command and -1 for none.
	 */
	private byte pendingAction = -1;
	private Vector items = null;
	private Command leftCommand = null;
	private Command rightCommand = null;
	private Font itemFont;
	private Font titleFont;
	private String title = null ;

	public MenuScreen(sgMIDlet inMidlet, Canvas inDisplay)
	{
		canvas = inDisplay;
		midlet = inMidlet;
		// Started only at the end of the constructor, after layout and the popup are set up, so
		// the repaint loop begins with initialised fields.
		thread = new Thread(this);
		width = midlet.screenWidth;
		height = midlet.screenHeight;
		itemColor = 0xffffff;
		selectedTextColor = 0xffff00;
		selectedColor = 0x000099;
		backgroundColor = 0x000099;
		titleColor = 255 << 16 | 255 << 8 ;
		titleY = 8 ;
		alignment = Graphics.HCENTER ;
		titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) ;
		itemFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) ;
		layout() ;
		items = new Vector() ;
		popup = new MessagePopup();
		popup.setBounds( width/2-20, height-8, 40, 5 ) ;
		popup.setImagePosition( width/2, height/2, Graphics.HCENTER|Graphics.VCENTER ) ;
		popup.setFont( itemFont ) ;
		popup.setColors( itemColor, backgroundColor, selectedTextColor ) ;
		thread.start() ;
	}

	public final void run()
	{
		while( thread != null )
		{
			try
			{
				Thread.sleep( 100 ) ;
				// destroy sets this flag; the loop notices it within one 100 ms sleep and ends by
				// clearing thread.
				if( destroyed )
				{
					thread = null ;
				}
				if( thread != null )
				{
					if( canvas.isShown() )
					{
						canvas.repaint();
						canvas.serviceRepaints();
					}
				}
			}
			catch( Exception e )
			{
				System.out.println( "\n\n Error running MIDlet!!! MenuCanvas("+canvas+")\n" ) ;
			}
		}
	}

    final void paint( Graphics g ) 
	{
		if( destroyed )
			return ;
		if( background == null )
		{
			g.setColor( backgroundColor ) ;
			g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() ) ;
		}
		else
			Utils.tileImage( g, background, 0, 0, canvas.getWidth(), canvas.getHeight() ) ;
		// While the popup is shown it covers the menu, so the list and soft keys are not drawn.
		if( popup.isVisible() )
		{
			popup.draw( g ) ;
			return ;
		}
		if( visible )
		{
			paintItems( g ) ;
		}
	}

	private void paintItems( Graphics g ) 
	{
		int scrollOffset = 0 ;
		int offsetY = listTop ;
		// Scrolls so the selected row sits on the last visible row. With itemHeight 12,
		// visibleRows 5 and selected 7, scrollOffset is 24 and item 7 is drawn at listTop+60, the
		// sixth row, which the 6-row clip still shows.
		if( selected > visibleRows )
		{
			scrollOffset = itemHeight * ( selected - visibleRows ) ;
		}
		if( title != null )
		{
			g.setFont( titleFont ) ;
			g.setColor( titleColor ) ;
			g.drawString( title, textX, titleY, Graphics.TOP|alignment ) ;
		}
		g.setFont( itemFont ) ;
		g.setColor( itemColor ) ;
		g.setClip( 0, listTop, width, itemHeight * ( visibleRows+1 ) ) ;
		for( int i=0 ; i<items.size() ; i++ )
		{
			if( i == selected )
			{
				// The highlight bar is inset horizontally on each side by the label's line height.
				int offsetX = ((TextLabel)items.elementAt(i)).getLineHeight();
				g.setColor( selectedColor ) ;
				g.fillRect( offsetX, offsetY+i*itemHeight-scrollOffset, width-offsetX*2, itemHeight ) ;
				g.setColor( selectedTextColor ) ;
			}
			else
				g.setColor( itemColor ) ;
			((TextLabel)items.elementAt(i)).drawText( g, textX, listTop+i*itemHeight-scrollOffset, Graphics.TOP|alignment ) ;
		}
		
		g.setClip( 0, 0, width, height ) ;
		
		// The footer and soft-key labels are drawn only in full-canvas mode, and that path needs
		// footer to have been loaded by setBackgroundImage.
		if (!midlet.fullCanvas)
		{
			return;
		}
		
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) ) ;
		g.setColor( selectedTextColor ) ;
		Utils.tileImage( g, footer, 0, height-footer.getHeight(), width, footer.getHeight()+1 ) ;
		
		// Anchor x for a lone right label: 2 by default, width-2 for a right anchor, width/2 for a
		// centred one.
		int textOffset = 2;
		
		if (midlet.softKeyAnchor == Graphics.RIGHT)
		{
			textOffset = width - 2;
		}
		else if (midlet.softKeyAnchor == Graphics.HCENTER)
		{
			textOffset = width / 2;
		}
		
		// On small screens only the right label is drawn, aligned by softKeyAnchor.
		if (midlet.smallScreen&&rightCommand!=null)
		{
			g.drawString( rightCommand.getLabel(), textOffset, height-1, Graphics.BOTTOM|midlet.softKeyAnchor ) ;
			return ;
		}
		// With both commands set, left goes bottom-left and right goes bottom-right; a right
		// command alone follows softKeyAnchor.
		if( leftCommand != null )
		{
			g.drawString( leftCommand.getLabel(), 2, height-1, Graphics.BOTTOM|Graphics.LEFT ) ;
		}
		if( rightCommand != null )
		{
			if( leftCommand != null )
			{
				g.drawString( rightCommand.getLabel(), width-2, height-1, Graphics.BOTTOM|Graphics.RIGHT ) ;
			}
			else
			{
				g.drawString( rightCommand.getLabel(), textOffset, height-1, Graphics.BOTTOM|midlet.softKeyAnchor ) ;
			}
		}
	}

	public final boolean showPopup( String labelText, int modifier, int buttons )
	{
		// A null text with zero modifier and zero buttons hides the popup; anything else shows it,
		// with buttons == 1 passed as a separate flag. Repaints synchronously and always returns
		// true.
		if( labelText == null && modifier == 0 && buttons == 0 )
		{
			popup.hide() ;
		}
		else
		{
			popup.show( labelText, modifier, buttons == 1, buttons ) ;
		}
		canvas.repaint();
		canvas.serviceRepaints();
		return true ;
	}

	/**
	 * Hides the list until the next addItem and resets the selection to the first row.
	 */
	public final void clear()
	{
		visible = false; 
		selected = 0 ;
		if( items != null )
			items.removeAllElements() ;
		layout() ;
	}

	public final void addCommand( Command command ) 
	{
		registerCommand( command ) ;
	}

	/**
	 * Only the soft-key commands are matched, by identity; a command that became a list item stays
	 * in the list.
	 */
	public final void removeCommand( Command command ) 
	{
		if( command == leftCommand )
		{
			leftCommand = null ;
		}
		else if( command == rightCommand )
		{
			rightCommand = null ;
		}
	}

	private void registerCommand( Command command ) 
	{
		// A second OK, or a second EXIT or BACK command, replaces the previous one in its slot.
		if( command.getCommandType() == Command.OK )
		{
			rightCommand = command ;
		}
		else if(( command.getCommandType() == Command.EXIT )||( command.getCommandType() == Command.BACK))
		{
			leftCommand = command ;
		}
		else
		{
			addItem( command.getLabel(), null, (short)command.getPriority() ) ;
		}
	}

	public final void addItem( String inText, String hint, short inPriority )
	{
		// visible is dropped while the label is built and raised once it is added, then layout
		// recomputes rows for the current fonts and title.
		visible = false ;
		TextLabel label = new TextLabel( inText, hint, inPriority, width ) ;
		items.addElement( label ) ;
		visible = true; 
		layout() ;
	}

	private void layout() 
	{
		itemHeight = itemFont.getHeight() ;
		if( title != null )
		listTop = titleY+titleFont.getHeight()+1 ;
		else
		listTop = titleY ;
		// Each row takes itemHeight+1 pixels. With height 128, listTop 8 and itemHeight 12 this
		// gives 120/13 = 9 rows, or 8 in full-canvas mode.
		visibleRows = (height - listTop) / ( itemHeight+1 ) ;
		if (midlet.fullCanvas)
		{
			visibleRows--;
		}
		textX = alignment == Graphics.HCENTER? width / 2 : 2 ;
	}

    public final void setTitleLayout( int posY, int inAlignment ) 
	{
		// A negative position puts the title one item-font line, plus one pixel, below the top.
		if( posY < 0 )
		{
			titleY = itemFont.getHeight()+1 ;
		}
		else
		{
			titleY = posY ;
		}
		alignment = inAlignment;
		layout() ;
	}

	private short getSelectedPriority()
	{
		// This returns the selected label's priority, or -1 when the list is empty.
		if( items.size() > 0 )
			return ((TextLabel)items.elementAt( selected )).priority ;
		return -1 ;
	}

	public final Command getCommand( int type )
	{
		if( type == Command.OK )
			return rightCommand ;
		return leftCommand ;
	}

    public final int getSelected()
	{
		return selected ;
	}

    public final void setSelected( int selection )
	{
		// Values at or above the item count become the last index; on an empty list that is -1.
		selected = selection < items.size() ? selection : items.size()-1 ;
	}

    public final void setPriority( short p ) 
	{
		priority = p ;
	}

	public final short getPriority()
	{
		return priority ;
	}

	private void handleAction() 
	{
		// input is ignored while the popup is shown
		if( !popup.isVisible() )
		{
			// Select reports the item by its priority, not by its position in the list.
			if( pendingAction == 5 ) //select
			{
				midlet.handleAction( getSelectedPriority(), canvas ) ;
			}
			else 
				if( pendingAction == -2 ) //left command
				{
					if( leftCommand != null )
						midlet.commandAction( leftCommand, canvas ) ;
				}
				else 
					if( pendingAction == 8 ) //down
					{
						// At the last item, down wraps to the first; at the first item, up wraps
						// to the last.
						if( selected >= items.size()-1 )
							selected = 0 ;
						else
							selected++ ; 
					}
					else if( pendingAction == 2 ) //up
					{
						if( selected <= 0 )
							selected = items.size()-1 ;
						else
							selected-- ; 
					}
		}
		// Every call clears the pending action and asks for a repaint, whether or not anything
		// changed.
		pendingAction = -1 ;
		canvas.repaint() ;
	}

	public final void setTitle( String newTitle ) 
	{
		title = new String( newTitle ) ;
		layout() ;
	}

	public final void setBackgroundImage( String name )
	{
		// The footer is loaded first, so a background that fails to load does not lose it.
		try
		{
			footer = Image.createImage( "/sfondo3.png" ) ;
			if( name != null ) 
				background = Image.createImage( name) ;
			else
				background = null ;
		}
		catch( Exception e )
		{
			background = null ;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		if( destroyed || popup == null )
			return ;
		int keyAction = canvas.getGameAction( keyCode ) ;
		// Arrow and fire game actions count only when midlet.showLogo is set or the key code is
		// negative; digit keys 2, 4, 5, 6 and 8 always work.
		boolean fullScreen = midlet.showLogo;
		
		if (keyCode < 0)
			fullScreen = true;
		
		// pending actions follow the keypad digits: 5 select, 4 left, 6 right, 2 up, 8 down
		if( (keyAction == Canvas.FIRE&&fullScreen) || keyCode == '5' )
		{
			pendingAction = 5;
		}
		else if( (keyAction == Canvas.LEFT&&fullScreen) || keyCode == '4' )
		{
			pendingAction = 4;
		}
		else if( (keyAction == Canvas.RIGHT&&fullScreen) || keyCode == '6' )
		{
			pendingAction = 6;
		}
		else if( (keyAction == Canvas.UP&&fullScreen) || keyCode == '2' )
		{
			pendingAction = 2 ;
		}
		else if( (keyAction == Canvas.DOWN&&fullScreen) || keyCode == '8' )
		{
			pendingAction = 8 ;
		}
		handleAction() ;
	}

	public final void commandPressed( Command command ) 
	{
		if( destroyed || popup == null )
			return ;
		// The left soft key maps to -2, and the right one maps to select, so it acts like the fire
		// key.
		if( command == leftCommand )
			pendingAction = -2 ;
		else if( command == rightCommand )
		{
			pendingAction = 5 ;
		}
		handleAction();
	}

	public synchronized final void destroy()
	{
		destroyed = true ;
		// Sets destroyed first so the repaint thread stops and painting and input return early.
		synchronized( this )
		{
			notify() ;
		}
		visible = false ;
		// clear runs before items and itemFont are nulled, because it empties items and calls
		// layout, which reads itemFont.
		clear() ;
		items = null ;
		background = null ;
		leftCommand = null ;
		rightCommand = null ;
		itemFont = null ;
		titleFont = null ;
		title = null ;
		popup.hide() ;
		popup.release() ;
		popup = null ;
	}
}
