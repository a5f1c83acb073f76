/*
 * Singleton that reads the first item of the primary clipboard clip as text, through the context
 * BaseApplication stores at startup.
 */
package com.obdano.optimization.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.sen.basic.base.BaseApplication;

public class WZManager {

    private static final WZManager instance = new WZManager();

    public static WZManager getInstance() {
        return instance;
    }

    /**
     * The clipboard's text, "" when it holds none.
     */
    public String getClipboardContent() {
        // Needs BaseApplication.onCreate to have run first; before that the static context is null
        // and this call throws.
        ClipboardManager clipboard = (ClipboardManager) BaseApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns a URI or intent item into text, not only plain text.
        CharSequence text = clip.getItemAt(0).coerceToText(BaseApplication.context);
        return text == null ? "" : text.toString();
    }
}
