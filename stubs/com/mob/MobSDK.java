/*
 * Stand-in for Mob's SDK, which no registry here serves: it only keeps the user's answer to the privacy policy.
 */
package com.mob;

public class MobSDK {
    private static boolean policyGranted;

    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }
}
