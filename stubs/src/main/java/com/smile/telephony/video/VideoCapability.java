// Stand-in for the SDK video capability (an H.264 fmtp parameter set); there is no video codec
// here, the parameters are only kept and stored with the settings.
package com.smile.telephony.video;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoCapability implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> parameters = new LinkedHashMap<>();

    /**
     * Default H.264 parameter sets: 3 is the restricted one (Constrained Baseline, level 2.0,
     * profile-level-id 428014); any other set is Constrained Baseline level 3.1 (42801f).
     */
    public static VideoCapability getDefaultCapabilities(int set) {
        VideoCapability c = new VideoCapability();
        c.setParameter("profile-level-id", set == 3 ? "428014" : "42801f");
        c.setParameter("packetization-mode", "1");
        return c;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    @Override
    public String toString() {
        return "VideoCapability" + parameters;
    }
}
