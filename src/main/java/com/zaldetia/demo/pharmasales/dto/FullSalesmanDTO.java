/*
 * Holds an id plus a single full-name string, with get/set pairs. getProperties exposes both
 * fields by name. getChangedPropertyNames compares them with an earlier FullSalesmanDTO and
 * returns the differing names, mapped through the static aliasMap. The constructor assigns a
 * freshly generated uid.
 */
package com.zaldetia.demo.pharmasales.dto;

import com.zaldetia.remoting.ChangeSupport;

import flex.messaging.util.UUIDUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FullSalesmanDTO implements Serializable, ChangeSupport {
	private static final long serialVersionUID    = 1L;

	public  String _nulls;
	public long id;
	public String fullname;

	 public long getid() {
	  return id;
	 }
	 public void setid(long _id) {
	  id = _id;
	 }
	 public String getfullname() {
	  return fullname;
	 }
	 public void setfullname(String _fullname) {
	  fullname = _fullname;
	 }

	 public Map getProperties() {
          HashMap map = new HashMap();
          map.put("id", new Long(id));
          map.put("fullname", fullname);
          return map;
        }

 /**
  * Shared across all FullSalesmanDTO instances, and entries here rename what
  * getChangedPropertyNames reports. For example, mapping "fullname" to "name" makes a fullname
  * change come back as "name".
  */
 static public HashMap aliasMap = new HashMap();

 public String getUnaliasedName(String name) {
    String result = (String) aliasMap.get(name);
    if (result == null) {
      result = name;
    }
    return result;
  }


	public String[] getChangedPropertyNames(Object other) {

		Vector v = new Vector();
		FullSalesmanDTO old = (FullSalesmanDTO) other;

		if (id != old.id  ) {
			v.add(getUnaliasedName("id"));
		}

		if ((fullname == null && old.fullname != null)
				|| (fullname != null && (!fullname.equals(old.fullname)))) {
			v.add(getUnaliasedName("fullname"));
		}

		return (String[]) v.toArray(new String[v.size()]);
	}
    public String uid;

    public FullSalesmanDTO() {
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
