/*
 * Single-field model holding the otp string for the verify step.
 */
package com.zallatro.whicart.server

data class OtpVerifyModel(var otp: String)
