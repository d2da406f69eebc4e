/*
 * Wraps P4Java calls used by the search service: it splits depot paths, reads file stats and
 * attributes, writes and clears thumbnail and tag attributes, turns client-supplied path lists
 * into depot file specs, and calls a ping extension. Every method is static and takes an open
 * CloseableConnection, so no state is shared between calls beyond the connection's current client,
 * which getAssetFile sets before resolving paths. Server results pass through
 * getFirstFileExtendedSpec, getFirstFileSpec or throwExceptionOnError, which turn empty or error
 * results into HSRequestException or P4JavaException. Attribute clearing reads the file's existing
 * attributes first, so it costs extra server round trips before each unset.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.admin.ServerConfigurationValue;
import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.FileStatAncilliaryOptions;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.p4java.option.server.GetExtendedFilesOptions;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.model.StatusModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.model.service.TagModel;

import io.javalin.http.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; all behaviour is in static methods that depend only on their arguments
 * and the connection passed in.
 */
public class P4JavaHelper {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(P4JavaHelper.class);
    
    /**
     * Returns the text after the last '/', so "//depot/a/b.txt" gives "b.txt" and a path ending in
     * '/' gives an empty name; null or slash-free input throws rather than returning the whole
     * string.
     */
    public static String parseFileName(String depotFile) throws HSIndexException {
        if (depotFile == null || !depotFile.contains("/")) {
            throw new HSIndexException("Unable to parse depotFile: " + depotFile);
        }
        
        return depotFile.substring(depotFile.lastIndexOf("/") + 1);
    }
    
    /**
     * Returns everything before the last '/', so "//depot/a/b.txt" gives "//depot/a"; it shares
     * parseFileName's null and no-slash check.
     */
    public static String parseDepotPath(String depotFile) throws HSIndexException {
        if (depotFile == null || !depotFile.contains("/")) {
            throw new HSIndexException("Unable to parse depotFile: " + depotFile);
        }
        
        return depotFile.substring(0, depotFile.lastIndexOf("/"));
    }
    
    // Extensions ///////////////////////////////////////////////////
    
    public static List<ExtensionModel> getExtensions(CloseableConnection p4) throws P4JavaException {
        // A null or empty extension list from the server yields an empty list, never null.
        List<ExtensionModel> list = new ArrayList<>();
        List<ExtensionSummary> extensions = p4.listExtensions("extensions");
        if (extensions != null && !extensions.isEmpty()) {
            for (ExtensionSummary extSummary : extensions) {
                ExtensionModel extensionModel = new ExtensionModel(extSummary);
                list.add(extensionModel);
            }
        }
        return list;
    }
    
    // File specs ///////////////////////////////////////////////////
    
    public static IExtendedFileSpec getFstat(CloseableConnection p4, String depotFile, int rev) throws P4JavaException, HSRequestException {
        // File size and digest are requested along with the normal fstat fields.
        FileStatAncilliaryOptions ancOpts = new FileStatAncilliaryOptions();
        ancOpts.setFileSizeDigest(true);
        
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions().setAncilliaryOptions(ancOpts);
        
        // Builds a spec such as "//depot/f.psd#3", so the stat is for that exact revision rather
        // than the head.
        String fileRevision = depotFile + "#" + rev;
        List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(fileRevision);
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(fileSpecs, extOpts);
        // Only the first result is used; the helper also overwrites its end revision with the head
        // revision.
        return getFirstFileExtendedSpec(specs);
    }
    
    /**
     * Merges four attribute pattern queries into one map; the prefixes are disjoint, so no key
     * from one query overwrites another, and any attribute outside these prefixes is not returned.
     */
    public static Map<String, byte[]> fetchAllAttributes(CloseableConnection p4, IFileSpec file) throws P4JavaException, HSRequestException {
        Map<String, byte[]> map = new HashMap<>();
        map.putAll(P4JavaHelper.getAttributes(p4, file, "blur*").getAttributes());
        map.putAll(P4JavaHelper.getAttributes(p4, file, "thumb*").getAttributes());
        map.putAll(P4JavaHelper.getAttributes(p4, file, "preview*").getAttributes());
        map.putAll(P4JavaHelper.getAttributes(p4, file, "dam_*").getAttributes());
        return map;
    }
    
