package com.syratec.display

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

/**
 * Does the Android system's part for the app under Robolectric: the network, the server address,
 * the launcher's start and the agent's service. Reads what the screen shows.
 */
class Device(baseUrl:String) {

    val app:Application=RuntimeEnvironment.getApplication()
    val prefs=app.getSharedPreferences("scheduler365",Context.MODE_PRIVATE)!!
    lateinit var controller:ActivityController<MainActivity>
    val activity:MainActivity get()=controller.get()
    private var agent:ServiceController<AgentService>?=null
    private var starts=0

    init{ online(true); prefs.edit().putString("base_url",baseUrl).commit() }

    // Robolectric's network has no internet capability until it is given one
    fun online(on:Boolean){
        val cm=app.getSystemService(ConnectivityManager::class.java)!!
        val caps=ShadowNetworkCapabilities.newInstance().also{ if(on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,caps)
    }

    fun launch(){ controller=Robolectric.buildActivity(MainActivity::class.java,Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup() }

    // Each start that the app sends reaches the one AgentService, as Android keeps one instance
    fun startServices(){
        while(true){
            val intent=shadowOf(app).nextStartedService ?: return
            agent=(agent?.withIntent(intent) ?: Robolectric.buildService(AgentService::class.java,intent).create()).startCommand(0,++starts)
        }
    }

    /** Runs the main looper for up to [ms] of its clock while worker threads run, until [done]. */
    fun run(ms:Long,sleepPerStep:Long=5,done:()->Boolean={ false }):Boolean{
        val end=SystemClock.uptimeMillis()+ms
        while(true){
            startServices()
            shadowOf(Looper.getMainLooper()).idle()
            if(done()) return true
            if(SystemClock.uptimeMillis()>=end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100,end-SystemClock.uptimeMillis())))
            Thread.sleep(sleepPerStep)
        }
    }

    private val root get()=activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val pairing get()=root.getChildAt(1) as ViewGroup
    val code get()=(pairing.getChildAt(4) as TextView).text.toString()
    val status get()=(pairing.getChildAt(5) as TextView).text.toString()
    val qr get()=((pairing.getChildAt(2) as ImageView).drawable as? BitmapDrawable)?.bitmap
    val webView get()=(root.getChildAt(0) as ViewGroup).getChildAt(0) as? WebView
    val loadedUrl get()=webView?.let{ shadowOf(it).lastLoadedUrl }
}
