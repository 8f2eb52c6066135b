/*
 * Cuts out the text between marker strings. The input comes from the constructor, or else from the
 * previous runnable's Result and then its own, each read as a String or as bytes. The waypoints
 * must be found in order, with each search starting at the previous match. The text after the last
 * but one waypoint, up to the last waypoint, becomes Result, and End is the last waypoint's index.
 * The search repeats until it fails, so Result ends as the last match in the input.
 */
package libs.warptec.ChainRunnables;

public class CRWaypointTextParser extends ChainRunnable {
    private String[] _waypoints;
    private String input;
    /**
     * Index where the last waypoint begins for the most recent match, and 0 if nothing matched.
     */
    public int End = 0;

    public CRWaypointTextParser( String Waypoints[] ) {
        _waypoints = Waypoints;
        input = null;
    }

    public CRWaypointTextParser( String Waypoints[], String InputString ) {
        _waypoints = Waypoints;
        input = InputString;
    }

    @Override
    public void run() {
        try {
            // Get the input string
            if( this.input == null ) {
                try {
                    this.input = (String) PreviousRunnable.Result;
                } catch( Throwable e ) {
                    try {
                        this.input = new String( (byte[]) PreviousRunnable.Result );
                    } catch( Throwable e1 ) {
                        try {
                            this.input = (String) Result;
                        } catch( Throwable e2 ) {
                            try {
                                this.input = new String( (byte[]) Result );
                            } catch( Throwable e3 ) {
                            }
                        }
                    }
                }
            }

            if( input != null ) {
                int start = 0;
                // Index of the last but one waypoint, so at least two waypoints are required.
                int foundWaypoint = _waypoints.length - 2;
                // Each pass looks for the next chain of waypoints; the text after the
                // last but one waypoint up to the last one becomes the Result.
                while( ( start >= 0 )
                        && ( start < input.length() - 1 ) ) {
                    int wpCount = 0;
                    // Example: waypoints {"<a>","<b>","</b>"} and input
                    // "<a>x<b>1</b><a>y<b>2</b>". The first pass finds "<a>" at 0 and "<b>" at 4,
                    // giving start 7 and end 8, so Result is "1". The second pass finds index 12
                    // and then 16, giving Result "2" and End 20. The third pass finds no "<a>" and
                    // breaks.
                    start = input.indexOf( _waypoints[ wpCount ], start );
                    while( ( start >= 0 )
                            && ( start < input.length() - 1 )
                            && ( wpCount < foundWaypoint ) )
                        start = input.indexOf( _waypoints[ ++wpCount ], start );
                    if( ( wpCount == foundWaypoint )
                            && ( start > -1 )
                            && ( start < input.length() - 1 ) ) {
                        start = start + _waypoints[ wpCount ].length();
                        // If the last waypoint is missing, end is -1 and substring throws. The
                        // outer catch prints the error and keeps any earlier Result.
                        int end = input.indexOf( _waypoints[ ++wpCount ], start );
                        this.Result = input.substring( start, end );
                        End = end;
                        this.Success = true;
                    } else
                        break;
                }
            }
        } catch( Throwable t ) {
            t.printStackTrace();
        }

        super.run();
    }
}
