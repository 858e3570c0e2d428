package com.calnera.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class KernelObject implements Serializable {
	private static final long serialVersionUID = 1515553900090200165L;
	private String id;
	private String physicalId;
	private Map<String, String> taxonomy = new HashMap<>();
	private Map<String, HashSet<String>> basicDs6wField = new HashMap<String, HashSet<String>>();
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getPhysicalId() {
		return physicalId;
	}

	public void setPhysicalId(String physicalId) {
		this.physicalId = physicalId;
	}

	public String getTaxonomy(String taxonomyName) {
		return taxonomy.get(taxonomyName); 
	}

	public void setTaxonomy(String taxonomyName, String taxonomy) {
		this.taxonomy.put(taxonomyName, taxonomy);
	}
	
	public HashSet<String> getBasicDs6wField(String basicField) {
		return basicDs6wField.get(basicField); 
	}

	public void setBasicDs6wField(String basicField, String basic){
		
		HashSet<String> basics = basicDs6wField.get(basicField);
		if (null == basics) {
			basics = new HashSet<>();
			basicDs6wField.put(basicField, basics);
		}
		
		if (null != basic && !basic.trim().isEmpty()) {
			
			String[] basicArr = basic.split("\u0007");
			
			if (null != basicArr) {
				for (String entry : basicArr) basics.add(entry);
			}
		}
	}
	
	public String toString() {
		StringBuilder basicStr = new StringBuilder(); 
		boolean isFirstBasic = true; 
		for(String key: basicDs6wField.keySet()) {
			if(!isFirstBasic) 
				basicStr.append(","); 
				
			isFirstBasic = false;
			basicStr.append(key + "-" + basicDs6wField.get(key)); 
		}
		
		StringBuilder taxonomyStr = new StringBuilder(); 
		boolean isFirstTax = true; 
		for(String key: taxonomy.keySet()) {
			if(!isFirstTax) 
				taxonomyStr.append(","); 
				
			isFirstTax = false;
			taxonomyStr.append(key + "-" + taxonomy.get(key)); 
		}
		
		return "KernelObject [id=" + id + ", physicalId=" + physicalId + ", taxonomies={" + taxonomyStr + "}, basics={" + basicStr + "}]";
	}	

	
}
