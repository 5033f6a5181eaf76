/*
 * Abstract contract: any subclass must supply two raw, untyped salesman lists.
 */
package com.zaldetia.demo.pharmasales;

import java.util.List;

public abstract class Salesman
{
   public abstract List getSalesmen();
   public abstract List getSalesmenCombo();
}
