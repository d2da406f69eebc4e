package com.telsalix.search;

import com.telsalix.search.indexer.IndexStats;

import java.util.concurrent.Callable;

/**
 * A queued task that is submitted to an indexer pool and yields IndexStats.
 */
public interface Task extends Callable<IndexStats> {

	/**
	 * Identifier that distinguishes this task among queued tasks.
	 */
	String getID();

	String toData();

}
