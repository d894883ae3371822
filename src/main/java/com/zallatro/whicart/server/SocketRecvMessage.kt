/*
 * Received socket message whose type and identifier may both be null.
 */
package com.zallatro.whicart.server

open class SocketRecvMessage( val type : String?, val identifier : String? )
