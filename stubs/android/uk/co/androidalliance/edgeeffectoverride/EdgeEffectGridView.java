// Stand-in for the edge effect override library (package uk.co.androidalliance.edgeeffectoverride),
// not the real thing: a plain GridView.
package uk.co.androidalliance.edgeeffectoverride;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class EdgeEffectGridView extends GridView {

    public EdgeEffectGridView(Context context) {
        super(context);
    }

    public EdgeEffectGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeEffectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
