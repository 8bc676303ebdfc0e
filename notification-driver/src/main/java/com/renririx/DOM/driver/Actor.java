package com.renririx.DOM.driver;

import org.bson.Document;

/**
 * Who a notification comes from; any field may be null.
 */
public class Actor {
	
	private String id;
	private String name;
	
	public Actor(String id, String name){
		this.id = id;
		this.name = name;
	}
	
	/**
	 * A null document or an absent key leaves that field null.
	 */
	public Actor(Document details){
		if (details != null){
			if (details.containsKey("id")){
				this.id = details.getString("id");
			}
			if (details.containsKey("name")){
				this.name = details.getString("name");
			}
		}
		
	}
	
	public String getId(){
		return id;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Null fields are left out.
	 */
	public Document toDocument(){
		Document doc = new Document();
		
		if (id != null){
			doc.append("id", id);
		}
		if (name != null){
			doc.append("name", name);
		}
		
		return doc;
	}
}
