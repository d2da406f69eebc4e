/*
 * Static helpers that sit between the search service's request handling and a version-control
 * server reached through a CloseableConnection. Request arguments are split, URL-decoded and
 * resolved against a user's client, with Windows roots mapped through localWhere, into file specs,
 * which later calls use to read fstat data, attribute values and attribute contents for the first
 * matching file. Saving a ThumbModel writes thumb and preview, clears the dam_autotag_ attributes
 * that fetchAllAttributes can find, and then writes blur and tag attributes. Server-side failures
 * surface as HSRequestException, HSNotFoundException or P4JavaException, while ping turns every
 * outcome into a StatusModel instead of throwing.
 */
package com.telsalix.search.perforce.connection;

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
import com.telsalix.search.configuration.ServiceConfiguration;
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

public class P4JavaHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(P4JavaHelper.class);

    /**
     * Returns the text after the last slash, e.g. "//depot/a/b.png" gives "b.png". A path ending
     * in "/" gives an empty string, and null or a slash-free path throws HSIndexException.
     */
    public static String parseFileName(String depotFile) throws HSIndexException {
        if (depotFile != null && depotFile.contains("/")) {
            return depotFile.substring(depotFile.lastIndexOf("/") + 1);
        } else {
            throw new HSIndexException("Unable to parse depotFile: " + depotFile);
        }
    }

    /**
     * Counterpart of parseFileName: "//depot/a/b.png" gives "//depot/a", with no trailing slash.
     * The same null and no-slash inputs throw.
     */
    public static String parseDepotPath(String depotFile) throws HSIndexException {
        if (depotFile != null && depotFile.contains("/")) {
            return depotFile.substring(0, depotFile.lastIndexOf("/"));
        } else {
            throw new HSIndexException("Unable to parse depotFile: " + depotFile);
        }
    }

    /**
     * Wraps each returned summary in an ExtensionModel. A null or empty server result yields an
     * empty list, never null.
     */
    public static List<ExtensionModel> getExtensions(CloseableConnection p4)
        throws P4JavaException {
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

    /**
     * Builds a single "file#rev" spec, e.g. "//depot/a.png" and 3 give "//depot/a.png#3", and asks
     * for size and digest. The result passes through getFirstFileExtendedSpec, so its end revision
     * is overwritten with the head revision.
     */
    public static IExtendedFileSpec getFstat(CloseableConnection p4, String depotFile, int rev)
        throws P4JavaException, HSRequestException {

        FileStatAncilliaryOptions ancOpts = new FileStatAncilliaryOptions();
        ancOpts.setFileSizeDigest(true);

        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();
        extOpts.setAncilliaryOptions(ancOpts);

        String fileRevision = depotFile + "#" + rev;
        List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(fileRevision);

        List<IExtendedFileSpec> specs = p4.getExtendedFiles(fileSpecs, extOpts);
        return getFirstFileExtendedSpec(specs);
    }

    /**
     * Runs one attribute query per pattern, three fixed ones plus one per configured tag, each
     * with a trailing "*". Later maps overwrite earlier keys of the same name. Any single failing
     * query aborts the whole call.
     */
    public static Map<String, byte[]> fetchAllAttributes(CloseableConnection p4, IFileSpec file)
        throws P4JavaException, HSRequestException {
        Map<String, byte[]> map = new HashMap<>();
        map.putAll(getAttributes(p4, file, "blur*").getAttributes());
        map.putAll(getAttributes(p4, file, "thumb*").getAttributes());
        map.putAll(getAttributes(p4, file, "preview*").getAttributes());
        List<String> tags = ServiceConfiguration.getAttributeTags();
        for (String tag : tags) {
            map.putAll(getAttributes(p4, file, tag + "*").getAttributes());
        }
        return map;
    }

    /**
     * Reads the value of the given attribute as printed with -q -T.
     */
    public static byte[] fetchModel(CloseableConnection p4, IFileSpec file, String attribute) throws HSNotFoundException {
        // A null stream and any server or read failure both become HSNotFoundException with the
        // same "hs.noThumb" key, so callers cannot tell a missing attribute from a failed request.
        try {
            InputStream inputStream = getModel(p4, file, attribute);
            if (inputStream == null) {
                throw new HSNotFoundException("hs.noThumb");
            }
            // Try-with-resources on the existing variable closes the stream once it has been fully
            // read into the byte array.
            try (inputStream) {
                return IOUtils.toByteArray(inputStream);
            }
        } catch (P4JavaException | IOException e) {
            throw new HSNotFoundException("hs.noThumb");
        }
    }

    /**
     * Passes the flags as raw strings, e.g. attribute "preview" produces "-q" and "-Tpreview", and
     * requests contents for just this one file.
     */
    private static InputStream getModel(CloseableConnection p4, IFileSpec file, String attribute)
        throws P4JavaException {
        GetFileContentsOptions opts = new GetFileContentsOptions(new String[]{"-q", "-T" + attribute});
        return p4.getFileContents(Collections.singletonList(file), opts);
    }

    /**
     * The attribute string is used both as the server pattern and as the exact map key, so a
     * wildcard such as "thumb*" only succeeds if an attribute is literally named that. Pass exact
     * names here.
     */
    public static byte[] fetchAttribute(CloseableConnection p4, IFileSpec file, String attribute)
        throws P4JavaException, HSRequestException, HSNotFoundException {
        IExtendedFileSpec extendedFileSpec = getAttributes(p4, file, attribute);
        Map<String, byte[]> map = extendedFileSpec.getAttributes();
        byte[] bytes = map.get(attribute);
        if (bytes == null) {
            throw new HSNotFoundException("hs.noThumb");
        }
        return bytes;
    }

    /**
     * Null or empty names are rejected before any server call. The request turns on attribute
     * display and filters by the pattern, and the first spec's attribute map holds only matching
     * names.
     */
    private static IExtendedFileSpec getAttributes(CloseableConnection p4, IFileSpec file, String attribute)
        throws P4JavaException, HSRequestException {
        if (StringUtils.isEmpty(attribute)) {
            throw new HSRequestException("No attribute specified for " + file);
        }
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();

        FileStatAncilliaryOptions ancillaryOptions = new FileStatAncilliaryOptions();

        ancillaryOptions.setShowAttributes(true);
        extOpts.setAncilliaryOptions(ancillaryOptions);
        extOpts.setAttributePattern(attribute);
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(Collections.singletonList(file), extOpts);
        return getFirstFileExtendedSpec(specs);
    }

    /**
     * Shared by getFstat and getAttributes. An empty list and an ERROR status are both mapped to
     * HSRequestException, the latter with the server message appended after "^".
     */
    private static IExtendedFileSpec getFirstFileExtendedSpec(List<IExtendedFileSpec> specs) throws HSRequestException {
        // only the first entry is used
        if (specs.isEmpty()) {
            throw new HSRequestException("hs.noRevision");
        }
        IExtendedFileSpec fstat = specs.get(0);
        if (fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            throw new HSRequestException("hs.fstatError^" + fstat.getStatusMessage());
        }

        // use the head revision as the end revision
        fstat.setEndRevision(fstat.getHeadRev());

        // The returned spec has been modified in place. For specs from getFstat, isHead therefore
        // compares the head seen at fstat time with the depot's current latest revision.
        return fstat;
    }

    /**
     * Same empty and ERROR checks as getFirstFileExtendedSpec, but revisions are left as the
     * server returned them.
     */
    private static IFileSpec getFirstFileSpec(List<IFileSpec> specs) throws HSRequestException {
        // only the first entry is used
        if (specs.isEmpty()) {
            throw new HSRequestException("hs.noRevision");
        }
        IFileSpec fstat = specs.get(0);
        if (fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            throw new HSRequestException("hs.fstatError^" + fstat.getStatusMessage());
        }
        return fstat;
    }


    /**
     * Order matters. Thumb and preview are written first as binary streams, each in its own call.
     * Old autotag attributes are then removed before the string map is written, so tags that are
     * no longer present disappear. A null thumb or preview is skipped and keeps any existing
     * value. The first error throws, leaving earlier writes in place.
     */
    public static void saveAttributes(CloseableConnection p4, IFileSpec file, ThumbModel thumb)
        throws IOException, P4JavaException, HSRequestException {
        LOGGER.info("Saving attributes: " + file);
        List<IFileSpec> files = Collections.singletonList(file);
        // attributes are set on submitted files
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        opts.setSetOnSubmittedFiles(true);

        if (thumb.getThumb() != null) {
            try (InputStream thumbStream = new ByteArrayInputStream(thumb.getThumb())) {
                throwExceptionOnError(p4.setFileAttributes(files, "thumb", thumbStream, opts));
            }
        }
        if (thumb.getPreview() != null) {
            try (InputStream previewStream = new ByteArrayInputStream(thumb.getPreview())) {
                throwExceptionOnError(p4.setFileAttributes(files, "preview", previewStream, opts));
            }
        }
        removeDamAttributesFromFile(p4, file);
        // The map always carries blur and blur_size keys, whatever the model holds.
        Map<String, String> map = buildAttributeMap(thumb);
        throwExceptionOnError(p4.setFileAttributes(files, map, opts));
        LOGGER.info("Saved attributes: " + file);
    }

    /**
     * Example: a tag "Red Car, sky" yields key "dam_autotag_red_car" with value "red car", and
     * "dam_autotag_sky" with value "sky". Parts that normalise to the same key collapse, with the
     * last one winning, and an empty part yields the bare key "dam_autotag_".
     */
    private static Map<String, String> buildAttributeMap(ThumbModel thumb) {
        Map<String, String> map = new HashMap<>();
        map.put("blur", thumb.getBlur());
        map.put("blur_size", thumb.getBlurSize());

        // auto tag (e.g. dam_autotag)
        if (thumb.getTags() != null) {
            for (TagModel tag : thumb.getTags()) {
                String tagString = tag.getTag();
                // split each tag on commas, convert whitespace to underbars, append to tag attribute name.
                for (String part : tagString.split(",")) {
                    String key = part.trim().replaceAll("\\s+", "_").toLowerCase();
                    String value = part.trim().toLowerCase();
                    map.put("dam_autotag_" + key, value);
                }
            }
        }
        return map;
    }

    /**
     * Candidates come only from fetchAllAttributes, which queries blur*, thumb*, preview* and the
     * configured tag patterns. A dam_autotag_ attribute is therefore removed only if one of those
     * patterns matches it. The unset call is made even when the list is empty.
     */
    public static void removeDamAttributesFromFile(CloseableConnection p4, IFileSpec file)
        throws HSRequestException, P4JavaException {
        // get all attributes of a file
        Map<String, byte[]> fileAttributes = fetchAllAttributes(p4, file);
        List<String> attributesToRemove = new ArrayList<>();
        // loop thru the attributes & find the ones we care about (dam_autotag_)
        for (String attributeKey : fileAttributes.keySet()) {
            if (attributeKey.startsWith("dam_autotag_")) {
                attributesToRemove.add(attributeKey);
            }
        }
        List<IFileSpec> files = Collections.singletonList(file);
        // attributes are unset on submitted files
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        opts.setSetOnSubmittedFiles(true);
        // Remove these attributes from the file
        throwExceptionOnError(p4.unsetFileAttributes(files, attributesToRemove, opts));
    }


    /**
     * Stops at the first ERROR entry. Entries with any other status pass silently.
     */
    public static void throwExceptionOnError(List<IFileSpec> result)
        throws P4JavaException {
        for (IFileSpec r : result) {
            if (r.getOpStatus() == FileSpecOpStatus.ERROR) {
                throw new P4JavaException(r.getStatusMessage());
            }
        }
    }

    /**
     * The separator follows the cwd style: a leading "/" means "/", anything else means a
     * backslash. Example: cwd "/home/u/ws" and args "a%20b.png,//depot/x#2" give "/home/u/ws/a
     * b.png" and "//depot/x#=2". Null cwd or args fails with a NullPointerException.
     */
    public static List<IFileSpec> getDepotFileSpecs(String cwd, String args) {
        String separator = cwd.startsWith("/") ? "/" : "\\";
        String base = cwd.endsWith(separator) ? cwd : cwd + separator;
        List<String> cleanList = new ArrayList<>();

        for (String path : args.split(",")) {
            // URLDecoder turns "+" into a space, so a literal plus is pre-encoded first, keeping
            // "a+b.png" intact.
            path = path.replaceAll("\\+", "%2B");
            String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);
            // relative paths are prefixed with the client cwd
            if (!decodedPath.startsWith("//") && !decodedPath.startsWith(base)) {
                decodedPath = base + decodedPath;
            }
            // can't have revision/changelist etc on a comma file.
            if (!decodedPath.contains(",")) {
                // Because args were split on commas, a comma can only be present here if it
                // arrived encoded as %2C. Such paths keep their "#" and "@" unchanged.
                decodedPath = decodedPath.replace("#", "#=");
                decodedPath = decodedPath.replace("@", "@=");
            }
            cleanList.add(decodedPath);
        }
        return FileSpecBuilder.makeFileSpecList(cleanList);
    }

    /**
     * Returns file list of user's client from args
     */
    public static List<IFileSpec> getAssetFile(CloseableConnection p4, AssetRequestModel model) throws HSRequestException {

        // Every failure, including parsing and client lookup, is wrapped in HSRequestException.
        try {
            List<IFileSpec> assetFiles = getDepotFileSpecs(model.getClientcwd(), model.getArgsQuoted());
            IClient client = p4.getClient(model.getClient());

            // The client is made current before the depot lookup, so the file resolution that
            // follows runs in this user's client context.
            p4.setCurrentClient(client);
            assetFiles = getSpecsForWindows(client, assetFiles);
            GetDepotFilesOptions opts = new GetDepotFilesOptions();

            assetFiles = p4.getDepotFiles(assetFiles, opts);
            // Only specs the library counts as valid are kept, so the result can be shorter than
            // the argument list or empty.
            assetFiles = FileSpecBuilder.getValidFileSpecs(assetFiles);

            return assetFiles;

        } catch (Exception e) {
            throw new HSRequestException(e);
        }
    }

    /**
     * For clients with a Windows root, maps the files to depot paths via a client-side where.
     */
    public static List<IFileSpec> getSpecsForWindows(IClient client, List<IFileSpec> assetFiles) {

        // A root containing ":\" (e.g. "C:\ws") marks a Windows client. Specs are rebuilt from the
        // depot path strings that localWhere returns. A null client or non-Windows root returns
        // the input unchanged.
        if (client != null && client.getRoot().contains(":\\")) {
            List<IFileSpec> localFiles = client.localWhere(assetFiles);

            // convert local depotfiles

            List<String> depotPaths = new ArrayList<>();
            for (IFileSpec spec : localFiles) {
                depotPaths.add(spec.getDepotPathString());
            }
            List<IFileSpec> depotFiles = FileSpecBuilder.makeFileSpecList(depotPaths);

            return depotFiles;
        }
        return assetFiles;
    }


    public static boolean isHead(CloseableConnection p4, IExtendedFileSpec file) throws P4JavaException, HSRequestException {
        // a negative end revision falls back to the head revision
        String depotFile = file.getDepotPathString();
        // Example: end revision -1 with head 4 gives rev 4. If the depot then reports 4, the
        // method returns true.
        int rev = (file.getEndRevision() < 0) ? file.getHeadRev() : file.getEndRevision();
        LOGGER.info("... isHead: " + file + " (headRev:" + file.getHeadRev() + "/endRev:" + file.getEndRevision() + ")");
        // The query path carries no revision, so the server reports the latest revision of the
        // file.
        List<IFileSpec> fileSpecs = List.of(new FileSpec(depotFile));
        List<IFileSpec> specs = p4.getDepotFiles(fileSpecs, null);
        IFileSpec fstat = getFirstFileSpec(specs);

        // the latest revision is read from the end revision
        int headRev = fstat.getEndRevision();
        LOGGER.info("... latest: " + headRev);

        if (headRev != rev) {
            return false;
        }
        return true;
    }

    /**
     * Example: base "//depot/a/b.psd" at change 12 with file "thumb.png" queries
     * "//depot/a/...thumb.png@12". The "..." wildcard matches any depth below the parent, and only
     * the first match is returned. A base path with no slash makes substring throw.
     */
    public static IFileSpec findAssetChild(CloseableConnection p4, IFileSpec baseFile, String file) throws HSRequestException, P4JavaException {
        String path = baseFile.getDepotPathString();
        String parentString = path.substring(0, path.lastIndexOf("/"));
        String fileString = parentString + "/..." + file;
        LOGGER.info("... looking for child depotPath: " + fileString);

        int change = baseFile.getChangelistId();
        LOGGER.info("... limited to change: " + change);

        String query = fileString + "@" + change;

        List<IFileSpec> specs = p4.getDepotFiles(FileSpecBuilder.makeFileSpecList(query), null);
        return getFirstFileSpec(specs);
    }

    public static StatusModel ping(CloseableConnection p4) {
        try {
            // The result is expected in the form "text:code". For instance "ok:200" gives code 200
            // and a message built from the matching HttpStatus. Only the first map containing
            // "result" is used.
            Map<String, Object>[] results = p4.execMapCmd("ping", new String[0], null);
            for (Map<String, Object> r : results) {
                if (r.containsKey("result")) {
                    String val = (String) r.get("result");
                    String[] parts = val.split(":");
                    String codeStr = parts[1];
                    int code = Integer.parseInt(codeStr);
                    HttpStatus httpStatus = HttpStatus.forStatus(code);
                    return new StatusModel(code, httpStatus.getMessage() + ": " + httpStatus.getCode());
                }
            }

        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            return new StatusModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), "Error calling p4ping.");
        }
        // Reached when no returned map has a "result" key.
        return new StatusModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), "Ping extension not called.");
    }
}
