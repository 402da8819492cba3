/*
 * Defines the kinds of pending request; KEYGEN is the only one.
 */
package com.miredex.hsm.net.model.codes;

public enum PendingRequestType {
    KEYGEN
}
