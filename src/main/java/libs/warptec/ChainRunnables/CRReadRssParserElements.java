/*
 * Turns a parsed RSS element tree into a list of RssItem objects that all point to one RssFeed
 * holding the channel's metadata. run takes its root element from the constructor, or else from
 * the previous runnable's Result, or else from its own Result. It reads the channel fields and
 * image, then walks each item sibling to collect text fields, optional iTunes fields and
 * enclosures. It gives each item an ID, which is md5 of its title, pubDate and description joined
 * together. RssItem also keeps a static ring of read IDs that can be written to XML and read back
 * through readItems and setReadItems.
 */
package libs.warptec.ChainRunnables;

import java.security.MessageDigest;
import java.util.ArrayList;

import libs.warptec.Parsers.Parser;
import libs.warptec.Parsers.ParserElement;

public class CRReadRssParserElements extends ChainRunnable {
    public static MessageDigest digest = null;

    /**
     * Once filled from the chain, this field keeps its value, so a later run() reuses the same
     * element instead of reading the chain again.
     */
    private ParserElement parserElement = null;

    public CRReadRssParserElements() {
    }

    public CRReadRssParserElements( ParserElement parsElement ) {
        parserElement = parsElement;
    }

    @Override
    public void run() {
        // Reset first, so Success ends true only when an "rss" root was processed during this run.
        Success = false;

        if( ( parserElement == null ) ) {
            try {
                // A null PreviousRunnable.Result casts without error and leaves the field null, so
                // the fallback to this.Result is only tried when the cast or the PreviousRunnable
                // access throws.
                parserElement = (ParserElement) PreviousRunnable.Result;
            } catch( Exception e ) {
                try {
                    parserElement = (ParserElement) this.Result;
                } catch( Exception e1 ) {
                }
            }
        }

        // Any other root name leaves Result untouched and Success false.
        if( ( parserElement != null )
                && parserElement.name().equals( "rss" ) ) {
            ParserElement channelElement = parserElement.childNamed( "channel" );
            // Without a channel, itemElement is null and every channel read below throws and is
            // caught, so run() still ends with an empty list and Success true.
            ParserElement itemElement = ( channelElement != null ) ? channelElement.childNamed( "item" ) : null;
            RssFeed rssFeed = new RssFeed();

            // FEED
            RssFeedImage rssFeedImage = new RssFeedImage();
            // The image object is attached even when the channel has no image element, so readers
            // find RssFeedImage non-null with null fields.
            rssFeed.RssFeedImage = rssFeedImage;

            // Each field is read in its own try, so a missing child (or a null channel) throws and
            // leaves only that one field null.
            try {
                rssFeed.Description = channelElement.childNamed( "description" ).text();
            } catch( Exception e ) {
            }
            try {
                rssFeed.LastBuildDate = channelElement.childNamed( "lastBuildDate" ).text();
            } catch( Exception e ) {
            }
            try {
                rssFeed.Link = channelElement.childNamed( "link" ).text();
            } catch( Exception e ) {
            }
            try {
                rssFeed.PubDate = channelElement.childNamed( "pubDate" ).text();
            } catch( Exception e ) {
            }
            try {
                rssFeed.Title = channelElement.childNamed( "title" ).text();
            } catch( Exception e ) {
            }
            // FEED IMAGE
            try {
                rssFeed.RssFeedImage.Link = channelElement.childNamed( "image" ).childNamed( "link" ).text();
            } catch( Exception e ) {
            }
            try {
                rssFeed.RssFeedImage.Url = channelElement.childNamed( "image" ).childNamed( "url" ).text();
            } catch( Exception e ) {
            }
            try {
                rssFeed.RssFeedImage.Title = channelElement.childNamed( "image" ).childNamed( "title" ).text();
            } catch( Exception e ) {
            }

            // ITEMS
            ArrayList< RssItem > itemArray = new ArrayList< RssItem >();
            // Items are advanced with siblingNamed("item"), as enclosures below use
            // siblingNamed("enclosure").
            while( itemElement != null ) {
                RssItem item = new RssItem();
                // Every item refers to the same RssFeed instance built above.
                item.rssFeed = rssFeed;

                try {
                    item.Title = itemElement.childNamed( "title" ).text();
                    // Java string concatenation turns a null into "null". Title "A", pubDate "Mon"
                    // and description "x" give "AMonx". With no title, ID starts null and becomes
                    // "nullMonx".
                    item.ID = item.Title;
                } catch( Exception e ) {
                }
                try {
                    item.Guid = itemElement.childNamed( "guid" ).text();
                } catch( Exception e ) {
                }
                try {
                    item.PubDate = itemElement.childNamed( "pubDate" ).text();
                    item.ID += item.PubDate; // ID is built from title, date and description, not from the guid
                } catch( Exception e ) {
                }
                try {
                    item.Link = itemElement.childNamed( "link" ).text();
                } catch( Exception e ) {
                }
                try {
                    item.Description = itemElement.childNamed( "description" ).text();
                    item.ID += item.Description;
                } catch( Exception e ) {
                }

                // itunes
                String value;
                try {
                    value = itemElement.childNamed( "itunes:author" ).text();
                    // The iTunes object is created on the first field that has text. When value is
                    // null and no object exists yet, the next line throws and is caught, so Itunes
                    // stays null if no iTunes field has text.
                    if( ( item.Itunes == null ) && ( value != null ) )
                        item.Itunes = new RssItem.RssItemItunes();
                    item.Itunes.Author = value;
                } catch( Exception e ) {
                }
                try {
                    value = itemElement.childNamed( "itunes:duration" ).text();
                    if( ( item.Itunes == null ) && ( value != null ) )
                        item.Itunes = new RssItem.RssItemItunes();
                    item.Itunes.Duration = value;
                } catch( Exception e ) {
                }
                try {
                    value = itemElement.childNamed( "itunes:subtitle" ).text();
                    if( ( item.Itunes == null ) && ( value != null ) )
                        item.Itunes = new RssItem.RssItemItunes();
                    item.Itunes.Subtitle = value;
                } catch( Exception e ) {
                }
                try {
                    value = itemElement.childNamed( "itunes:summary" ).text();
                    if( ( item.Itunes == null ) && ( value != null ) )
                        item.Itunes = new RssItem.RssItemItunes();
                    item.Itunes.Summary = value;
                } catch( Exception e ) {
                }
                try {
                    // The image is taken from the element's text, not from an attribute.
                    value = itemElement.childNamed( "itunes:image" ).text();
                    if( ( item.Itunes == null ) && ( value != null ) )
                        item.Itunes = new RssItem.RssItemItunes();
                    item.Itunes.Image = value;
                } catch( Exception e ) {
                }

                // enclosure. All enclosures of an item are collected, not only the first one.
                try {
                    // An enclosure is kept only when its url attribute is non-empty. type and
                    // length are optional.
                    ParserElement enc = itemElement.childNamed( "enclosure" );
                    while( enc != null ) {
                        boolean addElement = false;
                        if( enc != null ) {
                            RssItem.RssItemEnclosure encl = new RssItem.RssItemEnclosure();
                            try {
                                String attr = enc.valueForAttribute( "url" );
                                if( attr != null
                                        && attr.length() > 0 ) {
                                    encl.Url = attr;
                                    addElement = true;
                                }
                            } catch( Throwable e ) {
                            }
                            try {
                                String attr = enc.valueForAttribute( "type" );
                                if( attr != null )
                                    encl.Type = attr;
                            } catch( Throwable e ) {
                            }
                            try {
                                String attr = enc.valueForAttribute( "length" );
                                if( attr != null ) {
                                    // A non-numeric length throws NumberFormatException, which is
                                    // caught, so Length keeps its default of 0.
                                    int i = Integer.parseInt( attr );
                                    encl.Length = i;
                                }
                            } catch( Throwable e ) {
                            }
                            if( addElement ) {
                                // The array grows by one copy for each kept enclosure, in document
                                // order.
                                item.Enclosure = addEnclosureToArray( encl, item.Enclosure );
                            }
                        }
                        // An exception anywhere in this loop ends enclosure collection for this
                        // item but keeps the enclosures already added.
                        enc = enc.siblingNamed( "enclosure" );
                    }
                } catch( Throwable e ) {
                }

                // ID is still null only when title, pubDate and description all failed. Such items
                // all hash the empty string and so share one ID.
                if( item.ID == null )
                    item.ID = "";
                // isRead and setRead compare and store this md5 value, not the raw concatenation.
                item.ID = md5( item.ID );

                itemArray.add( item );

                // Next Item
                itemElement = itemElement.siblingNamed( "item" );
            }
            // Result is replaced by the list even when it is empty.
            this.Result = itemArray;
            Success = true;
        }

        super.run();
    }

