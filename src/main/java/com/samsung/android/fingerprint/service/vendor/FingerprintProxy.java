package com.samsung.android.fingerprint.service.vendor;

import com.validity.fingerprint.FingerprintCore;
import com.validity.fingerprint.VcsAddInfo;
import com.validity.fingerprint.VcsByteArray;
import com.validity.fingerprint.VcsInt;
import com.validity.fingerprint.VcsStringArray;
import com.validity.fingerprint.VcsTemplateIds;

/**
 * Calls through this interface are forwarded by FingerprintProxyFactory to a vendor object whose
 * public methods match by return type, name and parameter types; a method with no match throws
 * IllegalStateException when called.
 */
public interface FingerprintProxy
{
    String getVersion();
    int getSensorStatus();
    int cleanUp();
    int protect(byte[] b, VcsAddInfo i, VcsByteArray v);
    int unProtect(byte[] b, VcsAddInfo i, VcsByteArray v);
    int identify(String s);
    int enroll(String s, String s1, int i);
    int enroll(String s, String s1, int i, int j);
    int cancel();
    int registerListener(FingerprintCore.EventListener l);
    int verifyPassword(String s, byte[] b);
    int setPassword(String s, byte[] b);
    int getUserList(VcsStringArray v);
    int getEnrolledTemplateIds(String s, VcsTemplateIds v);
    int getEnrolledFingerList(String s, VcsInt i);
    int getEnrolledTemplateIdByFinger(String s, int i, VcsTemplateIds v);
    int removeEnrolledFinger(String s, int i);
    int setDetectFinger(int i);
    int processFIDO(byte[] b, VcsByteArray v);
    int setSecurityLevel(int i);
    /**
     * notify and request are general channels whose meaning of data depends on type.
     */
    int notify(int type, Object data);
    int request(int type, Object data);
}
