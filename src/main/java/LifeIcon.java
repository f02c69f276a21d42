import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------
//  LifeIcon Class
//
//  One image of a level's scenery, drawn where the level puts it
//----------------------------------------------------------------------
final class LifeIcon {

    private Image image = null;
    private int x = 0;
    private int y = 0;


    public LifeIcon( GameplayCanvas s_gameplay ) {
    }


    /**
     * A missing image leaves the icon empty, so paint draws nothing.
     */
    public final void load( String s_name, int s_x, int s_y ) {
        x = s_x;
        y = s_y;
        try {
            image = Image.createImage( s_name );
        } catch ( Exception e ) {
            image = null;
        }
    }


    public final void paint( Graphics g ) {
        if ( image != null ) g.drawImage( image, x, y, Graphics.TOP|Graphics.LEFT );
    }
}
