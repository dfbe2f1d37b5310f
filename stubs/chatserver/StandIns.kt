// Stand-ins for two services behind the chat server that can't be had here. They are not the
// app's code and not rebuilt: speech-to-text (no served package recognises speech here) and the
// billing service that sells VIP codes.
package chatserver

/** Speech-to-text stand-in: the "transcript" is a text made from the voice message itself. */
object Transcriber {
    fun transcribe(audio: ByteArray, durationMs: Int): String =
        "语音 ${(durationMs + 999) / 1000} 秒（${audio.size} 字节）"
}

/** VIP codes are bought; this billing stand-in knows no paid code, so every redemption is refused. */
object VipBilling {
    fun redeem(code: String): Nothing = throw Fail(400, "兑换码无效或已被使用")
}
