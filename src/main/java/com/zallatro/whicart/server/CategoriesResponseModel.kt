/*
 * Response body holding a list of categories in data, with the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Category

data class CategoriesResponseModel(val data: List<Category>)
    : BaseResponseModel()
