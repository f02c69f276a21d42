import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------
//  Aiuti per le stringhe
//----------------------------------------------------------------------
final class Utils {
    
    /**
     * Strings already s_zeros long or longer come back unchanged, e.g. ("5", 2) gives "05".
     */
    private static String padLeft(String s_string, int s_zeros) {
        StringBuffer zeroBuffer = new StringBuffer();
        if ( s_string.length() >= s_zeros ) {
            return s_string;
        }
        for (int  i = 1; i <= (s_zeros-s_string.length()); i++)
            zeroBuffer.append("0");
        zeroBuffer.append(s_string);
        return zeroBuffer.toString();
    }
    
    
    public Utils() {
        return;
    }


    // Convert a decimal number of seconds in a mm: ss
    // Used to display the elapsed time
    public static String formatTime( long s_seconds ) {
            // 125 seconds give "02:05"; 100 minutes or more print with three or more digits, e.g.
            // 6000 gives "100:00".
            long minutes = s_seconds / 60;
            long seconds = s_seconds - (minutes * 60);
    
            return padLeft( "" + minutes, 2 ) + ":" + padLeft( "" + seconds, 2 );
    }


    // Renders a number with dots to group thousands
    public static String formatGrouped( long s_number ) {
        // Digits are copied right to left, a dot is added after every third one, and the buffer is
        // reversed at the end.
        String number = new String( "" + s_number );
        StringBuffer groupedNumber = new StringBuffer( number.length() );
        
        int numDigits = 0;
        int len = number.length();
        for ( int i = len-1; i >= 0; i-- ) {
            numDigits++;
            groupedNumber.append( number.charAt(i) );
            if ( numDigits == 3 ) {
                numDigits = 0;
                // This check keeps a leading dot off, e.g. 123456 gives "123.456", not ".123.456",
                // and -123 gives "-123", not "-.123".
                if ( i > 0 && number.charAt(i-1) != '-' ) 
                    groupedNumber.append( '.' );
            }
        }
        return groupedNumber.reverse().toString();
    }


    // Verifies that the string contains only alphanumeric characters
    public static boolean isAlphanumeric( String s_string ) {
        int len = s_string.length();
        char ch;

        // An empty string counts as not alphanumeric.
        if ( len == 0 ) return false;

        for ( int i = 0; i < s_string.length(); i++ ) {
            ch = s_string.charAt( i );
            
            // Only ASCII a-z, A-Z and 0-9 pass.
            if ( (ch < 'a' || 'z' < ch) && (ch < 'A' || 'Z' < ch) && (ch < '0' || '9' < ch) 
                ) {
                return false;
            }
        }
        return true;
    }


    // Write tiles of the image within the graphics clip rectangle specified 
    static void tileImage( Graphics g, Image itile, int xo, int yo, 
                           int wReq, int hReq ) {
        if (  itile == null ) return; // nothing to do

        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int xTmp = 0, yTmp = 0;
        int x = xo, y = yo, w = wReq, h = hReq;
        int wImg = itile.getWidth(), hImg = itile.getHeight();

        // Set default maximum fill
        if ( w == 0 ) w = wImg;
        if ( h == 0 ) h = hImg;

        xTmp = w / wImg;
        yTmp = h / hImg;

        // The clip is narrowed to the requested area, so tiles that overrun it are cut.
        g.setClip( x, y, w, h ); // Reduce the clipping rectangle so
        // drawImage( ) calls only clip themselves 

        xTmp++; yTmp++;
        for ( int y1 = 1; y1 <= yTmp; y1++ ) {
            for ( int x1 = 1; x1 <= xTmp; x1++ ) {
                g.drawImage( itile, x, y, Graphics.TOP|Graphics.LEFT );
                x += wImg;
            }
            g.drawImage( itile, x, y, Graphics.TOP|Graphics.LEFT );
            y += hImg;
            x = xo;
        }

        // Puts back the clip the caller had.
        g.setClip( clipX, clipY, clipW, clipH ); // restore original clipping
    }

    
    // Modifies a character
    public static char cycleChar( char s_char, int s_amount, boolean s_backward, boolean s_digit ) {
        // Steps through 0-9 and then a-z as one ring: '9' goes to 'a' and 'z' goes to '0'.
        char ch = s_char;
        for ( int i = 0; i < s_amount; i++ )
            if ( s_backward ) {
                ch--;
                // If the number is reached the ASCII 47 continue to go down 
                // with i letters if requested
                if ( ch == 96 ) {
                    // Going back from 'a' lands on '9'.
                    ch = '9';
                } else if ( ch == 47 ) {
                    if ( s_digit == true ) 
                        ch = 'z';
                    else
                        break;
                }
            } else {
                ch++;
                if ( ch == 58 ) {
                    ch = 'a';
                } else if ( ch == 123 ) {
                    ch = '0';
                }
            }

        return ch;
    }
    
    
    // Returns a random integer between minVal and maxVal limits 
    public static int randomInRange( int minVal, int maxVal ) {
        int randomInt = 0;
        long millis = 0;
        Random rnd;
        int range = (maxVal - minVal) + 1;
    
        // Wait one millisecond in order to make random the number generation
        millis = System.currentTimeMillis();
        while (System.currentTimeMillis( ) == millis);
    
        rnd = new Random( millis );
        // >>> 1 clears the sign bit so the remainder is never negative; the range is inclusive,
        // e.g. 3..5 yields 3, 4 or 5.
        randomInt = minVal + ((rnd.nextInt() >>> 1) % range);    
    
        return randomInt;
    }
    
    
    // Converts the numerical digits contained in a substring to a number
    public static int parseDigits( String s_text, int s_start, int s_digits ) {
        // Any non-digit or index out of range ends in -1, e.g. ("12345", 1, 3) gives 234.
        try {
            // If the string is shorter than the start position plus the 
            // numbers to convert forget it ...
            if ( s_text.length() < (s_start+s_digits)-1 ) return -1;
            int finalNum = 0;
            for ( int i = s_start; i < (s_start + s_digits); i++ ) {
                finalNum = (finalNum * 10) + Integer.parseInt( String.valueOf( s_text.charAt( i ) ) );
            }

            return finalNum;
        } catch ( Exception s_exc ) {
            return -1;
        }
    }


    // Similar to substring () but if end is 0 the whole string is returned,
    // and if end is longer than the original string or negative it takes
    // the suffix up to the end of the original string
    public static String substringSafe( String s_text, int s_start, int s_end ) {
        String endString = s_text;

        // An end of 0 returns the whole string and ignores s_start.
        if ( s_end == 0 ) {
            return endString;
        } else if ( s_end >= 0 && s_end <= s_text.length() ) {
            endString = s_text.substring( s_start, s_end );
        } else {
            endString = s_text.substring( s_start, s_text.length() );
        }

        return endString;
    }
}
