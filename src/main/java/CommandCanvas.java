import javax.microedition.lcdui.Command;

/**
 * A host canvas that shows one screen and shares app commands with the menu.
 */
interface CommandCanvas {
	
	public abstract void showGameplay(GameplayCanvas gameplay);
	public abstract void showGame(GameScreen gameScreen);
	public abstract void showMenu(MenuScreen menuScreen);
	public abstract void addAppCommand(Command cmd);
	public abstract void removeAppCommand(Command cmd);

}
