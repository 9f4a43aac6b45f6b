/*
 * Reads the confirm dialog texts: title and message are required, and each button text stays null
 * when absent.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import org.json.JSONException;
import org.json.JSONObject;

// The confirm dialog end card; a missing button text falls back to ConfirmDialogView's default.
public class DialogConfig {
    public final String title;
    public final String message;
    public final String positiveButtonText;
    public final String negativeButtonText;

    public DialogConfig(JSONObject json) throws JSONException {
        this.title = json.getString("title");
        this.message = json.getString("message");
        // has() is checked first because getString throws on a missing key.
        this.positiveButtonText = json.has("positiveButtonText") ? json.getString("positiveButtonText") : null;
        this.negativeButtonText = json.has("negativeButtonText") ? json.getString("negativeButtonText") : null;
    }
}
