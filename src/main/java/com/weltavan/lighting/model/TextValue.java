/*
 * Wraps a string ordered by String.compareTo. Comparing needs non-null text, and the no-arg
 * constructor leaves it null.
 */
package com.weltavan.lighting.model;

public class TextValue implements Comparable<TextValue> {
	private String text;

	public TextValue(){
		
	}
	
	public TextValue(String text) {
		this.text = text;
	}

	@Override
	public int compareTo(TextValue another) {
		return text.compareTo(another.getText());
	}

	public String getText() {
		return text;
	}
	
}
