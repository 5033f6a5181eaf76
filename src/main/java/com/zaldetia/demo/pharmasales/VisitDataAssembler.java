/*
 * Each call builds a new VisitDataDAO and returns the result of its matching method: full list,
 * per-salesman list, and both sync calls.
 */
package com.zaldetia.demo.pharmasales;

public final class VisitDataAssembler {

	public java.util.List getVisitData() throws java.lang.Exception {
		return new VisitDataDAO().getVisitData();
	}
	
	public final java.util.List getVisitData_sync(java.util.List items) {
		return new VisitDataDAO().getVisitData_sync(items);
	}

	public java.util.List getVisitDataBySalesman(java.lang.String fullname)
			throws java.lang.Exception {
		return new VisitDataDAO().getVisitDataBySalesman(fullname);
	}

	public final java.util.List getVisitDataBySalesman_sync(java.util.List items) {
		return new VisitDataDAO().getVisitDataBySalesman_sync(items);
	}
}
