// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.math.BigInteger;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 INTEGER of any size. */
public class AsnInteger
    extends AsnPrimitiveValueBase
{
    public AsnInteger()
    {
        this( BigInteger.ZERO );
    }

    public AsnInteger( int value )
    {
        this( BigInteger.valueOf( value ));
    }

    public AsnInteger( BigInteger value )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 2 ),
            value.toByteArray());
    }

    /** @return true if the value fits an int. */
    public boolean isValueAnInt()
    {
        return value().bitLength() < 32;
    }

    public boolean isNegative()
    {
        return value().signum() < 0;
    }

    /**
     * @return the value as int.
     * @throws ArithmeticException if it does not fit (see isValueAnInt).
     */
    public int getValueAsInt()
    {
        return value().intValueExact();
    }

    public boolean hasSameNumericalValue( int value )
    {
        return value().equals( BigInteger.valueOf( value ));
    }

    private BigInteger value()
    {
        return new BigInteger( content());
    }

    @Override
    protected void check( byte[] content )
        throws AsnException
    {
        if( content.length == 0 )
        {
            throw new AsnException( "empty INTEGER" );
        }
    }

    @Override
    public String toString()
    {
        return value().toString();
    }
}
