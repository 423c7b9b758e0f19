// Stand-in for the NBSDK channel SDK's result listener (the SDK cannot be had here; see README).
package com.nbsdk.helper;

import java.util.Map;

public interface NBResult {
    void onResult(int nbResultCode, Map<String, String> resultInfo);
}
