/*
 * Fixed strings for the events the SDK sends itself, grouped as categories, actions and labels.
 * Lookups tell whether a caller's category or action collides with a reserved value.
 */
package app.ahelp;

/**
 * Categories, actions and labels kept for the events AHelp sends itself; callers may not use the
 * reserved categories or actions.
 */
class EventKeys {

    enum ReserveCatValue {
        SCREEN_CAT("ahelp_screen"),
        EXCEPTION_CAT("ahelp_exception"),
        PAYMENT_CAT("ahelp_payment"),
        SYSTEM_CAT("ahelp_system");

        private final String value;

        ReserveCatValue(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }

        /**
         * An exact, case-sensitive match against each value; a null category returns false,
         * because equals is called on the reserved string.
         */
        static boolean isCategoryReserved(String category) {
            for (ReserveCatValue reserved : values()) {
                if (reserved.value.equals(category))
                    return true;
            }
            return false;
        }
    }

    enum ReserveActionValue {
        SCREEN_ACTION("ahelp_screen_view"),
        EXCEPTION_ACTION("ahelp_exception_thrown");

        private final String value;

        ReserveActionValue(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }

        /**
         * The same exact match, so "ahelp_screen" is a reserved category but not a reserved
         * action.
         */
        static boolean isActionReserved(String action) {
            for (ReserveActionValue reserved : values()) {
                if (reserved.value.equals(action))
                    return true;
            }
            return false;
        }
    }

    /**
     * Labels have no reserved check, so only categories and actions can be tested.
     */
    enum ReserveLabelValue {
        SCREEN_LABEL("ahelp_screen_name"),
        EXCEPTION_LABEL("ahelp_stack_trace");

        private final String value;

        ReserveLabelValue(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }
}
