/*
 * Keeps an append-only file per queue so queued tasks survive a restart: add writes "+id:base64"
 * lines and remove writes "-id" lines. start and compact both move the live file aside and replay
 * the checkpoint, then the moved file, into an ordered map where later lines win. start feeds the
 * result to the queue, while compact, run hourly once enough removes pile up, writes it as the new
 * checkpoint. Leftover .jnl.tmp or .ckp.tmp files mark an interrupted run; failCheck refuses to go
 * on, and recover merges all three files back into the live journal.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.search.Task;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSJnlException;
import com.telsalix.search.indexer.DefaultQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Journal {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Journal.class);
	
	
	private final DefaultQueue queue;
	private Path liveJnl; // path to live journal
	private Path rotatedJnl; // tmp path to journal when rotated for compaction
	private Path checkpointJnl; // path to journal checkpoint file
	private Path checkpointTmp; // tmp path to checkpoint when compaction
	/**
	 * Held in memory only, so it restarts at zero each run.
	 */
	private long removeCnt = 0; // number of remove entries in journal which can be removed
	
	public Journal(DefaultQueue queue){
		this.queue = queue;
		try{
			String jnlPath = createJnlDir();
			liveJnl = new File(jnlPath, queue.getName() + ".jnl").toPath();
			rotatedJnl = new File(jnlPath, queue.getName() + ".jnl.tmp").toPath();
			checkpointJnl = new File(jnlPath, queue.getName() + ".ckp").toPath();
			checkpointTmp = new File(jnlPath, queue.getName() + ".ckp.tmp").toPath();
		}catch (Exception e){
			LOGGER.error(e.getLocalizedMessage());
			System.exit(1);
		}
		Runnable compactTask = this::compact;
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		// First run one hour after construction, then one hour after each run ends.
		scheduler.scheduleWithFixedDelay(compactTask, 1, 1, TimeUnit.HOURS);
	}
	
	public void start(){
		LOGGER.info(queue.getName() + ": Starting journal...");
		try{
			failCheck();
			// rotate journal
			rotateJnl();
			Map<String, Task> map = new LinkedHashMap<>();
			// The checkpoint is read first because its entries are older; e.g. "+cX" there
			// followed by "-cX" in the rotated file leaves cX out of the map.
			readJournal(checkpointJnl, map);
			readJournal(rotatedJnl, map);
			loadQueue(map);
			// clean up
			Files.deleteIfExists(checkpointJnl);
			Files.deleteIfExists(rotatedJnl);
		} catch (Exception e){
			LOGGER.error(e.getLocalizedMessage());
			System.exit(1);
		}
		LOGGER.info(queue.getName() + ": Journal ready.");
	}
	
	public synchronized void compact(){
		long jnlThreshold = ServiceConfiguration.getJnlThreshold();
		if(removeCnt < jnlThreshold){
			LOGGER.info(queue.getName() + ": Skipping compact task; journal below threshold: " + removeCnt);
			return;
		}
		LOGGER.info(queue.getName() + ": Starting compact task... (do not shutdown system).");
		LOGGER.info(queue.getName() + ": Journal remove count: " + removeCnt);
		try{
			failCheck();
			// rotate journal
			rotateJnl();
			// Reset here because every remove counted so far is in the rotated file and is applied
			// in this pass.
			removeCnt = 0;
			Map<String, Task> map = new LinkedHashMap<>();
			readJournal(checkpointJnl, map);
			readJournal(rotatedJnl, map);
			saveJournal(map);
			// clean up
			Files.deleteIfExists(rotatedJnl);
		} catch (Exception e){
			LOGGER.error(e.getLocalizedMessage());
			System.exit(1);
		}
		LOGGER.info(queue.getName() + ": Compact task finished.");
	}
	
	public void recover(){
		LOGGER.info(queue.getName() + ": Recovering journal... (do not shutdown system).");
		try{
			Map<String, Task> map = new LinkedHashMap<>();
			// The backup checkpoint is the oldest, so it is read first and a half-written new
			// checkpoint and the rotated file override it.
			readJournal(checkpointTmp, map);
			readJournal(checkpointJnl, map);
			readJournal(rotatedJnl, map);
			// Appended to the live journal, so the next start or compact rotates it like any other
			// entries.
			saveJournal(map, liveJnl);
			// clean up
			Files.deleteIfExists(checkpointTmp);
			Files.deleteIfExists(checkpointJnl);
			Files.deleteIfExists(rotatedJnl);
			// load queue
			loadQueue(map);
			LOGGER.info(queue.getName() + ": Journal recovered.");
		} catch (Exception e){
			LOGGER.error(e.getLocalizedMessage());
			System.exit(1);
		}
	}
	
	private void failCheck() throws HSJnlException{
		// Files.move in rotateJnl fails when its target exists, and a leftover tmp file means a
		// compaction was interrupted; start and compact then exit the process.
		if(Files.exists(rotatedJnl)){
			throw new HSJnlException("Rotated journal file already exists: " + rotatedJnl.toAbsolutePath());
		}
		if(Files.exists(checkpointTmp)){
			throw new HSJnlException("Tmp Checkpoint file already exists: " + checkpointTmp.toAbsolutePath());
		}
	}
	
	private String createJnlDir() throws IOException{
		String jnlPath = ServiceConfiguration.getJnlPath();
		Path path = Path.of(jnlPath);
		if(!Files.exists(path)){
			LOGGER.info("Creating JNL Dir: " + path.toAbsolutePath());
			// createDirectory makes only the last path element, so the parent must already exist
			// or the constructor exits.
			Files.createDirectory(path);
		}
		return jnlPath;
	}
	
	private void rotateJnl(){
		if(!Files.exists(liveJnl)) {
			return;
		}
		try{
			LOGGER.info("Rotating journal: " + liveJnl + " -> " + rotatedJnl);
			Files.move(liveJnl, rotatedJnl);
		}catch (Exception e){
			LOGGER.error("Aborting! " + e.getLocalizedMessage());
			System.exit(1);
		}
	}
	
	private void loadQueue(Map<String,Task> map) throws IOException{
		LOGGER.info("Adding " + map.entrySet().size() + " journal entries to: " + queue.getName());
		for(Map.Entry<String,Task> entry : map.entrySet()){
			LOGGER.debug("Adding into queue: " + entry.getKey());
			queue.add(entry.getValue());
		}
	}
	
	private void saveJournal(Map<String, Task> map) throws IOException{
		if(Files.exists(checkpointJnl)){
			// checkpoint exists, move to tmp
			LOGGER.info("Backing up checkpoint: " + checkpointJnl + " -> " + checkpointTmp);
			// Moving the old checkpoint aside makes the appends below start a new file instead of
			// adding to old contents, and a crash mid-write leaves the backup for recover.
			Files.move(checkpointJnl, checkpointTmp);
		}
		saveJournal(map, checkpointJnl);
		// clean up
		if(Files.exists(checkpointTmp)){
			LOGGER.info("Removing backup checkpoint: " + checkpointTmp);
			Files.delete(checkpointTmp);
		}
	}
	
	private void saveJournal(Map<String, Task> map, Path jnl) throws IOException{
		LOGGER.info("Saving " + map.entrySet().size() + " journal entries to: " + jnl.toAbsolutePath());
		for(Map.Entry<String,Task> entry : map.entrySet()){
			add(entry.getValue(), jnl);
		}
	}
	
	private void readJournal(Path jnl, Map<String, Task> map) throws IOException{
		if(!Files.exists(jnl)) {
			return;
		}
		LOGGER.info("Reading journal: " + jnl.toAbsolutePath());
		String jnlString;
		int line = 1;
		try(BufferedReader br = new BufferedReader(new FileReader(jnl.toFile()))){
			while((jnlString = br.readLine()) != null) {
				try{
					// A bad line is logged and skipped so one corrupt entry does not stop the rest
					// of the replay.
					updateMap(map, jnlString);
				}catch (HSJnlException | RuntimeException e){
					LOGGER.error("Failed to parse jnl entry on line " + line, e);
				}
				line++;
			}
		}
	}
	
	private void updateMap(Map<String, Task> map, String jnlString) throws HSJnlException{
		// add or remove map entry
		JnlEntry jnlEntry = new JnlEntry(jnlString, queue);
		if(jnlEntry.getAction() == JnlAction.ADD){
			LOGGER.debug("Adding journal entry: " + jnlEntry.getId());
			// Re-adding an id replaces its task but keeps its first position, since LinkedHashMap
			// order ignores re-puts; removing an absent id does nothing.
			map.put(jnlEntry.getId(), jnlEntry.getTask());
		}else if(jnlEntry.getAction() == JnlAction.DELETE){
			LOGGER.debug("Deleting journal entry: " + jnlEntry.getId());
			map.remove(jnlEntry.getId());
		}
	}
	
	public synchronized void add(Task task) throws IOException{
		// write to journal file
		add(task,liveJnl);
	}
	
	private void add(Task task, Path jnl) throws IOException{
		try(FileWriter fileWriter = new FileWriter(jnl.toFile(), true)){
			// Base64 keeps the payload free of newlines and colons, so each entry is one line and
			// JnlEntry can split on the last colon.
			byte[] data = task.toData().getBytes(StandardCharsets.UTF_8);
			String base64 = Base64.getEncoder().encodeToString(data);
			// add entry to file
			fileWriter.write("+" + task.getID() + ":" + base64 + "\n");
		}
	}
	
	public synchronized void remove(Task task) throws IOException{
		// Counts toward the compaction threshold before the line is written, even if the write
		// then fails.
		removeCnt++;
		// write to journal file
		try(FileWriter fileWriter = new FileWriter(liveJnl.toFile(), true)){
			// add entry to file
			fileWriter.write("-" + task.getID() +"\n");
		}
	}
	
	public synchronized void clear() throws IOException{
		Files.deleteIfExists(liveJnl);
		Files.deleteIfExists(checkpointJnl); // compacted entries would otherwise be replayed after a restart
	}
	
	public void clearRotatedJournal() throws IOException {
		// Removes only the rotated file, which clear leaves in place.
		Files.deleteIfExists(rotatedJnl);
	}
	
	
}
