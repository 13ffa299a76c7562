// Part of the start command: describes what a view tree shows, for the printed output.
package com.dradano.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Views {
    /** The visible views of the tree, with the text of text views. */
    public static String describe(View view) {
        StringBuilder text = new StringBuilder();
        describe(view, text);
        return text.toString().trim();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(view.getClass().getSimpleName()).append(" \"").append(((TextView) view).getText()).append("\" ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
