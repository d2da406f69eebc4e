/*
 * Maps a journal entry's action marker, "+" or "-", to ADD or DELETE; any other marker throws
 * HSJnlException.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.search.exception.HSJnlException;

public enum JnlAction {
	
	ADD, DELETE;
	
	public static JnlAction parse(String action) throws HSJnlException{
		return switch(action){
			case "+" -> ADD;
			case "-" -> DELETE;
			default -> throw new HSJnlException("Unknown JNL action: " + action);
		};
	}
	
}
