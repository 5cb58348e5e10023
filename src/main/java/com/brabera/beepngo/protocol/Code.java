/*
 * Describes a code to display: its kind (text, barcode or none), data, symbology, display text,
 * visibility and an optional counter range. It is built empty and filled through setters, or
 * copied from another Code. Being Serializable, it can be passed around as a whole.
 */
package com.brabera.beepngo.protocol;

import java.io.Serializable;

public class Code implements Serializable {
	/**
	 * The constant names are lowercase, so their name() strings are lowercase too.
	 */
	public enum Type {
		text,
		barcode,
		none
	}
	
	/**
	 * Defaults to none, so an object never given a type reports none rather than null.
	 */
	@KeepGson private Type type = Type.none;
	@KeepGson private String data;
	@KeepGson private String symbology;
	/**
	 * Primitive boolean, so it is false until set.
	 */
	@KeepGson private boolean hidden;
	@KeepGson private String displayText;
    @KeepGson private boolean hasCounter;
    
    /**
     * All four counter values start at -1 until set; because they are Integer, a setter can also
     * make them null.
     */
    @KeepGson private Integer counterPositionStart = -1;
    @KeepGson private Integer counterPositionEnd = -1;
    @KeepGson private Integer counterStart = -1;
    @KeepGson private Integer counterEnd = -1;
    
    public void setCounterEnd(Integer counterEnd) {
		this.counterEnd = counterEnd;
	}
    
    public void setCounterPositionEnd(Integer counterPositionEnd) {
		this.counterPositionEnd = counterPositionEnd;
	}
    
    public void setCounterPositionStart(Integer counterPositionStart) {
		this.counterPositionStart = counterPositionStart;
	}
    
    public void setCounterStart(Integer counterStart) {
		this.counterStart = counterStart;
	}
    
	public void setData(String data) {
		this.data = data;
	}
	
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
	
	public void setHasCounter(boolean hasCounter) {
		this.hasCounter = hasCounter;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setSymbology(String symbology) {
		this.symbology = symbology;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		// Lists every field, including data.
		return "Code(type=" + getType() + ", data=" + getData() + ", symbology=" + getSymbology() +
				", hidden=" + isHidden() + ", displayText=" + getDisplayText() + ", hasCounter=" +
				isHasCounter() + ", counterPositionStart=" + getCounterPositionStart() +
				", counterPositionEnd=" + getCounterPositionEnd() + ", counterStart=" +
				getCounterStart() + ", counterEnd=" + getCounterEnd() + ")";
	}
	
	public Code() {
	}
	
	/**
	 * Copies field by field; Strings and Integers are immutable, so the new object shares no
	 * changeable state with the source. Passing a null code throws NullPointerException.
	 */
	public Code(Code code) {
		type = code.type;
		data = code.data;
		symbology = code.symbology;
		hidden = code.hidden;
		displayText = code.displayText;
		hasCounter = code.hasCounter;
		counterPositionStart = code.counterPositionStart;
		counterPositionEnd = code.counterPositionEnd;
		counterStart = code.counterStart;
		counterEnd = code.counterEnd;
	}
	
	public Type getType() {
		return type;
	}
	
	public String getData() {
		return data;
	}
	
	public String getSymbology() {
		return symbology;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public String getDisplayText() {
		return displayText;
	}
	
	public boolean isHasCounter() {
		return hasCounter;
	}
	
	public Integer getCounterPositionStart() {
		return counterPositionStart;
	}
	
	public Integer getCounterPositionEnd() {
		return counterPositionEnd;
	}
	
	public Integer getCounterStart() {
		return counterStart;
	}
	
	public Integer getCounterEnd() {
		return counterEnd;
	}
}
