package eldeno.noorex;

public class TTaksa {
    int KEY;
    String NAME;
    String TIME;
    int SubscriptionDuration;
    String SubscriptionDescription;

    TTaksa(){
        KEY=0;
        NAME="";
        TIME="";
        SubscriptionDuration=0;
        SubscriptionDescription="";
    }

    /**
     * Field-by-field copy. The shared Strings are immutable, so neither copy can change the other.
     */
    TTaksa(TTaksa NewValue){
        KEY=NewValue.KEY;
        NAME=NewValue.NAME;
        TIME=NewValue.TIME;
        SubscriptionDuration=NewValue.SubscriptionDuration;
        SubscriptionDescription=NewValue.SubscriptionDescription;
    }

}
