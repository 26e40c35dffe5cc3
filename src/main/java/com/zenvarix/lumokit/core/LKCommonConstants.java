/*
 * Shared constants: a client OS string, a preferences key, and enums for application ids,
 * platform, posture and activity judgements, and gender.
 */
package com.zenvarix.lumokit.core;

public class LKCommonConstants {

  public static final String ANDROID_CLIENT_OS = "android";

  public static final String DELTAS_PREF = "LumoKit.Deltas";


  /**
   * Not final, so the array can be reassigned or its entries changed at run time; it currently
   * lists one ApplicationId.
   */
  public static ApplicationId[] APPLICATION_IDS = {
      ApplicationId.LUMO_LIFT
  };

  public enum ApplicationId {
    /**
     * Each id has a short and a long form, and toString returns the short one, so string
     * concatenation yields idStr.
     */
    LUMO_LIFT("LB0100-4", "YOUR_LONG_APP_ID");

    private final String idStr;
    private final String longIdStr;

    ApplicationId(String idStr, String longIdStr) {
      this.idStr = idStr;
      this.longIdStr = longIdStr;
    }

    public String getIdStr() {
      return idStr;
    }

    public String getLongIdStr() {
      return longIdStr;
    }

    @Override
    public String toString() {
      return idStr;
    }
  }

  public enum LKPlatform {
    /**
     * toString returns "lumolift".
     */
    LUMO_LIFT("lumolift");

    private final String idStr;

    public String getIdStr() {
      return idStr;
    }

    LKPlatform(String idStr) {
      this.idStr = idStr;
    }

    @Override
    public String toString() {
      return idStr;
    }
  }

  public enum LKPostureJudgement {
    SLOUCHY,
    GOOD,
    REMARKABLE,
    /**
     * NO_DATA marks a missing judgement, as opposed to a rating.
     */
    NO_DATA
  }

  public enum LKActivityJudgement {
    AT_REST,
    ACTIVE,
    SUPER_ACTIVE,
    NO_DATA
  }

  public enum LKGender {
    MALE,
    FEMALE
  }
}
