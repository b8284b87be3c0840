package app.ahelp;

/**
 * General Observer interface
 * Should be implemented from every classes wants to be subscriber
 *
 */
interface Observer<T> {
    /**
     * Callback when the Observable is changed
     *
     * @param object data that each class which implemented this interger will have.
     */
    void onChange(T object);
}
