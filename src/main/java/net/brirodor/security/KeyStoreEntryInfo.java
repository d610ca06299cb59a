package net.brirodor.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.Password;

/**
 * Encapsulates a single entry from a keystore.
 * Information about the entry is gathered lazily and cached; the alias, key password and certificate chain
 * of the entry can be changed.
 *
 * @see KeyStore
 * @see KeyStore.Entry
 * 
 */
public class KeyStoreEntryInfo {

  // based on these
  private final KeyStore keyStore;
  /**
   * Not final because changeAliasTo renames the entry. equals and hashCode include the alias, so
   * an instance must not be renamed while held in a hash-based collection.
   */
  private String alias;

  private final int positionInKeyStore;
  /**
   * Null means not yet asked. Each flag is filled from the key store on first use and not
   * refreshed afterwards.
   */
  private transient Boolean keyEntry;
  private transient Boolean privateKeyEntry;
  private transient Boolean secretKeyEntry;
  private transient Boolean trustedCertificateEntry;

  private transient Date additionMoment;

  // descriptive key data is kept with the object, in a lazy fashion
  private transient boolean keyInfoUnlocked;
  private transient KeyStoreKeyInfo keyInfo;

  // aware of its own password and of its equality or in-equality with the KeyStore one
  private transient Password keyPassword;
  private transient boolean keyPasswordMatchesStore;

  // descriptive cert data is kept with the object, in a lazy fashion
	private transient boolean chainLoaded;
	private transient KeyStoreCertInfo[] chainInfo;
	
  private transient boolean certLoaded;
	private transient KeyStoreCertInfo certInfo;

	/**
	 * Full ctor.
	 * 
	 * @param pKeyStore the key store holding the entry to represent; not null
	 * @param pszAlias the current alias; not null
	 * @param pnPositionInKeyStore zero-based position in the keystore, as supplied by KeyStore#aliases() enumeration
	 */
	public KeyStoreEntryInfo(KeyStore pKeyStore, String pszAlias, int pnPositionInKeyStore) {
		keyStore = ArgumentTool.nonNullArgument(pKeyStore, "pKeyStore");
		alias = ArgumentTool.nonNullArgument(pszAlias, "pAlias");
		// The position must be zero or more.
		positionInKeyStore = ArgumentTool.nonNegativeValue(pnPositionInKeyStore, "pnPositionInKeyStore");
	}

	public final KeyStore getKeyStore() {
		return keyStore;
	}

	public final String getAlias() {
		return alias;
	}
	
	public final int getPositionInKeyStore() {
		return positionInKeyStore;
	}
	
	/**
	 * Initialized in a lazy fashion.
	 * 
	 * @return  true if, and only if, the objects alias denotes a key entry in the objects key store
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final boolean isKeyEntry() throws KeyStoreException {
		if (keyEntry == null) keyEntry = keyStore.isKeyEntry(alias) ? Boolean.TRUE : Boolean.FALSE;
		return keyEntry;
	}
	
	/**
	 * Initialized in a lazy fashion.
	 * 
	 * @return  true if, and only if, the objects alias/entry is present in the objects key store and denotes a private key entry
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final boolean isPrivateKeyEntry() throws KeyStoreException {
		// A key entry with a certificate chain counts as a private key entry, and one without a
		// chain as a secret key entry. Both read getChainInfo, which caches the chain.
		if (privateKeyEntry == null) privateKeyEntry = isKeyEntry() && getChainInfo() != null ? Boolean.TRUE : Boolean.FALSE;
		return privateKeyEntry;
	}

	/**
	 * Initialized in a lazy fashion.
	 * 
	 * @return  true if, and only if, the objects alias/entry is present in the objects key store and denotes a secret key entry
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final boolean isSecretKeyEntry() throws KeyStoreException {
		if (secretKeyEntry == null) secretKeyEntry = isKeyEntry() && getChainInfo() == null ? Boolean.TRUE : Boolean.FALSE;
		return secretKeyEntry;
	}
	
	/**
	 * Initialized in a lazy fashion.
	 * 
	 * @return  true if, and only if, the objects alias/entry is present in the objects key store and denotes a certificate entry (vs. key entry)
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final boolean isTrustedCertificateEntry() throws KeyStoreException {
		if (trustedCertificateEntry == null) trustedCertificateEntry = keyStore.isCertificateEntry(alias) ? Boolean.TRUE : Boolean.FALSE;
		return trustedCertificateEntry;
	}
	
	/**
	 * The moment of addition to the key store. It is initialized in a lazy fashion.
	 * 
	 * @return  the creation date of the entry; the returned instance is a defensive copy, safe to modify by the caller.
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final Date getKeyStoreAdditionMoment() throws KeyStoreException {
		if (additionMoment == null) additionMoment = keyStore.getCreationDate(alias);
		// A fresh Date is returned on each call so callers cannot alter the cached moment.
		return new Date(additionMoment.getTime());
	}

	/**
	 * @return  true if, and only if, the key of the entry has been unlocked through {@link #getKeyInfo(Password, boolean)}.
	 */
	public final boolean isKeyInfoUnlocked() {
		// Requires both a completed unlock and a non-null key info.
		return keyInfoUnlocked && keyInfo != null;
	}

