package com.melvovio.app.utils;

import database.Database;

/**
 * The event's modules (table modules): which are switched on and which allow sharing.
 */
public class Modules {

    public static boolean isEnabled(String moduleTypeId) {
        // Only the text '1' counts as on. The event comes from AppConfig, so AppConfig.init must
        // have run.
        return Database.rawQuery("SELECT * FROM modules WHERE eventid == ? AND moduletypeid == ? AND enabled == '1'",
                AppConfig.getInstance().getEventId(), moduleTypeId).size() > 0;
    }

    public static boolean hasShareOption(String moduleTypeId, String eventId) {
        // Arguments bind in placeholder order: event first, then module type.
        return Database.rawQuery("SELECT * FROM modules WHERE eventid == ? AND moduletypeid == ? AND shareoption == '1'",
                eventId, moduleTypeId).size() > 0;
    }
}
