/*
 * Plain message record tied to one account, holding direction, sending and listening flags, type
 * codes and sender identifiers; account starts at -1, and the copy constructor copies every field.
 */
package eldeno.noorex.models;

public class DriverMessage {

    public int id=0;
    public int account=-1;
    public String text="";
    public String date="";

    public boolean inOut=false;     // вх - исходящие отправлено мной
    public boolean isSend=false;    // отправляется на сервер
    public boolean isManual=false;

    public int msgType=0;
    public int fromDriverKey=0;
    public int fromCallSign=0;

    public boolean isListen=false;

    //по умолчанию 1
    public int eTextMessageType=1;

    public DriverMessage(){}

    public DriverMessage(DriverMessage m){
        this.id=m.id;
        this.account=m.account;
        this.text=m.text;
        this.date=m.date;
        this.inOut=m.inOut;
        this.isSend=m.isSend;
        this.isManual=m.isManual;
        this.msgType=m.msgType;
        this.fromDriverKey=m.fromDriverKey;
        this.fromCallSign=m.fromCallSign;
        this.isListen=m.isListen;
        this.eTextMessageType=m.eTextMessageType;
    }
}
