/*
 * Reasons a flow can fail, passed to EventsRepository's listener.
 */
package com.sdk.getidlib.model.entity.events

enum class GetIDError { DENY_PERMISSION }
