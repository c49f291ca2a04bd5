package eldeno.noorex;

import org.json.JSONObject;

public class TTaksaInfo {
    String NAME;
    String DATEBEGIN;
    String DATEEND;
    String AMOUNT;
    String COMMENT;

    TTaksaInfo() {
        NAME = "";
        DATEBEGIN = "";
        DATEEND = "";
        AMOUNT = "";
        COMMENT = "";
    }

    TTaksaInfo(TTaksaInfo NewValue) {
        NAME = NewValue.NAME;
        DATEBEGIN = NewValue.DATEBEGIN;
        DATEEND = NewValue.DATEEND;
        AMOUNT = NewValue.AMOUNT;
        COMMENT = NewValue.COMMENT;
    }

    /**
     * Any missing key becomes an empty string. All values, AMOUNT and dates included, are kept as
     * text.
     */
    TTaksaInfo(JSONObject jsonObject) {
        NAME = jsonObject.optString("NAME", "");
        DATEBEGIN = jsonObject.optString("DATEBEGIN", "");
        DATEEND = jsonObject.optString("DATEEND", "");
        AMOUNT = jsonObject.optString("AMOUNT", "");
        COMMENT = jsonObject.optString("COMMENT", "");
    }
}
