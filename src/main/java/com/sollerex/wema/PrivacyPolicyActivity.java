/*
 * TermsActivity's text screen, showing the privacy policy string instead.
 */
package com.sollerex.wema;

//隐私政策：与用户协议一样显示一段文字。
public class PrivacyPolicyActivity extends TermsActivity {
    @Override
    protected int textId() {
        return R.string.privacy_policy_text;
    }
}
