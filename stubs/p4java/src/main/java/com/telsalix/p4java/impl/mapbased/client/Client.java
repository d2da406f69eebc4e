// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.mapbased.client;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.generic.core.Changelist;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.impl.mapbased.server.Parameters;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.option.client.ReconcileFilesOptions;
import com.telsalix.p4java.option.client.ReopenFilesOptions;
import com.telsalix.p4java.option.client.RevertFilesOptions;
import com.telsalix.p4java.option.client.SyncOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A client workspace: name, root, description and view lines. Its file commands run on the server it came from,
 * with this client as the current one.
 */
public class Client implements IClient {

	private static final Pattern CREATED = Pattern.compile("Change (\\d+) created");

	private String name;
	private String root;
	private String description;
	private List<String> view = new ArrayList<>();
	private transient IServer server;

	public Client() {
	}

	/** A client read from the fields of {@code client -o} ({@code View0}, {@code View1}, ... for the view). */
	public Client(Map<String, Object> map, IServer server) {
		this.name = ResultMapParser.getString(map, "Client");
		this.root = ResultMapParser.getString(map, "Root");
		this.description = ResultMapParser.getString(map, "Description");
		for (int i = 0; ResultMapParser.getString(map, "View" + i) != null; i++) {
			view.add(ResultMapParser.getString(map, "View" + i));
		}
		this.server = server;
	}

	/** A new client spec, not yet on the server; each view line maps a depot path to a client path. */
	public static Client newClient(IServer server, String name, String description, String root, String[] paths) {
		final Client client = new Client();
		client.server = server;
		client.name = name;
		client.description = description;
		client.root = root;
		if (paths != null) {
			client.view.addAll(List.of(paths));
		}
		return client;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getRoot() {
		return root;
	}

	@Override
	public IServer getServer() {
		return server;
	}

	/** The spec as the fields of {@code client -i}. */
	public Map<String, Object> toSpecMap() {
		final Map<String, Object> spec = new LinkedHashMap<>();
		spec.put("Client", name);
		spec.put("Root", root);
		spec.put("Description", description == null ? "" : description);
		for (int i = 0; i < view.size(); i++) {
			spec.put("View" + i, view.get(i));
		}
		return spec;
	}

	@Override
	public List<IFileSpec> localWhere(List<IFileSpec> fileSpecs) {
		final List<IFileSpec> specs = new ArrayList<>();
		try {
			for (Map<String, Object> map : run(CmdSpec.WHERE, null, fileSpecs, null)) {
				specs.add(ResultMapParser.toFileSpec(map));
			}
		} catch (P4JavaException e) {
			final FileSpec error = new FileSpec();
			error.setOpStatus(FileSpecOpStatus.ERROR, e.getMessage());
			specs.add(error);
		}
		return specs;
	}

	@Override
	public IChangelist createChangelist(IChangelist change) throws P4JavaException {
		final Map<String, Object> spec = new LinkedHashMap<>();
		spec.put("Change", "new");
		spec.put("Client", name);
		spec.put("Status", "new");
		spec.put("Type", change.getVisibility().name().toLowerCase());
		spec.put("Description", change.getDescription() == null ? "" : change.getDescription());
		final List<Map<String, Object>> created = run(CmdSpec.CHANGE, List.of("-i"), null, spec);
		long id = created.isEmpty() ? -1 : ResultMapParser.getLong(created.get(0), -1, "change");
		if (id < 0 && !created.isEmpty()) {
			final Matcher matcher = CREATED.matcher(String.valueOf(ResultMapParser.getString(created.get(0), "message")));
			id = matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
		}
		if (id < 0) {
			throw new RequestException("No change created.", 2);
		}
		final List<Map<String, Object>> maps = run(CmdSpec.CHANGE, List.of("-o", String.valueOf(id)), null, null);
		return new Changelist(maps.get(0), server);
	}

	@Override
	public List<IFileSpec> reconcileFiles(List<IFileSpec> fileSpecs, ReconcileFilesOptions opts) throws P4JavaException {
		final List<IFileSpec> specs = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.RECONCILE, opts == null ? null : opts.toArgs(), fileSpecs, null)) {
			specs.add(ResultMapParser.toFileSpec(map));
		}
		return specs;
	}

	@Override
	public void sync(List<IFileSpec> fileSpecs, SyncOptions opts) throws P4JavaException {
		run(CmdSpec.SYNC, opts == null ? null : opts.toArgs(), fileSpecs, null);
	}

	@Override
	public void reopenFiles(List<IFileSpec> fileSpecs, ReopenFilesOptions opts) throws P4JavaException {
		run(CmdSpec.REOPEN, opts == null ? null : opts.toArgs(), fileSpecs, null);
	}

	@Override
	public void revertFiles(List<IFileSpec> fileSpecs, RevertFilesOptions opts) throws P4JavaException {
		run(CmdSpec.REVERT, opts == null ? null : opts.toArgs(), fileSpecs, null);
	}

	private List<Map<String, Object>> run(CmdSpec cmd, List<String> options, List<IFileSpec> fileSpecs, Object input)
			throws P4JavaException {
		if (server == null) {
			throw new P4JavaException("Client " + name + " is not on a server.");
		}
		return server.execMapCmdList(cmd, Parameters.processParameters(options, fileSpecs), input);
	}
}
