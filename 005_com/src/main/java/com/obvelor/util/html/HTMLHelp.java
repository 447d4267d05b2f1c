package com.obvelor.util.html;

/**
 * This helper class enacapsulates routines used to process Form data.
 */
public class HTMLHelp
{
    /**
     * Given a string that contains encoded form values, this routine will return
     * a string with these values decoded.
     * Only + and %NN escapes made of decimal digits are handled.
     * The result is that we convert the + to SPACE and we convert %NN to &#NNN
     *
     *	The resulting string will contain &#NNN characters.
     *
     * @param sContent  Encoded string passed as an argument to the CGI script.
     * @returns String   	Decoded string
     */
    public static String decodeFormValue( String sContent )
    {
        StringBuffer buffer = new StringBuffer();

        // iterate thru each char in sContent
        int nLength = sContent.length();
        for( int i = 0; i < nLength; i ++ )
        {
            char ch = sContent.charAt( i );

            if ( Character.isLetterOrDigit( ch ) )
                {
                    buffer.append(ch);
                }
            else if ( ch == '+' )
                {
                    buffer.append(' ');
                }
            // look for valid %NN encoding
            else if ( ch == '%'
                      && i < nLength - 2
                      && Character.isDigit( sContent.charAt(i+1))
                      && Character.isDigit( sContent.charAt(i+2)) )
                {
                    // The two digits are weighted as 16 and 1 although they are decimal, so "%27"
                    // gives 2*16+7 = 39 and "%41" gives 4*16+1 = 65; "%99" is the largest, at 153.
                    int iFirstNum = Integer.parseInt( sContent.substring( i + 1, i + 2 ) );
                    int iSecondNum = Integer.parseInt( sContent.substring( i + 2, i + 3 ) );
                    int iDec = iFirstNum * 16 + iSecondNum;

                    // since we want number representation, don't convert
                    buffer.append( "&#" + iDec + ";" );

                    // Skips the two digits just consumed; the loop's own increment passes the '%'.
                    i += 2;
                }
        } // for

        // Any character that is not a letter, a digit, '+' or a complete %NN escape is dropped,
        // including spaces and a '%' near the end of the string.
        return buffer.toString();
    } // decodeFormValue()


    /**
     * Given a string that contains encoded form values, this routine will return
     * the leading letters and digits, after converting + to SPACE.
     * Reading stops at the first other character.
     *
     * @param sContent  Encoded string passed as an argument to the CGI script.
     * @returns String   	The leading letters and digits
     */
    public static String stripEncodingOfFormValue( final String sContent )
    {
        // The spaces made here are not letters or digits, so the loop below stops at them:
        // "cron+s" gives "cron".
        String c = sContent.replace('+',' ');

        StringBuffer sb = new StringBuffer(c);
        StringBuffer sNew = new StringBuffer();

        // iterate thru string
        for( int i = 0; i < sb.length(); i ++ )
        {
            char ch = sb.charAt( i );
            // "cron%27s" also yields "cron", because the '%' ends the scan.
            if( Character.isLetterOrDigit( ch ) )
                sNew.append( ch );
            else break;
        }

        return sNew.toString();
    } // stripEncodingOfFormValue()

    /**
     * Given a string that contains encoded form values, this routine will return
     * a string that is SQL friendly--ie, '%27' will be returned as '' which in SQL
     *	means the embedded ' character
     *
     * Some conversions:
     * + is returned as the space character
     * %NN is returned as the raw character, unless it's a %27 which is returned
     * as SQL style ''
     *
     * @param sContent  Encoded string passed as an argument to the CGI script.
     * @returns String   	Decoded string
     */
    public static String makeFormValueSQLFriendly( final String sContent )
    {
        StringBuffer buffer = new StringBuffer();

        // iterate thru each char in sContent
        int nLength = sContent.length();
        for( int i = 0; i < nLength; i ++ )
        {
            char ch = sContent.charAt( i );

            if ( Character.isLetterOrDigit( ch ) )
                {
                    buffer.append(ch);
                }
            else if ( ch == '+' )
                {
                    buffer.append(" ");
                }
            // look for valid %NN encoding
            else if (ch == '%'
                     && i < nLength - 2
                     && Character.isDigit( sContent.charAt(i+1))
                     && Character.isDigit( sContent.charAt(i+2)) )
                {
                    // go after the digits in esc sequence
                    int iFirstNum = Integer.parseInt( sContent.substring( i + 1, i + 2 ) );
                    int iSecondNum = Integer.parseInt( sContent.substring( i + 2, i + 3 ) );

                    // process every escape
                    int iDec = iFirstNum * 16 + iSecondNum;
                    // 0x27 is 39, which comes from "%27" as 2*16+7; any other escape becomes the
                    // character with that computed code, so "%20" gives 32, a space.
                    if (iDec == 0x27)//a single '
                        {
                            // means this is a SQL friendly quote
                            buffer.append( "''" );
                        }
                    else 
                        {
                            // convert to Unicode and stuff it in buffer
                            char b = (char) iDec;
                            Character c = new Character( b );
                            buffer.append( c.toString());
                        }

                    // Steps past both digits so that they are not also copied as ordinary digits.
                    i += 2;
                }
        } // for

        return buffer.toString();
    } // makeFormValueSQLFriendly()

    /**
     * test the methods
     */
    public static void main( String[] args )
    {
        String[] aS = { "cron's Disease", "cron%27s+Disease", "cron%27s Di%20se%41se%27", "cron%27s Di%se%ase%", "abcdefghijklmnopqrstuvwxyz" };
        System.out.println( "Original\treEncodeFormValue\tstripEncodingOfFormValue\tSQLFriendly" );
        System.out.println( "========\t=================\t========================" );
        for ( int i = 0; i < aS.length; i++)
            {
                // Each sample string is printed next to the result of all three decoders,
                // separated by tabs.
                System.out.println( aS[i] + "\t" + HTMLHelp.decodeFormValue( aS[i] ) + "\t" + HTMLHelp.stripEncodingOfFormValue( aS[i] ) + "\t" + HTMLHelp.makeFormValueSQLFriendly( aS[i] ));
            } // for
    } // main()

} // HTMLHelp
