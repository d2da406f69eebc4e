package com.telsalix.search.indexer.journal;

import com.telsalix.p4java.core.IChangelist;

/**
 * The fields of a changelist that a journaled task needs, in a form Gson can write and read back.
 */
public class JnlChangelist {
	
	private final long id;
	private final long time; // submit date, epoch ms
	private final String username;
	
	/**
	 * Copies the fields now, so a journaled task needs no live changelist. The changelist must
	 * have a date.
	 */
	public JnlChangelist(IChangelist changelist){
		this.id = changelist.getId();
		this.time = changelist.getDate().getTime();
		this.username = changelist.getUsername();
	}
	
	public long getId(){
		return id;
	}
	
	public long getTime(){
		return time;
	}
	
	public String getUsername(){
		return username;
	}
	
}
