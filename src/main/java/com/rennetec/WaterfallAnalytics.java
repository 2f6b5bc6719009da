/*
 * Receives a named event with network names and fill statuses paired by index.
 */
package com.rennetec;

import java.util.List;

public interface WaterfallAnalytics {
    void sendEvent(String action, List<String> params, List<String> value);
}
