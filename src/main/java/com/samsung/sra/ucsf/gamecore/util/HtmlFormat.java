package com.samsung.sra.ucsf.gamecore.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

public class HtmlFormat {

    /**
     * Formats a styled string resource with the given arguments, keeping its
     * styling.
     */
    public static CharSequence getFormattedText(Context context, int resById, Object... args) {
        // loop in the args and add html encoding for string param to avoid html injections
        for (int i = 0; i < args.length; i++) {
            // Only Strings are escaped, before formatting, so markup in an argument shows as text.
            // Other types pass as they are. The caller's args array is changed in place.
            args[i] = args[i] instanceof String
                    ? TextUtils.htmlEncode((String) args[i])
                    : args[i];
        }
        CharSequence text = context.getText(resById);
        // create a Spanned object from the SpannedString resource
        Spanned s = new SpannedString(text);
        // Converting to HTML keeps the resource's styles through String.format. A literal percent
        // sign in the resource would need to be %%.
        String string = Html.toHtml(s);
        // Format html text with parameters
        string = String.format(string, args);
        // create a spanned text object from the html text
        Spanned fromHtml = Html.fromHtml(string);
        // trim the extra newline characters at the end
        return trimTrailingNewlines(fromHtml);
    }

    /**
     * Removes every trailing newline that fromHtml leaves after paragraphs. Empty input is
     * returned as is.
     */
    private static CharSequence trimTrailingNewlines(@NonNull CharSequence fromHtml) {
        while (fromHtml.length() > 0 && fromHtml.charAt(fromHtml.length() - 1) == '\n') {
            fromHtml = fromHtml.subSequence(0, fromHtml.length() - 1);
        }
        return fromHtml;
    }
}
