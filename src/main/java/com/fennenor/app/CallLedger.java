/*
 * Tracks calls by id: a connecting call gets a deadline 90 s ahead, an active call a
 * Long.MAX_VALUE marker that expire never removes.
 */
package com.fennenor.app;

import java.util.HashMap;
import java.util.Map;

final class CallLedger {
  static final long CONNECT_TIMEOUT_MS = 90_000;
  private final Map<String, Long> calls = new HashMap<>();

  void connecting(String id, long now) { calls.putIfAbsent(id, now + CONNECT_TIMEOUT_MS); }
  /**
   * Activation drops the preflight entry.
   */
  void active(String id) { calls.remove("preflight"); calls.put(id, Long.MAX_VALUE); }
  void ended(String id) { calls.remove(id); }
  void expire(long now) { calls.entrySet().removeIf(e -> e.getValue() != Long.MAX_VALUE && e.getValue() <= now); }
  boolean isActive() { return calls.containsValue(Long.MAX_VALUE); }
  boolean isEmpty() { return calls.isEmpty(); }
}
