/*
 * Response body carrying a single address in data, on top of the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Address

data class AddressResponseModel(val data: Address)
    : BaseResponseModel()
