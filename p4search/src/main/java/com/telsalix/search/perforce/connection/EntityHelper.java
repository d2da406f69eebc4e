/*
 * Stores JSON entities as files in a local depot named .entities and submits them. The constructor
 * first makes sure that depot exists, creating it with the index user as owner, then sets up a
 * temporary client on //.entities that push uses to map the entity path to a local file. push
 * writes the JSON to that file and opens it in a new changelist using a preview reconcile, a
 * client-bypass sync and a real reconcile. It then reopens the file as text+F and submits,
 * reverting the file and deleting the pending change if the submit reports an error.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IDepot;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.Changelist;
import com.telsalix.p4java.impl.generic.core.Depot;
import com.telsalix.p4java.option.client.ReconcileFilesOptions;
import com.telsalix.p4java.option.client.ReopenFilesOptions;
import com.telsalix.p4java.option.client.RevertFilesOptions;
import com.telsalix.p4java.option.client.SyncOptions;
import com.telsalix.p4java.option.server.GetDepotsOptions;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSP4JavaException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityHelper.class);
    /**
     * Serves both as the depot name and as the root of the client view and depot map.
     */
    private static final String ENTITY_DEPOT = ".entities";

    private final IClient client;
    /**
     * Appended directly after "//.entities", so it needs a leading slash: "/users/bob.json" maps
     * to "//.entities/users/bob.json".
     */
    private final String entityPath;

    /**
     * Set up features to create, update or delete files
     * in a special entity depot.  Entity depot will be
     * created if it does not exist.
     *
     * @param p4         perforce connection.
     * @param entityPath path to the entity relative to the entity depot.
     */
    public EntityHelper(CloseableConnection p4, String entityPath)
        throws IOException, HSP4JavaException {
        this.entityPath = entityPath;
        // The depot is checked before the client is created so that the client's view has a depot
        // to map.
        checkEntityDepot(p4);
        client = p4.setTempClient(null, "//" + ENTITY_DEPOT);
    }

    /**
     * Push an entity to the depot.
     *
     * @param json      entity body.
     * @param allowEdit allow modification of an existing entity.
     */
    public void push(String json, boolean allowEdit)
        throws HSP4JavaException, IOException {

        // Built with the literal ".entities", which has the same value as ENTITY_DEPOT.
        final List<IFileSpec> specs = FileSpecBuilder.makeFileSpecList(
            "//" + ".entities" + entityPath);

        // Map the depot path to the temp client's local path.
        final String localPath = client.localWhere(specs).get(0).getLocalPathString();
        final File localFile = new File(localPath);

        // Overwrites any existing local copy; commons-io creates missing parent directories.
        FileUtils.writeStringToFile(localFile, json, StandardCharsets.UTF_8);

        try {
            IChangelist change = new Changelist();

            String description = "HelixSearch entities client.";
            change.setDescription(description);

            // The changelist returned by the server replaces the local object, so change.getId()
            // below is the server-assigned number.
            change = client.createChangelist(change);

            // Now reconcile - first a preview stage:
            List<IFileSpec> recFilesPreview = easyReconcile(specs, change, allowEdit, true);

            // The preview runs with no update, so a non-VALID spec here aborts before anything is
            // opened for edit or add.
            for (IFileSpec spec : recFilesPreview) {
                if (!spec.getOpStatus().equals(FileSpecOpStatus.VALID)) {
                    throw new HSP4JavaException("hs.p4Error^" + spec.getStatusMessage());
                }
            }
            LOGGER.info("PUSH: reconcile preview found files.");

            final SyncOptions syncOpts = new SyncOptions();
            // Client bypass records the previewed revisions as synced without rewriting the local
            // file that was just written.
            syncOpts.setClientBypass(true);
            client.sync(recFilesPreview, syncOpts);

            // Now an edit reconcile stage:
            List<IFileSpec> recFilesEdit = easyReconcile(specs, change, allowEdit, false);

            // The second reconcile actually opens the files in the changelist, and each result
            // must again be VALID.
            for (IFileSpec spec : recFilesEdit) {
                if (!spec.getOpStatus().equals(FileSpecOpStatus.VALID)) {
                    throw new HSP4JavaException("hs.p4Error^" + spec.getStatusMessage());
                }
            }

            LOGGER.info("PUSH: reconcile added files to pending change.");

            // Moves the opened files into the same changelist and sets their type to text+F.
            final ReopenFilesOptions reopenOpts = new ReopenFilesOptions(change.getId(), "text+F");
            client.reopenFiles(recFilesEdit, reopenOpts);

            final List<IFileSpec> submitSpec = change.submit(false);

            for (IFileSpec submit : submitSpec) {

                // Only ERROR status triggers cleanup; specs with any other status are accepted.
                if (submit.getOpStatus().equals(FileSpecOpStatus.ERROR)) {

                    LOGGER.warn("Submit failed, reverting files.");
                    RevertFilesOptions opts = new RevertFilesOptions();
                    opts.setChangelistId(change.getId());
                    opts.setNoClientRefresh(true);
                    // Files are reverted before the changelist is deleted because a changelist
                    // that still has open files cannot be deleted; no client refresh leaves the
                    // written local file in place.
                    client.revertFiles(specs, opts);

                    LOGGER.warn("Submit failed, deleting pending change.");
                    client.getServer().deletePendingChangelist(change.getId());

                    throw new HSP4JavaException("hs.submitFailed^" + (submit.getStatusMessage()));
                }
            }

            LOGGER.info("PUSH: submitted files.");

        } catch (P4JavaException e) {
            // Server errors from any step above are wrapped; HSP4JavaException thrown inside the
            // block is not a P4JavaException and passes through unwrapped.
            throw new HSP4JavaException(e);
        }
    }

    private List<IFileSpec> easyReconcile(
        List<IFileSpec> specs,
        IChangelist change,
        boolean allowEdit,
        boolean preview)
        throws HSP4JavaException {

        // New files are always added, existing ones are edited only when allowEdit is set, and in
        // preview mode nothing is opened; all of it goes into the given changelist.
        final ReconcileFilesOptions reconcileOpts = new ReconcileFilesOptions();
        reconcileOpts.setOutsideAdd(true);
        reconcileOpts.setOutsideEdit(allowEdit);
        reconcileOpts.setUseWildcards(true);
        reconcileOpts.setNoUpdate(preview);
        reconcileOpts.setChangelistId(change.getId());

        try {
            return client.reconcileFiles(specs, reconcileOpts);
        } catch (P4JavaException e) {
            LOGGER.trace(e.getLocalizedMessage());
            throw new HSP4JavaException("hs.p4javaError^" + e.getLocalizedMessage());
        }
    }

    private static void checkEntityDepot(CloseableConnection p4) throws HSP4JavaException {
        try {
            final GetDepotsOptions opts = new GetDepotsOptions();
            final List<IDepot> depots = p4.getDepots(opts);

            // Matched by exact depot name, so an existing .entities depot is reused as is.
            if (depots.stream().anyMatch(d -> d.getName().equals(ENTITY_DEPOT))) {
                return;
            }

            // A local depot owned by the index user whose map places it at ".entities/..." under
            // the server's depot root.
            IDepot entityDepot = new Depot(
                ENTITY_DEPOT,
                ServiceConfiguration.getIndexUser(),
                null,
                "Created by helix-search",
                IDepot.DepotType.LOCAL,
                null,
                null,
                ENTITY_DEPOT + "/...");

            String result = p4.createDepot(entityDepot);

            LOGGER.info("Created depot: " + result);

        } catch (P4JavaException e) {
            throw new HSP4JavaException(e);
        }
    }

}
