/*
 * Takes a bank-card payment for the current order of one driver account by talking to an external
 * payment app through activity intents and results. onCreate loads the account, builds a
 * confirmation popup and asks the payment app for its parameters. The popup is shown only once
 * those parameters come back OK in onActivityResult. Its OK button stores the secure code and
 * starts the payment through MakePayment. The payment result is then recorded in the account's
 * cached actions and sent, or an error is shown and reported over TCP, and the activity finishes.
 * The static popup field is shared across instances and cleared in onDestroy only while it still
 * holds this instance's layout.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import ru.drarelor.api.APIErrorResult;
import ru.drarelor.api.APIPaymentResult;
import ru.drarelor.api.APIResult;
import ru.drarelor.api.ems.demo.utils.RequestCode;
import ru.drarelor.api.ems.demo.utils.Settings;
import ru.drarelor.api.ems.demo.utils.Utils;
import ru.drarelor.merchant.business.domain.ParcelableObject;

public class AOTAXI_BankCardPayment_ActivityClass extends Activity
{
	/**
	 * Static, so a newer instance can overwrite it; onDestroy compares its content view with this
	 * instance's layout before dismissing and clearing it.
	 */
	public static PopupWindow ADConfirm=null;
	/**
	 * Copied from the account's ZakazUniKey; zero means there is no order and closes the activity,
	 * otherwise it is logged with each payment record.
	 */
	private int OrderKeyDialog=0;
	
	private int Account=-1;
	private double Amount=0.0;
	private String Phone="";
	
	private DriverAccount Acc=null;
	
	private EditText POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE=null;
	private View layout=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The caller must pass AccId; -1 finishes at once, and because the rest of onCreate sits
		// in else branches nothing is built or requested after finish().
		Account=getIntent().getExtras().getInt("AccId");
		if (Account==-1) this.finish();
		else
		{
			Acc=EldeNoSettings.GetAccountByKey(Account);
			if (Acc==null) this.finish();
			else
			{
				OrderKeyDialog=Acc.ZakazUniKey;
				if (OrderKeyDialog==0) this.finish();
				else
				{
					// The amount is captured once here, so the sum charged and recorded is the
					// account's price at creation time.
					Amount=Acc.Price;
					Phone=Acc.Phone;
					EldeNoSettings.PrintDebug("=====>onCreate AOTAXI_BankCardPayment_ActivityClass OrderKeyDialog="+Integer.toString(OrderKeyDialog));
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					// The layout is only inflated for the popup; the activity never calls
					// setContentView, so the popup is its whole visible UI.
					layout = inflater.inflate(R.layout.popup_window_confirm_bank_card_payment, (ViewGroup) findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT));
					try
					{
						// The 300x370 size is replaced at once by WRAP_CONTENT; the focusable flag
						// lets the secure-code field receive keyboard input inside the popup.
						ADConfirm = new PopupWindow(layout, 300, 370, true);
						ADConfirm.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
						ADConfirm.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						
						TextView POPUP_LABEL_ACCOUNT=(TextView)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ACCOUNT);
						POPUP_LABEL_ACCOUNT.setText(Acc.AccountName);
						
						POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE=(EditText)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE);
						// Prefilled with the last code entered, which the OK handler saves before
						// each payment attempt.
						POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE.setText(EldeNoSettings.BankCardSecureCode);
						
						TextView POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ADDRESS=(TextView)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ADDRESS);
						POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_ADDRESS.setText(getResources().getText(R.string.From).toString()+":"+Acc.StreetFrom);
						
						TextView POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_PRICE=(TextView)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_PRICE);
						// "#.##" keeps at most two decimals and drops trailing zeros, so 150.0
						// shows as "150" and 150.456 as "150.46".
						POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_PRICE.setText(getResources().getText(R.string.Price).toString()+":"+new DecimalFormat("#.##").format(Acc.Price));
							
						
						Button POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_OK=(Button)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_OK);
						POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_OK.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								// Acc is set before the popup is built and is not cleared in this
								// class, so this branch only guards the case where it was never
								// set.
								if (Acc==null) 
								{
									ADConfirm.dismiss();
									try{
										finish();
									}catch (NullPointerException e){}
									
								} 
								else
								{
									String SecureCode=POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE.getText().toString();
									if (SecureCode==null) 
									{
									    Toast.makeText(AOTAXI_BankCardPayment_ActivityClass.this, "SecureCode==null", Toast.LENGTH_LONG);	
									}
									else
									if (SecureCode.length()==0)
									{
										// An empty code keeps the popup open with a message, so
										// the user can type again.
										Toast.makeText(AOTAXI_BankCardPayment_ActivityClass.this, getResources().getText(R.string.AlertErrorNoSecureCode).toString(), Toast.LENGTH_LONG).show();
									}
									else
									{
									    // Saved before the payment starts so the popup is
									    // prefilled next time, whatever the payment outcome.
									    EldeNoSettings.BankCardSecureCode=SecureCode;
										Boolean isSuccess=MakePayment(Amount, Acc.BankCardPaymentDescription, SecureCode, Acc.Phone, Acc.isBankCardPaymentFiscalization);			
										// The popup closes but the activity stays open, waiting
										// for the CARD_PAYMENT result in onActivityResult.
										ADConfirm.dismiss();
										if (!isSuccess) 
										{
										    try{
											    finish();
										    }catch (NullPointerException e){}
										}   
									}
								}
							}
						});
						
						Button POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_CANCEL=(Button)layout.findViewById(R.id.POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_CANCEL);
						POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_CANCEL.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								// Cancel closes the popup and the activity together; with no popup
								// field it does nothing.
								if (ADConfirm!=null)
								{
									ADConfirm.dismiss();
									try{
										finish();
									}catch (NullPointerException e){}
								}
							}
						});
					} 
			        catch (Exception e) 
					{
			            // A failure while building the popup is only logged; the parameter request
			            // below is still sent.
			            e.printStackTrace();
			        }
					
					// Asks the payment app for its parameters first; the request code is an enum
					// ordinal so onActivityResult can tell this reply from the payment reply.
					Intent intent = new Intent();
			        intent.setAction("ru.drarelor.GET_PARAMETERS");
			        Utils.dumpBundle(intent.getExtras());
			        startActivityForResult(intent, RequestCode.GET_PARAMETERS.ordinal());
					
				}
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Another instance may have replaced the static popup, so only a popup built on this
		// layout is dismissed and cleared.
		if (ADConfirm!=null && ADConfirm.getContentView()==layout)
		{
			ADConfirm.dismiss();
			ADConfirm=null;
		}
		if (EldeNoSettings.isPrintDebug)
		    EldeNoSettings.PrintDebug("=====>onDestroy AOTAXI_BankCardPayment_ActivityClass");
	}
	/**
	 * Builds the payment intent on top of the default parameters, starts it and returns at once;
	 * the outcome arrives later in onActivityResult under CARD_PAYMENT.
	 */
	protected Boolean MakePayment(double amount, String desc, String SecureCode, String PhoneNumber, Boolean fiscalizationFlag)	
    {	
		Intent intent = new Intent();
        intent.setAction("ru.drarelor.PAYMENT");
        intent = Utils.getDefaultParameters(intent);
        // The amount goes through the same "#.##" format before Utils.parseSum, so 99.999 is sent
        // as "100".
        intent.putExtra("Amount", Utils.parseSum(new DecimalFormat("#.##").format(amount)));
        intent.putExtra("SecureCode", SecureCode);
        intent.putExtra("Description", desc);
        intent.putExtra("FullDescription", desc);
        // The Phone extra is left out for an empty number.
        if (PhoneNumber.length()>0)
            intent.putExtra("Phone", PhoneNumber);
        intent.putExtra("GetPayInfo", 1);
        // The extra holds the flag: true sends 1 and false sends 0.
        if (!fiscalizationFlag)
            intent.putExtra("FiscalizationFlag", 0);
        else
            intent.putExtra("FiscalizationFlag", 1);

        Utils.dumpBundle(intent.getExtras());
        startActivityForResult(intent, RequestCode.CARD_PAYMENT.ordinal());
		if (EldeNoSettings.isPrintDebug)
		    EldeNoSettings.PrintDebug("=====>MakePayment 2can desc="+desc);
        return true;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (EldeNoSettings.isPrintDebug)
		    EldeNoSettings.PrintDebug("=====>onActivityResult 2can got result "+resultCode);
		if (resultCode==RESULT_OK)
        {
			// The parameters reply is stored in Settings before the popup appears, so a payment
			// can only start after it arrives.
			if (requestCode==RequestCode.GET_PARAMETERS.ordinal())
            {
				if (data!=null && data.hasExtra("TableParameters"))
	            {
					if (EldeNoSettings.isPrintDebug)
		                EldeNoSettings.PrintDebug("=====>onActivityResult tableParameters");
					String tableParameters = data.getStringExtra("TableParameters");
		            Settings.setParameters(tableParameters);
					// Showing is deferred through the secure-code field's message queue instead of
					// done inside this callback; a BadTokenException, thrown when the popup window
					// cannot be added, is only logged.
					POPUP_ELEMENT_CONFIRM_BANK_CARD_PAYMENT_SECURE_CODE.post(new Runnable() 
		            {
		                 @Override
		                 public void run() 
		                 {
		                	 if (ADConfirm!=null && layout!=null)
							 {
						         try{
						    		ADConfirm.showAtLocation(layout, Gravity.CENTER, 0, 0);
						         }catch (WindowManager.BadTokenException e) 
						   	     {
						    	     EldeNoSettings.PrintDebug("=====>ADConfirm.showAtLocation");
						   	     }
							 }      
		                }
		            });
	            }
	            else finish();
            } 
			else if (requestCode==RequestCode.CARD_PAYMENT.ordinal())
			{
			    // The payment reply comes in one of three shapes: a full result object, an error
			    // object, or a short form with a bare RRNCode; anything else is reported as
			    // unknown.
			    if (data!=null && data.hasExtra("result"))	
			    {	
			    	if (EldeNoSettings.isPrintDebug)
		                EldeNoSettings.PrintDebug("=====>onActivityResult result");
			    	ParcelableObject PaymentResult=(ParcelableObject) data.getParcelableExtra("result");
			    	if (PaymentResult instanceof APIPaymentResult)
			    	{
			    		SimpleDateFormat formatterTime = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
         			    // The timestamp is in server time: local millis minus ServerTimeDiff, so a
         			    // local 12:00:05 with a 5000 ms difference is written as 12:00:00.
         			    String Date=formatterTime.format(System.currentTimeMillis()-Acc.ServerTimeDiff);
         			    String CardNumber=((APIPaymentResult)PaymentResult).CardNumber;
         			   
         			    String AmountStr=new DecimalFormat("#.##").format(Amount);

         			    // A "BANK" record with order key, time, card, authorization code, RRN and
         			    // amount is queued on the account and then sent.
         			    Acc.CacheActionsObject.add("BANK", OrderKeyDialog, Date, CardNumber, ((APIPaymentResult)PaymentResult).AuthorizationCode, ((APIPaymentResult)PaymentResult).PaymentInfo.RRNCode, AmountStr);
         			    Acc.sendCacheActions();

			    		Toast.makeText(this, getString(R.string.PaidWithCreditCard)+" №"+CardNumber, Toast.LENGTH_SHORT).show();
			    		Acc.BankCardAmount=AmountStr;
			    		Acc.BankCardRRN=((APIPaymentResult)PaymentResult).PaymentInfo.RRNCode;
			    	}
			        // Only this full-result branch passes the reply back to the caller, with the
			        // request and result codes added as extras.
			        data.putExtra("requestCode", requestCode);		        
			        data.putExtra("resultCode", resultCode);		        
			        this.setResult(resultCode, data);
			        finish();
			    }
			    else
			    if (data!=null && data.hasExtra("errorResult"))	
			    {	
			    	if (EldeNoSettings.isPrintDebug)
		                EldeNoSettings.PrintDebug("=====>onActivityResult errorResult");
			    	ParcelableObject PaymentResult=(ParcelableObject) data.getParcelableExtra("errorResult");
			    	// An error object of another type gives no message, but the activity still
			    	// closes.
			    	if (PaymentResult instanceof APIErrorResult)
			    	{
			    		Toast.makeText(this, getString(R.string.MsgErrorBankCardMakePayment)+" "+((APIErrorResult)PaymentResult).ErrorText, Toast.LENGTH_SHORT).show();
			    	}
			    	finish();			        
			    }
			    else
			    if (data!=null && data.hasExtra("RRNCode"))
				{
			    	if (EldeNoSettings.isPrintDebug)
		                EldeNoSettings.PrintDebug("=====>onActivityResult payment SHORT");
         			SimpleDateFormat formatterTime = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
         			String Date=formatterTime.format(System.currentTimeMillis()-Acc.ServerTimeDiff);
         			String CardNumber="";
         			// In the short form the card number and authorization code are optional and
         			// default to empty strings.
         			if (data.hasExtra("CardNumber")) CardNumber=data.getStringExtra("CardNumber");
         			String AuthorizationCode="";
         			if (data.hasExtra("AuthorizationCode")) AuthorizationCode=data.getStringExtra("AuthorizationCode");
         			String RRNCode=data.getStringExtra("RRNCode");
         			String AmountStr=new DecimalFormat("#.##").format(Amount);
         			
         			Acc.CacheActionsObject.add("BANK", OrderKeyDialog, Date, CardNumber, AuthorizationCode, RRNCode, AmountStr);
         			Acc.sendCacheActions();

         			Toast.makeText(this, getString(R.string.PaidWithCreditCard)+" №"+CardNumber, Toast.LENGTH_SHORT).show();
         			Acc.BankCardAmount=AmountStr;
         			Acc.BankCardRRN=RRNCode;
         			finish();
			    }
			    else
			    {
			    	// Every extra is logged as "key value (class)|" so an unrecognised reply can
			    	// be examined.
			    	String Extras="";
			    	if (data!=null && data.getExtras()!=null)
			    	{
			        for (String key : data.getExtras().keySet())
				    {
						Object value = data.getExtras().get(key);
					    Extras+=String.format("%s %s (%s)", key, String.valueOf(value), value==null ? "null" : value.getClass().getName())+"|";
				    }
			    	}
			    	if (EldeNoSettings.isPrintDebug)
		                EldeNoSettings.PrintDebug("=====>onActivityResult 2can unknoun result="+Extras);
			    	Toast.makeText(this, "2can unknoun result", Toast.LENGTH_SHORT).show();
					finish();	
			    }
			    	
			}
        }
        else
        {
            // A result that is not OK closes the activity here, telling the error if ErrorText is
            // present.
            if (data!=null && data.hasExtra("ErrorText"))
            {
            	String ErrorText = data.getStringExtra("ErrorText");
        		// An empty ErrorText is replaced by the text for ErrorCode from
        		// APIResult.getResult.
        		if ((ErrorText == null || ErrorText.length() == 0) && data.hasExtra("ErrorCode"))
                    ErrorText = APIResult.getResult(data.getIntExtra("ErrorCode", 0)).text;
            	ErrorText=getString(R.string.MsgErrorBankCardMakePayment)+" "+ErrorText;
            	// Double quotes are removed because the reason is wrapped in quotes inside the TCP
            	// command.
            	Acc.SendTCPCommand("MSGH Reason=\""+ErrorText.replace("\"", "")+"\"");
            	Toast.makeText(this, ErrorText, Toast.LENGTH_SHORT).show();
				finish();
            }
            else finish();
     	}
        // Branches above already finish on null data, so this adds the debug line and closes an OK
        // reply under a request code neither branch handles.
        if (data==null)
        {
        	if (EldeNoSettings.isPrintDebug)
		        EldeNoSettings.PrintDebug("=====>onActivityResult 2can result data=null");
            finish();	
        }
	}
}
