/*
 * Each call builds a new VisitDAO and returns the result of its matching method, including the
 * per-salesman lookup and both sync calls.
 */
package com.zaldetia.demo.pharmasales;

public final class VisitAssembler {

	public java.util.List getVisits() throws java.lang.Exception {
		return new VisitDAO().getVisits();
	}
	
	public final java.util.List getVisits_sync(java.util.List items) {
		return new VisitDAO().getVisits_sync(items);
	}

	public java.util.List getVisitsBySalesman(java.lang.String fullname)
			throws java.lang.Exception {
		return new VisitDAO().getVisitsBySalesman(fullname);
	}

	public final java.util.List getVisitsBySalesman_sync(java.util.List items) {
		return new VisitDAO().getVisitsBySalesman_sync(items);
	}
}
