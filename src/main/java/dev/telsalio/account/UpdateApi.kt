package dev.telsalio.account

/** Asks the update server whether a newer app release exists. */
interface UpdateApi {
    /**
     * Success may still carry null, so handle both failure and null.
     */
    suspend fun latestRelease(): ApiResult<UpdateInfo?>
}
