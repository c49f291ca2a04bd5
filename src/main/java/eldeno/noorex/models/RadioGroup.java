package eldeno.noorex.models;

import java.util.ArrayList;
import java.util.List;

public class RadioGroup {

	public int KEY;
	public int OWNER;
	public String NAME;
    public List<RadioGroupMember> members = null;

	public RadioGroup(){
        members = new ArrayList<RadioGroupMember>();
	}

    /**
     * The new member list holds the same member objects, so editing a member through the copy also
     * changes the original.
     */
    public RadioGroup(RadioGroup NewGroup){
        KEY = NewGroup.KEY;
        OWNER = NewGroup.OWNER;
        NAME = NewGroup.NAME;
        members = new ArrayList<RadioGroupMember>();
        for (int i = 0; i < NewGroup.members.size(); i++) {
            addMember(NewGroup.members.get(i));
        }
    }

    public void addMember(RadioGroupMember NewMember){
        members.add(NewMember);
    }
	
}
