package com.zaldetia.demo.pharmasales;

/**
 * Delegates each call to a VisitDataDAO created just for that call, so nothing is kept across
 * calls.
 */
public final class VisitDataAssembler {

	public java.util.List getVisitData() throws java.lang.Exception {
		VisitDataDAO dao = new VisitDataDAO();
		return dao.getVisitData();
	}
	
	public final java.util.List getVisitData_sync(java.util.List items) {
		VisitDataDAO dao = new VisitDataDAO();
		java.util.List result = dao.getVisitData_sync(items);
		return result;
	}

	public java.util.List getVisitDataBySalesman(java.lang.String fullname)
			throws java.lang.Exception {
		VisitDataDAO dao = new VisitDataDAO();
		return dao.getVisitDataBySalesman(fullname);
	}

	public final java.util.List getVisitDataBySalesman_sync(java.util.List items) {
		VisitDataDAO dao = new VisitDataDAO();
		java.util.List result = dao.getVisitDataBySalesman_sync(items);
		return result;
	}
}
