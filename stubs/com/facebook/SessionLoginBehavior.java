// Stand-in for the Facebook SDK's login behaviour (a sign-in service is not rebuilt here): only what the app calls.
package com.facebook;

/**
 * The SDK enum has more behaviours.
 */
public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
