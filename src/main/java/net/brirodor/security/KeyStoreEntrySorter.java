package net.brirodor.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

import net.brirodor.util.FlagTool;

/**
 * Sorts {@link java.security.KeyStore#aliases() key store entries}.
 *
 */
public final class KeyStoreEntrySorter {
    
    // ------------------------------------------------------------------------
    // Public Constants
    // ------------------------------------------------------------------------
    /**
     * Do not sort the entries by alias order. Use the order of KeyStore#aliases().   
     */
    public static final int UNSORTED = 0;
    /**
     * Sort the entries by alias order.
     */
    public static final int BY_ALIAS = (1 << 0);
    /**
     * Sort the entries by hierarchy order.
     */  
    public static final int BY_HIERARCHY = (1 << 1);
    /**
     * Mask for validating the options passed in.
     */
    public static final int MASK = (BY_ALIAS | BY_HIERARCHY);  
    /**
     * The default constructor options.
     */
    public static final int DEFAULT = BY_ALIAS | BY_HIERARCHY;        
     
    // ------------------------------------------------------------------------    
    // Private State
    // ------------------------------------------------------------------------        
    private final int mode;
    
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    /**
     * Constructor using the default sort options.
     */
    public KeyStoreEntrySorter() {
        this(DEFAULT);
    }
    
    /**
     * Constructor.
     * 
     * @param pMode the sort options. Bits outside of {@link #MASK} are ignored.
     */
    public KeyStoreEntrySorter(int pMode) {
        // Bits outside MASK are dropped, so getMode() only ever returns a combination of BY_ALIAS
        // and BY_HIERARCHY. For example, 0xFF becomes 3.
        mode = pMode & MASK; 
    }
    
    // ------------------------------------------------------------------------
    // Public Interface
    // ------------------------------------------------------------------------    
    /**
     * Gets the sort options.
     * 
     * @return the sort options.
     */
    public final int getMode() {
        return mode;
    }
    
    /**
     * Gets the entries from the KeyStore.
     * 
     * @param pKeyStore the KeyStore to check.
     * @return the sorted entries. Never null.
     * @throws KeyStoreException if the operation fails.
     */
    public final KeyStoreEntryInfo[] getSortedEntries(KeyStore pKeyStore) throws KeyStoreException { 
        // get all entries in the KeyStore
        ArrayList list = new ArrayList(pKeyStore.size());
        // Aliases are collected in aliases() order. With UNSORTED that order reaches the caller
        // unchanged.
        Enumeration aliases = pKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            list.add(aliases.nextElement());
        }        
        int size = list.size();
        String[] aliasNames = (String[]) list.toArray(new String[size]);
        
        // if we should sort by alias 
        if (FlagTool.isSet(mode, BY_ALIAS)) {
            // This is natural String order, so it is case sensitive: "B" sorts before "a".
            Arrays.sort(aliasNames);
        }  
        
        // create the sorted entries
        KeyStoreEntryInfo[] entries = new KeyStoreEntryInfo[size];
        for (int i = 0; i < size; i++) {
            // The index is the position after the alias sort and before any hierarchy reordering.
            entries[i] = new KeyStoreEntryInfo(pKeyStore, aliasNames[i], i);
        }            
        
        // if we should sort by hierarchy
        if (FlagTool.isSet(mode, BY_HIERARCHY)) {
            // we're going to stash the results in here temporarily
            HashSet ancestors = new HashSet(size);
            // The ancestors set is shared by both passes. A key entry whose issuer is a trusted
            // cert placed in the first pass can therefore chain behind it.
            ArrayList sortedEntries = new ArrayList(size);
             
            // take over the chain roots and order the issued certs behind them
            TrustedCertFilter trustedCertFilter = new TrustedCertFilter();
            KeyEntryFilter keyEntryFilter = new KeyEntryFilter();                     
            int trustedCertsToChain;
            int keyEntriesToChain;             
            // Trusted certs are placed first, then key entries, then everything else. Within each
            // pass, entries that cannot be chained come before the chains.
            trustedCertsToChain = collectRootsAndCount(entries, sortedEntries, trustedCertFilter, ancestors);
            appendChain(entries, sortedEntries, trustedCertFilter, ancestors, trustedCertsToChain);                                           
            keyEntriesToChain = collectRootsAndCount(entries, sortedEntries, keyEntryFilter, ancestors);
            appendChain(entries, sortedEntries, keyEntryFilter, ancestors, keyEntriesToChain);                                                                                                           
            
            // pick up the remaining entries that were not handled by either filter
            for (int i = 0; i < size; i++) {
                // Slots nulled by the two passes have already been placed. The remaining entries
                // keep their earlier relative order.
                KeyStoreEntryInfo entry = entries[i];
                if (entry == null) {
                    continue;
                }
                sortedEntries.add(entry);
                entries[i] = null;
            }
            
            // we'll use the sorted entries as the results            
            sortedEntries.toArray(entries);
        }
        
