package eldeno.noorex;

public class TRadioGroupMember {
	int KEY = 0;
	int ONLINE = 0;
	String NICKNAME = "";
	String CALLSIGN = "";
	int PHOTOKEY = 0;
	String THUMBNAIL = "";
    boolean isTHUMBNAILLoading = false;
	
	TRadioGroupMember() {
        KEY = 0;
        ONLINE = 0;
        NICKNAME = "";
        CALLSIGN = "";
        PHOTOKEY = 0;
        THUMBNAIL = "";
        isTHUMBNAILLoading = false;
	}
    /**
     * Field-by-field copy. The strings are immutable, so the copy stays independent.
     */
    TRadioGroupMember(TRadioGroupMember NewValue) {
        KEY = NewValue.KEY;
        ONLINE = NewValue.ONLINE;
        NICKNAME = NewValue.NICKNAME;
        CALLSIGN = NewValue.CALLSIGN;
        PHOTOKEY = NewValue.PHOTOKEY;
        THUMBNAIL = NewValue.THUMBNAIL;
        isTHUMBNAILLoading = NewValue.isTHUMBNAILLoading;
    }
}
