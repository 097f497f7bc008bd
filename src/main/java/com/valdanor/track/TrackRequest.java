package com.valdanor.track;

import java.util.UUID;

/**
 * One stored report: a URL to GET (types 0 to 2, and 4 for shakes) or an event body to POST
 * (type 3).
 */
public class TrackRequest {

    /**
     * A random UUID when made by create. ReportStore keys requests on this id, so saving the same
     * id again replaces the stored request.
     */
    private final String id;

    private final String impId;

    /**
     * Either a full URL or a form body, depending on the type.
     */
    private final String content;

    private final int type;

    /**
     * Used by ReportStore to rebuild a request under the id it was saved with.
     */
    public TrackRequest(String id, String impId, String content, int type) {
        this.id = id;
        this.impId = impId;
        this.content = content;
        this.type = type;
    }

    public static TrackRequest create(String impId, String content, int type) {
        return new TrackRequest(UUID.randomUUID().toString(), impId, content, type);
    }

    public String getId() {
        return id;
    }

    public String getImpId() {
        return impId;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