        return entries;
    }    
       
    // ------------------------------------------------------------------------
    // Private Service
    // ------------------------------------------------------------------------
    private int collectRootsAndCount(
            KeyStoreEntryInfo[] entries, 
            ArrayList sortedEntries, 
            EntryFilter filter, 
            HashSet ancestors) throws KeyStoreException {
        // Matching entries with no cert, a non-X.509 cert or a self-signed cert go straight into
        // sortedEntries. The count returned is how many matching X.509 certs from another issuer
        // are left for appendChain.
        int result = 0;                

        for (int i = 0; i < entries.length; i++) {
            KeyStoreEntryInfo entry = entries[i];
            
            // if this is the kind of entry we're processing
            if (filter.matches(entry)) {
                KeyStoreCertInfo cert = entry.getCertInfo();
                // if this is not an X.509 cert issued by someone else, take it over directly
                if (!(
                    (cert != null) && 
                    cert.isX509Certificate() && 
                    !cert.isSelfSignedX509Certificate())) { 
                    // a self-signed cert's subject is a known issuer for appendChain
                    if ((cert != null) && cert.isX509Certificate()) {
                        ancestors.add(cert.getX509Certificate().getSubjectDN());
                    }
                    sortedEntries.add(entry);
                    entries[i] = null;
                    continue;
                }        
                
                // increment the count of entries we're going to be finding
                // as chains
                result++;        
            }
        }
        
        return result;
    }
    
    private void appendChain(
            KeyStoreEntryInfo[] entries, 
            ArrayList sortedEntries, 
            EntryFilter filter, 
            HashSet ancestors, 
            int ancestorsToFind) throws KeyStoreException {
        // loop until all counted entries have been placed
        while (ancestorsToFind > 0) {
            int nextAncestorIndex = -1;
            boolean placed = false;
            
            // for each candidate
            for (int i = 0; i < entries.length; i++) {
                KeyStoreEntryInfo entry = entries[i];
                
                // if this is part of a chain that we're looking to append
                if (filter.matches(entry)) {
                    X509Certificate cert = entry.getCertInfo().getX509Certificate();
                    // Issuer and subject are compared as Principal objects through the HashSet, so
                    // chaining depends on their equals and hashCode.
                    Principal issuer = cert.getIssuerDN();
                    
                    // if we're wanting to append this entry
                    if (ancestors.contains(issuer)) {
                        sortedEntries.add(entry);
                        entries[i] = null;
                        
                        Principal subject = cert.getSubjectDN(); 
                        if (!ancestors.contains(subject)) {
                            ancestors.add(subject);
                        }
                        
                        // one fewer chains to wait for
                        ancestorsToFind--;                       
                        placed = true;
                    }
                    
                    // since we can't append to this entry as a descendant in
                    // the chain, keep track of the first one as a possible parent.
                    else if (nextAncestorIndex < 0) {
                        // It is promoted only after a sweep that placed none, so entries
                        // whose issuer is still waiting get another sweep first.
                        nextAncestorIndex = i;
                    }
                }
            }            

            // if no entry was placed and one was left whose issuer is not known,
            // append the first such entry so that its descendants can follow it
            if (!placed && (nextAncestorIndex >= 0)) {
                KeyStoreEntryInfo nextAncestor = entries[nextAncestorIndex];
                sortedEntries.add(nextAncestor);
                entries[nextAncestorIndex] = null;
                
                Principal subject = nextAncestor.getCertInfo().getX509Certificate().getSubjectDN(); 
                if (!ancestors.contains(subject)) {
                    ancestors.add(subject);
                }
                
                // one fewer chains to wait for
                ancestorsToFind--;                       
            }        
        }
    }    
}
