package com.miredex.security.sp.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error reported to the server with the CLIENT_ERROR command.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ClientError {

    int code;
    String message;
}
