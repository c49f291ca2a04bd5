/*
 * Sends bank-card commands to one account over its TCP connection: it looks the account up by key,
 * returns silently when there is none, sends the command with a quoted parameter, then logs.
 */
package eldeno.noorex.services;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.events.CommandType;
import eldeno.noorex.utils.LogUtils;

public class BankCardService implements ServiceBase {

    public void sendRequestDeleteCard(Integer accountId, Integer id) {
        DriverAccount account = AccountsManager.getAccountByKey(accountId);
        if (account==null) {return;}

        // Example: id 7 sends the CARE command followed by ID="7".
        account.sendTCPCommand(CommandType.CARE.getCommand() + " ID=\"" + id.toString() + "\"");
        
        LogUtils.log("send Request Delete Card id="+id.toString());
    }

    public void sendRequestPayByCard(Integer accountId, Integer amount) {
        DriverAccount account = AccountsManager.getAccountByKey(accountId);
        if (account==null) {return;}

        account.sendTCPCommand(CommandType.PAYM.getCommand() + " AMOUNT=\"" + amount.toString() + "\"");
        LogUtils.log("send request pay by card id="+amount.toString());
    }
}
