/*
 * Lists the three states a pending request can be in.
 */
package com.miredex.hsm.net.model.codes;

public enum PendingRequestStatus {
    PENDING,
    REJECTED,
    APPROVED
}
