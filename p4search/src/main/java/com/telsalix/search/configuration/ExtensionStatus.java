package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.util.List;

/**
 * Data model for describing extension status.
 */
public class ExtensionStatus extends ServiceStatus {

    /**
     * Get the extension status for the given extension.
     * @param p4 An instance of CloseableConnection
     * @param name Name of the extension
     * @param title The title of the extension
     * @param extension Filename of the extension
     */
    public ExtensionStatus(CloseableConnection p4, String name, String title,
                           String extension) {
        super(name, title);

        // Assume the worst
        status = STATUS.WARNING;
        // These defaults stand when the server lists no extensions or none of them matches.
        description = "Extension not installed.";

        try {
            List<ExtensionModel> extensions = P4JavaHelper.getExtensions(p4);
            for (ExtensionModel ext : extensions) {
                // This is a substring match, so the first listed extension whose name contains the
                // given filename decides the status. The break keeps later entries from overriding
                // it.
                if (ext.getExtension().contains(extension)) {
                    if (ext.isOutOfDate()) {
                        status = STATUS.FAIL;
                        description = "Out-of-date: "
                            + ext.getExtension() + ":" + ext.getVersion();
                    } else {
                        status = STATUS.SUCCESS;
                        description = "Installed: "
                            + ext.getExtension() + ":" + ext.getVersion();
                    }
                    break;
                }
            }
        } catch (RequestException e) {
            // Error code 7116 gives WARNING and any other request error gives FAIL. In both cases
            // the exception message replaces the description.
            if (e.getUniqueCode() == 7116) {
                status = STATUS.WARNING;
            } else {
                status = STATUS.FAIL;
            }
            description = e.getLocalizedMessage();
        } catch (P4JavaException e) {
            status = STATUS.FAIL;
            description = e.getLocalizedMessage();
        }
    }
}
