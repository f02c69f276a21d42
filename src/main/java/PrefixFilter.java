/*
 * Accepts a record store entry when the three characters starting at the offset equal the prefix
 * exactly, after the record bytes are decoded with the platform default encoding.
 */
import javax.microedition.rms.RecordFilter;

//---------------------------------------------------------------------------
//  Filter to display only records that match the prefix string
//---------------------------------------------------------------------------
final class PrefixFilter implements RecordFilter {

    private String prefix = null;
    private int offset = 0;


    public PrefixFilter( String s_prefix, int s_offset ) {

        prefix = s_prefix;
        offset = s_offset;
    }


    public final boolean matches( byte[] candidate ) {

        String data = new String( candidate );

        // With offset 2, characters 2, 3 and 4 are compared, so the record must hold at least
        // offset+3 characters.
        if ( (data.substring( 0 + offset, 3 + offset ).compareTo( prefix )) == 0 ) {
            return true;
        } else
            return false;
    }
}
