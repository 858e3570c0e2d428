package com.calnera.search.index.file;

import java.io.Serializable;
import java.util.List;

/** 
 * This classes holds the different information needed to establish 
 * 1/ the checkin with FCS, 2/ the checkout with FCS 3/ the connection to the ConSOBox.
 * You may leave some of these empty if you do not plan to use some of them.
 * The constructor instantiates the fields.
 */
public class FSFConnectionInformation implements Serializable
{
  private static final long serialVersionUID = 1L;
  //Ticket for the checkin with FCS.
  public final String checkinTicket;
  //Ticket for the checkout with FCS.
  public final String checkoutTicket;
  //Consobox URLs : if you need to access the server side consobox, 
  //then you need the URL of the servers.
  public final List<String> consoboxURLs;
  /**
   * The arguments are stored as given; the list is not copied.
   */
  public FSFConnectionInformation(final String checkinURL,final String checkoutURL,final List<String> consoboxes)
  {
   checkinTicket = checkinURL;
   checkoutTicket = checkoutURL;
   consoboxURLs = consoboxes;
  }
  
  /**
   * Null and empty both count as absent, here and in the two checks below.
   */
  public boolean hasCheckin()
  {
   return (checkinTicket != null && !checkinTicket.isEmpty());
  }
  
  public boolean hasCheckout()
  {
   return (checkoutTicket != null && !checkoutTicket.isEmpty());
  }
  
  public boolean hasConsoboxes()
  {
   return (consoboxURLs != null && !consoboxURLs.isEmpty());
  }
  
}
