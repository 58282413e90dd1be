/*
 * Runs a full-screen activity that either pairs the device with a server or shows the paired
 * display page in a WebView. A display URL saved in shared preferences decides the path at launch.
 * With one, showDisplay loads it and keeps it alive through error retries, a periodic reload and
 * renderer recovery. Without one, startPairingFlow gets a code on a worker thread and pollForClaim
 * checks it until a confirmed claim saves the URL. Worker threads post results back to the
 * main-thread handler, and a flow counter drops stale replies. A PIN-guarded corner tap gesture
 * opens settings for pairing reset, device commands and leaving lock-task or device-owner mode.
 */
package com.syratec.display

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.collections.ArrayDeque

import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * BASE_URL is only the fallback when no base URL is stored, and PREF_DISPLAY_URL holds the
     * paired page whose presence means the device is paired.
     */
    companion object {
        private const val BASE_URL="https://displays.example"
        private const val TAG="365Scheduler"
        private const val PREFS_NAME="scheduler365"
        private const val PREF_DISPLAY_URL="display_url"
        private const val PREF_BASE_URL="base_url"

        // The server's address is a setting, so that a run can point the app at a local server.
        fun baseUrl(context:Context):String=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).getString(PREF_BASE_URL,BASE_URL)!!
    }

    private lateinit var prefs:SharedPreferences
    private lateinit var rootLayout:FrameLayout
    private lateinit var webViewContainer:FrameLayout
    private var webView:WebView?=null
    private lateinit var pairingLayout:LinearLayout
    private lateinit var codeTextView:TextView
    private lateinit var qrImageView:ImageView
    private lateinit var statusTextView:TextView
    /**
     * Counts taps on the small reset label; it goes back to zero when two seconds pass with no
     * further tap.
     */
    private var resetTapCount=0
    /**
     * True while the pairing screen is active; retry, watchdog, poll and renderer-recovery
     * callbacks check it so they do nothing during pairing.
     */
    private var isPairing=false
    /**
     * Incremented by each startPairingFlow call; worker results carry the value they started with
     * and are ignored once it no longer matches.
     */
    private var pairingFlow=0
    private val handler=Handler(Looper.getMainLooper())
    private val maxRetryDelay=60_000L
    /**
     * Exponent for the reload backoff in scheduleRetry, capped at 6 and reset to 0 whenever a page
     * finishes loading.
     */
    private var retryCount=0
    private var currentPairingCode=""
    /**
     * Sent with every checkPairing poll; cleared after the claim dialog is answered, and empty if
     * the server sent no deviceSecret.
     */
    private var currentPairingSecret=""
    private var currentDisplayUrl=""
    /**
     * Uptime timestamps of recent corner taps, oldest first; dispatchTouchEvent drops entries
     * older than tapWindowMs.
     */
    private val tapTimes=ArrayDeque<Long>()
    private val tapWindowMs=3000L
    private val tapCountThreshold=10
    private val tapCornerFraction=0.15f
    /**
     * Blocks a second PIN prompt from opening while one is showing; every way of closing the
     * prompt clears it.
     */
    private var pinDialogOpen=false
    /**
     * Set by the exit-kiosk and remove-owner actions so onResume stops re-entering lock task; it
     * starts false again only in a new activity instance.
     */
    private var kioskSuppressedThisSession=false

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        prefs=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE)
        // Keeps the display lit for as long as this window is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setImmersive()
        rootLayout=FrameLayout(this)
        rootLayout.setBackgroundColor(Color.parseColor("#0f1520"))
        webViewContainer=FrameLayout(this)
        // createPairingLayout also assigns codeTextView, qrImageView and statusTextView, so it has
        // to run before any code that uses those views.
        pairingLayout=createPairingLayout()
        rootLayout.addView(webViewContainer,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        // The pairing layout is added last and covers the WebView container, and the two are
        // switched by setting one to GONE and the other to VISIBLE.
        rootLayout.addView(pairingLayout,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(rootLayout)
        val savedDisplayUrl=prefs.getString(PREF_DISPLAY_URL,null)
        // The agent is started even when the saved URL is null, that is before pairing, and a
        // failure here is only logged so the screen still comes up.
        try { AgentService.start(this,savedDisplayUrl) } catch(e:Exception){ Log.e(TAG,"Agent start failed: ${e.message}") }
        if(savedDisplayUrl!=null){ currentDisplayUrl=savedDisplayUrl; showDisplay(savedDisplayUrl) }
        else startPairingFlow()
    }

    /**
     * Builds a WebView for unattended playback. JavaScript and DOM storage are on for the display
     * page, media may autoplay without a tap, and mixed content is refused, so an https page
     * cannot load http resources.
     */
    private fun createWebView():WebView{
        return WebView(this).apply{
            settings.apply{
                javaScriptEnabled=true
                domStorageEnabled=true
                databaseEnabled=true
                cacheMode=WebSettings.LOAD_DEFAULT
                useWideViewPort=true
                loadWithOverviewMode=true
                mediaPlaybackRequiresUserGesture=false
                mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setRenderPriority(WebSettings.RenderPriority.HIGH)
            }
            isVerticalScrollBarEnabled=false
            isHorizontalScrollBarEnabled=false
            overScrollMode=WebView.OVER_SCROLL_NEVER
            webViewClient=object:WebViewClient(){
                // A finished load resets the backoff so the next failure starts again at the
                // shortest delay.
                override fun onPageFinished(view:WebView?,url:String?){ retryCount=0; Log.d(TAG,"Page loaded: $url") }
                override fun onReceivedError(view:WebView?,request:WebResourceRequest?,error:WebResourceError?){
                    // Only main-frame failures trigger a retry; a broken image or script in a
                    // subresource is ignored.
                    if(request?.isForMainFrame==true){ Log.w(TAG,"Main frame error: ${error?.description}"); scheduleRetry() }
                }
                override fun onReceivedHttpError(view:WebView?,request:WebResourceRequest?,errorResponse:WebResourceResponse?){
                    // Only server errors (5xx) retry; a 4xx status or a missing response, read as
                    // 0, is just logged.
                    if(request?.isForMainFrame==true){ val code=errorResponse?.statusCode ?: 0; Log.w(TAG,"HTTP error: $code"); if(code>=500) scheduleRetry() }
                }
                // A WebView whose renderer has died can't be reused, so it is removed and
                // destroyed on the main thread and rebuilt two seconds later. Returning true tells
                // the system the app handled the loss, which keeps the process from being killed.
                override fun onRenderProcessGone(view:WebView,detail:RenderProcessGoneDetail):Boolean{
                    Log.e(TAG,"WebView renderer gone. Crashed: ${detail.didCrash()}")
                    this@MainActivity.handler.post{
                        try{
                            webViewContainer.removeView(view)
                            view.destroy()
                            webView=null
                            this@MainActivity.handler.postDelayed({ if(!isPairing && currentDisplayUrl.isNotEmpty()){ Log.d(TAG,"Recreating WebView after renderer death"); recreateWebView(currentDisplayUrl) } },2000)
                        }catch(e:Exception){ Log.e(TAG,"Error handling renderer gone: ${e.message}"); restartActivity() }
                    }
                    return true
                }
            }
            webChromeClient=object:WebChromeClient(){
                override fun onConsoleMessage(message:ConsoleMessage):Boolean{ Log.d(TAG,"JS: ${message.message()}"); return true }
            }
        }
    }

    /**
     * Always replaces the WebView rather than reloading it, so a renderer crash or a reset never
     * leaves a half-dead view behind.
     */
    private fun recreateWebView(url:String){
        webView?.let{ webViewContainer.removeView(it); it.destroy(); webView=null }
        val newWebView=createWebView()
        webViewContainer.addView(newWebView,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        webView=newWebView
        newWebView.loadUrl(url)
    }

    private fun showDisplay(url:String){
        isPairing=false
        currentDisplayUrl=url
        pairingLayout.visibility=View.GONE
        webViewContainer.visibility=View.VISIBLE
        retryCount=0
        recreateWebView(url)
        // Cancels an earlier watchdog loop posted with the same token, so repeated showDisplay
        // calls keep a single six-hour reload chain.
        handler.removeCallbacksAndMessages("watchdog")
        // Reload the display every six hours while online
        handler.postAtTime(object:Runnable{
            // The runnable posts itself again under the same token every time, including when it
            // skips the reload because pairing is active or the network is down.
            override fun run(){ if(!isPairing && isNetworkAvailable()){ Log.d(TAG,"Watchdog reload"); webView?.reload() }; handler.postAtTime(this,"watchdog",SystemClock.uptimeMillis()+6*60*60*1000L) }
        },"watchdog",SystemClock.uptimeMillis()+6*60*60*1000L)
    }

    /**
     * Delay is 5 s doubled per earlier retry, capped at 60 s. Starting from retryCount 0, the
     * delays are 5000, 10000, 20000, 40000 and then 60000 ms. The cap of 6 on retryCount keeps the
     * shift small, so the product can't overflow.
     */
    private fun scheduleRetry(){
        val delay=minOf(5000L*(1L shl retryCount),maxRetryDelay)
        retryCount=minOf(retryCount+1,6)
        Log.d(TAG,"Retry #$retryCount in ${delay}ms")
        // Only the newest retry stays queued; a burst of errors collapses into one pending reload.
        handler.removeCallbacksAndMessages("retry")
        // With no network the callback backs off again instead of loading, and it stops once
        // pairing starts or the URL is cleared.
        handler.postAtTime({ if(!isPairing && currentDisplayUrl.isNotEmpty()){ if(isNetworkAvailable()) webView?.loadUrl(currentDisplayUrl) else scheduleRetry() } },"retry",SystemClock.uptimeMillis()+delay)
    }

    private fun restartActivity(){
        Log.d(TAG,"Restarting activity")
        val intent=Intent(this,MainActivity::class.java).apply{ addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK) }
        // From Android 12 (S) a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added
        // only there.
        val pendingIntent=PendingIntent.getActivity(this,0,intent,if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC,System.currentTimeMillis()+2000,pendingIntent)
        // The alarm fires two seconds after finish and starts a fresh task, because CLEAR_TASK
        // with NEW_TASK replaces whatever is left.
        finish()
    }

    private fun startPairingFlow(){
        isPairing=true
        // Each flow has its own number, and replies from an earlier flow's threads are dropped, so
        // a reset while a request is out leaves one poll loop.
        val flow=++pairingFlow
        webViewContainer.visibility=View.GONE
        pairingLayout.visibility=View.VISIBLE
        codeTextView.text="----"
        qrImageView.setImageBitmap(null)
        statusTextView.text="Generating pairing code…"
        if(!isNetworkAvailable()){
            statusTextView.text="No network — waiting for connection…"
            // This offline retry has no flow check; the new call takes a new flow number in any
            // case.
            handler.postDelayed({ startPairingFlow() },5000)
            return
        }
        Thread{
            try{
                val conn=URL("${baseUrl(this)}/requestPairing").openConnection() as HttpURLConnection
                conn.apply{ requestMethod="POST"; setRequestProperty("Content-Type","application/json"); connectTimeout=15000; readTimeout=15000; doOutput=true }
                conn.outputStream.use{ it.write("{}".toByteArray()) }
                conn.connect()
                // The connection is closed even when reading the body throws, and the exception
                // then reaches the catch below.
                val body=try{ conn.inputStream.bufferedReader().readText() }finally{ conn.disconnect() }
                val json=JSONObject(body)
                val code=json.getString("code")
                val secret=json.optString("deviceSecret","")
                val qrUrl=json.getString("qrUrl")
                // Runs on the worker thread, so a slow QR download delays showing the code but
                // never blocks the UI; a null bitmap leaves the image empty.
                val qrBitmap=loadBitmap(qrUrl)
                handler.post{
                    // Drops this reply if a reset or a new flow began while the request was in
                    // flight.
                    if(flow!=pairingFlow) return@post
                    currentPairingCode=code; currentPairingSecret=secret
                    codeTextView.text=currentPairingCode
                    statusTextView.text="Scan with your phone\nor go to:\ndisplays.example/pair.html\nand enter code: $currentPairingCode"
                    qrBitmap?.let{ qrImageView.setImageBitmap(it) }
                    // Polling starts only after the code is stored, because pollForClaim returns
                    // at once when currentPairingCode is empty.
                    pollForClaim()
                }
            }catch(e:Exception){
                Log.e(TAG,"requestPairing failed: ${e.message}")
                handler.post{ if(flow!=pairingFlow) return@post; statusTextView.text="Could not connect — retrying in 15 seconds…"; handler.postDelayed({ startPairingFlow() },15000) }
            }
        }.start()
    }

    /**
     * Waits three seconds, then asks the server on a worker thread about the current code and
     * secret. Claimed leads to confirmation, expired starts a new flow after two seconds, and any
     * other status or a network error schedules the next poll. The loop ends when pairing stops or
     * the flow changes.
     */
    private fun pollForClaim(){
        if(!isPairing || currentPairingCode.isEmpty()) return
        val flow=pairingFlow
        handler.postDelayed({
            Thread{
                try{
                    // Code and secret are read when the thread runs, not when the poll was
                    // scheduled, and are URL-encoded so any characters survive the query string.
                    val encodedCode=URLEncoder.encode(currentPairingCode,"UTF-8")
                    val encodedSecret=URLEncoder.encode(currentPairingSecret,"UTF-8")
                    val conn=URL("${baseUrl(this)}/checkPairing?code=$encodedCode&secret=$encodedSecret").openConnection() as HttpURLConnection
                    conn.apply{ requestMethod="GET"; connectTimeout=10000; readTimeout=10000 }
                    conn.connect()
                    val body=try{ conn.inputStream.bufferedReader().readText() }finally{ conn.disconnect() }
                    val json=JSONObject(body)
                    val status=json.getString("status")
                    handler.post{
                        if(flow!=pairingFlow) return@post
                        // "claimed" requires displayUrl in the reply; screenName falls back to
                        // "Room" when absent.
                        when(status){
                            "claimed"->confirmAndStartDisplay(json.getString("displayUrl"),json.optString("screenName","Room"))
                            "expired"->{ statusTextView.text="Code expired — generating new code…"; handler.postDelayed({ startPairingFlow() },2000) }
                            else->{ if(isPairing) pollForClaim() }
                        }
                    }
                }catch(e:Exception){ handler.post{ if(isPairing && flow==pairingFlow) pollForClaim() } }
            }.start()
        },3000)
    }

    /**
     * Polling has stopped by the time this is called, so the dialog waits without a timeout. It
     * can't be dismissed by back or an outside tap, which forces a choice between saving the URL
     * and starting a new code.
     */
    private fun confirmAndStartDisplay(displayUrl:String,screenName:String){
        statusTextView.text="Claim received for: $screenName"
        AlertDialog.Builder(this)
            .setTitle("Confirm pairing")
            .setMessage("This display will be paired to:\n\n  $screenName\n\nIs this the correct room?")
            .setCancelable(false)
            .setPositiveButton("Yes, pair this screen"){ _,_->
                prefs.edit().putString(PREF_DISPLAY_URL,displayUrl).apply()
                // The URL is saved to preferences first, so a restart during the one-second delay
                // below still comes up in display mode.
                currentDisplayUrl=displayUrl
                currentPairingSecret=""
                statusTextView.text="✓ Paired to $screenName!\nLoading display…"
                try{ AgentService.start(this,displayUrl) }catch(e:Exception){ Log.e(TAG,"Agent start failed: ${e.message}") }
                // The one-second delay leaves the success message readable before showDisplay
                // hides the pairing layout.
                handler.postDelayed({ showDisplay(displayUrl) },1000)
            }
            .setNegativeButton("Cancel — regenerate code"){ _,_-> currentPairingSecret=""; startPairingFlow() }
            .show()
    }

    /**
     * Runs on the calling thread, so it must not be called on the main thread. Any failure returns
     * null, and decodeStream also gives null for data it can't decode.
     */
    private fun loadBitmap(url:String):Bitmap?{
        return try{
            val conn=URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout=10000; conn.readTimeout=10000; conn.connect()
            try{ BitmapFactory.decodeStream(conn.inputStream) }finally{ conn.disconnect() }
        }catch(e:Exception){ Log.e(TAG,"QR load failed: ${e.message}"); null }
    }

    private fun createPairingLayout():LinearLayout{
        return LinearLayout(this).apply{
            orientation=LinearLayout.VERTICAL
            gravity=Gravity.CENTER
            // Padding and the 300×300 QR size are raw pixels, not dp, so they look smaller on
            // dense screens.
            setPadding(64,48,64,48)
            setBackgroundColor(Color.parseColor("#0f1520"))
            addView(TextView(context).apply{ text="365 Scheduler Display"; setTextColor(Color.WHITE); textSize=20f; typeface=Typeface.DEFAULT_BOLD; gravity=Gravity.CENTER })
            addView(TextView(context).apply{ text="Scan the QR code with your phone to pair this screen"; setTextColor(Color.parseColor("#94a3b8")); textSize=13f; gravity=Gravity.CENTER; setPadding(0,8,0,28) })
            qrImageView=ImageView(context).apply{ layoutParams=LinearLayout.LayoutParams(300,300).also{ it.gravity=Gravity.CENTER_HORIZONTAL; it.bottomMargin=24 }; scaleType=ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE); setPadding(8,8,8,8) }
            addView(qrImageView)
            addView(TextView(context).apply{ text="PAIRING CODE"; setTextColor(Color.parseColor("#6a7a9a")); textSize=10f; gravity=Gravity.CENTER; letterSpacing=0.15f })
            codeTextView=TextView(context).apply{ text="----"; setTextColor(Color.WHITE); textSize=34f; typeface=Typeface.DEFAULT_BOLD; gravity=Gravity.CENTER; letterSpacing=0.1f; setPadding(0,6,0,16) }
            addView(codeTextView)
            statusTextView=TextView(context).apply{ text="Generating pairing code…"; setTextColor(Color.parseColor("#94a3b8")); textSize=13f; gravity=Gravity.CENTER; setLineSpacing(0f,1.5f) }
            addView(statusTextView)
            addView(TextView(context).apply{ text="Privacy Policy  ·  Terms of Service"; setTextColor(Color.parseColor("#5b9cf6")); textSize=11f; gravity=Gravity.CENTER; setPadding(0,32,0,0); setOnClickListener{ showLinksDialog() } })
            // The reset label's text color is close to the background, so it hardly shows but can
            // still be tapped.
            addView(TextView(context).apply{ text="Tap 3× to reset pairing"; setTextColor(Color.parseColor("#1e2535")); textSize=10f; gravity=Gravity.CENTER; setPadding(0,24,0,0); setOnClickListener{ handleResetTap() } })
        }
    }

    private fun showLinksDialog(){
        AlertDialog.Builder(this)
            .setTitle("Open in browser")
            .setItems(arrayOf("Privacy Policy","Terms of Service")){ _,which->
                val url=if(which==0) "${baseUrl(this)}/privacy.html" else "${baseUrl(this)}/terms.html"
                // startActivity throws when no app can handle the view intent, for example on a
                // device with no browser; the error is only logged.
                try{ startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url))) }catch(e:Exception){ Log.e(TAG,"Could not open URL: ${e.message}") }
            }
            .setNegativeButton("Cancel",null)
            .show()
    }

    /**
     * Each tap re-arms a two-second timer, so three taps count only if each comes within two
     * seconds of the one before. For example, taps at 0, 1.5 and 3.0 s reset pairing, but taps at
     * 0 and 2.5 s start a new count.
     */
    private fun handleResetTap(){
        resetTapCount++
        handler.removeCallbacksAndMessages("resetTimer")
        handler.postAtTime({ resetTapCount=0 },"resetTimer",SystemClock.uptimeMillis()+2000)
        // The same teardown as doResetPairing: removeCallbacksAndMessages(null) cancels the
        // watchdog, retry, poll and timer callbacks before a new flow starts.
        if(resetTapCount>=3){ resetTapCount=0; prefs.edit().remove(PREF_DISPLAY_URL).apply(); currentDisplayUrl=""; handler.removeCallbacksAndMessages(null); webView?.let{ webViewContainer.removeView(it); it.destroy(); webView=null }; isPairing=false; startPairingFlow() }
    }

    /**
     * Only a device-owner app can allow its package for lock task, so owners get full lock task
     * and other apps do nothing. The check against the current state avoids starting lock task
     * twice on every resume.
     */
    private fun tryStartLockTask(){
        if(kioskSuppressedThisSession) return
        try{
            val dpm=getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if(dpm.isDeviceOwnerApp(packageName)){
                dpm.setLockTaskPackages(ComponentName(this,KioskAdmin::class.java), arrayOf(packageName))
                if(!isInLockTaskMode()) startLockTask()
            }
        }catch(e:Exception){ Log.w(TAG,"startLockTask failed: ${e.message}") }
    }

    /**
     * Any state other than NONE counts as locked, whether the lock is pinned or full lock task.
     */
    private fun isInLockTaskMode():Boolean{
        val am=getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    private fun stopLockTaskIfActive(){
        try{
            if(isInLockTaskMode()) stopLockTask()
        }catch(e:Exception){ Log.w(TAG,"stopLockTask failed: ${e.message}") }
    }

    // Enough quick taps in the top-left corner open the PIN prompt
    override fun dispatchTouchEvent(ev:MotionEvent):Boolean{
        if(ev.action==MotionEvent.ACTION_DOWN && !pinDialogOpen){
            val w=rootLayout.width; val h=rootLayout.height
            // Zero sizes mean layout hasn't happened yet, so taps are ignored then.
            if(w>0 && h>0 && ev.x<w*tapCornerFraction && ev.y<h*tapCornerFraction){
                val now=SystemClock.uptimeMillis()
                tapTimes.addLast(now)
                while(tapTimes.isNotEmpty() && now-tapTimes.first()>tapWindowMs) tapTimes.removeFirst()
                // The history is cleared so the next ten taps are needed before the prompt opens
                // again.
                if(tapTimes.size>=tapCountThreshold){ tapTimes.clear(); showPinPrompt(); return true }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun showPinPrompt(){
        if(pinDialogOpen) return
        pinDialogOpen=true
        // Number-password input type hides the digits and shows a numeric keypad.
        val pinInput=EditText(this).apply{ inputType=android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint="PIN" }
        val message=if(PinManager.isUsingDefault(this)) "Enter unlock PIN (default: 1234 — change it!)" else "Enter unlock PIN"
        AlertDialog.Builder(this)
            .setTitle("Unlock Kiosk")
            .setMessage(message)
            .setView(pinInput)
            .setPositiveButton("Unlock"){ _,_->
                pinDialogOpen=false
                if(PinManager.verify(this,pinInput.text.toString())) showSettingsMenu()
                else Toast.makeText(this,"Wrong PIN",Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel"){ _,_-> pinDialogOpen=false }
            .setOnCancelListener{ pinDialogOpen=false }
            .create().also{ it.setCanceledOnTouchOutside(false); it.show() }
    }

    private fun showSettingsMenu(){
        val isOwner=try{ (getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isDeviceOwnerApp(packageName) }catch(e:Exception){ false }
        // Each label is paired with its action, so the list index picked in the dialog runs the
        // matching lambda.
        val items=mutableListOf<Pair<String,()->Unit>>(
            "Change PIN" to { showChangePin() },
            "Display bars & buttons" to { showBarsMenu() },
            "Reset pairing" to { doResetPairing() },
            "Exit kiosk mode" to { exitKioskMode() }
        )
        // The owner-removal item is listed only when the app is device owner; a failed ownership
        // check counts as not owner.
        if(isOwner) items.add("Remove device owner" to { confirmRemoveDeviceOwner() })
        AlertDialog.Builder(this)
            .setTitle("Kiosk Settings")
            .setItems(items.map{it.first}.toTypedArray()){ _,i-> items[i].second.invoke() }
            .setNegativeButton("Close",null)
            .show()
    }

    private fun showBarsMenu(){
        val labels=arrayOf("Hide status bar","Show status bar","Hide nav buttons","Show nav buttons")
        // Same order as labels: the index chosen in the dialog selects both the command string and
        // its toast label.
        val cmds=arrayOf("hideBars","showBars","hideButtons","showButtons")
        AlertDialog.Builder(this)
            .setTitle("Display bars & buttons")
            .setItems(labels){ _,i-> runDeviceCommand(cmds[i],labels[i]) }
            .setNegativeButton("Close",null)
            .show()
    }

    /**
     * Runs the command on a worker thread and shows the result as a toast on the main thread. A
     * thrown exception is treated like a missing response.
     */
    private fun runDeviceCommand(cmd:String,label:String){
        Thread{
            val resp=try{ DeviceCommandExecutor(applicationContext).execute(cmd,emptyMap()) }catch(e:Exception){ Log.e(TAG,"Device command $cmd failed: ${e.message}"); null }
            var ok=resp?.ok==true
            var detail:String?=null
            val rawBody=resp?.body
            // A JSON body may report failure through its own status field
            if(ok && rawBody!=null && rawBody.trimStart().startsWith("{")){
                try{
                    val json=JSONObject(rawBody)
                    val statusVal=json.optString("status")
                    if(statusVal.isNotEmpty() && !statusVal.equals("OK",true)){
                        ok=false; detail=json.optString("statustext",statusVal)
                    }
                }catch(e:Exception){}
            }
            handler.post{
                val msg=when{
                    resp==null -> "$label failed"
                    ok -> "$label ✓"
                    detail!=null -> detail
                    // HTTP 409 gets its own message; other failures show the code, such as "Hide
                    // status bar failed (500)".
                    resp.httpCode==409 -> "Not supported on this device"
                    else -> "$label failed (${resp.httpCode})"
                }
                Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun confirmRemoveDeviceOwner(){
        AlertDialog.Builder(this)
            .setTitle("Remove device owner?")
            .setMessage("This releases the hard kiosk lock. The screen stays paired and the app keeps running, but Android will no longer block Home / Recents / the status bar, and the app becomes uninstallable again.\n\nProceed?")
            .setPositiveButton("Remove"){ _,_-> removeDeviceOwner() }
            .setNegativeButton("Cancel",null)
            .show()
    }

    private fun removeDeviceOwner(){
        try{
            // The flag is set before anything else, so a later resume doesn't restart lock task
            // even if clearing the owner fails.
            kioskSuppressedThisSession=true
            stopLockTaskIfActive()
            val dpm=getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if(dpm.isDeviceOwnerApp(packageName)){
                dpm.clearDeviceOwnerApp(packageName)
                Toast.makeText(this,"Device owner removed — kiosk lock released",Toast.LENGTH_LONG).show()
            }else{
                Toast.makeText(this,"This app is not the device owner",Toast.LENGTH_SHORT).show()
            }
        }catch(e:Exception){
            Log.e(TAG,"clearDeviceOwnerApp failed: ${e.message}")
            Toast.makeText(this,"Could not remove device owner: ${e.message}",Toast.LENGTH_LONG).show()
        }
    }

    private fun showChangePin(){
        val pinInput=EditText(this).apply{ inputType=android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint="New PIN (4–8 digits)" }
        AlertDialog.Builder(this)
            .setTitle("Set new PIN")
            .setView(pinInput)
            .setPositiveButton("Save"){ _,_->
                val pin=pinInput.text.toString()
                // Accepts 4 to 8 digits only, so "123" and "12a4" are rejected and "12345" is
                // saved.
                if(pin.length in 4..8 && pin.all{it.isDigit()}){ PinManager.set(this,pin); Toast.makeText(this,"PIN updated",Toast.LENGTH_SHORT).show() }
                else Toast.makeText(this,"PIN must be 4–8 digits",Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel",null)
            .show()
    }

    private fun doResetPairing(){
        prefs.edit().remove(PREF_DISPLAY_URL).apply()
        currentDisplayUrl=""
        // Cancels every pending callback, including the watchdog, retries and scheduled polls;
        // worker threads still running are ignored because startPairingFlow moves to a new flow
        // number.
        handler.removeCallbacksAndMessages(null)
        webView?.let{ webViewContainer.removeView(it); it.destroy(); webView=null }
        isPairing=false
        startPairingFlow()
    }

    private fun exitKioskMode(){
        kioskSuppressedThisSession=true
        stopLockTaskIfActive()
        // The flag lives only in this activity instance, so lock task comes back when a new
        // instance starts.
        Toast.makeText(this,"Kiosk unlocked until next launch/reboot",Toast.LENGTH_LONG).show()
    }

    override fun onResume(){
        super.onResume()
        webView?.onResume()
        setImmersive()
        // Runs on every resume, so lock task is re-entered after any interruption unless kiosk
        // mode was turned off this session.
        tryStartLockTask()
        // A WebView left with no page or a blank page in display mode is rebuilt after a
        // one-second delay instead of reloaded.
        if(!isPairing && currentDisplayUrl.isNotEmpty() && (webView?.url==null || webView?.url=="about:blank"))
            handler.postDelayed({ recreateWebView(currentDisplayUrl) },1000)
    }

    override fun onPause(){ super.onPause(); webView?.onPause() }

    override fun onDestroy(){
        handler.removeCallbacksAndMessages(null)
        // The view is taken out of its parent before destroy, and the cleanup runs before
        // super.onDestroy.
        webView?.let{ (it.parent as? ViewGroup)?.removeView(it); it.stopLoading(); it.clearHistory(); it.destroy(); webView=null }
        super.onDestroy()
    }

    /**
     * Back does nothing, so the display can't be closed with the back key.
     */
    override fun onBackPressed(){}

    override fun onWindowFocusChanged(hasFocus:Boolean){ super.onWindowFocusChanged(hasFocus); if(hasFocus) setImmersive() }

    /**
     * Returns false when there is no active network; otherwise it only checks that the network
     * claims internet capability, not that the server can be reached.
     */
    private fun isNetworkAvailable():Boolean{
        val cm=getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network=cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)==true
    }

    private fun setImmersive(){
        // Sticky immersive mode lets a swipe show the bars briefly before they hide again. The
        // flags are reapplied on focus gain and resume because dialogs and system UI can clear
        // them.
        @Suppress("DEPRECATION") window.decorView.systemUiVisibility=
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