    public static byte[] printAttribute(CloseableConnection p4, IFileSpec file, String attribute) throws HSNotFoundException {
        try {
            // The -q and -T options make the print return the raw value of the named attribute
            // instead of file content.
            GetFileContentsOptions opts = new GetFileContentsOptions(new String[]{"-q", "-T" + attribute});
            InputStream inputStream = p4.getFileContents(Collections.singletonList(file), opts);
            // A missing stream is reported with the same not-found key as a failed call, so
            // callers cannot tell the two apart.
            if (inputStream == null) {
                throw new HSNotFoundException("hs.noThumb");
            }
            // Try-with-resources on the existing variable closes the stream after it has been read
            // fully into memory.
            try (inputStream) {
                return IOUtils.toByteArray(inputStream);
            }
        } catch (P4JavaException | IOException e) {
            throw new HSNotFoundException("hs.noThumb");
        }
    }
    
    /**
     * Asks the server for attributes matching the given name, then looks up that exact name; any
     * other matched key is ignored and absence throws HSNotFoundException.
     */
    public static byte[] fetchAttribute(CloseableConnection p4, IFileSpec file, String attribute) 
            throws P4JavaException, HSRequestException, HSNotFoundException {
        
        IExtendedFileSpec extendedFileSpec = P4JavaHelper.getAttributes(p4, file, attribute);
        
        Map<String, byte[]> map = extendedFileSpec.getAttributes();
        byte[] bytes = map.get(attribute);
        if (bytes == null) {
            throw new HSNotFoundException("hs.noThumb");
        }
        return bytes;
    }
    
    /**
     * The attribute argument is passed as a pattern, so callers may use wildcards such as
     * "thumb*"; a null or empty pattern is rejected before any server call.
     */
    private static IExtendedFileSpec getAttributes(CloseableConnection p4, IFileSpec file, String attribute) throws P4JavaException, HSRequestException {
        if (StringUtils.isEmpty(attribute)) {
            throw new HSRequestException("No attribute specified for " + file);
        }
        
        // construct opts
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();
        FileStatAncilliaryOptions ancillaryOptions = new FileStatAncilliaryOptions();
        // Attributes are only returned when showAttributes is enabled together with the pattern.
        ancillaryOptions.setShowAttributes(true);
        extOpts.setAncilliaryOptions(ancillaryOptions);
        extOpts.setAttributePattern(attribute);

        // get extended file specs
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(Collections.singletonList(file), extOpts);
        return getFirstFileExtendedSpec(specs);
    }
    
    /**
     * Considers only the first spec; an empty list means no revision matched and an ERROR status
     * is reported with the server message after a '^' separator.
     */
    private static IExtendedFileSpec getFirstFileExtendedSpec(List<IExtendedFileSpec> specs) throws HSRequestException {
        if (specs.isEmpty()) {
            throw new HSRequestException("hs.noRevision");
        }

        IExtendedFileSpec fstat = specs.get(0);
        if (fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            throw new HSRequestException("hs.fstatError^" + fstat.getStatusMessage());
        }

        // After this line getEndRevision equals the head revision, which isHead relies on when it
        // compares revisions.
        fstat.setEndRevision(fstat.getHeadRev());
        return fstat;
    }
    
    /**
     * Same checks as getFirstFileExtendedSpec but for plain specs, and the revision fields are
     * left as returned.
     */
    private static IFileSpec getFirstFileSpec(List<IFileSpec> specs) throws HSRequestException {
        if (specs.isEmpty()) {
            throw new HSRequestException("hs.noRevision");
        }

        IFileSpec fstat = specs.get(0);
        if (fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            throw new HSRequestException("hs.fstatError^" + fstat.getStatusMessage());
        }

        return fstat;
    }
    
    // Attribute management /////////////////////////////////////////

