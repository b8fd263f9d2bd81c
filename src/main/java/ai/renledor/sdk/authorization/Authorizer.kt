/*
 * Sends JSON POST requests over OkHttp and keeps the access and refresh tokens they need in
 * singleton state. initialize stores the user key and sub-client. authorize trades those for both
 * tokens, and refresh trades the refresh token for a new access token. sendRequest gets a token on
 * first use and puts it in the Authorization header. When a call throws, sendRequest refreshes or
 * re-authorizes and retries once before failing with InvalidUserKey. The tokens live in shared
 * mutable fields that authorize, refresh and sendRequest read or write.
 */
package ai.renledor.sdk.authorization

import ai.renledor.sdk.datamodels.responses.AuthorizationResponse
import ai.renledor.sdk.datamodels.responses.RefreshResponse
import ai.renledor.sdk.exceptions.InvalidUserKey

import android.util.Log

import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object Authorizer {
    private var userKey: String? = null
    private var subClient: String? = null

    fun initialize(
       userKey: String,
       subClient: String,
    ) {
        this.userKey = userKey
        this.subClient = subClient
    }

    /**
     * The caller's headers map is changed in place: an Authorization entry is added or replaced. A
     * response with any HTTP status is returned as it is; only an exception from execute starts
     * the retry path.
     */
    fun sendRequest(url: String, jsonBody: String, headers: MutableMap<String, String> ): Response {
        val client = OkHttpClient()
        var response:Response
        // The first call, or any call after the tokens were cleared, logs in before sending.
        if (authToken == null){
            authorize()
        }
        headers["Authorization"] = authToken.toString()
        val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toRequestBody(MEDIA_TYPE_JSON)
        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)
        for ((name, headerData) in headers) {
            requestBuilder.addHeader(name, headerData)
        }
        val request = requestBuilder.build()
        // A retry carries the token that the refresh or authorize before it has just set.
        fun withCurrentToken() = request.newBuilder().header("Authorization", authToken.toString()).build()
        // The retry order depends on the token. With a token, it refreshes and retries; if that
        // throws, it authorizes and retries. Without a token, it authorizes and retries. Any
        // failure on this path is logged and ends in InvalidUserKey.
        return try {
            client.newCall(request).execute()
        } catch (e:Exception) {
            try {
                if (authToken != null) {
                    try {
                        refresh()
                        response = client.newCall(withCurrentToken()).execute()
                    } catch (e:Exception) {
                        try {
                            authorize()
                            response = client.newCall(withCurrentToken()).execute()
                        } catch (e:Exception) {
                            throw InvalidUserKey("Authorization failed")
                        }
                    }
                } else {
                    authorize()
                    response = client.newCall(withCurrentToken()).execute()
                }
                response
            } catch (e:Exception) {
                Log.println(Log.ERROR, "Auth failed", e.toString())
                throw InvalidUserKey("Authorization failed")
            }
        }
    }





    private var authorizationEndpoint = "https://api.vendor.example/ks/authenticate"
    private var refreshEndpoint = "https://api.vendor.example/ks/authenticate/refresh"
    private var authToken: String? = null
    private var refreshToken: String? = null

    /**
     * Posts the user key and sub-client stored by initialize, so initialize must run first. A
     * network error becomes InvalidUserKey.
     */
    fun authorize() {
        val client = OkHttpClient()
        var authorizationResponse: AuthorizationResponse?
        val jsonBody = """
            {
                "user_key": "$userKey",
                "sub_client": "$subClient"
            }
        """.trimIndent()
        val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toRequestBody(MEDIA_TYPE_JSON)
        val requestBuilder = Request.Builder()
            .url(authorizationEndpoint)
            .post(requestBody)
        val request = requestBuilder.build()
        val response = try {
            Log.println(Log.INFO, "URL", authorizationEndpoint)
            client.newCall(request).execute()
        } catch (e:Exception) {
            e.printStackTrace()
            throw InvalidUserKey("Authorization failed")
        }
        // An empty body or one Gson cannot parse yields null here. Both tokens below are then set
        // to null rather than kept.
        authorizationResponse = try {
            Gson().fromJson(response.body?.string(), AuthorizationResponse::class.java)
        } catch (e:Exception) {
            e.printStackTrace()
            null
        }
        authToken = authorizationResponse?.access_token
        refreshToken = authorizationResponse?.refresh_token
    }

    /**
     * Posts the stored refreshToken, which only authorize sets. A network error becomes
     * InvalidUserKey with an expired-token message.
     */
    fun refresh() {
        val client = OkHttpClient()
        var refreshResponse: RefreshResponse?
        val jsonBody = """
            {
                "refresh_token": "$refreshToken"
            }
        """.trimIndent()
        val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toRequestBody(MEDIA_TYPE_JSON)
        val requestBuilder = Request.Builder()
            .url(refreshEndpoint)
            .post(requestBody)
        val request = requestBuilder.build()
        val response = try {
            client.newCall(request).execute()
        } catch (e:Exception) {
            e.printStackTrace()
            throw InvalidUserKey("Expired refresh token")
        }
        refreshResponse = try {
            Gson().fromJson(response.body?.string(), RefreshResponse::class.java)
        } catch (e:Exception) {
            e.printStackTrace()
            null
        }
        // Only the access token is replaced, so the refresh token from the last authorize stays in
        // use for later refreshes.
        authToken = refreshResponse?.access_token
    }
}
