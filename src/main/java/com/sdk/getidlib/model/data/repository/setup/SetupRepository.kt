package com.sdk.getidlib.model.data.repository.setup

object SetupRepository {
    /** The verification service's address, set by the library's caller. */
    var serviceUrl = ""
}
