// Replaces ResearchStack's FileResult (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.result;

import java.io.File;

/** A result kept in a file, such as a recorder's data, with the file's content type. */
public class FileResult extends Result {
    private final File file;
    private final String contentType;

    public FileResult(String identifier, File file, String contentType) {
        super(identifier);
        this.file = file;
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    public String getContentType() {
        return contentType;
    }
}
