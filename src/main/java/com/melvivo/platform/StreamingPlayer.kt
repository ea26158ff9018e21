/*
 * Plays a live stream whose address arrives in the "url" intent extra, using a NodePlayer bound to
 * the NodePlayerView in the layout. onCreate configures and starts the player. The player then
 * reports events back through onEventCallback, which shows or hides a progress bar. After repeated
 * timeouts it stops playback and shows a dialog that closes the screen. A floating button flips
 * the requested orientation, and onDestroy stops and releases the player.
 */
package com.melvivo.platform

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerDelegate
import cn.nodemedia.NodePlayerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class StreamingPlayer: AppCompatActivity(), NodePlayerDelegate {

    /**
     * Number of timeout events tolerated; triesCounter counts down from it, so with 3 the alert
     * appears on the third RTMP_TIMEOUT.
     */
    private val triesConstant = 3
    private var triesCounter = triesConstant

    lateinit var progressBar: ProgressBar
    private var player: NodePlayer? = null
    private lateinit var playerView: NodePlayerView
    private lateinit var fullscreenFab: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streaming_player)
        val url = intent.getStringExtra("url")
        Log.d("urlstreaming", url)

        playerView = findViewById(R.id.streaming_player)
        progressBar = findViewById(R.id.progress_bar)
        fullscreenFab = findViewById(R.id.fab_full_screen)

        playerView.setRenderType(NodePlayerView.RenderType.SURFACEVIEW)
        playerView.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleAspectFit)

        // The icon is chosen only here, from requestedOrientation: exit-fullscreen while landscape
        // is requested, enter-fullscreen otherwise.
        if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            fullscreenFab.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp)
        }else{
            fullscreenFab.setImageResource(R.drawable.ic_fullscreen_black_24dp)
        }

        fullscreenFab.setOnClickListener {
            changeOrientation()
        }

        player = NodePlayer(this)
        player?.setPlayerView(playerView)
        player?.setNodePlayerDelegate(this)
        player?.setHWEnable(true)
        player?.setBufferTime(5000)
        player?.setMaxBufferTime(6000)
        player?.setConnectWaitTimeout(10000)
        // Throws if the intent carried no "url" extra, before the player starts.
        player?.setInputUrl(url!!)
        player?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.stop()
        player?.release()
    }

    /**
     * Here player is the callback parameter, which shadows the field, so the stop below acts on
     * the instance that raised the event.
     */
    override fun onEventCallback(player: NodePlayer?, event: Int, msg: String?) {
        Log.i("WANOSOFT", "$event => $msg")

        when(EventCodes.valueOf(event)){
            EventCodes.BUFFER_BUFFERING -> {
                isLoading(true)
            }

            EventCodes.BUFFER_FULL -> {
                isLoading(false)
            }

            EventCodes.RTMP_TIMEOUT -> {
                // From 3, the first two timeouts only decrement (3 to 2 to 1); the third stops,
                // alerts and leaves 0, so later timeouts never alert again.
                if(triesCounter == 1){
                    player?.stop()
                    showAlert()
                    this.triesCounter--
                }else{
                    this.triesCounter--
                }
            }

            else -> Log.i("WANOSOFT", "Unhandled $event => $msg")
        }
    }

    private fun showAlert(){
        Thread(Runnable {
            runOnUiThread {
                if(!isFinishing){
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.alert_title)
                    builder.setMessage(R.string.alert_content)
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setPositiveButton("Ok") { _, _ ->
                        finish()
                    }

                    val alertDialog: AlertDialog = builder.create()
                    // Non-cancelable, so the only way out is the Ok button, which finishes the
                    // activity.
                    alertDialog.setCancelable(false)
                    alertDialog.show()
                }
            }
        }).start()
    }

    private fun isLoading(isLoading: Boolean){
        Thread(Runnable {
            runOnUiThread {
                // Views must be changed on the main thread, so the change is posted there through
                // runOnUiThread.
                progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }).start()
    }

    private fun changeOrientation(){
        // Any orientation other than landscape, including an unspecified one, switches to
        // landscape.
        if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}
