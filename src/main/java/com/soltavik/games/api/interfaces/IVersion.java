/*
 * Reports a version check: newest, older with the newer Version, or error.
 */
package com.soltavik.games.api.interfaces;

import com.soltavik.games.api.object.Version;

public interface IVersion {

    void onIsNewestVersion();

    void onIsOldVersion(Version version);

    void onVersionError(Exception error);
}
