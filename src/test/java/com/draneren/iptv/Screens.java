/*
 * Collects the visible views of a given type by a depth-first walk from a root, in the order they
 * appear in the tree, so index 0 is the first on screen in tree order. The visibility test applies
 * to each view on its own. A hidden group is still descended into, so a visible child of a GONE
 * parent is still collected.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the views of a screen, and the texts that it shows. */
public class Screens {

    public static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Every visible text and hint, one a line. */
    public static String texts(View root) {
        List<TextView> tvs = new ArrayList<>();
        collect(root, TextView.class, tvs);
        StringBuilder sb = new StringBuilder();
        for (TextView t : tvs) {
            // A view with text adds its text. One without text adds its hint in brackets, and one
            // with neither adds nothing.
            if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
            else if (t.getHint() != null) sb.append('[').append(t.getHint()).append("]\n");
        }
        return sb.toString();
    }
}
