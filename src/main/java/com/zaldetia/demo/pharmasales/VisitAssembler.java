package com.zaldetia.demo.pharmasales;

/**
 * Delegates each call to a VisitDAO created for that call alone, so no state is kept between
 * calls.
 */
public final class VisitAssembler {

	public java.util.List getVisits() throws java.lang.Exception {
		VisitDAO dao = new VisitDAO();
		return dao.getVisits();
	}
	
	public final java.util.List getVisits_sync(java.util.List items) {
		VisitDAO dao = new VisitDAO();
		java.util.List result = dao.getVisits_sync(items);
		return result;
	}

	public java.util.List getVisitsBySalesman(java.lang.String fullname)
			throws java.lang.Exception {
		VisitDAO dao = new VisitDAO();
		return dao.getVisitsBySalesman(fullname);
	}

	public final java.util.List getVisitsBySalesman_sync(java.util.List items) {
		VisitDAO dao = new VisitDAO();
		java.util.List result = dao.getVisitsBySalesman_sync(items);
		return result;
	}
}
