package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Our stand-in for the SlidingMenu library, which is not served: shows and hides a menu beside
 * the content. It is a view laid over the activity's content and stays GONE while the menu is
 * closed, so View.isShown() tells whether the menu is open. No animations and no swipe gestures.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * A tap on the content beside the open menu closes it; with any other mode (0) such taps
     * reach the content.
     */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /**
     * Lays this view over the activity's content; call it after setContentView.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        inflate(getContext(), layoutResId, this);
    }

    /**
     * The library's FULLSCREEN lets a swipe anywhere open the menu; here it only makes a tap close
     * it.
     */
    public void setTouchMode(int touchMode) {
        if (touchMode == TOUCHMODE_FULLSCREEN) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContent();
                }
            });
        }
    }

    public void showMenu() {
        setVisibility(VISIBLE);
    }

    public void showContent() {
        setVisibility(GONE);
    }

    public void toggle() {
        if (getVisibility() == VISIBLE) {
            showContent();
        } else {
            showMenu();
        }
    }
}
