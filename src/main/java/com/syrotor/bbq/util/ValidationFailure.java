/*
 * Checked exception that collects names of invalid fields, added one at a time through chained
 * addFailure calls, and renders them as JSON with failed set to true and an invalidFields array.
 */
package com.syrotor.bbq.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationFailure
  extends Exception
{
  private ArrayList fields;
  
  public ValidationFailure() {
    super();
  }

  public ValidationFailure(String arg0) {
    super(arg0);
  }

  public ValidationFailure(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }

  public ValidationFailure(Throwable arg0) {
    super(arg0);
  }
  
  public ValidationFailure addFailure(String f) {
    if(fields == null) {
      fields = new ArrayList();
    }
    
    fields.add(f);
    
    return this;
  }
  
  /**
   * Creates the list on first use, so callers never receive null from here.
   */
  public ArrayList getFields() {
    if(fields == null) {
      fields = new ArrayList();
    }
    return fields;
  }
  
  public void setFields(ArrayList f) {
    this.fields = f;
  }
  
  /**
   * A null field list yields an empty invalidFields array; each entry is cast to String, so a list
   * set with other element types throws ClassCastException here.
   */
  public JSONObject toJSON() {
    JSONArray fields = new JSONArray();
    
    if(this.fields != null) {
      for(Iterator i = this.fields.iterator(); i.hasNext(); ) {
	String s = (String) i.next();
      
	fields.put(s);
      }
    }
    
    JSONObject ret = new JSONObject();
    ret.put("failed", true);
    ret.put("invalidFields", fields);
    
    return ret;
  }
}
