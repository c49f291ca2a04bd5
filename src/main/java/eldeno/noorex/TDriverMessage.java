/*
 * Plain holder for one driver message, with a default constructor and a copy constructor.
 */
package eldeno.noorex;

public class TDriverMessage {

        int UniKey;
        int Account;
        String Msg;
        String Date;
        boolean InOut;
        boolean isSend;
        boolean isManual;
        int MsgType;

        int FromDriverKey;
        int FromCallSign;
        boolean isListen;
        int ETextMessageType; //тип сообщения текст=1 или голос=2

        public TDriverMessage()
        {
            this.UniKey=0;
            // New messages start with Account -1 and ETextMessageType 1, which the field's comment
            // gives as text, 2 being voice.
            this.Account=-1;
            this.Msg="";
            this.Date="";
            this.InOut=false;
            this.isSend=false;
            this.isManual=false;
            this.MsgType=0;

            this.FromDriverKey=0;
            this.FromCallSign=0;
            this.isListen=false;
            this.ETextMessageType=1;
        }

        /**
         * Copies all twelve fields one by one; the copy shares its String values with the source,
         * and later reassigning a field of either object does not affect the other.
         */
        public TDriverMessage(TDriverMessage NewMsg) {

            this.UniKey=NewMsg.UniKey;
            this.Account=NewMsg.Account;
            this.Msg=NewMsg.Msg;
            this.Date=NewMsg.Date;
            this.InOut=NewMsg.InOut;
            this.isSend=NewMsg.isSend;
            this.isManual=NewMsg.isManual;
            this.MsgType=NewMsg.MsgType;

            this.FromDriverKey=NewMsg.FromDriverKey;
            this.FromCallSign=NewMsg.FromCallSign;
            this.isListen=NewMsg.isListen;
            this.ETextMessageType=NewMsg.ETextMessageType;
        }
}
