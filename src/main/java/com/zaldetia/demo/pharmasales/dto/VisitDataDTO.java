/*
 * Holds one scheduled visit: its own id, salesman and address ids, a scheduled date, a full name
 * and full address as strings, and comments. getProperties returns these seven values by name.
 * getChangedPropertyNames reports which of them differ from an earlier copy, with names passed
 * through the static aliasMap. A uid is generated per instance in the constructor.
 */
package com.zaldetia.demo.pharmasales.dto;

import com.zaldetia.remoting.ChangeSupport;

import flex.messaging.util.UUIDUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VisitDataDTO implements Serializable, ChangeSupport {
	private static final long serialVersionUID    = 1L;

	public  String _nulls;
	public long id;
	public long salesman_id;
	public long address_id;
	public java.util.Date scheduled_date;
	public String fullname;
	public String fulladdress;
	public String comments;

	 public long getid() {
	  return id;
	 }
	 public void setid(long _id) {
	  id = _id;
	 }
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
	 public java.util.Date getscheduled_date() {
	  return scheduled_date;
	 }
	 public void setscheduled_date(java.util.Date _scheduled_date) {
	  scheduled_date = _scheduled_date;
	 }
	 public String getfullname() {
	  return fullname;
	 }
	 public void setfullname(String _fullname) {
	  fullname = _fullname;
	 }
	 public String getfulladdress() {
	  return fulladdress;
	 }
	 public void setfulladdress(String _fulladdress) {
	  fulladdress = _fulladdress;
	 }
	 public String getcomments() {
	  return comments;
	 }
	 public void setcomments(String _comments) {
	  comments = _comments;
	 }

	 /**
	  * Creates a new map on each call. The Date goes in as the same object the field holds, so
	  * changing it through the map also changes this DTO.
	  */
	 public Map getProperties() {
          HashMap map = new HashMap();
          map.put("id", new Long(id));
          map.put("salesman_id", new Long(salesman_id));
          map.put("address_id", new Long(address_id));
          map.put("scheduled_date", scheduled_date);
          map.put("fullname", fullname);
          map.put("fulladdress", fulladdress);
          map.put("comments", comments);
          return map;
        }

 static public HashMap aliasMap = new HashMap();

 /**
  * Falls back to the raw name when aliasMap has no entry, so with the map empty every name comes
  * back unchanged.
  */
 public String getUnaliasedName(String name) {
    String result = (String) aliasMap.get(name);
    if (result == null) {
      result = name;
    }
    return result;
  }


	public String[] getChangedPropertyNames(Object other) {

		Vector v = new Vector();
		VisitDataDTO old = (VisitDataDTO) other;

		if (id != old.id  ) {
			v.add(getUnaliasedName("id"));
		}

		if (salesman_id != old.salesman_id  ) {
			v.add(getUnaliasedName("salesman_id"));
		}

		if (address_id != old.address_id  ) {
			v.add(getUnaliasedName("address_id"));
		}

		// Ordered so that compareTo is reached only when both dates are non-null, because the
		// first two clauses catch the cases where one side is null. Two Dates for the same instant
		// compare as 0 even when they are distinct objects.
		if (((scheduled_date == null && old.scheduled_date != null)
				|| (scheduled_date != null && old.scheduled_date == null) || (scheduled_date != null && scheduled_date
				.compareTo(old.scheduled_date) != 0))) {
			v.add(getUnaliasedName("scheduled_date"));
		}

		if ((fullname == null && old.fullname != null)
				|| (fullname != null && (!fullname.equals(old.fullname)))) {
			v.add(getUnaliasedName("fullname"));
		}

		if ((fulladdress == null && old.fulladdress != null)
				|| (fulladdress != null && (!fulladdress.equals(old.fulladdress)))) {
			v.add(getUnaliasedName("fulladdress"));
		}

		if ((comments == null && old.comments != null)
				|| (comments != null && (!comments.equals(old.comments)))) {
			v.add(getUnaliasedName("comments"));
		}

		return (String[]) v.toArray(new String[v.size()]);
	}
    public String uid;

    /**
     * Each construction calls getUUID, so two DTOs built with identical fields still carry
     * different uids until setUid gives them the same one.
     */
    public VisitDataDTO() {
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
