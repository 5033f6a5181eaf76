/*
 * Declares, without implementing, reading visits as untyped lists, either all of them or filtered
 * by a salesman string, and applying delete, update, insert and sync batches to each of those two
 * views, with every batch taking and returning a raw List.
 */
package com.zaldetia.demo.pharmasales;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

public abstract class Visit
{
   public abstract List getVisits();
   /**
    * Subclasses decide how the salesman string filters, including null or empty input.
    */
   public abstract List getVisitsBySalesman(String salesman);   
   public abstract List getVisits_deleteItems(List items) throws SQLException, NamingException;
   public abstract List getVisits_updateItems(List items) throws SQLException, NamingException;
   public abstract List getVisits_insertItems(List items) throws SQLException, NamingException;
   /**
    * The sync methods, unlike the delete, update and insert ones, declare no checked SQL or naming
    * exceptions.
    */
   public abstract List getVisits_sync(List items);
   public abstract List getVisitsBySalesman_deleteItems(List items) throws SQLException, NamingException;
   public abstract List getVisitsBySalesman_updateItems(List items) throws SQLException, NamingException;
   public abstract List getVisitsBySalesman_insertItems(List items) throws SQLException, NamingException;
   public abstract List getVisitsBySalesman_sync(List items);
}