    /**
     * Save attributes onto depot files.
     */
    public static void saveAttributes(CloseableConnection p4, IFileSpec file, ThumbModel thumb) throws IOException, P4JavaException, HSRequestException {
        LOGGER.info("Saving attributes: " + file);
        List<IFileSpec> files = Collections.singletonList(file);
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        // Attributes are written on submitted files rather than on opened files.
        opts.setSetOnSubmittedFiles(true);
        
        SetFileAttributesOptions bigTraitsOpts = new SetFileAttributesOptions();
        bigTraitsOpts.setSetOnSubmittedFiles(true);

        // Binary populated attributes
        if (p4.getServerVersionNumber() >= 20241 && p4.getClientApiLevel() >= 96) {
            // big traits are supported by server and client API
            bigTraitsOpts.setStorageTraitsDepot(true);
        }

        if (thumb.getThumb() != null) {
            try (InputStream thumbStream = new ByteArrayInputStream(thumb.getThumb())) {
                // The thumb always uses the plain options, never the storage depot setting.
                throwExceptionOnError(p4.setFileAttributes(files, "thumb", thumbStream, opts));
            }
        }
        if (thumb.getPreview() != null) {
            try (InputStream previewStream = new ByteArrayInputStream(thumb.getPreview())) {
                throwExceptionOnError(p4.setFileAttributes(files, "preview", previewStream, bigTraitsOpts));
            }
        }
        if (thumb.getRibbon() != null) {
            try (InputStream ribbonStream = new ByteArrayInputStream(thumb.getRibbon())) {
                throwExceptionOnError(p4.setFileAttributes(files, "dam_ribbon", ribbonStream, bigTraitsOpts));
            }
        }
        // Other attributes
        removeDamAttributesFromFile(p4, file);

        // String attributes are written in one call after the binary ones.
        Map<String, String> map = buildAttributeMap(thumb);
        throwExceptionOnError(p4.setFileAttributes(files, map, opts));

        LOGGER.info("Saved attributes: " + file);
    }

    /**
     * Collects the string attributes; tags are split on commas and each part becomes its own key.
     */
    private static Map<String, String> buildAttributeMap(ThumbModel thumb) {
        Map<String, String> map = new HashMap<>();
        // Blur values are put unconditionally, unlike the optional models below.
        map.put("blur", thumb.getBlur());
        map.put("blur_size", thumb.getBlurSize());
        if (thumb.getPixelModel() != null) {
            map.put("dam_dimension", thumb.getPixelModel().toJson());
        }

        if (thumb.getRibbonModel() != null) {
            String json = thumb.getRibbonModel().toJson();
            map.put("dam_ribbon_json", json);
        }

        if (thumb.getTags() != null) {
            for (TagModel tag : thumb.getTags()) {
                String tagString = tag.getTag();
                for (String part : tagString.split(",")) {
                    // Example: the tag "Red Car, blue" gives dam_autotag_red_car = "red car" and
                    // dam_autotag_blue = "blue"; repeated parts overwrite the same key.
                    String key = part.trim().replaceAll("\\s+", "_").toLowerCase();
                    String value = part.trim().toLowerCase();
                    map.put("dam_autotag_" + key, value);
                }
            }
        }
        return map;
    }

    /**
     * Removes every attribute whose name starts with dam_autotag_, whatever tag follows.
     */
    public static void removeDamAttributesFromFile(CloseableConnection p4, IFileSpec file) throws HSRequestException, P4JavaException {
        List<String> attributesToRemove = Collections.singletonList("dam_autotag_");
        clearAttributes(p4, file, attributesToRemove);
    }

    /**
     * Each entry is a prefix, so "blur" also matches "blur_size" and any thumb-prefixed variant is
     * removed too.
     */
    public static void removeThumbBlurFromFile(CloseableConnection p4, IFileSpec file) throws HSRequestException, P4JavaException {
        List<String> attributesToRemove = new ArrayList<>();
        attributesToRemove.add("thumb");
        attributesToRemove.add("blur");
        attributesToRemove.add("blur_size");
        attributesToRemove.add("dam_scene_stats");
        attributesToRemove.add("dam_dimension");
        clearAttributes(p4, file, attributesToRemove);
    }

    /**
     * Unsets every existing attribute whose name starts with one of the given prefixes; only names
     * returned by fetchAllAttributes can be matched.
     */
    private static void clearAttributes(CloseableConnection p4, IFileSpec file, List<String> attributes) throws HSRequestException, P4JavaException {
        Map<String, byte[]> fileAttributes = fetchAllAttributes(p4, file);
        List<String> attributesToRemove = new ArrayList<>();

        for (String attributeKey : fileAttributes.keySet()) {
            for (String attribute : attributes) {
                // A key matching several prefixes is added once per match.
                if (attributeKey.startsWith(attribute)) {
                    attributesToRemove.add(attributeKey);
                }
            }
        }

        List<IFileSpec> files = Collections.singletonList(file);
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        opts.setSetOnSubmittedFiles(true);
        // Unsets on submitted files, matching the options used when the attributes were written.
        throwExceptionOnError(p4.unsetFileAttributes(files, attributesToRemove, opts));
    }

