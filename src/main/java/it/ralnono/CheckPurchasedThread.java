/*
 * Waits briefly until the billing service is bound and the activity has finished resuming, then
 * posts a result message to the activity's billing handler.
 */
package it.ralnono;

import android.os.Message;

public class CheckPurchasedThread extends Thread {
    
    private DevicesBlueBike parentActivity;
    private InAppService inapp;

    public CheckPurchasedThread(DevicesBlueBike parentActivity,InAppService inapp){
	
	this.parentActivity=parentActivity;
	this.inapp=inapp;
	
    }
    
    
    @Override
    public void run(){
	
	int cont =0;
	try{
	// Polls every 100 ms for at most 70 tries, about 7 s; 1028 with "OK" is sent after the wait
	// whether or not both conditions became true.
	while((inapp.mService == null || !parentActivity.finish_resume) && cont<70){
	   
	    Thread.sleep(100);
	    cont++;
	    
	}
	
	int response=0;

	String ACK = "OK";

	Message message = Message.obtain(parentActivity.activityHandlerBilling,
		1028, response, 0, ACK);
	parentActivity.activityHandlerBilling.sendMessage(message);


	}
	catch(Exception e){
	    //qui e dove segnalo l'errore
	    Message message = Message.obtain(parentActivity.activityHandlerBilling,
			1025, 0, 0, e.getMessage());
	// An interrupted sleep lands here and sends 1025 with the exception message.
	parentActivity.activityHandlerBilling.sendMessage(message);
		
	}

    }

}
