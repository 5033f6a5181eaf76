/*
 * Holds one physician address as public fields with get/set pairs, and supports change tracking.
 * getProperties returns the nine data fields as a name-to-value map. getChangedPropertyNames
 * compares this instance field by field with an earlier copy and reports the names that differ,
 * each passed through the class-wide aliasMap. The constructor generates a fresh uid, so each new
 * instance has its own identifier unless setUid replaces it.
 */
package com.zaldetia.demo.pharmasales.dto;

import com.zaldetia.remoting.ChangeSupport;

import flex.messaging.util.UUIDUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AddressDTO implements Serializable, ChangeSupport {
	private static final long serialVersionUID    = 1L;

	public  String _nulls;
	public long id;
	public long physician_id;
	public String addr_line_1;
	public String addr_line_2;
	public String city;
	public String state;
	public long zip;
	public String phone;
	public String office_mgr_name;

	 public long getid() {
	  return id;
	 }
	 public void setid(long _id) {
	  id = _id;
	 }
	 public long getphysician_id() {
	  return physician_id;
	 }
	 public void setphysician_id(long _physician_id) {
	  physician_id = _physician_id;
	 }
	 public String getaddr_line_1() {
	  return addr_line_1;
	 }
	 public void setaddr_line_1(String _addr_line_1) {
	  addr_line_1 = _addr_line_1;
	 }
	 public String getaddr_line_2() {
	  return addr_line_2;
	 }
	 public void setaddr_line_2(String _addr_line_2) {
	  addr_line_2 = _addr_line_2;
	 }
	 public String getcity() {
	  return city;
	 }
	 public void setcity(String _city) {
	  city = _city;
	 }
	 public String getstate() {
	  return state;
	 }
	 public void setstate(String _state) {
	  state = _state;
	 }
	 public long getzip() {
	  return zip;
	 }
	 public void setzip(long _zip) {
	  zip = _zip;
	 }
	 public String getphone() {
	  return phone;
	 }
	 public void setphone(String _phone) {
	  phone = _phone;
	 }
	 public String getoffice_mgr_name() {
	  return office_mgr_name;
	 }
	 public void setoffice_mgr_name(String _office_mgr_name) {
	  office_mgr_name = _office_mgr_name;
	 }

	 /**
	  * Builds a new map on every call with one entry per data field. The long fields are boxed as
	  * Long, null strings are stored as null values, and uid and _nulls are left out.
	  */
	 public Map getProperties() {
          HashMap map = new HashMap();
          map.put("id", new Long(id));
          map.put("physician_id", new Long(physician_id));
          map.put("addr_line_1", addr_line_1);
          map.put("addr_line_2", addr_line_2);
          map.put("city", city);
          map.put("state", state);
          map.put("zip", new Long(zip));
          map.put("phone", phone);
          map.put("office_mgr_name", office_mgr_name);
          return map;
        }

 /**
  * Static and public, so one map is shared by every AddressDTO, and any change to it affects all
  * later lookups. It starts empty.
  */
 static public HashMap aliasMap = new HashMap();

 /**
  * Returns the mapped value for name, or name itself when the value is null. With the empty map,
  * "city" comes back as "city".
  */
 public String getUnaliasedName(String name) {
    String result = (String) aliasMap.get(name);
    if (result == null) {
      result = name;
    }
    return result;
  }


	/**
	 * The cast makes another type throw ClassCastException, and a null other throws
	 * NullPointerException at the first field read. Changed names are listed in field order, and
	 * the result is empty when all nine fields match. uid is not compared.
	 */
	public String[] getChangedPropertyNames(Object other) {

		Vector v = new Vector();
		AddressDTO old = (AddressDTO) other;

		if (id != old.id  ) {
			v.add(getUnaliasedName("id"));
		}

		if (physician_id != old.physician_id  ) {
			v.add(getUnaliasedName("physician_id"));
		}

		// Null-aware test: two nulls count as unchanged and exactly one null counts as changed.
		// equals is only called on a non-null value.
		if ((addr_line_1 == null && old.addr_line_1 != null)
				|| (addr_line_1 != null && (!addr_line_1.equals(old.addr_line_1)))) {
			v.add(getUnaliasedName("addr_line_1"));
		}

		if ((addr_line_2 == null && old.addr_line_2 != null)
				|| (addr_line_2 != null && (!addr_line_2.equals(old.addr_line_2)))) {
			v.add(getUnaliasedName("addr_line_2"));
		}

		if ((city == null && old.city != null)
				|| (city != null && (!city.equals(old.city)))) {
			v.add(getUnaliasedName("city"));
		}

		if ((state == null && old.state != null)
				|| (state != null && (!state.equals(old.state)))) {
			v.add(getUnaliasedName("state"));
		}

		if (zip != old.zip  ) {
			v.add(getUnaliasedName("zip"));
		}

		if ((phone == null && old.phone != null)
				|| (phone != null && (!phone.equals(old.phone)))) {
			v.add(getUnaliasedName("phone"));
		}

		if ((office_mgr_name == null && old.office_mgr_name != null)
				|| (office_mgr_name != null && (!office_mgr_name
						.equals(old.office_mgr_name)))) {
			v.add(getUnaliasedName("office_mgr_name"));
		}

		return (String[]) v.toArray(new String[v.size()]);
	}
    public String uid;

    public AddressDTO() {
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
