package common

/** The payload of a call that answers nothing but success (also named `results.`, `responses.`). */
object EmptyResponse
