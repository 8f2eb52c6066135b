/*
 * Parses an XML string with Parser and puts the root ParserElement into Result. The string comes
 * from the constructor, where a byte array is decoded with the platform default charset. Otherwise
 * it comes from this runnable's own Result and then the previous one's, each read as a String or
 * as bytes.
 */
package libs.warptec.ChainRunnables;

import libs.warptec.Parsers.Parser;

public class CRXmlParser extends ChainRunnable {
    private static final boolean CRXmlParserDebug = false;
    private String xmlString = null;

    public CRXmlParser() {
    }

    public CRXmlParser( String _xmlString ) {
        xmlString = _xmlString;
    }

    public CRXmlParser( byte[] xmlByteArray ) {
        xmlString = new String( xmlByteArray );
    }

    @Override
    public void run() {
        // If xmlString is not set, take it from this or the previous runnable's result.
        try {
            // This runnable's own Result is checked before the previous one, so a value already
            // stored there wins.
            if( xmlString == null )
                xmlString = (String) this.Result;
        } catch( Throwable e ) {
        }
        try {
            if( xmlString == null )
                xmlString = new String( (byte[]) this.Result );
        } catch( Throwable e ) {
        }
        try {
            if( this.xmlString == null )
                xmlString = new String( (byte[]) PreviousRunnable.Result );
        } catch( Exception e ) {
        }
        try {
            if( this.xmlString == null )
                xmlString = (String) PreviousRunnable.Result;
        } catch( Exception e ) {
        }

        // xmlString is kept after the first run, so a later run() parses the same text again.
        if( xmlString != null ) {
            try {
                Parser pars = new Parser();
                pars.setInputString( xmlString );
                // If parsing throws, Result keeps its earlier value and Success is not set here.
                Result = pars.rootParserElement;
                Success = true;
            } catch( Exception e ) {
            }
        }
        super.run();
    }
}
