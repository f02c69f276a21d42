import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------
//  SoftKeyCanvas Class
//
//  Used to redirect the LCDUI key events to local objects
//----------------------------------------------------------------------
final class SoftKeyCanvas extends FullCanvas implements CommandCanvas {

    /**
     * FullCanvas shows no command labels, so commands are kept here and fired from the raw
     * soft-key codes.
     */
    private GameplayCanvas screen = null;
    private GameScreen defaultScreen = null;
    private MenuScreen commandHandler = null;
    /**
     * Each soft key holds one command; registering another of the same kind replaces it.
     */
    private Command rightSoftCommand = null;
    private Command leftSoftCommand = null;


    SoftKeyCanvas() {
    }


    public final void setScreen( GameplayCanvas s_screen ) {
        screen = s_screen;
    }


    public final void setCommandHandler( MenuScreen s_screen ) {
        commandHandler = s_screen;
    }


    public final void setDefaultScreen( GameScreen s_screen ) {
        defaultScreen = s_screen;
    }


    // Add the soft key command
    public final void registerCommand( Command s_command ) {
        // EXIT and BACK go on the left soft key; any other type goes on the right.
        if ( s_command.getCommandType() == Command.EXIT ||
             s_command.getCommandType() == Command.BACK ) {
            leftSoftCommand = s_command;
        } else {
            rightSoftCommand = s_command;
        }

        // The handler also keeps the command, so it can list it.
        if ( commandHandler != null )
            commandHandler.addCommand( s_command );
    }

    // Remove the soft key command
    public final void unregisterCommand( Command s_command ) {
        // Clears only the slot that holds this command; another command in its slot stays.
        if ( s_command == leftSoftCommand ) {
            leftSoftCommand = null;
        } else if ( s_command == rightSoftCommand ) {
            rightSoftCommand = null;
        }

        if ( commandHandler != null )
            commandHandler.removeCommand( s_command );
    }


    public final void hideNotify() {
        return; // Do nothing
    }


    // Notify the screen when the canvas is shown again
    public final void showNotify() {
        // The gameplay screen is told to redraw once the canvas is visible again.
        if ( screen != null ) {
            screen.invalidate();
        }
    }


    /**
     * Routing follows the same order as elsewhere: commandHandler, then screen, then
     * defaultScreen.
     */
    public final void keyPressed( int keyCode ) {

        // Right soft key (-7)
        if ( keyCode == -7 && rightSoftCommand != null ) {
            // I call the commandAction () command handler with the appropriate command
            if ( commandHandler != null ) {
                commandHandler.commandPressed( rightSoftCommand );
            } else if ( screen != null ) {
                screen.commandAction( rightSoftCommand, this );
            } else {
                defaultScreen.commandAction( rightSoftCommand, this );
            }
        } else if ( keyCode == -6 ) {
            // Left soft key (-6)
            if ( leftSoftCommand != null ) {
                // I call the commandAction () command handler with the appropriate command
                if ( commandHandler != null ) {
                    commandHandler.commandPressed( leftSoftCommand );
                } else if ( screen != null ) {
                    screen.commandAction( leftSoftCommand, this );
                } else {
                    defaultScreen.commandAction( leftSoftCommand, this );
                }
            }

        } else {
            if ( commandHandler != null ) {
                commandHandler.keyPressed( keyCode );
            } else if ( screen != null ) {
                screen.keyPressed( keyCode );
            } else {
                defaultScreen.keyPressed( keyCode );
            }
        }
    }


    public final void keyReleased( int keyCode ) {
        // Ignore the release of the soft keys
        if ( keyCode == -6 || keyCode == -7 ) return;

        if ( commandHandler != null ) return;

        if ( screen != null ) {
            screen.keyReleased( keyCode );
        }
    }


    public final void paint( Graphics g ) {
        if ( commandHandler != null ) {
            commandHandler.paint( g );
        } else if ( screen != null ) {
            screen.paint( g );
        } else {
            defaultScreen.paint( g );
        }
    }
}
