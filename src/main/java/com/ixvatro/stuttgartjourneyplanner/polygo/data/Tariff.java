/*
 * Lists the ticket categories, each tying a numeric base id to an Android string resource for its
 * display name. Lookups go from a number or text to a constant. fromValue matches an int exactly
 * and returns null when nothing matches. findClosestMatchingId matches the decimal text of the id
 * and falls back to TIMETICKET_MANUAL.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.data;

import com.ixvatro.stuttgartjourneyplanner.R;

/**
 * Tickettypes / Category
 */
public enum Tariff {
  /**
   * Base id 0; this is also what findClosestMatchingId returns when no id matches.
   */
  TIMETICKET_MANUAL(0, R.string.tickettype_manual),

  WEEK_TICKET_EVERYONE(1, R.string.tickettype_week_ticket_everyone),
  MONTHLY_TICKET_EVERYONE(2, R.string.tickettype_monthly_ticket_everyone),
  ANNUAL_TICKET_EVERYONE(3, R.string.tickettype_annual_ticket_everyone),
  ANNUAL_TICKET_PLUS_EVERYONE(4, R.string.tickettype_annual_ticket_plus_everyone),
  SCHOOL_SUBSCRIPTION(5, R.string.tickettype_school_subscription),
  TRAINING_TICKET(6, R.string.tickettype_training_ticket),
  STUDENT_TICKET(7, R.string.tickettype_student_ticket),
  MONTHLY_TICKET_SENIOR(8, R.string.tickettype_monthly_ticket_senior),
  ANNUAL_TICKET_SENIOR(9, R.string.tickettype_annual_ticket_senior),
  MONTHLY_TICKET_SENIOR_BONUSCARD(10, R.string.tickettype_monthly_ticket_senior_bonuscard),
  MONTHLY_TICKET_9AM(11, R.string.tickettype_monthly_ticket_9am),
  ANNUAL_TICKET_9AM(12, R.string.tickettype_annual_ticket_9am),
  SUBSCRIPTION_PLUS_9AM(13, R.string.tickettype_subscription_plus_9am),
  MONTHLY_TICKET_9AM_BONUSCARD(14, R.string.tickettype_monthly_ticket_9am_bonuscard),
  ANNUAL_TICKET_2PM_JUNIOR(15, R.string.tickettype_annual_ticket_2pm_junior),
  MONTHLY_TICKET_2PM_JUNIOR_BONUSCARD(16,R.string.tickettype_monthly_ticket_2pm_junior_bonuscard),
  SUBSCRIPTION_INSTANT_EVERYBODY(17, R.string.tickettype_subscription_instant_everybody),
  SUBSCRIPTION_INSTANT_PLUS_EVERYBODY(18, R.string.tickettype_subscription_instant_plus_everybody),
  SUBSCRIPTION_INSTANT_SENIOR(19, R.string.tickettype_subscription_instant_senior),
  SUBSCRIPTION_INSTANT_9AM(20, R.string.tickettype_subscription_instant_9am),
  SUBSCRIPTION_INSTANT_PLUS_9AM(21, R.string.tickettype_subscription_instant_plus_9am),
  SUBSCRIPTION_INSTANT_2PM_JUNIOR(22, R.string.tickettype_subscription_instant_2pm_junior),
  FIRST_CLASS_ON_TOP_TICKET(23, R.string.tickettype_first_class_on_top),
  MONTHLY_TICKET_2PM_JUNIOR(24, R.string.tickettype_monthly_ticket_2pm_junior),
  EVERYONE_PARTICIPATION(25, R.string.tickettype_everyone_participation),
  /**
   * Ids are not contiguous: 26, 27, 29 and the other values between the listed ones have no
   * constant, so fromValue(26) returns null.
   */
  MONTHLY_TICKET_EVERYONE_BONUSCARD(28, R.string.tickettype_monthly_ticket_everyone_bonuscard),
  MONTHLY_TICKET__SENIOR_NET(30, R.string.tickettype_monthly_ticket_senior_net),
  SUBSCRIPTION_TRAINING(31, R.string.tickettype_training_subscription),
  SUBSCRIPTION_INSTANT_TRAINING(32, R.string.tickettype_training_instant_subscription),
  SEMESTER_TICKET(40, R.string.tickettype_semester_ticket),

  TRAINING_TICKET_U27(58, R.string.tickettype_training_ticket_u27),
  SUBSCRIPTION_TRAINING_27(59, R.string.tickettype_training_subscription_27),
  SUBSCRIPTION_NOW_TRAINING_27(60, R.string.tickettype_training_subscription_now_27),
  TRAINING_TICKET_27(61, R.string.tickettype_training_ticket_27),
  SUBSCRIPTION_TRAINING_BW(62, R.string.tickettype_training_subscription_bw),
  SUBSCRIPTION_TRAINING_BW_NOW(63, R.string.tickettype_training_subscription_bw_now),

  SURCHARGE_TICKET_PLUS(73, R.string.tickettype_surcharge_ticket_plus),
  SURCHARGE_TICKET_BW_FIRST_CLASS(83, R.string.tickettype_surcharge_ticket_bw_first_class),

  /**
   * 321 and 421 are separate constants with distinct ids but the same name resource, so both
   * display the same label.
   */
  SUBSCRIPTION_TRAINING_VVS_BW(321, R.string.tickettype_training_subscription_vvs_bw), // Same
                                                                                       // as 421
  SUBSCRIPTION_TRAINING_VVS_BW_2(421, R.string.tickettype_training_subscription_vvs_bw), // Same
                                                                                         // as
                                                                                         // 321
  ADDITIONAL_TICKET_BW_FIRST_CLASS(999, R.string.tickettype_add_ticket_bw_first_class),

  GERMANYTICKET_PUPIL(9995, R.string.tickettype_germany_ticket_pupil),
  GERMANYTICKET_SEMESTER(9996, R.string.tickettype_germany_ticket_semester),
  GERMANYTICKET_STARTING(9997, R.string.tickettype_germany_ticket_starting),
  GERMANYTICKET_JOB(9998, R.string.tickettype_germany_ticket_job),
  GERMANYTICKET_SUBSCRIPTION(9999, R.string.tickettype_germany_ticket_subscription),;

  /**
   * Numeric id compared by both lookup methods; each constant has a distinct value.
   */
  private final int baseId;
  /**
   * Android string resource id for the display name.
   */
  private final int nameResource;

  Tariff(int baseId, int nameResource) {
    this.baseId = baseId;
    this.nameResource = nameResource;
  }

  /**
   * Linear scan over the constants in declaration order. An unknown id returns null rather than
   * throwing, so callers must check the result.
   */
  public static Tariff fromValue(int value) {
    for (Tariff tariff : Tariff.values()) {
      if (tariff.getBaseId() == value) return tariff;
    }
    return null;
  }

  /**
   * Despite the name, matching is exact text equality with String.valueOf(baseId): "40" gives
   * SEMESTER_TICKET, while "040", " 40" or "26" give TIMETICKET_MANUAL. A null argument throws
   * NullPointerException at the equals call.
   */
  public static Tariff findClosestMatchingId(String tariff) {
    for (int i = 0; i < Tariff.values().length; i++) {
      if(tariff.equals(String.valueOf(Tariff.values()[i].getBaseId()))){
        return Tariff.values()[i];
      }
    }
    return Tariff.TIMETICKET_MANUAL;
  }

  // Getters / Setters
  public int getBaseId(){
    return baseId;
  }

  /**
   * An int resource id, turned into text through an Android Resources or Context string lookup.
   */
  public int getNameResource() {
    return nameResource;
  }
}
