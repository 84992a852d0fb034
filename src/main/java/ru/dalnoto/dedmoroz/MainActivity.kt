/*
 * Runs a simulated incoming-call screen driven by delayed Handler messages. Tapping call plays the
 * button sound and the first recording, shows the call overlay, starts a per-second elapsed
 * counter after 6.5 s, and schedules a finish at 50 s. The finish plays the second recording and
 * posts a return 9 s later. Hanging up, or pressing back while the overlay is visible, posts that
 * return after 300 ms. The return calls the ad helper, cancels pending messages, stops playback
 * and hides the overlay.
 */
package ru.dalnoto.dedmoroz

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import timber.log.Timber

class MainActivity : AppCompatActivity() {

	/**
	 * Elapsed call seconds; it is reset per call and incremented after each display, so the first
	 * tick shows 00:00.
	 */
	var timer: Long = 0

	var unbinder: Unbinder? = null

	@BindView(R.id.txtConnect)
	lateinit var txtConnect : TextView

	var sndm: SoundsManager? = null
	var adm: AdsAdmob? = null

	private lateinit var mInterstitialAd: InterstitialAd //повторяющийся
	private lateinit var mAdView : AdView //другая реклама

	@BindView(R.id.adContainer)
	lateinit var adContainer: ViewGroup

	@BindView(R.id.incCalling)
	lateinit var incCalling: View

	@BindView(R.id.imgCall)
	lateinit var imgCall: View

	@BindView(R.id.imgHangout)
	lateinit var imgHangout: View

	val MSG_TIMER_FIRE		= 1
	val MSG_AUTOOTV_FINISH	= 2
	val MSG_BACK_MAIN		= 3
	/**
	 * Evaluates to 30; playAutootvetchikSounds computes (30 + 20) * 1000, so the finish fires 50
	 * 000 ms into the call.
	 */
	val MESSAGE_DELAY 		= 20 + 10

	protected override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)

			setContentView(R.layout.activity_main1);

			unbinder = ButterKnife.bind(this);

			Utility.ctx = this;

			window.addFlags(	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			)

			initSounds()

			imgCall.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View) {
					Timber.d("imgCall click")
					playAutootvetchikSounds()
				}
			})

			imgHangout.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View) {
					Timber.d("imgHangout click")
					mHandler.sendEmptyMessageDelayed(MSG_BACK_MAIN, 300)
				}
			})
			adm = AdsAdmob(this, getString(R.string.serverUrl), getString(R.string.serverConfig))
			if (adm != null)  adContainer.let { adm!!.setAdContainer(it) }
	}

	override fun onDestroy() {
		// Drops the call's pending messages so that none acts on the closed screen.
		mHandler.removeCallbacksAndMessages(null)
		sndm?.release()
		unbinder?.unbind()
		super.onDestroy()
	}

	override fun onBackPressed() {
		Timber.d("call onBackPressed")
		// While the overlay is visible, back ends the call through the delayed return instead of
		// leaving the activity.
		if (incCalling.visibility != View.VISIBLE) {
			try {
				super.onBackPressed()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else
			mHandler.sendEmptyMessageDelayed(MSG_BACK_MAIN, 300)
	}

	fun initSounds() {

		sndm = SoundsManager(this)
		// Only the short effects are preloaded, while both call recordings go through playFile.
		sndm!!.loadSound(Constants.SND_PIP)

		sndm!!.loadSound(Constants.SND_BUTTON)
	}

	fun showCallingScreen(flag: Boolean) {
		incCalling.visibility = if (flag) View.VISIBLE else View.GONE
	}

	fun playAutootvetchikSounds() {
		timer = 0
		Utility.showToast(getString(R.string.timeLimitText), R.color.colorIcons)

		sndm!!.playSound(Constants.SND_BUTTON, 0.3f)

		showCallingScreen(true)
		// After its first run at 6.5 s, the tick re-posts itself every second until the return
		// removes it.
		mHandler.sendEmptyMessageDelayed(MSG_TIMER_FIRE, 6500)
		mHandler.sendEmptyMessageDelayed(MSG_AUTOOTV_FINISH, ((MESSAGE_DELAY + 20) * 1000).toLong())

		sndm!!.playFile(Constants.SND_SOUND1)
	}

	// Drives the call screen: ticks the timer each second, plays the closing sound, then returns to the main screen
	private val mHandler = object : Handler() {
		override fun handleMessage(msg: Message) {
			if (msg.what == MSG_TIMER_FIRE) {
				txtConnect.setText(convertSecondsToHMmSs(timer++))
				sendEmptyMessageDelayed(MSG_TIMER_FIRE, 1000)
			} else if (msg.what == MSG_AUTOOTV_FINISH) {
				sndm!!.playFile(Constants.SND_SOUND2)
				// The return comes about 59 s after the call started.
				sendEmptyMessageDelayed(MSG_BACK_MAIN, 9000)
			} else if (msg.what == MSG_BACK_MAIN) {
				adm!!.showInterstitial("calling")
				// Stops the self-rescheduling tick loop, any pending finish and any other pending
				// return, so hanging up before 50 s plays no closing sound and a next call isn't
				// ended by the return that the closing sound scheduled.
				removeMessages(MSG_TIMER_FIRE)
				removeMessages(MSG_AUTOOTV_FINISH)
				removeMessages(MSG_BACK_MAIN)
				sndm!!.stopPlay()
				txtConnect.setText(getString(R.string.connect))
				showCallingScreen(false)
			}
		}
	}

	/**
	 * For 3725 it gives h=1, m=2, s=5, so "1:02:05"; for 125 it gives "02:05". Hours wrap at 24.
	 */
	fun convertSecondsToHMmSs(seconds: Long): String {
		val s = seconds % 60
		val m = seconds / 60 % 60
		val h = seconds / (60 * 60) % 24
		if (seconds >= 60*60)
			return String.format("%d:%02d:%02d", h, m, s)
		else
			return String.format("%02d:%02d", m, s)
	}

}