    /**
     * Returns a new array one longer than encArray with enc in the last slot; for example, 2
     * entries give a length-3 array with enc at index 2. A null encArray counts as empty. A null
     * enc returns the input array, or a new empty array if the input was null.
     */
    private static RssItem.RssItemEnclosure[] addEnclosureToArray( RssItem.RssItemEnclosure enc, RssItem.RssItemEnclosure[] encArray ) {
        if( encArray == null )
            encArray = new RssItem.RssItemEnclosure[ 0 ];

        RssItem.RssItemEnclosure[] newEncs = encArray;
        if( enc != null ) {
            newEncs = new RssItem.RssItemEnclosure[ encArray.length + 1 ];
            for( int i = 0; i < encArray.length; i++ )
                newEncs[ i ] = encArray[ i ];
            newEncs[ encArray.length ] = enc;
            return newEncs;
        }
        return newEncs;
    }

    /**
     * One feed item's fields. Its static read-ID ring is shared by every RssItem across all feeds.
     */
    public static class RssItem {
        /**
         * Holds up to 250 read IDs. ReadPtr is the index of the last written slot, and -1 means
         * nothing has been written since reset.
         */
        private static String[] ReadItems = new String[ 250 ];
        private static int ReadPtr = -1;

        public String Title = null;
        public String Guid = null;
        public String PubDate = null;
        public String Link = null;
        public String Description = null;
        public String ID = null;
        /**
         * Starts as an empty array rather than null, so callers can iterate it directly.
         */
        public RssItemEnclosure[] Enclosure = new RssItemEnclosure[ 0 ];
        public RssItemItunes Itunes = null;
        public RssFeed rssFeed = null;

