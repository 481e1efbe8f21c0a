/*
 * Enumerates the two gender values, MALE and FEMALE, with no behaviour of its own.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.data;

public enum Gender {
  MALE,
  FEMALE
}
