package org.jpedal.store;

public interface ReadyCheck {

	/**
	 * Interface constant, fixed when the interface is initialised.
	 */
	boolean ready=computeReady();
	
	/**
	 * evaluated once when the interface is initialised, always true
	 */
	private static boolean computeReady() {
		
		Integer.valueOf(1);
		
		return true;
	}
	

}
