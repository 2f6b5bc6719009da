/*
 * Callbacks for an update that either finishes or fails with an error.
 */
package com.soltavik.games.api.interfaces;

public interface IUpdate {

    void onUpdatedFinished();

    void onUpdateFailed(Exception error);
}
