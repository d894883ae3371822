/*
 * Response body whose data holds a list of addresses, plus the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Address

data class AddressListResponseModel(val data: List<Address>)
    : BaseResponseModel()
