/*
 * Response body holding a single category in data, with the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Category

data class CategoryResponseModel(val data: Category)
    : BaseResponseModel()
