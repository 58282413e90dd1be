/*
 * Drives MainActivity through Device with no server answering, so each test covers a job that
 * needs no reply: a saved display, WebView retries and renderer recovery, the corner-tap PIN
 * prompt and settings menu, lock-task features, pairing reset and the policy links. JUnit builds a
 * new instance, and so a new Device, for each test, and most tests begin with launch or
 * launchPaired. The helpers act on the newest AlertDialog: tapCorner sends touch-downs, enterPin
 * types into the dialog's EditText and presses the positive button, and menuItem clicks a list
 * entry by its label.
 */
package com.syratec.display

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The jobs that need no server. The server address points at a closed port. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val displayUrl="http://127.0.0.1:9/display/42"
    /**
     * Building Device here marks the network online and writes this address as base_url before any
     * launch.
     */
    private val device=Device("http://127.0.0.1:9")
    private val dpm=device.app.getSystemService(DevicePolicyManager::class.java)!!
    /**
     * This is the same KioskAdmin component that DeviceCommandExecutor builds, so features set
     * through it here are the ones the executor reads and changes.
     */
    private val admin=ComponentName(device.app,KioskAdmin::class.java)

    /**
     * With display_url saved before launch, the activity starts as a paired display.
     */
    private fun launchPaired(){ device.prefs.edit().putString("display_url",displayUrl).commit(); device.launch() }

    private fun dialog()=ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Each call is one ACTION_DOWN at (5,5), the top-left corner, with down and event times 0,
     * sent to the activity itself rather than to a view.
     */
    private fun tapCorner(times:Int){ repeat(times){ device.activity.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,5f,5f,0)) } }

    /**
     * device.run(0) sets its end to the current clock, so it makes one pass: it delivers queued
     * service starts, idles the main looper once and returns false, letting posted work land
     * before the next assertion.
     */
    private fun press(){ dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); device.run(0) }

    /**
     * The dialog's custom view is taken to be the PIN field.
     */
    private fun enterPin(pin:String){ (shadowOf(dialog()).view as EditText).setText(pin); press() }

    /**
     * This works only while the PIN is still the default 1234.
     */
    private fun openSettings(){ tapCorner(10); enterPin("1234") }

    private fun menuItem(label:String){ val items=shadowOf(dialog()).items.map{ it.toString() }; shadowOf(dialog()).clickOnItem(items.indexOf(label)); device.run(0) }

    /**
     * A minimal request for displayUrl, where mainFrame tells the client whether the page itself
     * or a subresource failed.
     */
    private fun request(mainFrame:Boolean)=object:WebResourceRequest{
        override fun getUrl()=android.net.Uri.parse(displayUrl); override fun isForMainFrame()=mainFrame; override fun isRedirect()=false
        override fun hasGesture()=false; override fun getMethod()="GET"; override fun getRequestHeaders()=emptyMap<String,String>()
    }

    @Test
    fun startWithSavedDisplayUrlShowsItAndStartsTheAgent(){
        // launch alone does not run Device.startServices, so the AgentService start intent is
        // still queued for nextStartedService to take.
        launchPaired()
        assertEquals(displayUrl,device.loadedUrl)
        assertEquals(View.GONE,device.pairing.visibility)
        assertEquals(displayUrl,shadowOf(device.app).nextStartedService.getStringExtra("display_url"))
    }

    @Test
    fun mainFrameErrorsAnd5xxRetryOnTheBackoffButA4xxDoesNot(){
        launchPaired()
        val client=shadowOf(device.webView).webViewClient
        // The expected delays double from 5 s and stop at 60 s. In each round about:blank marks
        // the page, the run stops 200 ms short of the delay with the page unchanged, and 200 ms
        // more brings the reload.
        for(delay in listOf(5L,10,20,40,60,60)){
            device.webView!!.loadUrl("about:blank")
            client.onReceivedError(device.webView,request(true),null)
            device.run(delay*1000-200)
            assertEquals("about:blank",device.loadedUrl)
            device.run(200)
            assertEquals("retry after $delay s",displayUrl,device.loadedUrl)
        }
        // Once the page has finished loading, the next 5xx is expected to retry on the first 5 s
        // step again.
        client.onPageFinished(device.webView,displayUrl)
        device.webView!!.loadUrl("about:blank")
        // Neither a subresource error nor a main-frame 404 may schedule a reload, checked over 120
        // s.
        client.onReceivedError(device.webView,request(false),null)
        client.onReceivedHttpError(device.webView,request(true),WebResourceResponse("text/html","utf-8",404,"Not Found",null,null))
        device.run(120_000)
        assertEquals("about:blank",device.loadedUrl)
        client.onReceivedHttpError(device.webView,request(true),WebResourceResponse("text/html","utf-8",503,"Unavailable",null,null))
        device.run(5000)
        assertEquals(displayUrl,device.loadedUrl)
    }

    @Test
    fun aCrashedRendererIsReplacedByANewWebViewAfterTwoSeconds(){
        launchPaired()
        val crashed=device.webView!!
        // The detail reports a renderer crash and not a kill by the system.
        val gone=object:RenderProcessGoneDetail(){ override fun didCrash()=true; override fun rendererPriorityAtExit()=0 }
        // Returning true tells the WebView that the app handled the loss.
        assertTrue(shadowOf(crashed).webViewClient.onRenderProcessGone(crashed,gone))
        device.run(1800)
        assertEquals(null,device.webView)
        device.run(400)
        assertNotSame(crashed,device.webView)
        assertEquals(displayUrl,device.loadedUrl)
        assertFalse(device.activity.isFinishing)
    }

    @Test
    fun tenQuickCornerTapsOpenThePinPromptAndOnlyTheRightPinUnlocks(){
        device.launch()
        // Nine taps, a 3.1 s pause and one tap give no prompt, so the earlier taps no longer
        // count. The next nine taps make ten recent ones (1 + 9) and open the prompt.
        tapCorner(9); device.run(3100); tapCorner(1)
        assertEquals(null,dialog())
        tapCorner(9)
        assertEquals("Unlock Kiosk",shadowOf(dialog()).title)
        assertEquals("Enter unlock PIN (default: 1234 — change it!)",shadowOf(dialog()).message)
        enterPin("4321")
        assertEquals("Wrong PIN",ShadowToast.getTextOfLatestToast())
        openSettings()
        assertEquals("Kiosk Settings",shadowOf(dialog()).title)
    }

    @Test
    fun changePinTakesFourToEightDigitsOnly(){
        device.launch()
        // Each round reopens settings with 1234. That works because the first two PINs, one with a
        // letter and one three digits long, are refused, and only the last round saves 56789.
        for((pin,toast) in listOf("12a" to "PIN must be 4–8 digits","123" to "PIN must be 4–8 digits","56789" to "PIN updated")){
            openSettings(); menuItem("Change PIN")
            enterPin(pin)
            assertEquals(toast,ShadowToast.getTextOfLatestToast())
        }
        // With a PIN saved, the prompt drops the default hint, 1234 is refused and 56789 opens the
        // menu.
        tapCorner(10)
        assertEquals("Enter unlock PIN",shadowOf(dialog()).message)
        enterPin("1234")
        assertEquals("Wrong PIN",ShadowToast.getTextOfLatestToast())
        tapCorner(10); enterPin("56789")
        assertEquals("Kiosk Settings",shadowOf(dialog()).title)
    }

    @Test
    fun barsAndButtonsChangeTheLockTaskFeaturesOnlyForTheDeviceOwner(){
        device.launch()
        openSettings(); menuItem("Display bars & buttons"); menuItem("Hide status bar")
        // Without a device owner the executor answers 409, which the menu is expected to show as
        // this toast. The run waits up to 2 s of looper time for it.
        device.run(2000){ ShadowToast.getTextOfLatestToast()!=null }
        assertEquals("Not supported on this device",ShadowToast.getTextOfLatestToast())
        shadowOf(dpm).setDeviceOwner(admin)
        // The test starts from SYSTEM_INFO plus GLOBAL_ACTIONS. Hiding the bars clears SYSTEM_INFO
        // and leaves GLOBAL_ACTIONS, then showing the buttons adds HOME and OVERVIEW.
        // GLOBAL_ACTIONS survives both steps, which shows that the other features keep their
        // state.
        dpm.setLockTaskFeatures(admin,DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
        for((label,features) in listOf("Hide status bar" to DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
                "Show nav buttons" to (DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW))){
            openSettings(); menuItem("Display bars & buttons"); menuItem(label)
            device.run(2000){ ShadowToast.getTextOfLatestToast()=="$label ✓" }
            assertEquals("$label ✓",ShadowToast.getTextOfLatestToast())
            assertEquals(features,dpm.getLockTaskFeatures(admin))
        }
    }

    @Test
    fun resetPairingFromTheMenuAndByThreeTapsOnTheHint(){
        launchPaired()
        openSettings(); menuItem("Reset pairing")
        assertFalse(device.prefs.contains("display_url"))
        assertEquals(View.VISIBLE,device.pairing.visibility)
        assertEquals(null,device.webView)
        device.prefs.edit().putString("display_url",displayUrl).commit()
        val hint=device.pairing.getChildAt(7)
        // Two taps, a 2.1 s wait and two more taps leave the pairing saved, since the taps on
        // either side of the wait don't add up. The fifth tap makes three quick ones and clears
        // it.
        hint.performClick(); hint.performClick(); device.run(2100); hint.performClick(); hint.performClick()
        assertTrue(device.prefs.contains("display_url"))
        hint.performClick()
        assertFalse(device.prefs.contains("display_url"))
    }

    @Test
    fun theOwnerLocksOnResumeUntilKioskModeIsExitedAndMayRemoveItself(){
        device.launch()
        openSettings()
        assertFalse(shadowOf(dialog()).items.contains("Remove device owner"))
        shadowOf(dpm).setDeviceOwner(admin)
        // A second launch builds a new activity, which now finds the app to be the device owner.
        device.launch()
        assertTrue(shadowOf(device.activity).isLockTask)
        openSettings(); menuItem("Exit kiosk mode")
        assertFalse(shadowOf(device.activity).isLockTask)
        // A pause and resume after leaving kiosk mode must not lock the screen again.
        device.controller.pause().resume()
        assertFalse(shadowOf(device.activity).isLockTask)
        openSettings(); menuItem("Remove device owner")
        // Removing the owner asks for confirmation first, and press accepts it.
        press()
        assertEquals("Device owner removed — kiosk lock released",ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyPolicyAndTermsOpenInTheBrowser(){
        device.launch()
        // The pairing screen's child 6 opens a list whose entries 0 and 1 should open these pages
        // under base_url in the browser.
        for((item,page) in listOf(0 to "privacy.html",1 to "terms.html")){
            device.pairing.getChildAt(6).performClick()
            shadowOf(dialog()).clickOnItem(item)
            val intent=shadowOf(device.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW,intent.action)
            assertEquals("http://127.0.0.1:9/$page",intent.dataString)
        }
    }
}