	/**
	 * Yields a descriptive object for the unlocked key. The information is available at runtime, however never before
	 * a call to {@link #getKeyInfo(Password, boolean)} or {@link #getKeyInfo(Password)} has been performed.
	 * 
	 * @return  the descriptive object for the key, or null.
	 */
	public final KeyStoreKeyInfo getUnlockedKeyInfo() {
		return keyInfoUnlocked ? keyInfo : null;
	}

	/**
	 * Renames the entry in the key store.
	 * 
	 * @param pszAlias the new alias; not null
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 * @throws NoSuchAlgorithmException in case of exception during retrieval operation
	 * @throws UnrecoverableEntryException in case of exception during retrieval operation
	 */
	public final void changeAliasTo(String pszAlias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		// The same alias, or one that differs only in case in a store that ignores case, already
		// names this entry: it is rewritten in place and not deleted afterwards.
		boolean sameEntry = pszAlias.equalsIgnoreCase(alias) && keyStore.containsAlias(pszAlias);
		// With an unlocked key, the entry is rewritten from the cached key, the stored key
		// password and the current chain. An absent or empty password is passed to the key store
		// as null.
		if (keyInfoUnlocked && keyInfo != null) {
			char[] passwordChars = keyPassword == null || keyPassword.isEmpty() ? null : keyPassword.getPassword();
			Certificate[] chain = keyStore.getCertificateChain(alias);
			keyStore.setKeyEntry(pszAlias, keyInfo.getKey(), passwordChars, chain);
		} else {
			// Without an unlocked key, the entry is read with no protection parameter. A key entry
			// that needs a password is expected to be unlocked first through getKeyInfo.
			keyStore.setEntry(pszAlias, keyStore.getEntry(alias, null), null);
		}
		// The entry is written under the new alias before the old one is deleted, so a failed
		// write leaves the original entry in place.
		if (!sameEntry) {
			keyStore.deleteEntry(alias);
		}
		alias = pszAlias;
	}

	/**
	 * Performs a password substitution for the internal key store entry; only done if the key is unlocked.
	 * 
	 * @param pPassword the new password; may be null
	 * @param pbMatchesKeyStoreNewly whether the new key password equals the key store password
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final void changeKeyPasswordTo(Password pPassword, boolean pbMatchesKeyStoreNewly) throws KeyStoreException {
		// Without an unlocked key this method does nothing and reports nothing.
		if (keyInfoUnlocked && keyInfo != null) {
			char[] passwordChars = pPassword == null || pPassword.isEmpty() ? null : pPassword.getPassword();
			Certificate[] chain = keyStore.getCertificateChain(alias);
			keyStore.setKeyEntry(alias, keyInfo.getKey(), passwordChars, chain);
      // The stored password and match flag change only after setKeyEntry returned, so a failure
      // keeps the previous state.
      keyPassword = pPassword == null ? null : pPassword.duplicate();
      this.keyPasswordMatchesStore = pbMatchesKeyStoreNewly;
		}
	}

	/**
	 * Performs a certificate substitution for the internal key store entry; only done if the key is unlocked.
	 * The new certificate must share the same public key in order to be accepted by the JDK API.
	 * 
	 * @param pChain the new certificate chain assigned to the objects alias
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final void changeKeyCertificateTo(Certificate[] pChain) throws KeyStoreException {
		if (keyInfoUnlocked && keyInfo != null) {
			char[] passwordChars = keyPassword == null || keyPassword.isEmpty() ? null : keyPassword.getPassword();
			// The caches are cleared only after the key store accepted the chain, so a rejected
			// chain keeps the old cached infos.
			keyStore.setKeyEntry(alias, keyInfo.getKey(), passwordChars, pChain);
			// Clearing the loaded flags makes the next getCertInfo or getChainInfo call read the
			// new chain from the store.
			certLoaded = false;
			chainLoaded = false;
			certInfo = null;
			chainInfo = null;
		}
	}

	public final KeyStoreKeyInfo getKeyInfo(Password pPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		return getKeyInfo(pPassword, false);
	}
	
	/**
	 * Unlocks the key of the entry; only done on the first call.
	 * 
	 * @param pPassword the key password; may be null
	 * @param pbMatchesKeyStore whether or not the key password equals the key store password
	 * @return the descriptive object for the key
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 * @throws NoSuchAlgorithmException in case of exception during retrieval operation
	 * @throws UnrecoverableKeyException in case of exception during retrieval operation
	 */
	public final KeyStoreKeyInfo getKeyInfo(Password pPassword, boolean pbMatchesKeyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    // Only the first call unlocks. Later calls return the cached key info and ignore their
    // arguments, including a different password. If getKey throws, nothing is marked unlocked and
    // the call can be retried.
    if (!keyInfoUnlocked) {
      char[] passwordChars = pPassword == null || pPassword.isEmpty() ? null : pPassword.getPassword();
      // this takes the key fully into memory -- can't avoid that at the KeyStore API level
      keyInfo = new KeyStoreKeyInfo(keyStore.getKey(alias, passwordChars));
      keyPassword = pPassword == null ? null : pPassword.duplicate();
      this.keyPasswordMatchesStore = pbMatchesKeyStore;
      keyInfoUnlocked = true;
    }
		return keyInfo;
	}
			
