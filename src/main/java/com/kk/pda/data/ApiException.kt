package com.kk.pda.data

/** 后端非 2xx 回复：HTTP 状态码与服务器给的消息。 */
class ApiException(val status: Int, override val message: String) : Exception(message)
