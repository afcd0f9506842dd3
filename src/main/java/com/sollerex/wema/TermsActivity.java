/*
 * Shows one string resource in a TextView created in code; subclasses change which text appears by
 * overriding textId().
 */
package com.sollerex.wema;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

//用户协议：显示一段文字。
public class TermsActivity extends Activity {
    protected int textId() {
        return R.string.terms_text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(textId());
        setContentView(textView);
    }
}
