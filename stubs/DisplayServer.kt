// A small stand-in for the display server, which can't be had here: it hands out pairing codes and
// their QR images, lets a phone claim a code, and queues remote commands for the app's agent.
// HTTP on 127.0.0.1 only. Start arguments: the port (default 8080) and the codes' time to live in
// seconds (default 600). Tests start it in-process on a free port.
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class DisplayServer(port:Int=8080,private val ttlMillis:Long=600_000L) {

    private class Pairing(val secret:String,val created:Long){ var screenName=""; var displayUrl:String?=null }

    private val server=HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(),port),0)
    private val random=SecureRandom()
    private val pairings=ConcurrentHashMap<String,Pairing>()
    private val commands=ConcurrentHashMap<String,ConcurrentLinkedQueue<JSONObject>>()
    private val nextId=AtomicInteger(1)
    /** Each result that an agent sent back, as it came. */
    val results=CopyOnWriteArrayList<JSONObject>()
    val address get()="http://127.0.0.1:${server.address.port}"

    init{
        route("/requestPairing"){
            val code=(1..6).map{ "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
            val secret=(1..16).joinToString(""){ "%02x".format(random.nextInt(256)) }
            pairings[code]=Pairing(secret,System.currentTimeMillis())
            json(it,200,JSONObject().put("code",code).put("deviceSecret",secret).put("qrUrl","$address/qr?code=$code"))
        }
        route("/qr"){
            val code=query(it)["code"] ?: ""
            if(live(code)==null) return@route send(it,404,"text/plain","unknown code".toByteArray())
            val png=ByteArrayOutputStream()
            MatrixToImageWriter.writeToStream(QRCodeWriter().encode("$address/pair.html?code=$code",BarcodeFormat.QR_CODE,300,300),"PNG",png)
            send(it,200,"image/png",png.toByteArray())
        }
        route("/checkPairing"){
            val q=query(it)
            val p=live(q["code"] ?: "")
            when{
                p==null -> json(it,200,JSONObject().put("status","expired"))
                p.secret!=q["secret"] -> json(it,403,JSONObject().put("status","forbidden"))
                p.displayUrl==null -> json(it,200,JSONObject().put("status","pending"))
                else -> json(it,200,JSONObject().put("status","claimed").put("displayUrl",p.displayUrl).put("screenName",p.screenName))
            }
        }
        route("/claim"){
            val form=form(it)
            val p=live(form["code"] ?: "") ?: return@route json(it,404,JSONObject().put("status","unknown or expired code"))
            p.screenName=form["screenName"] ?: ""; p.displayUrl=form["displayUrl"] ?: ""
            json(it,200,JSONObject().put("status","claimed"))
        }
        route("/command"){
            val form=form(it).toMutableMap()
            val displayUrl=form.remove("displayUrl"); val cmd=form.remove("cmd")
            if(displayUrl==null || cmd==null) return@route json(it,400,JSONObject().put("status","displayUrl and cmd are needed"))
            val command=JSONObject().put("id",nextId.getAndIncrement()).put("cmd",cmd).put("params",JSONObject(form))
            commands.getOrPut(displayUrl){ ConcurrentLinkedQueue() }.add(command)
            json(it,200,JSONObject().put("id",command.getInt("id")))
        }
        route("/agentPoll"){
            val command=commands[JSONObject(body(it)).optString("displayUrl")]?.poll()
            json(it,200,if(command==null) JSONObject() else JSONObject().put("command",command))
        }
        route("/agentResult"){
            val result=JSONObject(body(it))
            results.add(result)
            println("agentResult: $result")
            json(it,200,JSONObject())
        }
    }

    fun start():DisplayServer{ server.start(); return this }

    fun stop(){ server.stop(0) }

    // A code counts while it is younger than its time to live. An unknown code counts as expired.
    private fun live(code:String)=pairings[code]?.takeIf{ System.currentTimeMillis()-it.created<ttlMillis }

    private fun route(path:String,handle:(HttpExchange)->Unit){
        server.createContext(path){ ex->
            try{ handle(ex) }catch(e:Exception){ send(ex,500,"text/plain","${e.message}".toByteArray()) }finally{ ex.close() }
        }
    }

    private fun body(ex:HttpExchange)=ex.requestBody.bufferedReader().readText()

    private fun decode(s:String?)=(s ?: "").split("&").filter{ it.isNotEmpty() }
        .associate{ val kv=it.split("=",limit=2); URLDecoder.decode(kv[0],"UTF-8") to URLDecoder.decode(kv.getOrElse(1){ "" },"UTF-8") }

    private fun query(ex:HttpExchange)=decode(ex.requestURI.rawQuery)

    private fun form(ex:HttpExchange)=decode(body(ex))

    private fun json(ex:HttpExchange,code:Int,json:JSONObject)=send(ex,code,"application/json",json.toString().toByteArray())

    private fun send(ex:HttpExchange,code:Int,type:String,bytes:ByteArray){
        ex.responseHeaders.set("Content-Type",type)
        ex.sendResponseHeaders(code,bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args:Array<String>){
    val server=DisplayServer(args.getOrNull(0)?.toInt() ?: 8080,(args.getOrNull(1)?.toLong() ?: 600L)*1000).start()
    println("Display server stand-in on ${server.address}")
}
