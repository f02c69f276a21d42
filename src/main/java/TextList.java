/*
 * Keeps an ordered Vector of TextItem entries and forwards text access and drawing to them by
 * index. Each accessor checks only the upper bound. An index at or past the end is ignored or
 * yields null or 0, while a negative index goes straight to Vector.elementAt.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------
//  CLASSE TextList
//----------------------------------------------------------------------
final class TextList {

    private Vector items = null;

    public TextList() {
        items = new Vector();
    }

    public final void addItem( String s_text, Font s_font, int s_x, int s_y, int s_color,
                               int s_anchor ) {
        TextItem item = new TextItem( s_text, s_font, s_x, s_y, s_color, s_anchor );
        items.addElement( item );
    }

    public final void setItemText( int s_index, String s_text ) {

        if ( s_index < items.size() ) {
            ((TextItem) items.elementAt( s_index )).setText( s_text );
        }
    }

    public final String getItemText( int s_index ) {
        if ( s_index < items.size() ) {
            return ((TextItem) items.elementAt( s_index )).getText();
        } else {
            return null;
        }
    }

    public final int getItemY( int s_index ) {
        if ( s_index < items.size() ) {
            // Returns the y stored when the item was added, whereas drawItem draws at its own s_y
            // argument.
            return ((TextItem) items.elementAt( s_index )).y;
        } else {
            // An out-of-range index gives 0, the same result as an item placed at y 0.
            return 0;
        }
    }

    public final void drawItem( Graphics g, int s_index, int s_y ) {

        if ( s_index < items.size() ) {
            ((TextItem) items.elementAt( s_index )).render( g, s_y );
        }
    }

    public final int itemCount() {
        return items.size();
    }
}
