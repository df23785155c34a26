/*
 * Holds one application lock record (type, id, user, date and a list of ids) that can be cloned,
 * serialized and written out as a small XML fragment. Each object keeps its own DataFormatter,
 * which turns date strings into the Date field and formats that Date back into display text. toXml
 * writes only the type and the list entries, and it is the body posted when a lock is cleared.
 */
package com.tms.android.sysadmin;

import android.util.Log;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LockInfo implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 2531110577088184377L;
	
	private String lockType;
	private String lockId;
	private String userId;	
	private List<String> lockList = new ArrayList<String>();
	private Date lockDate;
	private DataFormatter formatter = new DataFormatter();
    
	// Get/Set methods
    public String getLockType() {
		return lockType;
	}

	public void setLockType(String lockType) {
		this.lockType = lockType;
	}
		
	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<String> getLockList() {
		return lockList;
	}

	public void setLockList(ArrayList<String> lockList) {
		this.lockList = lockList;
	}

	public Date getLockDate() {
		return lockDate;
	}

	public void setLockDate(Date lockDate) {
		this.lockDate = lockDate;
	}
	
	public void setLockDate(String lockDate) {
		this.lockDate = formatter.dateConvert(lockDate);
	}

	public String getLockDateString() {
		return formatter.dateOutConvert(lockDate, false);
	}
		
    /**
     * super.clone() makes a shallow copy, so the clone shares lockList, lockDate and formatter
     * with the original; if cloning fails, it logs and returns null.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch(CloneNotSupportedException e) {
           Log.e(Util.getTag(), "Unable to clone lock record.");
        }
        return o;
    }
    
    public String toXml() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("<lockInfo ");
		sb.append("lockType=\"").append(lockType).append("\"> ");
		// Each id becomes its own lockList element, so type "X" with ids a and b gives <lockInfo
		// lockType="X"> <lockList>a</lockList><lockList>b</lockList> </lockInfo>, and an empty
		// list gives only the outer tags.
		for (String id : lockList) {
			sb.append("<lockList>").append(id).append("</lockList>");
		}
		sb.append(" </lockInfo>");

    	return sb.toString();
    }
}
