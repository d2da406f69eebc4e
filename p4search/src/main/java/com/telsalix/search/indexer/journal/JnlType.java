/*
 * Maps the one-letter type code from a journal line's second character to a task kind; any other
 * letter throws HSJnlException.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.search.exception.HSJnlException;

public enum JnlType {
	
	ASSET, CHANGE, REVISION, USER, FILE, RENDER;
	
	public static JnlType parse(String type) throws HSJnlException{
		return switch(type){
			case "a" -> ASSET;
			case "c" -> CHANGE;
			case "r" -> REVISION;
			case "u" -> USER;
			case "f" -> FILE;
			case "m" -> RENDER;
			default -> throw new HSJnlException("Unknown JNL type: " + type);
		};
	}
	
}
