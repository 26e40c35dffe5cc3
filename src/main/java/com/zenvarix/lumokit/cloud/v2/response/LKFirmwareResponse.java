/*
 * Carries the result of a firmware check, a flag for new firmware and the raw firmware bytes, on
 * top of LKResponse's status and error message.
 */
package com.zenvarix.lumokit.cloud.v2.response;

public class LKFirmwareResponse extends LKResponse {

  private boolean isNewFirmwareAvailable;
  /**
   * Stored and returned as the same array reference; toString prints length 0 for null, so null
   * and an empty array look the same there.
   */
  private byte[] firmwareData;

  public LKFirmwareResponse() {
  }

  public boolean isNewFirmwareAvailable() {
    return isNewFirmwareAvailable;
  }

  public void setNewFirmwareAvailable(boolean newFirmwareAvailable) {
    isNewFirmwareAvailable = newFirmwareAvailable;
  }

  public byte[] getFirmwareData() {
    return firmwareData;
  }

  public void setFirmwareData(byte[] firmwareData) {
    this.firmwareData = firmwareData;
  }

  @Override
  public String toString() {
    return "LKSessionResponse{" +
            "status=" + status +
            ", isNewFirmwareAvailable=" + isNewFirmwareAvailable +
            ", firmwareData.length=" + (firmwareData == null ? "0" : firmwareData.length) +
            ", errorMessage=" + errorMessage +
            '}';
  }
}
