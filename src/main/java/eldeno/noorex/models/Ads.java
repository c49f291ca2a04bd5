package eldeno.noorex.models;

import java.io.Serializable;

/**
 * One advertisement: id is the server KEY, title the SN text, text the AT text, account the
 * account's inner key. Serializable because the screens pass it in a Bundle or Intent.
 */
public class Ads implements Serializable {

    public int id=0;
    public String title="";
    public String text="";
    public int account=-1;

    public Ads(){}

    public Ads(Ads a){
        this.id=a.id;
        this.title=a.title;
        this.text=a.text;
        this.account=a.account;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getAccount() {
        return account;
    }
}
