/*
 * Abstract contract returning raw visit-data lists; the second method takes a salesman string.
 */
package com.zaldetia.demo.pharmasales;

import java.util.List;

public abstract class VisitData
{
   public abstract List getVisitData();
   public abstract List getVisitDataBySalesman(String salesman);
}
