/*
 * Outcome categories for a network response; LKResponse starts with OK.
 */
package com.zenvarix.lumokit.cloud.v2.response;

public enum LKNetworkResponseStatus {
  OK,
  BAD_LOGIN,
  NETWORK_ERROR,
  GENERIC_ERROR,
  UNAUTHORIZED_ERROR,
  CLIENT_ERROR,
  SERVER_ERROR
}
