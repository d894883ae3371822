package com.zallatro.whicart.server

data class OtpReqModel (var email: String, var phone: String, var first_name: String) {
    // Use phone for other fields for simplicity
    constructor(phone: String) : this(phone+"@mail.example", phone, phone)
}
