package com.velsarex.velsarex_cms.data

/**
 * A saved stream key and ingest endpoint. An id of 0 means a new row.
 */
data class AuthDataItem(val id: Int, val key: String, val endpoint: String)
