/*
 * Holds the uuid and token from a session response, alongside LKResponse's status and error
 * message. There are no setters, so code in this package or deserialisation fills the fields, and
 * toString prints the token in full.
 */
package com.zenvarix.lumokit.cloud.v2.response;

public class LKSessionResponse extends LKResponse {

    String uuid;
    String token;

    public LKSessionResponse() {  }

    public String getUuid() {
        return uuid;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "LKSessionResponse{" +
                "status=" + status +
                ", uuid=" + uuid +
                ", token=" + token +
                ", errorMessage=" + errorMessage +
                '}';
    }
}
