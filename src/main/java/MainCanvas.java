import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * One Canvas that routes paint, keys and commands to a single screen. The menu wins, then
 * gameplay, then gameScreen. No method here clears a screen once set, so a set menu keeps
 * priority.
 */
final class MainCanvas extends Canvas implements CommandListener, CommandCanvas
{
	
	private GameplayCanvas gameplay = null;
	private GameScreen gameScreen = null;
	private MenuScreen menu = null;

	MainCanvas()
	{
		setCommandListener(this);
	}

	/**
	 * Set the current gameplay screen and switch its canvas to full screen
	 * @param gameplay current gameplay screen
	 */
	public final void setScreen(GameplayCanvas gameplay)
	{
		this.gameplay = gameplay;
		gameplay.canvas.setFullScreenMode(true);
	}

	/**
	 * Set the current game screen and switch its canvas to full screen
	 * @param gameScreen current game screen
	 */
	public final void setDefaultScreen(GameScreen gameScreen)
	{
		this.gameScreen = gameScreen;
		gameScreen.canvas.setFullScreenMode(true);
	}

	/**
	 * Set the current menu screen and switch its canvas to full screen
	 * @param menu current menu screen
	 */
	public final void setCommandHandler(MenuScreen menu)
	{
		this.menu = menu;
		menu.canvas.setFullScreenMode(true);
	}
	
	public final void registerCommand(Command cmd)
	{
		// Add command to main Canvas
        addCommand(cmd);
        // Add command to menu
		if(menu != null)
		menu.addCommand(cmd);
	}

	public final void unregisterCommand(Command cmd)
	{
        // The command is removed from the canvas and also from the menu when one is set.
        removeCommand(cmd);
        if(menu != null)
        	menu.removeCommand(cmd);
	}

    public final void hideNotify()
    {
    }

    public final void keyPressed(int k)
    {
    	if(menu != null)
        {
    		menu.keyPressed(k);
        }
        else if(gameplay != null)
        {
        	gameplay.keyPressed(k);
        }
        else
        {
        	// When neither the menu nor gameplay is set, gameScreen must be set.
        	gameScreen.keyPressed(k);
        }
    }

    public final void keyReleased(int k)
    {
    	// Only gameplay receives key releases.
    	if(menu != null){
        	// Not used
        }
    	else if(gameplay != null){
        	gameplay.keyReleased(k);
        }
    }
    public final void paint(Graphics g)
    {
    	if(menu != null)
        {
    		menu.paint(g);
        }
        else if(gameplay != null)
        {
        	gameplay.paint(g);
        }
        else
        {
        	gameScreen.paint(g);
        }
    }

    public final void commandAction(Command c, Displayable s)
    {
    	if(menu != null)
        {
    		menu.commandPressed(c);
        }
        else if(gameplay != null)
        {
        	// The canvas itself is passed as the Displayable, so the screens see this canvas as
        	// the source.
        	gameplay.commandAction(c, this);
        }
        else
        {
        	gameScreen.commandAction(c, this);
        }
	}
}
