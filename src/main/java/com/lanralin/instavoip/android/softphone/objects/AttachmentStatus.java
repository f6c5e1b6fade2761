/*
 * Lifecycle states of an attachment transfer: upload stages, download stages, and idle or terminal
 * states such as local deletion, expiry, cancellation and NONE.
 */
package com.lanralin.instavoip.android.softphone.objects;

public enum AttachmentStatus {
    UPLOAD_PENDING,
    UPLOAD_IN_PROGRESS,
    UPLOAD_FAILED,
    UPLOAD_COMPLETE,
    UPLOAD_ENCRYPTING,
    UPLOAD_SAVING_TO_DISK,
    DOWNLOAD_PENDING,
    DOWNLOAD_IN_PROGRESS,
    DOWNLOAD_FAILED,
    DOWNLOAD_SUCCESSFUL,
    DOWNLOAD_DECRYPTING,
    DOWNLOAD_NOT_FOUND_ON_SERVER,
    DOWNLOAD_SAVING_TO_DISK,
    LOCAL_FILE_DELETED,
    NONE,
    UPLOAD_QUEUED,
    EXPIRED,
    UPLOAD_CANCELLED,
    UPLOAD_QUEUED_ENCRYPTED

}
