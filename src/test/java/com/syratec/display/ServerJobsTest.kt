/*
 * Runs the app against DisplayServer, started in-process on a port the system picks, so pairing
 * and the agent make real HTTP requests. The tests act as the phone and the admin by posting
 * forms: claim pairs a code and command queues work for the agent. They then step the device with
 * run and a condition, which returns whether the condition came true within the looper-time limit,
 * so assertTrue on it fails on a timeout. server is a var because one test restarts it on the same
 * port, and @After stops whichever instance is current.
 */
package com.syratec.display

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.DisplayServer

/** Pairing and the agent, against the display server stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    /**
     * Port 0 binds a free port, and address reads the bound port back.
     */
    private var server=DisplayServer(0).start()
    private val device=Device(server.address)
    private val displayUrl="${server.address}/display/42"

    @After fun stop(){ server.stop() }

    /**
     * The form goes up without a content type, since the server decodes any body as a form. An
     * error status makes inputStream throw, which fails the test.
     */
    private fun post(path:String,form:String):String{
        val conn=URL("${server.address}/$path").openConnection() as HttpURLConnection
        conn.doOutput=true; conn.outputStream.write(form.toByteArray())
        return conn.inputStream.bufferedReader().readText()
    }

    /**
     * Room+4 decodes to Room 4, which the confirm dialog must show.
     */
    private fun claim(code:String){ post("claim","code=$code&screenName=Room+4&displayUrl=${URLEncoder.encode(displayUrl,"UTF-8")}") }

    private fun command(cmd:String){ post("command","displayUrl=${URLEncoder.encode(displayUrl,"UTF-8")}&cmd=$cmd") }

    /**
     * ---- is what the code view shows before a code arrives. This waits up to 30 s for a code
     * other than that and other than old.
     */
    private fun newCode(old:String)=device.run(30_000){ device.code!="----" && device.code!=old }

    private fun confirmDialog()=device.run(30_000){ ShadowAlertDialog.getLatestAlertDialog()?.isShowing==true }

    @Test
    fun aClaimedCodeIsConfirmedAndTheDisplayShown(){
        device.launch()
        assertTrue(newCode("----"))
        assertNotNull(device.qr)
        val first=device.code
        claim(first)
        assertTrue(confirmDialog())
        val dialog=ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("Room 4"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(newCode(first))
        claim(device.code)
        assertTrue(confirmDialog())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.run(1100)
        assertEquals(displayUrl,device.prefs.getString("display_url",null))
        assertEquals(displayUrl,device.loadedUrl)
        command("showBars")
        // The agent asks at start and then every 30 s, so 40 s covers a poll after showBars was
        // queued.
        assertTrue("the agent asks for the paired display",device.run(40_000){ server.results.isNotEmpty() })
    }

    @Test
    fun pairingWaitsForTheNetworkRetriesAnUnreachableServerAndRenewsAnExpiredCode(){
        device.online(false)
        device.launch()
        device.run(10_000)
        assertEquals("No network — waiting for connection…",device.status)
        assertEquals("----",device.code)
        server.stop()
        device.online(true)
        assertTrue(device.run(10_000){ device.status=="Could not connect — retrying in 15 seconds…" })
        // The port is taken from the end of the old address. The second argument is a time to live
        // in milliseconds, so 1 makes every later check find the code expired.
        server=DisplayServer(server.address.substringAfterLast(":").toInt(),1).start()
        assertTrue(newCode("----"))
        val first=device.code
        assertTrue(device.run(10_000){ device.status=="Code expired — generating new code…" })
        assertTrue(newCode(first))
    }

    @Test
    fun aResetWhileAPollWaitsLeavesOnePollLoop(){
        // This socket accepts a connection and never answers it, and accept gives up after 10 s.
        val silent=ServerSocket(0,1,InetAddress.getLoopbackAddress()).apply{ soTimeout=10_000 }
        device.launch()
        assertTrue(newCode("----"))
        device.prefs.edit().putString("base_url","http://127.0.0.1:${silent.localPort}").commit()
        device.run(3100)
        // The 3.1 s run lets a pairing check reach the socket. That request stays waiting while
        // base_url is restored and three hint taps reset the pairing.
        val poll=silent.accept()
        device.prefs.edit().putString("base_url",server.address).commit()
        val hint=device.pairing.getChildAt(7)
        repeat(3){ hint.performClick() }
        poll.close(); silent.close()
        assertTrue(newCode("----"))
        claim(device.code)
        assertTrue(confirmDialog())
        device.run(3100)
        // A second poll loop left by the reset would show a second confirm dialog, so exactly one
        // is expected.
        assertEquals(1,ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun theAgentRunsQueuedCommandsAndReportsTheirResults(){
        val dpm=device.app.getSystemService(DevicePolicyManager::class.java)!!
        val admin=ComponentName(device.app,KioskAdmin::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        dpm.setLockTaskFeatures(admin,DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW)
        device.prefs.edit().putString("display_url",displayUrl).commit()
        device.launch()
        command("hideButtons"); command("reboot")
        // The agent takes one command per poll, so the two commands need the first poll and one 30
        // s later, and 70 s leaves room. hideButtons (id 1) clears HOME and OVERVIEW and leaves
        // SYSTEM_INFO, while reboot (id 2) is unknown to the executor and comes back as 400.
        assertTrue(device.run(70_000){ server.results.size==2 })
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO,dpm.getLockTaskFeatures(admin))
        assertEquals(listOf("1 true 200","2 false 400"),server.results.map{ "${it.get("id")} ${it.get("ok")} ${it.get("httpCode")}" })
    }
}