  /**
   * Reports the flag supplied at unlock or at the last password change; it is not checked against
   * the store.
   */
  public final boolean isKeyPasswordEqualToKeyStorePassword() {
    return keyPasswordMatchesStore;
  }

	/**
	 * Supplies the full array of certificate infos for the objects alias that denotes a certificate chain, if present in the key store.
	 * Descriptive certificate data is kept with the object, in a lazy fashion, and the array is copied at each request.
	 * 
	 * @return  the array of certificate infos, or null (if this objects alias/entry has no certificate chain).
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final KeyStoreCertInfo[] getChainInfo() throws KeyStoreException {
		// chainLoaded separates "not loaded yet" from "loaded, no chain", which is cached as null.
		if (!chainLoaded) {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (chain != null) {
				chainInfo = new KeyStoreCertInfo[chain.length];
				for (int j = 0; j < chain.length; j++) {
					chainInfo[j] = new KeyStoreCertInfo(chain[j]);
				}
			}
			chainLoaded = true;
		}
		// The array is cloned so callers cannot reorder or replace the cached elements; the
		// KeyStoreCertInfo elements themselves are shared.
		return chainInfo == null ? null : chainInfo.clone();
	}

	/**
	 * Supplies the certificate info for the objects alias, if present in the key store.
	 * Descriptive certificate data is kept with the object, in a lazy fashion.
	 * 
	 * @return  the certificate info, or null (if no certificate is associated with this objects alias).
	 * 
	 * @throws KeyStoreException in case of exception during retrieval operation
	 */
	public final KeyStoreCertInfo getCertInfo() throws KeyStoreException {
		if (!certLoaded) {
			Certificate cert = keyStore.getCertificate(alias);
			// A missing certificate is cached as null and is not looked up again until the
			// certificate chain is changed.
			if (cert != null) certInfo = new KeyStoreCertInfo(cert);
			certLoaded = true;
		}
		return certInfo;
	}

	@Override
	public final boolean equals(Object pOther) {
		if (pOther == this) return true;
		if (pOther == null || getClass() != pOther.getClass()) return false;
		return isEqual(pOther);
	}

	/**
	 * Multiple implementations of equals are a bit ticklish. Subclasses that feel a need to override this method are obliged
	 * to always call super.isEqual(Object).
	 * 
	 * @param pOther Another, non-null object which class matches that of <code>this</code>.
	 * @return true if both objects refer to equal key stores, aliases and positions
	 */
	protected boolean isEqual(Object pOther) {
		KeyStoreEntryInfo oOther = (KeyStoreEntryInfo) pOther;
		// Equality covers the key store, alias and position only, not any cached or unlocked
		// state.
		return 
			EqualTool.equals(keyStore, oOther.keyStore) &&
			EqualTool.equals(alias, oOther.alias) &&
			EqualTool.equals(positionInKeyStore, oOther.positionInKeyStore);
	}
	
	@Override
	public final int hashCode() {
		return HashTool.combine(getClass().hashCode(), computeHashCode());
	}
	
	protected int computeHashCode() {
		return HashTool.combine(new int[] {
			HashTool.compute(keyStore),
			HashTool.compute(alias),
			HashTool.compute(positionInKeyStore)
		});
	}
	
	@Override
	public String toString() {
		return alias;
	}
	
}
