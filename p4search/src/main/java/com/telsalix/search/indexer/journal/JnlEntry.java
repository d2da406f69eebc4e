/*
 * Turns one journal line into an action, a type and an id, and for add lines also rebuilds the
 * queued task. The constructor reads the first character as the action and the second as the type.
 * Add lines carry Base64 JSON after the last colon, which parseTask decodes and passes through the
 * upgrade chain so older formats fit the current task classes, then deserializes with Gson into
 * the class picked by the type. The upgrade steps read the queue and type fields, so both must be
 * set before parseTask runs.
 */
package com.telsalix.search.indexer.journal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSJnlException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.AssetTask;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.FileIndexTask;
import com.telsalix.search.indexer.changes.RevisionIndexTask;
import com.telsalix.search.indexer.users.UserIndexTask;
import com.telsalix.search.preview.RenderTask;

import java.text.DateFormat;
import java.util.Base64;

import kong.unirest.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnlEntry {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JnlEntry.class);
	
	private final DefaultQueue queue;
	private final JnlAction action;
	private final JnlType type;
	private final String id;
	/**
	 * Only set for add lines; it stays null for every other action, so callers check getAction
	 * first.
	 */
	private Task task;
	
	public JnlEntry(String jobEntry, DefaultQueue queue) throws HSJnlException{
		this.queue = queue;
		action = JnlAction.parse(jobEntry.substring(0,1));
		type = JnlType.parse(jobEntry.substring(1,2));
		if(action == JnlAction.ADD){
			// The id keeps the type letter as its first character. Base64 never contains a colon,
			// so the last colon always separates id from payload even if the id holds colons; an
			// add line with no colon makes substring throw, which readJournal logs and skips.
			id = jobEntry.substring(1, jobEntry.lastIndexOf(":"));
			String data = jobEntry.substring(jobEntry.lastIndexOf(":")+1);
			task = parseTask(data);
		}else{
			// Remove lines have no payload, so everything after the action character is the id,
			// e.g. "-cX" gives "cX", the same id "+cX:..." gives.
			id = jobEntry.substring(1);
		}
	}
	
	private Task parseTask(String data) throws HSJnlException{
		byte[] bytes = Base64.getDecoder().decode(data);
		String json = new String(bytes);
		// check for updates
		json = upgrade(json);
		// parse Task
		try{
			Gson gson = new GsonBuilder().setDateFormat(DateFormat.MEDIUM, DateFormat.MEDIUM).create();
			DefaultTask task;
			switch (type){
				case ASSET:
					task = gson.fromJson(json, AssetTask.class);
					break;
				case CHANGE:
					task = gson.fromJson(json, ChangeIndexTask.class);
					break;
				case REVISION:
					task = gson.fromJson(json, RevisionIndexTask.class);
					break;
				case USER:
					task = gson.fromJson(json, UserIndexTask.class);
					break;
				case FILE:
					task = gson.fromJson(json, FileIndexTask.class);
					break;
				case RENDER:
					task = gson.fromJson(json, RenderTask.class);
					break;
				// Unreachable while each of the six constants has a case; it throws an Error,
				// which the catch below does not wrap.
				default:
					throw new IncompatibleClassChangeError();
			}
			return task;
		}catch (Exception e){
			throw new HSJnlException(e);
		}
	}
	
	private String upgrade(String json){
		// apply upgrades for older task formats
		String step = json;
		step = upgradeIndexField(step);
		step = upgradeQueueIDField(step);
		step = upgradeSprites(step);
		return step;
	}
	
	private String upgradeIndexField(String json){
		// upgrade .index.index field to be alias name
		JSONObject jsonObj = new JSONObject(json);
		if(!jsonObj.has("index")){
			return json;
		}
		JSONObject indexObj = jsonObj.getJSONObject("index");
		String indexName = indexObj.getString("index");
		if(StringUtils.isEmpty(indexName)){
			return json;
		}
		if(indexName.startsWith("alias-")){
			return json;
		}
		// E.g. an index named "docs" becomes "alias-docs"; the prefix check above leaves already
		// upgraded entries unchanged.
		String aliasName = "alias-" + indexName;
		indexObj.put("index", aliasName);
		jsonObj.put("index", indexObj);
		LOGGER.info("Upgrading: index from {} to {}", indexName, aliasName);
		return jsonObj.toString();
	}
	
	private String upgradeQueueIDField(String json){
		// upgrade .index.queueID field to be the QueueID string
		JSONObject jsonObj = new JSONObject(json);
		if(!jsonObj.has("index")){
			return json;
		}
		JSONObject indexObj = jsonObj.getJSONObject("index");
		try{
			indexObj.getEnum(QueueID.class, "queueID");
			// no need to upgrade if it is a valid QueueID
			return json;
		}catch (Exception e){
			// field doesn't exist or is not an enum
			QueueID queueID = QueueID.INDEX_QUEUE;
			try{
				// Falls back to INDEX_QUEUE when the owning queue's name does not parse as a
				// QueueID.
				queueID = QueueID.parse(queue.getName());
			}catch (HSRequestException e1){
				LOGGER.error("Error parsing queue ID, using IndexQueue", e1);
			}
			indexObj.put("queueID", queueID);
			jsonObj.put("index", indexObj);
			return jsonObj.toString();
		}
	}
	
	private String upgradeSprites(String json){
		// add spriteCount to model entry
		if(type != JnlType.RENDER){
			return json;
		}
		JSONObject jsonObj = new JSONObject(json);
		JSONObject modelObj = jsonObj.getJSONObject("model");
		// A spriteCount already stored with the entry is kept; the configured value is used only
		// when it is absent.
		if(!modelObj.has("spriteCount")){
			// add sprite count to model field
			modelObj.put("spriteCount", ServiceConfiguration.getRibbonSprites());
		}
		return jsonObj.toString();
	}
	
	
	public JnlAction getAction(){
		return action;
	}
	
	public JnlType getType(){
		return type;
	}
	
	public String getId(){
		return id;
	}
	
	public Task getTask(){
		return task;
	}
	
	
}
