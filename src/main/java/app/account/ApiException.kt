package app.account

/** Ошибка вызова API: [code] — машинный код ошибки, [status] — HTTP-статус. */
class ApiException(
    val code: String,
    override val message: String,
    val status: Int
) : Exception(message)
