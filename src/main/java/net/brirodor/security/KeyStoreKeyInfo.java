package net.brirodor.security;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;

/**
 * Item in a KeyStore that is backed by a Key.
 *
 */ 
public class KeyStoreKeyInfo {
    
    // ------------------------------------------------------------------------
    // Private State
    // ------------------------------------------------------------------------
    private final Key key;    
    
    // ------------------------------------------------------------------------
    // Transient Private State
    // ------------------------------------------------------------------------
    private transient boolean publicKeyResolved;
    /**
     * The resolved flags also cache a null result, so each getter does its instanceof check only
     * once, even for keys not of that type.
     */
    private transient PublicKey publicKey;    
    private transient boolean privateKeyResolved;
    private transient PrivateKey privateKey;
    private transient boolean secretKeyResolved;
    private transient SecretKey secretKey;
    
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param pKey the wrapped key. Cannot be null.
     */
    public KeyStoreKeyInfo(Key pKey) {
        // A null key is rejected here, so getKey() and toString() never see null.
        key = ArgumentTool.nonNullArgument(pKey, "pKey");
    }
    
    // ------------------------------------------------------------------------
    // Self Public Interface
    // ------------------------------------------------------------------------
    /**
     * Gets the key.
     * 
     * @return the key. Cannot be null.
     */
    public final Key getKey() {
        return key;
    }
    
    /**
     * Checks if this is a public key.
     * 
     * @return true if the internal key is a public key.
     */
    public final boolean isPublicKey() {
        // One key object may implement more than one of these interfaces, so more than one is*
        // check can be true.
        return getPublicKey() != null;
    }
    
    /**
     * Gets the underlying public key.
     * 
     * @return the underlying public key or null if not public.
     */
    public final PublicKey getPublicKey() {
        if (!publicKeyResolved) {
            if (key instanceof PublicKey) {
                publicKey = (PublicKey) key;
            }
            publicKeyResolved = true;
        }
        return publicKey;
    }
    
    /**
     * Checks if this is a private key.
     * 
     * @return true if the internal key is a private key.
     */
    public final boolean isPrivateKey() {
        return getPrivateKey() != null;
    }
    
    /**
     * Gets the underlying private key.
     * 
     * @return the underlying private key or null if not private.
     */    
    public final PrivateKey getPrivateKey() {
        if (!privateKeyResolved) {
            if (key instanceof PrivateKey) {
                privateKey = (PrivateKey) key;
            }
            privateKeyResolved = true;
        }
        return privateKey;
    }          
    
    /**
     * Checks if this is a secret key.
     * 
     * @return true if the internal key is a secret key.
     */    
    public final boolean isSecretKey() {
        return getSecretKey() != null;
    }
    
    /**
     * Gets the underlying secret key.
     * 
     * @return the underlying secret key or null if not secret.
     */        
    public final SecretKey getSecretKey() {
        if (!secretKeyResolved) {
            if (key instanceof SecretKey) {
                secretKey = (SecretKey) key;
            }
            secretKeyResolved = true;
        }
        return secretKey;
    }       
        
    // ------------------------------------------------------------------------
    // Object Support
    // ------------------------------------------------------------------------
    @Override
    public final boolean equals(Object pOther) {
        if (pOther == this) {
            return true;
        }
        // This requires an exact class match, so a subclass instance never equals a base instance
        // even when the keys are equal.
        if ((pOther == null) || (getClass() != pOther.getClass())) {
            return false;
        } 
        return isEqual(pOther);
    }
    
    /**
     * Override hook for subclasses. pOther already has the same class, so the cast cannot fail.
     */
    protected boolean isEqual(Object pOther) {
        KeyStoreKeyInfo other = (KeyStoreKeyInfo) pOther;
        return (
            EqualTool.equals(key, other.key));
    }        

    @Override
    public final int hashCode() {
        // Mixing in the class hash keeps hashCode consistent with the class check in equals.
        return HashTool.combine(getClass().hashCode(), computeHashCode());
    }  
    
    protected int computeHashCode() {
        return HashTool.combine(new int[] {
                HashTool.compute(key)});    
    }     
    
    @Override
    public String toString() {
        return key.toString();
    }      
}
