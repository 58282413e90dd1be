package com.syratec.display

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

import org.json.JSONObject

/**
 * Runs a device command, from the settings menu or from the agent, and answers like an HTTP
 * handler: 200 when done, 409 when the device can't do it (the app is not the device owner), 400
 * for an unknown command.
 */
class DeviceCommandExecutor(private val context:Context) {

    class Response(val ok:Boolean,val httpCode:Int,val body:String)

    fun execute(cmd:String,params:Map<String,String>):Response{
        // Each command sets or clears lock-task features: a feature that is set stays visible
        // while the screen is pinned. The other features keep their state.
        val (features,show)=when(cmd){
            "hideBars"->DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO to false
            "showBars"->DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO to true
            "hideButtons"->(DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW) to false
            "showButtons"->(DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW) to true
            else->return Response(false,400,JSONObject().put("status","ERROR").put("statustext","Unknown command: $cmd").toString())
        }
        val dpm=context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Lock-task features exist from Android 9 on, and only the device owner may set them.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P || !dpm.isDeviceOwnerApp(context.packageName)) return Response(false,409,"")
        val admin=ComponentName(context,KioskAdmin::class.java)
        val current=dpm.getLockTaskFeatures(admin)
        dpm.setLockTaskFeatures(admin,if(show) current or features else current and features.inv())
        return Response(true,200,"{\"status\":\"OK\"}")
    }
}
