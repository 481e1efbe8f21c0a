/*
 * Three outcome kinds a ValidationEvent can carry: CONTINUE, ANONYMOUS, QUICKCHECKOUT.
 */
package de.rendavia.mticket.buyticket.product

enum class ValidationEventType {
  CONTINUE,
  ANONYMOUS,
  QUICKCHECKOUT
}
