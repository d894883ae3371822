package com.zallatro.whicart.server

/*
RECEIVE SOCKET MESSAGE
    channel per order
    {"gps":
        {"action": "location",
        "delivery_user_id": 1,
        "location": { "lat": 10.123, "long": 11.123, "bearing": 36.00, "speed": 1.5 }}}
*/
class GpsSocketMessage(var message: GpsData?): SocketRecvMessage(null, null)
