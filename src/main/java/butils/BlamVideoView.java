/*
 * A VideoView that takes all the space its parent offers, whatever the video's aspect. In
 * full-video mode it orders the sides as landscape. Window visibility changes reach VideoView only
 * when the window becomes visible.
 */
package butils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class BlamVideoView extends VideoView {
    private boolean mIsFullVideo = false;

    public BlamVideoView(Context context) {
        super(context);
    }

    public BlamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, a measure spec that is AT_MOST or EXACTLY yields its full size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Full-video mode forces a landscape-shaped measurement
        if (mIsFullVideo)
            setMeasuredDimension(Math.max(width, height), Math.min(width, height));
        else
            setMeasuredDimension(width, height);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Changes to a hidden or gone window never reach VideoView.
        if (visibility == View.VISIBLE)
            super.onWindowVisibilityChanged(visibility);
    }

    public void setIsFullVideo(boolean isFullVideo) {
        mIsFullVideo = isFullVideo;
    }
}
