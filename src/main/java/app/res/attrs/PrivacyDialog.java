/*
 * A plain Dialog that shows the dialog_privacy layout, set as soon as it is constructed.
 */
package app.res.attrs;

import android.app.Dialog;
import android.content.Context;

import com.sollerex.wema.R;

//隐私政策弹窗。
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy);
    }
}
