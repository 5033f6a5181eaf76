/*
 * Passes each address request straight to a new AddressDAO and returns its result, so the
 * assembler keeps no state between calls.
 */
package com.zaldetia.demo.pharmasales;

import java.util.List;

public final class AddressAssembler {

	
	
	
    public AddressAssembler() {super();}

    
    public List getAddresses() throws Exception {
      return new AddressDAO().getAddresses();
    }

    public final List getAddresses_sync(List items) {
      return new AddressDAO().getAddresses_sync(items);
    }

    public List getAddressesCombo() throws Exception {
      return new AddressDAO().getAddressesCombo();
    }
    
}
