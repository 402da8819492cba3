package com.miredex.security.sp.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON body of a STOMP frame exchanged with the server. The payload is any JSON value; each
 * command converts it to its own request type.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Message {

    String command;
    Object payload;
    String requestId;
}