        /**
         * Scans all 250 slots with ID.equals, so null slots never match, and the item's ID must be
         * non-null.
         */
        public boolean isRead() {
            for( int i = 0; i < ReadItems.length; i++ )
                if( ID.equals( ReadItems[ i ] ) )
                    return true;
            return false;
        }

        // Not thread safe.
        public void setRead() {
            // An ID already present is not stored a second time.
            if( !isRead() ) {
                // Wraps around: with ReadPtr at 249, ++ gives 250, which resets it to 0, and the
                // oldest slot is overwritten.
                if( ++ReadPtr >= ReadItems.length )
                    ReadPtr = 0;
                ReadItems[ ReadPtr ] = ID;
            }
        }

        /**
         * Parses XmlString, starts at the root's first child and copies each element's text into
         * the ring in order, advancing with firstSibling(). An empty text undoes the increment, so
         * its slot is reused: texts "a", "", "b" fill slots 0 and 1 and leave ReadPtr at 1. It
         * stops once 250 slots are filled. If parsing throws, ReadPtr is just reset to -1, and
         * slots past the restored entries keep their earlier values.
         */
        public static void setReadItems( String XmlString ) {
            ParserElement parsElement = null;
            try {
                Parser pars = new Parser();
                pars.setInputString( XmlString );
                parsElement = pars.rootParserElement.child();
            } catch( Exception e ) {
            }
            ReadPtr = -1;
            while( ( parsElement != null ) && ( ++ReadPtr < ReadItems.length ) ) {
                String s = parsElement.text();
                if( ( s != null ) && ( s.length() > 0 ) )
                    ReadItems[ ReadPtr ] = s;
                else
                    ReadPtr--;
                parsElement = parsElement.firstSibling();
            }
        }

        /**
         * Builds an "r" root with one "o" child per non-empty slot, chained as siblings in slot
         * order, and encodes it with encodeXML. This is the form setReadItems reads back. With no
         * IDs, the root's child is null.
         */
        public static String readItems() {
            ParserElement rootElement = new ParserElement( "r", null );
            ParserElement firstChild = null;
            ParserElement prevElement = null;
            String read;
            read = "o";
            for( int i = 0; i < ReadItems.length; i++ ) {
                String s = ReadItems[ i ];
                if( ( s != null ) && ( s.length() > 0 ) ) {
                    // ReadItem
                    ParserElement current;
                    current = new ParserElement( read, null );
                    current.setText( s );
                    if( prevElement != null )
                        prevElement.setSibling( current );
                    else
                        firstChild = current;
                    prevElement = current;
                }
            }
            rootElement.setChild( firstChild );
            return rootElement.encodeXML( null, 0 );
        }

        /**
         * One enclosure. Url is always non-empty when it is added by run(), and Length stays 0 if
         * the attribute is missing or not a number.
         */
        public static class RssItemEnclosure {
            public String Url = null;
            public int Length = 0;
            public String Type = null;
        }

        /**
         * Created only when at least one iTunes field has text.
         */
        public static class RssItemItunes {
            public String Author = null;
            public String Subtitle = null;
            public String Summary = null;
            public String Image = null;
            public String Duration = null;
            public String KeyWords = null;
        }
    }

    /**
     * Channel-level data shared by every item parsed in the same run.
     */
    public static class RssFeed {
        public String Title = null;
        public String Link = null;
        public String Description = null;
        public String PubDate = null;
        public String LastBuildDate = null;
        public RssFeedImage RssFeedImage = null;
    }

    /**
     * Filled from the channel's image element, and left with null fields when there is none.
     */
    public static class RssFeedImage {
        public String Title = null;
        public String Link = null;
        public String Url = null;
    }

}
