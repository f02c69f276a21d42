/*
 * Draws a label either as one string at the caller's position and anchor, or, when secondary text
 * exists, as two strings on one row. In the two-part case, the main text sits left-aligned at x 1
 * and the secondary text right-aligned at width-1.
 */
import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------
//  Etichetta testuale
//----------------------------------------------------------------------
final class TextLabel {

    private StringBuffer text = null;
    private StringBuffer secondaryText = null;
    public short priority;
    private int width;


    public TextLabel( String s_text, String s_secondaryText, short s_priority, int s_width ) {
        text = new StringBuffer( s_text );
        if ( s_secondaryText != null )
            secondaryText = new StringBuffer( s_secondaryText );
        width = s_width;
        priority = s_priority;
    }

    public final void drawText( Graphics s_g, int s_x, int s_y, int s_anchor ) {
        // If the label is double, draw the first part to the left part
        // and the second on the right portion
        if ( secondaryText != null ) {
            // In the two-part case s_x and s_anchor are ignored; only s_y positions the row.
            s_g.drawString( text.toString(), 1, s_y, Graphics.TOP|Graphics.LEFT );
            s_g.drawString( secondaryText.toString(), width-1, s_y,
                            Graphics.TOP|Graphics.RIGHT );
        } else {
            s_g.drawString( text.toString(), s_x, s_y, s_anchor );
        }
    }


    /**
     * A single label reports 10 and a two-part label reports 1, whatever font is in use.
     */
    public final int getLineHeight() {
        if ( secondaryText == null ) {
            return 10;
        } else {
            return 1;
        }
    }
}
