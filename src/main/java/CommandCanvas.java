/*
 * Declares how a canvas is given its gameplay, default and menu screens and adds or removes
 * commands.
 */
import javax.microedition.lcdui.Command;

interface CommandCanvas {
	
	public abstract void setScreen(GameplayCanvas gameplay);
	public abstract void setDefaultScreen(GameScreen gameScreen);
	public abstract void setCommandHandler(MenuScreen menuScreen);
	public abstract void registerCommand(Command cmd);
	public abstract void unregisterCommand(Command cmd);

}
