package app.ahelp;

/**
 * One stored analytics event: its JSON text, its uuid and its creation time in epoch seconds.
 */
class Event {
    /**
     * The number of each status is what the events.status column keeps.
     */
    enum EventStatus {
        /**
         * These numbers are stored in the rows and used in the column default. Changing them
         * misreads events already saved.
         */
        QUEUE(0),
        SENDING(1);

        private final int id;

        EventStatus(int id) {
            this.id = id;
        }

        int getId() {
            return id;
        }
    }

    private int id;
    private String value;
    private String uuid;
    /**
     * Epoch seconds, as the create_at column keeps them.
     */
    private long createdAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
