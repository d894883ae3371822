/*
 * Wraps a single Chain as the data payload of a BaseResponseModel response.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Chain

data class ChainResponseModel(var data: Chain): BaseResponseModel()
