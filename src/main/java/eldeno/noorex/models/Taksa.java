/*
 * Holds a KEY, name, time and subscription fields. The no-argument constructor sets zero and empty
 * strings, and the other constructor copies each field from another instance.
 */
package eldeno.noorex.models;

public class Taksa {
    public int KEY;
    public String NAME;
    public String TIME;
    public int SubscriptionDuration;
    public String SubscriptionDescription;

    public Taksa(){
        KEY=0;
        NAME="";
        TIME="";
        SubscriptionDuration=0;
        SubscriptionDescription="";
    }

    public Taksa(Taksa NewValue){
        KEY=NewValue.KEY;
        NAME=NewValue.NAME;
        TIME=NewValue.TIME;
        SubscriptionDuration=NewValue.SubscriptionDuration;
        SubscriptionDescription=NewValue.SubscriptionDescription;
    }

}
