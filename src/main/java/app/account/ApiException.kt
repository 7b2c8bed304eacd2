package app.account

/** Ошибка вызова API: [code] — машинный код ошибки, [httpStatus] — HTTP-статус. */
class ApiException(
    val code: String,
    override val message: String,
    val httpStatus: Int
) : Exception(message)