    /**
     * Throws on the first ERROR spec with its status message; an empty result list passes
     * silently.
     */
    public static void throwExceptionOnError(List<IFileSpec> result) throws P4JavaException {
        for (IFileSpec r : result) {
            if (r.getOpStatus() == FileSpecOpStatus.ERROR) {
                throw new P4JavaException(r.getStatusMessage());
            }
        }
    }

    // File and depot spec stuff ////////////////////////////////////

    /**
     * To use with handling all scenarios of server versions and platforms when passing in filenames.
     * Handles depot and client, Windows and non-Windows filenames.
     *
     * @param cwd The client property used to determine whether on a Unix or Window server.
     * @param args The string of filepaths paths, with optional revisions.
     */
    public static List<IFileSpec> getDepotFileSpecs(String cwd, String args) {
        // The separator is inferred from cwd alone: "/home/ws" uses '/', while "C:\ws" uses '\'
        // and becomes the base "C:\ws\".
        String separator = cwd.startsWith("/") ? "/" : "\\";
        final String base = cwd.endsWith(separator) ? cwd : cwd + separator;

        List<String> cleanList = new ArrayList<>();
        // Commas separate paths, so a literal comma in a file name must arrive percent-encoded.
        for (String path : args.split(",")) {
            // encodes + char to %2B
            path = path.replaceAll("\\+", "%2B");
            // URLDecoder turns '+' into a space, which is why '+' is escaped first; "a+b.txt"
            // stays "a+b.txt".
            String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);

            // Prepend the client path if not an absolute path and not already under the client path.
            if (!decodedPath.startsWith("//") && !decodedPath.startsWith(base)) {
                // Paths starting with "//" are depot paths and are kept; anything else not under
                // the client path is treated as relative, e.g. "x.txt" becomes "/home/ws/x.txt".
                decodedPath = base + decodedPath;
            }
            
            // This is to prevent P4Java from attempting to parse revision specifiers in paths.
            if (!decodedPath.contains(",")) {
                // Example: "dir/x@y" becomes "dir/x@=y"; this is skipped when the decoded path
                // contains a comma.
                decodedPath = decodedPath.replace("#", "#=");
                decodedPath = decodedPath.replace("@", "@=");
            }
            
            cleanList.add(decodedPath);
        }

