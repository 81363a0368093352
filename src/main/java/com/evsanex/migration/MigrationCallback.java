/*
 * Receives the single outcome of a books migration run.
 */
package com.evsanex.migration;

public interface MigrationCallback {
    void onComplete(MigrationState state);
}
