package com.syratec.display

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Remote commands for the paired display. Every 30 s it asks the server for the next command for
 * this display, runs it through DeviceCommandExecutor and sends the result back.
 */
class AgentService : Service() {

    companion object {
        private const val TAG="365Agent"
        private const val EXTRA_DISPLAY_URL="display_url"
        private const val POLL_INTERVAL=30_000L

        fun start(context:Context,displayUrl:String?){
            context.startService(Intent(context,AgentService::class.java).putExtra(EXTRA_DISPLAY_URL,displayUrl))
        }
    }

    private val handler=Handler(Looper.getMainLooper())
    private var displayUrl:String?=null

    private val poll=object:Runnable{
        override fun run(){
            val url=displayUrl ?: return
            Thread{ pollOnce(url) }.start()
            handler.postDelayed(this,POLL_INTERVAL)
        }
    }

    override fun onBind(intent:Intent?):IBinder?=null

    // A new start replaces the display URL and restarts the schedule. Without a URL nothing is asked.
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        handler.removeCallbacks(poll)
        displayUrl=intent?.getStringExtra(EXTRA_DISPLAY_URL)
        handler.post(poll)
        return START_REDELIVER_INTENT
    }

    override fun onDestroy(){ handler.removeCallbacks(poll); super.onDestroy() }

    // A failed request is only logged. The next poll comes on the usual schedule.
    private fun pollOnce(url:String){
        try{
            val command=JSONObject(post("agentPoll",JSONObject().put("displayUrl",url))).optJSONObject("command") ?: return
            val cmd=command.getString("cmd")
            val params=command.optJSONObject("params")
            val args=params?.keys()?.asSequence()?.associateWith{ params.getString(it) } ?: emptyMap()
            val resp=DeviceCommandExecutor(applicationContext).execute(cmd,args)
            Log.d(TAG,"Command $cmd: ${resp.httpCode}")
            post("agentResult",JSONObject().put("id",command.get("id")).put("ok",resp.ok).put("httpCode",resp.httpCode).put("body",resp.body))
        }catch(e:Exception){ Log.w(TAG,"Agent poll failed: ${e.message}") }
    }

    private fun post(path:String,json:JSONObject):String{
        val conn=URL("${MainActivity.baseUrl(this)}/$path").openConnection() as HttpURLConnection
        conn.apply{ requestMethod="POST"; setRequestProperty("Content-Type","application/json"); connectTimeout=15000; readTimeout=15000; doOutput=true }
        conn.outputStream.use{ it.write(json.toString().toByteArray()) }
        return try{ conn.inputStream.bufferedReader().readText() }finally{ conn.disconnect() }
    }
}
