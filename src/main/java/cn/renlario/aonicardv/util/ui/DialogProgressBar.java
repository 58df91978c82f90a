/*
 * Builds its layout in code: a centered vertical column with a spinner above white text. Neither
 * back nor an outside touch cancels it, so whoever shows it must dismiss it. The text can change
 * while it is showing.
 */
package cn.renlario.aonicardv.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text under it, shown while the app works.
 */
public class DialogProgressBar extends Dialog {
    private final TextView textView;

    public DialogProgressBar(Context context, int themeResId) {
        super(context, themeResId);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        layout.addView(textView);
        setContentView(layout);
        setCancelable(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
