/*
 * Holds a salesman id with first and last name as public fields and get/set pairs. getProperties
 * exposes the three data fields by name. getChangedPropertyNames compares them with an earlier
 * SalesmanDTO, using the null-aware string test, and returns the differing names through the
 * static aliasMap. A new uid is generated for each instance in the constructor.
 */
package com.zaldetia.demo.pharmasales.dto;

import com.zaldetia.remoting.ChangeSupport;

import flex.messaging.util.UUIDUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SalesmanDTO implements Serializable, ChangeSupport {
	private static final long serialVersionUID    = 1L;

	public  String _nulls;
	public long id;
	public String fname;
	public String lname;

	 public long getid() {
	  return id;
	 }
	 public void setid(long _id) {
	  id = _id;
	 }
	 public String getfname() {
	  return fname;
	 }
	 public void setfname(String _fname) {
	  fname = _fname;
	 }
	 public String getlname() {
	  return lname;
	 }
	 public void setlname(String _lname) {
	  lname = _lname;
	 }

	 /**
	  * Builds a fresh map on each call and boxes id as a Long. uid and _nulls are not included.
	  */
	 public Map getProperties() {
          HashMap map = new HashMap();
          map.put("id", new Long(id));
          map.put("fname", fname);
          map.put("lname", lname);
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
	 * Reports changed names in the order id, fname, lname. For example, an earlier copy that
	 * differs only in lname yields {"lname"}, and identical copies yield an empty array.
	 */
	public String[] getChangedPropertyNames(Object other) {

		Vector v = new Vector();
		SalesmanDTO old = (SalesmanDTO) other;

		if (id != old.id  ) {
			v.add(getUnaliasedName("id"));
		}

		if ((fname == null && old.fname != null)
				|| (fname != null && (!fname.equals(old.fname)))) {
			v.add(getUnaliasedName("fname"));
		}

		if ((lname == null && old.lname != null)
				|| (lname != null && (!lname.equals(old.lname)))) {
			v.add(getUnaliasedName("lname"));
		}

		return (String[]) v.toArray(new String[v.size()]);
	}
    public String uid;

    public SalesmanDTO() {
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
