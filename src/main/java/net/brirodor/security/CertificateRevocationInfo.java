/*
 * Mutable value object that holds the result of one revocation check: when and how it was done,
 * the status, who supplied the revocation information, its timestamps, any revocation date and
 * reason, and the problem messages gathered along the way. Date fields are copied on the way in
 * and on the way out, so callers cannot change stored times. The principal, certificate and
 * strings are held by reference. getProblemMessages hands out the live list, which the check tool
 * appends to. Copying through the copy constructor, assign or duplicate goes through copyFields,
 * and equals and hashCode cover every field, including the problem list.
 */
package net.brirodor.security;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;

public final class CertificateRevocationInfo
implements Assignable<CertificateRevocationInfo>, Duplicatable<CertificateRevocationInfo> {

    /** The time the revocation check was made */
    private Date checkTime;
    /** The revocation status */
    private CertificateRevocationStatus status = CertificateRevocationStatus.UNCHECKED;
    /** The mechanism used to get the revocation information. */
    private CertificateRevocationMechanism mechanism = CertificateRevocationMechanism.UNDEFINED;
    /** The issuer of the revocation information (not of the certificate!). */
    private X500Principal revocationInfoProviderDN;
    /** The certificate of the issuer of the revocation information (not the certificate issuer!). */
    private X509Certificate revocationInfoProviderCert;
    /** The revocation information timestamp. */
    private Date revocationInfoTimestamp;
    /**
     * When newer revocation information is due, as stated by the CRL or the OCSP response; null
     * when it is not given.
     */
    private Date nextRevocationInfoUpdate;
    /** In case of certificate revocation: the revocation date. */
    private Date revocationDate;
    /** In case of certificate revocation: the revocation reason. */
    private String revocationReason;
    /** Problem messages that have been collected. */
    private List<String> problemMessages;

    /**
     * Leaves checkTime null, the status UNCHECKED and the mechanism UNDEFINED.
     */
    public CertificateRevocationInfo() {
    }

    /**
     * Stamps the check time with the current time; the status stays UNCHECKED until it is set.
     */
    public CertificateRevocationInfo(CertificateRevocationMechanism pMechanism) {
        setCheckTime(new Date());
        setMechanism(pMechanism);
    }

    public CertificateRevocationInfo(CertificateRevocationMechanism pMechanism, CertificateRevocationStatus pStatus) {
        this(pMechanism);
        setStatus(pStatus);
    }

    /**
     * The copy gets its own date objects and its own problem list.
     */
    public CertificateRevocationInfo(CertificateRevocationInfo pOther) {
        copyFields(pOther);
    }

    @Override
    public CertificateRevocationInfo duplicate() {
        return DuplicateTool.checkDuplicated(this, new CertificateRevocationInfo(this));
    }

    public final Date getCheckTime() {
        return copyDate(checkTime);
    }

    public final void setCheckTime(Date pTime) {
        checkTime = copyDate(pTime);
    }

    public final CertificateRevocationStatus getStatus() {
        return status;
    }

    public final void setStatus(CertificateRevocationStatus pStatus) {
        // A null status is rejected, so toString's switch always has a value to inspect.
        status = ArgumentTool.nonNullArgument(pStatus);
    }

    public final CertificateRevocationMechanism getMechanism() {
        return mechanism;
    }

    public final void setMechanism(CertificateRevocationMechanism pMechanism) {
        mechanism = ArgumentTool.nonNullArgument(pMechanism);
    }

    public final X500Principal getRevocationInfoProviderDN() {
        return revocationInfoProviderDN;
    }

    public final void setRevocationInfoProviderDN(X500Principal pRevocationInfoProviderDN) {
        revocationInfoProviderDN = pRevocationInfoProviderDN;
    }

    public final X509Certificate getRevocationInfoProviderCert() {
        return revocationInfoProviderCert;
    }

    public final void setRevocationInfoProviderCert(X509Certificate pProviderCert) {
        revocationInfoProviderCert = pProviderCert;
    }

    public final Date getRevocationInfoTimestamp() {
        return copyDate(revocationInfoTimestamp);
    }

    public final void setRevocationInfoTimestamp(Date pTimestamp) {
        revocationInfoTimestamp = copyDate(pTimestamp);
    }

    public final Date getNextRevocationInfoUpdate() {
        return copyDate(nextRevocationInfoUpdate);
    }

    public final void setNextRevocationInfoUpdate(Date pNextRevocationInfoUpdate) {
        nextRevocationInfoUpdate = copyDate(pNextRevocationInfoUpdate);
    }

    public final Date getRevocationDate() {
        return copyDate(revocationDate);
    }

    public final void setRevocationDate(Date pDate) {
        revocationDate = copyDate(pDate);
    }

    public final String getRevocationReason() {
        return revocationReason;
    }

    public final void setRevocationReason(String pReason) {
        revocationReason = pReason;
    }

    /**
     * Created lazily and returned live, so callers add problems directly. Calling this getter
     * turns a null field into an empty list, and equals and hashCode compare the field as it is
     * stored.
     */
    public final List<String> getProblemMessages() {
        if (problemMessages == null) {
            problemMessages = new ArrayList<String>();
        }
        return problemMessages;
    }

    @Override
    public final void assign(CertificateRevocationInfo pSource) {
        // Requires the exact same class; a null source throws NullPointerException from getClass.
        // Assigning an object to itself is skipped.
        if (getClass() != pSource.getClass()) {
            throw new ClassCastException(
                "cannot assign " + pSource.getClass() + " to " + getClass()
            );
        }
        else if (pSource != this) {
            assignUnchecked(pSource);
        }
    }

    private void assignUnchecked(Object pSource) {
        copyFields((CertificateRevocationInfo)pSource);
    }

    @Override
    public final boolean equals(Object pObj) {
        if (pObj == this) {
            return true;
        }
        else if (pObj == null || getClass() != pObj.getClass()) {
            return false;
        }
        else {
            return fieldsEqual(pObj);
        }
    }

    private boolean fieldsEqual(Object pObj) {
        CertificateRevocationInfo lOther = (CertificateRevocationInfo)pObj;
        return
            EqualTool.equals(checkTime, lOther.checkTime) &&
            EqualTool.equals(status, lOther.status) &&
            EqualTool.equals(mechanism, lOther.mechanism) &&
            EqualTool.equals(revocationInfoProviderDN, lOther.revocationInfoProviderDN) &&
            EqualTool.equals(revocationInfoProviderCert, lOther.revocationInfoProviderCert) &&
            EqualTool.equals(revocationInfoTimestamp, lOther.revocationInfoTimestamp) &&
            EqualTool.equals(nextRevocationInfoUpdate, lOther.nextRevocationInfoUpdate) &&
            EqualTool.equals(revocationDate, lOther.revocationDate) &&
            EqualTool.equals(revocationReason, lOther.revocationReason) &&
            EqualTool.equals(problemMessages, lOther.problemMessages);
    }

    @Override
    public final int hashCode() {
        // Mixes the class hash into the hash of all fields that fieldsEqual compares, so equal
        // objects hash alike.
        return HashTool.combine(getClass().hashCode(), computeFieldHash());
    }

    private int computeFieldHash() {
        return HashTool.combine(new int[] {
            HashTool.compute(checkTime),
            HashTool.compute(status),
            HashTool.compute(mechanism),
            HashTool.compute(revocationInfoProviderDN),
            HashTool.compute(revocationInfoProviderCert),
            HashTool.compute(revocationInfoTimestamp),
            HashTool.compute(nextRevocationInfoUpdate),
            HashTool.compute(revocationDate),
            HashTool.compute(revocationReason),
            HashTool.compute(problemMessages)
        });
    }

    @Override
    public String toString() {
        StringBuilder lStr = new StringBuilder();
        lStr.append(status);
        // Example: REVOKED with a date and a reason gives "REVOKED as of <date> due to: <reason>".
        // UNVERIFIED with three problems gives "UNVERIFIED due to: 3 problems during revocation
        // checking", and with exactly one problem, that message itself.
        switch (status) {
            case REVOKED:
                if (revocationDate != null) {
                    lStr.append(" as of ").append(revocationDate);
                }
                if (revocationReason != null) {
                    lStr.append(" due to: ").append(revocationReason);
                }
                break;
            case UNVERIFIED: {
                lStr.append(" due to: ");
                int lNumProbs = problemMessages == null ? 0 : problemMessages.size();
                switch (lNumProbs) {
                    case 0:
                        lStr.append("unknown problems during revocation checking");
                        break;
                    case 1:
                        lStr.append(problemMessages.get(0));
                        break;
                    default:
                        lStr.append(lNumProbs).append(" problems during revocation checking");
                        break;
                }
                break;
            }
            case UNCHECKED:
            case VALID:
                // The status is sufficient.
                break;
            default:
               // Unreachable with the current constants; it fails loudly if a status is added
               // without a branch here.
               throw new IllegalStateException("unsupported case: " + status);
        }
        return lStr.toString();
    }

    /**
     * Dates are copied, while the principal, certificate and reason are shared. The problem
     * messages are copied into this object's own list, cleared first, so two objects never share a
     * list. A null source list makes this list null too.
     */
    private void copyFields(CertificateRevocationInfo pOther) {
        checkTime = copyDate(pOther.checkTime);
        status = pOther.status;
        mechanism = pOther.mechanism;
        revocationInfoProviderDN = pOther.revocationInfoProviderDN;
        revocationInfoProviderCert = pOther.revocationInfoProviderCert;
        revocationInfoTimestamp = copyDate(pOther.revocationInfoTimestamp);
        nextRevocationInfoUpdate = copyDate(pOther.nextRevocationInfoUpdate);
        revocationDate = copyDate(pOther.revocationDate);
        revocationReason = pOther.revocationReason;
        if (pOther.problemMessages == null) {
            problemMessages = null;
        }
        else {
            List<String> lProblemMessages = getProblemMessages();
            lProblemMessages.clear();
            lProblemMessages.addAll(pOther.problemMessages);
        }
    }

    /**
     * Returns a defensive copy of the given date, or null.
     */
    private Date copyDate(Date pTime) {
        return pTime == null ? null : new Date(pTime.getTime());
    }
}
