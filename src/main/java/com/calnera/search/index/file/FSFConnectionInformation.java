/*
 * Holds the check-in and check-out values of one connection; hasCheckin and hasCheckout each
 * return true only when their value is non-null and non-empty.
 */
package com.calnera.search.index.file;

import java.io.Serializable;

public class FSFConnectionInformation implements Serializable{

	private static final long serialVersionUID = 1L;
	public final String checkinTicket;
	public final String checkoutTicket;
	
	public FSFConnectionInformation(final String checkinTicket, final String checkoutTicket) {
		super();
		this.checkinTicket = checkinTicket;
		this.checkoutTicket = checkoutTicket;
	}
	
	public boolean hasCheckin() {
		return (this.checkinTicket != null && ! this.checkinTicket.isEmpty()); 
	}

	public boolean hasCheckout() {
		return (this.checkoutTicket != null && ! this.checkoutTicket.isEmpty()); 
	}

}
