/*
 * Plain data holder for one radio group member, with a public no-argument constructor and a
 * package-level copy constructor.
 */
package eldeno.noorex.models;

public class RadioGroupMember {
	public int KEY = 0;
	public int ONLINE = 0;
	public String NICKNAME = "";
	public String CALLSIGN = "";
	public int PHOTOKEY = 0;
	public String THUMBNAIL = "";
    /**
     * Starts false in both constructors unless copied from another member.
     */
    public boolean isTHUMBNAILLoading = false;
	
	public RadioGroupMember() {
        KEY = 0;
        ONLINE = 0;
        NICKNAME = "";
        CALLSIGN = "";
        PHOTOKEY = 0;
        THUMBNAIL = "";
        isTHUMBNAILLoading = false;
	}
    /**
     * Copies every field; the strings are shared, which is harmless because String is immutable.
     */
    RadioGroupMember(RadioGroupMember NewValue) {
        KEY = NewValue.KEY;
        ONLINE = NewValue.ONLINE;
        NICKNAME = NewValue.NICKNAME;
        CALLSIGN = NewValue.CALLSIGN;
        PHOTOKEY = NewValue.PHOTOKEY;
        THUMBNAIL = NewValue.THUMBNAIL;
        isTHUMBNAILLoading = NewValue.isTHUMBNAILLoading;
    }
}