        // Use P4Java's own parsing of the FileSpecs
        return FileSpecBuilder.makeFileSpecList(cleanList);
    }

    /**
     * Reads a 1 KiB chunk from a file's content and returns it in a ByteBuffer
     */
    public static ByteBuffer readContentHeaderStream(CloseableConnection p4, IExtendedFileSpec file) throws Exception {
        // Reads at most 1024 bytes from offset 0; the buffer's capacity sets the requested size.
        ByteBuffer header = ByteBuffer.allocate(1024);
        GetFileContentsOptions opts = new GetFileContentsOptions();
        opts.setNoHeaderLine(true);
        opts.setOffset(0L);
        opts.setSize(header.capacity());

        p4.getFileContents(header, Collections.singletonList(file), opts);
        return header;
    }

    public static List<IFileSpec> getAssetFile(CloseableConnection p4, AssetRequestModel model) throws HSRequestException {
        try {
            // Resolves the comma-separated argument list against the requester's client directory.
            List<IFileSpec> assetFiles = getDepotFileSpecs(model.getClientcwd(), model.getArgsQuoted());
            IClient client = p4.getClient(model.getClient());
            // Setting the current client before the later calls lets them resolve client paths
            // against this workspace.
            p4.setCurrentClient(client);
            assetFiles = getSpecsForWindows(client, assetFiles);
            GetDepotFilesOptions opts = new GetDepotFilesOptions();
            assetFiles = p4.getDepotFiles(assetFiles, opts);
            // Specs the server reported as invalid or missing are dropped, so the result may be
            // shorter than the input or empty.
            assetFiles = FileSpecBuilder.getValidFileSpecs(assetFiles);
            return assetFiles;
        } catch (Exception e) {
            // Any failure along the way, checked or not, is wrapped in an HSRequestException.
            throw new HSRequestException(e);
        }
    }

    /**
     * A client whose root contains ":\" is treated as Windows and its local paths are mapped to
     * depot paths; otherwise, or with a null client, the input list is returned as is.
     */
    public static List<IFileSpec> getSpecsForWindows(IClient client, List<IFileSpec> assetFiles) {
        // If client is windows, need to get the depot spec to make req call
        if (client != null && client.getRoot().contains(":\\")) {
            List<IFileSpec> localFiles = client.localWhere(assetFiles);
            List<String> depotPaths = new ArrayList<>();
            for (IFileSpec spec : localFiles) {
                // Only the depot path is kept, so any revision on the input specs is dropped in
                // the rebuilt list.
                depotPaths.add(spec.getDepotPathString());
            }
            List<IFileSpec> depotFiles = FileSpecBuilder.makeFileSpecList(depotPaths);
            return depotFiles;
        }

        return assetFiles;
    }

    public static boolean isHead(CloseableConnection p4, IExtendedFileSpec file) throws P4JavaException, HSRequestException {
        String depotFile = file.getDepotPathString();
        // A negative end revision means none was set, so the head revision is used instead.
        int rev = file.getEndRevision() < 0 ? file.getHeadRev() : file.getEndRevision();
        LOGGER.debug("... isHead: " + file + " (headRev:" + file.getHeadRev() + "/endRev:" + file.getEndRevision() + ")");

        // get latest revision
        List<IFileSpec> fileSpecs = List.of(new FileSpec(depotFile));
        List<IFileSpec> specs = p4.getDepotFiles(fileSpecs, null);
        IFileSpec fstat = getFirstFileSpec(specs);
        int headRev = fstat.getEndRevision();
        LOGGER.debug("... latest: " + headRev);
        // Example: a file at revision 3 whose latest is 5 returns false.
        return headRev == rev;
    }

    public static IFileSpec findAssetChild(CloseableConnection p4, IFileSpec baseFile, String file) throws HSRequestException, P4JavaException {
        // look for the named file below the base file's directory, as of the base file's change
        String path = baseFile.getDepotPathString();
        // A path without '/' makes lastIndexOf return -1 and the substring call throw.
        String parentString = path.substring(0, path.lastIndexOf("/"));
        // "..." with the name appended matches any file whose path ends with that name anywhere
        // below the base file's directory, e.g. "//depot/a/...thumb.png".
        String fileString = parentString + "/..." + file;
        LOGGER.info("... looking for child depotPath: " + fileString);
        int change = baseFile.getChangelistId();
        LOGGER.info("... limited to change: " + change);
        // Appending "@change" limits the search to revisions at or before the base file's
        // changelist.
        String query = fileString + "@" + change;
        List<IFileSpec> specs = p4.getDepotFiles(FileSpecBuilder.makeFileSpecList(query), null);
        // Only the first match is returned; an empty result throws HSRequestException.
        return getFirstFileSpec(specs);
    }

    // Extension utilities //////////////////////////////////////////

    public static StatusModel ping(CloseableConnection p4) {
        try {
            // Runs the ping command with no arguments and scans the result maps for one holding a
            // "result" key.
            Map<String, Object>[] results = p4.execMapCmd("ping", new String[]{}, null);
            for (Map<String, Object> r : results) {
                if (r.containsKey("result")) {
                    String val = (String) r.get("result");
                    String[] parts = val.split(":");
                    // The code is the text after the first ':', so a value such as "ok:200" gives
                    // 200; a value without ':' or a non-numeric part throws and falls into the
                    // catch below.
                    String codeStr = parts[1];
                    int code = Integer.parseInt(codeStr);
                    HttpStatus httpStatus = HttpStatus.forStatus(code);
                    return new StatusModel(code, httpStatus.getMessage() + ": " + httpStatus.getCode());
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            // Any failure, including a parse failure, is reported as a 500 status rather than
            // thrown.
            return new StatusModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), "Error calling p4ping.");
        }
        // Reached when no result map holds a "result" key.
        return new StatusModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), "Ping extension not called.");
    }

    public static boolean isBigTraitsSet(CloseableConnection p4) throws P4JavaException {
        List<ServerConfigurationValue> list = p4.showServerConfiguration(null,"trait.storagedepot.min");
        // True only when the setting exists, is non-empty and parses to a non-zero integer; a
        // non-numeric value throws NumberFormatException.
        return !list.isEmpty() && !StringUtils.isEmpty(list.get(0).getValue()) && Integer.parseInt(list.get(0).getValue()) != 0;
    }
}
