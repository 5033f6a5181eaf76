package com.zaldetia.demo.pharmasales;

import java.util.List;

public abstract class Visit
{
   public abstract List getVisits();
   /**
    * Subclasses decide how the salesman string filters, including null or empty input.
    */
   public abstract List getVisitsBySalesman(String salesman);   
}
