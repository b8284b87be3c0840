package app.ahelp;

import android.util.SparseArray;

/**
 * It's a Observable pattern class for any data type
 * obj is data will be observed
 * observers is list of objects which will be notify when data is changed
 */
class Observable<T> {
    /**
     * Current value; handed to every observer on each notification.
     */
    private T object;

    // using sparsearray instead of hashmap
    private SparseArray<Observer<T>> observers = new SparseArray<>();

    Observable(T object) {
        this.object = object;
    }

    /**
     * @param observer observer to be notified when data changes
     * @param key      key plus observer, for changing any single registered observer one time
     */
    void addObserver(int key, Observer<T> observer) {
        // Reusing a key replaces the observer registered under it.
        observers.put(key, observer);
        // A new observer is called at once with the current value.
        notifyChangeKey(key);
    }

    void removeObserver(int key) {
        observers.delete(key);
    }

    /**
     * When calling setData, this will call all observers
     *
     * @param object data that we want to notify to all registered
     */
    void setData(T object) {
        this.object = object;
        notifyChangeAll();
    }

    /**
     * Notify changing for all registered observers
     */
    void notifyChangeAll() {
        for (int i = 0; i < observers.size(); i++) {
            // SparseArray keeps keys sorted, so observers are called in ascending key order.
            Observer<T> ob = observers.get(observers.keyAt(i));
            ob.onChange(object);
        }
    }

    /**
     * Notify changing for one special observer key
     *
     * @param key invidual observer key
     */
    void notifyChangeKey(int key) {
        // The key must be registered: an unknown key gives null and onChange throws
        // NullPointerException.
        Observer<T> ob = observers.get(key);
        ob.onChange(object);
    }

    public T getValue() {
        return object;
    }
}
