// Stand-in for the TapTap login SDK's access token: GameActivity only receives it.
package com.taptap.sdk;

public class AccessToken {
}
