/*
 * Holds the SDK's process-wide setup in one singleton. initialize stores the callback, keys,
 * settings and terms flag, then hands the key pair to Authorizer. The public getters read that
 * stored state and throw UninitializedPropertyAccessException until initialize has succeeded, so
 * callers should call initialize or check isInitialized first.
 */
package ai.renledor.sdk

import ai.renledor.sdk.authorization.Authorizer
import ai.renledor.sdk.callbacks.ResultCallback
import ai.renledor.sdk.datamodels.Settings

object RenleDorSDKConfig {

    private var userKey: String? = null
    private var subClient: String? = null

    private var settingsOrNull: Settings? = null

    private var authorizerOrNull: Authorizer? = null

    private var resultCallbackOrNull: ResultCallback? = null

    private var acceptTermsAndConditionsFlag = false

    fun initialize(
        resultCallback: ResultCallback,
        userKey: String,
        subClient: String,
        requestSettings: Settings,
        acceptTermsAndConditions: Boolean
    ) {

        // The check runs before any field is assigned, so a refused call leaves any earlier
        // configuration in place.
        if (!acceptTermsAndConditions) {
            throw Exception("SDK will not operate without accepting terms and conditions")
        }
        resultCallbackOrNull = resultCallback

        this.userKey = userKey
        this.subClient = subClient
        settingsOrNull = requestSettings
        acceptTermsAndConditionsFlag = acceptTermsAndConditions

        Authorizer.initialize(userKey, subClient)
        // Authorizer is a singleton object, so this stores that same shared instance, now set up
        // with these keys.
        authorizerOrNull = Authorizer
    }

    /**
     * Only true after a successful initialize, since every field starts null or false and only
     * initialize sets them.
     */
    fun isInitialized(): Boolean =
        userKey != null && subClient != null && settingsOrNull != null && authorizerOrNull != null && resultCallbackOrNull != null && acceptTermsAndConditionsFlag

    val authorizer: Authorizer
        get() = authorizerOrNull ?: throw UninitializedPropertyAccessException("RenleDorSDKConfig not initialized")

    val settings: Settings
        get() = settingsOrNull ?: throw UninitializedPropertyAccessException("RenleDorSDKConfig not initialized")

    val resultCallback: ResultCallback
        get() = resultCallbackOrNull ?: throw UninitializedPropertyAccessException("RenleDorSDKConfig not initialized")

    val acceptTermsAndConditions: Boolean
        get() = acceptTermsAndConditionsFlag

}
