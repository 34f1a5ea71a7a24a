/*
 * Posts raw WAV bytes as audio/wav to the transcription endpoint and returns the JSON reply.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

internal suspend fun transcribeWav(api: JsonApi, wav: ByteArray, token: String): JSONObject =
    api.postBytes("api/v1/speech/transcribe/", wav, "audio/wav", token)
