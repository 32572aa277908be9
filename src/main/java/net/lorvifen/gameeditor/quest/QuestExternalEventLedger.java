/*
 * Keeps a per-stream pair of counters inside a player's JSON object so that each external
 * progression event can be claimed at most once. issue hands out the next sequence number and
 * claim accepts only the most recently issued number, and only if it has not been consumed yet.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonObject;

/**
 * Owns non-replayable external quest-progression tickets.
 */
public final class QuestExternalEventLedger {
  private QuestExternalEventLedger() {}

  /**
   * Increments and stores the counter before returning it, so a stored issued value of 4 becomes 5
   * and 5 is returned. At Long.MAX_VALUE it throws instead of overflowing.
   */
  public static long issue(JsonObject player, String stream) {
    JsonObject state = state(player, stream);
    long next = QuestJson.longValue(state, "issued", 0L);
    if (next == Long.MAX_VALUE) throw new IllegalStateException("External event sequence exhausted");
    state.addProperty("issued", next + 1L);
    return next + 1L;
  }

  /**
   * Only the latest issued number can be claimed, so issuing a newer ticket makes older unclaimed
   * ones unclaimable. A second claim of the same number fails because consumed already equals it.
   */
  public static boolean claim(JsonObject player, String stream, long sequence) {
    JsonObject state = state(player, stream);
    if (sequence <= 0L || sequence != QuestJson.longValue(state, "issued", 0L)
        || sequence <= QuestJson.longValue(state, "consumed", 0L)) return false;
    state.addProperty("consumed", sequence);
    return true;
  }

  /**
   * The stream must look like a lowercase "namespace:path". The objects are added back so the
   * returned state is the one stored under the player even when the receipts or stream object was
   * just created.
   */
  private static JsonObject state(JsonObject player, String stream) {
    if (player == null || stream == null || !stream.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
      throw new IllegalArgumentException("Expected a namespaced external event stream");
    JsonObject receipts = QuestJson.object(player, "externalEventReceipts");
    JsonObject state = QuestJson.object(receipts, stream);
    receipts.add(stream, state);
    player.add("externalEventReceipts", receipts);
    return state;
  }
}
