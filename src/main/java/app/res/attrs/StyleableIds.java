package app.res.attrs;

import com.sollerex.wema.R;

public class StyleableIds {
    // normalBackground, countdownBackground, defaultText, countdownSeconds: ids ascending, as aapt numbers them.
    public static final int[] verifyCodeButton = R.styleable.VerifyCodeButton;
}
