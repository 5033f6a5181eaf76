/*
 * Passes each salesman request straight to a new SalesmanDAO and returns its result, keeping no
 * state between calls.
 */
package com.zaldetia.demo.pharmasales;

import java.util.List;

public final class SalesmanAssembler {

	
	
	
    public SalesmanAssembler() {super();}

    
    public List getSalesmen() throws Exception {
      return new SalesmanDAO().getSalesmen();
    }

    public final List getSalesmen_sync(List items) {
      return new SalesmanDAO().getSalesmen_sync(items);
    }

    public List getSalesmenCombo() throws Exception {
      return new SalesmanDAO().getSalesmenCombo();
    }
    
}
