/*
 * Carries a list of City entries as the data of a BaseResponseModel.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.City

data class CityListResponseModel(var data: List<City>): BaseResponseModel()
