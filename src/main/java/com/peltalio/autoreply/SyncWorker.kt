/*
 * Runs Sync.run in the background and reports success even when run returns an error.
 */
package com.peltalio.autoreply

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result { Sync.run(applicationContext); return Result.success() }
}
