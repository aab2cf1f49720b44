// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

import java.util.Map;
import java.util.TreeMap;

public class VcsTemplateIds {
    private final Map<Integer, byte[]> mTemplateIds = new TreeMap<>();

    void put(int fingerIndex, byte[] templateId) {
        mTemplateIds.put(fingerIndex, templateId);
    }

    public Map<Integer, byte[]> getTemplateIds() {
        return mTemplateIds;
    }

    public byte[] getTemplateId(int fingerIndex) {
        return mTemplateIds.get(fingerIndex);
    }
}
