// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.mapbased.rpc;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.p4java.admin.IProperty;
import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.admin.ServerConfigurationValue;
import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IDepot;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSize;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.graph.CommitAction;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.p4java.impl.generic.core.Changelist;
import com.telsalix.p4java.impl.generic.core.Depot;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.impl.generic.core.UserSummary;
import com.telsalix.p4java.impl.mapbased.client.Client;
import com.telsalix.p4java.impl.mapbased.server.Parameters;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.p4java.option.server.GetDepotsOptions;
import com.telsalix.p4java.option.server.GetExtendedFilesOptions;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.p4java.option.server.GetFileSizesOptions;
import com.telsalix.p4java.option.server.GetPropertyOptions;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.p4java.option.server.GraphCommitLogOptions;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.p4java.server.IServer;
import com.telsalix.p4java.server.IServerInfo;
import com.telsalix.p4java.server.callback.ICommandCallback;
import com.telsalix.p4java.server.callback.IStreamingCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to the depot server named by P4PORT. {@link #connect()} opens one socket (or starts the rsh
 * command) and keeps it until {@link #disconnect()}; every command is one line of JSON answered by one line of JSON
 * (see the P4WIRE protocol). Whole-command errors become {@link RequestException}, {@link AccessException} or
 * {@link ConnectionException}; per-file errors come back as maps, or as file specs with status ERROR.
 */
public class NtsServerImpl implements IServer {

	/** The client API level this library speaks. */
	private static final int CLIENT_API_LEVEL = 99;
	private static final Pattern VERSION = Pattern.compile("(\\d{4})\\.(\\d)");
	private static final Gson GSON = new Gson();
	/** Tickets obtained by login in this process, by "server address=user" (the stand-in of the tickets file). */
	private static final Map<String, String> TICKET_FILE = new ConcurrentHashMap<>();

	private String host;
	private int port;
	private Properties props = new Properties();
	private UsageOptions usageOptions;
	private String rsh;
	private final List<String> trust = new ArrayList<>();
	private String ignoreFileName;

	private String userName;
	private final Map<String, String> tickets = new HashMap<>();
	private IClient currentClient;
	private ICommandCallback callback;
	private int lastKey;

	private Socket socket;
	private Process process;
	private BufferedReader reader;
	private Writer writer;

	public void init(String host, int port, Properties props, UsageOptions usageOptions, boolean secure, String rsh) {
		this.host = host;
		this.port = port;
		this.props = props == null ? new Properties() : props;
		this.usageOptions = usageOptions == null ? new UsageOptions(this.props) : usageOptions;
		this.rsh = rsh;
	}

	// Connection ///////////////////////////////////////////////////

	/**
	 * Opens the connection: a TCP socket to host:port (ssl addresses too: the stand-in server speaks plain TCP), or
	 * the rsh command's stdin/stdout.
	 */
	public synchronized void connect() throws ConnectionException {
		try {
			final InputStream in;
			final OutputStream out;
			if (rsh != null) {
				process = new ProcessBuilder("/bin/sh", "-c", rsh).start();
				in = process.getInputStream();
				out = process.getOutputStream();
			} else {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port));
				socket.setSoTimeout(Integer.parseInt(props.getProperty("sockSoTimeout", "0")));
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
			reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		} catch (IOException | NumberFormatException e) {
			close();
			throw new ConnectionException("Unable to connect to " + getServerAddress() + ": " + e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return socket != null ? !socket.isClosed() : process != null && process.isAlive();
	}

	public synchronized void disconnect() throws ConnectionException {
		close();
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already gone
		}
		if (process != null) {
			process.destroy();
		}
		socket = null;
		process = null;
	}

	/** Trusts the fingerprint of an ssl server. */
	public void addTrust(String fingerprint) {
		// This stub only keeps the fingerprint in this object and never reads it again; the
		// library records it as trusted for the ssl handshake.
		trust.add(fingerprint);
	}

	public void setIgnoreFileName(String ignoreFileName) {
		this.ignoreFileName = ignoreFileName;
	}

	public String getServerAddress() {
		return rsh != null ? "rsh:" + rsh : host + ":" + port;
	}

	public void registerCallback(ICommandCallback callback) {
		this.callback = callback;
	}

	public int getClientApiLevel() {
		return CLIENT_API_LEVEL;
	}

	// User, login and tickets //////////////////////////////////////

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** Sets the ticket of the current user. */
	public void setAuthTicket(String ticket) {
		tickets.put(userName, ticket);
	}

	/** Sets the ticket this connection uses for the given user. */
	public void setAuthTicket(String user, String ticket) {
		tickets.put(user, ticket);
	}

	public String getAuthTicket() {
		return tickets.get(userName);
	}

	/** The ticket a login in this process obtained for the user on the server at the address, or null. */
	public String getAuthTicket(String user, String serverAddress) {
		return TICKET_FILE.get(serverAddress + "=" + user);
	}

	/** Logs the current user in with the password; the new ticket becomes this connection's ticket. */
	public void login(String password) throws P4JavaException {
		final List<Map<String, Object>> results = exec(CmdSpec.LOGIN.toString(), new String[0],
				password == null ? "" : password);
		for (Map<String, Object> map : results) {
			final String ticket = ResultMapParser.getString(map, "ticket");
			if (ticket != null) {
				tickets.put(userName, ticket);
				TICKET_FILE.put(getServerAddress() + "=" + userName, ticket);
			}
		}
	}

	/** The answer of {@code login -s}, or the error message when it fails. */
	public String getLoginStatus() {
		try {
			final List<String> messages = new ArrayList<>();
			for (Map<String, Object> map : exec(CmdSpec.LOGIN.toString(), new String[] {"-s"}, null)) {
				if (ResultMapParser.getString(map, "message") != null) {
					messages.add(ResultMapParser.getString(map, "message"));
				}
			}
			return String.join("\n", messages);
		} catch (P4JavaException e) {
			return e.getMessage();
		}
	}

	// Raw commands /////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public Map<String, Object>[] execMapCmd(String cmd, String[] args, Object input) throws P4JavaException {
		return exec(cmd, args, input).toArray(new Map[0]);
	}

	@Override
	public List<Map<String, Object>> execMapCmdList(CmdSpec cmd, String[] args, Object input) throws P4JavaException {
		return exec(cmd.toString(), args, input);
	}

	/** Runs the command, then hands its results to the callback: start, each result (until it declines), end. */
	public void execStreamingMapCommand(String cmd, String[] args, Object input, IStreamingCallback callback, int key)
			throws P4JavaException {
		// This stub runs the whole command and collects every result before the first callback;
		// the library hands each result to the callback as it arrives from the server.
		final List<Map<String, Object>> results = exec(cmd, args, input);
		callback.startResults(key);
		for (Map<String, Object> map : results) {
			if (!callback.handleResult(map, key)) {
				break;
			}
		}
		callback.endResults(key);
	}

	/**
	 * Sends one command and reads its answer.
	 *
	 * @param input stdin of the command: bytes, a string, an InputStream or a spec map (sent as a JSON object).
	 */
	private synchronized List<Map<String, Object>> exec(String cmd, String[] args, Object input)
			throws P4JavaException {
		if (!isConnected()) {
			throw new ConnectionException("Not connected to " + getServerAddress());
		}
		final String[] argv = args == null ? new String[0] : args;
		final JsonObject request = new JsonObject();
		request.addProperty("cmd", cmd);
		final JsonArray array = new JsonArray();
		Arrays.stream(argv).forEach(array::add);
		request.add("args", array);
		request.addProperty("user", userName);
		request.addProperty("ticket", tickets.get(userName));
		request.addProperty("host", props.getProperty("ipaddr"));
		request.addProperty("prog", usageOptions.getProgramName());
		request.addProperty("client", currentClient == null ? null : currentClient.getName());
		if (input != null) {
			request.addProperty("input", Base64.getEncoder().encodeToString(toBytes(input)));
		}

		final int key = ++lastKey;
		if (callback != null) {
			callback.issuingServerCommand(key, (cmd + " " + String.join(" ", argv)).trim());
		}
		final long start = System.currentTimeMillis();
		final String answer;
		try {
			writer.write(GSON.toJson(request));
			writer.write('\n');
			writer.flush();
			answer = reader.readLine();
		} catch (IOException e) {
			close();
			throw new ConnectionException("Connection to " + getServerAddress() + " failed: " + e.getMessage(), e);
		} finally {
			if (callback != null) {
				callback.completedServerCommand(key, System.currentTimeMillis() - start);
			}
		}
		if (answer == null) {
			close();
			throw new ConnectionException("Connection to " + getServerAddress() + " closed by the server.");
		}
		return parseAnswer(answer);
	}

	private static byte[] toBytes(Object input) throws P4JavaException {
		if (input instanceof byte[] bytes) {
			return bytes;
		}
		if (input instanceof InputStream stream) {
			try {
				return stream.readAllBytes();
			} catch (IOException e) {
				throw new P4JavaException("Unable to read the command's input: " + e.getMessage(), e);
			}
		}
		final String text = input instanceof Map ? GSON.toJson(input) : input.toString();
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static List<Map<String, Object>> parseAnswer(String answer) throws P4JavaException {
		final JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
		if (json.has("error")) {
			final JsonObject error = json.getAsJsonObject("error");
			final String kind = error.has("kind") ? error.get("kind").getAsString() : "request";
			final String message = error.has("message") ? error.get("message").getAsString() : "";
			switch (kind) {
				case "access":
					throw new AccessException(message);
				case "connection":
					throw new ConnectionException(message);
				default:
					throw new RequestException(message, error.has("code") ? error.get("code").getAsInt() : 0);
			}
		}
		final List<Map<String, Object>> results = new ArrayList<>();
		if (json.has("results")) {
			for (JsonElement element : json.getAsJsonArray("results")) {
				final Map<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
					final JsonElement value = entry.getValue();
					map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString()
							: value.isJsonNull() ? null : value.toString());
				}
				results.add(map);
			}
		}
		return results;
	}

	private List<Map<String, Object>> run(CmdSpec cmd, List<String> options, List<? extends IFileSpec> fileSpecs,
			Object input) throws P4JavaException {
		return exec(cmd.toString(), Parameters.processParameters(options, fileSpecs), input);
	}

	/** The results as file specs (ERROR specs for per-file errors). */
	private static List<IFileSpec> toFileSpecs(List<Map<String, Object>> results) {
		final List<IFileSpec> specs = new ArrayList<>();
		for (Map<String, Object> map : results) {
			specs.add(ResultMapParser.toFileSpec(map));
		}
		return specs;
	}

	// Server ///////////////////////////////////////////////////////

	public IServerInfo getServerInfo() throws P4JavaException {
		final List<Map<String, Object>> results = run(CmdSpec.INFO, null, null, null);
		final Map<String, Object> info = results.isEmpty() ? Map.of() : results.get(0);
		// This stub's info gives only the server address; the library's IServerInfo also carries
		// the other fields of info.
		return () -> ResultMapParser.getString(info, "serverAddress");
	}

	/** The server's version as a number such as 20241 (from {@code serverVersion} of {@code info}). */
	public int getServerVersion() throws P4JavaException {
		final List<Map<String, Object>> results = run(CmdSpec.INFO, null, null, null);
		final String version = results.isEmpty() ? null : ResultMapParser.getString(results.get(0), "serverVersion");
		if (version == null) {
			return -1;
		}
		final Matcher matcher = VERSION.matcher(version);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1) + matcher.group(2));
		}
		return version.matches("\\d+") ? Integer.parseInt(version) : -1;
	}

	public int getServerVersionNumber() throws P4JavaException {
		return getServerVersion();
	}

	public List<ServerConfigurationValue> showServerConfiguration(String serverName, String variableName)
			throws P4JavaException {
		final List<String> args = new ArrayList<>(List.of("show"));
		if (serverName != null) {
			args.add(serverName);
		}
		if (variableName != null) {
			args.add(variableName);
		}
		final List<ServerConfigurationValue> values = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.CONFIGURE, args, null, null)) {
			values.add(new ServerConfigurationValue(ResultMapParser.getString(map, "Name"),
					ResultMapParser.getString(map, "Value")));
		}
		return values;
	}

	public List<IProperty> getProperty(GetPropertyOptions opts) throws P4JavaException {
		final List<IProperty> properties = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.PROPERTY, (opts == null ? new GetPropertyOptions() : opts).toArgs(),
				null, null)) {
			final String name = ResultMapParser.getString(map, "name");
			final String value = ResultMapParser.getString(map, "value");
			properties.add(new IProperty() {
				public String getName() {
					return name;
				}

				public String getValue() {
					return value;
				}
			});
		}
		return properties;
	}

	public List<ExtensionSummary> listExtensions(String type) throws P4JavaException {
		final List<String> args = new ArrayList<>(List.of("--list"));
		if (type != null) {
			args.addAll(List.of("--type", type));
		}
		final List<ExtensionSummary> extensions = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.EXTENSION, args, null, null)) {
			extensions.add(new ExtensionSummary(ResultMapParser.getString(map, "nameSpace"),
					ResultMapParser.getString(map, "extName", "extension"), ResultMapParser.getString(map, "extRev", "rev"),
					ResultMapParser.getString(map, "extUUID", "UUID"),
					ResultMapParser.getString(map, "extVersion", "version")));
		}
		return extensions;
	}

	// Users and protections ////////////////////////////////////////

	public List<IUserSummary> getUsers(List<String> userList, GetUsersOptions opts) throws P4JavaException {
		final List<IUserSummary> users = new ArrayList<>();
		// The options are ignored in this stub; the library adds them, such as a maximum number of
		// users, to the users command.
		for (Map<String, Object> map : run(CmdSpec.USERS, userList, null, null)) {
			users.add(new UserSummary(ResultMapParser.getString(map, "User"), ResultMapParser.getString(map, "FullName"),
					ResultMapParser.getString(map, "Email")));
		}
		return users;
	}

	/** The protection lines that apply to the user (from the host of the options), in table order. */
	public List<IProtectionEntry> getProtectionEntries(List<IFileSpec> fileList, GetProtectionEntriesOptions opts)
			throws P4JavaException {
		final List<IProtectionEntry> entries = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.PROTECTS, opts == null ? null : opts.toArgs(), fileList, null)) {
			final String path = String.valueOf(ResultMapParser.getString(map, "depotFile"));
			final boolean exclude = path.startsWith("-") || map.containsKey("unmap");
			final String left = path.startsWith("-") ? path.substring(1) : path;
			final String mode = ResultMapParser.getString(map, "perm");
			entries.add(new IProtectionEntry() {
				public String getLeft() {
					return left;
				}

				public String getMode() {
					return mode;
				}

				public IMapEntry.EntryType getType() {
					return exclude ? IMapEntry.EntryType.EXCLUDE : IMapEntry.EntryType.INCLUDE;
				}
			});
		}
		return entries;
	}

	// Depots and clients ///////////////////////////////////////////

	public List<IDepot> getDepots(GetDepotsOptions opts) throws P4JavaException {
		final List<IDepot> depots = new ArrayList<>();
		// The options are ignored in this stub, so every depot is listed; the library passes them
		// on to the depots command.
		for (Map<String, Object> map : run(CmdSpec.DEPOTS, null, null, null)) {
			depots.add(new Depot(ResultMapParser.getString(map, "name", "Depot"), ResultMapParser.getString(map, "Owner"),
					ResultMapParser.getDate(map, "time"), ResultMapParser.getString(map, "desc", "Description"),
					IDepot.DepotType.fromString(ResultMapParser.getString(map, "type")),
					ResultMapParser.getString(map, "Address"), ResultMapParser.getString(map, "Suffix"),
					ResultMapParser.getString(map, "map")));
		}
		return depots;
	}

	/** Creates the depot; returns the server's message. */
	public String createDepot(IDepot depot) throws P4JavaException {
		// This stub accepts only its own Depot class, so any other IDepot fails the cast with a
		// ClassCastException; the library takes any implementation.
		return message(run(CmdSpec.DEPOT, List.of("-i"), null, ((Depot) depot).toSpecMap()));
	}

	/** The client spec of the name (a new default spec when the server has no such client). */
	public IClient getClient(String clientName) throws P4JavaException {
		final List<Map<String, Object>> results = run(CmdSpec.CLIENT, List.of("-o", clientName), null, null);
		if (results.isEmpty()) {
			throw new RequestException("Client '" + clientName + "' unknown.", 3);
		}
		return new Client(results.get(0), this);
	}

	public void createClient(Client client) throws P4JavaException {
		run(CmdSpec.CLIENT, List.of("-i"), null, client.toSpecMap());
	}

	public void deleteClient(String clientName, boolean force)
			throws ConnectionException, AccessException, RequestException {
		try {
			run(CmdSpec.CLIENT, force ? List.of("-d", "-f", clientName) : List.of("-d", clientName), null, null);
		} catch (ConnectionException | AccessException | RequestException e) {
			throw e;
		} catch (P4JavaException e) {
			throw new RequestException(e.getMessage(), 2);
		}
		if (currentClient != null && clientName.equals(currentClient.getName())) {
			currentClient = null;
		}
	}

	/** Makes the client the one the following commands run in. */
	public void setCurrentClient(IClient client) throws P4JavaException {
		this.currentClient = client;
	}

	// Changes //////////////////////////////////////////////////////

	public IChangelist getChangelist(int id) throws P4JavaException {
		final List<Map<String, Object>> results = run(CmdSpec.CHANGE, List.of("-o", String.valueOf(id)), null, null);
		if (results.isEmpty()) {
			throw new RequestException("Change " + id + " unknown.", 3);
		}
		return new Changelist(results.get(0), this);
	}

	@Override
	public void deletePendingChangelist(long id) throws P4JavaException {
		run(CmdSpec.CHANGE, List.of("-d", String.valueOf(id)), null, null);
	}

	public List<ICommit> getGraphCommitLogList(GraphCommitLogOptions opts) throws P4JavaException {
		final List<ICommit> commits = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.GRAPH, opts.toArgs(), null, null)) {
			commits.add(new ICommit() {
				public String getCommit() {
					return ResultMapParser.getString(map, "commit");
				}

				public String getTree() {
					return ResultMapParser.getString(map, "tree");
				}

				public CommitAction getAction() {
					return new CommitAction(ResultMapParser.getString(map, "action"));
				}

				public String getAuthor() {
					return ResultMapParser.getString(map, "author");
				}

				public String getAuthorEmail() {
					return ResultMapParser.getString(map, "authorEmail");
				}

				public Date getDate() {
					return ResultMapParser.getDate(map, "date");
				}

				public String getCommitter() {
					return ResultMapParser.getString(map, "committer");
				}

				public String getCommitterEmail() {
					return ResultMapParser.getString(map, "committerEmail");
				}

				public Date getCommitterDate() {
					return ResultMapParser.getDate(map, "committerDate");
				}

				public String getDescription() {
					return ResultMapParser.getString(map, "description");
				}
			});
		}
		return commits;
	}

	// Files ////////////////////////////////////////////////////////

	public List<IFileSpec> getDepotFiles(List<IFileSpec> fileSpecs, GetDepotFilesOptions opts) throws P4JavaException {
		return toFileSpecs(run(CmdSpec.FILES, opts == null ? null : opts.toArgs(), fileSpecs, null));
	}

	public List<IExtendedFileSpec> getExtendedFiles(List<IFileSpec> fileSpecs, GetExtendedFilesOptions opts)
			throws P4JavaException {
		final List<IExtendedFileSpec> specs = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.FSTAT, opts == null ? null : opts.toArgs(), fileSpecs, null)) {
			specs.add(ResultMapParser.toExtendedFileSpec(map));
		}
		return specs;
	}

	public List<IFileSize> getFileSizes(List<IFileSpec> fileSpecs, GetFileSizesOptions opts) throws P4JavaException {
		final List<IFileSize> sizes = new ArrayList<>();
		for (Map<String, Object> map : run(CmdSpec.SIZES, opts == null ? null : opts.toArgs(), fileSpecs, null)) {
			if (map.containsKey(ResultMapParser.ERROR)) {
				continue;
			}
			final String depotFile = ResultMapParser.getString(map, "depotFile", "path");
			final long count = ResultMapParser.getLong(map, 1, "fileCount");
			final long size = ResultMapParser.getLong(map, 0, "fileSize");
			sizes.add(new IFileSize() {
				public String getDepotFile() {
					return depotFile;
				}

				public long getFileCount() {
					return count;
				}

				public long getFileSize() {
					return size;
				}
			});
		}
		return sizes;
	}

	/**
	 * The content of the files (one after the other, each after a header line unless {@code -q}) in a temporary
	 * file, as a {@link TempFileInputStream}; null when no file matched.
	 */
	public InputStream getFileContents(List<? extends IFileSpec> fileSpecs, GetFileContentsOptions opts)
			throws P4JavaException {
		final GetFileContentsOptions options = opts == null ? new GetFileContentsOptions() : opts;
		final List<Map<String, Object>> results = print(fileSpecs, options);
		if (results.isEmpty()) {
			return null;
		}
		try {
			final File file = File.createTempFile("p4java", ".tmp");
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				for (Map<String, Object> map : results) {
					if (!options.isNoHeaderLine()) {
						out.write((ResultMapParser.getString(map, "depotFile") + "#" + ResultMapParser.getString(map, "rev")
								+ " - " + ResultMapParser.getString(map, "action") + " change "
								+ ResultMapParser.getString(map, "change") + " (" + ResultMapParser.getString(map, "type")
								+ ")\n").getBytes(StandardCharsets.UTF_8));
					}
					out.write(data(map));
				}
			}
			return new TempFileInputStream(file);
		} catch (IOException e) {
			throw new P4JavaException("Unable to store file content: " + e.getMessage(), e);
		}
	}

	/** Reads the content of the files (the options' byte range of it) into the buffer, as much as it holds. */
	public void getFileContents(ByteBuffer buffer, List<IExtendedFileSpec> fileSpecs, GetFileContentsOptions opts)
			throws P4JavaException {
		for (Map<String, Object> map : print(fileSpecs, opts == null ? new GetFileContentsOptions() : opts)) {
			final byte[] data = data(map);
			buffer.put(data, 0, Math.min(data.length, buffer.remaining()));
		}
	}

	private List<Map<String, Object>> print(List<? extends IFileSpec> fileSpecs, GetFileContentsOptions opts)
			throws P4JavaException {
		final List<Map<String, Object>> results = run(CmdSpec.PRINT, opts.toArgs(), fileSpecs, null);
		for (Map<String, Object> map : results) {
			if (map.containsKey(ResultMapParser.ERROR)) {
				throw new RequestException(ResultMapParser.getString(map, ResultMapParser.ERROR),
						(int) ResultMapParser.getLong(map, 0, ResultMapParser.ERROR_CODE));
			}
		}
		return results;
	}

	private static byte[] data(Map<String, Object> map) {
		final String data = ResultMapParser.getString(map, "data");
		return data == null ? new byte[0] : Base64.getDecoder().decode(data);
	}

	/** Sets the attribute to the bytes of the stream ({@code attribute -n name -i}). */
	public List<IFileSpec> setFileAttributes(List<IFileSpec> fileSpecs, String name, InputStream value,
			SetFileAttributesOptions opts) throws P4JavaException {
		final List<String> args = attributeArgs(opts, name);
		args.add("-i");
		return toFileSpecs(run(CmdSpec.ATTRIBUTE, args, fileSpecs, value));
	}

	/** Sets each attribute to its value ({@code attribute -n name -v value}); a null value clears it. */
	public List<IFileSpec> setFileAttributes(List<IFileSpec> fileSpecs, Map<String, String> attributes,
			SetFileAttributesOptions opts) throws P4JavaException {
		final List<IFileSpec> specs = new ArrayList<>();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			final List<String> args = attributeArgs(opts, attribute.getKey());
			if (attribute.getValue() != null) {
				args.add("-v");
				args.add(attribute.getValue());
			}
			specs.addAll(toFileSpecs(run(CmdSpec.ATTRIBUTE, args, fileSpecs, null)));
		}
		return specs;
	}

	/** Clears the attributes ({@code attribute -n name} without a value). */
	public List<IFileSpec> unsetFileAttributes(List<IFileSpec> fileSpecs, List<String> names, SetFileAttributesOptions opts)
			throws P4JavaException {
		final List<IFileSpec> specs = new ArrayList<>();
		for (String name : names) {
			specs.addAll(toFileSpecs(run(CmdSpec.ATTRIBUTE, attributeArgs(opts, name), fileSpecs, null)));
		}
		return specs;
	}

	private static List<String> attributeArgs(SetFileAttributesOptions opts, String name) {
		final List<String> args = new ArrayList<>();
		if (opts != null) {
			args.addAll(opts.toArgs());
		}
		args.add("-n");
		args.add(name);
		return args;
	}

	private static String message(List<Map<String, Object>> results) {
		return results.isEmpty() ? "" : String.valueOf(ResultMapParser.getString(results.get(0), "message"));
	}
}
