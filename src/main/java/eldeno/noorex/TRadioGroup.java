package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

public class TRadioGroup {

	int KEY;
	int OWNER;
	String NAME;
    public List<TRadioGroupMember> MEMBERS = null;

	TRadioGroup(){
        MEMBERS = new ArrayList<TRadioGroupMember>();
	}

    /**
     * The new member list holds the same member objects, so editing a member through the copy also
     * changes the original.
     */
    TRadioGroup(TRadioGroup NewGroup){
        KEY = NewGroup.KEY;
        OWNER = NewGroup.OWNER;
        NAME = NewGroup.NAME;
        MEMBERS = new ArrayList<TRadioGroupMember>();
        for (int i = 0; i < NewGroup.MEMBERS.size(); i++) {
            addMember(NewGroup.MEMBERS.get(i));
        }
    }

    public void addMember(TRadioGroupMember NewMember){
        MEMBERS.add(NewMember);
    }
	
}
