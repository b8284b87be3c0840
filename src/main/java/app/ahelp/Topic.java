/*
 * Holds one server topic: a numeric id, the slug used as the Firebase topic name, a status detail
 * string, and a subscription status. The status is kept as a TopicStatus but exchanged with the
 * server as the integers 1 to 4.
 */
package app.ahelp;

class Topic {
    /**
     * TopicHandler subscribes every device to this topic as soon as it is built.
     */
    static final String GLOBAL_TOPIC = "ahelp_all";
    private int id;
    private TopicStatus status;
    private String slug;
    private String statusDetail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    String getStatusDetail() {
        return statusDetail;
    }

    void setStatusDetail(String statusDetail) {
        this.statusDetail = statusDetail;
    }

    String getSlug() {
        return slug;
    }

    void setSlug(String slug) {
        this.slug = slug;
    }

    int getStatusNumber() {
        return enumToInt(status);
    }

    TopicStatus getStatus() {
        return status;
    }

    /**
     * Converts a server code into the enum: 3 becomes to_be_removed, and an unknown code such as
     * the 0 from a missing field becomes added.
     */
    void setStatus(int status) {
        this.status = intToEnum(status);
    }

    void setStatus(TopicStatus status) {
        this.status = status;
    }


    /**
     * Unknown codes fall back to added, so syncTopics leaves such a topic alone instead of
     * subscribing or unsubscribing it.
     */
    private TopicStatus intToEnum(int input) {
        switch (input) {
            case 1:
                return TopicStatus.to_be_added;
            case 2:
                return TopicStatus.added;
            case 3:
                return TopicStatus.to_be_removed;
            case 4:
                return TopicStatus.removed;
            default:
                return TopicStatus.added;
        }
    }

    private int enumToInt(TopicStatus status) {
        switch (status) {
            case to_be_added:
                return 1;
            case added:
                return 2;
            case to_be_removed:
                return 3;
            case removed:
                return 4;
            default:
                return 2;
        }
    }
}
