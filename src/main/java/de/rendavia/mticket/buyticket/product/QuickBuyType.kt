package de.rendavia.mticket.buyticket.product

/**
 * Which quick purchase the product screen offers besides the proceed button.
 */
enum class QuickBuyType {
    NONE,
    QUICK_CHECKOUT,
    CONTINUE_WITHOUT_REGISTRATION,
}
