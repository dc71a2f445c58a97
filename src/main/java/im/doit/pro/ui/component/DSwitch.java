package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Two-state on/off switch used in the settings and list rows.
 */
public class DSwitch extends Switch {

    public DSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
