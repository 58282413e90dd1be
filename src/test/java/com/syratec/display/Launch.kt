package com.syratec.display

import android.content.DialogInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as the launcher does and prints what its screen shows as it changes. Not a test:
 * run it with `mvn test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false` and, if wanted,
 * -Dbase.url=http://127.0.0.1:8080 -Dseconds=120 -Dtap="Yes, pair this screen".
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun run(){
        val device=Device(System.getProperty("base.url","http://127.0.0.1:8080"))
        device.launch()
        var last=listOf<Any?>()
        device.run(System.getProperty("seconds","120").toLong()*1000,100){
            val dialog=ShadowAlertDialog.getLatestAlertDialog()?.takeIf{ it.isShowing }
            val toast=ShadowToast.getTextOfLatestToast()
            val now=listOf(device.code,device.status,device.loadedUrl,dialog,toast,ShadowToast.shownToastCount())
            if(now[0]!=last.getOrNull(0)) println("[code] ${device.code}")
            if(now[1]!=last.getOrNull(1)) println("[status] ${device.status.replace("\n"," / ")}")
            if(now[2]!=last.getOrNull(2)) println("[webview] loads ${device.loadedUrl}")
            if(dialog!=null && dialog!==last.getOrNull(3)){
                val shadow=shadowOf(dialog)
                val items=dialog.listView?.adapter?.let{ a-> (0 until a.count).joinToString(" / "){ "${a.getItem(it)}" } }
                println("[dialog] ${shadow.title} | ${"${shadow.message ?: ""}".replace("\n"," / ")} | ${items ?: ""}")
            }
            // -Dtap=LABEL taps that button on each dialog that has it, as a person at the screen would
            dialog?.let{ d-> listOf(DialogInterface.BUTTON_POSITIVE,DialogInterface.BUTTON_NEGATIVE,DialogInterface.BUTTON_NEUTRAL).map{ d.getButton(it) }.firstOrNull{ it?.text?.toString()==System.getProperty("tap") }?.performClick() }
            if(toast!=null && now[5]!=last.getOrNull(5)) println("[toast] $toast")
            last=now
            false
        }
    }
}
