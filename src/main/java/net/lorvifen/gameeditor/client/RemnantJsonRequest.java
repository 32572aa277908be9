package net.lorvifen.gameeditor.client;

/**
 * Active Remnant JSON read/write ownership plus its active file, so responses cannot overwrite
 * another action or a different document.
 */
final class RemnantJsonRequest {
    /**
     * -1 means idle. busy() tests id >= 0, so request ids must be non-negative.
     */
    private long id = -1L;
    private String operation = "";
    private String path = "";

    boolean busy() { return id >= 0L; }
    boolean saving() { return busy() && operation.equals("save"); }
    void begin(long requestId, String action, String file) {
        id = requestId;
        operation = action;
        path = normalize(file);
    }
    /**
     * A response is accepted only if its id, operation and normalized path all match the active
     * request.
     */
    boolean accepts(long requestId, String action, String file) {
        return busy() && id == requestId && operation.equals(action)
                && path.equals(normalize(file));
    }
    String path() { return path; }
    void clear() { id = -1L; operation = ""; path = ""; }

    private static String normalize(String file) {
        // Trimmed with backslashes turned into slashes, so both path spellings compare equal.
        return file == null ? "" : file.trim().replace('\\', '/');
    }
}
