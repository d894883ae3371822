/*
 * Outgoing socket message with a fixed command and an identifier that can be changed later.
 */
package com.zallatro.whicart.server

open class SocketMessage( val command : String, var identifier : String? )
