package com.nortetix.io;

import java.util.Arrays;
import java.util.List;

/**
Enum of supported file types, each with its MIME type.
<p/>
Each type can have multiple extensions, though one is always the "primary"
extension.
*/

public enum FileType {

    unknown("application/unknown", "dat") ,

    png("image/png", "png"),
    jpeg("image/jpeg","jpg","jpeg"),
    gif("image/gif", "gif"),
    tiff("image/tiff", "tif", "tiff") ,

    pdf("application/pdf", "pdf"),

    doc("application/msword", "doc"),
    docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
    xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
    pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),

    zip("application/zip", "zip");

    private String mimeType;
    private List<String> extensions;

    FileType(String mimeType, String... extensions) {
        this.mimeType = mimeType;
        // Every constant must pass at least one extension; the first becomes the primary one, and
        // an empty list would make getPrimaryExtension throw.
        this.extensions = Arrays.asList(extensions);
    }

    public String getPrimaryExtension() {
        // For jpeg this returns "jpg", not "jpeg".
        return extensions.get(0);
    }

    public String getMimeType() {
        return mimeType;
    }
}
