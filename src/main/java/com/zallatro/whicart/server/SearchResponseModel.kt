/*
 * Carries a list of Item search results as the data of a BaseResponseModel.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Item

data class SearchResponseModel(var data: List<Item>): BaseResponseModel()
