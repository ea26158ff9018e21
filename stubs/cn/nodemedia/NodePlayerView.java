// Stand-in for the live-stream player SDK's view (the SDK is served by no reachable registry).
// It draws nothing, so its render settings go unused.
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NodePlayerView extends FrameLayout {
    public enum RenderType { SURFACEVIEW }

    public enum UIViewContentMode { ScaleAspectFit }

    public NodePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderType(RenderType renderType) { }

    public void setUIViewContentMode(UIViewContentMode contentMode) { }
}
