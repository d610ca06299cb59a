// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.brirodor.asn.AsnOIDValueInfo;

/**
 * Formatter with names from name-set files beside this class: lines "oid=name", '#' comments.
 * extended-names.txt holds the standard X.509, PKIX, PKCS and algorithm identifiers,
 * custom-names.txt vendor ones.
 */
public class AsnOIDFormatterImpl
    implements AsnOIDFormatter
{
    private final Map<String, String> names = new HashMap<>();
    private boolean displayKnownNames;
    private boolean alwaysDisplayNumbers;
    private boolean displayPrefixNames;

    /** Create a formatter that prints dotted forms until names are switched on. */
    public AsnOIDFormatterImpl()
    {
        this( false, false, false );
    }

    /**
     * @param displayKnownNames Whether known identifiers are shown by name.
     * @param alwaysDisplayNumbers Whether a name is followed by its number.
     * @param displayPrefixNames Whether format also names the known leading arcs.
     */
    public AsnOIDFormatterImpl( boolean displayKnownNames, boolean alwaysDisplayNumbers,
        boolean displayPrefixNames )
    {
        this.displayKnownNames = displayKnownNames;
        this.alwaysDisplayNumbers = alwaysDisplayNumbers;
        this.displayPrefixNames = displayPrefixNames;
    }

    public void setDisplayKnownNames( boolean display )
    {
        this.displayKnownNames = display;
    }

    public AsnOIDFormatter setAlwaysDisplayNumbers( boolean always )
    {
        this.alwaysDisplayNumbers = always;
        return this;
    }

    /** Add the standard X.509, PKIX, PKCS and algorithm names. */
    public void loadExtendedNameSet()
    {
        load( "extended-names.txt" );
    }

    /** Add vendor names (Microsoft, Netscape and others). */
    public void loadCustomNameSet()
    {
        load( "custom-names.txt" );
    }

    private void load( String resource )
    {
        try( InputStream in = AsnOIDFormatterImpl.class.getResourceAsStream( resource ))
        {
            if( in == null )
            {
                throw new IllegalStateException( "missing name set " + resource );
            }
            final BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ));
            for( String line = reader.readLine(); line != null; line = reader.readLine())
            {
                final int eq = line.indexOf( '=' );
                if( eq > 0 && !line.startsWith( "#" ))
                {
                    this.names.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ).trim());
                }
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    public boolean isKnown( String oid )
    {
        return this.names.containsKey( oid );
    }

    public boolean isKnown( AsnOIDValueInfo oid )
    {
        return isKnown( oid.toString());
    }

    public String format( String oid )
    {
        final String[] arcs = oid.split( "\\." );
        final StringBuilder buf = new StringBuilder();
        final StringBuilder prefix = new StringBuilder();
        for( int i = 0; i < arcs.length; i++ )
        {
            prefix.append( i > 0 ? "." : "" ).append( arcs[i] );
            buf.append( i > 0 ? "." : "" ).append( i == arcs.length - 1 || this.displayPrefixNames
                ? name( prefix.toString(), arcs[i] ) : arcs[i] );
        }
        return buf.toString();
    }

    public String format( AsnOIDValueInfo oid )
    {
        return format( oid.toString());
    }

    public String formatLastComponent( String oid )
    {
        return this.displayKnownNames && isKnown( oid ) ? name( oid, oid.substring( oid.lastIndexOf( '.' ) + 1 )) : oid;
    }

    public String formatLastComponent( AsnOIDValueInfo oid )
    {
        return formatLastComponent( oid.toString());
    }

    /** @return the shown form of the last arc of a prefix: its name (and number) or the number. */
    private String name( String prefix, String number )
    {
        final String name = this.displayKnownNames ? this.names.get( prefix ) : null;
        return name == null ? number : this.alwaysDisplayNumbers ? name + "(" + number + ")" : name;
    }
}
