/*
 * Stand-in for the AutoLayout library's activity, which is not served here. The library only
 * rescales layouts to the screen, so a plain Activity does.
 */
package com.zhy.autolayout;

import android.app.Activity;

/**
 * The body is empty in this stub, unlike AutoLayout's activity, which in onCreateView swaps
 * FrameLayout, LinearLayout and RelativeLayout tags for its own scaling layouts.
 */
public class AutoLayoutActivity extends Activity {
}
