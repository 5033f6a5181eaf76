/*
 * Holds one visit: salesman, address and schedule references as long ids, a visit date, a contact
 * name and comments, each with get/set pairs. Unlike the other DTOs here it has no id field, so
 * getProperties and getChangedPropertyNames cover only these six fields. Names reported as changed
 * pass through the static aliasMap, and each instance gets a fresh uid from the constructor.
 */
package com.zaldetia.demo.pharmasales.dto;

import com.zaldetia.remoting.ChangeSupport;

import flex.messaging.util.UUIDUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VisitDTO implements Serializable, ChangeSupport {
	private static final long serialVersionUID    = 1L;

	public  String _nulls;
	public long salesman_id;
	public long address_id;
	public long visit_schedule_id;
	/**
	 * A mutable java.util.Date kept by reference. The getter and setter hand out and store the
	 * same object.
	 */
	public java.util.Date visit_date;
	public String contact_name;
	public String comments;

	 public long getsalesman_id() {
	  return salesman_id;
	 }
	 public void setsalesman_id(long _salesman_id) {
	  salesman_id = _salesman_id;
	 }
	 public long getaddress_id() {
	  return address_id;
	 }
	 public void setaddress_id(long _address_id) {
	  address_id = _address_id;
	 }
	 public long getvisit_schedule_id() {
	  return visit_schedule_id;
	 }
	 public void setvisit_schedule_id(long _visit_schedule_id) {
	  visit_schedule_id = _visit_schedule_id;
	 }
	 public java.util.Date getvisit_date() {
	  return visit_date;
	 }
	 public void setvisit_date(java.util.Date _visit_date) {
	  visit_date = _visit_date;
	 }
	 public String getcontact_name() {
	  return contact_name;
	 }
	 public void setcontact_name(String _contact_name) {
	  contact_name = _contact_name;
	 }
	 public String getcomments() {
	  return comments;
	 }
	 public void setcomments(String _comments) {
	  comments = _comments;
	 }

	 /**
	  * The Date is put into the map as the stored object, the longs are boxed, and null values
	  * stay null.
	  */
	 public Map getProperties() {
          HashMap map = new HashMap();
          map.put("salesman_id", new Long(salesman_id));
          map.put("address_id", new Long(address_id));
          map.put("visit_schedule_id", new Long(visit_schedule_id));
          map.put("visit_date", visit_date);
          map.put("contact_name", contact_name);
          map.put("comments", comments);
          return map;
        }

 static public HashMap aliasMap = new HashMap();

 public String getUnaliasedName(String name) {
    String result = (String) aliasMap.get(name);
    if (result == null) {
      result = name;
    }
    return result;
  }


	/**
	 * Casts other to VisitDTO. The change list is built in field order and is empty when the two
	 * visits match.
	 */
	public String[] getChangedPropertyNames(Object other) {

		Vector v = new Vector();
		VisitDTO old = (VisitDTO) other;

		if (salesman_id != old.salesman_id  ) {
			v.add(getUnaliasedName("salesman_id"));
		}

		if (address_id != old.address_id  ) {
			v.add(getUnaliasedName("address_id"));
		}

		if (visit_schedule_id != old.visit_schedule_id  ) {
			v.add(getUnaliasedName("visit_schedule_id"));
		}

		// The second clause catches a non-null date against a null old date before compareTo runs,
		// since compareTo would throw on null. Otherwise the dates differ when their millisecond
		// instants differ, so 10:00:00.000 and 10:00:00.001 on the same day count as a change.
		if (((visit_date == null && old.visit_date != null)
				|| (visit_date != null && old.visit_date == null) || (visit_date != null && visit_date
				.compareTo(old.visit_date) != 0))) {
			v.add(getUnaliasedName("visit_date"));
		}

		if ((contact_name == null && old.contact_name != null)
				|| (contact_name != null && (!contact_name.equals(old.contact_name)))) {
			v.add(getUnaliasedName("contact_name"));
		}

		if ((comments == null && old.comments != null)
				|| (comments != null && (!comments.equals(old.comments)))) {
			v.add(getUnaliasedName("comments"));
		}

		return (String[]) v.toArray(new String[v.size()]);
	}
    public String uid;

    public VisitDTO() {
        uid = getUUID();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        uid = value;
    }

    public String getUUID() {
		return UUIDUtils.createUUID(false);
    }

}
