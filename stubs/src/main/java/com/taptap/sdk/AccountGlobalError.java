// Stand-in for the TapTap login SDK's login error: GameActivity only receives it.
package com.taptap.sdk;

public class AccountGlobalError {
}
