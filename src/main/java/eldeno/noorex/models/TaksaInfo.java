/*
 * Holds five text fields, built empty, copied field by field from another instance, or read from a
 * JSON object.
 */
package eldeno.noorex.models;

import org.json.JSONObject;

public class TaksaInfo {
    public String NAME;
    public String DATEBEGIN;
    public String DATEEND;
    public String AMOUNT;
    public String COMMENT;

    public TaksaInfo() {
        NAME = "";
        DATEBEGIN = "";
        DATEEND = "";
        AMOUNT = "";
        COMMENT = "";
    }

    public TaksaInfo(TaksaInfo NewValue) {
        NAME = NewValue.NAME;
        DATEBEGIN = NewValue.DATEBEGIN;
        DATEEND = NewValue.DATEEND;
        AMOUNT = NewValue.AMOUNT;
        COMMENT = NewValue.COMMENT;
    }

    /**
     * optString gives "" for any absent key and turns numeric JSON values into text.
     */
    public TaksaInfo(JSONObject jsonObject) {
        NAME = jsonObject.optString("NAME", "");
        DATEBEGIN = jsonObject.optString("DATEBEGIN", "");
        DATEEND = jsonObject.optString("DATEEND", "");
        AMOUNT = jsonObject.optString("AMOUNT", "");
        COMMENT = jsonObject.optString("COMMENT", "");
    }
}
