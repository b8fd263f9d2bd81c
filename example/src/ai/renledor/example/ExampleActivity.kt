/*
 * Runs the two SDK steps in order. onCreate reads the user key and sub-client from the manifest
 * metadata, initializes RenleDorSDKConfig with scanCallback, and adds RenleDorFragment. A scan
 * result swaps in a RenleDorNFCFragment built from that result, and onNewIntent passes tag intents
 * to it. Both callbacks move to the main thread before they touch fragments, fields or the status
 * view. scanned, chipFields and faceImage are public so that a test driving the activity can poll
 * them.
 */
package ai.renledor.example

import ai.renledor.sdk.RenleDorFragment
import ai.renledor.sdk.RenleDorSDKConfig
import ai.renledor.sdk.callbacks.NFCResultCallback
import ai.renledor.sdk.callbacks.ResultCallback
import ai.renledor.sdk.datamodels.Settings
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.datamodels.responses.NFCExtractionResponse
import ai.renledor.sdk.nfc.RenleDorNFCFragment

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

/**
 * The host app's part: initializes the SDK, scans the document with RenleDorFragment, then reads the
 * passport chip with RenleDorNFCFragment and shows what it got.
 */
class ExampleActivity : FragmentActivity() {
    private lateinit var status: TextView
    /**
     * Null until a scan result arrives, so onNewIntent drops any tag intent that comes before
     * then.
     */
    private var nfcFragment: RenleDorNFCFragment? = null
    var scanned: ExtractionResponse? = null
    var chipFields: Map<String, String>? = null
    var faceImage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).also { setContentView(it) }
        val config = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // This must run before the fragment is added, since RenleDorFragment throws "SDK not
        // initialized" from onCreateView otherwise.
        RenleDorSDKConfig.initialize(scanCallback, config.getString("ai.renledor.example.USER_KEY")!!,
            config.getString("ai.renledor.example.SUB_CLIENT")!!, Settings(false, false, false), true)
        supportFragmentManager.beginTransaction().add(android.R.id.content, RenleDorFragment()).commit()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        nfcFragment?.handleIntent(intent)
    }

    private val scanCallback = object : ResultCallback {
        // Fragment transactions and view updates need the main thread, and the SDK may call back
        // from another one.
        override fun onResult(result: ExtractionResponse?) = runOnUiThread {
            scanned = result
            show("Scanned document ${result?.data?.documentNumber?.recommendedValue}: hold the passport to the phone")
            nfcFragment = RenleDorNFCFragment(result, chipCallback)
            // replace removes only the fragments in the container, so the status TextView set as
            // content stays.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, nfcFragment!!).commit()
        }

        override fun onException(throwable: Throwable) = runOnUiThread { show("Scan failed: $throwable") }
    }

    private val chipCallback = object : NFCResultCallback {
        override fun onResult(result: NFCExtractionResponse?, faceImage: String?) = runOnUiThread {
            chipFields = result?.fields
            // The qualifier is needed because the parameter of the same name shadows the property.
            this@ExampleActivity.faceImage = faceImage
            show("Chip read: ${result?.fields}")
        }

        override fun onException(throwable: Throwable) = runOnUiThread { show("Chip read failed: $throwable") }
    }

    private fun show(text: String) {
        Log.i("RenleDorExample", text)
        status.text = text
    }
}
