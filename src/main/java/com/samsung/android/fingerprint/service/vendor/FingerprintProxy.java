/*
 * Declares the calls the service makes on the vendor fingerprint library. Most return an int
 * status code and hand back data by filling holder objects passed in, such as VcsByteArray, VcsInt
 * or VcsTemplateIds.
 */
package com.samsung.android.fingerprint.service.vendor;

import com.validity.fingerprint.FingerprintCore;
import com.validity.fingerprint.VcsAddInfo;
import com.validity.fingerprint.VcsByteArray;
import com.validity.fingerprint.VcsInt;
import com.validity.fingerprint.VcsStringArray;
import com.validity.fingerprint.VcsTemplateIds;

/**
 * Each method needs a public method with the same return type, name and parameter types on the
 * object given to FingerprintProxyFactory.create. Otherwise calling it throws
 * IllegalStateException.
 */
public interface FingerprintProxy
{
    String getVersion();
    int getSensorStatus();
    int cleanUp();
    int protect(byte[] data, VcsAddInfo addInfo, VcsByteArray result);
    int unProtect(byte[] data, VcsAddInfo addInfo, VcsByteArray result);
    int identify(String userId);
    int enroll(String userId, String appData, int fingerIndex);
    int enroll(String userId, String appData, int fingerIndex, int mode);
    int cancel();
    int registerListener(FingerprintCore.EventListener listener);
    int verifyPassword(String userId, byte[] passwordHash);
    int setPassword(String userId, byte[] passwordHash);
    int getUserList(VcsStringArray userList);
    int getEnrolledTemplateIds(String userId, VcsTemplateIds templateIds);
    int getEnrolledFingerList(String userId, VcsInt fingerMask);
    int getEnrolledTemplateIdByFinger(String userId, int fingerIndex, VcsTemplateIds templateIds);
    int removeEnrolledFinger(String userId, int fingerIndex);
    int setDetectFinger(int i);
    int processFIDO(byte[] data, VcsByteArray result);
    int setSecurityLevel(int level);
    int notify(int type, Object data);
    int request(int type, Object data);
}
