// Stand-in for Create Radar's IDManager (not served here): only what the mod calls.
package com.happysg.radar.block.controller.id;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Identification records of ships, by ship (sub-level) id. */
public final class IDManager {
    private static final Map<UUID, IDRecord> RECORDS = new ConcurrentHashMap<>();

    private IDManager() {
    }

    public static IDRecord getIDRecordByShipId(final UUID shipId) {
        return RECORDS.get(shipId);
    }

    public static void addIDRecord(final UUID shipId, final IDRecord record) {
        RECORDS.put(shipId, record);
    }

    public record IDRecord(String name) {
    }
}
