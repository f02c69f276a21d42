/*
 * Routes the canvas callbacks for keys, painting and commands to one of three delegates. The
 * delegate is chosen on each call by a fixed priority: the menu handler if set, else the gameplay
 * screen, else the default screen. The setters can swap delegates at any time, and the next event
 * or paint goes to whichever one is set then. The default screen must be set before any event
 * arrives while the other two are null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------
//  AppCanvas Class
//
//  Used to redirect the LCDUI key events to local objects
//----------------------------------------------------------------------
final class AppCanvas extends javax.microedition.lcdui.Canvas
             implements CommandListener, CommandCanvas {
    
    private GameplayCanvas screen = null;
    private GameScreen defaultScreen = null;
    private MenuScreen commandHandler = null;


    AppCanvas() {
        // The canvas listens to itself, so every command press comes back through commandAction
        // below.
        setCommandListener(this);
    }


    public final void setScreen( GameplayCanvas s_screen ) {
        screen = s_screen;
    }


    public final void setDefaultScreen( GameScreen s_screen ) {
        defaultScreen = s_screen;
    }


    public final void setCommandHandler( MenuScreen s_screen ) {
        commandHandler = s_screen;
    }


    public final void registerCommand( Command s_command ) {
        addCommand( s_command );
        // setCommandHandler only assigns the field, so commands registered before it are held by
        // the canvas alone and never reach the handler.
        if ( commandHandler != null ) commandHandler.addCommand( s_command );
    }


    public final void unregisterCommand( Command s_command ) {
        removeCommand( s_command );
        if ( commandHandler != null ) commandHandler.removeCommand( s_command );
    }


    public final void hideNotify() {
        return; // Do nothing
    }


    public final void keyPressed( int keyCode ) {

        if ( commandHandler != null ) {
            commandHandler.keyPressed( keyCode );
        } else if ( screen != null ) {
            screen.keyPressed( keyCode );
        } else {
            defaultScreen.keyPressed( keyCode );
        }
    }


    public final void keyReleased( int keyCode ) {
        // While a menu handler is active, key releases are dropped, and the default screen never
        // receives releases at all.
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


    public final void commandAction( Command c, Displayable s ) {
        if ( commandHandler != null ) {
            commandHandler.commandPressed( c );
        } else if ( screen != null ) {
            screen.commandAction( c, this );
        } else {
            defaultScreen.commandAction( c, this );
        }
    }
}
