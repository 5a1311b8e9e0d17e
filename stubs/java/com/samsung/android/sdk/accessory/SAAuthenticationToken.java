// Stand-in for the Samsung Accessory SDK's SAAuthenticationToken, which no registry serves; only
// passed to SAAgentV2.onAuthenticationResponse, which BpWatchService leaves empty.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
