/*
 * Thread that keeps a toast visible by showing it again every 1850 ms. Calling interrupt cancels
 * the toast and ends the loop.
 */
package com.zalverel.tarotcore.view;

import android.widget.Toast;

public class ToastRepeater extends Thread {
	
	private Toast toast;
	
	boolean running;
	
	public ToastRepeater(Toast toast) {
		this.toast = toast;
		running = true;
	}
	
	@Override
	public void interrupt() {
		if (toast != null) {
			toast.cancel();
		}
		// Clearing running ends the loop even if the interrupt does not land during the sleep.
		running = false;
		try {
			super.interrupt();
		} catch (Exception e){
			
		}
	}
	
	// Keeps re-showing the toast while running
	@Override
	public void run() {
		
		try {
			
			while(running){
				toast.show();
				sleep(1850);
			}
			
		} catch (Exception e){
			
		}
		
	}
}
