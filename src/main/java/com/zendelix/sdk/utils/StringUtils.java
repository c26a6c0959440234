/*
 * Two static text helpers: one puts a string on the Android clipboard and confirms with a short
 * toast, the other runs a regex replacement with optional flags.
 */
package com.zendelix.sdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.compat.ContextColors;

import de.geomobile.tourinfo.R;

public class StringUtils {

    /**
     * Copies string to clipboard and displays a toast.
     *
     * @param context Context for clipboard manager
     * @param string  String to be copied
     */
    public static void copyToClipboardAndShowToast(Context context, String string) {
        ClipboardManager clipboard = ContextColors.getService(context, ClipboardManager.class);
        // If the clipboard service can't be obtained, nothing is copied and no toast is shown.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("text", string);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, R.string.action_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    public static String replacingPattern(String string, String pattern, String replacement, boolean caseInsensitive, boolean multiLine) {
        // Flags are combined by OR. For example, with both flags true, pattern "^b" and
        // replacement "x" turn "a\nB" into "a\nx"; with multiLine false the string stays
        // unchanged, because ^ then matches only at the start.
        int flags = 0;
        flags |= (caseInsensitive) ? Pattern.CASE_INSENSITIVE : 0;
        flags |= (multiLine) ? Pattern.MULTILINE : 0;
        Pattern patternObj = Pattern.compile(pattern, flags);
        Matcher matcher = patternObj.matcher(string);
        return matcher.replaceAll(replacement);
    }
}
