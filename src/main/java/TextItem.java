/*
 * Holds one string with its font, x position, color and anchor, and draws it at a height chosen by
 * the caller. The text sits in a StringBuffer that setText refills in place. A null initial text
 * draws nothing until setText is called.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------
//  Etichetta testuale
//----------------------------------------------------------------------
final class TextItem {

    private StringBuffer text = null;
    public Font font = null;
    public int x = 0;
    public int y = 0;
    public int anchor = 0;
    public int color = 0;


    public TextItem( String s_text, Font s_font, int s_x, int s_y, int s_color, int s_anchor ) {

        if ( s_text != null )
            text = new StringBuffer( s_text );
        x = s_x;
        y = s_y;
        color = s_color;
        anchor = s_anchor;
        font = s_font;
    }

    public final void setText( String s_text ) {
        if ( text == null ) {
            text = new StringBuffer( s_text );
        } else {
            text.delete( 0, text.length() );
            text.append( s_text );
        }
    }


    public final void render( Graphics g, int s_y ) {
        // Initialize font and pen color if specified
        if ( font != null ) g.setFont( font );
        // A negative color leaves the current pen color unchanged, so -1 keeps whatever color the
        // caller set.
        if ( color > -1 ) g.setColor( color );

        // Render the string at the given height
        if ( text != null ) g.drawString( text.toString(), x, s_y, anchor );
    }


    public final String getText() {
        if ( text != null ) {
            return text.toString();
        } else {
            return null;
        }
    }
}
