/*
 * A label with a checked flag and an integer status, built either directly or from a JSON object
 * whose label sits under "libelle".
 */
package com.fendavel.justeuncalendrier.objet;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelledItem {
    private String label;
    private boolean checked;
    private int status = 0;

    public LabelledItem(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public LabelledItem(JSONObject json, int status) throws JSONException {
        if (json.has("libelle")) {
            this.label = json.getString("libelle");
        }
        // Only status 1 means checked, but any non-zero status makes isActive true, so status 2 is
        // active yet unchecked. The two-argument constructor leaves status at 0, which is
        // inactive.
        this.checked = (status == 1);
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public boolean isActive() {
        return (this.status != 0);
    }
}
