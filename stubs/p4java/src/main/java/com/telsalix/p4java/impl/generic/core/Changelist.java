// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A changelist. {@code new Changelist()} is a new pending change, not yet on the server.
 */
public class Changelist implements IChangelist {

	private long id = -1;
	private Date date;
	private String clientId;
	private String username;
	private String description;
	private Visibility visibility = Visibility.PUBLIC;
	private transient IServer server;

	public Changelist() {
	}

	/** A change read from the fields of {@code change -o}. */
	public Changelist(Map<String, Object> map, IServer server) {
		this.id = ResultMapParser.getLong(map, -1, "Change", "change");
		this.date = ResultMapParser.getDate(map, "Date", "time");
		this.clientId = ResultMapParser.getString(map, "Client");
		this.username = ResultMapParser.getString(map, "User");
		this.description = ResultMapParser.getString(map, "Description", "desc");
		final String type = ResultMapParser.getString(map, "Type", "changeType");
		this.visibility = "restricted".equalsIgnoreCase(type) ? Visibility.RESTRICTED : Visibility.PUBLIC;
		this.server = server;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Visibility getVisibility() {
		return visibility;
	}

	@Override
	public List<IFileSpec> submit(boolean reOpen) throws P4JavaException {
		if (server == null) {
			throw new P4JavaException("Change " + id + " is not on a server.");
		}
		final List<String> args = new ArrayList<>();
		if (reOpen) {
			args.add("-r");
		}
		args.add("-c");
		args.add(String.valueOf(id));
		final List<IFileSpec> specs = new ArrayList<>();
		for (Map<String, Object> map : server.execMapCmdList(CmdSpec.SUBMIT, args.toArray(new String[0]), null)) {
			specs.add(ResultMapParser.toFileSpec(map));
		}
		return specs;
	}
}
