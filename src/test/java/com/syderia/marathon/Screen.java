/*
 * Prints a screen as text. describe writes the activity's class name, then walks the decor view
 * tree depth first. A view that is not visible is skipped along with everything under it. A view
 * is printed only if its id has a resource name or it is a TextView with non-empty text, and
 * children of an unprinted view keep its depth, so wrappers add no indent.
 */
package com.syderia.marathon;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What a screen shows: each visible view that has an id or a text, one a line, indented by depth,
 * as "Type id "text"".
 */
public final class Screen {
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), 1, sb);
        return sb.toString();
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = null;
        // Ids made at run time have no resource entry and throw NotFoundException; such a view
        // counts as having no id.
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = null;
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean shown = id != null || (text != null && text.length() > 0);
        if (shown) {
            // Two spaces per level: a TextView named title showing Hi at depth 2 prints as four
            // spaces, then TextView title "Hi".
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(view.getClass().getSimpleName());
            if (id != null) {
                sb.append(' ').append(id);
            }
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a printed view go one level deeper; those of an unprinted view stay
                // at its level.
                describe(group.getChildAt(i), shown ? depth + 1 : depth, sb);
            }
        }
    }
}
